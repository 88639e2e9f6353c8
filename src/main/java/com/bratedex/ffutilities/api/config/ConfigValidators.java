package com.bratedex.ffutilities.api.config;

public final class ConfigValidators {

    private ConfigValidators() {}

    /** True for a String "key=int" with a non-blank key and the int within [min, max]. */
    public static boolean keyedIntInRange(Object obj, int min, int max) {
        String value = keyedValue(obj);
        if (value == null) {
            return false;
        }
        try {
            int v = Integer.parseInt(value);
            return v >= min && v <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True for a String "key=true" or "key=false" with a non-blank key. */
    public static boolean keyedBoolean(Object obj) {
        String value = keyedValue(obj);
        return "true".equals(value) || "false".equals(value);
    }

    private static String keyedValue(Object obj) {
        if (!(obj instanceof String entry)) {
            return null;
        }
        int eq = entry.lastIndexOf('=');
        if (eq <= 0 || entry.substring(0, eq).isBlank()) {
            return null;
        }
        return entry.substring(eq + 1).trim();
    }
}
