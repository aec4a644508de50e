package cn.nt.lib.analytics;

import android.content.Context;
import android.text.TextUtils;

/**
 * 埋点统计
 *
 */
public class NTAnalytics {
    /**
     * 初始化
     *
     * @param context  上下文
     * @param appid    应用ID
     * @param appkey   应用密钥
     * @param channel  应用渠道
     */
    public static void init(Context context, String appid, String appkey, String channel) {
        // Tracking starts only when every argument passes the checks; otherwise nothing is
        // registered and no event is sent.
        if (checkInfo(context, appid, appkey, channel))
            startStatistics();
    }

    /**
     * 是否开启调试,上线选false
     */
    public static void setDebug(boolean debug) {
        // Controls only whether Logger writes to logcat. Events are recorded and sent the same way
        // either way.
        Logger.debug = debug;
    }

    /**
     * 设置错误误差时间
     */
    public static void setErrorTime(int errorTime) {
        // Sets the minimum gap, in seconds, between two "back" reports. A stop that comes sooner
        // after the last report sends nothing.
        SessionConfig.errorTime = errorTime;
    }

    /**
     * 开始埋点统计
     */
    public static void startStatistics() {
        // Must run after checkInfo. start() reads RequestHelper.context, and Preferences takes its
        // context from there when it is first created.
        AnalyticsManager.getInstance().start();
    }

    /**
     * 获取SDK的版本号
     */
    public static int getVersionCode() {
        // Keep in step with getVersionName. RequestHelper.buildEvent writes it into every event as
        // sdk_version.
        return 105;
    }

    /**
     * 获取SDK的版本名
     */
    public static String getVersionName() {
        return "1.0.5";
    }

    /**
     * 设置用户ID
     */
    public static void setUserId(String uid) {
        // An empty or null id is ignored, so the stored id stays as it was; use clearUserId to
        // remove it.
        if (TextUtils.isEmpty(uid))
            return;
        Preferences preferences = Preferences.getInstance();
        preferences.editor.putString("USER_ID", uid);
        preferences.editor.commit();
        // Updates the event that is already cached so the next "back" or "crash" report carries
        // the new id. It is null until the first activity starts.
        EventData event = AnalyticsManager.getInstance().currentEvent;
        if (event != null)
            event.setUid(uid);
    }

    /**
     * 清除用户ID
     */
    public static void clearUserId() {
        Preferences preferences = Preferences.getInstance();
        preferences.editor.putString("USER_ID", "");
        preferences.editor.commit();
        // An empty string is stored, not a removed key. buildEvent treats both the same.
        EventData event = AnalyticsManager.getInstance().currentEvent;
        if (event != null)
            event.setUid("");
    }

    /**
     * 检测参数信息
     *
     * @param context 上下文信息
     * @param appid   应用ID
     * @param appkey  应用密钥
     * @param channel 应用渠道
     * @return true 设置成功，false 设置失败
     */
    public static boolean checkInfo(Context context, String appid, String appkey, String channel) {
        if (context == null) {
            Logger.logError("context is null", null);
            return false;
        }
        // Set before the string checks so that Preferences, which is built from this context, can
        // be created even when a later check fails.
        RequestHelper.context = context;
        if (TextUtils.isEmpty(appid)) {
            Logger.logError("appid is empty", null);
            return false;
        }
        if (TextUtils.isEmpty(appkey)) {
            Logger.logError("appKey is empty", null);
            return false;
        }
        if (TextUtils.isEmpty(channel)) {
            Logger.logError("channel is empty", null);
            return false;
        }
        // The three values share one editor. commit writes each one synchronously.
        Preferences preferences = Preferences.getInstance();
        preferences.editor.putString("APPID", appid);
        preferences.editor.commit();
        preferences.editor.putString("APPKEY", appkey);
        preferences.editor.commit();
        preferences.editor.putString("CHANNEL", channel);
        preferences.editor.commit();
        return true;
    }

    /**
     * 获取imei
     */
    public static String getIMEI() {
        return Preferences.getInstance().getDeviceId();
    }
}
