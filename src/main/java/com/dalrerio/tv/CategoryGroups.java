/*
 * Maps a free-form category to fixed group names by case-insensitive substring or exact matching;
 * "All" accepts everything and an unknown group accepts nothing. One category can fall in several
 * groups, e.g. "kids music" matches both Kids and Music.
 */
package com.dalrerio.tv;

import java.util.Arrays;
import java.util.Locale;

public final class CategoryGroups {
    private CategoryGroups() {}
    public static boolean matches(String group, String category) {
        // Locale.ROOT keeps the matching independent of the device locale, such as Turkish dotted
        // i.
        String value = category.toLowerCase(Locale.ROOT);
        switch (group) {
            case "All": return true;
            case "News": return value.contains("news") || value.contains("current affairs") || value.equals("weather") || value.equals("journalism");
            case "Cartoons": return value.contains("cartoon") || value.contains("animat");
            case "Kids": return value.contains("kids") || value.equals("bedtime stories") || value.equals("family movies");
            case "Music": return value.contains("music") || value.contains("cải lương") || Arrays.asList("hip-hop", "r&b", "lo-fi").contains(value);
            case "Anime": return value.equals("anime");
            case "Sports": return value.contains("sport") || Arrays.asList("football", "basketball", "soccer", "tennis", "cricket", "baseball").contains(value);
            // The "show" substring is broad and also catches values like "talk shows".
            case "Entertainment": return value.contains("entertainment") || value.contains("reality") || value.contains("comedy") || value.contains("show") ||
                Arrays.asList("stand-up", "behind the scenes", "interviews", "creators", "style", "stage performances").contains(value);
            // Excludes the exact value "movie documentaries" so it lands only in its own group,
            // while "documentary film" still matches here.
            case "Movies": return !value.equals("movie documentaries") && (value.contains("movie") || value.contains("film"));
            case "Travel": return value.contains("travel") || value.equals("city walks") || value.equals("adventure");
            case "Food": return value.contains("food") || value.contains("cooking") || value.equals("baking");
            case "Movie Documentaries": return value.equals("movie documentaries");
            default: return false;
        }
    }
}
