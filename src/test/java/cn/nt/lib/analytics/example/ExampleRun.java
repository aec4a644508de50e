/*
 * Runs the example app's single init together with one Activity lifecycle, and takes the two
 * reports the rule's server records. Each report is printed, then checked for its path, its appid
 * header and its token before its body is parsed. The final checks tie the two events together
 * through their behavior, channel, user id and times.
 */
package cn.nt.lib.analytics.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import cn.nt.lib.analytics.EventData;
import cn.nt.lib.analytics.NTAnalytics;
import cn.nt.lib.analytics.ReportServer;
import cn.nt.lib.analytics.RequestHelper;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs ExampleApplication against the stand-in report server: one Activity is opened, a user
 * signs in, and the Activity is closed. Prints each request the server received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    @Rule
    public ReportServer reportServer = new ReportServer();

    @Test
    public void reportsOpenAndBack() throws Exception {
        // ExampleApplication.onCreate has already called init under @Config, so setup alone sends
        // the "open" report.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        EventData open = printAndCheck(reportServer.take());
        // The user is set between the two reports, so only "back" carries it.
        NTAnalytics.setUserId("user-42");
        activity.pause().stop();
        EventData back = printAndCheck(reportServer.take());

        assertEquals("open", open.behavior);
        assertEquals(ExampleApplication.CHANNEL, open.channel);
        assertEquals("back", back.behavior);
        assertEquals("user-42", back.uid);
        // The "back" event's time_before repeats the happen time of the "open" before it.
        assertEquals(open.time_happen, back.time_before);
    }

    private static EventData printAndCheck(RecordedRequest request) throws Exception {
        assertNotNull("no request arrived", request);
        // The header is read before the body, because the token check below needs this timestamp.
        String timeStamp = request.getHeader("timeStamp");
        String body = request.getBody().readUtf8();
        System.out.println("POST " + request.getPath()
                + "\n  appid: " + request.getHeader("appid")
                + "\n  timeStamp: " + timeStamp
                + "\n  token: " + request.getHeader("token")
                + "\n  body: " + body);
        assertEquals("/report/index/", request.getPath());
        assertEquals(ExampleApplication.APPID, request.getHeader("appid"));
        // The token is the MD5 of appid, appkey and timeStamp joined in that order. It is written
        // as lowercase hex padded to 32 digits, since the BigInteger drops leading zeros.
        byte[] digest = MessageDigest.getInstance("MD5").digest(
                (ExampleApplication.APPID + ExampleApplication.APPKEY + timeStamp).getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, digest)), request.getHeader("token"));
        return RequestHelper.fromJson(body, EventData.class);
    }
}
