// Stand-in for the telecardiology server, which can't be had here: a small HTTP server on
// 127.0.0.1 that answers the requests the app makes (customDialogs.TelecardiologyDialog,
// views.ECGsListFragment.JSONSendEevmTask). It keeps its own registry of study locations and
// stores the studies it receives in a folder it is given.
package com.cydadex.electrosmart.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TelecardiologyServerStandIn {

    private static final Pattern LOCATION_PATH = Pattern.compile("/api/lugares_estudio/([^/]+)/?");
    private static final Pattern DECODE_PATH = Pattern.compile("/api/decode/?");

    private final File mStorageDir;
    private final Map<String, JsonObject> mLocations = new LinkedHashMap<>();
    private HttpServer mServer;
    private volatile String mRefusal;

    /** Studies received are kept under storageDir, at the paths their links name. */
    public TelecardiologyServerStandIn(File storageDir) {
        mStorageDir = storageDir;
    }

    /** Listens on a free port of 127.0.0.1. Returns this. */
    public synchronized TelecardiologyServerStandIn start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
        return this;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The address to type in Settings, e.g. http://127.0.0.1:40123/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Registers a study location under its 14-character id and returns its primary key. */
    public synchronized int addLocation(String id, String description, String address,
                                        String ftpFolder) {
        int pk = mLocations.size() + 1;
        JsonObject location = new JsonObject();
        location.addProperty("pk_lugar_estudio", pk);
        location.addProperty("le_descripcion", description);
        location.addProperty("le_direccion", address);
        location.addProperty("LE_CARPETA_FTP", ftpFolder);
        mLocations.put(id, location);
        return pk;
    }

    /** While set, uploads are refused with this resultInfo; null accepts them again. */
    public void refuseUploads(String resultInfo) {
        mRefusal = resultInfo;
    }

    private void route(HttpExchange exchange) throws IOException {
        // The request target as sent: a URI would read "//api/..." as a host. The app joins the
        // base URL and "/api/..." itself, so a doubled slash is one.
        String target = exchange.getRequestURI().toString();
        String path = target.split("\\?", 2)[0].replaceFirst("^[a-z]+://[^/]*", "")
                .replaceAll("/+", "/");
        String method = exchange.getRequestMethod();
        Matcher location = LOCATION_PATH.matcher(path);
        if (path.equals("/") && method.equals("GET")) {
            byte[] body = "Telecardiology server".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else if (location.matches() && method.equals("GET")) {
            answer(exchange, lookUp(location.group(1), key(exchange)));
        } else if (DECODE_PATH.matcher(path).matches() && method.equals("POST")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            answer(exchange, decode(key(exchange), new String(body, StandardCharsets.UTF_8)));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private synchronized JsonObject lookUp(String id, String key) {
        JsonObject answer = new JsonObject();
        JsonArray result = new JsonArray();
        JsonObject location = mLocations.get(id);
        if (!md5(id).equals(key)) {
            answer.addProperty("errorCode", 1);
            answer.addProperty("resultInfo", "Invalid key");
        } else if (location == null) {
            answer.addProperty("errorCode", 2);
            answer.addProperty("resultInfo", "Unknown study location");
        } else {
            answer.addProperty("errorCode", 0);
            result.add(location);
        }
        answer.add("result", result);
        return answer;
    }

    private JsonObject decode(String key, String body) {
        if (!isLocationKey(key)) {
            return error("1", "Invalid key");
        }
        if (mRefusal != null) {
            return error("3", mRefusal);
        }
        byte[] eevm, pdf;
        String eevmLink, pdfLink;
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            eevmLink = field(request, "es_link_ftp_estudio");
            pdfLink = field(request, "es_link_imagen");
            // Base64 with line breaks every 76 characters.
            eevm = Base64.getMimeDecoder().decode(field(request, "data"));
            byte[] pdfZip = Base64.getMimeDecoder().decode(field(request, "data2"));
            if (!isZip(eevm) || !isZip(pdfZip)) {
                return error("2", "The files are not zips");
            }
            pdf = pdfFromZip(pdfZip);
        } catch (RuntimeException | IOException e) {
            return error("2", "Bad request: " + e.getMessage());
        }
        if (pdf == null) {
            return error("2", "The report zip holds no PDF");
        }
        try {
            write(new File(mStorageDir, eevmLink), eevm);
            write(new File(mStorageDir, pdfLink + ".pdf"), pdf);
        } catch (IOException e) {
            return error("4", "The study could not be stored");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", "0");
        answer.addProperty("resultInfo", "Study received");
        return answer;
    }

    private static String field(JsonObject request, String name) {
        JsonElement value = request.get(name);
        if (value == null || value.isJsonNull()) {
            throw new IllegalArgumentException("no " + name);
        }
        return value.getAsString();
    }

    private synchronized boolean isLocationKey(String key) {
        for (String id : mLocations.keySet()) {
            if (md5(id).equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isZip(byte[] data) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        return zip.getNextEntry() != null;
    }

    private static byte[] pdfFromZip(byte[] data) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            byte[] content = zip.readAllBytes();
            if (entry.getName().toLowerCase().endsWith(".pdf")
                    && new String(content, 0, Math.min(5, content.length),
                    StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                return content;
            }
        }
        return null;
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static JsonObject error(String code, String info) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("resultInfo", info);
        return answer;
    }

    private static void answer(HttpExchange exchange, JsonElement json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String key(HttpExchange exchange) {
        String[] target = exchange.getRequestURI().toString().split("\\?", 2);
        if (target.length > 1) {
            for (String pair : target[1].split("&")) {
                if (pair.startsWith("key=")) {
                    return URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    /** The MD5 of the text as 32 lower-case hex digits. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
