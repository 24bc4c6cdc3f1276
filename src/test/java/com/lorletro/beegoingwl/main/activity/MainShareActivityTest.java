/*
 * Checks that the share button starts a system chooser wrapping an ACTION_SEND plain-text intent
 * whose text ends with the app link, docBaseUrl followed by "beego".
 */
package com.lorletro.beegoingwl.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.support.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainShareActivityTest {

    @Test
    public void shareButtonOpensTheShareSheetWithTheLink() {
        MainShareActivity share = Robolectric.buildActivity(MainShareActivity.class).setup().get();
        share.findViewById(R.id.btn_share).performClick();

        // The chooser is the activity actually started; the SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // endsWith lets any lead-in text come before the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppConfig.docBaseUrl + "beego"));
    }
}
