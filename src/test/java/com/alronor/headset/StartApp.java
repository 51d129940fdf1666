/*
 * Launches the app once without the rule, waits for the GAIA link and prints what a user would
 * see. That covers the headset's name and address, the link and switch states, and each tab's rows
 * with their checkbox and enabled state. It then goes back to the first tab, draws the whole
 * window into a bitmap and saves it as a PNG under target.
 */
package com.alronor.headset;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Switch;

import com.alronor.headset.common.CrDeviceItem;
import com.alronor.headset.control.ControlListFragment;
import com.alronor.headset.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's launcher (mvn -q -Pstart test), no test: runs the app from SplashActivity
 * with the headset stand-in paired and prints the main screen it leads to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The AndroidSystem is made directly rather than as a rule, so its after step never runs
        // and the activity and service stay up.
        final MainActivity main = new AndroidSystem().launch();
        AndroidSystem.await(() -> main.getGaiaConnect().isLinkReady());

        Switch mainSwitch = (Switch) main.findViewById(R.id.main_switch);
        System.out.println("Activity: " + main.getClass().getSimpleName());
        System.out.println("Headset: " + CrDeviceItem.deviceName + " " + CrDeviceItem.deviceAddress
                + ", GAIA link " + (main.getGaiaConnect().isLinkReady() ? "open" : "closed"));
        System.out.println("Switch \"" + mainSwitch.getText() + "\": " + (mainSwitch.isChecked() ? "on" : "off"));
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Selecting the tab and then idling lets the pager create that fragment's view, so its
            // rows exist before they are read.
            pager.setCurrentItem(i, false);
            AndroidSystem.idle();
            System.out.println("Tab " + adapter.getPageTitle(i) + ":");
            for (ControlListFragment.Row row : ((ControlListFragment) adapter.getItem(i)).rows) {
                // A hidden checkbox prints nothing; a visible one prints [x] when checked and [ ]
                // when not.
                String box = row.checkBox.getVisibility() == View.VISIBLE ? (row.checkBox.isChecked() ? " [x]" : " [ ]") : "";
                System.out.println("  " + row.titleView.getText() + box + " - "
                        + (row.rowLayout.isEnabled() ? "enabled" : "greyed"));
            }
        }
        pager.setCurrentItem(0, false);
        AndroidSystem.idle();

        View screen = main.getWindow().getDecorView();
        // Native graphics mode makes this draw real pixels; the bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
