/*
 * Wraps OkHttp's HttpLoggingInterceptor and forwards each call to it. It logs full bodies when
 * LogHelper.debugEnabled is set and nothing otherwise.
 */
package app.network;

import java.io.IOException;

import app.util.LogHelper;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class LoggingInterceptor implements Interceptor {
    /**
     * The level is read when the instance is created, so a later change to debugEnabled does not
     * reach an existing client.
     */
    private final Interceptor loggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor()
            .setLevel(LogHelper.debugEnabled ? okhttp3.logging.HttpLoggingInterceptor.Level.BODY : okhttp3.logging.HttpLoggingInterceptor.Level.NONE);

    private LoggingInterceptor() {}

    public static Interceptor create() {
        return new LoggingInterceptor();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return loggingInterceptor.intercept(chain);
    }
}
