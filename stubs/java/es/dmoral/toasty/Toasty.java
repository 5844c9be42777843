package es.dmoral.toasty;

import android.graphics.Typeface;

/**
 * Stand-in for the Toasty toast library (not served): App sets its configuration's colours,
 * typeface and text size once at start. No Toasty toast is shown, so nothing reads them.
 */
public class Toasty {
    public static class Config {
        private static final Config instance = new Config();

        public static Config getInstance() {
            return instance;
        }

        public Config setErrorColor(int color) {
            return this;
        }

        public Config setInfoColor(int color) {
            return this;
        }

        public Config setSuccessColor(int color) {
            return this;
        }

        public Config setWarningColor(int color) {
            return this;
        }

        public Config setTextColor(int color) {
            return this;
        }

        public Config setToastTypeface(Typeface typeface) {
            return this;
        }

        public Config setTextSize(int size) {
            return this;
        }

        public void apply() {
        }
    }
}
