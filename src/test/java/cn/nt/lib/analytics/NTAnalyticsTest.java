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
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The jobs of the library as an app drives them: NTAnalytics from the Application, then Activities.
 */
@RunWith(RobolectricTestRunner.class)
public class NTAnalyticsTest {
    @Rule
    public ReportServer reportServer = new ReportServer();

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
        assertEquals("android-id-1", NTAnalytics.getIMEI());

        setAndroidId("android-id-2");
        NTAnalytics.init(app, "a1", "k1", "c1");
        assertEquals("android-id-1", NTAnalytics.getIMEI());
    }

    @Test
    public void initWithAMissingArgumentStartsNothing() throws Exception {
        assertFalse(NTAnalytics.checkInfo(null, "a1", "k1", "c1"));
        NTAnalytics.init(app, "a1", "", "c1");
        assertNull(AnalyticsManager.instance);
        assertFalse(stored().contains("APPID"));
        Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(500);
        assertEquals(0, reportServer.server.getRequestCount());
    }

    @Test
    public void deviceIdComesFromImeiThenAndroidIdThenModel() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("imei-1");
        telephony.setReadPhoneStatePermission(false);
        setAndroidId("android-id-1");
        // Without READ_PHONE_STATE the IMEI can't be read.
        NTAnalytics.init(app, "a1", "k1", "c1");
        assertEquals("android-id-1", NTAnalytics.getIMEI());

        stored().edit().remove("DEVICE_ID").commit();
        telephony.setReadPhoneStatePermission(true);
        NTAnalytics.init(app, "a1", "k1", "c1");
        assertEquals("imei-1", NTAnalytics.getIMEI());

        stored().edit().remove("DEVICE_ID").commit();
        telephony.setDeviceId(null);
        setAndroidId(null);
        NTAnalytics.init(app, "a1", "k1", "c1");
        assertTrue(NTAnalytics.getIMEI(), NTAnalytics.getIMEI().startsWith("unknown-" + RequestHelper.getDeviceModel() + "-"));
    }

    @Test
    public void initFromAnActivityProducesNoEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NTAnalytics.init(activity, "a1", "k1", "c1");
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Thread.sleep(500);
        assertEquals(0, reportServer.server.getRequestCount());
        assertNull(AnalyticsManager.getInstance().currentEvent);
    }
}
