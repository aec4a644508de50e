/*
 * Tracks app sessions and sends usage events to a report server. start saves a device id and
 * registers lifecycle callbacks on the Application. reportEvent sends one event over HTTP when a
 * network is available, or sends a batch of stored events with the new one appended. Without a
 * network, saveEvent appends the event to a JSON list stored under the LOG preference key, and the
 * next online report empties that list. The public session fields are read and written directly by
 * LifecycleCallbacks and CrashHandler. RequestHelper.context must be set before start, because
 * Preferences and the device lookups read it.
 */
package cn.nt.lib.analytics;

import android.app.Application;
import android.text.TextUtils;

import cn.nt.lib.analytics.device.DeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AnalyticsManager {

    public static AnalyticsManager instance = null;

    /**
     * Creates the shared instance on the first call. The null check is repeated inside the lock,
     * so two threads that both pass the first check still build only one instance.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * activity数量
     */
    public int activityCount = 0;
    /**
     * 是否存在后台
     */
    public boolean inBackground = true;
    /**
     * 应用程序打开时间
     */
    public long sessionStart = 0;
    /**
     * 上次上报时间
     */
    public long lastReportTime = 0;
    /**
     * 缓存对象
     */
    public EventData currentEvent;
    public AnalyticsManager() {

    }

    /**
     * 开始工作
     */
    public void start() {
        //获取保存的DEVICE ID,不存在则自定义生成DEVICE ID
        String deviceId = Preferences.getInstance().getDeviceId();
        // Uses a stored id first and DeviceUtils second. If both are empty it builds a
        // model-and-time string, for example "unknown-Maker-Model-1700000000000", so the saved id
        // is never empty.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceUtils.getDeviceId(RequestHelper.context);
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = String.format("unknown-%s-%s", RequestHelper.getDeviceModel(), System.currentTimeMillis());
        }
        //保存
        Preferences preferences = Preferences.getInstance();
        // The id is written back on every start, even when it came from preferences. commit writes
        // it synchronously before the lifecycle hook is added.
        preferences.editor.putString("DEVICE_ID", deviceId);
        preferences.editor.commit();
        // Lifecycle callbacks can only be registered on an Application. Any other Context only
        // logs an error, and then no open, back or crash events are produced.
        if (RequestHelper.context instanceof Application) {
            ((Application) RequestHelper.context).
                    registerActivityLifecycleCallbacks(new LifecycleCallbacks(this));
        } else {
            Logger.logError("初始化失败，请在application中初始化", null);
        }
    }
    /**
     * 上报事件，无网络时保存到本地
     */
    public final void reportEvent(EventData event) {
        if (NetworkClient.isNetworkAvailable()) {
            //从本地获取保存的事件列表
            EventList list = null;
            String logStr = Preferences.getInstance().
                    preferences.getString("LOG", "");
            // If the stored text does not parse, list stays null. The single-event path then runs
            // and the LOG entry is left as it is.
            if (!TextUtils.isEmpty(logStr)) {
                EventList logList = RequestHelper.fromJson(logStr, EventList.class);
                if (logList != null && logList.events != null && !logList.events.isEmpty()) {
                    //只保留当天开始时间之后的未上传日志，之前的作废
                    List<EventData> saveEvent = new ArrayList<>();
                    Date date = new Date();
                    // Worked example: the day start is the last midnight in UTC+8, so 28800000 ms
                    // (8 h) is added before taking the remainder. For 1700000000000 this gives
                    // 1700000000000 − 22400000 = 1699977600000.
                    long nowDayStart = date.getTime() - (date.getTime() + 28800000) % (24 * 60 * 60 * 1000);
                    // time_happen holds seconds, so it is scaled to milliseconds before it is
                    // compared with the day start. An event at exactly midnight, 1699977600 →
                    // 1699977600000, is not greater than the day start and is dropped. A value
                    // that is not a decimal number makes parseLong throw.
                    for (int j = 0; j < logList.events.size(); j++) {
                        if (Long.parseLong(logList.events.get(j).getTimeHappen()) * 1000 > nowDayStart) {
                            saveEvent.add(logList.events.get(j));
                        }
                    }
                    // If every stored event is older than today, list stays null. The single event
                    // is then sent on its own and the old LOG text is not cleared on this path.
                    if (!saveEvent.isEmpty()) {
                        list = new EventList();
                        list.events = saveEvent;
                    }
                }
            }
            // The stored list is emptied as soon as the batch is built. From then on the batch
            // exists only in this request, and ReportCallback does nothing beyond logging.
            if (list != null && list.events != null && !list.events.isEmpty()) {
                //清空本地缓存中的事件列表
                Preferences.getInstance().saveLog("");
                //把当前事件加入到事件列表中
                list.events.add(event);
                String url = "https://analytics-server.example/report/backList/";
                Headers headers = RequestHelper.buildHeaders();
                String jsonStr = RequestHelper.toJson(list);
                RequestBody body = RequestBody.create(NetworkClient.jsonType, jsonStr);
                Request.Builder builder = new Request.Builder().url(url).post(body);
                if (headers != null) {
                    builder.headers(headers);
                }
                Request request = builder.build();
                Logger.log(request.toString() + "\n" + jsonStr);
                // The request is sent asynchronously. Its result reaches only ReportCallback, so
                // this method returns before the server answers.
                NetworkClient.getClient().newCall(request).enqueue(new ReportCallback());
            } else {
                String url = "https://analytics-server.example/report/index/";
                Headers headers = RequestHelper.buildHeaders();
                // A null event is sent as an empty EventData. toJson serializes nulls, so every
                // key appears with a null value.
                EventData eventData = (event == null) ? new EventData() : event;
                String jsonStr = RequestHelper.toJson(eventData);
                RequestBody body = RequestBody.create(NetworkClient.jsonType, jsonStr);
                Request.Builder builder = new Request.Builder().url(url).post(body);
                if (headers != null) {
                    builder.headers(headers);
                }
                Request request = builder.build();
                Logger.log(request.toString() + "\n" + jsonStr);
                NetworkClient.getClient().newCall(request).enqueue(new ReportCallback());
            }
        } else {
            saveEvent(event);
        }
    }

    /**
     * Reads, changes and rewrites the whole stored list on each call. If the stored text does not
     * parse or has no events array, the new event is dropped and LOG is left untouched.
     */
    public final void saveEvent(EventData event) {
        String logStr = Preferences.getInstance().
                preferences.getString("LOG", "");
        if (TextUtils.isEmpty(logStr)) {
            EventList list = new EventList();
            List<EventData> data = new ArrayList<>();
            data.add(event);
            list.events = data;
            Preferences.getInstance().saveLog(RequestHelper.toJson(list));
        } else {
            EventList logList = RequestHelper.fromJson(logStr, EventList.class);
            if (logList != null && logList.events != null) {
                logList.events.add(event);
                Preferences.getInstance().saveLog(RequestHelper.toJson(logList));
            }
        }
    }

}
