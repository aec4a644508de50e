/*
 * Builds "open" and "back" events by counting started activities. The first start after the count
 * reaches zero is a return to the foreground, and the stop that brings it back to zero is a move
 * to the background. It reads and writes the session fields on the shared AnalyticsManager. The
 * first foreground in the process also installs the crash monitor.
 */
package cn.nt.lib.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final AnalyticsManager tracker;

    public LifecycleCallbacks(AnalyticsManager tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The count rises on every start. inBackground lets only the first start of each
        // foreground period create an event.
        tracker.activityCount++;
        if (tracker.inBackground) {
            tracker.inBackground = false;
            // sessionStart is 0 only before the first foreground in this process, so this branch
            // runs once per process.
            if (tracker.sessionStart == 0) {
                Logger.log("app start");
                tracker.sessionStart = System.currentTimeMillis() / 1000;
                tracker.currentEvent = RequestHelper.buildEvent("open", tracker.sessionStart, tracker.sessionStart);
                // The monitor is installed before its listener is set. A crash between these two
                // lines reaches only the previous handler.
                CrashMonitor.getInstance().install();
                CrashMonitor.getInstance().listener = new CrashHandler(tracker);
                tracker.reportEvent(tracker.currentEvent);
            } else {
                tracker.sessionStart = System.currentTimeMillis() / 1000;
                // A return sends "open" only if more than 30 seconds have passed since the last
                // "back" report. For example, with lastReportTime 1000 and a return at 1020, the
                // gap is 20, so no event is sent, but sessionStart still moves to 1020.
                if (tracker.sessionStart - tracker.lastReportTime > 30) {
                    tracker.currentEvent = RequestHelper.buildEvent("open", tracker.sessionStart, tracker.sessionStart);
                    tracker.reportEvent(tracker.currentEvent);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.activityCount--;
        if (tracker.activityCount == 0) {
            tracker.inBackground = true;
            long currentTime = System.currentTimeMillis() / 1000;
            // errorTime is in seconds. If the last report was at 100 and the app leaves the
            // foreground at 103, the gap is 3, which is below the default 5, so no "back" event is
            // sent.
            if (currentTime - tracker.lastReportTime >= SessionConfig.errorTime) {
                tracker.lastReportTime = System.currentTimeMillis() / 1000;
                //判断是否存在event，存在则直接修改数据，不存在直接创建新的event
                if (tracker.currentEvent != null) {
                    tracker.currentEvent.setBehavior("back");
                    //事件产生时间==程序上次时间
                    tracker.currentEvent.setTimeBefore(tracker.sessionStart + "");
                    tracker.currentEvent.setTimeHappen(currentTime + "");
                } else {
                    //事件产生时间==程序上次时间，事件结束时间==当前时间
                    tracker.currentEvent = RequestHelper.buildEvent("back", tracker.sessionStart, currentTime);
                }
                tracker.reportEvent(tracker.currentEvent);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
