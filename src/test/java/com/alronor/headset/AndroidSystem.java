/*
 * Drives the app under Robolectric as Android would, for the tests and for the start launcher. As
 * a JUnit rule, before resets the app's static fields, so each test starts with no
 * BluetoothConnection instance and cleared device, GAIA, volume and listener flags. after tears
 * down the MainActivity and BluetoothService it created. launch pairs the headset, grants
 * permissions and creates the service, then runs SplashActivity through its delayed step and
 * builds MainActivity from the intent the splash started. deliverServiceStarts, runEnqueuedWork
 * and await let a test push later service starts, queued JobIntentService work and results from
 * other threads through by hand.
 */
package com.alronor.headset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.connect.BluetoothConnection;
import com.alronor.headset.connect.BluetoothService;
import com.alronor.headset.connect.GaiaConnectionManager;
import com.alronor.headset.connect.GaiaVoulmeSettingActivity;
import com.alronor.headset.main.MainActivity;
import com.alronor.headset.main.SplashActivity;
import com.alronor.headset.standin.HeadsetStandIn;
import com.alronor.headset.utils.NLService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, with the headset stand-in paired. As a test
 * rule it clears the app's static state first and destroys what it started afterwards.
 */
public class AndroidSystem extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read these values back as firmware "3.1.0" and model "2610".
     */
    public final HeadsetStandIn headset = new HeadsetStandIn(new int[]{3, 1, 0}, "2610");
    /**
     * Public so a test can destroy the service itself and then set this to null, which keeps after
     * from destroying it a second time.
     */
    public ServiceController<BluetoothService> service;
    private ActivityController<MainActivity> mainController;

    @Override
    protected void before() {
        // Static fields outlive a single test in the same run, so the singleton and the flags
        // below are cleared here; otherwise a test would start with the previous test's connection
        // and link state.
        ReflectionHelpers.setStaticField(BluetoothConnection.class, "instance", null);
        CrDeviceItem.deviceName = null;
        CrDeviceItem.deviceAddress = null;
        CrDeviceItem.state = 0;
        GaiaConnectionManager.isRebootDevice = false;
        GaiaConnectionManager.gaiaStarted = false;
        GaiaVoulmeSettingActivity.receivedVolumes = new int[]{0, 0, 0};
        NLService.connected = false;
    }

    @Override
    protected void after() {
        if (mainController != null) {
            // The bound activity is taken through the rest of its lifecycle before the service it
            // bound to is destroyed.
            mainController.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    public void grantPermissions() throws Exception {
        // Grants every permission the manifest requests, as read back through the package manager.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Creates BluetoothService and hands its binder to bindService, as the system would. */
    public void createService() {
        Intent intent = new Intent(app, BluetoothService.class);
        service = Robolectric.buildService(BluetoothService.class, intent).create();
        // Without this registration, the bindService call from MainActivity would find no service
        // to connect to, so the service must be created before any activity starts.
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
        // The splash started BluetoothService; that start is delivered here with startId 1, and
        // idle then runs whatever it posted to the main looper.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();
        // Built from the intent the splash started, so MainActivity receives whatever extras the
        // splash put on it.
        mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return mainController.get();
    }

    /** Delivers the intents the app started BluetoothService with to the running service. */
    public void deliverServiceStarts() {
        Intent intent;
        // Drains the whole queue: starts of other services are dropped, and every BluetoothService
        // start uses startId 2.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (BluetoothService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 2);
            }
        }
    }

    /** Runs the work the app enqueued to JobIntentServices, as JobScheduler would. */
    public void runEnqueuedWork() throws Exception {
        // Copied and cleared before running, so work enqueued during this run waits for the next
        // call instead of changing the list being iterated.
        List<Object[]> work = new ArrayList<>(RecordingJobScheduler.work);
        RecordingJobScheduler.work.clear();
        Map<String, Service> running = new HashMap<>(); // one instance takes the batch, as JobIntentService does
        for (Object[] item : work) {
            // item[0] is the JobInfo naming the service class and item[1] is the work item
            // carrying the intent, in the order enqueue stored them.
            String type = ((JobInfo) item[0]).getService().getClassName();
            if (!running.containsKey(type)) {
                running.put(type, Robolectric.buildService(Class.forName(type).asSubclass(Service.class)).create().get());
            }
            // onHandleWork is called by reflection because it is not public.
            ReflectionHelpers.callInstanceMethod(running.get(type), "onHandleWork",
                    ClassParameter.from(Intent.class, ((JobWorkItem) item[1]).getIntent()));
        }
    }

    /** JobScheduler that keeps the work enqueued to it, for runEnqueuedWork. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the shadow and runEnqueuedWork share one list; reset empties it between tests.
         */
        static final List<Object[]> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Object[]{job, item});
            // The superclass still schedules the job as usual; this method only adds the
            // recording.
            return super.enqueue(job, item);
        }

        @Resetter
        public static void reset() {
            work.clear();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for what other threads deliver. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 5000 ms of wall time, and idles first on each pass so
        // messages posted from the link's threads are handled before the check.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so a condition that becomes true
            // on the last pass still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 5 s");
            }
            Thread.sleep(5);
        }
    }
}
