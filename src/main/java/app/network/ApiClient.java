/*
 * Builds the single OkHttpClient and the Retrofit ApiService that the app shares, each created on
 * first use under the ApiClient class lock. Every request goes through two interceptors in order.
 * The first adds an Accept-Language header and common parameters: language, platform and version.
 * POST requests also get the sync table, data and back values. When logged in, requests also get
 * credentials and the current auto id. These go into the form body for POST and into the query
 * string otherwise. The second interceptor logs the rewritten request.
 */
package app.network;

import com.evritro.App;

import api.ApiService;
import app.http.ServerResponse;
import app.db.AppDatabase;
import model.Auto;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;

public final class ApiClient {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ApiClient() {
    }

    /** The server's root URL: the system property evritro.server, else the given default. */
    public static String server(String defaultUrl) {
        return System.getProperty("evritro.server", defaultUrl);
    }

    /**
     * Copies a body into an okio buffer and reads it back as UTF-8 text. A null body gives an
     * empty string, so the caller adds no "&" before the new parameters. On IOException it returns
     * a fixed marker text instead of throwing.
     */
    static String bodyToString(final RequestBody request) {
        try {
            final okio.Buffer buffer = new okio.Buffer();
            if (request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * The parameter interceptor is added before the logging one, so OkHttp runs it first and the
     * log shows the request with the added parameters. Connect, write and read waits are each up
     * to 300 seconds.
     */
    public static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .connectTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                // Adds language, platform, version and session parameters to every request
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(final Interceptor.Chain chain) throws IOException {
                        Request request = chain.request();
                        final Request.Builder requestBuilder = request.newBuilder();
                        requestBuilder.addHeader("Accept-Language", Locale.getDefault().toString());
                        // These are read once per request, before the branch, so the POST and GET
                        // paths send the same user and auto.
                        final long USER_ID = App.getSettings().getLong("USER_ID");
                        final Auto auto = AppDatabase.getInstance().getCurrentAuto();
                        // A sync's own table, data and back, bound when it was queued: App's fields
                        // may already hold those of a sync queued after it.
                        final String[] sync = request.tag(String[].class);
                        // The test is on the exact method string, so every method other than POST,
                        // not only GET, takes the query-string branch.
                        if (request.method().equals("POST")) {
                            // The sync array holds table, data and back at indexes 0, 1 and 2.
                            // Without a tag, the current App fields are used, and lastSyncBack is
                            // turned into text by the "" concatenation.
                            final FormBody.Builder formBodyBuilder = new FormBody.Builder()
                                .add("lang", Locale.getDefault().getLanguage())
                                .add("pla", "Android")
                                .add("v", "2.4.11")
                                .add("table", sync != null ? sync[0] : App.lastSyncTable)
                                .add("data", sync != null ? sync[1] : App.lastSyncData)
                                .add("back", sync != null ? sync[2] : "" + App.lastSyncBack);
                            // Both sid and uid carry the same USER_ID, and auto_id is sent only
                            // when the database has a current auto.
                            if (SyncManager.isLoggedIn()) {
                                formBodyBuilder.add("sid", String.valueOf(USER_ID));
                                formBodyBuilder.add("uid", String.valueOf(USER_ID));
                                formBodyBuilder.add("pass", App.getSettings().getString("USER_PASS"));
                                if (auto != null) {
                                    formBodyBuilder.add("auto_id", String.valueOf(auto.id));
                                }
                            }
                            // The original body is kept as text and the encoded form parameters
                            // are appended. For example, "a=1" becomes
                            // "a=1&lang=en&pla=Android&...", while an empty body gives just
                            // "lang=en&...". The rebuilt body always carries the form-urlencoded
                            // content type, whatever the original body's type was.
                            final String body = bodyToString(request.body());
                            final String joinedBody = body +
                                    ((body.length() > 0) ? "&" : "") + bodyToString(formBodyBuilder.build());
                            request = requestBuilder.post(RequestBody.create(MediaType.parse(
                                "application/x-www-form-urlencoded;charset=UTF-8"), joinedBody)).build();
                        } else {//GET
                            // Parameters are appended to the existing URL, so query values the
                            // caller already set stay in place.
                            final HttpUrl.Builder urlBuilder = request.url().newBuilder()
                                .addQueryParameter("lang", Locale.getDefault().getLanguage())
                                .addQueryParameter("pla", "Android")
                                .addQueryParameter("v", "2.4.11");
                            if (SyncManager.isLoggedIn()) {
                                urlBuilder.addQueryParameter("sid", String.valueOf(USER_ID));
                                urlBuilder.addQueryParameter("uid", String.valueOf(USER_ID));
                                urlBuilder.addQueryParameter("pass", App.getSettings().getString("USER_PASS"));
                                if (auto != null) {
                                    urlBuilder.addQueryParameter("auto_id", String.valueOf(auto.id));
                                }
                            }
                            // The rebuilt request keeps the Accept-Language header added to
                            // requestBuilder above.
                            request = requestBuilder.url(urlBuilder.build()).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .addInterceptor(LoggingInterceptor.create())
                .build();
    }

    private static Retrofit createRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(server("https://carlog.example/") + "aj/")
                .client(getHttpClient())
                .addConverterFactory(ServerResponse.FACTORY)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
    }

    private static OkHttpClient httpClient;

    /**
     * The fast path reads the field without locking. Otherwise it takes the class lock and creates
     * the client only if it is still missing. getApiService reaches here through createRetrofit
     * while already holding the same lock, which works because Java monitors are reentrant.
     */
    private static OkHttpClient getHttpClient() {
        OkHttpClient sResult = httpClient;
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

    /**
     * The volatile field lets the unlocked fast path return an instance once it is published. Only
     * the first caller builds the Retrofit object.
     */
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
