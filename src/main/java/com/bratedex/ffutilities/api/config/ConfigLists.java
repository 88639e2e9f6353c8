/*
 * Turns a config list of separator-joined key and true/false pairs into a key-to-boolean map; a
 * null list gives an empty map.
 */
package com.bratedex.ffutilities.api.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConfigLists {

    private ConfigLists() {}

    /** Parses "key=true" / "key=false" entries; malformed entries are skipped. */
    public static Map<String, Boolean> stringBooleans(List<? extends String> list, char separator) {
        Map<String, Boolean> map = new HashMap<>();
        if (list == null) {
            return map;
        }
        for (String entry : list) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            // Splitting at the last separator lets keys contain it: with '=', "a=b=true" gives key
            // "a=b" and value true.
            int sep = entry.lastIndexOf(separator);
            if (sep <= 0 || entry.substring(0, sep).isBlank()) {
                continue;
            }
            String value = entry.substring(sep + 1).trim();
            // Values must be exactly lower-case true or false, so "TRUE" is dropped; a repeated
            // key keeps its last entry.
            if (value.equals("true") || value.equals("false")) {
                map.put(entry.substring(0, sep).trim(), Boolean.parseBoolean(value));
            }
        }
        return map;
    }
}
