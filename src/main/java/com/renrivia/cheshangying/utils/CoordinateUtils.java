package com.renrivia.cheshangying.utils;

import java.util.Locale;

public class CoordinateUtils {

    /**
     * A latitude or longitude as text with 6 decimals, e.g. "39.904211".
     */
    public static String format(double value) {
        return String.format(Locale.US, "%.6f", value);
    }
}
