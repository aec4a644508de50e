/*
 * errorTime is in seconds and is compared with the time since the last "back" report.
 * NTAnalytics.setErrorTime changes it.
 */
package cn.nt.lib.analytics;

public class SessionConfig {
    /**
     * 误差时间
     */
    public static int errorTime = 5;
}
