/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class TextUtils {

    private TextUtils() {
    }

    /**
     * @return true when both are null or both are equal strings
     */
    public static boolean equals(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Float.parseFloat: surrounding white space is ignored, NumberFormatException on bad text.
     */
    public static float parseFloat(String s) {
        return Float.parseFloat(s);
    }

    /**
     * Plain decimal text of the value (its shortest decimal form, as Float.toString gives it) without exponent,
     * rounded half up to maxDecimals and with trailing zeros dropped down to minDecimals: 2.5f gives "2.5", 3f
     * gives "3". NaN and infinities give "NaN", "Infinity" and "-Infinity". The buffer is not needed here.
     */
    public static String format(float value, char decimalSeparator, int minDecimals, int maxDecimals, char[] buffer) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return Float.toString(value);
        BigDecimal decimal = new BigDecimal(Float.toString(value)).setScale(maxDecimals, RoundingMode.HALF_UP).stripTrailingZeros();
        if (decimal.scale() < minDecimals) decimal = decimal.setScale(minDecimals);
        String text = decimal.toPlainString();
        return decimalSeparator == '.' ? text : text.replace('.', decimalSeparator);
    }
}
