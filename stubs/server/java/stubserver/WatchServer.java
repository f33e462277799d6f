/*
 * Stands in for the watch service's server, which cannot be had: a small HTTP server that does
 * the server's part of every call the app's SWHttpApi and FileApi make, computed from the data it
 * holds. It starts from a JSON seed (stubs/server/seed.json) and keeps what the app changes, in
 * memory, while it runs.
 *
 * Protocol: POST /api/<call> with a JSON body (uploads: the file's bytes, parameters in the
 * query); the answer is {"code": "0" or an error code, "message": ..., "data": ...}. Calls other
 * than login, register, password reset and update check need "Authorization: Bearer <token>"
 * (else code "40102"). GET /files/<name> serves the seed's and the uploaded files.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * One instance serves every request through handle. All of its state lives in the fields below:
 * JSON trees taken from the seed, changed in place by the calls, and never written back to disk.
 * API calls run one at a time while holding the instance's lock, so each call sees and leaves a
 * consistent picture of members, watches and messages.
 */
public class WatchServer implements HttpHandler {

    /**
     * Pictures of a day given at once; the rest come through "more".
     */
    private static final int DAY_PAGE = 6;
    private static final long MINUTE = 60000L;
    /**
     * 24 * 60 * 60000 = 86,400,000 ms. systemList uses it to turn a number of days into a time
     * window.
     */
    private static final long DAY = 24 * 60 * MINUTE;

    private final HttpServer server;
    private final Gson gson = new Gson();
    /**
     * The single instant that every relative seed time is measured from. Times are fixed at load
     * and do not move while the server runs.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * One counter hands out members, watches, shares, chat message ids and stored upload names, so
     * each of these gets a number not used before in this run. load raises it above every numeric
     * field ending in "Id" in the seeded members, holders, messages, system messages and shares.
     */
    private long nextId = 10000;

