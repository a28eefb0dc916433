/*
 * Stand-in for the app's backend, not the real service. A small HTTPS server (JDK only) that answers the
 * requests the programme-guide app makes, so that the app can be run and tested without a network.
 * Every answer is computed from the request, the data file (stubs/server/epg-data.txt) and the clock.
 *
 * Run from the repository root:
 *   java stubs/server/StubServer.java <port> <keystore.p12> <storepass> [stateDir]
 * Prints "ready" once listening on 127.0.0.1:<port>. -Dstub.data=<file> reads another data file.
 * The host names (www.epg.example, apps.epg.example) are not told apart; the paths are.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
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
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String BASE = "https://www.epg.example";
    static final String APP = "/com.lanvetec.mobile.epg.android.free/1.0/";
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final int METAINT = 8192;      // audio bytes between ICY metadata blocks
    static final int FRAME = 417;         // silent MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, no padding

    // data file
    static final Map<String, String> settings = new HashMap<>();
    static final List<String[]> categories = new ArrayList<>();               // number, name, description
    static final Map<String, Map<String, String>> channels = new LinkedHashMap<>();
    static final List<String[]> programmes = new ArrayList<>();               // MediaNo, days, HH:mm, name
    static final List<Long> blockedDevices = new ArrayList<>();
    // state: registered devices (number -> hash), messages and reports
    static final Map<Long, String> devices = new HashMap<>();
    static final List<String> contacts = new ArrayList<>();
    static final List<String> reports = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static Path stateDir;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/server/StubServer.java <port> <keystore.p12> <storepass> [stateDir]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        load(Paths.get(System.getProperty("stub.data", "stubs/server/epg-data.txt")));
        if (args.length > 3) {
            stateDir = Paths.get(args[3]);
            Files.createDirectories(stateDir);
        }
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("ready");
        System.out.flush();
    }

    static void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "setting": settings.put(f[1], f[2]); break;
                case "device":
                    devices.put(Long.parseLong(f[1]), f[2]);
                    if ("false".equals(f[3])) blockedDevices.add(Long.parseLong(f[1]));
                    break;
                case "category": categories.add(new String[] {f[1], f[2], f[3]}); break;
                case "channel": {
                    Map<String, String> c = new HashMap<>();
                    c.put("MediaNo", f[1]);
                    for (int i = 2; i < f.length; i++) {
                        int eq = f[i].indexOf('=');
                        c.put(f[i].substring(0, eq), f[i].substring(eq + 1));
                    }
                    channels.put(f[1], c);
                    break;
                }
                case "programme": programmes.add(new String[] {f[1], f[2], f[3], f[4]}); break;
                default: throw new IOException("unknown record in " + file + ": " + line);
            }
        }
    }

    static void start(int port, String keystore, String password) throws Exception {
        char[] pw = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // ---------------------------------------------------------------- routing

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            boolean get = method.equals("GET"), post = method.equals("POST");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (get && path.equals("/epg/get.php")) {
                String no = query.get("mediaNo");
                b64(ex, no == null ? nowOnList() : schedule(no));
            } else if (get && path.equals("/epg/media.php")) {
                b64(ex, mediaList());
            } else if (get && path.equals("/epg/item.php")) {
                Map<String, String> c = channels.get(query.getOrDefault("mediaNo", ""));
                text(ex, c == null ? "error" : resolved(c));
            } else if (post && path.equals("/epg/callback.php")) {
                Matcher m = Pattern.compile("data-media=\"([^\"]*)\"").matcher(form(ex).getOrDefault("source", ""));
                Map<String, String> c = m.find() ? channels.get(m.group(1)) : null;
                text(ex, c == null ? "error" : resolved(c));
            } else if (post && path.equals("/epg/report.php")) {
                keep(reports, "reports.log", form(ex));
                text(ex, "ok");
            } else if (post && path.equals(APP + "init.php")) {
                b64(ex, init(form(ex)));
            } else if (post && path.equals(APP + "contact.php")) {
                text(ex, contact(form(ex)));
            } else if (get && path.matches("/page/[^/]+\\.html") && page(path.substring(6, path.length() - 5)) != null) {
                send(ex, 200, "text/html; charset=utf-8", page(path.substring(6, path.length() - 5)).getBytes(StandardCharsets.UTF_8));
            } else if (get && path.matches("/stream/[A-Za-z0-9_-]+\\.m3u8")) {
                send(ex, 200, "application/vnd.apple.mpegurl", playlist(path.substring(8, path.length() - 5)).getBytes(StandardCharsets.UTF_8));
            } else if (get && path.matches("/stream/[A-Za-z0-9_-]+/[0-9]+\\.ts")) {
                send(ex, 200, "video/mp2t", segment());
            } else if (get && path.startsWith("/radio/") && channels.containsKey(path.substring(7))) {
                radio(ex, channels.get(path.substring(7)));
            } else if (get && path.matches("/logo/[^/]+\\.png")) {
                send(ex, 200, "image/png", logo(path.substring(6, path.length() - 4)));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The app decodes these answers: Base64 of the UTF-8 JSON. */
    static void b64(HttpExchange ex, String json) throws IOException {
        text(ex, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Fields of a multipart/form-data body (parts with Content-Disposition: form-data; name="..."). */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(type);
        if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !b.find()) return fields;
        String boundary = b.group(1) != null ? b.group(1) : b.group(2);
        // ISO-8859-1 maps each byte to one char, so the text can be cut and turned back into the same bytes
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?i)content-disposition:\\s*form-data;[^\r\n]*?\\bname=\"([^\"]*)\"");
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            if (part.startsWith("--")) break;                       // the closing delimiter
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;                                // preamble
            Matcher n = name.matcher(part.substring(0, split));
            if (!n.find()) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    // ---------------------------------------------------------------- JSON by hand

    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    /** A JSON object of string values, from key, value, key, value, ... */
    static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) sb.append(i == 0 ? "" : ",").append(q(kv[i])).append(':').append(q(kv[i + 1]));
        return sb.append('}').toString();
    }

    // ---------------------------------------------------------------- programme guide

    record Show(LocalDateTime start, String name) {}

    /** The channel's programmes on one day, in order of start time. */
    static List<Show> day(String mediaNo, LocalDate date) {
        String dow = date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        List<Show> shows = new ArrayList<>();
        for (String[] p : programmes) {
            if (!p[0].equals(mediaNo)) continue;
            if (p[1].equals("*") || List.of(p[1].split(",")).contains(dow)) {
                shows.add(new Show(date.atTime(LocalTime.parse(p[2], HM)), p[3]));
            }
        }
        shows.sort((a, b) -> a.start().compareTo(b.start()));
        return shows;
    }

    /** The programme on now and the start of the one after it (null when the channel has no programme). */
    static Show[] onNow(String mediaNo, LocalDateTime now) {
        List<Show> all = new ArrayList<>();
        for (int d = -1; d <= 2; d++) all.addAll(day(mediaNo, now.toLocalDate().plusDays(d)));
        for (int i = all.size() - 1; i >= 0; i--) {
            if (!all.get(i).start().isAfter(now)) {
                Show next = i + 1 < all.size() ? all.get(i + 1) : new Show(all.get(i).start().plusHours(1), "");
                return new Show[] {all.get(i), next};
            }
        }
        return null;
    }

    static String nowOnList() {
        LocalDateTime now = LocalDateTime.now();
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> c : channels.values()) {
            String no = c.get("MediaNo");
            Show[] on = onNow(no, now);
            String nowJson = on == null ? obj("name", "", "start", "", "end", "", "duration", "")
                    : obj("name", on[0].name(), "start", on[0].start().format(HM), "end", on[1].start().format(HM),
                          "duration", Duration.between(on[0].start(), on[1].start()).toMinutes() + " min");
            sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(q(no)).append(",\"name\":").append(q(c.get("MediaName")))
              .append(",\"logo\":").append(q(BASE + "/logo/" + no + ".png")).append(",\"now\":").append(nowJson).append('}');
        }
        return sb.append(']').toString();
    }

    static String schedule(String mediaNo) {
        if (!channels.containsKey(mediaNo)) return "{\"schedule\":[]}";
        LocalDateTime now = LocalDateTime.now();
        Show[] on = onNow(mediaNo, now);
        String[] names = {"{yesterday}", "{today}", "{tomorrow}"};
        StringBuilder sb = new StringBuilder("{\"schedule\":[");
        for (int d = -1; d <= 1; d++) {
            sb.append(d > -1 ? "," : "").append("{\"name\":").append(q(names[d + 1])).append(",\"active\":").append(d == 0).append(",\"program\":[");
            List<Show> shows = day(mediaNo, now.toLocalDate().plusDays(d));
            for (int i = 0; i < shows.size(); i++) {
                Show s = shows.get(i);
                sb.append(i > 0 ? "," : "").append("{\"start\":").append(q(s.start().format(HM))).append(",\"name\":").append(q(s.name()))
                  .append(",\"active\":").append(on != null && on[0].equals(s)).append('}');
            }
            sb.append("]}");
        }
        return sb.append("]}").toString();
    }

    // ---------------------------------------------------------------- devices, contact, reports

    static String init(Map<String, String> f) {
        long no;
        String hash;
        synchronized (devices) {
            no = parseLong(f.get("DeviceNo"));
            hash = f.getOrDefault("DeviceHash", "");
            if (no <= 0 || hash.isEmpty() || !hash.equals(devices.get(no))) {
                no = 1;
                while (devices.containsKey(no)) no++;
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
                hash = hex.toString();
                devices.put(no, hash);
            }
        }
        return "{\"deviceNo\":" + no + ",\"deviceHash\":" + q(hash)
                + ",\"deviceStatus\":" + !blockedDevices.contains(no)
                + ",\"updateMessage\":" + q(settings.getOrDefault("updateMessage", ""))
                + ",\"updatePackageName\":" + q(settings.getOrDefault("updatePackageName", ""))
                + ",\"updateServer\":" + q(settings.getOrDefault("updateServer", ""))
                + ",\"updateStatus\":" + Boolean.parseBoolean(settings.get("updateStatus"))
                + ",\"adsPeriod\":" + Integer.parseInt(settings.getOrDefault("adsPeriod", "0"))
                + ",\"adsTimeout\":" + Integer.parseInt(settings.getOrDefault("adsTimeout", "0"))
                + ",\"adMobBannerAds\":" + Boolean.parseBoolean(settings.get("adMobBannerAds"))
                + ",\"adMobInterstitialAds\":" + Boolean.parseBoolean(settings.get("adMobInterstitialAds"))
                + ",\"mediaServerUrl\":" + q(BASE + "/epg/media.php")
                + ",\"reportServerUrl\":" + q(BASE + "/epg/report.php") + "}";
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String contact(Map<String, String> f) throws IOException {
        for (String key : new String[] {"Name", "Email", "Message"}) {
            if (f.getOrDefault(key, "").isBlank()) return "error";
        }
        String hash = f.getOrDefault("DeviceHash", "");
        synchronized (devices) {
            if (hash.isEmpty() || !hash.equals(devices.get(parseLong(f.get("DeviceNo"))))) return "error";
        }
        Map<String, String> kept = new LinkedHashMap<>();
        for (String key : new String[] {"DeviceNo", "Name", "Email", "Message"}) kept.put(key, f.get(key));
        keep(contacts, "contact.log", kept);
        return "ok";
    }

    /** Keeps one line (time, then key=value fields) in memory and, with a state folder, in its log file. */
    static void keep(List<String> list, String logName, Map<String, String> fields) throws IOException {
        StringBuilder line = new StringBuilder(LocalDateTime.now().withNano(0).toString());
        fields.forEach((k, v) -> line.append('\t').append(k).append('=')
                .append(String.valueOf(v).replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n")));
        synchronized (list) {
            list.add(line.toString());
            if (stateDir != null) {
                Files.writeString(stateDir.resolve(logName), line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
    }

    // ---------------------------------------------------------------- media list and OpenTypes

    static String mediaList() {
        StringBuilder sb = new StringBuilder("{\"categories\":[");
        for (String[] c : categories) {
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
              .append(obj("number", c[0], "name", c[1], "description", c[2], "logo", BASE + "/logo/c" + c[0] + ".png"));
        }
        sb.append("],\"channels\":[");
        String[] keys = {"MediaNo", "MediaName", "MediaLogo", "Description", "Categories", "MediaUrl", "MediaType", "PlayerType",
                "PlayerControl", "OpenType", "PatternText", "StaticText", "LinkIndex", "Headers", "UserAgent"};
        boolean first = true;
        for (Map<String, String> c : channels.values()) {
            String[] kv = new String[keys.length * 2];
            for (int i = 0; i < keys.length; i++) {
                kv[2 * i] = keys[i];
                kv[2 * i + 1] = keys[i].equals("MediaLogo") ? BASE + "/logo/" + c.get("MediaNo") + ".png" : c.getOrDefault(keys[i], "");
            }
            sb.append(first ? "" : ",").append(obj(kv));
            first = false;
        }
        return sb.append("]}").toString();
    }

    /** Where a channel's page, item or callback leads: a direct media description (plain JSON). */
    static String resolved(Map<String, String> c) {
        return obj("MediaNo", c.get("MediaNo"), "MediaName", c.get("MediaName"),
                "MediaUrl", c.getOrDefault("Stream", c.getOrDefault("MediaUrl", "")),
                "MediaType", c.getOrDefault("MediaType", ""), "PlayerType", c.getOrDefault("PlayerType", ""),
                "PlayerControl", c.getOrDefault("PlayerControl", ""), "OpenType", "direct", "PatternText", "", "StaticText", "",
                "LinkIndex", "", "Headers", c.getOrDefault("Headers", ""), "UserAgent", c.getOrDefault("UserAgent", ""));
    }

    /** The web page of a channel whose OpenType reads a page; null for other channels. */
    static String page(String mediaNo) {
        Map<String, String> c = channels.get(mediaNo);
        if (c == null) return null;
        String name = c.get("MediaName").replace("&", "&amp;").replace("<", "&lt;");
        String stream = c.getOrDefault("Stream", "");
        String body;
        switch (c.getOrDefault("OpenType", "")) {
            case "callback":
                body = "<div id=\"player\" data-media=\"" + mediaNo + "\"></div>\n<p>Loading " + name + "</p>";
                break;
            case "graphm3u8": {
                // two usable links, one repeated, and one elided with "..." (the app keeps the first two)
                String stem = stream.substring(0, stream.length() - ".m3u8".length());
                String token = Long.toHexString(System.currentTimeMillis() / 60000);
                body = "<ul>\n<li><a href=\"" + stream + "\">Main</a></li>\n"
                        + "<li><a href=\"" + stem + "_hd.m3u8?token=" + token + "\">HD</a></li>\n"
                        + "<li><a href=\"" + stream + "\">Main (again)</a></li>\n"
                        + "<li>" + BASE + "/stream/.../backup.m3u8</li>\n</ul>";
                break;
            }
            case "pattern":
                body = "<div id=\"player\"></div>\n<script>\nplayer.setup({\"file\":\"" + stream + "\",\"autostart\":true});\n</script>";
                break;
            case "staticpattern": {
                String prefix = c.getOrDefault("StaticText", "");
                String path = stream.startsWith(prefix) ? stream.substring(prefix.length()) : stream;
                body = "<audio id=\"player\" data-src=\"" + path + "\" controls></audio>";
                break;
            }
            default:
                return null;
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>\n<body>\n<h1>" + name
                + "</h1>\n" + body + "\n</body></html>\n";
    }

    /** A live HLS media playlist of 6-second segments, numbered from the clock. */
    static String playlist(String name) {
        long seq = System.currentTimeMillis() / 6000;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (long s = seq; s < seq + 3; s++) sb.append("#EXTINF:6.0,\n").append(name).append('/').append(s).append(".ts\n");
        return sb.toString();
    }

    /** A short MPEG transport stream segment: null packets only. */
    static byte[] segment() {
        byte[] ts = new byte[188 * 7];
        for (int p = 0; p < 7; p++) {
            java.util.Arrays.fill(ts, p * 188, p * 188 + 188, (byte) 0xFF);
            ts[p * 188] = 0x47;
            ts[p * 188 + 1] = 0x1F;
            ts[p * 188 + 3] = 0x10;
        }
        return ts;
    }

    /** Bytes [offset, offset+n) of an endless run of silent MP3 frames. */
    static byte[] audio(long offset, int n) {
        byte[] header = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x64};
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            int pos = (int) ((offset + i) % FRAME);
            out[i] = pos < 4 ? header[pos] : 0;
        }
        return out;
    }

    /** An ICY (Shoutcast-style) stream: with "Icy-MetaData: 1", one metadata block naming the programme on now. */
    static void radio(HttpExchange ex, Map<String, String> c) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getResponseHeaders().set("icy-name", c.get("MediaName"));
        if ("1".equals(String.valueOf(ex.getRequestHeaders().getFirst("Icy-MetaData")).trim())) {
            Show[] on = onNow(c.get("MediaNo"), LocalDateTime.now());
            byte[] meta = ("StreamTitle='" + (on == null ? "" : on[0].name()) + "';").getBytes(StandardCharsets.UTF_8);
            int blocks = Math.min(255, (meta.length + 15) / 16);
            byte[] block = new byte[1 + 16 * blocks];
            block[0] = (byte) blocks;
            System.arraycopy(meta, 0, block, 1, Math.min(meta.length, 16 * blocks));
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
            body.write(audio(0, METAINT));
            body.write(block);
            body.write(audio(METAINT, METAINT));
        } else {
            body.write(audio(0, 2 * METAINT));
        }
        send(ex, 200, "audio/mpeg", body.toByteArray());
    }

    /** A small PNG of one colour, the colour worked out from the name. */
    static byte[] logo(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor(((name.hashCode() * 0x9E3779B1) >>> 16) / 65536f, 0.6f, 0.85f);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
