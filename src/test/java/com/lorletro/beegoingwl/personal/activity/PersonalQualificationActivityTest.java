/*
 * Robolectric tests of the identity screen, where the user enters an ID number and uploads photos
 * of both sides of the card before going on to the deposit. photo() walks one photo through the
 * whole path. It taps the field, chooses camera or gallery in the dialog, returns that app's
 * result, then returns a cropped bitmap, and waits until the upload dialog closes. The tests check
 * userStatus on the server and in AppConfig, that no photo file is left behind, and how bad input
 * and failed uploads are handled. setUp registers a media-store provider and creates /sdcard
 * first, because the camera and crop steps write there.
 */
package com.lorletro.beegoingwl.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;
import com.lorletro.beegoingwl.support.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalQualificationActivityTest {
    /**
     * ID is an identity number the screen accepts. Photo files are named after it plus
     * "-front.png" or "-back.png".
     */
    private static final String PHONE = "13800000010", ID = "11010519491231002X";
    private static final File SDCARD = new File("/sdcard");   // where the code writes the photos
    private AppServer server;
    /**
     * This records whether this test created /sdcard, so tearDown removes the directory only in
     * that case.
     */
    private boolean madeSdcard;
    private PersonalQualificationActivity screen;

    /** The device's media store, which the camera intent asks to scan the photo's file (host's part). */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The provider must be registered before the activity is built, so that any media-store
        // call the screen makes finds it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        madeSdcard = SDCARD.mkdirs();   // the device's storage, which this host lacks
        server = TestSupport.startServer();
        TestSupport.logIn(server, PHONE);
        screen = Robolectric.buildActivity(PersonalQualificationActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.reset(server);
        // Removes any photo a failed step left in shared storage, so it cannot affect the next
        // test.
        new File(SDCARD, ID + "-front.png").delete();
        new File(SDCARD, ID + "-back.png").delete();
        if (madeSdcard) {
            SDCARD.delete();
        }
    }

    /** Taps a photo field, picks camera or gallery, hands back that app's and the crop's results. */
    private void photo(int field, boolean camera) throws Exception {
        screen.findViewById(field).performClick();
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // In the source dialog, the positive button chooses the camera and the negative button
        // chooses the gallery.
        source.getButton(camera ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the click's work on the main thread run, so the pick intent has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The camera result carries no data. The gallery result carries the picked image's URI,
        // which the screen passes to the crop step.
        shadow.receiveResult(pick, Activity.RESULT_OK, camera ? null : new Intent().setData(picked));
        Intent crop = shadow.getNextStartedActivity();
        // A camera photo is cropped from a file URI. A gallery image is cropped from its content
        // URI, with a separate "output" file.
        assertEquals(camera ? "file" : "content", crop.getData().getScheme());
        // The camera's photo, or the gallery's cropped copy, in shared storage
        File taken = new File((camera ? crop.getData() : (Uri) crop.getParcelableExtra("output")).getPath());
        if (camera) {   // the camera app has written the photo there
            taken.getParentFile().mkdirs();
            // An empty file is enough, because the crop result below supplies the bitmap that is
            // uploaded.
            new FileOutputStream(taken).close();
        }
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The screen's dialog stays up for the whole upload, so its closing marks the end of the
        // upload, whether it succeeded or failed.
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the upload, the source file must already have been deleted.
        assertFalse(taken.exists());
    }

    /** The uploaded photo, named by the ID number, is left neither on shared storage nor in the app's. */
    private void assertPhotoNotKept(String name) {
        // The photo must be absent both from shared storage and from the app's cache directory.
        assertFalse(new File(SDCARD, ID + name).exists() || new File(screen.getCacheDir(), ID + name).exists());
    }

    @Test
    public void bothPhotosUploadedThenSubmitOpensTheDeposit() throws Exception {
        ((EditText) screen.findViewById(R.id.edit_idnumber)).setText(ID);
        photo(R.id.text_face, true);
        assertPhotoNotKept("-front.png");
        // The server's userStatus is "1" with one side uploaded and "2" with both.
        assertEquals("1", server.user(PHONE).getString("userStatus"));
        screen.findViewById(R.id.btn_submit).performClick();
        // Submit with only the front photo is refused with a toast and opens nothing.
        assertEquals("身份证正反面都要上传哦！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        photo(R.id.text_back, false);
        assertPhotoNotKept("-back.png");
        assertEquals("2", server.user(PHONE).getString("userStatus"));
        assertEquals("2", AppConfig.userStatus);
        screen.findViewById(R.id.btn_submit).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PersonalRechargeActivity.class.getName(), next.getComponent().getClassName());
        // With both photos in, submit opens the recharge screen and closes this one.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void idNumberEndingInLowerCaseXIsTakenAsX() {
        ((EditText) screen.findViewById(R.id.edit_idnumber)).setText("11010519491231002x");
        screen.findViewById(R.id.text_face).performClick();
        // A lowercase final x passes the check, shown by the photo-source dialog opening.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void badIdNumberStopsEveryStepAndFailedUploadsShowWhy() throws Exception {
        AppConfig.userStatus = "2";   // even with the identity in, submit needs a valid number
        EditText idNumber = (EditText) screen.findViewById(R.id.edit_idnumber);
        // Both an empty number and a wrong 18-digit one must stop all three buttons. No source
        // dialog appears and no screen opens.
        for (String bad : new String[] {"", "110105194912310021"}) {
            idNumber.setText(bad);
            screen.findViewById(R.id.text_face).performClick();
            screen.findViewById(R.id.text_back).performClick();
            screen.findViewById(R.id.btn_submit).performClick();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }

        idNumber.setText(ID);
        screen.findViewById(R.id.text_face).performClick();   // the camera is closed with no photo
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled camera result must start no crop.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        AppConfig.userId = "0";   // a user the server does not know: it refuses the photo
        photo(R.id.text_face, true);
        // The server's refusal shows as "上传失败".
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        // An unreachable server shows the network-problem toast. userStatus keeps the "2" set at
        // the start.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/beego/app/";
        photo(R.id.text_face, false);
        assertEquals(screen.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
        assertEquals("2", AppConfig.userStatus);
        // The toast record is cleared so the next assertion can only see a toast raised by the
        // silent-server upload.
        ShadowToast.reset();
        try (ServerSocket silent = new ServerSocket(0)) {   // takes the upload, never answers
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/beego/app/";
            // photo() returns only after the upload dialog closes, and that happens inside this
            // block. The app therefore gives up while the socket is still open, with no answer
            // ever sent.
            photo(R.id.text_face, true);
        }
        assertEquals(screen.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
    }
}
