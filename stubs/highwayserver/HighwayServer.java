/*
 * Stand-in for the game's Highway server, which is not part of this project: a small HTTP server
 * on this machine that answers what the Highway, DLC and gifting clients ask, keeping its uids and
 * gifts in memory and serving DLC packages from a folder, one sub-folder per package id.
 *
 *   java highwayserver.HighwayServer <gameKey> <port> <packagesFolder>
 */
package highwayserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighwayServer {

    private static final String DLC_PREFIX = "dralatec/dlc/";

    private final String gameKey;
    private final File packagesFolder;
    private final HttpServer http;
    private final PrintStream log;
    private final Map<String, String> uidTypes = new HashMap<String, String>();
    private final Map<String, JSONObject> gifts = new LinkedHashMap<String, JSONObject>();
    private int lastId = 0;

    /** Logs one line for each request it takes to the given stream. */
    public HighwayServer(String gameKey, int port, File packagesFolder, PrintStream log) throws IOException {
        this.gameKey = gameKey;
        this.log = log;
        this.packagesFolder = packagesFolder.getCanonicalFile();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        HighwayServer server = new HighwayServer(args[0], Integer.parseInt(args[1]), new File(args[2]),
                System.out);
        System.out.println("Highway server stand-in on port " + server.getPort() + " for game key "
                + args[0] + ", packages from " + server.packagesFolder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        Object answer;
        try {
            if (path.startsWith("/dlc/download/")) {
                status = download(exchange, path.substring("/dlc/download/".length()));
                log(exchange, path, status, "");
                return;
            }
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(request);
            if (!gameKey.equals(body.optString("gameKey"))) {
                status = path.startsWith("/services/") ? 403 : 401;
                answer = null;
            } else {
                Object[] result = answer(exchange, path, body);
                status = (Integer) result[0];
                answer = result[1];
            }
            log(exchange, path, status, request);
        } catch (JSONException e) {
            status = 400;
            answer = null;
            log(exchange, path, status, e.getMessage());
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** @return the status code and the JSON answer, or null for none */
    private synchronized Object[] answer(HttpExchange exchange, String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/highway/connect":
                return ok(connect(body));
            case "/highway/fastlane":
            case "/highway/imalive":
            case "/highway/stop-duration":
            case "/highway/metadata":
                return ok(new JSONObject());
            case "/services/dlc/files":
                return dlcFiles(exchange, body.getJSONObject("package"));
            case "/services/gifting/send":
                return ok(sendGift(body));
            case "/services/gifting/retrieve":
                return ok(retrieveGifts(body.getJSONArray("providers")));
            case "/services/gifting/delete":
                return gifts.remove(body.getString("giftId")) == null
                        ? new Object[]{404, null} : ok(new JSONObject());
            default:
                return new Object[]{404, null};
        }
    }

    private static Object[] ok(JSONObject answer) {
        return new Object[]{200, answer};
    }

    /**
     * Keeps an old uid that it knows, else makes a device uid. A device uid that connects with
     * socialConnect set gets a new uid of type SOCIAL.
     */
    private JSONObject connect(JSONObject body) throws JSONException {
        String uid = body.optString("uid", null);
        String type = uid == null ? null : uidTypes.get(uid);
        if (type == null || ("DEVICE".equals(type) && body.optBoolean("socialConnect"))) {
            type = type == null ? "DEVICE" : "SOCIAL";
            uid = type.toLowerCase() + "-" + (++lastId);
            uidTypes.put(uid, type);
        }
        return new JSONObject().put("uid", uid).put("uidType", type)
                .put("neededData", new JSONArray().put("device_info"));
    }

    /**
     * Lists under "download" each file of the package that the client lacks or that changed after
     * its lastUpdate, and under "delete" the client's files that the package no longer holds.
     */
    private Object[] dlcFiles(HttpExchange exchange, JSONObject pkg) throws JSONException {
        String id = pkg.getString("id");
        File folder = new File(packagesFolder, id);
        if (id.contains("..") || id.contains("/") || !folder.isDirectory()) {
            return new Object[]{404, null};
        }

        Set<String> clientFiles = new HashSet<String>();
        JSONArray files = pkg.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            clientFiles.add(files.getString(i));
        }
        long clientLastUpdate = pkg.getLong("lastUpdate");

        String host = exchange.getRequestHeaders().getFirst("Host");
        JSONArray download = new JSONArray();
        long lastUpdate = 0;
        List<File> packageFiles = new ArrayList<File>();
        listFiles(folder, packageFiles);
        Set<String> localUrls = new HashSet<String>();
        for (File file : packageFiles) {
            String relative = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            String localUrl = DLC_PREFIX + id + "/" + relative;
            localUrls.add(localUrl);
            lastUpdate = Math.max(lastUpdate, file.lastModified());
            if (!clientFiles.contains(localUrl) || file.lastModified() > clientLastUpdate) {
                download.put(new JSONObject()
                        .put("downloadUrl", "http://" + host + "/dlc/download/" + id + "/" + relative)
                        .put("localUrl", localUrl));
            }
        }

        JSONArray delete = new JSONArray();
        for (String clientFile : clientFiles) {
            if (!localUrls.contains(clientFile)) {
                delete.put(clientFile);
            }
        }
        return ok(new JSONObject().put("download", download).put("delete", delete)
                .put("lastUpdate", lastUpdate));
    }

    private static void listFiles(File folder, List<File> into) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, into);
            } else {
                into.add(child);
            }
        }
    }

    private int download(HttpExchange exchange, String relative) throws IOException {
        File file = new File(packagesFolder, relative).getCanonicalFile();
        if (!file.toPath().startsWith(packagesFolder.toPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return 404;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
        return 200;
    }

    /** Keeps the gift under a new id, from the sender's uid. */
    private JSONObject sendGift(JSONObject body) throws JSONException {
        String giftId = "gift-" + (++lastId);
        gifts.put(giftId, new JSONObject()
                .put("giftId", giftId)
                .put("fromUid", body.getString("uid"))
                .put("toProvider", body.getInt("toProvider"))
                .put("toProfileId", body.getString("toProfileId"))
                .put("payload", body.getJSONObject("payload")));
        return new JSONObject().put("giftId", giftId);
    }

    /** Answers the gifts addressed to any of the providers. */
    private JSONObject retrieveGifts(JSONArray providers) throws JSONException {
        JSONArray pending = new JSONArray();
        for (JSONObject gift : gifts.values()) {
            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.getJSONObject(i);
                if (provider.getInt("toProvider") == gift.getInt("toProvider")
                        && provider.getString("toProfileId").equals(gift.getString("toProfileId"))) {
                    pending.put(gift);
                    break;
                }
            }
        }
        return new JSONObject().put("pendingGifts", pending);
    }

    private void log(HttpExchange exchange, String path, int status, String detail) {
        log.println(exchange.getRequestMethod() + " " + path + " -> " + status + " " + detail);
    }
}
