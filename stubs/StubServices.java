/*
 * STAND-IN, not the real services: replaces the outside services PrivoNix calls, for machines that
 * cannot reach them. It serves, on one host:
 *   - a Pexels-shaped video search (GET /videos/search, key in Authorization),
 *   - a Pixabay-shaped video search (GET /api/videos/, key as ?key=),
 *   - the files those answers link to (/files/<id>-<w>x<h>.mp4, /thumbs/<id>[-<size>].jpg),
 *   - Azure OpenAI images/generations and chat/completions, on the classic
 *     /openai/deployments/<name>/<op>?api-version= and the v1 /openai/v1/<op> paths (api-key header).
 * Searches answer from a small catalogue held here; pictures are plain shapes drawn from the prompt.
 *
 *   java stubs/StubServices.java <port> [key] [keystore]
 *
 * Listens on 127.0.0.1 only, over HTTPS, with stubs/stub-keystore.p12 (made once with keytool for
 * 127.0.0.1 and localhost, password privonix-stub). Every service takes the one key given
 * (default stub-key); a wrong or missing key gets 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServices {
    static String key = "stub-key";

    /** One catalogue entry; its renditions are 16:9 at the standard widths up to maxWidth. */
    record Video(int id, String subject, String look, String type, int maxWidth, int duration, int downloads, String user) {
        String tags() { return subject + ", " + look + ", background, loop"; }
        String slug() { return (look + " " + subject).replace(' ', '-'); }
        boolean matches(String q) {
            for (String w : q.toLowerCase().split("[^a-z0-9]+"))
                if (!w.isEmpty() && !tags().contains(w)) return false;
            return true;
        }
        List<Integer> widths() {
            List<Integer> out = new ArrayList<>();
            for (int w : new int[] {3840, 1920, 1280, 960, 640}) if (w <= maxWidth) out.add(w);
            return out;
        }
    }

    static final List<Video> CATALOGUE = new ArrayList<>();
    static {
        String[] subjects = {"ocean", "forest", "city", "fire", "space", "rain"};
        String[] looks = {"calm", "bright", "night", "slow motion", "aerial", "abstract"};
        String[] users = {"Ana Lima", "Ben Okafor", "Chen Wei", "Dara Novak"};
        int id = 1000;
        for (String s : subjects)
            for (String l : looks) {
                id++;
                int maxWidth = id % 3 == 0 ? 3840 : id % 3 == 1 ? 1920 : 1280;
                String type = l.equals("abstract") ? "animation" : "film";
                CATALOGUE.add(new Video(id, s, l, type, maxWidth, 8 + id % 20, id * 7919 % 5000, users[id % 4]));
            }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) key = args[1];
        char[] pw = "privonix-stub".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args.length > 2 ? args[2] : "stubs/stub-keystore.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServices::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stub services on https://127.0.0.1:" + port);
    }

    static final Pattern AZURE = Pattern.compile("/openai/(?:deployments/([^/]+)|v1)/(images/generations|chat/completions)");
    static final Pattern FILE = Pattern.compile("/files/(\\d+)-(\\d+)x(\\d+)\\.mp4");
    static final Pattern THUMB = Pattern.compile("/thumbs/(\\d+)(?:-\\w+)?\\.jpg");

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "https://" + ex.getRequestHeaders().getFirst("Host");
            Matcher m;
            if (path.equals("/videos/search")) {
                if (!key.equals(ex.getRequestHeaders().getFirst("Authorization"))) send(ex, 401, json(Map.of("error", "Unauthorized")), "application/json");
                else send(ex, 200, json(pexels(q, base)), "application/json");
            } else if (path.equals("/api/videos/")) {
                if (!key.equals(q.get("key"))) send(ex, 401, "[ERROR 401] \"key\" is invalid", "text/plain");
                else send(ex, 200, json(pixabay(q, base)), "application/json");
            } else if ((m = FILE.matcher(path)).matches() && find(Integer.parseInt(m.group(1))) != null) {
                // Unlike the real file links, which serve encoded video, this body is not
                // playable. It holds only an ftyp box and an mdat box of filler bytes. For
                // example, width 640 gives 2560 filler bytes.
                send(ex, 200, mp4(Integer.parseInt(m.group(2))), "video/mp4");
            } else if ((m = THUMB.matcher(path)).matches() && find(Integer.parseInt(m.group(1))) != null) {
                Video v = find(Integer.parseInt(m.group(1)));
                // Unlike the real services' preview images, the thumbnail here is coloured discs
                // drawn from the entry's tags.
                send(ex, 200, picture(v.tags(), 0, 160, 90, "jpg"), "image/jpeg");
            } else if ((m = AZURE.matcher(path)).matches() && ex.getRequestMethod().equals("POST")) {
                azure(ex, m.group(1), m.group(2));
            } else {
                send(ex, 404, json(Map.of("error", "Not found")), "application/json");
            }
        } catch (RuntimeException e) {
            send(ex, 400, json(Map.of("error", Map.of("code", "BadRequest", "message", String.valueOf(e.getMessage())))), "application/json");
        } finally {
            ex.close();
        }
    }

    static Video find(int id) {
        return CATALOGUE.stream().filter(v -> v.id() == id).findFirst().orElse(null);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) out.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static int num(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s); } catch (NumberFormatException e) { return dflt; }
    }

    /** One page of the matches, and the total. */
    static List<Video> page(List<Video> hits, Map<String, String> q) {
        int per = Math.max(1, Math.min(200, num(q.get("per_page"), 15)));
        int from = (Math.max(1, num(q.get("page"), 1)) - 1) * per;
        return from >= hits.size() ? List.of() : hits.subList(from, Math.min(hits.size(), from + per));
    }

    static Map<String, Object> pexels(Map<String, String> q, String base) {
        List<Video> hits = CATALOGUE.stream().filter(v -> v.matches(q.getOrDefault("query", ""))).toList();
        List<Object> videos = new ArrayList<>();
        for (Video v : page(hits, q)) {
            List<Object> files = new ArrayList<>();
            for (int w : v.widths())
                files.add(map("id", v.id() * 10000 + w, "quality", w >= 3840 ? "uhd" : w >= 1280 ? "hd" : "sd",
                    "file_type", "video/mp4", "width", w, "height", w * 9 / 16, "link", fileUrl(base, v, w)));
            videos.add(map("id", v.id(), "width", v.maxWidth(), "height", v.maxWidth() * 9 / 16, "duration", v.duration(),
                "url", base + "/video/" + v.slug() + "-" + v.id() + "/", "image", base + "/thumbs/" + v.id() + ".jpg",
                "user", map("id", v.user().hashCode() & 0xffff, "name", v.user(), "url", base + "/@" + v.user().replace(' ', '-')),
                "video_files", files));
        }
        return map("page", num(q.get("page"), 1), "per_page", num(q.get("per_page"), 15), "total_results", hits.size(), "videos", videos);
    }

    static Map<String, Object> pixabay(Map<String, String> q, String base) {
        String type = q.getOrDefault("video_type", "all");
        int minWidth = num(q.get("min_width"), 0);
        List<Video> hits = new ArrayList<>(CATALOGUE.stream().filter(v -> v.matches(q.getOrDefault("q", "")))
            .filter(v -> type.equals("all") || v.type().equals(type)).filter(v -> v.maxWidth() >= minWidth).toList());
        hits.sort("latest".equals(q.get("order")) ? Comparator.comparingInt(Video::id).reversed()
            : Comparator.comparingInt(Video::downloads).reversed());
        List<Object> out = new ArrayList<>();
        for (Video v : page(hits, q)) {
            Map<String, Object> renditions = new LinkedHashMap<>();
            int large = v.maxWidth() >= 1920 ? v.maxWidth() : 0;
            int[] widths = {large, 1280, 960, 640};
            String[] names = {"large", "medium", "small", "tiny"};
            for (int i = 0; i < 4; i++) {
                int w = widths[i];
                renditions.put(names[i], map("url", w == 0 ? "" : fileUrl(base, v, w), "width", w, "height", w * 9 / 16,
                    "size", w * 2000, "thumbnail", w == 0 ? "" : base + "/thumbs/" + v.id() + "-" + names[i] + ".jpg"));
            }
            out.add(map("id", v.id(), "pageURL", base + "/videos/" + v.slug() + "-" + v.id() + "/", "type", v.type(),
                "tags", v.tags(), "duration", v.duration(), "videos", renditions, "views", v.downloads() * 3,
                "downloads", v.downloads(), "likes", v.downloads() / 10, "user_id", v.user().hashCode() & 0xffff, "user", v.user()));
        }
        return map("total", hits.size(), "totalHits", hits.size(), "hits", out);
    }

    static String fileUrl(String base, Video v, int w) {
        return base + "/files/" + v.id() + "-" + w + "x" + (w * 9 / 16) + ".mp4";
    }

    /** An MP4-shaped body: an ftyp box, then an mdat box whose size grows with the width. */
    static byte[] mp4(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, 0, 0, 24});
        out.writeBytes("ftypisom\0\0\2\0isommp41".getBytes(StandardCharsets.ISO_8859_1));
        int n = width * 4;
        out.writeBytes(new byte[] {(byte) ((n + 8) >> 24), (byte) ((n + 8) >> 16), (byte) ((n + 8) >> 8), (byte) (n + 8)});
        out.writeBytes("mdat".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < n; i++) out.write(i * 31);
        return out.toByteArray();
    }

    /** Coloured discs on a black ground, one per word of the text; the variant shifts them. */
    static byte[] picture(String text, int variant, int w, int h, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        for (String word : text.toLowerCase().split("[^a-z0-9]+")) {
            if (word.isEmpty()) continue;
            int hash = (word + variant).hashCode();
            g.setColor(Color.getHSBColor((hash & 0xff) / 255f, 0.8f, 1f));
            int r = h / 8 + Math.floorMod(hash >> 8, Math.max(1, h / 4));
            g.fillOval(Math.floorMod(hash >> 4, w) - r, Math.floorMod(hash >> 12, h) - r, 2 * r, 2 * r);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, format, out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    static final String[] MOTIFS = {"neon rings", "light tunnel", "glowing particles", "laser grid",
        "aurora waves", "fractal bloom", "starfield", "liquid light"};

    static void azure(HttpExchange ex, String deployment, String op) throws IOException {
        if (!key.equals(ex.getRequestHeaders().getFirst("api-key"))) {
            send(ex, 401, json(Map.of("error", Map.of("code", "401",
                "message", "Access denied: the API key is missing or wrong for this resource."))), "application/json");
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> body = (Map<String, Object>) new Parser(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
        // The deployment name or body model is only echoed back in chat replies. No deployment is
        // looked up, whereas Azure answers an unknown deployment with 404.
        Object model = deployment != null ? deployment : body.get("model");
        if (model == null) throw new IllegalArgumentException("The v1 API needs the model in the request body");
        long now = System.currentTimeMillis() / 1000;
        if (op.equals("images/generations")) {
            String prompt = String.valueOf(body.getOrDefault("prompt", "")).trim();
            if (prompt.isEmpty()) throw new IllegalArgumentException("prompt is required");
            int n = body.get("n") instanceof Number x ? x.intValue() : 1;
            if (n < 1 || n > 10) throw new IllegalArgumentException("n must be between 1 and 10");
            String[] size = String.valueOf(body.getOrDefault("size", "1024x1024")).split("x");
            List<Object> data = new ArrayList<>();
            for (int i = 0; i < n; i++)
                data.add(map("b64_json", Base64.getEncoder().encodeToString(
                    picture(prompt, i, Integer.parseInt(size[0]), Integer.parseInt(size[1]), "png"))));
            send(ex, 200, json(map("created", now, "data", data)), "application/json");
            return;
        }
        String ask = "";
        if (body.get("messages") instanceof List<?> messages)
            for (Object o : messages)
                if (o instanceof Map<?, ?> msg && "user".equals(msg.get("role"))) ask = String.valueOf(msg.get("content"));
        Matcher count = Pattern.compile("(\\d+)").matcher(ask);
        // Unlike a real chat deployment, nothing is generated. The first number in the last user
        // message sets the count, capped at the 8 motifs, and 4 is used when there is no number.
        // For example, "give 12 ideas, theme: rain" yields 8 ideas titled "Rain: neon rings" and
        // so on.
        int n = count.find() ? Math.min(Integer.parseInt(count.group(1)), MOTIFS.length) : 4;
        String theme = ask.contains("theme:") ? ask.substring(ask.indexOf("theme:") + 6).trim() : ask.trim();
        List<Object> ideas = new ArrayList<>();
        for (int i = 0; i < n; i++)
            ideas.add(map("title", Character.toUpperCase(theme.charAt(0)) + theme.substring(1) + ": " + MOTIFS[i],
                "prompt", MOTIFS[i] + " shaped by " + theme + ", luminous on a pure black background, bold shapes, high contrast, saturated colour, no text"));
        send(ex, 200, json(map("id", "chatcmpl-" + now, "object", "chat.completion", "created", now, "model", model,
            "choices", List.of(map("index", 0, "message", map("role", "assistant", "content", json(map("ideas", ideas))),
                "finish_reason", "stop")))), "application/json");
    }

    static void send(HttpExchange ex, int status, Object body, String type) throws IOException {
        byte[] b = body instanceof byte[] bytes ? bytes : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            return sb.append('}').toString();
        }
        if (v instanceof List<?> l) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : l) sb.append(sb.length() > 1 ? "," : "").append(json(o));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Reads the JSON request bodies: objects, arrays, strings, numbers, true, false, null. */
    static class Parser {
        final String s;
        int i;

        Parser(String s) { this.s = s; }

        Object value() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (!next('}')) {
                    next(',');
                    String k = (String) value();
                    next(':');
                    m.put(k, value());
                }
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (!next(']')) { next(','); l.add(value()); }
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d != '\\') { sb.append(d); continue; }
                    d = s.charAt(++i);
                    switch (d) {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case 'r' -> sb.append('\r');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                        default -> sb.append(d);
                    }
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        /** Skips white space, then takes the character c if it is next. */
        boolean next(char c) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            if (s.charAt(i) != c) return false;
            i++;
            return true;
        }
    }
}
