package com.vellenix.tv;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ContinueWatchingAdapterKt {
    /**
     * Joins the two texts with a space, lowercases the result in the default locale, and tests
     * each listed word against it with StringsKt.contains. The first hit returns true. A null
     * text counts as "".
     */
    static final boolean isAdultContent(String first, String second) {
        if (first == null) {
            first = "";
        }
        StringBuilder builder = new StringBuilder(first);
        builder.append(" ");
        if (second == null) {
            second = "";
        }
        builder.append(second);

        Locale locale = Locale.getDefault();
        String haystack = builder.toString().toLowerCase(locale);

        // Order matters only for speed, because the first hit returns.
        List<String> blockList = CollectionsKt.listOf(new String[]{
                "adult",
                "xxx",
                "porn",
                "sex",
                "brazzers",
                "playboy",
                "hustler",
                "venus",
                "redlight",
                "private",
                "dorcel",
                "sexy",
                "hot"
        });
        Iterable iterable = blockList;

        if (!blockList.isEmpty()) {
            for (Object obj : iterable) {
                String query = (String) obj;
                if (StringsKt.contains(
                        haystack,
                        query,
                        false
                )) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
