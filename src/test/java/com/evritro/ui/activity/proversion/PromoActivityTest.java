/*
 * Checks that a promo offer placed on ServerStandIn reaches PromoActivity and drives its screen.
 * The offer JSON is posted to the server, fetched back through ApiClient's getPromoOffer, and the
 * object at index 1 of the reply is passed in as EXTRA_JSON. The test then reads the titles,
 * percent, hint, description and badge background. Finally it clicks the buy button, and then the
 * first entry of the more popup, to see what each one starts.
 */
package com.evritro.ui.activity.proversion;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evritro.R;
import com.evritro.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.network.ApiClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

    /**
     * Reads a TextView's text as a String for comparison.
     */
    private static String text(PromoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theServersOfferIsShownAndItsButtonsAct() throws Exception {
        ServerStandIn.start();
        JSONObject offer = new JSONObject().put("type", "pro").put("title1", "Pro version").put("title2", "half price")
                .put("img_bg", "").put("img_sm", "petrol").put("img_text", "-50%").put("duration", "until Sunday")
                .put("btn_title", "Buy").put("btn_action", "pro").put("desc", "All autos and documents")
                .put("http_more", "https://carapp.example/pro")
                .put("btns", new JSONArray().put(new JSONObject().put("icon", "").put("title", "Read more").put("action", "https://carapp.example/pro")));
        // An HTTP 200 means the server accepted the offer.
        assertEquals(200, ServerStandIn.offer(offer.toString()));

        // fetched and handed on as MainActivity's ribbon does
        JSONArray reply = new JSONArray(ApiClient.getApiService().getPromoOffer(false).execute().body().bodyString());
        // The reply is a JSON array with "OK" first and the offer as a JSON string at index 1.
        assertEquals("OK", reply.getString(0));
        Intent intent = new Intent().putExtra("EXTRA_JSON", new JSONObject(reply.getString(1)).toString());
        PromoActivity activity = Robolectric.buildActivity(PromoActivity.class, intent).setup().get();

        assertEquals("Pro version", text(activity, R.id.title));
        assertEquals("half price", text(activity, R.id.title2));
        assertEquals("-50%", text(activity, R.id.percent_textView));
        assertEquals("until Sunday", text(activity, R.id.hint));
        assertEquals("All autos and documents", text(activity, R.id.text));
        // With img_sm set to "petrol", the percent badge's background is promo_petrol.
        assertEquals(R.drawable.promo_petrol, shadowOf(activity.findViewById(R.id.percent_textView).getBackground()).getCreatedFromResId());

        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.buy_btn).performClick();
        // A btn_action of "pro" makes the buy button start ProVersionActivity.
        assertEquals(ProVersionActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.more_btn).performClick();
        // The more button opens a PopupWindow whose first child is the single entry from btns,
        // titled "Read more".
        ViewGroup popup = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Read more", ((TextView) popup.getChildAt(0)).getText().toString());
        popup.getChildAt(0).performClick();
        // Tapping the entry starts an intent whose data is that entry's action link.
        assertEquals("https://carapp.example/pro", shadow.getNextStartedActivity().getDataString());
    }
}
