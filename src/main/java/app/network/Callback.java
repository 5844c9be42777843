package app.network;

import retrofit2.Call;
import retrofit2.Response;

/** A Retrofit callback under the app's names: onSuccess for any response, onError for a failure. */
public abstract class Callback<T> implements retrofit2.Callback<T> {
    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onError(Call<T> call, Throwable throwable);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onSuccess(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        onError(call, throwable);
    }
}
