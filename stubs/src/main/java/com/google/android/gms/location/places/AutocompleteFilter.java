// Stand-in for the Google Places AutocompleteFilter: only passed (as null) to getAutocompletePredictions.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
