package cn.nt.lib.analytics.example;

import android.app.Application;

import cn.nt.lib.analytics.NTAnalytics;

/**
 * An app's side of the library: it is started once, from the Application.
 */
public class ExampleApplication extends Application {
    public static final String APPID = "example-app";
    public static final String APPKEY = "example-key";
    public static final String CHANNEL = "example-channel";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before init so the messages init writes are logged.
        NTAnalytics.setDebug(true);
        // An Application context is passed because init refuses an Activity.
        NTAnalytics.init(this, APPID, APPKEY, CHANNEL);
    }
}
