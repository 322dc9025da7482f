// Stand-in for the Yahoo weather service (gone): a small local server answering the YWeatherGetter4a stand-in.
package weatherserver;

/*
 * Serves the format described at the top of zh.wang.android.apis.yweathergetter4a.YahooWeather
 * from its own data file (places.csv next to this file: city;region;country;lat;lon;temp;code;text):
 *   GET /weather?q=Paris  or  ?q=Paris, France   -> the place of that city (and region/country)
 *   GET /weather?lat=48.9&lon=2.4                 -> the place nearest to that point
 *   no matching place -> 404; a query with neither -> 400.
 * Start:  java stubs/weatherserver/WeatherServer.java [port, default 8765] [data file]
 * It listens on 127.0.0.1 only. Uses JDK classes only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

    public static final Path DEFAULT_DATA = Paths.get("stubs", "weatherserver", "places.csv");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port, args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA);
        System.out.println("Weather server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1:port (0: a free port); stop it with server.stop(0). */
    public static HttpServer start(int port, Path data) throws IOException {
        final List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                places.add(line.split(";", -1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/weather", exchange -> answer(exchange, places));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> places) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String[] place;
        try {
            if (query.containsKey("q")) {
                place = byName(places, query.get("q"));
            } else if (query.containsKey("lat") && query.containsKey("lon")) {
                place = nearest(places, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            } else {
                send(exchange, 400, "{\"error\":\"q or lat and lon needed\"}");
                return;
            }
        } catch (NumberFormatException e) {
            send(exchange, 400, "{\"error\":\"bad lat or lon\"}");
            return;
        }
        if (place == null) {
            send(exchange, 404, "{\"error\":\"no such place\"}");
            return;
        }
        // Only the current conditions of one place are sent; the Yahoo service also gave forecast
        // days, wind, atmosphere and astronomy.
        send(exchange, 200, "{\"city\":\"" + place[0] + "\",\"region\":\"" + place[1] + "\",\"country\":\"" + place[2]
                + "\",\"text\":\"" + place[7] + "\",\"temp\":" + place[5] + ",\"code\":" + place[6] + "}");
    }

    /** "City" or "City, Region", "City, Country", "City, Region, Country"; case is ignored. */
    private static String[] byName(List<String[]> places, String name) {
        String[] parts = name.split(",");
        for (String[] place : places) {
            boolean match = parts[0].trim().equalsIgnoreCase(place[0]);
            for (int i = 1; match && i < parts.length; i++) {
                String part = parts[i].trim();
                match = part.equalsIgnoreCase(place[1]) || part.equalsIgnoreCase(place[2]);
            }
            if (match) {
                return place;
            }
        }
        return null;
    }

    /** The place with the shortest great-circle distance to the point. */
    private static String[] nearest(List<String[]> places, double lat, double lon) {
        String[] best = null;
        double bestAngle = Double.MAX_VALUE;
        for (String[] place : places) {
            double pLat = Math.toRadians(Double.parseDouble(place[3]));
            double pLon = Math.toRadians(Double.parseDouble(place[4]));
            double qLat = Math.toRadians(lat);
            double cos = Math.sin(pLat) * Math.sin(qLat) + Math.cos(pLat) * Math.cos(qLat) * Math.cos(pLon - Math.toRadians(lon));
            double angle = Math.acos(Math.max(-1, Math.min(1, cos)));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = place;
            }
        }
        return best;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
