// Stand-in of the outside web APIs of the map screens, for runs and tests, on OutsideServer (http
// on 80, https on 443): Google Places autocomplete and Geocoding (places given at its start),
// OpenWeatherMap forecast and current weather (the data of the given point nearest to the one
// asked) and the IGN WMTS tiles (one image per layer). It answers only from what it was given.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapWebApis {

    public static final String PLACES_HOST = "maps.googleapis.com";
    public static final String GEOCODING_HOST = "maps.google.com";
    public static final String WEATHER_HOST = "api.openweathermap.org";
    public static final String IGN_HOST = "wxs.ign.fr";

    private static final String JSON = "application/json; charset=utf-8";

    private final OutsideServer http;
    private final OutsideServer https;
    private final List<Map<String, Object>> places = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> weathers = new ArrayList<Map<String, Object>>();
    private final Map<String, byte[]> tiles = new HashMap<String, byte[]>();

    private MapWebApis(OutsideServer http, OutsideServer https) {
        this.http = http;
        this.https = https;
        https.answer(PLACES_HOST, "/maps/api/place/autocomplete/json", JSON, this::autocomplete);
        https.answer(GEOCODING_HOST, "/maps/api/geocode/json", JSON, this::geocode);
        http.answer(WEATHER_HOST, "/data/2.5/forecast", JSON, query -> weather(query, "forecast"));
        http.answer(WEATHER_HOST, "/data/2.5/weather", JSON, query -> weather(query, "current"));
    }

    /** Starts on ports 80 and 443; https shows the certificate of the PKCS12 key store. */
    public static MapWebApis start(File keyStore, String password) throws IOException {
        OutsideServer http = OutsideServer.start(80);
        try {
            return new MapWebApis(http, OutsideServer.startHttps(443, keyStore, password));
        } catch (IOException e) {
            http.stop();
            throw e;
        }
    }

    public void stop() {
        http.stop();
        https.stop();
    }

    /** A place that autocomplete suggests and geocoding resolves, both ways. */
    public synchronized void addPlace(String description, double lat, double lng) {
        Map<String, Object> place = new LinkedHashMap<String, Object>();
        place.put("description", description);
        place.put("lat", lat);
        place.put("lng", lng);
        places.add(place);
    }

    /**
     * The weather at a point: forecast is OpenWeatherMap's "list" of 3-hour slots, current its
     * current weather object (with "wind").
     */
    public synchronized void addWeather(double lat, double lng, List<Object> forecast, Map<String, Object> current) {
        Map<String, Object> weather = new LinkedHashMap<String, Object>();
        weather.put("lat", lat);
        weather.put("lng", lng);
        weather.put("forecast", forecast);
        weather.put("current", current);
        weathers.add(weather);
    }

    /** The image that every tile of the IGN layer shows, for the API key the app's URLs hold. */
    public synchronized void addTile(String apiKey, String layer, String contentType, byte[] image) {
        tiles.put(layer, image);
        http.answer(IGN_HOST, "/" + apiKey + "/geoportail/wmts", contentType, this::tile);
    }

    /** Places whose description holds the input, as Places autocomplete predictions. */
    private synchronized byte[] autocomplete(Map<String, String> query) {
        // A missing or empty input gives ZERO_RESULTS here, unlike Google, which answers
        // INVALID_REQUEST; the key is never checked.
        String input = query.get("input") == null ? "" : query.get("input").toLowerCase();
        List<Object> predictions = new ArrayList<Object>();
        for (Map<String, Object> place : places) {
            String description = (String) place.get("description");
            if (!input.isEmpty() && description.toLowerCase().contains(input)) {
                Map<String, Object> prediction = new LinkedHashMap<String, Object>();
                prediction.put("description", description);
                prediction.put("id", Integer.toString(places.indexOf(place) + 1));
                prediction.put("reference", "place-" + (places.indexOf(place) + 1));
                predictions.add(prediction);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("predictions", predictions);
        answer.put("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
        return json(answer);
    }

    /** address: the places whose description holds it; latlng: the nearest place. */
    private synchronized byte[] geocode(Map<String, String> query) {
        List<Object> results = new ArrayList<Object>();
        if (query.get("latlng") != null) {
            String[] point = query.get("latlng").split(",");
            // Only the single nearest place comes back, however far away it is, whereas Google's
            // reverse geocoding lists several results.
            Map<String, Object> place = nearest(places, Double.parseDouble(point[0]), Double.parseDouble(point[1]));
            if (place != null) {
                results.add(result(place));
            }
        } else {
            // With neither address nor latlng this gives ZERO_RESULTS, whereas Google answers
            // INVALID_REQUEST.
            String address = query.get("address") == null ? "" : query.get("address").toLowerCase();
            for (Map<String, Object> place : places) {
                if (!address.isEmpty() && ((String) place.get("description")).toLowerCase().contains(address)) {
                    results.add(result(place));
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("results", results);
        answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return json(answer);
    }

    private static Map<String, Object> result(Map<String, Object> place) {
        Map<String, Object> location = new LinkedHashMap<String, Object>();
        location.put("lat", place.get("lat"));
        location.put("lng", place.get("lng"));
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("formatted_address", place.get("description"));
        result.put("geometry", Collections.singletonMap("location", location));
        return result;
    }

    /** The forecast ("list") or the current weather of the given point nearest to lat/lon. */
    private synchronized byte[] weather(Map<String, String> query, String kind) {
        // appid, units and cnt are ignored, unlike OpenWeatherMap, which checks the key, converts
        // units and limits the forecast to cnt slots.
        Map<String, Object> weather = nearest(weathers, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        if (weather == null || weather.get(kind) == null) {
            return null;
        }
        if (kind.equals("current")) {
            return json(weather.get(kind));
        }
        List<?> list = (List<?>) weather.get(kind);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("cod", "200");
        answer.put("cnt", list.size());
        answer.put("list", list);
        return json(answer);
    }

    private synchronized byte[] tile(Map<String, String> query) {
        return tiles.get(query.get("LAYER"));
    }

    private static Map<String, Object> nearest(List<Map<String, Object>> points, double lat, double lng) {
        Map<String, Object> best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map<String, Object> point : points) {
            double dLat = number(point.get("lat")) - lat;
            double dLng = number(point.get("lng")) - lng;
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                best = point;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static double number(Object value) {
        return ((Number) value).doubleValue();
    }

    private static byte[] json(Object value) {
        return Json.write(value).getBytes(StandardCharsets.UTF_8);
    }
}
