// The backend replacement: Google's map web services in Google's JSON format, worked out from the
// known addresses and plain geometry (straight-line routes, haversine distances, nearest address),
// plus the generated PNG images (static maps, vehicle and demo pictures).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import stubs.backend.Backend.Call;
import stubs.backend.Backend.Reply;

/**
 * Answers Google's directions, distance matrix, geocoding, autocomplete and place details requests
 * from the store's known addresses, and serves generated PNG map and vehicle pictures. Unlike
 * Google, routes here are straight lines between stops with haversine lengths rather than roads.
 * No handler reads a key parameter, whereas Google rejects a request without a valid key.
 */
final class MapsApi {

    private MapsApi() {
    }

    static void register(final Store store) {
        Backend.route("GET", "/maps/api/directions/json", call -> directions(store, call));
        Backend.route("GET", "/maps/api/distancematrix/json", call -> distanceMatrix(store, call));
        Backend.route("GET", "/maps/api/geocode/json", call -> geocode(store, call));
        Backend.route("GET", "/maps/api/place/autocomplete/json", call -> autocomplete(store, call));
        Backend.route("GET", "/maps/api/place/details/json", call -> details(store, call));
        Backend.route("GET", "/maps/api/staticmap", MapsApi::staticMap);
        for (String name : new String[]{"cover", "vehicle-1", "vehicle-2", "vehicle-photo-1", "vehicle-photo-2",
                "demo-1", "demo-2", "demo-3", "driver-1", "driver-2"}) {
            Backend.route("GET", "/images/" + name + ".png", call -> Reply.png(picture(name)));
        }
    }

    /* ------------------------------------------------------------------ */
    /* Places                                                               */
    /* ------------------------------------------------------------------ */

    /** A known address by place id, full text, or a text it contains. */
    static JsonObject findPlace(Store store, String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String wanted = text.trim().toLowerCase(Locale.US);
        if (wanted.startsWith("place_id:")) {
            wanted = wanted.substring(9);
        }
        for (JsonObject p : store.places) {
            if (wanted.equals(Json.str(p, "place_id")) || wanted.equals(Json.str(p, "formatted_address").toLowerCase(Locale.US))) {
                return p;
            }
        }
        for (JsonObject p : store.places) {
            String address = Json.str(p, "formatted_address").toLowerCase(Locale.US);
            if (address.contains(wanted) || wanted.contains(Json.str(p, "street").toLowerCase(Locale.US))) {
                return p;
            }
        }
        return null;
    }

