// Part of the device stand-in: the phone's geocoder service (android.location.Geocoder), which the host
// (Robolectric) leaves empty; it asks the geocoding web service at Vars.GoogleApiUrl (the backend replacement).
package stubs.device;

import android.location.Address;
import android.location.Geocoder;

import com.dalletix.rider.util.Vars;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers Geocoder lookups by fetching JSON from Vars.GoogleApiUrl and turning each result, up to
 * maxResults, into an Address.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    @Implementation
    protected static boolean isPresent() {
        // Fixed true, whereas Android's isPresent reports whether the device has a geocoder
        // backend.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // No range check here, unlike Android, which throws IllegalArgumentException for a
        // latitude outside -90..90 or a longitude outside -180..180.
        return ask("latlng=" + latitude + "," + longitude, maxResults);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return ask("address=" + URLEncoder.encode(locationName, StandardCharsets.UTF_8), maxResults);
    }

    private static List<Address> ask(String query, int maxResults) throws IOException {
        String text;
        try (InputStream in = new URL(Vars.GoogleApiUrl + "/maps/api/geocode/json?" + query).openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<Address> addresses = new ArrayList<>();
        JsonArray results = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("results");
        for (JsonElement element : results) {
            if (addresses.size() >= maxResults) break;
            JsonObject result = element.getAsJsonObject();
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, result.get("formatted_address").getAsString());
            JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
            address.setLatitude(location.get("lat").getAsDouble());
            address.setLongitude(location.get("lng").getAsDouble());
            for (JsonElement c : result.getAsJsonArray("address_components")) {
                JsonObject component = c.getAsJsonObject();
                String type = component.getAsJsonArray("types").get(0).getAsString();
                String name = component.get("long_name").getAsString();
                switch (type) {
                    case "street_number": address.setSubThoroughfare(name); break;
                    case "route": address.setThoroughfare(name); break;
                    case "locality": address.setLocality(name); break;
                    case "administrative_area_level_1": address.setAdminArea(name); break;
                    case "country": address.setCountryName(name); address.setCountryCode(component.get("short_name").getAsString()); break;
                    case "postal_code": address.setPostalCode(name); break;
                    default: break;
                }
            }
            addresses.add(address);
        }
        return addresses;
    }
}