    // the data, as the seed gives it (times turned into epoch ms at load)
    private JsonArray clients;
    private JsonArray members;
    /**
     * Access token to memberId. Tokens are only ever added, so every token handed out in a run
     * stays valid until the server stops.
     */
    private JsonObject tokens;
    /**
     * Key "type:openId" to memberId, so one third-party account always maps back to the same
     * member.
     */
    private JsonObject thirdParty;
    private JsonArray holders;
    /**
     * IMEIs that can still be bound. addHolder removes a device once it is bound, so each one can
     * be bound only once per run.
     */
    private JsonArray devices;
    private JsonArray positions;
    private JsonArray messages;
    private JsonArray systemMessages;
    private JsonArray album;
    private JsonArray paipai;
    private JsonObject update;
    /**
     * Key "holderId:type", for example "10001:2". The loader, the get call and the save call all
     * build it the same way, with long or int values and no padding.
     */
    private final Map<String, JsonArray> timeRanges = new HashMap<String, JsonArray>();
    /**
     * Entries are "holderId:yyyy-MM-dd". A day can be added once and is never removed.
     */
    private final Set<String> favours = new HashSet<String>();
    /**
     * Starts empty on each run, because the seed has no part in it. chatVoice and chatMessage add
     * to it.
     */
    private final JsonArray chats = new JsonArray();
    /**
     * Starts empty on each run. command appends one entry per rmon or takepic call.
     */
    private final JsonArray commands = new JsonArray();
    /**
     * Maps a file name to its bytes. It holds the seed's generated files and uploads saved by
     * store. GET /files/<name> reads it under the same lock.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    /**
     * An error answer: code and message.
     */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private WatchServer(int port, String seedPath) throws IOException {
        // The seed is read and loaded before the port is bound, so a missing or malformed seed
        // file fails start before anything listens.
        load(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        // A backlog of 0 asks HttpServer for its system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The root context catches every path. handle itself splits file downloads from API calls.
        server.createContext("/", this);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = any free port) with the seed's data.
     */
    public static WatchServer start(int port, String seedPath) throws IOException {
        return new WatchServer(port, seedPath);
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges that are still open.
        server.stop(0);
    }

    public int getPort() {
        // This is the port actually bound, which is the way to learn the port chosen when start
        // was given 0.
        return server.getAddress().getPort();
    }

    /**
     * The server's address, ending with "/".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        // The arguments are an optional port (default 18080) and an optional seed path, which is
        // resolved against the working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        WatchServer s = start(port, seed);
        System.out.println("Watch server stand-in on " + s.getUrl() + " (seed " + seed + ")");
    }

    // ---- loading

    private void load(String seedText) {
        // The arrays that the loops below walk (positions, messages, systemMessages, paipai,
        // album, timeRanges, files, members, holders) must be in the seed. A missing key yields
        // null, and the loop over it fails.
        JsonObject seed = JsonParser.parseString(seedText).getAsJsonObject();
        clients = seed.getAsJsonArray("clients");
        members = seed.getAsJsonArray("members");
        tokens = seed.getAsJsonObject("tokens");
        thirdParty = seed.getAsJsonObject("thirdParty");
        holders = seed.getAsJsonArray("holders");
        devices = seed.getAsJsonArray("devices");
        positions = seed.getAsJsonArray("positions");
        messages = seed.getAsJsonArray("messages");
        systemMessages = seed.getAsJsonArray("systemMessages");
        album = seed.getAsJsonArray("album");
        paipai = seed.getAsJsonArray("paipai");
        update = seed.getAsJsonObject("update");
        // This Calendar is local midnight of the start day. It is the floor for positions below
        // and the base day for album pictures.
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(startTime);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // relative times become times before the start; the day of positions stays within today,
        // in its order, however early the start
        for (JsonArray list : new JsonArray[]{positions, messages, systemMessages, paipai}) {
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                long minutesAgo = o.get("minutesAgo").getAsLong();
                long time = startTime - minutesAgo * MINUTE;
                if (list == positions) {
                    // A position is lifted to no earlier than midnight plus (1440 - minutesAgo)
                    // seconds. Records with larger minutesAgo get earlier floors, so their order
                    // is kept. Example: with a start at 00:05 and minutesAgo 30, the raw time of
                    // 23:35 the day before is replaced by 00:23:30 today. That is after the start,
                    // so mainData, which only looks up to the current time, ignores it until then.
                    time = Math.max(time, today.getTimeInMillis() + (24 * 60 - minutesAgo) * 1000);
                }
                o.addProperty("time", time);
            }
        }
        for (JsonElement e : album) {
            JsonObject o = e.getAsJsonObject();
            Calendar c = (Calendar) today.clone();
            // A picture with daysAgo 2 and time "14:05:00" gets the local time 14:05:00 two days
            // before the start day. Milliseconds are already 0 from the clone.
            c.add(Calendar.DAY_OF_YEAR, -o.get("daysAgo").getAsInt());
            // The seed's "time" must be "HH:mm:ss". A missing part throws, and load fails.
            String[] hms = o.get("time").getAsString().split(":");
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
            c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
            o.addProperty("uploadTime", c.getTimeInMillis());
        }
        for (JsonElement e : seed.getAsJsonArray("timeRanges")) {
            JsonObject o = e.getAsJsonObject();
            // Each seed entry's ranges array is stored as is, under the same key format that get
            // and save use.
            timeRanges.put(o.get("holderId").getAsLong() + ":" + o.get("type").getAsInt(),
                    o.getAsJsonArray("ranges"));
        }
        for (JsonElement e : seed.getAsJsonArray("files")) {
            String name = e.getAsString();
            // Bytes are made once at load from the name alone, so the same name always gives the
            // same content.
            files.put(name, makeFile(name));
        }
        for (JsonArray list : new JsonArray[]{members, holders, messages, systemMessages,
                paipai}) {
            for (JsonElement e : list) {
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                    if (f.getKey().endsWith("Id") && f.getValue().isJsonPrimitive()) {
                        // Only primitive values count. The memberIds arrays of holders are skipped
                        // by the isJsonPrimitive test. Example: if the highest seeded id is 10005,
                        // nextId becomes 10006; with no id at or above 10000 it stays 10000.
                        nextId = Math.max(nextId, f.getValue().getAsLong() + 1);
                    }
                }
            }
        }
    }

    /**
     * The seed's files: small solid PNGs (colour from the name), a silent AMR, a plain page,
     * other names a few bytes of text.
     */
    private static byte[] makeFile(String name) {
        if (name.endsWith(".png")) {
            // The low 24 bits of the name's hash pick the colour. String.hashCode is fixed by the
            // language, so a name gives the same colour on every run.
            return png(name.hashCode() & 0xffffff);
        } else if (name.endsWith(".amr")) {
            // Six bytes for the "#!AMR\n" header, then 50 one-byte frames. At the 20 ms stated
            // below, that is one second of silence.
            byte[] amr = new byte[6 + 50];
            System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
            for (int i = 6; i < amr.length; i++) {
                amr[i] = 0x7c; // a frame without speech data (20 ms each)
            }
            return amr;
        } else if (name.endsWith(".html")) {
            return ("<html><body><h3>" + name + "</h3><p>A notice of the watch service.</p>"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
        }
        return ("file " + name).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(int rgb) {
        try {
            // A 16 by 16 truecolour image. Raw rows are 1 + 16 * 3 = 49 bytes, 784 bytes in all
            // before compression.
            int size = 16;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                // Each scanline starts with a filter type byte. 0 means the row is stored
                // unfiltered.
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the shifts
                    // give red, green and blue in that order.
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            // DeflaterOutputStream writes zlib-wrapped deflate data, which is the form a PNG IDAT
            // chunk holds.
            DeflaterOutputStream z = new DeflaterOutputStream(idat);
            z.write(raw.toByteArray());
            // Closing finishes the deflate stream and writes its checksum. Without it the IDAT
            // data would be cut short.
            z.close();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            // Bit depth 8, colour type 2 (RGB), then compression, filter and interlace methods,
            // all 0.
            h.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            // Streams backed by byte arrays do not throw here in practice. The checked exception
            // is wrapped so makeFile needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
            throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        // The chunk CRC covers the type and the data but not the length field, as PNG defines it.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        // getValue returns the unsigned 32-bit CRC in a long. The cast keeps those 32 bits, and
        // writeInt writes them big-endian.
        d.writeInt((int) crc.getValue());
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The whole body is read before the lock is taken, so reading a request does not
            // happen while holding it.
            byte[] body = readAll(ex.getRequestBody());
            // File downloads need no token and must use GET. Any other method on /files/ goes on
            // to call, which answers 40400 because the path is not under /api/.
            if (path.startsWith("/files/") && "GET".equals(ex.getRequestMethod())) {
                byte[] file;
                // The lock is held only for the map lookup, because store may add to the same
                // HashMap during an upload.
                synchronized (this) {
                    file = files.get(path.substring("/files/".length()));
                }
                if (file == null) {
                    answer(ex, 404, envelope("40401", "no such file", null));
                } else {
                    // The type is chosen from the name's ending, with the same endings makeFile
                    // uses.
                    ex.getResponseHeaders().set("Content-Type", contentType(path));
                    ex.sendResponseHeaders(200, file.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(file);
                    out.close();
                }
                return;
            }
            JsonObject result;
            synchronized (this) {
                try {
                    // URLs in answers are built from the Host header, so they point at the address
                    // the client itself used for this server.
                    String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
                    // The token is looked up for every call, including open ones. An unknown or
                    // missing token gives null, which call rejects only for calls that need a
                    // token.
                    Long me = tokenMember(ex.getRequestHeaders().getFirst("Authorization"));
                    Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                    JsonElement data = call(path, me, body, query, base);
                    result = envelope("0", "ok", data);
                } catch (ApiError e) {
                    result = envelope(e.code, e.getMessage(), null);
                } catch (RuntimeException e) {
                    result = envelope("40001", "bad request: " + e, null);
                }
            }
            // Only 40400 (no such call) changes the HTTP status, to 404. Every other error,
            // including 40401, comes back as HTTP 200, so clients must read "code".
            answer(ex, "40400".equals(result.get("code").getAsString()) ? 404 : 200, result);
        } finally {
            // The exchange is closed even if writing the answer throws.
            ex.close();
        }
    }

    /**
     * "code" is always a string, "0" on success. handle reads it back from this object to choose
     * the HTTP status.
     */
    private JsonObject envelope(String code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    private void answer(HttpExchange ex, int status, JsonObject o) throws IOException {
        byte[] bytes = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length given is that of the UTF-8 bytes, not the character count, so non-ASCII
        // messages are sent whole.
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".amr")) {
            return "audio/amr";
        } else if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        // Uploaded names with other endings are served as plain binary.
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until end of stream. The whole request stays in memory, which is why uploads are
        // limited only by memory.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        // getRawQuery gives null when the URL has no "?", which yields an empty map.
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                try {
                    // A pair with no "=" maps to "". A repeated key keeps its last value.
                    // URLDecoder also turns "+" into a space. Example: "name=a%20b.amr&seconds=3"
                    // gives name "a b.amr" and seconds "3".
                    m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                            i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    // UTF-8 is always supported by the JVM, so this is not reached.
                    throw new IllegalStateException(e);
                }
            }
        }
        return m;
    }

    /**
     * The member of an "Authorization: Bearer <token>" header, or null.
     */
    private Long tokenMember(String header) {
        if (header == null) {
            return null;
        }
        // The "Bearer " prefix is optional; a bare token is also looked up. Surrounding spaces are
        // trimmed.
        String token = header.startsWith("Bearer ") ? header.substring(7) : header;
        JsonElement id = tokens.get(token.trim());
        return id == null ? null : id.getAsLong();
    }

    // ---- the calls

    private JsonElement call(String path, Long me, byte[] body, Map<String, String> query,
            String base) {
        JsonObject p = new JsonObject();
        // The two upload calls send raw bytes, so their body is not parsed. For other calls an
        // empty body leaves p empty, and any field read with lng then fails with 40001 "missing".
        if (!path.equals("/api/file/upload") && !path.equals("/api/chat/voice")
                && body.length > 0) {
            // A body that is JSON but not an object throws here. handle reports it as 40001.
            p = JsonParser.parseReader(new InputStreamReader(
                    new java.io.ByteArrayInputStream(body), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        // calls open without a token
        switch (path) {
            // These six calls are matched before the token check, so they work without logging in.
            case "/api/oauth2/token":
                return login(p, base);
            case "/api/oauth2/app":
                return loginFromApp(p, base);
            case "/api/oauth2/third":
                return thirdPartyLogin(p);
            case "/api/member/register":
                return register(p);
            case "/api/member/reset-password":
                return resetPassword(p);
            case "/api/app/update":
                return checkUpdate(p, base);
            default:
                break;
        }
        // A path outside /api/ gets 40400, and so HTTP 404, even without a token. An unknown /api/
        // path is first refused with 40102 when there is no token.
        if (!path.startsWith("/api/")) {
            throw new ApiError("40400", "no such call: " + path);
        }
        if (me == null) {
            throw new ApiError("40102", "invalid token, please log in again");
        }
        switch (path) {
            case "/api/member/info":
                return memberJson(member(lng(p, "userId")), base);
            case "/api/member/update":
                return updateMember(p);
            case "/api/holder/list":
                return holderList(lng(p, "userId"));
            case "/api/holder/add":
                return addHolder(p);
            case "/api/holder/main":
                return mainData(p);
            case "/api/holder/positions":
                return positionList(p);
            case "/api/holder/recommend":
                return recommend(p, base);
            case "/api/holder/cmd/rmon":
                return command(p, "rmon");
            case "/api/holder/cmd/takepic":
                return command(p, "takepic");
            case "/api/holder/timerange/get":
                // The watch must be one of the token member's. The type is read with lng, so it is
                // required even though it is only a key part.
                holderOf(me, lng(p, "holderId"));
                JsonArray ranges = timeRanges.get(lng(p, "holderId") + ":" + lng(p, "type"));
                // A watch and type with nothing saved give an empty list rather than an error.
                return ranges == null ? new JsonArray() : ranges;
            case "/api/holder/timerange/save":
                return saveTimeRanges(me, p);
            case "/api/message/push/list":
                return pushList(p, base);
            case "/api/message/system/list":
                return systemList(p, base);
            case "/api/message/push/delete":
                // pushMessageOf throws 40401 unless the message exists and its watch counts the
                // token member among its members.
                messages.remove(pushMessageOf(me, lng(p, "messageId")));
                return null;
            case "/api/message/system/delete":
                return deleteSystemMessage(me, p);
            case "/api/message/apply":
                return apply(me, p);
            case "/api/album/days":
                return albumDays(p, base);
            case "/api/album/day/more":
                return dayMore(p, base);
            case "/api/album/day/favor":
                return favour(p);
            case "/api/album/delete":
                return deletePictures(p);
            case "/api/paipai/share":
                return sharePaipai(p);
            case "/api/paipai/list":
                return paipaiList(lng(p, "userId"), base);
            case "/api/paipai/delete":
                return deletePaipai(p);
            case "/api/chat/voice":
                return chatVoice(query, body);
            case "/api/chat/message":
                return chatMessage(p);
            case "/api/file/upload":
                return new com.google.gson.JsonPrimitive(
                        base + "files/" + store(query.get("name"), body));
            default:
                throw new ApiError("40400", "no such call: " + path);
        }
    }

    // accounts

    private JsonElement login(JsonObject p, String base) {
        // An unknown or missing mobile fails here with 20002, before the password is looked at.
        JsonObject m = memberByMobile(str(p, "mobile"));
        // Passwords are compared ignoring case. A missing password compares against null and gives
        // 20003.
        if (!m.get("password").getAsString().equalsIgnoreCase(str(p, "password"))) {
            throw new ApiError("20003", "wrong mobile or password");
        }
        return withToken(memberJson(m, base), m);
    }

    private JsonElement loginFromApp(JsonObject p, String base) {
        boolean known = false;
        for (JsonElement e : clients) {
            JsonObject c = e.getAsJsonObject();
            // Both the client id and the secret must match the same seeded client. After that the
            // member is found by mobile alone, with no password.
            if (c.get("clientId").getAsString().equals(str(p, "client_id"))
                    && c.get("clientSecret").getAsString().equals(str(p, "client_secret"))) {
                known = true;
            }
        }
        if (!known) {
            throw new ApiError("40101", "unknown client");
        }
        JsonObject m = memberByMobile(str(p, "mobile"));
        return withToken(memberJson(m, base), m);
    }

    private JsonObject withToken(JsonObject json, JsonObject m) {
        // Each login adds another token. Earlier tokens of the same member remain valid.
        String token = newToken(m);
        json.addProperty("access_token", token);
        // upToken is a fresh random value on each login. It is not stored anywhere in this class.
        json.addProperty("upToken", UUID.randomUUID().toString().replace("-", ""));
        return json;
    }

    private String newToken(JsonObject m) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.addProperty(token, m.get("memberId").getAsLong());
        return token;
    }

    /**
     * Finds the member signed in with this platform's open id, or creates one.
     */
    private JsonElement thirdPartyLogin(JsonObject p) {
        String openId = str(p, "thirdOpenId");
        if (openId == null || openId.isEmpty()) {
            throw new ApiError("40001", "no open id");
        }
        // Example: type 1 with open id "abc" gives key "1:abc". The same pair later finds the
        // member made the first time.
        String key = lng(p, "type") + ":" + openId;
        JsonObject m;
        if (thirdParty.has(key)) {
            m = member(thirdParty.get(key).getAsLong());
        } else {
            m = new JsonObject();
            m.addProperty("memberId", nextId++);
            // An empty mobile keeps this member out of every lookup by mobile, because
            // memberByMobile refuses empty mobiles.
            m.addProperty("mobile", "");
            m.addProperty("password", "");
            m.addProperty("nickName", new String[]{"WeChat", "QQ", "Weibo"}[
                    (int) Math.max(0, Math.min(2, lng(p, "type")))] + " user");
            m.addProperty("avatar", "");
            m.addProperty("alias", "tp" + m.get("memberId").getAsLong());
            members.add(m);
            thirdParty.addProperty(key, m.get("memberId").getAsLong());
        }
        JsonObject o = new JsonObject();
        o.add("memberId", m.get("memberId"));
        o.add("alias", m.get("alias"));
        // This answer names the token "accessToken", while the password and app logins use
        // "access_token".
        o.addProperty("accessToken", newToken(m));
        return o;
    }

    private JsonElement register(JsonObject p) {
        String mobile = str(p, "mobile");
        String password = str(p, "password");
        if (mobile == null || mobile.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError("40001", "mobile and password are needed");
        }
        // Mobiles are unique among members. A second registration with the same mobile gives
        // 20001. Registration returns no token; a login is still needed.
        if (findMember(mobile) != null) {
            throw new ApiError("20001", "this mobile is already registered");
        }
        JsonObject m = new JsonObject();
        m.addProperty("memberId", nextId++);
        m.addProperty("mobile", mobile);
        m.addProperty("password", password);
        m.addProperty("nickName", mobile);
        m.addProperty("avatar", "");
        m.addProperty("alias", mobile);
        members.add(m);
        return null;
    }

    private JsonElement resetPassword(JsonObject p) {
        String password = str(p, "password");
        if (password == null || password.isEmpty()) {
            throw new ApiError("40001", "a password is needed");
        }
        // Only a member with that mobile is needed. A missing or unknown mobile gives 20002.
        memberByMobile(str(p, "mobile")).addProperty("password", password);
        return null;
    }

    private JsonElement updateMember(JsonObject p) {
        JsonObject m = member(lng(p, "userId"));
        // Only fields present and non-null in the body are changed, so an omitted nickName keeps
        // the old one.
        if (str(p, "nickName") != null) {
            m.addProperty("nickName", str(p, "nickName"));
        }
        if (str(p, "avatar") != null) {
            m.addProperty("avatar", str(p, "avatar"));
        }
        return null;
    }

    private JsonObject memberJson(JsonObject m, String base) {
        JsonObject o = new JsonObject();
        o.add("memberId", m.get("memberId"));
        o.add("mobile", m.get("mobile"));
        o.add("nickName", m.get("nickName"));
        // A stored relative avatar path is expanded to this server's URL. An empty avatar stays
        // "".
        o.addProperty("avatar", url(base, m.get("avatar").getAsString()));
        // fileUrl is this server's base address, with the trailing "/".
        o.addProperty("fileUrl", base);
        return o;
    }

    private JsonObject findMember(String mobile) {
        for (JsonElement e : members) {
            // Exact, case-sensitive match. The first member with that mobile wins.
            if (e.getAsJsonObject().get("mobile").getAsString().equals(mobile)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject memberByMobile(String mobile) {
        // An empty or missing mobile is treated like an unknown one, so members created by
        // third-party login (mobile "") cannot be found this way.
        JsonObject m = mobile == null || mobile.isEmpty() ? null : findMember(mobile);
        if (m == null) {
            throw new ApiError("20002", "member does not exist");
        }
        return m;
    }

    private JsonObject member(long id) {
        JsonObject m = byId(members, "memberId", id);
        if (m == null) {
            throw new ApiError("20002", "member does not exist");
        }
        return m;
    }

    // watches

    private boolean isMember(JsonObject holder, long userId) {
        for (JsonElement e : holder.getAsJsonArray("memberIds")) {
            if (e.getAsLong() == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The holder, when it is one of the user's watches.
     */
    private JsonObject holderOf(long userId, long holderId) {
        JsonObject h = byId(holders, "holderId", holderId);
        // An unknown watch and someone else's watch give the same code, 30003.
        if (h == null || !isMember(h, userId)) {
            throw new ApiError("30003", "this watch is not one of yours");
        }
        return h;
    }

    private JsonObject holderJson(JsonObject h, long userId) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"holderId", "holderName", "devicetype", "imei", "sim",
                "sex", "avatar", "saleChannel"}) {
            // A key missing from the stored holder is added as JSON null.
            o.add(key, h.get(key));
        }
        // True only for the member stored as adminId. Other members see false.
        o.addProperty("admin", h.get("adminId").getAsLong() == userId);
        return o;
    }

    private JsonElement holderList(long userId) {
        // Called for its check alone: an unknown user gets 20002 instead of an empty list.
        member(userId);
        JsonArray list = new JsonArray();
        for (JsonElement e : holders) {
            if (isMember(e.getAsJsonObject(), userId)) {
                list.add(holderJson(e.getAsJsonObject(), userId));
            }
        }
        return list;
    }

    /**
     * Binds an unbound watch to the user, who becomes its admin.
     */
    private JsonElement addHolder(JsonObject p) {
        long userId = lng(p, "userId");
        member(userId);
        String imei = str(p, "imei");
        if (imei == null || imei.isEmpty()) {
            throw new ApiError("40001", "an IMEI is needed");
        }
        // The already-bound check comes first. An IMEI taken out of devices by an earlier bind
        // therefore reports 30002, not 30001.
        for (JsonElement e : holders) {
            if (imei.equals(e.getAsJsonObject().get("imei").getAsString())) {
                throw new ApiError("30002", "this watch is already bound");
            }
        }
        JsonObject device = null;
        // If the IMEI appears more than once among devices, the last match is used.
        for (JsonElement e : devices) {
            if (imei.equals(e.getAsJsonObject().get("imei").getAsString())) {
                device = e.getAsJsonObject();
            }
        }
        if (device == null) {
            throw new ApiError("30001", "unknown IMEI");
        }
        devices.remove(device);
        JsonObject h = new JsonObject();
        h.addProperty("holderId", nextId++);
        String name = str(p, "name");
        h.addProperty("holderName", name == null || name.isEmpty() ? "Watch" : name);
        h.add("devicetype", device.get("devicetype"));
        h.addProperty("imei", imei);
        h.add("sim", device.get("sim"));
        h.add("sex", JsonNull.INSTANCE);
        h.addProperty("avatar", "");
        h.addProperty("saleChannel", "10001");
        // The binding member becomes admin and, for now, the only member.
        h.addProperty("adminId", userId);
        JsonArray ids = new JsonArray();
        ids.add(userId);
        h.add("memberIds", ids);
        // A new watch starts with 0 steps, so it takes part in every later rank from the bottom.
        h.addProperty("steps", 0);
        holders.add(h);
        return holderJson(h, userId);
    }

    /**
     * The holder's positions up to now, oldest first.
     */
    private List<JsonObject> positionsOf(long holderId, long from, long to) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : positions) {
            JsonObject o = e.getAsJsonObject();
            long t = o.get("time").getAsLong();
            // from is inclusive and to is exclusive.
            if (o.get("holderId").getAsLong() == holderId && t >= from && t < to) {
                list.add(o);
            }
        }
        sortByLong(list, "time", false);
        return list;
    }

    private JsonObject positionJson(JsonObject pos) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"latitude", "longitude", "address", "locationMode"}) {
            o.add(key, pos.get(key));
        }
        // The time is shown as local "yyyy-MM-dd HH:mm:ss" in the server's default time zone.
        o.addProperty("date", date(pos.get("time").getAsLong()));
        return o;
    }

    /**
     * Latest position, today's steps and the rank of the steps among all watches.
     */
    private JsonElement mainData(JsonObject p) {
        JsonObject h = holderOf(lng(p, "userId"), lng(p, "holderId"));
        long holderId = h.get("holderId").getAsLong();
        int steps = h.get("steps").getAsInt();
        int rank = 1;
        for (JsonElement e : holders) {
            // The rank is 1 plus the number of watches with strictly more steps, across all
            // watches and not just the user's. Ties share a rank. Example: 500 steps among watches
            // with 800, 500 and 200 gives rank 2.
            if (e.getAsJsonObject().get("steps").getAsInt() > steps) {
                rank++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("holderId", holderId);
        o.addProperty("stepValue", steps);
        o.addProperty("rank", rank);
        // The upper bound of now + 1 includes positions stamped in this very millisecond. It
        // leaves out positions the loader placed later in the day.
        List<JsonObject> list = positionsOf(holderId, 0, System.currentTimeMillis() + 1);
        if (!list.isEmpty()) {
            // The newest position's fields (coordinates, address, mode, date) are merged into the
            // top level of the answer. If the watch has no positions, they are simply absent.
            for (Map.Entry<String, JsonElement> f : positionJson(list.get(list.size() - 1))
                    .entrySet()) {
                o.add(f.getKey(), f.getValue());
            }
        }
        return o;
    }

    private JsonElement positionList(JsonObject p) {
        // The member comes from the mobile in the body, not from the token.
        JsonObject m = memberByMobile(str(p, "mobile"));
        JsonObject h = holderOf(m.get("memberId").getAsLong(), lng(p, "holderId"));
        JsonArray list = new JsonArray();
        for (JsonObject pos : positionsOf(h.get("holderId").getAsLong(),
                parseDate(str(p, "start")), parseDate(str(p, "end")))) {
            list.add(positionJson(pos));
        }
        return list;
    }

    /**
     * The four newest pictures and the count of files uploaded after lastViewTime.
     */
    private JsonElement recommend(JsonObject p, String base) {
        JsonObject h = holderOf(lng(p, "userId"), lng(p, "holderId"));
        List<JsonObject> pics = albumOf(h.get("holderId").getAsLong());
        sortByLong(pics, "uploadTime", true);
        long since = lng(p, "lastViewTime");
        int count = 0;
        JsonArray urls = new JsonArray();
        for (JsonObject f : pics) {
            // The count is of all the watch's pictures uploaded strictly after lastViewTime. With
            // 0, it counts every picture uploaded after the epoch.
            if (f.get("uploadTime").getAsLong() > since) {
                count++;
            }
            // Pictures are sorted newest first, so these are the four newest, whether or not they
            // are new since lastViewTime.
            if (urls.size() < 4) {
                urls.add(base + "files/" + f.get("file").getAsString());
            }
        }
        JsonObject o = new JsonObject();
        o.add("holderId", h.get("holderId"));
        o.addProperty("fileUpdateNum", count);
        o.add("fileList", urls);
        return o;
    }

    /**
     * Records a command for the watch (the watch itself is not simulated).
     */
    private JsonElement command(JsonObject p, String cmd) {
        JsonObject h = holderOf(lng(p, "userId"), lng(p, "holderId"));
        JsonObject c = new JsonObject();
        c.addProperty("cmd", cmd);
        c.add("holderId", h.get("holderId"));
        // A userId or mobile missing from the body is stored as JSON null.
        c.add("userId", p.get("userId"));
        c.add("mobile", p.get("mobile"));
        c.addProperty("time", System.currentTimeMillis());
        commands.add(c);
        return null;
    }

    private JsonElement saveTimeRanges(long me, JsonObject p) {
        holderOf(me, lng(p, "holderId"));
        JsonArray ranges = p.has("ranges") ? p.getAsJsonArray("ranges") : new JsonArray();
        for (JsonElement e : ranges) {
            // Only the shape is tested, two digits on each side of ":" and "-". Elements that are
            // not strings fail in getAsString and give 40001.
            if (!e.getAsString().matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d")) {
                throw new ApiError("40001", "a range is \"HH:mm-HH:mm\": " + e.getAsString());
            }
        }
        // Saving replaces the whole list for that watch and type. A body without "ranges" stores
        // an empty list.
        timeRanges.put(lng(p, "holderId") + ":" + lng(p, "type"), ranges);
        return null;
    }

    // messages

    /**
     * A page of the watch's messages, newest first: newer than beginMessageId on a refresh,
     * older on a load; from the newest when it is 0.
     */
    private JsonElement pushList(JsonObject p, String base) {
        JsonObject m = memberByMobile(str(p, "mobile"));
        JsonObject h = holderOf(m.get("memberId").getAsLong(), lng(p, "holderId"));
        long begin = lng(p, "beginMessageId");
        // "refresh" is required. Without it get returns null and the call fails as 40001 "bad
        // request".
        boolean refresh = p.get("refresh").getAsBoolean();
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : messages) {
            JsonObject o = e.getAsJsonObject();
            long id = o.get("messageId").getAsLong();
            if (o.get("holderId").getAsLong() == h.get("holderId").getAsLong()
                    && (begin == 0 || (refresh ? id > begin : id < begin))) {
                list.add(o);
            }
        }
        // The newest are chosen by message id, not by time.
        sortByLong(list, "messageId", true);
        JsonArray page = new JsonArray();
        for (JsonObject o : list) {
            // pageSize is read only while a message matched, so when nothing matches its absence
            // does not fail the call. A pageSize of 0 gives an empty page.
            if (page.size() < lng(p, "pageSize")) {
                page.add(messageJson(o, h, base));
            }
        }
        return page;
    }

    private JsonObject messageJson(JsonObject msg, JsonObject h, String base) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"messageId", "holderId", "type", "msg", "latitude",
                "longitude", "address", "adminId", "adminMobile", "memberId", "memberMobile",
                "state"}) {
            // Only keys the stored message has are copied, so different types of message give
            // objects with different fields.
            if (msg.has(key)) {
                o.add(key, msg.get(key));
            }
        }
        o.add("name", h.get("holderName"));
        o.add("imei", h.get("imei"));
        String date = date(msg.get("time").getAsLong());
        o.addProperty("date", date);
        // The same text goes under both "date" and "datatime".
        o.addProperty("datatime", date);
        if (msg.has("url")) {
            o.addProperty("fullTapUrl", url(base, msg.get("url").getAsString()));
        }
        // Marks watch messages. systemList sends false, so the app can tell the two lists apart.
        o.addProperty("pushMsg", true);
        return o;
    }

    /**
     * The user's system messages of the last days, newest first, shaped as messages of the
     * watch asked for.
     */
    private JsonElement systemList(JsonObject p, String base) {
        long userId = lng(p, "userId");
        JsonObject h = holderOf(userId, lng(p, "holderId"));
        // Example: days 7 keeps messages from the last 604,800,000 ms before this call.
        long since = System.currentTimeMillis() - lng(p, "days") * DAY;
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : systemMessages) {
            JsonObject o = e.getAsJsonObject();
            // System messages belong to the member, not to a watch. The watch is checked only so
            // the answer can carry its id and name.
            if (o.get("memberId").getAsLong() == userId && o.get("time").getAsLong() >= since) {
                list.add(o);
            }
        }
        sortByLong(list, "time", true);
        JsonArray page = new JsonArray();
        for (JsonObject s : list) {
            JsonObject o = new JsonObject();
            o.add("messageId", s.get("messageId"));
            o.add("holderId", h.get("holderId"));
            o.add("name", h.get("holderName"));
            // The stored fields "cmd" and "content" are renamed "type" and "msg" to match the push
            // list shape.
            o.add("type", s.get("cmd"));
            o.add("msg", s.get("content"));
            String date = date(s.get("time").getAsLong());
            o.addProperty("date", date);
            o.addProperty("datatime", date);
            // Each system message must carry a "url". An empty one stays "" and a relative one
            // gets the base.
            o.addProperty("fullTapUrl", url(base, s.get("url").getAsString()));
            o.addProperty("pushMsg", false);
            page.add(o);
        }
        return page;
    }

    private JsonObject pushMessageOf(long me, long messageId) {
        JsonObject msg = byId(messages, "messageId", messageId);
        if (msg == null || !isMember(byId(holders, "holderId",
                msg.get("holderId").getAsLong()), me)) {
            throw new ApiError("40401", "no such message");
        }
        return msg;
    }

    private JsonElement deleteSystemMessage(long me, JsonObject p) {
        JsonObject msg = byId(systemMessages, "messageId", lng(p, "messageId"));
        // A missing message and another member's message both give 40401.
        if (msg == null || msg.get("memberId").getAsLong() != me) {
            throw new ApiError("40401", "no such message");
        }
        systemMessages.remove(msg);
        return null;
    }

    /**
     * Accepts (state 1) or refuses (state -1) a follow request.
     */
    private JsonElement apply(long me, JsonObject p) {
        JsonObject msg = pushMessageOf(me, lng(p, "messageId"));
        int type = msg.get("type").getAsInt();
        // Only messages of type 4 or 5 can be answered. The state is saved on the message itself,
        // so later push lists show it.
        if (type != 4 && type != 5) {
            throw new ApiError("40001", "not a follow request");
        }
        int state = (int) lng(p, "state");
        if (state != 1 && state != -1) {
            throw new ApiError("40001", "state is 1 or -1");
        }
        msg.addProperty("state", state);
        return null;
    }

    // album and Paipai

    private List<JsonObject> albumOf(long holderId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : album) {
            if (e.getAsJsonObject().get("holderId").getAsLong() == holderId) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /**
     * The holder's pictures by day ("yyyy-MM-dd"), each day oldest first.
     */
    private Map<String, List<JsonObject>> days(long holderId) {
        List<JsonObject> pics = albumOf(holderId);
        sortByLong(pics, "uploadTime", false);
        // Insertion order is kept, and pictures arrive oldest first, so each day's list is in
        // upload order.
        Map<String, List<JsonObject>> days = new LinkedHashMap<String, List<JsonObject>>();
        for (JsonObject f : pics) {
            // The first ten characters of "yyyy-MM-dd HH:mm:ss" are the local day.
            String day = date(f.get("uploadTime").getAsLong()).substring(0, 10);
            if (!days.containsKey(day)) {
                days.put(day, new ArrayList<JsonObject>());
            }
            days.get(day).add(f);
        }
        return days;
    }

    /**
     * A day with the pictures after (uploaded later than) afterTime, DAY_PAGE at most.
     */
    private JsonObject dayJson(long holderId, String day, List<JsonObject> pics, long afterTime,
            String base) {
        JsonArray list = new JsonArray();
        int left = 0;
        for (JsonObject f : pics) {
            // Strictly after. albumDays passes Long.MIN_VALUE to take the day from its start.
            if (f.get("uploadTime").getAsLong() > afterTime) {
                if (list.size() < DAY_PAGE) {
                    JsonObject o = new JsonObject();
                    o.add("fileId", f.get("fileId"));
                    o.addProperty("url", base + "files/" + f.get("file").getAsString());
                    // The thumbnail URL is the full picture's URL.
                    o.addProperty("thumbnailUrl", base + "files/" + f.get("file").getAsString());
                    o.add("uploadTime", f.get("uploadTime"));
                    list.add(o);
                } else {
                    left++;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("day", day);
        // dayNum counts all the day's pictures, not only those after afterTime. Example: for 9
        // pictures from the start, 6 are listed, 3 are left over, and dayMoreFlag is 1.
        o.addProperty("dayNum", pics.size());
        o.addProperty("dayMoreFlag", left > 0 ? 1 : 0);
        o.addProperty("upvote", favours.contains(holderId + ":" + day));
        o.add("fileList", list);
        return o;
    }

    /**
     * count days, newest first: from the newest (fromDate "0"), up to fromDate (viewFlag 0) or
     * before it (viewFlag 1).
     */
    private JsonElement albumDays(JsonObject p, String base) {
        JsonObject h = holderOf(lng(p, "userId"), lng(p, "holderId"));
        long holderId = h.get("holderId").getAsLong();
        String from = str(p, "fromDate");
        boolean before = lng(p, "viewFlag") == 1;
        Map<String, List<JsonObject>> days = days(holderId);
        List<String> names = new ArrayList<String>(days.keySet());
        // Days are "yyyy-MM-dd", so reverse string order puts the newest first.
        Collections.sort(names, Collections.reverseOrder());
        JsonArray list = new JsonArray();
        for (String day : names) {
            // A missing fromDate or "0" takes every day. viewFlag 0 includes fromDate itself, and
            // 1 takes only days strictly before it.
            boolean wanted = from == null || "0".equals(from)
                    || (before ? day.compareTo(from) < 0 : day.compareTo(from) <= 0);
            // count is read on every pass. Once count days are listed, the rest are skipped.
            if (wanted && list.size() < lng(p, "count")) {
                list.add(dayJson(holderId, day, days.get(day), Long.MIN_VALUE, base));
            }
        }
        return list;
    }

    /**
     * More pictures of the day of lastUploadTime, uploaded after it.
     */
    private JsonElement dayMore(JsonObject p, String base) {
        JsonObject h = holderOf(lng(p, "userId"), lng(p, "holderId"));
        long holderId = h.get("holderId").getAsLong();
        long last = lng(p, "lastUploadTime");
        // The day is the local day of lastUploadTime. The answer then starts with that day's
        // pictures uploaded strictly after it.
        String day = date(last).substring(0, 10);
        List<JsonObject> pics = days(holderId).get(day);
        if (pics == null) {
            throw new ApiError("40401", "no pictures on " + day);
        }
        return dayJson(holderId, day, pics, last, base);
    }

    private JsonElement favour(JsonObject p) {
        JsonObject h = holderOf(lng(p, "userId"), lng(p, "holderId"));
        String day = str(p, "day");
        if (!days(h.get("holderId").getAsLong()).containsKey(day)) {
            throw new ApiError("40401", "no pictures on " + day);
        }
        // Set.add returns false when the day is already there, which gives 40602. A favoured day
        // stays favoured for the rest of the run.
        if (!favours.add(h.get("holderId").getAsLong() + ":" + day)) {
            throw new ApiError("40602", "this day is already favoured");
        }
        return null;
    }

    /**
     * The pictures' files named by a JSON array of ids such as "[12,15]".
     */
    private List<JsonObject> filesOf(List<JsonObject> pictures, String fileIds) {
        Set<String> ids = new HashSet<String>();
        // Ids are compared as strings, so 12 and "12" both match. fileIds that are not a JSON
        // array give 40001.
        for (JsonElement e : JsonParser.parseString(fileIds).getAsJsonArray()) {
            ids.add(e.getAsString());
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject f : pictures) {
            if (ids.contains(f.get("fileId").getAsString())) {
                list.add(f);
            }
        }
        // If at least one id matches, only the matches are used and unknown ids are ignored. If
        // none match, the answer is 40401.
        if (list.isEmpty()) {
            throw new ApiError("40401", "no such files");
        }
        return list;
    }

    private JsonElement deletePictures(JsonObject p) {
        JsonObject h = holderOf(lng(p, "userId"), lng(p, "holderId"));
        for (JsonObject f : filesOf(albumOf(h.get("holderId").getAsLong()), str(p, "fileIds"))) {
            album.remove(f);
        }
        return null;
    }

    /**
     * Shares pictures of any of the user's watches (the Paipai show lists them all, whichever
     * watch is current); the share goes under the watch of its first picture.
     */
    private JsonElement sharePaipai(JsonObject p) {
        long userId = lng(p, "userId");
        // The given watch must be the user's even though the pictures may come from any of the
        // user's watches.
        holderOf(userId, lng(p, "holderId"));
        List<JsonObject> pictures = new ArrayList<JsonObject>();
        for (JsonElement e : holders) {
            if (isMember(e.getAsJsonObject(), userId)) {
                pictures.addAll(albumOf(e.getAsJsonObject().get("holderId").getAsLong()));
            }
        }
        List<JsonObject> files = filesOf(pictures, str(p, "fileIds"));
        JsonArray shared = new JsonArray();
        for (JsonObject f : files) {
            JsonObject o = new JsonObject();
            o.add("fileId", f.get("fileId"));
            o.add("file", f.get("file"));
            shared.add(o);
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("paipaiId", nextId++);
        // "First" is the first match in the order of the holders and then the album, not the order
        // of fileIds.
        entry.add("holderId", files.get(0).get("holderId"));
        entry.addProperty("memberId", userId);
        entry.addProperty("time", System.currentTimeMillis());
        // A missing title or content is stored as "".
        entry.addProperty("title", str(p, "title") == null ? "" : str(p, "title"));
        entry.addProperty("content", str(p, "content") == null ? "" : str(p, "content"));
        entry.add("files", shared);
        paipai.add(entry);
        return null;
    }

    /**
     * The pictures shared from the user's watches, newest share first.
     */
    private JsonElement paipaiList(long userId, String base) {
        member(userId);
        List<JsonObject> entries = new ArrayList<JsonObject>();
        for (JsonElement e : paipai) {
            JsonObject h = byId(holders, "holderId", e.getAsJsonObject().get("holderId")
                    .getAsLong());
            // A share shows only while its watch exists and the user is one of its members.
            if (h != null && isMember(h, userId)) {
                entries.add(e.getAsJsonObject());
            }
        }
        sortByLong(entries, "time", true);
        JsonArray list = new JsonArray();
        for (JsonObject entry : entries) {
            JsonObject h = byId(holders, "holderId", entry.get("holderId").getAsLong());
            String title = entry.get("title").getAsString();
            String content = entry.get("content").getAsString();
            // Both filled gives "title\ncontent". If either is empty, the other is used alone.
            String desc = content.isEmpty() ? title : (title.isEmpty() ? content
                    : title + "\n" + content);
            // The answer has one row per shared picture, each repeating the share's id and text.
            for (JsonElement e : entry.getAsJsonArray("files")) {
                JsonObject f = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.add("paipaiId", entry.get("paipaiId"));
                o.add("fileId", f.get("fileId"));
                o.addProperty("url", base + "files/" + f.get("file").getAsString());
                o.addProperty("desc", desc);
                o.addProperty("spaceAdmin", h.get("adminId").getAsLong() == userId);
                list.add(o);
            }
        }
        return list;
    }

    /**
     * Removes a picture from a share (the share goes with its last picture); only the admin of
     * the watch it came from may.
     */
    private JsonElement deletePaipai(JsonObject p) {
        long userId = lng(p, "userId");
        JsonObject entry = byId(paipai, "paipaiId", lng(p, "paipaiId"));
        if (entry == null) {
            throw new ApiError("40401", "no such share");
        }
        // The user must first be a member of the share's watch (else 30003) and then its admin
        // (else 30004).
        JsonObject h = holderOf(userId, entry.get("holderId").getAsLong());
        if (h.get("adminId").getAsLong() != userId) {
            throw new ApiError("30004", "only the watch's admin may delete");
        }
        JsonArray shared = entry.getAsJsonArray("files");
        boolean found = false;
        for (Iterator<JsonElement> it = shared.iterator(); it.hasNext(); ) {
            // Ids are compared as strings. Every entry with that fileId is removed, not just the
            // first.
            if (it.next().getAsJsonObject().get("fileId").getAsString()
                    .equals(str(p, "fileId"))) {
                it.remove();
                found = true;
            }
        }
        if (!found) {
            throw new ApiError("40401", "no such file in this share");
        }
        // A share left with no pictures is removed from the list.
        if (shared.size() == 0) {
            paipai.remove(entry);
        }
        return null;
    }

    // chat and files

    private JsonElement chatVoice(Map<String, String> q, byte[] body) {
        // The parameters come from the query, not a JSON body. A missing or non-numeric userId,
        // holderId or seconds gives 40001.
        long userId = Long.parseLong(q.get("userId"));
        JsonObject h = holderOf(userId, Long.parseLong(q.get("holderId")));
        // The watch is checked before the body, so a foreign watch reports 30003 even for an empty
        // file.
        if (body.length == 0) {
            throw new ApiError("40001", "empty voice file");
        }
        JsonObject c = new JsonObject();
        c.addProperty("messageId", nextId++);
        c.addProperty("memberId", userId);
        c.add("holderId", h.get("holderId"));
        c.addProperty("msgType", 1);
        // Unlike /api/file/upload, which answers a full URL, this stores the path relative to the
        // server.
        c.addProperty("url", "files/" + store(q.get("name"), body));
        c.addProperty("length", Integer.parseInt(q.get("seconds")));
        c.addProperty("msgTime", System.currentTimeMillis());
        chats.add(c);
        // The call answers with the new chat message's id.
        return c.get("messageId");
    }

    private JsonElement chatMessage(JsonObject p) {
        long userId = lng(p, "userId");
        JsonObject h = holderOf(userId, lng(p, "holderId"));
        String msg = str(p, "msg");
        if (msg == null || msg.isEmpty()) {
            throw new ApiError("40001", "empty message");
        }
        JsonObject c = new JsonObject();
        c.addProperty("messageId", nextId++);
        c.addProperty("memberId", userId);
        c.add("holderId", h.get("holderId"));
        // msgType is required, and any number is stored as given.
        c.addProperty("msgType", lng(p, "msgType"));
        c.addProperty("msg", msg);
        c.addProperty("msgTime", System.currentTimeMillis());
        chats.add(c);
        return c.get("messageId");
    }

    /**
     * Keeps uploaded bytes under a new name; returns the name.
     */
    private String store(String name, byte[] body) {
        // An empty body gives 40001 here, even for /api/file/upload.
        if (body.length == 0) {
            throw new ApiError("40001", "empty file");
        }
        // Every character outside letters, digits, ".", "_" and "-" becomes "_". With nextId
        // 10042, "my voice.amr" is stored as "up_10042_my_voice.amr", and a missing name gives
        // "up_10042_file".
        String clean = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String stored = "up_" + (nextId++) + "_" + clean;
        files.put(stored, body);
        return stored;
    }

    private JsonElement checkUpdate(JsonObject p, String base) {
        JsonObject o = new JsonObject();
        // The app's versionCode is required even though this call needs no token. Only a strictly
        // lower code gets the seed's update. An equal code gets status 0.
        if (lng(p, "versionCode") < update.get("versionCode").getAsLong()) {
            o.add("status", update.get("status"));
            o.addProperty("download", url(base, update.get("download").getAsString()));
            o.add("content", update.get("content"));
        } else {
            o.addProperty("status", 0);
            o.addProperty("download", "");
            o.addProperty("content", "no new version");
        }
        return o;
    }

    // ---- helpers

    private static JsonObject byId(JsonArray list, String key, long id) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            // Items without the key are skipped. The first match wins.
            if (o.has(key) && o.get(key).getAsLong() == id) {
                return o;
            }
        }
        return null;
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        // Numbers come back as their text, and JSON null is treated like a missing key.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long lng(JsonObject p, String key) {
        JsonElement e = p.get(key);
        if (e == null || e.isJsonNull()) {
            throw new ApiError("40001", "missing " + key);
        }
        // A string value such as "12" is also accepted. Text that is not a number throws
        // NumberFormatException, which handle reports as 40001.
        return e.getAsLong();
    }

    private static void sortByLong(List<JsonObject> list, final String key,
            final boolean descending) {
        // Collections.sort is stable, so items with equal values keep the order they had in the
        // list.
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = Long.compare(a.get(key).getAsLong(), b.get(key).getAsLong());
                // Long.compare gives -1, 0 or 1, so negating it cannot overflow.
                return descending ? -c : c;
            }
        });
    }

    /**
     * A stored path as a URL on this server; full URLs and "" stay as they are.
     */
    private static String url(String base, String path) {
        // Empty paths and full http or https URLs are returned unchanged. Other paths, such as
        // "files/a.png", get the base prepended.
        if (path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return base + path;
    }

    private static String date(long time) {
        // Formatting uses the server's default time zone, so day boundaries in the album and
        // positions follow the server's local time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }

    private static long parseDate(String text) {
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over, for
            // example month 13 into the next year.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            throw new ApiError("40001", "a date is \"yyyy-MM-dd HH:mm:ss\": " + text);
        }
    }
}
