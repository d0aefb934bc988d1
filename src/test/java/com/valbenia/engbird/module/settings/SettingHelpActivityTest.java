/*
 * Checks the help screen's WebView and mail button. The WebView loads the support page with a
 * spinner that hides when a page finishes and shows again when another starts. The mail button
 * opens a chooser around a send intent. The WebViewClient callbacks are called by hand, as the
 * shadow WebView only records the URL it was asked to load.
 */
package com.valbenia.engbird.module.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbenia.engbird.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingHelpActivityTest {

    @Test
    public void loadsSupportPageWithSpinnerAndMailOpensChooser() {
        ActivityController<SettingHelpActivity> c = Robolectric.buildActivity(SettingHelpActivity.class).setup();
        SettingHelpActivity a = c.get();
        WebView web = a.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://www.support.example/pages/support", url);

        // The spinner is visible right after setup, before any page has finished.
        View spinner = a.findViewById(R.id.spin_kit);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, url);
        assertEquals(View.GONE, spinner.getVisibility());
        client.onPageStarted(web, url + "/more", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        a.findViewById(R.id.action_button_mail).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the address and
        // subject are read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"cs@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback:Engbird", send.getStringExtra(Intent.EXTRA_SUBJECT));
        c.pause().stop().destroy();
    }
}
