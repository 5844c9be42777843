/*
 * Static helpers for activities: buildAlertInfo turns a reminder and the current distance reading
 * into a JSON object of display texts, colour resource ids and a combined due value, and the other
 * methods build dialogs and anchored popups. Dialogs are inflated through DialogBuilder, and each
 * button dismisses its dialog before any follow-up action. showStringPopup builds on
 * showAdapterPopup, which places a RecyclerView popup beside an anchor view and returns the window
 * so the caller can close it.
 */
package com.evritro.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.proversion.ProVersionActivity;

import dialog.DialogBuilder;
import app.list.PopupCardAdapter;
import model.Reminder;
import app.util.MiscUtils;

import java.text.ParseException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUtils {

    /**
     * Gets the row index that showStringPopup reads from the clicked row view's tag.
     */
    public interface ItemSelectListener {
        void onItemSelected(int pos);
    }

    /**
     * TripCostActivity finishes itself from this callback.
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * r.type 1 counts by date, 2 by distance and 3 by both; a null reminder or any other type
     * leaves empty texts, white_text colours and minDist 999999. distValue must be in the same
     * unit as r.last and r.period, while distUnit is only printed.
     */
    public static JSONObject buildAlertInfo(Reminder r, long distValue, String distUnit) {
        final Context ctx = App.getInstance();

        // colours are color resource ids: tab_red when overdue, sun when due soon, white_text otherwise
        String timeText = "";
        long timecolor = R.color.white_text;
        long time = 0;

        String distText = "";
        long distcolor = R.color.white_text;
        long dist = 0;

        String minText = "";
        long mincolor = R.color.white_text;
        long min = 999999;

        if (r != null) {

            if ((r.type == 1 || r.type == 3) && !TextUtils.isEmpty(r.timeDate)) {
                try {
                    // The first ten characters are the date, set to midnight so the count is in
                    // whole calendar days.
                    String dateStr = r.timeDate.substring(0, 10) + " 00:00:00";
                    // Hours until that midnight, negative once it has passed.
                    long timeDiff = TimeUnit.HOURS.convert(MiscUtils.dateTimeFormat.parse(dateStr).getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                    // At noon, tomorrow's midnight is +12 h: 0 days plus 1 gives 1; today's is -12
                    // h, truncated toward zero to 0; yesterday's is -36 h, giving -1.
                    if (timeDiff > 0) {
                        time = TimeUnit.DAYS.convert(timeDiff, TimeUnit.HOURS) + 1;
                    } else {
                        time = TimeUnit.DAYS.convert(timeDiff, TimeUnit.HOURS);
                    }
                } catch (ParseException e) {
                    // A parse failure leaves time at 0, so the date reads as today.
                    e.printStackTrace();
                }

                if (time == 0) {
                    timeText = ctx.getString(R.string.alertsViewCntrlr_today);
                } else if (time == -1) {
                    timeText = ctx.getString(R.string.alertsViewCntrlr_yesterday);
                } else if (time == 1) {
                    timeText = ctx.getString(R.string.alertsViewCntrlr_tomorrow);
                } else if (time < 0) {
                    timeText = String.format(ctx.getString(R.string.alertsViewCntrlr_nAgo),
                            Math.abs(time),
                            MiscUtils.pluralize(ctx.getString(R.string.alertsViewCntrlr_day), time));
                } else {
                    timeText = String.format(ctx.getString(R.string.alertsViewCntrlr_throughN),
                            time,
                            MiscUtils.pluralize(ctx.getString(R.string.alertsViewCntrlr_day), time));
                }

                // Red once past, sun for time 0 to 2, white further out.
                timecolor = time < 0 ? R.color.tab_red : time < 3 ? R.color.sun : R.color.white_text;
            }

            if (r.type == 2 || r.type == 3) {
                // Distance left to the due point: last 10000, period 5000 and reading 14900 give
                // 100, shown as through 100 in sun; at 15100 it is -200, shown as 200 ago in red;
                // 0 gets the ago text in sun.
                dist = (r.last + r.period) - distValue;
                distText = dist > 0 ? (String.format(ctx.getString(R.string.alertsViewCntrlr_throughN), dist, distUnit)) :
                        (String.format(ctx.getString(R.string.alertsViewCntrlr_nAgo), Math.abs(dist), distUnit));

                distcolor = dist < 0 ? R.color.tab_red : dist <= 120 ? R.color.sun : R.color.white_text;
            }

            if (r.type >= 1 && r.type <= 3) {
                // Each day counts as 60 distance units: 2 days is 120, so a remaining 100 picks
                // the distance text; a type 3 reminder without a date keeps time at 0, so only an
                // overdue distance wins. Type 1 counts by its days and type 2 by its distance.
                boolean byDist = r.type == 2 || (r.type == 3 && dist < time * 60);
                minText = byDist ? distText : timeText;
                // minDist is in distance units, either the raw distance or days times 60, and
                // minColor uses the same 120 threshold.
                min = byDist ? dist : time * 60;
                mincolor = min < 0 ? R.color.tab_red : min <= 120 ? R.color.sun : R.color.white_text;
            }
        }

        JSONObject info = new JSONObject();
        try {
            info.put("timeText", timeText);
            info.put("timeColor", timecolor);
            info.put("distText", distText);
            info.put("distColor", distcolor);
            info.put("minText", minText);
            info.put("minColor", mincolor);
            info.put("minDist", min);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * An imgRes or btnBg of 0 keeps the layout's own image or button backgrounds, and btnBg goes
     * on both buttons. Confirming dismisses the dialog and then opens ProVersionActivity from ctx.
     */
    public static void showProDialog(final Context ctx, String text, int imgRes, int btnBg) {
        final DialogBuilder dialog = new DialogBuilder(ctx, R.layout.dialog_pro_version);
        View view = dialog.getContentView();

        ImageView img = view.findViewById(R.id.img);
        TextView textView = view.findViewById(R.id.text_textView);
        Button yesButton = view.findViewById(R.id.yes);
        Button cancelButton = view.findViewById(R.id.cancel);

        textView.setText(text);
        if(imgRes != 0) {
            img.setBackgroundResource(imgRes);
        }
        if(btnBg != 0) {
            yesButton.setBackgroundResource(btnBg);
            cancelButton.setBackgroundResource(btnBg);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ctx.startActivity(new Intent(ctx, ProVersionActivity.class));
            }
        });

        dialog.show();
    }

    public static void showInfoDialog(Activity ctx, String title, String text) {
        showInfoDialogWithListener(ctx, title, text, null);
    }

    /**
     * The listener may be null; it is called once, from the button, or from the dialog's dismiss
     * callback when the dialog closes without the button.
     */
    public static void showInfoDialogWithListener(Activity ctx, String title, String text, final DismissListener listener) {
        final DialogBuilder dialog = new DialogBuilder(ctx, R.layout.dialog_info);
        View view = dialog.getContentView();

        TextView titleView = view.findViewById(R.id.title_textView);
        TextView textView = view.findViewById(R.id.text_textView);
        Button yesButton = view.findViewById(R.id.yes);

        titleView.setText(title);
        textView.setText(text);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the dismiss callback first stops dismiss() from running the listener a
                // second time.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * The adapter fills a vertical list in a wrap-content popup that an outside touch closes;
     * BaseActivity's back handling only closes a window kept in its popupWindow field.
     */
    public static PopupWindow showAdapterPopup(Activity context, View anchor, RecyclerView.Adapter adapter) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_popup_window, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView recyclerView = view.findViewById(R.id.rv_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // make it outside touchable to dismiss the popup window
        popupWindow.setOutsideTouchable(true);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Screen coordinates, matching the absolute position showAtLocation uses with NO_GRAVITY.
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int popupWidth = view.getMeasuredWidth();
        int popupHeight = view.getMeasuredHeight();

        // Centres on the anchor: left 100, width 200 and popup width 120 give 100 + 40 = 140; a
        // popup wider than the anchor gets a smaller x and overhangs both sides.
        int xPos = ((anchor.getWidth() - popupWidth) / 2) + anchorRect.left;
        int yPos;
        // Below only when the popup is taller than the space above the anchor: an anchor top of
        // 300 with a 400 high popup goes to the anchor's bottom, a 250 high one to y 50.
        if (popupHeight > anchorRect.top) {
            yPos = anchorRect.bottom;
        } else {
            yPos = anchorRect.top - popupHeight;
        }

        // show above the anchor, or below it when there is no room above
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        return popupWindow;
    }

    public static PopupWindow showStringPopup(Activity context, View anchor, List<String> values, final ItemSelectListener listener) {
        final PopupCardAdapter adapter = new PopupCardAdapter(values);
        final PopupWindow popupWindow = showAdapterPopup(context, anchor, adapter);

        // Set after the popup exists because it dismisses that window; a click closes the window
        // first, then reports the row.
        adapter.onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                listener.onItemSelected((Integer) view.getTag());
            }
        };
        // Rebinds the rows now that the listener is assigned.
        adapter.notifyDataSetChanged();
        return popupWindow;
    }
}
