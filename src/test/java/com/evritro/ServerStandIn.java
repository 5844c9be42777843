package com.evritro;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.network.ApiClient;

import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in (stubs/server) once for the test run, where evritro.server points. */
public final class ServerStandIn {
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process == null) {
            launch();
        }
        settle();
        Ui.freshInstall();
        offer("null"); // no offer left by an earlier test
    }

    /** Gives the stand-in this promo offer (JSON; "null" for none); returns the HTTP status. */
    public static int offer(String json) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("evritro.server") + "admin/promo").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return post.getResponseCode();
    }

    private static void launch() throws Exception {
        String port = new URL(System.getProperty("evritro.server")).getPort() + "";
        File files = Files.createTempDirectory("server-files").toFile();
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", port, "--files", files.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("server stand-in did not start: " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Lets the catalogue sync that App started finish, so that its writes don't overlap a test's
     * own sync.
     */
    public static void settle() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        drainDb();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
        started.await(20, TimeUnit.SECONDS);
        java.lang.reflect.Field field = app.network.ApiClient.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            drainDb();
            shadowOf(Looper.getMainLooper()).idle();
            okhttp3.OkHttpClient client = (okhttp3.OkHttpClient) field.get(null);
            boolean busy = client != null && client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0;
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    /** Stops the stand-in (its stores are lost); the next start() starts a new one. */
    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** Everything the stand-in stores, from GET /admin/state. */
    public static JSONObject state() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("evritro.server") + "admin/state").openConnection();
        return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers a new user on the stand-in and logs the app in as that user; returns the user's id. */
    public static String logIn() throws Exception {
        List<String> reply = ApiClient.getApiService().register(UUID.randomUUID() + "@example.com", "secret", "Ivan").execute().body();
        App.getSettings().putLong("USER_ID", Long.parseLong(reply.get(1)));
        App.getSettings().putString("USER_LOGIN", reply.get(2));
        App.getSettings().putString("USER_PASS", reply.get(4));
        return reply.get(1);
    }

    /** The user's row of the table that the stand-in stores ({row, checksum, deleted}), or null. */
    public static JSONObject stored(String user, String table, String uid) throws Exception {
        JSONObject rows = state().getJSONObject("rows").optJSONObject(user);
        rows = rows == null ? null : rows.optJSONObject(table);
        return rows == null ? null : rows.optJSONObject(uid);
    }

    /** Waits until the app's database queue has run every task queued so far. */
    public static void drainDb() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        App.dbQueue.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
    }
}
