/*
 * Event record that Gson turns into the JSON payload. Each field name is used as a JSON key, so
 * renaming a field changes what the server receives. Every value is a string, and the two times
 * hold epoch seconds written as decimal text.
 */
package cn.nt.lib.analytics;

public class EventData {
    /**
     * 应用id
     */
    public String appid;
    /**
     * 系统
     */
    public String system;
    /**
     * IMEI
     */
    public String imei;
    /**
     * IDFA
     */
    public String idfa;
    /**
     * 渠道
     */
    public String channel;
    /**
     * 设备型号
     */
    public String device;
    /**
     * 应用版本
     */
    public String app_version;
    /**
     * 系统版本
     */
    public String system_version;
    /**
     * MAC
     */
    public String mac;
    /**
     * 事件行为（建议，打开,返回）
     */
    public String behavior;
    /**
     * 用户ID
     */
    public String uid;
    /**
     * 事件产生时间
     */
    public String time_before;
    /**
     * 事件结束时间
     */
    public String time_happen;
    /**
     * SDK版本信息
     */
    public String sdk_version;

    public void setSdkVersion(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public void setAppId(String appid) {
        this.appid = appid;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setAppVersion(String app_version) {
        this.app_version = app_version;
    }

    public void setSystemVersion(String system_version) {
        this.system_version = system_version;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Set to the session start in seconds by buildEvent and by the crash and back paths.
     */
    public void setTimeBefore(String time_before) {
        this.time_before = time_before;
    }

    /**
     * AnalyticsManager reads this with Long.parseLong to filter stored events by day, so it must
     * hold whole seconds as digits.
     */
    public String getTimeHappen() {
        return time_happen;
    }

    public void setTimeHappen(String time_happen) {
        this.time_happen = time_happen;
    }
}
