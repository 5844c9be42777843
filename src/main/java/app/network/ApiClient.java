package app.network;

import com.evritro.App;

import app.api.ApiService;
import app.db.AppDatabase;
import app.model.Auto;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

import t7.a0_2;
import t7.b0_2;
import t7.d0_2;
import t7.g0_2;
import t7.h0_2;
import t7.i0_2;
import t7.w_2;
import t7.z_2;

public final class ApiClient {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private ApiClient() {
    }

    static String bodyToString(final h0_2 request) {
        try {
            final d8.c_2 buffer = new d8.c_2();
            if (request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.o0();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    public static d0_2 createHttpClient() {
        return new d0_2.b_2()
                .e(true)
                .f(true)
                .h(true)
                .d(300, TimeUnit.SECONDS)
                .i(300, TimeUnit.SECONDS)
                .g(300, TimeUnit.SECONDS)
                // Adds language, platform, version and session parameters to every request
                .a(new a0_2() {
                    @Override
                    public i0_2 a(final a_2 chain) throws IOException {
                        g0_2 request = chain.d();
                        final g0_2.a_2 requestBuilder = request.g();
                        requestBuilder.a("Accept-Language", Locale.getDefault().toString());
                        final long USER_ID = App.getSettings().getLong("USER_ID");
                        final Auto auto = AppDatabase.getInstance().getCurrentAuto();
                        if (request.f().equals("POST")) {
                            final w_2.a_2 formBodyBuilder = new w_2.a_2()
                                .a("lang", Locale.getDefault().getLanguage())
                                .a("pla", "Android")
                                .a("v", "2.4.11")
                                .a("table", App.userLogin)
                                .a("data", App.userToken)
                                .a("back", "" + App.counter);
                            if (SyncManager.isLoggedIn()) {
                                formBodyBuilder.a("sid", String.valueOf(USER_ID));
                                formBodyBuilder.a("uid", String.valueOf(USER_ID));
                                formBodyBuilder.a("pass", App.getSettings().getString("USER_PASS"));
                                if (auto != null) {
                                    formBodyBuilder.a("auto_id", auto.id);
                                }
                            }
                            final String body = bodyToString(request.a());
                            final String joinedBody = body +
                                    ((body.length() > 0) ? "&" : "") + bodyToString(formBodyBuilder.c());
                            request = requestBuilder.f(h0_2.create(b0_2.d(
                                "application/x-www-form-urlencoded;charset=UTF-8"), joinedBody)).b();
                        } else {//GET
                            final z_2.a_2 urlBuilder = request.h().p()
                                .b("lang", Locale.getDefault().getLanguage())
                                .b("pla", "Android")
                                .b("v", "2.4.11");
                            if (SyncManager.isLoggedIn()) {
                                urlBuilder.b("sid", String.valueOf(USER_ID));
                                urlBuilder.b("uid", String.valueOf(USER_ID));
                                urlBuilder.b("pass", App.getSettings().getString("USER_PASS"));
                                if (auto != null) {
                                    urlBuilder.b("auto_id", auto.id);
                                }
                            }
                            request = requestBuilder.i(urlBuilder.c()).b();
                        }
                        return chain.b(request);
                    }
                })
                .a(LoggingInterceptor.create())
                .b();
    }

    private static Retrofit createRetrofit() {
        return new Retrofit.Builder()
                .baseUrl("https://carlog.example/aj/")
                .client(getHttpClient())
                .addConverterFactory(i2.a_2.d())
                .build();
    }

    private static d0_2 httpClient;

    private static d0_2 getHttpClient() {
        d0_2 sResult = httpClient;
        if (sResult != null) {
            return sResult;
        }
        synchronized (ApiClient.class) {
            if (httpClient == null) {
                httpClient = createHttpClient();
            }
            return httpClient;
        }
    }

    private static volatile ApiService apiService;

    public static ApiService getApiService() {
        ApiService sResult = apiService;
        if (sResult != null) {
            return sResult;
        }
        synchronized (ApiClient.class) {
            if (apiService == null) {
                apiService = createRetrofit().create(ApiService.class);
            }
            return apiService;
        }
    }
}
