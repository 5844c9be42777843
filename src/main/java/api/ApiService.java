package api;

import java.util.List;

import app.http.ServerResponse;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Tag;

/**
 * The app's server API. Every POST also carries the fields that ApiClient's interceptor adds
 * (lang, pla, v, table, data, back and, when logged in, sid, uid, pass, auto_id).
 */
public interface ApiService {
    /**
     * Sync of one table: its table, payload and counter ({table, data, back}) go as the request's
     * tag into the interceptor's fields.
     */
    @POST("sync.php")
    Call<ServerResponse> syncData(@Tag String[] sync);

    @FormUrlEncoded
    @POST("login.php")
    Call<List<String>> login(@Field("login") String login, @Field("pass") String passwordHash, @Field("platform") String platform);

    @FormUrlEncoded
    @POST("register.php")
    Call<List<String>> register(@Field("login") String login, @Field("pass") String password, @Field("name") String name);

    @FormUrlEncoded
    @POST("recover.php")
    Call<List<String>> recoverPassword(@Field("email") String email, @Field("platform") String platform);

    @FormUrlEncoded
    @POST("email_report.php")
    Call<List<String>> getEmailReport(@Field("from") String from, @Field("to") String to);

    @FormUrlEncoded
    @POST("promo.php")
    Call<ServerResponse> getPromoOffer(@Field("test") boolean test);

    @FormUrlEncoded
    @POST("purchase.php")
    Call<List<String>> sendPurchase(@Field("product") String productId, @Field("status") String status,
                                    @Field("data") String data, @Field("signature") String signature,
                                    @Field("message") String message);

    @FormUrlEncoded
    @POST("push_register.php")
    Call<List<String>> registerPush(@Field("login") String login, @Field("token") String token, @Field("android_id") String androidId);

    @FormUrlEncoded
    @POST("repair_request.php")
    Call<List<String>> createRepairRequest(@Field("auto_id") String autoId, @Field("model") String model,
                                           @Field("year") String year, @Field("login") String login,
                                           @Field("phone") String phone, @Field("note") String note,
                                           @Field("photos") int photoCount);
}
