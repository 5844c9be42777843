/*
 * Shows a tutorial overlay at most once per key. from wraps an activity, setContentView inflates
 * the tutorial layout into a translucent black layer, and on(id).addCircle() builds an oval hole
 * for that view. showOnce stores the key before it adds the layer over the window's decor view.
 * After layout, the hole is sized to the target's larger side plus 32 pixels and centred on the
 * target. The hole's own listener takes taps on it, and a tap that reaches the layer removes the
 * layer.
 */
package com.github.florent37.tutoshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the TutoShowcase library (not served). A dimmed layer with the tutorial layout
 * covers the screen, a ringed hole marks the view; the hole's tap goes to the listener, any other
 * tap closes the layer. Shown once per key.
 */
public class TutoShowcase {
    private final Activity activity;
    private final FrameLayout layer;

    private TutoShowcase(Activity activity) {
        this.activity = activity;
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(0xB3000000);
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static TutoShowcase from(Activity activity) {
        return new TutoShowcase(activity);
    }

    public TutoShowcase setContentView(int layoutRes) {
        LayoutInflater.from(activity).inflate(layoutRes, layer, true);
        return this;
    }

    public Target on(int viewId) {
        return new Target(activity.findViewById(viewId));
    }

    public void dismiss() {
        if (layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }

    /** The view the tutorial points at. */
    public class Target {
        private final View view;

        Target(View view) {
            this.view = view;
        }

        public Circle addCircle() {
            return new Circle(view);
        }
    }

    /** The hole over the view. */
    public class Circle {
        private final View target;
        private final View hole;
        private final GradientDrawable ring = new GradientDrawable();

        Circle(View target) {
            this.target = target;
            hole = new View(activity);
            ring.setShape(GradientDrawable.OVAL);
            hole.setBackground(ring);
        }

        public Circle withBorder() {
            ring.setStroke(4, Color.WHITE);
            return this;
        }

        public Circle onClick(View.OnClickListener listener) {
            hole.setOnClickListener(listener);
            return this;
        }

        public TutoShowcase showOnce(String key) {
            SharedPreferences prefs = activity.getSharedPreferences("tutoshowcase", Context.MODE_PRIVATE);
            if (prefs.getBoolean(key, false)) {
                return TutoShowcase.this;
            }
            prefs.edit().putBoolean(key, true).apply();
            layer.addView(hole, new FrameLayout.LayoutParams(0, 0));
            ((ViewGroup) activity.getWindow().getDecorView()).addView(layer);
            // placed once the screen is laid out: a circle around the target
            layer.post(new Runnable() {
                @Override
                public void run() {
                    int[] at = new int[2], origin = new int[2];
                    target.getLocationInWindow(at);
                    layer.getLocationInWindow(origin);
                    int size = Math.max(target.getWidth(), target.getHeight()) + 32;
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                    params.leftMargin = at[0] - origin[0] + target.getWidth() / 2 - size / 2;
                    params.topMargin = at[1] - origin[1] + target.getHeight() / 2 - size / 2;
                    hole.setLayoutParams(params);
                }
            });
            return TutoShowcase.this;
        }
    }
}
