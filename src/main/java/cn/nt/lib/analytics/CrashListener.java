/*
 * Marker type with no methods. CrashMonitor casts its listener to CrashHandler in order to call
 * it.
 */
package cn.nt.lib.analytics;

public interface CrashListener {
}
