/*
 * Manages a GAIA link to a headset through a GaiaClient. startGaiaSession takes the address from
 * CrDeviceItem, requests a connection and installs receiveHandler, which then gets every
 * connection event and reply. The request methods send command codes whose acknowledgements arrive
 * later on that handler. There handleResponse stores the results in fields and deviceInfo and
 * forwards some of them to uiHandler. Connection events update linkReady and notify stateHandler
 * (1 on connect, 0 on disconnect) and uiHandler. A reboot acknowledgement sets isRebootDevice, so
 * the disconnect that follows schedules a reconnect to lastAddress.
 */
package com.alronor.headset.connect;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alronor.headset.R;
import com.alronor.headset.lib.gaia.link.core.GaiaClient;
import com.alronor.headset.lib.gaia.link.core.GaiaClient.MessageType;
import com.alronor.headset.lib.gaia.link.core.GaiaProtocol;
import com.alronor.headset.lib.gaia.link.core.GaiaProtocol.Action;
import com.alronor.headset.lib.gaia.link.core.GaiaProtocol.Status;
import com.alronor.headset.lib.gaia.link.core.GaiaResponse;
import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.common.DeviceSettings;
import com.alronor.headset.common.HeadsetHelper;
import com.alronor.headset.common.HeadsetPrefs;
import com.alronor.headset.utils.Logger;

import java.io.IOException;

public class GaiaConnectionManager {

	private static final String TAG =              "b";
	
	private GaiaClient gaiaLink =                  null;
	private GaiaResponse currentResponse =         null;
	/**
	 * Set true on CONNECTED and false on DISCONNECTED, ERROR, the reboot acknowledgement and
	 * disconnect(); queryDeviceInfo sends nothing while it is false.
	 */
	private boolean linkReady =                    false;
	public boolean ledOn =                         false; 
	private boolean pending =                      false;
	private DeviceSettings deviceInfo =            null;
	private boolean userActionSent =               false;
	/**
	 * Holds byte 1 of a successful 642 acknowledgement and stays -1 until one arrives.
	 */
	private int statusValue =                      -1;
	/**
	 * Empty until startGaiaSession runs, and reconnectTask does nothing while it is empty.
	 */
	private String lastAddress =                   "";
	public int soundLevel =                        0;
	public int secondLevel =                       0;
	/**
	 * Static, so the address and started flag are shared by every instance of this class.
	 */
	public static String deviceAddress;
	public static boolean gaiaStarted;
	private String firmwareVersion				   =null;
	/**
	 * Created with the no-argument Handler constructor, so this object must be built on a thread
	 * that has a Looper; the same holds for delayHandler and receiveHandler.
	 */
	private Handler rebootHandler = new Handler();
    public Context context;
	private Handler delayHandler = new Handler();
	/**
	 * Set only by the 514 acknowledgement and cleared on CONNECTED, so just one disconnect after a
	 * reboot request triggers the delayed reconnect.
	 */
	public static boolean isRebootDevice;
	private static HeadsetHelper headsetHelper     =new HeadsetHelper();
	
	private Handler uiHandler 					   =null;
	private Handler stateHandler 				   =null;
	
	/**
	 * The client and settings exist from construction, so the request methods can be called before
	 * a session starts; sends then go to an unconnected client.
	 */
	public GaiaConnectionManager(Context context) {
		this.context = context;
		if(gaiaLink == null)
		gaiaLink = new GaiaClient();
		if(deviceInfo == null)
		deviceInfo = new DeviceSettings();	
	}
	
	

	
	private void resetCounters()
	{
		soundLevel = 0;
		secondLevel = 0;
	}	
	
	/**
	 * Sends the action's ordinal as the only value, so an action with ordinal 2 is acknowledged
	 * with the array {2}.
	 */
	private void sendResult(GaiaResponse response, Status status, Action action)
	{
		sendResult(response, status, new int[]{action.ordinal()});
	}
	
	/**
	 * IOExceptions from sendResponse are swallowed, so a failed acknowledgement is not reported to
	 * any caller.
	 */
	private void sendResult(GaiaResponse response, Status status, int... values)
	{
		try
		{
			gaiaLink.sendResponse(response, status, values);
		}
		catch(IOException ioe)
		{
			/* Ignore errors here. */
		}			
	}
	