    static JsonObject nearestPlace(Store store, double lat, double lng) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonObject p : store.places) {
            double d = Geo.meters(lat, lng, Json.num(p, "lat"), Json.num(p, "lng"));
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** "lat,lng" or an address; null when neither. */
    private static double[] point(Store store, String text) {
        double[] p = Geo.parse(text);
        if (p != null) {
            return p;
        }
        JsonObject place = findPlace(store, text);
        return place == null ? null : new double[]{Json.num(place, "lat"), Json.num(place, "lng")};
    }

    private static JsonObject latLng(double lat, double lng) {
        return Json.obj("lat", lat, "lng", lng);
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonArray t = new JsonArray();
        for (String type : types) {
            t.add(type);
        }
        JsonObject c = Json.obj("long_name", longName, "short_name", shortName);
        c.add("types", t);
        return c;
    }

    /** One geocoding result in Google's shape. */
    private static JsonObject geocodeResult(JsonObject place) {
        String street = Json.str(place, "street");
        int space = street.indexOf(' ');
        JsonArray components = new JsonArray();
        components.add(component(street.substring(0, space), street.substring(0, space), "street_number"));
        components.add(component(street.substring(space + 1), street.substring(space + 1), "route"));
        components.add(component(Json.str(place, "city"), Json.str(place, "city"), "locality", "political"));
        components.add(component(Json.str(place, "state"), Json.str(place, "state_code"), "administrative_area_level_1", "political"));
        components.add(component("United States", "US", "country", "political"));
        components.add(component(Json.str(place, "zip"), Json.str(place, "zip"), "postal_code"));
        JsonObject location = latLng(Json.num(place, "lat"), Json.num(place, "lng"));
        JsonObject geometry = Json.obj("location", location, "location_type", "ROOFTOP",
                "viewport", Json.obj("northeast", latLng(Json.num(place, "lat") + 0.0013, Json.num(place, "lng") + 0.0013),
                        "southwest", latLng(Json.num(place, "lat") - 0.0013, Json.num(place, "lng") - 0.0013)));
        JsonArray types = new JsonArray();
        types.add("street_address");
        JsonObject result = Json.obj("formatted_address", Json.str(place, "formatted_address"), "place_id", Json.str(place, "place_id"));
        result.add("address_components", components);
        result.add("geometry", geometry);
        result.add("types", types);
        return result;
    }

    private static Reply results(JsonObject result) {
        JsonArray results = new JsonArray();
        if (result != null) {
            results.add(result);
        }
        JsonObject answer = Json.obj("status", result == null ? "ZERO_RESULTS" : "OK");
        answer.add("results", results);
        return Reply.json(answer);
    }

    private static Reply geocode(Store store, Call call) {
        double[] at = Geo.parse(call.q("latlng"));
        if (at != null) {
            // Reverse geocoding gives only the one nearest known address, with no limit on how far
            // away it is. Google can return several results for a point.
            return results(geocodeResult(nearestPlace(store, at[0], at[1])));
        }
        JsonObject place = findPlace(store, call.q("address"));
        return results(place == null ? null : geocodeResult(place));
    }

    private static Reply autocomplete(Store store, Call call) {
        String input = call.q("input").trim().toLowerCase(Locale.US);
        JsonArray predictions = new JsonArray();
        if (!input.isEmpty()) {
            for (JsonObject p : store.places) {
                String address = Json.str(p, "formatted_address");
                boolean all = true;
                for (String word : input.split("[\\s,]+")) {
                    all &= address.toLowerCase(Locale.US).contains(word);
                }
                if (!all) {
                    continue;
                }
                String secondary = Json.str(p, "city") + ", " + Json.str(p, "state_code") + ", USA";
                JsonObject prediction = Json.obj("description", Json.str(p, "street") + ", " + secondary,
                        "place_id", Json.str(p, "place_id"), "reference", Json.str(p, "place_id"),
                        "structured_formatting", Json.obj("main_text", Json.str(p, "street"), "secondary_text", secondary));
                JsonArray matched = new JsonArray();
                int at = address.toLowerCase(Locale.US).indexOf(input);
                if (at >= 0) {
                    matched.add(Json.obj("offset", at, "length", input.length()));
                }
                prediction.add("matched_substrings", matched);
                JsonArray types = new JsonArray();
                types.add("street_address");
                types.add("geocode");
                prediction.add("types", types);
                predictions.add(prediction);
            }
        }
        JsonObject answer = Json.obj("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        answer.add("predictions", predictions);
        return Reply.json(answer);
    }

    private static Reply details(Store store, Call call) {
        String id = call.q("placeid").isEmpty() ? call.q("place_id") : call.q("placeid");
        JsonObject place = null;
        for (JsonObject p : store.places) {
            if (Json.str(p, "place_id").equals(id)) {
                place = p;
            }
        }
        if (place == null) {
            return Reply.json(Json.obj("status", "NOT_FOUND"));
        }
        JsonObject result = geocodeResult(place);
        Json.put(result, "name", Json.str(place, "street"));
        return Reply.json(Json.obj("status", "OK", "result", result));
    }

    /* ------------------------------------------------------------------ */
    /* Routes and distances                                                 */
    /* ------------------------------------------------------------------ */

    private static JsonObject valueText(String text, double value) {
        return Json.obj("text", text, "value", Math.round(value));
    }

    private static Reply directions(Store store, Call call) {
        List<double[]> stops = new ArrayList<>();
        stops.add(point(store, call.q("origin")));
        if (!call.q("waypoints").isEmpty()) {
            for (String waypoint : call.q("waypoints").split("\\|")) {
                String text = waypoint.replace("via:", "").trim();
                // An "optimize:true" entry is only dropped, so the stops keep the order they were
                // given in. Google reorders them in that case and reports the new order in
                // waypoint_order, which always stays empty here.
                if (!text.startsWith("optimize:")) {
                    stops.add(point(store, text));
                }
            }
        }
        stops.add(point(store, call.q("destination")));
        JsonArray routes = new JsonArray();
        if (stops.contains(null)) {
            JsonObject answer = Json.obj("status", "NOT_FOUND");
            answer.add("routes", routes);
            return Reply.json(answer);
        }

        JsonArray legs = new JsonArray();
        List<double[]> overview = new ArrayList<>();
        double north = -90;
        double south = 90;
        double east = -180;
        double west = 180;
        for (int i = 0; i + 1 < stops.size(); i++) {
            double[] a = stops.get(i);
            double[] b = stops.get(i + 1);
            double meters = Geo.meters(a[0], a[1], b[0], b[1]);
            long seconds = Geo.seconds(meters);
            List<double[]> line = Geo.line(a, b);
            overview.addAll(i == 0 ? line : line.subList(1, line.size()));
            // Each leg has a single straight step with a fixed instruction, whereas Google gives
            // turn-by-turn steps along roads.
            JsonObject step = Json.obj("distance", valueText(Geo.distanceText(meters), meters),
                    "duration", valueText(Geo.durationText(seconds), seconds),
                    "start_location", latLng(a[0], a[1]), "end_location", latLng(b[0], b[1]),
                    "polyline", Json.obj("points", Geo.encode(line)),
                    "html_instructions", "Head straight to the next stop", "travel_mode", "DRIVING");
            JsonArray steps = new JsonArray();
            steps.add(step);
            JsonObject leg = Json.obj("distance", valueText(Geo.distanceText(meters), meters),
                    "duration", valueText(Geo.durationText(seconds), seconds),
                    "start_address", Json.str(nearestPlace(store, a[0], a[1]), "formatted_address"),
                    "end_address", Json.str(nearestPlace(store, b[0], b[1]), "formatted_address"),
                    "start_location", latLng(a[0], a[1]), "end_location", latLng(b[0], b[1]));
            leg.add("steps", steps);
            legs.add(leg);
            for (double[] p : new double[][]{a, b}) {
                north = Math.max(north, p[0]);
                south = Math.min(south, p[0]);
                east = Math.max(east, p[1]);
                west = Math.min(west, p[1]);
            }
        }
        JsonObject route = Json.obj("summary", "Straight line",
                "bounds", Json.obj("northeast", latLng(north, east), "southwest", latLng(south, west)),
                "overview_polyline", Json.obj("points", Geo.encode(overview)), "copyrights", "Map data: backend replacement");
        route.add("legs", legs);
        route.add("warnings", new JsonArray());
        route.add("waypoint_order", new JsonArray());
        routes.add(route);
        JsonObject answer = Json.obj("status", "OK");
        answer.add("routes", routes);
        return Reply.json(answer);
    }

    private static Reply distanceMatrix(Store store, Call call) {
        String[] origins = call.q("origins").split("\\|");
        String[] destinations = call.q("destinations").split("\\|");
        JsonArray originAddresses = new JsonArray();
        JsonArray destinationAddresses = new JsonArray();
        JsonArray rows = new JsonArray();
        for (String o : origins) {
            double[] a = point(store, o);
            originAddresses.add(a == null ? "" : Json.str(nearestPlace(store, a[0], a[1]), "formatted_address"));
            JsonArray elements = new JsonArray();
            for (String d : destinations) {
                double[] b = point(store, d);
                if (a == null || b == null) {
                    elements.add(Json.obj("status", "NOT_FOUND"));
                    continue;
                }
                double meters = Geo.meters(a[0], a[1], b[0], b[1]);
                long seconds = Geo.seconds(meters);
                elements.add(Json.obj("status", "OK", "distance", valueText(Geo.distanceText(meters), meters),
                        "duration", valueText(Geo.durationText(seconds), seconds)));
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        for (String d : destinations) {
            double[] b = point(store, d);
            destinationAddresses.add(b == null ? "" : Json.str(nearestPlace(store, b[0], b[1]), "formatted_address"));
        }
        JsonObject answer = Json.obj("status", "OK");
        answer.add("origin_addresses", originAddresses);
        answer.add("destination_addresses", destinationAddresses);
        answer.add("rows", rows);
        return Reply.json(answer);
    }

    /* ------------------------------------------------------------------ */
    /* Pictures                                                             */
    /* ------------------------------------------------------------------ */

    /**
     * A map picture: markers and path projected in Web Mercator around their centre at the asked
     * zoom, on a plain grid.
     */
    private static Reply staticMap(Call call) throws IOException {
        int width = 600;
        int height = 300;
        String[] size = call.q("size").split("x");
        if (size.length == 2) {
            width = (int) Math.max(1, Math.min(640, Json.toLong(size[0])));
            height = (int) Math.max(1, Math.min(640, Json.toLong(size[1])));
        }
        // With no zoom the map uses 13, whereas Google picks a zoom that fits the markers and
        // path.
        double zoom = call.q("zoom").isEmpty() ? 13 : Json.toDouble(call.q("zoom"));
        List<double[]> markers = new ArrayList<>();
        List<Color> colors = new ArrayList<>();
        for (String marker : call.qAll("markers")) {
            Color color = Color.RED;
            for (String part : marker.split("\\|")) {
                if (part.startsWith("color:")) {
                    // Only blue and green are recognised. Any other colour, including the other
                    // named and hex colours Google accepts, is drawn red.
                    color = "blue".equals(part.substring(6)) ? Color.BLUE : "green".equals(part.substring(6)) ? new Color(0, 150, 0) : Color.RED;
                } else if (Geo.parse(part) != null) {
                    markers.add(Geo.parse(part));
                    colors.add(color);
                }
            }
        }
        List<double[]> path = new ArrayList<>();
        // Path parts that are not "lat,lng", such as Google's color: and weight: styles, are
        // ignored. The path is always drawn blue and 4 px wide.
        for (String part : call.q("path").split("\\|")) {
            if (Geo.parse(part) != null) {
                path.add(Geo.parse(part));
            }
        }
        List<double[]> all = new ArrayList<>(markers);
        all.addAll(path);
        double[] center = Geo.parse(call.q("center"));
        if (center == null) {
            center = new double[]{0, 0};
            for (double[] p : all) {
                center[0] += p[0] / all.size();
                center[1] += p[1] / all.size();
            }
        }
        double scale = 256 * Math.pow(2, zoom);
        double cx = mercatorX(center[1]) * scale;
        double cy = mercatorY(center[0]) * scale;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(236, 232, 224));
        // The picture is a plain background with a 64 px white grid that moves with the projected
        // centre, not Google's map imagery.
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(255, 255, 255));
        for (int x = (int) (-cx % 64 + 64) % 64; x < width; x += 64) {
            g.drawLine(x, 0, x, height);
        }
        for (int y = (int) (-cy % 64 + 64) % 64; y < height; y += 64) {
            g.drawLine(0, y, width, y);
        }
        g.setColor(new Color(66, 133, 244));
        g.setStroke(new BasicStroke(4));
        for (int i = 0; i + 1 < path.size(); i++) {
            g.drawLine(px(path.get(i), scale, cx, width), py(path.get(i), scale, cy, height),
                    px(path.get(i + 1), scale, cx, width), py(path.get(i + 1), scale, cy, height));
        }
        for (int i = 0; i < markers.size(); i++) {
            int x = px(markers.get(i), scale, cx, width);
            int y = py(markers.get(i), scale, cy, height);
            g.setColor(colors.get(i));
            g.fillOval(x - 8, y - 20, 16, 16);
            g.fillPolygon(new int[]{x - 6, x + 6, x}, new int[]{y - 10, y - 10, y}, 3);
        }
        g.dispose();
        return Reply.png(png(image));
    }

    private static double mercatorX(double lng) {
        return (lng + 180) / 360;
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static int px(double[] p, double scale, double cx, int width) {
        return (int) Math.round(mercatorX(p[1]) * scale - cx + width / 2.0);
    }

    private static int py(double[] p, double scale, double cy, int height) {
        return (int) Math.round(mercatorY(p[0]) * scale - cy + height / 2.0);
    }

    /** A 240x160 picture in a colour of its own name, with a vehicle-like outline. */
    static byte[] picture(String name) throws IOException {
        int hash = name.hashCode();
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(120 + (hash & 0x7f), 120 + ((hash >> 8) & 0x7f), 120 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, 240, 160);
        g.setColor(Color.WHITE);
        g.fillRoundRect(40, 55, 160, 55, 16, 16);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(60, 98, 30, 30);
        g.fillOval(150, 98, 30, 30);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
