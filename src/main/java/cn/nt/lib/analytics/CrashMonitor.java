/*
 * Becomes the process's default uncaught-exception handler and keeps the previous one. On a crash
 * it lets the listener store an event, then passes the exception on to the previous handler.
 */
package cn.nt.lib.analytics;

public class CrashMonitor implements Thread.UncaughtExceptionHandler {
    public static CrashMonitor instance;

    public static CrashMonitor getInstance() {
        if (instance == null) {
            synchronized (CrashMonitor.class) {
                if(instance == null) {
                    instance = new CrashMonitor();
                }
            }
        }
        return instance;
    }
    public Thread.UncaughtExceptionHandler defaultHandler;
    public CrashListener listener;

    public void install() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The listener must be a CrashHandler, or this cast throws ClassCastException.
        if (e != null && listener != null) {
            ((CrashHandler) listener).saveCrash(t, e);
        }
        // The previous handler runs only after the crash event has been written with a synchronous
        // commit, so the record is kept before the usual crash handling goes on.
        defaultHandler.uncaughtException(t, e);
    }
}
