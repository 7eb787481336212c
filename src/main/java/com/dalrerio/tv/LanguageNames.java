/*
 * Turns a language value, with any "lang_" prefix removed, into its name written in that language.
 * Combined tags are joined with " · ", and empty or unknown values become "Selected language".
 */
package com.dalrerio.tv;

import java.util.ArrayList;
import java.util.Locale;

public final class LanguageNames {
    private LanguageNames() {}
    public static String display(String value) {
        if (value == null || value.trim().isEmpty()) return "Selected language";
        String tag = value.replace("lang_", "").trim();
        if (tag.equals("all")) return "All languages";
        // Splits on commas, plus signs, slashes, or a hyphen before a final two-letter part, so
        // "en-fr" becomes English · français.
        String[] parts = tag.split("[,+/]|(?<=[a-z])-(?=[a-z]{2}(?:$|[,/+-]))");
        if (parts.length > 1) {
            ArrayList<String> names = new ArrayList<>();
            for (String part : parts) names.add(display(part.trim()));
            return String.join(" · ", names);
        }
        Locale locale = Locale.forLanguageTag(tag);
        String name = locale.getDisplayName(locale);
        return name.isEmpty() || name.equalsIgnoreCase(tag) ? "Selected language" : name;
    }
}
