/*
 * Robolectric tests of the version check the main screen runs at start. mainScreenWith publishes a
 * version on the server, raises AppConfig.needVersionCheck, builds MainActivity and waits for the
 * flag to drop, then returns the latest alert dialog. One case accepts a newer version with
 * storage mounted and follows the progress dialog to 100. It expects the download folder to exist
 * but the downloaded file to be gone and no install screen started, because the served bytes are
 * not a package signed like the app. The other case expects no offer for equal or older versions,
 * and expects declining an offer to open nothing else.
 */
package com.lorletro.beegoingwl.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.lorletro.beegoingwl.MainActivity;
import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private AppServer server;

    @After
    public void tearDown() {
        TestSupport.reset(server);
    }

    /** Opens the main screen with the server announcing the version; the update dialog or null. */
    private AlertDialog mainScreenWith(String version) {
        server.setVersion(version);
        AppConfig.needVersionCheck = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The check is expected to clear this flag once it has finished, whether or not it offers
        // an update, so the wait covers both outcomes.
        TestSupport.await(() -> !AppConfig.needVersionCheck);
        // Robolectric clears dialogs between tests, so null means none has been shown in this
        // case. A later call that shows nothing still returns an earlier call's dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadsANewerVersionAndDeletesAFileNotSignedLikeTheApp() {
        server = TestSupport.startServer();
        // The download writes under external storage, so storage is marked mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlertDialog offer = mainScreenWith("2.0");
        assertEquals("发现新版本，是否立即更新？", shadowOf(offer).getMessage().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper carries out the work the click posted, so the progress dialog
        // exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在更新", shadowOf(progress).getTitle().toString());
        // The progress dialog closing marks the end of the download and of the signature check
        // that follows it.
        TestSupport.await(() -> !progress.isShowing());
        // A progress of 100 shows the whole file was read before it was removed.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress());
        File download = new File(Environment.getExternalStorageDirectory(), "download");
        assertTrue(download.isDirectory());
        assertFalse(new File(download, "beego.apk").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offersOnlyAVersionNewerThanTheApp() {
        server = TestSupport.startServer();
        // 1.0 is the app's own version and 0.9 is older, so neither may bring an offer.
        assertNull(mainScreenWith("1.0"));
        assertNull(mainScreenWith("0.9"));

        // 1.0.1 differs from 1.0 only in a third part, so the comparison has to treat parts that
        // are missing as lower.
        AlertDialog offer = mainScreenWith("1.0.1");
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
        // The latest dialog is still the declined offer, which proves declining did not open a
        // progress dialog.
        assertEquals(offer, ShadowDialog.getLatestDialog());
    }
}
