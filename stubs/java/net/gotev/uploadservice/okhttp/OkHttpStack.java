package net.gotev.uploadservice.okhttp;

import net.gotev.uploadservice.http.HttpConnection;
import net.gotev.uploadservice.http.HttpStack;
import net.gotev.uploadservice.http.impl.HurlStack;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the upload service's OkHttp stack (not served at the upload service's version):
 * uploads go through the library's own HttpURLConnection stack, with the client's timeouts.
 */
public class OkHttpStack implements HttpStack {
    private final HurlStack stack;

    public OkHttpStack(OkHttpClient client) {
        stack = new HurlStack(true, false, client.connectTimeoutMillis(), client.readTimeoutMillis());
    }

    @Override
    public HttpConnection createNewConnection(String method, String url) throws IOException {
        return stack.createNewConnection(method, url);
    }
}
