package cn.nt.lib.analytics;

import org.junit.rules.ExternalResource;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test support, not part of the library: OkHttp's MockWebServer stands in for the report server
 * named in AnalyticsManager, which can't be reached here. NetworkClient.httpClient is pointed at
 * it, and the library's static state is put back after each test.
 */
public class ReportServer extends ExternalResource {
    public final MockWebServer server = new MockWebServer();
    private Thread.UncaughtExceptionHandler hostHandler;

    @Override
    protected void before() throws Throwable {
        // Captured before each test so after() can restore it. The crash test and the library both
        // replace the default handler.
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path gets the same reply, whatever was posted.
                return new MockResponse().setBody("{\"code\":0}");
            }
        });
        server.start();
        // Every report keeps its path; only scheme, host and port are rewritten to the stand-in.
        NetworkClient.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            // The scheme is forced to http because MockWebServer serves plain HTTP here.
            HttpUrl url = chain.request().url().newBuilder()
                    .scheme("http").host(server.getHostName()).port(server.getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (Exception ignore) {
        }
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        // Cleared so the next init builds every singleton afresh.
        AnalyticsManager.instance = null;
        Preferences.instance = null;
        CrashMonitor.instance = null;
        NetworkClient.httpClient = null;
        RequestHelper.context = null;
        Logger.debug = false;
        // Back to 5, the value sessionTimeRules changes to 0.
        SessionConfig.errorTime = 5;
    }

    /**
     * The next request that arrived, or null after five seconds; reports are sent asynchronously.
     */
    public RecordedRequest take() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    public EventData takeEvent(String path) throws InterruptedException {
        RecordedRequest request = take();
        // Null means nothing arrived within five seconds.
        if (request == null) {
            throw new AssertionError("no request arrived");
        }
        if (!path.equals(request.getPath())) {
            throw new AssertionError("expected " + path + " but got " + request.getPath());
        }
        // Parses a single event. A /report/backList/ body is an EventList and needs take().
        return RequestHelper.fromJson(request.getBody().readUtf8(), EventData.class);
    }
}
