// The backend replacement: the geometry behind its answers (great-circle distance, straight-line
// routes, Google's encoded polyline format, drive time at a fixed average speed).
package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Geo {

    private static final double EARTH_RADIUS_M = 6371008.8;
    /** Average driving speed of the straight-line routes: 40 km/h. */
    static final double SPEED_M_PER_S = 40000.0 / 3600.0;
    static final double METERS_PER_MILE = 1609.344;

    private Geo() {
    }

    /** Haversine distance in metres. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static long seconds(double meters) {
        return Math.round(meters / SPEED_M_PER_S);
    }

    /** Google's text forms: "3.4 mi" / "850 ft", "12 mins" / "1 hour 5 mins". */
    static String distanceText(double meters) {
        double miles = meters / METERS_PER_MILE;
        if (miles < 0.1) {
            return Math.round(meters * 3.28084) + " ft";
        }
        return String.format(Locale.US, "%.1f mi", miles);
    }

    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " min" : " mins");
        }
        long hours = minutes / 60;
        long rest = minutes % 60;
        return hours + (hours == 1 ? " hour" : " hours") + (rest == 0 ? "" : " " + rest + (rest == 1 ? " min" : " mins"));
    }

    /** Points along the straight line from a to b, about one every 200 m (both ends included). */
    static List<double[]> line(double[] a, double[] b) {
        int parts = (int) Math.max(1, Math.min(50, Math.ceil(meters(a[0], a[1], b[0], b[1]) / 200.0)));
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= parts; i++) {
            double t = (double) i / parts;
            points.add(new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
        }
        return points;
    }

    /** Google's encoded polyline algorithm (5 decimal places). */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** Distance in metres from point p to the segment a-b (flat projection around the segment). */
    static double toSegment(double[] p, double[] a, double[] b) {
        double k = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        double ax = a[1] * k;
        double bx = b[1] * k;
        double px = p[1] * k;
        double dx = bx - ax;
        double dy = b[0] - a[0];
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((px - ax) * dx + (p[0] - a[0]) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        double lat = a[0] + t * dy;
        double lng = (ax + t * dx) / k;
        return meters(p[0], p[1], lat, lng);
    }

    /** "25.77,-80.19" as {lat, lng}; null when the text is not a coordinate pair. */
    static double[] parse(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
