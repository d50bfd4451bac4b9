/*
 * Drives the Photo activity under Robolectric from its two sources, the camera and the gallery,
 * and checks the requests it starts and what reaches Unity's log. open builds Photo with a type
 * and a name, and each test answers the next activity-for-result Photo started through its shadow;
 * crop then checks the crop request that follows and answers it. Before each test, MediaProvider
 * is registered as the media provider: it records the path Photo asks it to scan and replies with
 * SCANNED. What Unity received is read through UnityThinkGear2UserTest.unity.
 */
package com.obrozo.mindgame;

import static com.obrozo.mindgame.UnityThinkGear2UserTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Directory Photo must use for the cropped output: the crop request's output file and the path
     * in the final GetPhotoPath message both name avatar.png inside it.
     */
    private static final String FILES = "/mnt/sdcard/Android/data/com.pelrinex.zengardens/files";

    /**
     * What the provider's call answers under EXTRA_STREAM; the camera test expects this same Uri
     * as the capture's EXTRA_OUTPUT, so Photo must pass on the provider's reply rather than a Uri
     * of its own.
     */
    private static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");
    /**
     * Static because Robolectric, not the test, creates the provider instance; it holds the arg of
     * the latest call.
     */
    private static String scannedPath;

    /** The device's media provider: at target 23 Android hands it a file:// camera output to scan. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every call alike, whatever the method or extras.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scannedPath = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return out;
        }
        /**
         * The other operations do nothing: no cursor, type or inserted Uri, and zero rows changed.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs before each test, so both are in place before open() starts Photo: storage reports
     * mounted, and the provider sits under the authority that media Uris use, so the call Photo
     * makes while starting reaches it.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * The type extra picks the source (Photo for the camera, Album for the gallery in these tests)
     * and name becomes the file stem, avatar giving avatar.png; setup() runs the activity through
     * resume, so its first request has already been started on return.
     */
    private static Photo open(String type) {
        Intent intent = new Intent().putExtra("type", type).putExtra("name", "avatar");
        return Robolectric.buildActivity(Photo.class, intent).setup().get();
    }

    /** Checks the crop request for the given source and answers it with the cropped image. */
    private static void crop(Photo photo, Uri source) {
        // Takes the oldest request not yet read; the source request was read earlier, so this one
        // is the crop.
        ShadowActivity.IntentForResult crop = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(source, crop.intent.getData());
        // The crop must be fixed at 180 by 180 pixels.
        assertEquals(180, crop.intent.getIntExtra("outputX", 0));
        assertEquals(180, crop.intent.getIntExtra("outputY", 0));
        assertEquals(Uri.fromFile(new File(FILES, "avatar.png")), crop.intent.getParcelableExtra("output"));
        // Answered with an empty Intent, so Photo has to take the picture from the output file it
        // named, not from the result.
        shadowOf(photo).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertTrue(photo.isFinishing());
    }

    @Test
    public void cameraPhotoIsCroppedAndItsPathSentToUnity() {
        Photo photo = open("Photo");
        ShadowActivity.IntentForResult capture = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture file sits at the root of external storage; its absolute path must already
        // have gone to the provider when open() returns, before any capture result.
        File taken = new File(Environment.getExternalStorageDirectory(), "avatar.png");
        assertEquals(taken.getAbsolutePath(), scannedPath);
        assertEquals(SCANNED, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // No data Intent comes back, so Photo must find the picture at the file it chose.
        shadowOf(photo).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The crop reads the captured file through a file Uri, not through SCANNED.
        crop(photo, Uri.fromFile(taken));
        // An exact list: five numbered crop steps, then the output path; any further Unity message
        // fails the test.
        assertEquals(Arrays.asList("Setting(Clone).DebugSomething(crop:0)", "Setting(Clone).DebugSomething(crop:1)",
                "Setting(Clone).DebugSomething(crop:2)", "Setting(Clone).DebugSomething(crop:3)",
                "Setting(Clone).DebugSomething(crop:4)", "Setting(Clone).GetPhotoPath(" + FILES + "/avatar.png)"), unity());
    }

    @Test
    public void galleryPhotoIsCroppedAndItsPathSentToUnity() {
        Photo photo = open("Album");
        ShadowActivity.IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The chosen item's content Uri goes to the crop unchanged.
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(photo, picked);
        // containsAll pins only these two lines, not their order or the other lines.
        assertTrue(unity().containsAll(Arrays.asList("Setting(Clone).DebugSomething(locate:2)",
                "Setting(Clone).GetPhotoPath(" + FILES + "/avatar.png)")));
    }

    @Test
    public void cancelledCameraFinishesWithoutAPath() {
        Photo photo = open("Photo");
        ShadowActivity.IntentForResult capture = shadowOf(photo).getNextStartedActivityForResult();
        // A cancelled capture must finish Photo with no crop request and no Unity message.
        shadowOf(photo).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(photo.isFinishing());
        assertEquals(null, shadowOf(photo).getNextStartedActivityForResult());
        assertEquals(Arrays.asList(), unity());
    }
}
