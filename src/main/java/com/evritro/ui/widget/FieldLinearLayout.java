package com.evritro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evritro.R;

/**
 * A form row. In error it is drawn activated (its background marks it) and its value, the last
 * text view in it, shows the required-field message.
 */
public class FieldLinearLayout extends LinearLayout implements ErrorIndicator {
    public FieldLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setError(boolean error) {
        setActivated(error);
        TextView value = lastTextView(this);
        if (value != null) {
            value.setError(error ? getContext().getString(R.string.all_fieldRequired) : null);
        }
    }

    private static TextView lastTextView(ViewGroup group) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            TextView found = child instanceof ViewGroup ? lastTextView((ViewGroup) child) : null;
            if (found == null && child instanceof TextView) {
                found = (TextView) child;
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
