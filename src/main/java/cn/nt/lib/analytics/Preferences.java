/*
 * Wraps one private SharedPreferences file that holds the app id, key, channel, device id, user id
 * and the pending event log. One editor is created in the constructor and shared by every caller,
 * and each write is a put followed by a synchronous commit. The instance is built from
 * RequestHelper.context, so that must be set before the first getInstance call.
 */
package cn.nt.lib.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    public static Preferences instance;

    public static Preferences getInstance() {
        if (instance == null) {
            synchronized (Preferences.class) {
                if (instance == null) {
                    instance = new Preferences(RequestHelper.context);
                }
            }
        }
        return instance;
    }
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    public Preferences(Context context) {
        preferences = context.getSharedPreferences("NT_ANALYTICS", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void saveLog(String log) {
        editor.putString("LOG", log);
        editor.commit();
    }

    public String getAppId() {
        return preferences.getString("APPID", "");
    }

    public String getDeviceId() {
        return preferences.getString("DEVICE_ID", "");
    }
}
