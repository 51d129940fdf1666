/*
 * Opening screen that shows a half-scale intro image, waits one second, then binds to
 * BluetoothService through the BluetoothConnection singleton before opening MainActivity. Layout
 * and image are set up only once permissions are granted; otherwise onPermissionGranted later
 * restarts this activity with its own intent. MainActivity opens either right away when the
 * service already runs or from onConnected after a fresh start and bind. The overridden finish
 * drops the connection listener and releases the bitmap and views on every exit path.
 */
package com.alronor.headset.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.alronor.headset.R;
import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.HeadsetHelper;
import com.alronor.headset.common.PrefsUtil;
import com.alronor.headset.connect.BluetoothConnection;
import com.alronor.headset.connect.BluetoothService;
import com.alronor.headset.utils.Logger;
import com.alronor.headset.utils.permission.PermissionGrantActivity;

public class SplashActivity extends PermissionGrantActivity 
	implements BluetoothConnection.ConnectionListener {

	private BluetoothConnection mManager;
	private ImageView mSplashImage;

	private Bitmap mSplashBitmap;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setNeedPermission(1);
		
		super.onCreate(savedInstanceState);
				
		AppLog.log("splash savedInstanceState : " + savedInstanceState);		
		
		// A recreated splash closes at once instead of starting a second launch sequence.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		
		// Without permission nothing below runs; onPermissionGranted restarts the activity, and
		// that new instance reaches this point granted.
		if (!super.getGranted())
			return;
			
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.splash);
		
		mSplashImage = (ImageView) findViewById(R.id.imageView1);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ALPHA_8;
		int outWidth, outHeight;
		
		options.inSampleSize = 1;
		mSplashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intro, options);
		outWidth = options.outWidth;
		outHeight = options.outHeight;
		
		// The result is half the size reported in options, so an 800 by 1200 image becomes 400 by
		// 600; the reference to the full-size decode is replaced by the scaled copy.
		mSplashBitmap = Bitmap.createScaledBitmap(
        		mSplashBitmap, (int) (outWidth * 0.5), (int) (outHeight * 0.5), true);
        
		mSplashImage.setImageBitmap(mSplashBitmap);
				
		Handler handler = new Handler();
		// LaunchTask runs on this thread after 1000 ms, giving the image one second on screen.
		handler.postDelayed(new LaunchTask(), 1000);
	}

	@Override
	protected void onResume() {
		AppLog.log("onResume");
		super.onResume();
	}

	private class LaunchTask implements Runnable {
		@Override
		public void run() {
			// A splash the user has left by then opens nothing.
			if (!isFinishing()) {
				connectBluetooth();
			}
		}
	}

	private void launchActivity(Class<?> clazz) {
		Intent intent = new Intent(this, clazz);
		// Activity will launch as a fresh task at top.
		// Close Splash class
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	private void connectBluetooth() {
		// Listen connected status.
		mManager = BluetoothConnection.getInstance(getApplicationContext());
		// Registering first means onConnected can reach this activity; a service not yet running
		// is started and bound, and launch waits for onConnected, while a running one is bound
		// only if needed and launch happens at once.
		mManager.setListener(this);

		// Create and start service. and call onServiceConnected() when connected
		if (HeadsetHelper.isServiceRunning(getApplicationContext(), BluetoothService.class) == false) {
			mManager.startService();
			mManager.bindService();
		} else {
			if (mManager.isBound() == false)
				mManager.bindService();
			// connected;
			launchActivity(MainActivity.class);
		}
	}

	@Override
	public void onConnected() {
		// service bound successfully, then launch mainActivity;
		Logger.debug(Logger.defaultTag, "onServiceConnected");

		launchActivity(MainActivity.class);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onPermissionGranted() {
		AppLog.log(":::::onPermissionResult");
		
		final Intent intent = getIntent();
		// No animation when restart
		overridePendingTransition(0, 0);
		// The restart reuses the same intent, and the zero transitions on both sides of finish
		// keep the close and reopen from animating.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		// No animation when restart
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
	
	@Override
	public void finish() {
		Logger.debug(Logger.defaultTag, "finish");

		if (mManager != null) {
			// mManager is still null if the activity closes before connectBluetooth runs; clearing
			// the listener keeps a later onConnected from reaching this finished splash.
			mManager.clearListener();
		}
		mSplashImage = null;

		System.gc();

		if (mSplashBitmap != null) {
			mSplashBitmap.recycle();
			mSplashBitmap = null;
		}

		PrefsUtil.clearViews(getWindow().getDecorView());
		super.finish();
	}

}
