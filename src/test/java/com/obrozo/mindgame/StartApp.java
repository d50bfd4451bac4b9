/*
 * Finds the launcher activity from the package manager's launch intent and builds it with that
 * intent, then posts four headset messages to the first handler LinkManager holds and runs the
 * main looper so they arrive before destroy. It asserts nothing; ShadowLog.stream sends every log
 * line, Unity's included, to standard output.
 */
package com.obrozo.mindgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import devin.com.linkmanager.LinkManager;
import devin.com.linkmanager.bean.Power;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android starts its launcher activity, plays a headset through the LinkManager
 * stand-in and prints what Unity receives: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> app = Robolectric.buildActivity(launcher, launch).setup();

        // Null unless the launched activity initialised LinkManager and registered a first
        // handler, in which case the next line throws.
        Handler headset = LinkManager.getInstance().getDeviceFirst();
        headset.obtainMessage(100).sendToTarget();
        // Each message is a what with arg1, as in UnityThinkGear2UserTest.play, where 502 comes
        // out as Attention.
        headset.obtainMessage(502, 63, 0).sendToTarget();
        Power power = new Power();
        power.delta = 51234;
        power.theta = 20111;
        power.lowAlpha = 8042;
        headset.obtainMessage(505, power).sendToTarget();
        // sendToTarget only queues; idling the main looper delivers all four before destroy.
        shadowOf(Looper.getMainLooper()).idle();
        app.destroy();
    }
}
