/*
 * Runs Retrofit calls and turns their outcomes into Callback deliveries and error texts. enqueue
 * stores the callback in pendingCallbacks keyed by the Call, then hands Retrofit a
 * CallbackAdapter. The adapter removes that entry on completion, delivers a Result or ErrorResult,
 * caches it by URL and shows a toast for HTTP errors. execute runs a call on a thread pool and
 * passes the outcome to DeferredTasks.runWhenAttached, which delivers it and shows toasts for
 * errors. clearRequests drops pending callbacks that belong to a given object's class, so later
 * completions reach no one.
 */
package app.network;

import android.util.Log;
import android.widget.Toast;

import com.evritro.App;
import com.evritro.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.util.DeferredTasks;
import app.util.LogHelper;
import app.util.ViewUtils;

import org.json.JSONObject;

import retrofit2.Call;

public class ApiManager {
    /**
     * Wraps a successful response body; data is whatever Retrofit's converter produced for the
     * body.
     */
    public static class Result<T> {
        public T data;
    }

    /**
     * Raw subclass whose data is never set here, so callers only learn that the request failed.
     */
    public static class ErrorResult extends Result {
    }

    /**
     * For each delivered outcome, exactly one of the two methods is called.
     */
    public interface Callback<T> {
        void onSuccess(ApiManager.Result<T> data);

        void onError(ErrorResult data);
    }

    /**
     * Holds no state; it finds its callback through the shared map by the Call it is given. That
     * is why clearRequests can detach a callback before the response arrives.
     */
    private static class CallbackAdapter<T> implements retrofit2.Callback<T> {
        @Override
        public void onResponse(final Call<T> call, final retrofit2.Response<T> response) {
            final String url = call.request().url().toString();
            // remove rather than get, so a callback fires at most once and the map stops holding
            // it after completion. The result is still cached and any toast still shown when the
            // entry was already cleared.
            final Callback<T> callback = getPendingCallbacks().remove(call);
            if (response.isSuccessful()) {
                final T body = response.body();
                final Result<T> result = new Result<>();
                result.data = body;
                if (callback != null) {
                    callback.onSuccess(result);
                }
                // Keys are weak, so an entry can be dropped once nothing else holds the URL
                // string.
                getResponseCache().put(url, result);
            } else {
                final ErrorResult result = new ErrorResult();
                if (callback != null) {
                    callback.onError(result);
                }
                getResponseCache().put(url, result);
                ViewUtils.showToast(App.getInstance(), getErrorMessage(response, null));
            }
        }

        @Override
        public void onFailure(final Call<T> call, final Throwable throwable) {
            final String url = call.request().url().toString();
            final Callback<T> callback = getPendingCallbacks().remove(call);
            final ErrorResult result = new ErrorResult();
            if (callback != null) {
                callback.onError(result);
            }
            getResponseCache().put(url, result);
        }
    }

    static Map<Call, Callback> getPendingCallbacks() {
        return pendingCallbacks;
    }

    static Map<String, Result> getResponseCache() {
        return responseCache;
    }

    /**
     * A concurrent map, because callbacks are added by the caller and removed from Retrofit's
     * completion thread or by clearRequests.
     */
    private static Map<Call, Callback> pendingCallbacks = new ConcurrentHashMap<>();
    private static Map<String, Result> responseCache = new WeakHashMap<>();
    /**
     * A cached pool starts threads as needed and reuses idle ones, so each blocking execute gets a
     * thread.
     */
    private static Executor executor = Executors.newCachedThreadPool();

