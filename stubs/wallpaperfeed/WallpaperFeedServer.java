// Stand-in for the wallpaper feed (a Picasa web album, gone): a small local server answering WallpaperFetcher.
package wallpaperfeed;

/*
 * Serves its own image files (images/<number>.png next to this file) in the album feed's JSON shape
 * that WallpaperFetcher reads with Gson:
 *   GET /feed            -> {"feed":{"entry":[{"id":{"$t":".../photoid/<number>?alt=json"},
 *                            "content":{"src":"http://127.0.0.1:<port>/images/<number>.png","type":"image/png"}}, ...]}}
 *   GET /images/<file>   -> the image; an unknown file -> 404.
 * Start:  java stubs/wallpaperfeed/WallpaperFeedServer.java [port, default 8766] [image folder]
 * and run the app with the system property wallpaper.feed.url=http://127.0.0.1:<port>/feed.
 * It listens on 127.0.0.1 only. Uses JDK classes only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class WallpaperFeedServer {

    public static final File DEFAULT_IMAGES = new File("stubs/wallpaperfeed/images");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        HttpServer server = start(port, args.length > 1 ? new File(args[1]) : DEFAULT_IMAGES);
        System.out.println("Wallpaper feed on http://127.0.0.1:" + server.getAddress().getPort() + "/feed");
    }

    /** Starts the server on 127.0.0.1:port (0: a free port); stop it with server.stop(0). */
    public static HttpServer start(int port, final File images) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed", exchange -> {
            String[] names = images.list((dir, name) -> name.matches("\\d+\\.png"));
            Arrays.sort(names == null ? new String[0] : names);
            // Each entry carries only an id and a content source, far fewer fields than a Picasa
            // album feed entry has.
            StringBuilder json = new StringBuilder("{\"feed\":{\"entry\":[");
            for (int i = 0; names != null && i < names.length; i++) {
                String number = names[i].substring(0, names[i].indexOf('.'));
                json.append(i > 0 ? "," : "").append("{\"id\":{\"$t\":\"").append(base).append("/photoid/").append(number)
                        .append("?alt=json\"},\"content\":{\"src\":\"").append(base).append("/images/").append(names[i])
                        .append("\",\"type\":\"image/png\"}}");
            }
            send(exchange, 200, "application/json; charset=utf-8", json.append("]}}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", exchange -> {
            File file = new File(images, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