	/**
	 * get sound Level Value
	 */
	public void getSoundLevel(){
		try {
			// The reply comes back asynchronously as command 769 in handleResponse, which updates
			// soundLevel and posts what 2 to uiHandler.
			gaiaLink.send(10, 769, new int[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Set the UI Handler
	 * 
	 * @param handler
	 *            the handler
	 */
	public void setUiHandler(Handler handler) {
		uiHandler = handler;
	}
	
	
	
	/**
	 * get second level value
	 */
	public void getSecondLevel(){
		try {
			// Its acknowledgement is handled as case 770, which fills secondLevel and posts what 3
			// to uiHandler.
			gaiaLink.send(10, 770, new int[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Set the Connection Handler
	 * 
	 * @param handler
	 *            the handler
	 */
	public void setConnectionHandler(Handler handler) {
		stateHandler = handler;
	}
	
	/**
	 * Receives every message the client posts; msg.what is mapped through MessageType.fromCode to
	 * choose the branch below.
	 */
	private Handler receiveHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
		}
		
		@Override
		public String getMessageName(Message message) {
			return super.getMessageName(message);
		}
		
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			return super.sendMessageAtTime(msg, uptimeMillis);
		}
		
		private Runnable idleTask = new Runnable() {
		      public void run() { 
		      }
		};
		 
		@Override
		public void handleMessage(Message msg) {
			MessageType type = MessageType.fromCode(msg.what);
				
			switch(type){
			
			// DEBUG falls through to UNHANDLED, so both hand msg.obj to handleResponse, which
			// casts it to GaiaResponse.
			case DEBUG:
			case UNHANDLED:
				AppLog.debug("mGaiaReceiveHandler UNHANDLED");
				try {
					handleResponse(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			case CONNECTED:
				AppLog.debug("mGaiaReceiveHandler CONNECTED");
				isRebootDevice = false;
				linkReady = true;

				// Removing the callback first keeps a single pending 2-second run even when
				// CONNECTED arrives repeatedly.
				delayHandler.removeCallbacks(idleTask);
				delayHandler.postDelayed(idleTask, 2000);
				
			    if(stateHandler != null)
			    	stateHandler.obtainMessage(1).sendToTarget();
			    
			    HeadsetPrefs.setRebootStatus(context, false);
			    
			    if(uiHandler != null)
				uiHandler.obtainMessage(1).sendToTarget();
				break;

			case DISCONNECTED:
				AppLog.debug("mGaiaReceiveHandler DISCONNECTED");
				if (stateHandler != null)
					stateHandler.obtainMessage(0).sendToTarget();
				try {
					if (gaiaLink != null) {
						AppLog.debug("mGaiaLink : " + gaiaLink);
						gaiaLink.disconnect();
					}
				} catch (IOException e) {
					Logger.debug(Logger.defaultTag, "Disconnect failed: " + e.getMessage());
				} finally {
					linkReady = false;
					resetCounters();	
					Logger.debug(Logger.defaultTag, "mGaiaReceiveHandler DISCONNECTED isRebootDevice : "+ isRebootDevice);
					// Only when the disconnect followed a 514 acknowledgement does it retry the
					// connection after 6.5 seconds, replacing any retry already pending.
					if (isRebootDevice) {
						rebootHandler.removeCallbacks(reconnectTask);
						rebootHandler.postDelayed(reconnectTask, 6500);
					}
				}
				break;

			case ERROR:
				Logger.debug(Logger.defaultTag, "mGaiaReceiveHandler ERROR");
				linkReady = false;
				resetCounters();
				try {
					if (gaiaLink != null) {
						gaiaLink.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;				
			}			
		}

		// Acknowledgements are split by command code and only read when their status is SUCCESS.
		// Notifications with command 16387 are acknowledged back to the headset.
		private void handleResponse(Message msg) throws IOException {
			currentResponse = (GaiaResponse) msg.obj;
			Status st = currentResponse.getStatus();
			int command = currentResponse.getCommand();

			// Response
			if (currentResponse.isAcknowledgement()) {
				if (st == Status.SUCCESS) {
					switch (command) {
					case 769: // sound level
						// Payload byte 0 is checked as a result code: 0 takes the value from the
						// following bytes, and anything else resets the stored value to 0.
						if (currentResponse.getPayloadByte(0) == 0) {
							soundLevel = currentResponse.getPayloadByte(1);
							if(uiHandler != null){
								Message soundMsg = uiHandler.obtainMessage(2,
										Integer.valueOf(soundLevel));
								soundMsg.sendToTarget();
							}
						} else {
							soundLevel = 0;
						}
						break;
					case 770: // second level, two bytes big-endian
						if (currentResponse.getPayloadByte(0) == 0) {
							// Joins two bytes high-first; bytes 0x01 and 0x2C give (1 << 8) | 44 =
							// 300. Masking with 0xff keeps a signed byte such as -1 at 255.
							secondLevel = ((currentResponse.getPayloadByte(1) & 0xff) << 8)
									| (currentResponse.getPayloadByte(2) & 0xff);
							if(uiHandler != null){
								Message secondLevelMsg = uiHandler.obtainMessage(3,
										Integer.valueOf(secondLevel));
								secondLevelMsg.sendToTarget();
							}
						} else {
							secondLevel = 0;
						}
						break;
					case 771: // module id
						if (currentResponse.getPayloadByte(0) == 0) {
							String moduleId ="";
			                // Bytes at indices 0 to 6 are skipped. Each later byte has '0'
			                // subtracted and is written in hex, so '7' gives "7" and 'A' (65 - 48
			                // = 17) gives "11".
			                for (int i = 0; i < currentResponse.getPayload().length; i++) {
			                    if (i > 6) {
			                        int temp1 = currentResponse.getPayload()[i] - '0';
			                        moduleId += Integer.toHexString(temp1);
			                    }
			                }
			                AppLog.debug("module_id : "+moduleId);
			                deviceInfo.model = moduleId;
						}
						break;
					case 772:
						if (currentResponse.getPayloadByte(0) == 0) {
							String version = currentResponse.getPayloadByte(1)
									+ "." + currentResponse.getPayloadByte(2)
									+ "." + currentResponse.getPayloadByte(3);
						}
						break;
					case 768: // firmware version
						if (currentResponse.getPayloadByte(0) == 0) {
							 // Payload 0, 1, 2, 3 produces "1.2.3"; on a non-zero result code
							 // "N/A" is stored instead, and either value is copied into
							 // deviceInfo.
							 firmwareVersion = currentResponse.getPayloadByte(1)
									+ "." + currentResponse.getPayloadByte(2)
									+ "." + currentResponse.getPayloadByte(3);
						} else {
							firmwareVersion = "N/A";
						}
						deviceInfo.firmwareVersion = firmwareVersion;
						break;
					case 259:
						// A successful 259 acknowledgement chains a 387 request, whose reply fills
						// the manufacturing date below.
						gaiaLink.send(10, 387, new int[0]);
						break;
					case 385:
						break;
					case 16385:
						Log.d(TAG, "Register notification successfully");
						break;
					case 387: // manufacturing date
						if (currentResponse.getPayloadByte(0) == 0) {
							// Bytes 3, 4, 5 after the result code give "3/4/5"; the same three raw
							// bytes are also copied into deviceInfo.payload, which must hold at
							// least three elements.
							String manufacturingDate = currentResponse
									.getPayloadByte(1)
									+ "/"
									+ currentResponse.getPayloadByte(2)
									+ "/"
									+ currentResponse.getPayloadByte(3);
							deviceInfo.manufacturingDate = manufacturingDate;
							deviceInfo.payload[0] = currentResponse.getPayloadByte(1);
							deviceInfo.payload[1] = currentResponse.getPayloadByte(2);
							deviceInfo.payload[2] = currentResponse.getPayloadByte(3);
						}
						break;
					case 394:
						if (currentResponse.getPayloadByte(0) == 0) {
							byte[] versionBytes = currentResponse
									.getPayload();

							String temp1 = "";
							int reference = -1;
							int lineNum = 0;
							boolean isFirst = false;
							for (byte b : versionBytes) {
								String byteStr = GaiaProtocol.toHex(b);
								if (isFirst) {
									temp1 += "." + Integer.valueOf(byteStr, 16);
								}

								if (reference < 4) {
									reference++;
									isFirst = true;
								} else {
									reference = 0;
									temp1 += " ---" + lineNum;
									lineNum++;
									temp1 += "\n";
								}
							}
						}
						break;	
					case 642: // app status
						if(currentResponse.getPayloadByte(0)==0)
						{
							statusValue = currentResponse.getPayloadByte(1);
						}
						break;
					case 514: // device disconnects for reboot
						try {
							if (linkReady && gaiaLink != null) {
								AppLog.debug("mGaiaLink : " + gaiaLink);
								// The flag is set before disconnecting so that the DISCONNECTED
								// message this produces schedules reconnectTask.
								isRebootDevice = true;
								gaiaLink.disconnect();
								 showToast(context.getString(R.string.confirmation_progressbar));
								linkReady = false;
							}
						} catch (IOException e) {
							Log.d(TAG, "Disconnect failed: " + e.getMessage());
						}
						break;
					case 519:
						// A result code of 0 chains a 647 query to refresh the LED state; code 5
						// is only logged.
						if (currentResponse.getPayloadByte(0) == 0) {
							try {
								gaiaLink.send(10, 647, new int[0]);
							} catch (IOException e) {
								Log.d(TAG, "Failed when getting LED control: " + e.getMessage());
							}
						} else if (currentResponse.getPayloadByte(0) == 5) {
							Log.d(TAG, "Invalid Parameter");
						}
						break;	
					case 647: // LED status
						if(currentResponse.getPayloadByte(0)==0){
							// A value of 0 stores LED on and 1 stores off; other values leave the
							// preference as it was, and deviceInfo.ledEnabled then reads the
							// preference back.
							if(currentResponse.getPayloadByte(1)==0) {
								HeadsetPrefs.setLedStatus(context, true);
							} else if(currentResponse.getPayloadByte(1)==1) {
								HeadsetPrefs.setLedStatus(context, false);
							}
							 deviceInfo.ledEnabled = HeadsetPrefs.isLedOn(context);
						}
						break;
					case 645:
						if(currentResponse.getPayloadByte(0)==0) {
							if(currentResponse.getPayloadByte(1)==0) {
								// Uses the same 0/1 mapping as 647, but writes the public ledOn
								// field instead of the preference.
								ledOn=true;
							} else if(currentResponse.getPayloadByte(1)==1) {
								ledOn=false;
							}
						}
						break;						
					}
				}
			} else {
				// Handle GAIA notification
				if (command == 16387) {
					Action action = currentResponse.getEvent();
					switch(action){
					case USER_ACTION:
						int payload = currentResponse.getPayloadValue(1);
						switch(payload){
						case 0x60C0:
							break;
							case 0x60C1:
							Intent intent = new Intent("org.smardi.cliqr.shutter_press");
							context.sendBroadcast(intent);
							break;
						}
						break;
					default:
						break;
					}

					// Every 16387 notification is acknowledged with SUCCESS and its event's
					// ordinal, whichever event it carries.
					sendResult(currentResponse, Status.SUCCESS, action);
				}
			}

		       
		}
		
		
		
	};
	
	/**
	 * Does nothing unless gaiaStarted is set, and skips connect when the client already reports a
	 * connection. It returns false on every path.
	 */
	private boolean startGaia(String address) {
		Logger.debug(Logger.defaultTag, "gaiaStart - misConnectedState : "+ gaiaStarted);
		if (gaiaStarted) {
			deviceAddress = address;
			Logger.debug(Logger.defaultTag, "gaiaStart :  add - " + deviceAddress + ", link "+ gaiaLink);
			try {
				AppLog.debug("## Gaia connect! ##");
				AppLog.info("mGaiaLink.IsConnected() : "+ gaiaLink.isConnected());
				if (!gaiaLink.isConnected())
					gaiaLink.connect(deviceAddress);
			} catch (IOException e) {
				showToast("Connection failed");
				e.printStackTrace();
				Logger.debug(Logger.defaultTag, "Connection failed: "+ e.getMessage());
			}
		}
		return false;
	}
	
	/**
	 * Runs on rebootHandler after the reboot disconnect and reconnects to the address saved by
	 * startGaiaSession; a failure is only logged and not retried.
	 */
	private Runnable reconnectTask = new Runnable(){

		@Override
		public void run() {
			if(!"".equalsIgnoreCase(lastAddress)){
				try {
					if(gaiaLink != null)
					gaiaLink.connect(lastAddress);
				} catch (IOException e) {
					Log.d(TAG, "Error when reconnecting device: " + e.getMessage());
				}
			}		
		}		
	};

	
	private void showToast(CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public void disconnect() {
		
		// Unlike closeLink, this drops the client and deviceInfo for fresh ones, so a later
		// startGaiaSession connects again with no stale headset data.
		gaiaStarted = false;
		try {
			AppLog.debug("mGaiaLink : " + gaiaLink);
			if (gaiaLink != null){
				gaiaLink.disconnect();
				// These are replaced only if disconnect did not throw. After an IOException the old
				// client and deviceInfo are kept.
				gaiaLink = new GaiaClient();
				deviceInfo = new DeviceSettings();
			}
		} catch (IOException e) {
			Log.d(TAG, "Disconnect failed: " + e.getMessage());
		} finally {
			// Runs even when disconnect throws, so linkReady and both counters are cleared whether
			// or not the client could close.
			linkReady = false;
			resetCounters();
			Log.i(TAG, "isRebootDevice : " + isRebootDevice);
		}
	}


	/**
	 * CrDeviceItem.deviceAddress must be set before this call; copying it into lastAddress lets a
	 * later reboot reconnect to the same headset.
	 */
	public void startGaiaSession() {
		Logger.debug(Logger.defaultTag, "## GaiaStart! ##");
		gaiaStarted = true;
		deviceAddress = CrDeviceItem.deviceAddress;
		lastAddress = deviceAddress;
		Logger.debug(Logger.defaultTag, "gaiaStartCommand :  add - " + deviceAddress);

		startGaia(deviceAddress);
		// The receive handler is installed only after connect has been requested.
		gaiaLink.setHandler(receiveHandler);
	}

	
	/**
	 * Closes the connection but leaves gaiaStarted, linkReady and the current client as they are,
	 * unlike disconnect().
	 */
	public void closeLink() {
		try {
			if (gaiaLink != null) {
				AppLog.debug("mGaiaLink : " + gaiaLink);
				gaiaLink.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	public void requestDeviceStatus() {
		try {	
			// Both replies arrive through handleResponse: 387 fills the manufacturing date and 645
			// sets ledOn.
			gaiaLink.send(10, 387, new int[0]);
			gaiaLink.send(10, 645, new int[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	public void requestVersionInfo() {
		try {	

			
			// The 771 reply sets deviceInfo.model and the 768 reply sets
			// deviceInfo.firmwareVersion.
			gaiaLink.send(10, 771, new int[0]);
			gaiaLink.send(10, 768, new int[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Query all information from headset
	 */
	public void queryDeviceInfo() {
		// Requests are sent only after CONNECTED has set linkReady, so calling this earlier is
		// silently a no-op.
		if (linkReady) {
			try {
				// Sends run in this order within one try block, so an IOException stops every
				// request after the failing one.
				gaiaLink.send(10, 647, new int[0]); // get led on/off
				gaiaLink.send(10, 768, new int[0]);
				gaiaLink.send(10, 772, new int[0]);
				gaiaLink.send(10, 769, new int[0]);
				gaiaLink.send(10, 770, new int[0]);
				gaiaLink.send(10, 1809, new int[]{2, 153});
				gaiaLink.send(10, 1809, new int[]{2, 147});
				gaiaLink.send(10, 1809, new int[]{2, 185});
				gaiaLink.send(10, 642, new int[0]);
				gaiaLink.send(10, 387, new int[0]);
				gaiaLink.send(10, 394, new int[0]);
				gaiaLink.send(10, 771, new int[0]);
				gaiaLink.send(10, 385, new int[0]);
				gaiaLink.send(GaiaProtocol.Action.USER_ACTION);
				// Reached only when every send before it succeeded.
				userActionSent = true;

				byte[] payload = new byte[]{0x00, 0x2F, 0x00, 0x00};
				gaiaLink.send(10, 1810, payload);
			} catch (IOException e) {
				Log.d(TAG, "sendCommand failed in getDeviceInfo: " + e.getMessage());
			}
		}
	}
	
	
	/**
	 * get Link
	 */
	public GaiaClient getGaiaLink() {
		// disconnect() replaces the client when it closes without error, so callers should fetch
		// it again rather than keep the returned reference.
		return gaiaLink;
	}
	
	/**
	 * get deviceInfo
	 */
	public DeviceSettings getDeviceInfo() {
		// disconnect() replaces this object as well, so a held reference can end up with data from
		// an earlier session.
		return deviceInfo;
	}
	
	/**
	 * check linkReady status
	 */
	public boolean isLinkReady() {
		return linkReady;
	}
	
}
