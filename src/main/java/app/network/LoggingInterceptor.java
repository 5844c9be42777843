package app.network;

import java.io.IOException;

import app.util.LogHelper;

import t7.a0_2;
import t7.i0_2;

public final class LoggingInterceptor implements a0_2 {
    private final a0_2 loggingInterceptor = new c8.a_2()
            .d(LogHelper.DEBUG ? c8.a_2.a_3.BODY : c8.a_2.a_3.NONE);

    private LoggingInterceptor() {}

    public static a0_2 create() {
        return new LoggingInterceptor();
    }

    @Override
    public i0_2 a(a_2 chain) throws IOException {
        return loggingInterceptor.a(chain);
    }
}
