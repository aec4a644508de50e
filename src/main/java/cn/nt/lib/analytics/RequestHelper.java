/*
 * Builds what every report needs: signed headers, an EventData filled from stored settings and
 * device properties, and Gson conversion to and from JSON. The static context set by
 * NTAnalytics.checkInfo is also read by Preferences and NetworkClient. buildEvent reads the app
 * id, device id, channel and user id from Preferences, and missing values become empty strings or
 * defaults.
 */
package cn.nt.lib.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.Headers;

public class RequestHelper {
    /**
     * Set during init. Every lookup of preferences, package info and system services here goes
     * through it.
     */
    public static Context context;

    /**
     * The token is the MD5 hex of app id, app key and timestamp joined without separators. With
     * app id "a1", key "k" and time 1700000000, the hashed text is "a1k1700000000", and the server
     * can recompute it from the timeStamp header.
     */
    public static Headers buildHeaders() {
        Headers.Builder headers = new Headers.Builder();
        headers.add("appid", Preferences.getInstance().getAppId());
        // Time in whole seconds, read once for both the header and the token.
        long timeStamp = System.currentTimeMillis() / 1000;
        headers.add("timeStamp", timeStamp + "");
        String md5 = "";
        try {
            md5 = RequestHelper.md5(Preferences.getInstance().getAppId() + Preferences.getInstance().preferences.getString("APPKEY", "") + timeStamp);
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }
        headers.add("token", md5);
        return headers.build();
    }

    /**
     * MD5 加密
     */
    public static String md5(String string) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // A null input gives null. All other failures are caught inside and also give null, so the
        // declared exceptions are not thrown from here.
        if (string == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes("UTF-8"));
            byte[] byteArray = digest.digest();
            StringBuffer md5StrBuff = new StringBuffer("");
            for (int i = 0; i < byteArray.length; i++) {
                // toHexString drops leading zeros, so bytes below 0x10 are padded. For example,
                // 0x0A gives "a", which is written as "0a". The 16 digest bytes always become 32
                // lowercase hex characters.
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                } else {
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
                }
            }
            return md5StrBuff.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a full event with the given behavior and two times in seconds. Identity and channel
     * come from preferences, and model, versions and MAC come from the device.
     */
    public static EventData buildEvent(String behavior, long before, long happen) {
        EventData event = new EventData();
        event.setAppId(Preferences.getInstance().getAppId());//应用id
        event.setSystem("android");//系统
        String deviceId = Preferences.getInstance().getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        }
        event.setImei(deviceId);//IMEI(安卓)
        event.setIdfa(deviceId);//IDFA
        // The channel falls back to "de" when none has been stored.
        event.setChannel(Preferences.getInstance().preferences.getString("CHANNEL", "de"));//渠道
        String deviceModel = getDeviceModel();
        if(TextUtils.isEmpty(deviceModel)) {
            deviceModel = "";
        }
        event.setDevice(deviceModel);//设备型号
        String appVer = "";
        try {
            // If the package lookup fails, app version stays an empty string.
            PackageInfo packageInfo = RequestHelper.context.getPackageManager().getPackageInfo(RequestHelper.context.getPackageName(), 0);
            appVer = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        event.setAppVersion(appVer);//应用版本
        event.setSystemVersion(Build.VERSION.RELEASE);//系统版本
        String mac = "";
        int sdkVer = Build.VERSION.SDK_INT;
        // The MAC address is read in three ways by API level: the wlan0 network interface from N
        // up, the WifiManager below M, and the sysfs file on M itself.
        if (sdkVer >= Build.VERSION_CODES.N) {
            // 找不到 wlan0 时使用默认地址
            mac = "02:00:00:00:00:00";
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    // Only the wlan0 interface is used. If none exists, the default address set
                    // above is kept.
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    byte[] macBytes = nif.getHardwareAddress();
                    // A wlan0 interface without a readable hardware address gives an empty MAC,
                    // not the default.
                    if (macBytes == null) {
                        mac = "";
                        break;
                    }
                    StringBuilder macBuilder = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X prints a negative byte as its unsigned value. The bytes 0x0A and
                        // 0xFF give "0A:FF:", and the trailing colon is then removed, leaving
                        // "0A:FF".
                        macBuilder.append(String.format("%02X:", b));
                    }

                    if (macBuilder.length() > 0) {
                        macBuilder.deleteCharAt(macBuilder.length() - 1);
                    }
                    mac = macBuilder.toString();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mac = "02:00:00:00:00:00";
            }
        } else if (sdkVer < Build.VERSION_CODES.M) {
            mac = "02:00:00:00:00:00";
            if (context != null) {
                WifiInfo wifiInfo = null;
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    try {
                        // Any exception from the lookup leaves wifiInfo null, and the MAC then
                        // ends up as an empty string.
                        wifiInfo = wifiManager.getConnectionInfo();
                    } catch (Exception ignore) {
                    }
                    if (wifiInfo == null) {
                        mac = null;
                    } else {
                        mac = wifiInfo.getMacAddress();
                        if (!TextUtils.isEmpty(mac)) {
                            // Upper case keeps this path's format the same as the N-and-up path,
                            // which prints hex digits in capitals.
                            mac = mac.toUpperCase(Locale.ENGLISH);
                        }
                    }
                }
            }
        } else {
            // API 23 reads the sysfs file. If the read fails, the default address set just
            // above is kept.
            mac = "02:00:00:00:00:00";
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))) {
                // Only the first line is used. An empty file gives null, which is turned into an
                // empty string below.
                mac = bufferedReader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After this line the MAC is never null, whichever path ran.
        if (TextUtils.isEmpty(mac)) mac = "";
        event.setMac(mac);//Mac 地址
        event.setBehavior(behavior);//事件行为（建议，打开,返回）
        String userId = Preferences.getInstance().preferences.getString("USER_ID", "");
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        }
        event.setUid(userId);//用户id
        event.setTimeBefore(before + "");//事件产生时间
        event.setTimeHappen(happen + "");//事件结束时间
        // Sends the numeric version code, for example "105", not the dotted version name.
        event.setSdkVersion(NTAnalytics.getVersionCode() + "");
        return event;
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer + "-" + model;
    }

    /**
     * String转换对象
     *
     * @param json     String
     * @param classOfT Class<T>
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        // Returns null for empty input or JSON that cannot be parsed, so callers must check for
        // null. A new Gson is built on each call.
        T t = null;
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new GsonBuilder().create();
            try {
                t = gson.fromJson(json, classOfT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    /**
     * 对象转换String
     *
     * @param object T
     */
    public static <T> String toJson(T object) {
        // Nulls are serialized, so every field appears as a key. A failure returns an empty
        // string, and a null object gives "null".
        String json = "";
        Gson gson = new GsonBuilder().serializeNulls().create();
        try {
            json = gson.toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
