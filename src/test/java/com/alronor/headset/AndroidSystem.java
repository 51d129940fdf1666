package com.alronor.headset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alronor.headset.connect.BluetoothService;
import com.alronor.headset.main.MainActivity;
import com.alronor.headset.main.SplashActivity;
import com.alronor.headset.standin.HeadsetStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** Does Android's part for the app under Robolectric, with the headset stand-in paired. */
public class AndroidSystem {
    public final Application app = RuntimeEnvironment.getApplication();
    public final HeadsetStandIn headset = new HeadsetStandIn(new int[]{3, 1, 0}, "2610");
    public ServiceController<BluetoothService> service;

    public void grantPermissions() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Creates BluetoothService and hands its binder to bindService, as the system would. */
    public void createService() {
        Intent intent = new Intent(app, BluetoothService.class);
        service = Robolectric.buildService(BluetoothService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.get().onBind(intent));
    }

    /** Launches the app from SplashActivity and returns the MainActivity it opens. */
    public MainActivity launch() throws Exception {
        headset.pair();
        grantPermissions();
        createService();
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).runToNextTask(); // the splash's one second
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for what other threads deliver. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 5 s");
            }
            Thread.sleep(5);
        }
    }
}