    /**
     * This path never touches pendingCallbacks or responseCache, so clearRequests does not affect
     * it. With null deferredTasks the call still runs, but nothing is delivered.
     */
    public static <T> void execute(final DeferredTasks deferredTasks, final Call<T> call, final Callback<T> callback) {
        final String url = call.request().toString();
        if (LogHelper.debugEnabled) {
            Log.e("ApiManager execute", "" + url);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                retrofit2.Response<T> response = null;
                IOException exception = null;
                try {
                    // Blocks the pool thread. Only IOException is caught, so another exception
                    // ends the runnable with no delivery.
                    response = call.execute();
                } catch (final IOException e) {
                    e.printStackTrace();
                    exception = e;
                }
                if (deferredTasks != null) {
                    // The final copies let the anonymous Runnable capture values that were
                    // reassigned above.
                    final retrofit2.Response<T> responseClone = response;
                    final IOException exceptionClone = exception;
                    deferredTasks.runWhenAttached(new Runnable() {
                        @Override
                        public void run() {
                            // Exactly one of the two is non-null: a thrown IOException leaves the
                            // response null, and a returned response leaves the exception null.
                            if (exceptionClone != null) {
                                final ApiManager.ErrorResult result = new ErrorResult();
                                if (callback != null) {
                                    callback.onError(result);
                                }
                                ViewUtils.showToast(App.getInstance(), getErrorMessage(null, exceptionClone));
                                return;
                            }
                            if (responseClone.isSuccessful()) {
                                final T body = responseClone.body();
                                final Result<T> result = new Result<>();
                                result.data = body;
                                if (callback != null) {
                                    callback.onSuccess(result);
                                }
                            } else {
                                final ErrorResult result = new ErrorResult();
                                if (callback != null) {
                                    callback.onError(result);
                                }
                                ViewUtils.showToast(App.getInstance(), getErrorMessage(responseClone, null));
                            }
                        }
                    });
                }
            }
        });
    }

    public static <T> void enqueue(final Call<T> call, final Callback<T> callback) {
        // The callback is registered before the call starts, so even a very fast response finds it
        // in the map.
        pendingCallbacks.put(call, callback);
        call.enqueue(new CallbackAdapter<T>());
    }

    /**
     * Walks up enclosing classes to the top-level one. For example, an anonymous callback Foo$1
     * declared in Foo yields Foo.
     */
    private static Class<?> getOutermostClass(final Class<?> cls) {
        Class<?> candidate = cls;
        while (candidate.getEnclosingClass() != null) {
            candidate = candidate.getEnclosingClass();
        }
        return candidate;
    }

    /**
     * Matches by the context's runtime class name against each callback's outermost class. A
     * callback declared in a superclass of the context therefore is not removed. The calls
     * themselves keep running; their results are still cached when they complete.
     */
    public static void clearRequests(final Object context) {
        final Collection<Callback> callbacks = getPendingCallbacks().values();
        if (LogHelper.debugEnabled) {
            Log.e("" + context + " ApiManager clear lists", "" + callbacks);
        }
        for (Iterator<Callback> it = callbacks.iterator(); it.hasNext(); ) {
            Callback callback = it.next();
            if (LogHelper.debugEnabled) {
                Log.e("ApiManager clear", callback.getClass() + "=" + getOutermostClass(callback.getClass()));
            }
            if (context.getClass().getName().equals(getOutermostClass(callback.getClass()).getName())) {
                if (LogHelper.debugEnabled) {
                    Log.e("ApiManager clear", "find and remove");
                }
                // Removing through the values iterator deletes the whole Call entry from the
                // concurrent map.
                it.remove();
            }
        }
        if (LogHelper.debugEnabled) {
            Log.e("ApiManager left", "" + callbacks.size());
        }
    }

    /**
     * Checks the response first, then the throwable. It returns null when neither yields a
     * message, and also when a parsed server error was already shown as a toast here.
     */
    public static String getErrorMessage(final retrofit2.Response response, final Throwable throwable) {
        if (response != null) {
            if (!response.isSuccessful()) {
                if (LogHelper.debugEnabled) {
                    Log.e("ApiServicesync=", "Request is not successful, code: " + response.code());
                }
                String errorBody = null;
                try {
                    // The error body can be read only once, and it is read before the status
                    // checks, so it is consumed even for 500, 404 and 504.
                    errorBody = response.errorBody().string();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                if (response.code() == 500) {
                    return "Internal server error";
                }
                if (response.code() == 404) {
                    return "Data not found on server";
                }
                if (response.code() == 504) {
                    return "Data not found. Check Internet connection";
                }
                // Tries the error body first, then the HTTP status message. For example, code 422
                // with body "oops" and no parseable JSON gives the loading-error text, a newline,
                // then the unknown-error text followed by "422 oops".
                String errors = parseErrors(errorBody);
                if (errors == null) {
                    errors = parseErrors(response.message());
                }
                if (errors == null) {
                    return App.getInstance().getString(R.string.error_data_while_loading) + "\n" +
                        App.getInstance().getString(R.string.error_unknown) + response.code() +
                            ((errorBody != null) ? " " + errorBody : "");
                } else {
                    // Shows the parsed text directly and returns no message, unless a throwable
                    // was also passed.
                    Toast.makeText(App.getInstance(), errors, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Only UnknownHostException and SocketTimeoutException get fixed texts. Any other
        // throwable gets the unknown-error text followed by its message.
        if (throwable != null) {
            if (LogHelper.debugEnabled) {
                throwable.printStackTrace();
            }
            if (throwable instanceof UnknownHostException) {
                return "Server not found";
            } else if (throwable instanceof SocketTimeoutException) {
                return "Check Internet connection and try again";
            }
            return App.getInstance().getString(R.string.error_unknown) + throwable.getMessage();
        }
        return null;
    }

    /**
     * Returns the "errors" value when present. Otherwise it joins "name" and "message" with a
     * newline, so {"name":"Auth","message":"Bad pass"} gives "Auth\nBad pass".
     */
    public static String parseErrors(final String data) {
        if (LogHelper.debugEnabled) {
            Log.e("ApiManager getApiErrors", "" + data);
        }
        try {
            final JSONObject object = new JSONObject(data);
            String errors = object.has("errors") ? object.getString("errors") : null;
            if (errors != null) {
                return errors;
            }
            errors = object.getString("name") + "\n" + object.getString("message");
            return errors;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
