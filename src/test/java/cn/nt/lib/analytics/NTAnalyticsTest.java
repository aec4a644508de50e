/*
 * Drives the library through Robolectric the way an app does: init from the Application, then
 * Activity lifecycles whose reports reach the ReportServer rule's MockWebServer. Each test checks
 * one rule by reading what was stored in the NT_ANALYTICS preferences, what arrived at the server,
 * or what was logged. Because sending is asynchronous, tests block on the rule's take or
 * takeEvent, which wait up to five seconds. When a request must not arrive, they sleep for a fixed
 * time and then check the request count. The rule resets the library's static state after each
 * test, so every test starts with no instance and no stored settings.
 */
package cn.nt.lib.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * The jobs of the library as an app drives them: NTAnalytics from the Application, then Activities.
 */
@RunWith(RobolectricTestRunner.class)
public class NTAnalyticsTest {
    @Rule
    public ReportServer reportServer = new ReportServer();

    /**
     * The Robolectric application is the Context passed to init, and the preferences are read
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences stored() {
        return app.getSharedPreferences("NT_ANALYTICS", Context.MODE_PRIVATE);
    }

    private void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void initStoresSettingsAndKeepsTheStoredDeviceId() {
        setAndroidId("android-id-1");
        NTAnalytics.init(app, "a1", "k1", "c1");
        assertEquals("a1", stored().getString("APPID", null));
        assertEquals("k1", stored().getString("APPKEY", null));
        assertEquals("c1", stored().getString("CHANNEL", null));
        // getIMEI reports the derived device id, which here comes from ANDROID_ID because the
        // shadow telephony manager has no IMEI set.
        assertEquals("android-id-1", NTAnalytics.getIMEI());

        setAndroidId("android-id-2");
        NTAnalytics.init(app, "a1", "k1", "c1");
        // A second init keeps the id already stored under DEVICE_ID even though ANDROID_ID has
        // changed.
        assertEquals("android-id-1", NTAnalytics.getIMEI());
    }

    @Test
    public void initWithAMissingArgumentStartsNothing() throws Exception {
        // checkInfo rejects a null context, and the init call below rejects an empty key.
        assertFalse(NTAnalytics.checkInfo(null, "a1", "k1", "c1"));
        NTAnalytics.init(app, "a1", "", "c1");
        assertNull(AnalyticsManager.instance);
        assertFalse(stored().contains("APPID"));
        Robolectric.buildActivity(Activity.class).setup();
        // A fixed wait is used because there is no request to block on; after it, zero requests
        // shows that the lifecycle started nothing.
        Thread.sleep(500);
        assertEquals(0, reportServer.server.getRequestCount());
    }

    @Test
    public void deviceIdComesFromImeiThenAndroidIdThenModel() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("imei-1");
        // With the permission off, the shadow's getDeviceId throws a SecurityException, which
        // DeviceUtils catches.
        telephony.setReadPhoneStatePermission(false);
        setAndroidId("android-id-1");
        // Without READ_PHONE_STATE the IMEI can't be read.
        NTAnalytics.init(app, "a1", "k1", "c1");
        assertEquals("android-id-1", NTAnalytics.getIMEI());

        // DEVICE_ID is removed so that the next init derives the id again instead of keeping the
        // stored one.
        stored().edit().remove("DEVICE_ID").commit();
        telephony.setReadPhoneStatePermission(true);
        NTAnalytics.init(app, "a1", "k1", "c1");
        assertEquals("imei-1", NTAnalytics.getIMEI());

        stored().edit().remove("DEVICE_ID").commit();
        telephony.setDeviceId(null);
        setAndroidId(null);
        NTAnalytics.init(app, "a1", "k1", "c1");
        // With neither IMEI nor ANDROID_ID, the id begins with "unknown-", then the model, then a
        // dash. The message argument prints the actual id if this fails.
        assertTrue(NTAnalytics.getIMEI(), NTAnalytics.getIMEI().startsWith("unknown-" + RequestHelper.getDeviceModel() + "-"));
    }

    @Test
    public void initFromAnActivityLogsAnErrorAndProducesNoEvents() throws Exception {
        // Debug is turned on so that the error is written to the log and can be found.
        NTAnalytics.setDebug(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing an Activity instead of the Application is rejected with an error logged under
        // the NTAnalytics tag.
        NTAnalytics.init(activity, "a1", "k1", "c1");
        assertTrue(ShadowLog.getLogsForTag("NTAnalytics").stream().anyMatch(log -> log.type == Log.ERROR));
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Thread.sleep(500);
        assertEquals(0, reportServer.server.getRequestCount());
        // After a full lifecycle, there was still no request and no current event.
        assertNull(AnalyticsManager.getInstance().currentEvent);
    }

    @Test
    public void sessionTimeRules() throws Exception {
        NTAnalytics.init(app, "a1", "k1", "c1");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The first Activity setup after init reports "open", and stopping it reports "back".
        assertEquals("open", reportServer.takeEvent("/report/index/").behavior);
        activity.pause().stop();
        assertEquals("back", reportServer.takeEvent("/report/index/").behavior);
        // Back within 30 s of the last report: no "open"; gone again within errorTime: no "back".
        activity.restart().stop();
        // With errorTime at 0, a quick stop counts, so it reports "back". The restart before it is
        // still within 30 s, so it sends no "open".
        NTAnalytics.setErrorTime(0);
        activity.restart().stop();
        assertEquals("back", reportServer.takeEvent("/report/index/").behavior);
        // Moving the last report 31 back puts it outside the 30-second window, so the restart
        // reports "open".
        AnalyticsManager.getInstance().lastReportTime -= 31;
        activity.restart();
        assertEquals("open", reportServer.takeEvent("/report/index/").behavior);
        // Four requests in all: open, back, back, open. The first quick restart and stop sent
        // nothing.
        assertEquals(4, reportServer.server.getRequestCount());
    }

    @Test
    public void offlineEventsAreSentLaterAsOneBatch() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so that the device can be put back online after the
        // offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        NTAnalytics.init(app, "a1", "k1", "c1");
        // With no active network, the "open" event is stored as an EventList in LOG instead of
        // being sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        EventList log = RequestHelper.fromJson(stored().getString("LOG", ""), EventList.class);
        assertEquals("open", log.events.get(0).behavior);
        // An event stored before the day start is dropped from the batch.
        EventData stale = new EventData();
        stale.setBehavior("stale");
        // A happen time of "1000" counted from the epoch falls long before the start of any recent
        // day, so this event must be left out of the batch.
        stale.setTimeHappen("1000");
        log.events.add(0, stale);
        stored().edit().putString("LOG", RequestHelper.toJson(log)).commit();

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, stopping the Activity sends the stored "open" and the new "back" together
        // to /report/backList/.
        activity.pause().stop();
        RecordedRequest request = reportServer.take();
        assertEquals("/report/backList/", request.getPath());
        EventList sent = RequestHelper.fromJson(request.getBody().readUtf8(), EventList.class);
        assertEquals(Arrays.asList("open", "back"), sent.events.stream().map(e -> e.behavior).collect(Collectors.toList()));
        // After the batch is sent, LOG is left as an empty string rather than removed.
        assertEquals("", stored().getString("LOG", null));
    }

    @Test
    public void logThatCannotBeParsedIsLeftAsItIs() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        NTAnalytics.init(app, "a1", "k1", "c1");
        // LOG holds text that is not JSON. The offline "open" below leaves it unchanged rather
        // than replacing it.
        stored().edit().putString("LOG", "not json").commit();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("not json", stored().getString("LOG", null));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.pause().stop();
        // The "back" is sent alone to /report/index/, not as a batch, and the unreadable LOG still
        // stays as it was.
        assertEquals("back", reportServer.takeEvent("/report/index/").behavior);
        assertEquals("not json", stored().getString("LOG", null));
    }

    @Test
    public void crashIsStoredAndTheEarlierHandlerStillRuns() throws Exception {
        List<Throwable> handled = new ArrayList<>();
        // A handler installed before init stands for the app's own handler. The rule restores the
        // host's handler afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handled.add(e));
        NTAnalytics.init(app, "a1", "k1", "c1");
        Robolectric.buildActivity(Activity.class).setup();
        reportServer.takeEvent("/report/index/");
        RuntimeException crash = new RuntimeException("crash");
        Thread crashing = new Thread(() -> {
            throw crash;
        });
        // join returns only after the uncaught-exception handling on that thread has finished, so
        // the checks below see its effects.
        crashing.start();
        crashing.join();
        // The earlier handler still received exactly this exception, so the library passes crashes
        // on.
        assertEquals(Collections.singletonList(crash), handled);
        EventList log = RequestHelper.fromJson(stored().getString("LOG", ""), EventList.class);
        assertEquals("crash", log.events.get(0).behavior);
        // Only the "open" was sent. The crash is stored in LOG but not reported at once.
        assertEquals(1, reportServer.server.getRequestCount());
    }

    @Test
    public void userIdIsCarriedByEvents() throws Exception {
        NTAnalytics.init(app, "a1", "k1", "c1");
        NTAnalytics.setUserId("u1");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("u1", reportServer.takeEvent("/report/index/").uid);
        // An empty id is ignored and the stored "u1" stays, while clearUserId stores "".
        NTAnalytics.setUserId("");
        assertEquals("u1", stored().getString("USER_ID", null));
        NTAnalytics.clearUserId();
        assertEquals("", stored().getString("USER_ID", null));
        activity.pause().stop();
        // Events after clearUserId carry an empty uid.
        assertEquals("", reportServer.takeEvent("/report/index/").uid);
    }

    @Test
    public void loggerWritesOnlyWhenDebugIsOn() throws Exception {
        NTAnalytics.setDebug(true);
        NTAnalytics.init(app, "a1", "k1", "c1");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Waiting for the request makes sure the reporting, and the log lines it writes, have
        // happened before the check.
        reportServer.take();
        assertTrue(logged("app start"));
        NTAnalytics.setDebug(false);
        // Clearing the log makes the next check see only what was written after debug was turned
        // off.
        ShadowLog.clear();
        activity.pause().stop();
        reportServer.take();
        assertFalse(logged("\"behavior\":\"back\""));
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("NTAnalytics").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void sdkVersionIsInStepWithEvents() throws Exception {
        NTAnalytics.init(app, "a1", "k1", "c1");
        Robolectric.buildActivity(Activity.class).setup();
        String sdkVersion = reportServer.takeEvent("/report/index/").sdk_version;
        // sdk_version in events equals the version code as a string, and also the version name
        // with dots removed. For example, a name of 1.0.5 would become 105.
        assertEquals(105, NTAnalytics.getVersionCode());
        assertEquals(String.valueOf(NTAnalytics.getVersionCode()), sdkVersion);
        assertEquals(NTAnalytics.getVersionName().replace(".", ""), sdkVersion);
    }
}
