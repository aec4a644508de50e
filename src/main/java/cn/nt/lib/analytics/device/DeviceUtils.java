/*
 * Picks a device identifier: the telephony IMEI when it can be read, otherwise the ANDROID_ID
 * setting, and an empty string when neither gives a non-empty value.
 */
package cn.nt.lib.analytics.device;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Derives the device id that AnalyticsManager stores as DEVICE_ID.
 */
public class DeviceUtils {

    /**
     * 获取设备ID：IMEI，取不到时用ANDROID_ID，都取不到返回空
     */
    public static String getDeviceId(Context context) {
        // Starting from "" keeps the fallback check below correct when there is no telephony
        // service or the read throws.
        String deviceId = "";
        try {
            // Needs READ_PHONE_STATE, without it a SecurityException is thrown.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            // Any failure here, including a refused permission, only prints the trace and falls
            // through to the ANDROID_ID lookup.
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Settings.Secure.getString can return null, so null and empty both become "" and callers
        // never get null.
        return TextUtils.isEmpty(deviceId) ? "" : deviceId;
    }
}
