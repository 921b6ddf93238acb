/*
 * Launches whatever activity the manifest marks as launcher with a board in range, lets one second
 * of main-looper time pass, then prints the visible view tree depth first. Each view that has an
 * app id or text gets one line.
 */
package com.melrelix.mtmoduledemo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, run by the README's start command and left out of the plain test run: a
 * phone with Bluetooth on and a battery board in range launches the app's launcher activity and
 * prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Phone.reset();
        Phone.board();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is loaded by name from the launch intent, so a renamed launcher needs
        // no change here; asSubclass fails if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Phone.idle(1000);
        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), activity.getResources());
    }

    private static void print(View view, Resources res) {
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // Ids whose top byte is 0x7f belong to the app package, so only those get an entry name;
        // for example 0x7f0a0012 >>> 24 is 0x7f. Framework ids fall to the text-only branch.
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            System.out.println("  " + res.getResourceEntryName(view.getId()) + (text.isEmpty() ? "" : ": " + text));
        } else if (!text.isEmpty()) {
            System.out.println("  (" + view.getClass().getSimpleName() + "): " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), res);
            }
        }
    }
}
