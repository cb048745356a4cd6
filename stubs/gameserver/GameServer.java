/*
 * Stand-in for the game's in-house server, which settings, stats, conversion, advertising id and
 * purchase validation talk to. It listens on this machine and answers each path with what the
 * code reads: the settings JSON of the file that -Dgi.server.settings names (default
 * stubs/gameserver/settings.json) with the server time added, accepted stats batches, saved
 * conversion and advertising id, a purchase validation that always answers unpaid ("FAIL"), and
 * the ads: in-house bids and the video of an offer from the file that -Dgi.server.ads names
 * (default stubs/gameserver/ads.json), whose video file and end card folder (zipped when asked
 * for) lie beside it, the ad networks' prices from the same file, and confirmed impressions. It
 * also stands in for the Audience Network's bid server (placementbid.ortb): an OpenRTB request with
 * a bidder token gets one bid at the file's "fb" price, whose markup names the request's placement
 * and token, and whose win and loss notices come back to fb_win and fb_loss.
 * Answers read with decoding are sent in the server's Base64 form. It records and prints every
 * request it receives.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Recorder;

public final class GameServer {
    private final HttpServer server;
    private final Recorder received = new Recorder("game server");
    private volatile String settings;
    private final Path ads;

    private GameServer(HttpServer server, String settings, Path ads) {
        this.server = server;
        this.settings = settings;
        this.ads = ads;
    }

    /** Starts a server on a free port of the loopback address. */
    public static GameServer start() throws IOException {
        String file = System.getProperty("gi.server.settings", "stubs/gameserver/settings.json");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        GameServer gameServer = new GameServer(http, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8),
                Paths.get(System.getProperty("gi.server.ads", "stubs/gameserver/ads.json")));
        http.createContext("/", gameServer::handle);
        http.start();
        return gameServer;
    }

    /** The base URL, to be given as -Dgi.server or to GIServices.SetServer. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/v5/";
    }

    /** Replaces the settings answer, for example with one the SDK cannot parse. */
    public void setSettings(String settings) {
        this.settings = settings;
    }

    /** Every request received, as "path key=value ...", oldest first. */
    public List<String> received() {
        return received.lines();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.contains("/files/")) {
            sendFile(exchange, name);
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        boolean bid = name.equals("placementbid.ortb");
        if (name.equals("stats") || bid) {
            params.clear();
        } else {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        params.remove("key");
        String answer;
        boolean encoded = !bid && !name.startsWith("fb_");
        try {
            switch (name) {
                case "config":
                    answer = settingsAnswer();
                    break;
                case "conversion":
                case "advid":
                    answer = new JSONObject().put("result", "ok").toString();
                    break;
                case "purchase":
                    answer = new JSONObject().put("status", "FAIL").toString();
                    break;
                case "internal":
                    JSONArray bids = adsData().getJSONArray("bids");
                    for (int i = 0; i < bids.length(); i++) {
                        bids.getJSONObject(i).put("req_id", UUID.randomUUID().toString());
                    }
                    answer = new JSONObject().put("id", UUID.randomUUID().toString()).put("bids", bids).toString();
                    break;
                case "get_video":
                    JSONObject video = adsData().getJSONObject("video");
                    String files = url() + "files/";
                    answer = video.put("video", files + video.getString("video")).put("final", files + video.getString("final") + ".zip").toString();
                    break;
                case "external":
                    double ecpm = adsData().getJSONObject("external").getDouble(params.get("provider"));
                    answer = new JSONObject().put("ecpm", ecpm).put("req_id", UUID.randomUUID().toString()).toString();
                    break;
                case "placementbid.ortb":
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
                    params.put("tagid", imp.getString("tagid"));
                    params.put("buyeruid", request.getJSONObject("user").getString("buyeruid"));
                    params.put("publisher", request.getJSONObject("app").getJSONObject("publisher").getString("id"));
                    if (params.get("buyeruid").isEmpty()) {
                        throw new JSONException("no bidder token");
                    }
                    String bidId = UUID.randomUUID().toString();
                    JSONObject fbBid = new JSONObject().put("id", bidId).put("impid", imp.getString("id"))
                            .put("price", adsData().getJSONObject("external").getDouble("fb"))
                            .put("nurl", url() + "fb_win?bid=" + bidId)
                            .put("lurl", url() + "fb_loss?bid=" + bidId + "&reason=${AUCTION_LOSS}")
                            .put("adm", new JSONObject().put("placement_id", params.get("tagid")).put("bid_id", bidId)
                                    .put("buyeruid", params.get("buyeruid")).toString());
                    answer = new JSONObject().put("id", request.getString("id"))
                            .put("seatbid", new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(fbBid)))).toString();
                    break;
                case "fb_win":
                case "fb_loss":
                case "impression":
                    answer = new JSONObject().put("result", "ok").toString();
                    break;
                case "stats":
                    JSONArray batch = new JSONArray(new String(body, StandardCharsets.UTF_8));
                    for (int i = 0; i < batch.length(); i++) {
                        record("stats " + batch.get(i));
                    }
                    answer = new JSONObject().put("accepted", batch.length()).toString();
                    encoded = false;
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (JSONException e) {
            record(name + " bad request: " + e.getMessage());
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (!name.equals("stats")) {
            record(name + " " + params);
        }
        byte[] out = (encoded ? Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)) : answer)
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject adsData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(ads), StandardCharsets.UTF_8));
    }

    /** A file beside the ads file; NAME.zip is the folder NAME zipped. */
    private void sendFile(HttpExchange exchange, String name) throws IOException {
        Path file = ads.resolveSibling(name);
        byte[] out;
        if (Files.isRegularFile(file)) {
            out = Files.readAllBytes(file);
        } else if (name.endsWith(".zip") && Files.isDirectory(ads.resolveSibling(name.substring(0, name.length() - 4)))) {
            Path folder = ads.resolveSibling(name.substring(0, name.length() - 4));
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped); Stream<Path> entries = Files.list(folder)) {
                for (Path entry : (Iterable<Path>) entries.sorted()::iterator) {
                    zip.putNextEntry(new ZipEntry(entry.getFileName().toString()));
                    zip.write(Files.readAllBytes(entry));
                    zip.closeEntry();
                }
            }
            out = zipped.toByteArray();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        record("file " + name);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String settingsAnswer() {
        try {
            return new JSONObject(settings).put("time", System.currentTimeMillis() / 1000L).toString();
        } catch (Exception e) {
            return settings;
        }
    }

    private void record(String line) {
        received.record(line);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
