// Stand-in for the Google Places AutocompletePrediction: one suggestion of the autocomplete service, read
// from Google's JSON (place_id, description, structured_formatting); the matched parts get the given style.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built here as a final class read from autocomplete JSON, whereas Play services declares
 * AutocompletePrediction as an interface.
 */
public final class AutocompletePrediction {
    private final String placeId;
    private final String fullText;
    private final JSONArray fullMatches;
    private final String primaryText;
    private final JSONArray primaryMatches;
    private final String secondaryText;
    private final JSONArray secondaryMatches;

    AutocompletePrediction(JSONObject json) {
        placeId = json.optString("place_id");
        fullText = json.optString("description");
        fullMatches = json.optJSONArray("matched_substrings");
        JSONObject formatting = json.optJSONObject("structured_formatting");
        if (formatting != null) {
            primaryText = formatting.optString("main_text");
            primaryMatches = formatting.optJSONArray("main_text_matched_substrings");
            secondaryText = formatting.optString("secondary_text");
            secondaryMatches = formatting.optJSONArray("secondary_text_matched_substrings");
        } else {
            primaryText = fullText;
            primaryMatches = fullMatches;
            secondaryText = "";
            secondaryMatches = null;
        }
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(fullText, fullMatches, matchStyle);
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, primaryMatches, matchStyle);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondaryText, secondaryMatches, matchStyle);
    }

    private static CharSequence styled(String text, JSONArray matches, CharacterStyle style) {
        if (style == null || matches == null || matches.length() == 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            if (match == null) {
                continue;
            }
            int start = Math.max(0, Math.min(text.length(), match.optInt("offset")));
            int end = Math.min(text.length(), start + Math.max(0, match.optInt("length")));
            if (end > start) {
                spannable.setSpan(CharacterStyle.wrap(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
