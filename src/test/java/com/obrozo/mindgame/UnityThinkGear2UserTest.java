/*
 * Runs UnityThinkGear2User under Robolectric and checks its start-up gates and how headset data
 * reaches Unity. launch sets Bluetooth, the location grant and GPS before building the activity;
 * tests then read toasts, dialogs, permission requests or started activities. play posts a fixed
 * set of headset messages to a LinkManager handler, and expected builds the Unity lines they must
 * give, in order. closeLink empties LinkManager after every test.
 */
package com.obrozo.mindgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import devin.com.linkmanager.LinkManager;
import devin.com.linkmanager.bean.Angle;
import devin.com.linkmanager.bean.Power;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityThinkGear2UserTest {

    /**
     * Message text of every line logged under UnityPlayer.TAG, in logging order; PhotoTest and
     * WXDemoActivityTest reuse it.
     */
    static List<String> unity() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * The three conditions are set before setup(), because the activity checks them while it is
     * created and resumed.
     */
    private static ActivityController<UnityThinkGear2User> launch(boolean bluetooth, boolean location, boolean gps) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        // When location is false no grant is made, and the activity asks for it, as
        // locationNotGrantedIsRequested checks.
        if (location) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        return Robolectric.buildActivity(UnityThinkGear2User.class).setup();
    }

    /** Plays every message a headset sends, as the link library posts them, and gives what Unity got. */
    private static List<String> play(Handler device) {
        Power power = new Power();
        // Each Power field gets its own number so a field routed to the wrong Unity method shows:
        // middleGamma is 6 and must arrive as HighGamma(6).
        power.delta = 1; power.theta = 2; power.lowGamma = 3; power.lowBeta = 4; power.lowAlpha = 5;
        power.middleGamma = 6; power.highBeta = 7; power.highAlpha = 8; power.fancyDegree = 9; power.electric = 10;
        Angle angle = new Angle();
        angle.yaw = 1.5f; angle.bow = -2f; angle.across = 3f;
        device.obtainMessage(505, power).sendToTarget();
        device.obtainMessage(506, angle).sendToTarget();
        // Pairs of what and arg1: {502, 61} must come out as Attention(61) and {53, 47} as
        // Meditation(47); 100 and 101 give Connect and ConnectFall, and as expected has no line
        // for 503, that message must send Unity nothing.
        int[][] readings = {{504, -120}, {502, 61}, {53, 47}, {501, 200}, {100, 0}, {101, 0}, {503, 9}};
        for (int[] reading : readings) {
            device.obtainMessage(reading[0], reading[1], 0).sendToTarget();
        }
        // sendToTarget only queues; idling the main looper delivers the messages in the order
        // posted, which the exact list comparison depends on.
        shadowOf(Looper.getMainLooper()).idle();
        return unity();
    }

    private static List<String> expected(String device) {
        String[] calls = {"Delta(1)", "Theta(2)", "LowGamma(3)", "LowBeta(4)", "LowAlpha(5)", "HighGamma(6)",
                "HighBeta(7)", "HighAlpha(8)", "FancyDegree(9)", "Electric(10)", "Yaw(1.5)", "Bow(-2.0)", "Across(3.0)",
                "Raw(-120)", "Attention(61)", "Meditation(47)", "Signal(200)",
                "Connect(" + device + "Connect)", "ConnectFall(" + device + "ConnectFall)"};
        // Each call gets ThinkGear. plus the device as prefix, so expected("firstDevice") starts
        // with ThinkGear.firstDeviceDelta(1); floats appear as Java prints them, -2f as -2.0.
        return Arrays.stream(calls).map(call -> "ThinkGear." + device + call).collect(Collectors.toList());
    }

    @After
    public void closeLink() {
        LinkManager.getInstance().close();
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        launch(false, false, true);
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast());
        // Start-up stops at the toast; no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void locationNotGrantedIsRequested() {
        ShadowActivity activity = shadowOf(launch(true, false, true).get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        assertEquals(2, request.requestCode);
    }

    @Test
    public void gpsOffDialogCancelFinishesAndSettingsOpensLocationSettings() {
        UnityThinkGear2User activity = launch(true, true, false).get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        // Not cancelable, so only its buttons dismiss it.
        assertTrue(!shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The positive button opens location settings for a result, with request code 1.
        assertEquals(1, settings.requestCode);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstHeadsetReachesUnity() {
        launch(true, true, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Until SetConnect(2), only the first handler is registered.
        assertNull(LinkManager.getInstance().getDeviceSecond());
        assertEquals(expected("firstDevice"), play(LinkManager.getInstance().getDeviceFirst()));
    }

    @Test
    public void secondHeadsetReachesUnityAfterSetConnect() {
        UnityThinkGear2User activity = launch(true, true, true).get();
        Handler first = LinkManager.getInstance().getDeviceFirst();
        activity.SetConnect(2);
        // SetConnect(2) adds the second handler and leaves the first one as it was.
        assertEquals(first, LinkManager.getInstance().getDeviceFirst());
        assertEquals(expected("secondDevice"), play(LinkManager.getInstance().getDeviceSecond()));
    }

    @Test
    public void keyPressReachesUnityAndBackStillFinishes() {
        UnityThinkGear2User activity = launch(true, true, true).get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Down and up together log one line, 4 being KEYCODE_BACK, and back still finishes the
        // activity.
        assertEquals(Arrays.asList("ThinkGear.receiveRemoteKeyCode(4)"), unity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takePhotoStartsPhotoWithTypeAndName() {
        UnityThinkGear2User activity = launch(true, true, true).get();
        activity.TakePhoto("Photo", "avatar");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // TakePhoto passes both arguments through as the type and name extras that PhotoTest.open
        // also sets.
        assertEquals(Photo.class.getName(), started.getComponent().getClassName());
        assertEquals("Photo", started.getStringExtra("type"));
        assertEquals("avatar", started.getStringExtra("name"));
    }

    @Test
    public void destroyClosesTheLink() {
        launch(true, true, true).destroy();
        assertNull(LinkManager.getInstance().getDeviceFirst());
    }
}
