/*
 * Builder shows an alert dialog with one non-wrapping NumberPicker wheel per choice, side by side
 * with equal widths on the set background colour. Each wheel lists its items and starts at the
 * given index, capped at the last item, so index 5 over three items starts at 2. OK passes the
 * callback each wheel's current index in choice order, always with key 0, and cancel only closes
 * the dialog.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the wheel picker dialog library (not served): one wheel per choice, each starting at
 * its given index; OK hands back the index shown on each wheel.
 */
public class MultiChoiceDialog {

    public interface Callback {
        void onSelected(int[] selected, int key);
    }

    public static class Choice {
        final int selected;
        final List<String> items;

        public Choice(int selected, String[] items) {
            this(selected, Arrays.asList(items));
        }

        public Choice(int selected, List<String> items) {
            this.selected = selected;
            this.items = items;
        }
    }

    public static class Builder {
        private final Context context;
        private int title;
        private Callback callback;
        private Choice[] choices = {};
        private int color;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            title = titleRes;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setChoices(Choice... choices) {
            this.choices = choices;
            return this;
        }

        /** The colour behind the wheels. */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public void show() {
            LinearLayout wheels = new LinearLayout(context);
            wheels.setBackgroundColor(color);
            final NumberPicker[] pickers = new NumberPicker[choices.length];
            for (int i = 0; i < choices.length; i++) {
                NumberPicker picker = new NumberPicker(context);
                String[] values = choices[i].items.toArray(new String[0]);
                if (values.length > 0) {
                    picker.setDisplayedValues(values);
                    picker.setMaxValue(values.length - 1);
                    picker.setValue(Math.min(choices[i].selected, values.length - 1));
                }
                picker.setWrapSelectorWheel(false);
                wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                pickers[i] = picker;
            }
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(wheels)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int[] selected = new int[pickers.length];
                            for (int i = 0; i < pickers.length; i++) {
                                selected[i] = pickers[i].getValue();
                            }
                            callback.onSelected(selected, 0);
                        }
                    })
                    .show();
        }
    }
}
