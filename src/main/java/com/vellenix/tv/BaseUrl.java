/*
 * Supplies the default server base URL. It is decoded once from a hex literal when the class
 * initialises, and ApiSessionHelper uses it when no "server_base" preference is stored.
 */
package com.vellenix.tv;

import kotlin.jvm.internal.Intrinsics;

public final class BaseUrl {

    public static final BaseUrl INSTANCE = new BaseUrl();
    /**
     * INSTANCE is declared above BASE, so it already exists when this initializer calls
     * hexToString; in the reverse order it would still be null.
     */
    private static final String BASE = INSTANCE.hexToString("68747470733a2f2f6970656172666173746e65772e677275706f69706561722e73686f70");

    private BaseUrl() {
    }

    private final String hexToString(String hex) {
        StringBuilder output = new StringBuilder();
        // Each pair of hex digits becomes one char; for example, "4869" gives "Hi". An odd-length
        // string throws on its last substring, and non-hex digits throw NumberFormatException.
        for (int i = 0; i < hex.length(); i += 2) {
            String str = hex.substring(i, i + 2);
            Intrinsics.checkNotNullExpressionValue(str, "substring(...)");
            output.append((char) Integer.parseInt(str, 16));
        }
        String sb = output.toString();
        Intrinsics.checkNotNullExpressionValue(sb, "toString(...)");
        return sb;
    }

    public final String getBASE() {
        return BASE;
    }
}
