/*
 * Holds the single OkHttp client used for reports, built lazily with 10-second connect, write and
 * read timeouts. It also holds the JSON media type for request bodies and a connectivity check
 * that reads ConnectivityManager through RequestHelper.context.
 */
package cn.nt.lib.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class NetworkClient {

    static {
        new Handler(Looper.getMainLooper());
    }
    /**
     * 网络操作对象
     */
    public static OkHttpClient httpClient;
    /**
     * 请求类型
     */
    public static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    /**
     * 获取网络操作对象
     */
    public static OkHttpClient getClient() {
        // The null check is repeated under the class lock, so concurrent first calls build one
        // client.
        if (httpClient == null) {
            synchronized (NetworkClient.class) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return httpClient;
    }

    /**
     * 检测是否有网络
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo networkInfo = null;
        // RequestHelper.context must be set before this call. isAvailable only says a connection
        // is possible, so an unreachable server is found out later in ReportCallback.onFailure.
        ConnectivityManager connectivityManager = (ConnectivityManager) RequestHelper.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();//获取当前活动网络信息
        }
        return networkInfo != null && networkInfo.isAvailable();
    }
}
