/*
 * Keeps one process-wide link between UI code and BluetoothService. It starts and binds the
 * service with the application context, and when the binder arrives it stores the service, hands
 * itself to it and calls the listener's onConnected. Command, packet, intent and UI-handler calls
 * are passed on only while a service is held, and are dropped otherwise. A local broadcast with
 * the headset Bluetooth action is turned into onDisconnected. unbind releases the binding and the
 * receiver and clears the singleton, so the next getInstance builds a fresh object.
 */
package com.alronor.headset.connect;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.alronor.headset.lib.gaia.link.core.GaiaClient;
import com.alronor.headset.utils.Logger;

import java.io.IOException;

public class BluetoothConnection {
    private static BluetoothConnection instance;
	private Context appContext = null;
	private BluetoothService service;	
	private ConnectionListener listener;
	private boolean bound = false;
	private boolean receiverRegistered = false;

	public interface ConnectionListener {
		public void onConnected();
		public void onDisconnected();
	}
	
	private BluetoothConnection(){};
	
	// Single Class
	public static final BluetoothConnection getInstance(Context context) {
		// Only the first caller's context is used; later contexts are ignored until unbind clears
		// the instance.
		if (instance == null) {
			instance = new BluetoothConnection();
			instance.init(context);
		}
		return instance;
	}
	
	private void init(Context context) {
		// The application context is kept so the singleton holds no Activity, and startService,
		// bindService and unbindService all go through it.
		appContext = context.getApplicationContext();
		createFilter();
	}
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			bound = true;
			// From here the forwarding methods start working, because each of them checks for a
			// non-null service first.
			service = ((BluetoothService.LocalBinder) binder).getService();
			service.setBluetoothConnection(BluetoothConnection.this);

			if (listener != null) {
				listener.onConnected();
			}
		}

		// Only the flag is reset here, so service keeps its old reference until unbind.
		public void onServiceDisconnected(ComponentName className) {
			Logger.debug(Logger.defaultTag, "onServiceDisconnected");
			bound = false;
		}
	};

	private void registerReceiver(Context context) {
		// The flag stops a second registration when bindService is called more than once.
		if (statusReceiver != null && !receiverRegistered) {
			Logger.debug(Logger.defaultTag, "onRegisterReceiver");
			receiverRegistered = true;
			LocalBroadcastManager.getInstance(
					context).registerReceiver(statusReceiver,
					createFilter());
		}
	}

	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any intent with this action is reported as a disconnect, and no extras are read.
			if (action.equals("com.alronor.headset.ACTION_LOCAL_BLUETOOTH") ) {
				if (listener != null) {
					listener.onDisconnected();
				}
			}
		}
	};

	private IntentFilter createFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.alronor.headset.ACTION_LOCAL_BLUETOOTH");
		return intentFilter;
	}
	
	public void clearListener() {
		listener = null;
	}

	public void sendCommand(int message) {
		if (service != null) {
			service.postNotifyMessage(message);
		}
	}

	/**
	 * getGaiaClient() returns null before the service connects and after unbind; nothing is sent
	 * then.
	 */
	public void sendPacket(int i, int k, int... values) {
		// An IOException is printed and swallowed, so the caller gets no sign that the send
		// failed.
		try {
			if (getGaiaClient() != null) {
				getGaiaClient().sendCommand(i, k, values);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendIntent(Intent intent) {
		if (service != null) {
			service.handleIntent(intent);
		}
	}
	
	public void registerHandler(Handler handler) {
		if (getProfile() != null) {
			getProfile().setUiHandler(handler);
		}
	}
	
	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void startService() {
		Logger.debug(Logger.defaultTag, "onStartServiced");
		Intent startIntent = new Intent(appContext, BluetoothService.class);
		appContext.startService(startIntent);
	}

	public void unregisterHandler(Handler handler) {
		if (getProfile() != null) {
			// The handler is cleared whichever handler is passed in.
			getProfile().setUiHandler(null);
		}	
	}

	public void bindService() {
		Logger.debug(Logger.defaultTag, "onBindServiced : " + bound);
		if (!bound) {
			appContext.bindService(new Intent(appContext, BluetoothService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
			// The flag is set as soon as the bind request is made, before onServiceConnected, so a
			// repeat call does not bind twice. isBound can therefore be true while getService is
			// still null.
			bound = true;
		}
		
		// This runs on every call; registerReceiver guards against registering twice.
		registerReceiver(appContext);
	}
	
	public void unbind() {
		Logger.debug(Logger.defaultTag, "onUnBindService : " + bound);
		if (serviceConnection != null && bound) {
			appContext.unbindService(serviceConnection);
			bound = false;
		}
		
		unregisterReceiver();
		
		service = null;
		// A caller still holding this object keeps a null service, while getInstance returns a new
		// one.
		instance = null;
	}

	public void unregisterReceiver() {
		if (statusReceiver != null) {
			Logger.debug(Logger.defaultTag, "onUnRegisterReceiver");
			LocalBroadcastManager.getInstance(appContext)
					.unregisterReceiver(statusReceiver);
			receiverRegistered = false;
		}
	}

	public GaiaConnectionManager getProfile() {
		if (service == null) {
			return null;
		}
		// Returns null until the service has connected; getGaiaClient builds on this chain.
		return service.getGaiaConnect();
	}

	public void checkConnectedProfile() {
		if (service != null) {
			service.checkConnectedProfile(appContext);
		}
	}
	
	public GaiaClient getGaiaClient() {
		if (getProfile() == null) {
			return null;
		}
		return getProfile().getGaiaLink();
	}
	
	public boolean isBound() {
		return bound;
	}

	public BluetoothService getService() {
		return service;
	}

}
