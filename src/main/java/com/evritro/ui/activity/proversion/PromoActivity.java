/*
 * Renders a promotional screen from a JSON string passed in the EXTRA_JSON extra. It fills in the
 * texts, background and badge, then wires a main button and a popup of extra actions. All fields
 * are read up front with getString and getJSONArray, so one missing key throws and skips the rest
 * of setup, leaving the layout's default content. Without the extra the activity finishes at once.
 */
package com.evritro.ui.activity.proversion;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.activity.autorepair.AutoRepairActivity;

import app.util.IntentHelper;
import app.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoActivity extends BaseActivity {

    private String promoJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promo);

        promoJson = getIntent().getStringExtra("EXTRA_JSON");

        // finish() does not end onCreate, so the return is needed to avoid parsing a null string.
        if (promoJson == null) {
            finish();
            return;
        }

        try {
            final JSONObject object = new JSONObject(promoJson);
            String imgBg = object.getString("img_bg");
            String imgSm = object.getString("img_sm");
            String imgText = object.getString("img_text");
            String title = object.getString("title1");
            String title2 = object.getString("title2");
            String text = object.getString("duration");
            final String actionValue = object.getString("btn_title");
            final String action = object.getString("btn_action");
            final String desc = object.getString("desc");
            final String moreUrl = object.getString("http_more");
            final JSONArray btnsArray = object.getJSONArray("btns");

            ImageView closeButton = (ImageView) findViewById(R.id.close_btn);
            TextView titleTextView = (TextView) findViewById(R.id.title);
            TextView title2TextView = (TextView) findViewById(R.id.title2);
            TextView percentTextView = (TextView) findViewById(R.id.percent_textView);
            ViewGroup toolbarContainer = (ViewGroup) findViewById(R.id.toolbar_container);
            TextView textView = (TextView) findViewById(R.id.hint);
            TextView buyButton = (TextView) findViewById(R.id.buy_btn);
            TextView actionButton = (TextView) findViewById(R.id.more_btn);
            ViewGroup buttonsContainer = (ViewGroup) findViewById(R.id.btns_container);
            TextView descTextView = (TextView) findViewById(R.id.text);
            ViewGroup rootContainer = (ViewGroup) findViewById(R.id.root_container);

            // img_bg names a drawable resource; a result of 0 means no match, and then the
            // layout's own background stays.
            int drawableId = ViewUtils.getDrawableId(this, imgBg);
            if (drawableId != 0) {
                rootContainer.setBackgroundResource(drawableId);
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            titleTextView.setText(title);
            title2TextView.setText(title2);
            textView.setText(text);
            buyButton.setText(actionValue);
            descTextView.setText(desc);

            // Only the value petrol changes the badge background; any other img_sm keeps the
            // default.
            if (imgSm != null && imgSm.equals("petrol")) {
                percentTextView.setBackgroundResource(R.drawable.promo_petrol);
            }

            percentTextView.setText(imgText);

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the exact action bolt leads to AutoRepairActivity; every other value,
                    // unknown ones included, opens ProVersionActivity.
                    if (action != null && action.equals("bolt")) {
                        startActivity(new Intent(getBaseContext(), AutoRepairActivity.class));
                    } else {
                        startActivity(new Intent(getBaseContext(), ProVersionActivity.class));
                    }
                }
            });

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh popup is inflated on every tap, and the entries from btns are added
                    // to it only after it is shown.
                    ViewGroup popupContainer = (ViewGroup) LayoutInflater.from(PromoActivity.this).inflate(R.layout.promo_more_popup_menu, null);
                    popupWindow = new PopupWindow(popupContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setOutsideTouchable(true);

                    // setElevation exists only from API 21, so on older devices the popup has no
                    // elevation shadow.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWindow.setElevation(30);
                    }

                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

                    popupWindow.showAsDropDown(v);

                    try {
                        for (int i = 0; i < btnsArray.length(); i++) {
                            final JSONObject json = btnsArray.getJSONObject(i);
                            String icon = json.getString("icon");
                            String itemTitle = json.getString("title");
                            // This action belongs to the entry and shadows the main button's
                            // action captured above; it decides what the entry does.
                            final String action = json.getString("action");
                            final TextView textView = new TextView(PromoActivity.this);
                            int padding = ViewUtils.dpToPx(15);
                            textView.setPadding(padding, padding, padding, padding);
                            // The icon is looked up by resource name and drawn to the left of the
                            // title, with 15dp padding around the entry.
                            textView.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getDrawableId(PromoActivity.this, icon), 0, 0, 0);
                            textView.setCompoundDrawablePadding(ViewUtils.dpToPx(5));
                            textView.setText(itemTitle);
                            textView.setGravity(Gravity.CENTER_VERTICAL);
                            popupContainer.addView(textView);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (action != null) {
                                        // send_email composes a message with the subject title1:
                                        // title2. The body is the description followed by an HTML
                                        // link to http_more, labelled with btn_title. Values
                                        // starting with http open as a URL, and anything else does
                                        // nothing.
                                        if (action.equals("send_email")) {
                                            IntentHelper.sendEmail(PromoActivity.this, "", title + ": " + title2, desc + "\n\n<a href=" + moreUrl + ">" +
                                                    "" + actionValue + "</a>");
                                        } else if (action.startsWith("http")) {
                                            IntentHelper.openUrl(PromoActivity.this, action);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A malformed entry stops the loop, but the entries added before it stay
                        // in the popup.
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
