// Stand-in for the Google Places GeoDataApi: place suggestions and place details, asked of the backend
// replacement in Google's web-service form (/maps/api/place/autocomplete/json, /maps/api/place/details/json).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class GeoDataApi {
    GeoDataApi() {
    }

    /** The bounds and the filter narrow nothing here: the backend answers from the query alone. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                LatLngBounds bounds, AutocompleteFilter filter) {
        return new PlacesRequest<AutocompletePredictionBuffer>("/maps/api/place/autocomplete/json?input=" + encode(query)) {
            @Override
            AutocompletePredictionBuffer success(Status status, JSONObject json) throws JSONException {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                JSONArray array = json.optJSONArray("predictions");
                for (int i = 0; array != null && i < array.length(); i++) {
                    predictions.add(new AutocompletePrediction(array.getJSONObject(i)));
                }
                return new AutocompletePredictionBuffer(status, predictions);
            }

            @Override
            AutocompletePredictionBuffer failure(Status status) {
                return new AutocompletePredictionBuffer(status, new ArrayList<AutocompletePrediction>());
            }
        };
    }

    /**
     * Takes a single place id, whereas Google's getPlaceById takes several (String...) and answers
     * one Place for each.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String placeId) {
        return new PlacesRequest<PlaceBuffer>("/maps/api/place/details/json?placeid=" + encode(placeId)) {
            @Override
            PlaceBuffer success(Status status, JSONObject json) throws JSONException {
                List<Place> places = new ArrayList<>();
                JSONObject result = json.optJSONObject("result");
                if (result != null) {
                    JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                    places.add(new Place(result.optString("place_id", placeId), result.optString("name"),
                            result.optString("formatted_address"),
                            new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
                }
                return new PlaceBuffer(status, places);
            }

            @Override
            PlaceBuffer failure(Status status) {
                return new PlaceBuffer(status, new ArrayList<Place>());
            }
        };
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
