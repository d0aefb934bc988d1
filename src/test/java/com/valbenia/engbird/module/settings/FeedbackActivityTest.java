/*
 * Exercises the feedback form against a local HTTP server started for each test. Required fields
 * are checked in a fixed order. A wrong path and an unreachable server both fail with a toast. A
 * valid form reaches the server once with nine JSON fields and closes the screen. setUp points the
 * app at the server through the system property feedback.base.url, and tearDown clears it so it
 * does not carry into other tests.
 */
package com.valbenia.engbird.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valbenia.engbird.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.FeedbackServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private FeedbackServerStandIn server;
    private ActivityController<FeedbackActivity> controller;
    private FeedbackActivity a;

    @Before
    public void setUp() throws Exception {
        server = new FeedbackServerStandIn();
        // start() binds a free loopback port and returns a base URL ending in /v1/, so each test
        // gets its own server.
        System.setProperty("feedback.base.url", server.start());
        controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
        System.clearProperty("feedback.base.url");
    }

    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Clicks submit and then pumps the main looper every 20 ms until a toast appears or 5 seconds
     * pass, because the toast depends on the network reply and is not there right after the click;
     * on timeout it returns quietly and the caller's toast assertion fails.
     */
    private static void submitAndAwaitToast(View submit) throws InterruptedException {
        // Clearing first makes the loop wait for this submission's toast rather than an earlier
        // one.
        ShadowToast.reset();
        submit.performClick();
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void requiredFieldsAreCheckedInOrderThenEveryFieldIsSent() throws Exception {
        // the submit button is the last view of the form
        ViewGroup form = (ViewGroup) a.findViewById(R.id.ll_address).getParent();
        View submit = form.getChildAt(form.getChildCount() - 1);

        // An empty required field shows its notice and stops the check there; the order is
        // product, then problem, then email, so later notices stay invisible.
        submit.performClick();
        assertEquals(View.VISIBLE, visibility(R.id.tv_feedback_product_notice));
        assertEquals(View.INVISIBLE, visibility(R.id.tv_feedback_problem_notice));
        type(R.id.et_feedback_product, "Thermo sps");
        // Typing into a field hides its notice again.
        assertEquals(View.INVISIBLE, visibility(R.id.tv_feedback_product_notice));

        submit.performClick();
        assertEquals(View.VISIBLE, visibility(R.id.tv_feedback_problem_notice));
        assertEquals(View.INVISIBLE, visibility(R.id.tv_feedback_email_notice));
        type(R.id.et_feedback_problem, "No readings");

        TextView emailNotice = a.findViewById(R.id.tv_feedback_email_notice);
        submit.performClick();
        assertEquals(View.VISIBLE, emailNotice.getVisibility());
        // An empty email gets the required-field text, while a malformed one gets a different
        // error text in the same TextView.
        assertEquals(a.getString(R.string.personal_support_email_notice), emailNotice.getText().toString());
        // user@mail is expected to be rejected as an address, leaving the screen open.
        type(R.id.et_feedback_email, "user@mail");
        assertEquals(View.INVISIBLE, emailNotice.getVisibility());
        submit.performClick();
        assertEquals(View.VISIBLE, emailNotice.getVisibility());
        assertEquals(a.getString(R.string.sign_user_email_address_error), emailNotice.getText().toString());
        assertFalse(a.isFinishing());

        type(R.id.et_feedback_email, "user.name+x@mail-host.example.com");
        type(R.id.et_feedback_order, "A-100");
        type(R.id.et_feedback_shop, "Web shop");

        // An error status (404 on a wrong path) and no server at all both fail, and the screen stays.
        String url = System.getProperty("feedback.base.url");
        // gone is started only to obtain a port and is stopped at once, leaving a URL where
        // nothing listens.
        FeedbackServerStandIn gone = new FeedbackServerStandIn();
        String goneUrl = gone.start();
        gone.stop();
        // url + "missing/" reaches the server under a path it answers with 404, and goneUrl gets
        // no connection; both must give the failure toast and leave the activity open.
        for (String bad : new String[]{url + "missing/", goneUrl}) {
            System.setProperty("feedback.base.url", bad);
            submitAndAwaitToast(submit);
            assertEquals(a.getString(R.string.personal_support_submit_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
        // Restoring the working URL before the last submit shows the address is read again on each
        // submission.
        System.setProperty("feedback.base.url", url);

        submitAndAwaitToast(submit);
        assertEquals(a.getString(R.string.personal_support_submit_success), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // only the valid form reached the server, with every field
        assertEquals(1, server.received.size());
        JSONObject body = JSON.parseObject(server.received.get(0));
        assertEquals("Thermo sps", body.getString("productType"));
        assertEquals("A-100", body.getString("order"));
        // shopPing is the key exactly as the request spells it.
        assertEquals("Web shop", body.getString("shopPing"));
        assertEquals("No readings", body.getString("problem"));
        assertEquals("user.name+x@mail-host.example.com", body.getString("email"));
        // sendEmail, appName, appVersion and languages are not typed by the user; the version
        // matches the one SettingsActivityTest shows.
        assertEquals("support@feedback.example", body.getString("sendEmail"));
        assertEquals("Engbird Android", body.getString("appName"));
        assertEquals("2.3.5", body.getString("appVersion"));
        assertEquals("en", body.getString("languages"));
        // Nine keys: the five typed fields plus the four fixed ones, so any extra or missing key
        // fails.
        assertEquals(9, body.size());
    }
}
