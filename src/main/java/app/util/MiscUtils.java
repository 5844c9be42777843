/*
 * Static helpers for text, numbers and formats: capitalizing device names, gzip round trips,
 * Russian noun forms by count, currency-aware money formatting, random identifiers, and lenient
 * parsing that returns 0 instead of throwing. formatMoney depends on initFormats having run first.
 * initFormats builds both DecimalFormat patterns from the current currency in the database, and
 * the SHOW_PENNY setting picks which pattern is used.
 */
package app.util;

import android.os.Build;
import android.text.TextUtils;

import com.evritro.App;

import app.db.AppDatabase;
import model.Currency;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Misc utils
 *
 */
public class MiscUtils {

    /**
     * A single SecureRandom shared by every randomString call, one draw per character.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Uppercases the first letter after the start of the text or after whitespace and leaves all
     * other letters unchanged, so "iPhone x" becomes "IPhone X" and "1a b" becomes "1A B".
     */
    private static String capitalizeWords(String textString) {
        // Null and empty input are returned unchanged.
        if (TextUtils.isEmpty(textString)) {
            return textString;
        }

        String text = textString;
        char[] array = text.toCharArray();
        StringBuilder res = new StringBuilder();
        boolean prevSpace = true;
        for (char cur : array) {
            if (prevSpace && Character.isLetter(cur)) {
                res.append(Character.toUpperCase(cur));
                prevSpace = false;
            } else {
                // non-letters keep the pending capitalization until a letter appears
                if (Character.isWhitespace(cur)) prevSpace = true;
                res.append(cur);
            }
        }
        return res.toString();
    }

    public static byte[] gzip(String data) throws IOException {
        // The initial capacity is only a sizing hint; the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length());
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        gz.write(data.getBytes());
        // The gzip stream must be closed before toByteArray so the trailer is flushed into bos;
        // reading earlier would give a truncated stream.
        gz.close();
        byte[] res = bos.toByteArray();
        bos.close();
        return res;
    }

    public static String gunzip(byte[] data) throws IOException {
        ByteArrayInputStream binp = new ByteArrayInputStream(data);
        // Reads decompressed bytes in 32-byte chunks until read returns -1, then decodes the whole
        // buffer as UTF-8 in one pass, so multi-byte characters split across chunks stay intact.
        GZIPInputStream gunzip = new GZIPInputStream(binp, 32);
        ByteArrayOutputStream decomp = new ByteArrayOutputStream();
        int n;
        byte[] buf = new byte[32];
        while (true) {
            n = gunzip.read(buf);
            if (n == -1) break;
            decomp.write(buf, 0, n);
        }
        gunzip.close();
        return decomp.toString("UTF-8");
    }
    /**
     * Picks the Russian word form for a count. Counts 11 to 19 take the many-form; otherwise the
     * last digit decides: 1 gives the singular, 2 to 4 the few-form, and anything else the
     * many-form. For example, "день" with 21 gives "день", with 23 "дня", with 14 "дней", and with
     * 5 "дней".
     */
    public static String pluralize(String value, long count) {
        // Here the singular and many-forms are the same word, so only the 2 to 4 case needs its
        // own return: 22 gives "раза", while 12 and 21 give "раз".
        if (value.equals("раз")) {
            if (count > 10 && count < 20) return "раз";

            long x = count % 10;
            if (x > 1 && x < 5) return "раза";

            return "раз";
        }
        if (value.equals("день")) {
            if (count > 10 && count < 20) return "дней";

            long x = count % 10;
            if (x == 1) return "день";
            if (x > 1 && x < 5) return "дня";

            return "дней";
        }
        // This word has only two forms: a last digit of 1 gives "каждый", and every other count,
        // including 2 to 4, gives "каждые".
        if (value.equals("каждый")) {
            if (count > 10 && count < 20) return "каждые";
            long x = count % 10;
            if (x == 1) return "каждый";

            return "каждые";
        }
        if (value.equals("месяц")) {
            if (count > 10 && count < 20) return "месяцев";


            long x = count % 10;
            if (x == 1) return "месяц";
            if (x > 1 && x < 5) return "месяца";

            return "месяцев";
        }
        if (value.equals("отзыв")) {
            if (count > 10 && count < 20) return "отзывов";

            long x = count % 10;
            if (x == 1) return "отзыв";
            if (x > 1 && x < 5) return "отзыва";

            return "отзывов";
        }
        if (value.equals("оценка")) {
            if (count > 10 && count < 20) return "оценок";

            long x = count % 10;
            if (x == 1) return "оценка";
            if (x > 1 && x < 5) return "оценки";
            return "оценок";
        }
        if (value.equals("заправка")) {
            if (count > 10 && count < 20) return "заправок";

            long x = count % 10;
            if (x == 1) return "заправка";
            if (x > 1 && x < 5) return "заправки";
            return "заправок";
        }
        if (value.equals("неделя")) {
            if (count > 10 && count < 20) return "недель";

            long x = count % 10;
            if (x == 1) return "неделя";
            if (x > 1 && x < 5) return "недели";
            return "недель";
        }

        if (value.equals("файл")) {
            if (count > 10 && count < 20) return "файлов";

            long x = count % 10;
            if (x == 1) return "файл";
            if (x > 1 && x < 5) return "файла";
            return "файлов";
        }

        if (value.equals("расход")) {
            if (count > 10 && count < 20) return "расходов";

            long x = count % 10;
            if (x == 1) return "расход";
            else if (x > 1 && x < 5)
                return "расхода";
            else
                return "расходов";
        }
        // Any word without a branch gets an English-style plural for every count, even 1, e.g.
        // "item" gives "items".
        return value + "s";
    }
    /**
     * Both formats stay null until initFormats runs, so formatMoney fails with a
     * NullPointerException if called before it.
     */
    private static DecimalFormat penniesFormat;
    private static DecimalFormat moneyFormat;
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Infinity and NaN become an empty string. Locale.US keeps '.' as the separator with no
     * grouping, e.g. 1234.5 gives "1234.50".
     */
    public static String formatDecimal(double value) {
        return Double.isInfinite(value) || Double.isNaN(value)?"":String.format(Locale.US, "%.2f", value);
    }

