/*
 * Receives the result of each report on an OkHttp background thread and only logs it. Nothing is
 * retried or written back to storage.
 */
package cn.nt.lib.analytics;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ReportCallback implements Callback {
    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        Logger.logError("send message failed: " + e.getMessage(), null);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        try {
            if (response.body() == null) {
                return;
            }

            // A response without success status is closed and dropped. On success, string() reads
            // the whole body, which also closes it.
            if (!response.isSuccessful()) {
                response.close();
                return;
            }
            Logger.log("send message succeed:" + response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
