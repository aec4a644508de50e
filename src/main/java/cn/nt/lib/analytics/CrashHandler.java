/*
 * Turns an uncaught exception into a "crash" event and only stores it with saveEvent, so the next
 * online report sends it. When the session already has an event, that object is reused and
 * changed: its time_before becomes the session start and its time_happen becomes now, both in
 * seconds.
 */
package cn.nt.lib.analytics;

public class CrashHandler implements CrashListener {
    public final AnalyticsManager tracker;

    public CrashHandler(AnalyticsManager tracker) {
        this.tracker = tracker;
    }

    public void saveCrash(Thread thread, Throwable ex) {
        Logger.log("save crash");
        long currentTime = System.currentTimeMillis() / 1000;
        //判断是否存在event，存在则直接修改数据，不存在直接创建新的event
        if (tracker.currentEvent != null) {
            tracker.currentEvent.setBehavior("crash");
            //事件产生时间==程序上次时间
            tracker.currentEvent.setTimeBefore(tracker.sessionStart + "");
            tracker.currentEvent.setTimeHappen(currentTime + "");
        } else {
            //事件产生时间==程序上次时间，事件结束时间==当前时间
            tracker.currentEvent = RequestHelper.buildEvent("crash", tracker.sessionStart, currentTime);
        }
        tracker.saveEvent(tracker.currentEvent);
    }
}