    /**
     * With SHOW_PENNY set, 1234.56 shows as 1,234.56 plus the currency suffix; without it, it
     * shows as 1,235. Separators follow the default locale.
     */
    public static String formatMoney(double value) {
        if (App.getSettings().getBoolean("SHOW_PENNY")) {
            return penniesFormat.format(value);
        } else {
            return moneyFormat.format(value);
        }

    }

    /**
     * Ten characters, each drawn uniformly from 62 letters and digits, giving 62^10 possible
     * strings.
     */
    public static String randomString() {
        String s = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder res = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            res.append(s.charAt(random.nextInt(s.length())));
        }
        return res.toString();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer (case-sensitive), the model is used
        // alone to avoid repeating the name. Otherwise only the manufacturer part is capitalized,
        // e.g. "maker" and "X1" give "Maker X1".
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    public static String getShortMonth(int i) {
        // The index is 0-based (0 is January), and names come from the default locale; any index
        // outside 0 to 11 returns the literal "wrong".
        String[] shortMonths = new DateFormatSymbols().getShortMonths();
        return i >= 0 && i <= 11 ? shortMonths[i] : "wrong";
    }

    /**
     * Both patterns take the currency's disp as a literal suffix, falling back to "руб" when no
     * currency is set. The formats keep the suffix that was current when this method was called.
     */
    public static void initFormats() {
        Currency currency = AppDatabase.getInstance().getCurrentCurrency();
        penniesFormat = new DecimalFormat("##,##0.00 " + (currency == null ? "руб" : currency.disp));
        moneyFormat = new DecimalFormat("##,##0 " + (currency == null ? "руб" : currency.disp));
    }


    public static boolean isNullOrEmpty(String str) {
        // The literal text "(null)" is also treated as empty.
        return str == null || str.length() == 0 || str.equals("(null)");
    }

    /**
     * NaN and infinity return 0 rather than reaching BigDecimal, which would throw.
     * BigDecimal(double) uses the exact binary value, so 2.675, which is stored slightly below
     * that, rounds to 2.67 at precision 2.
     */
    public static double round(double val,int precision){
        if (Double.isInfinite(val) || Double.isNaN(val)) return 0;
        if (precision < 0) throw new IllegalArgumentException();
        return new BigDecimal(val).setScale(precision, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Each unbox helper maps null to 0 so callers get a primitive without a null check.
     */
    public static double unboxDouble(Double val) {
        return val == null ? 0 : val;
    }

    public static int unboxInt(Integer val) {
        return val == null ? 0 : val;
    }

    public static long unboxLong(Long val) {
        return val == null ? 0 : val;
    }

    /**
     * Null, empty, "(null)" and unparsable text all give 0, so a result of 0 does not show whether
     * parsing failed.
     */
    public static double parseDouble(String value) {
        if (isNullOrEmpty(value)) return 0;
        double r = 0;
        try {
            r = Double.valueOf(value);
        } catch (NumberFormatException ex) {/*parsing error*/}

        return r;
    }

    public static float parseFloat(String val) {
        if (isNullOrEmpty(val)) return 0;
        float r = 0;
        try {
            r = Float.valueOf(val);
        } catch (NumberFormatException ex) {/*disregard */}

        return r;
    }

    /**
     * Decimal text such as "12.5" and values outside the int range fail to parse here and return
     * 0.
     */
    public static int parseInt(String val) {
        if (isNullOrEmpty(val)) return 0;
        int r = 0;
        try {
            r = Integer.valueOf(val);
        } catch (NumberFormatException ex) {/*disregard */}

        return r;
    }
    /**
     * Null becomes an empty string rather than "null".
     */
    public static String intToString(Integer val) {
        return val == null ? "" : Integer.toString(val);
    }
    public static long parseLong(String val) {
        if (isNullOrEmpty(val)) return 0;
        long r = 0;
        try {
            r = Long.valueOf(val);
        } catch (NumberFormatException ex) {/*disregard */}

        return r;
    }


}
