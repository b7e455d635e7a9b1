/*
 * Stand-in for the station server that the app's backend would be: serves station data from the
 * JSON files in stubs/server/data, computes the current show and now-playing song at request time,
 * generates WAV tones as audio streams, and stores the events, uploads, registrations and purchase
 * tokens it receives (in memory only). It also answers Twitter's credentials check for the one
 * test account it holds.
 *
 * JDK only, one file. Run it as a single-file program from the repository root:
 *     java stubs/server/java/stationserver/StationServer.java stubs/server/data 18080
 * or start it from a test with new StationServer(0, dataDir).start() and read port().
 *
 * Absolute URLs in the data files are written as "{base}/..."; every JSON answer replaces {base}
 * with "http://" + the request's Host header, so the same data works on any host and port.
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StationServer {

    /** ISO-8601 with a numeric offset ("+00:00", never "Z"). */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final int SAMPLE_RATE = 22050;
    /** Bits per second of the generated audio: 16-bit mono at SAMPLE_RATE. */
    private static final int BITRATE = 16 * SAMPLE_RATE;
    /** Length of a live stream's file; the player plays it again when it ends. */
    private static final int LIVE_SECONDS = 60;
    private static final String TRITON_SUFFIX = "_SC";
    /** The mountpoint details of a known Triton mount; filled with host, port and mount, then the audio's bitrate and sample rate. */
    private static final String TRITON_MOUNT = """
             <transports><transport mountSuffix="_SC">http</transport></transports>
             <metadata><shoutcast-v1 enabled="true" mountSuffix="_SC"/><sse-sideband enabled="true" \
            streamSuffix="/sbmid" metadataSuffix="/metadata"/></metadata>
             <servers><server sid="1"><ip>%s</ip><ports><port type="http">%s</port></ports></server></servers>
             <mount>%s</mount><format>WAV</format><bitrate>%4$d</bitrate>
             <media-format container="wav" cuepoints="andoxml" trackScheme="audio"><audio index="0" \
            samplerate="%5$d" codec="pcm" bitrate="%4$d" channels="1"/></media-format>
             <authentication>0</authentication><timeout>0</timeout><send-page-url>0</send-page-url>
            """;

    private final int requestedPort;
    private final Path dataDir;
    private HttpServer server;
    private ExecutorService executor;

    // Station data, read by start() and not changed afterwards; stations are keyed by id.
    private Map<String, Object> appConfig;
    private Map<String, Object> clientFeatures;
    private final Map<String, Map<String, Object>> stations = new TreeMap<>();

    // What clients sent; guarded by this.
    private final List<Map<String, Object>> events = new ArrayList<>();
    /** The listener's rating of each show or song, by the app's id for it. */
    private final Map<String, Object> ratings = new LinkedHashMap<>();
    private final List<Map<String, Object>> uploads = new ArrayList<>();
    private final Map<Long, byte[]> uploadBytes = new HashMap<>();
    private final List<Map<String, Object>> registrations = new ArrayList<>();
    private final List<Map<String, Object>> tokens = new ArrayList<>();

    public StationServer(int port, Path dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        Path dataDir = Path.of(args.length > 0 ? args[0] : "stubs/server/data");
        StationServer server = new StationServer(args.length > 1 ? Integer.parseInt(args[1]) : 18080, dataDir);
        server.start();
        System.out.println("Station server listening on http://localhost:" + server.port()
                + "/ (data: " + dataDir.toAbsolutePath().normalize() + ")");
        Thread.currentThread().join();
    }

    /** Reads app-config.json, client-features.json and every station-ID.json, then starts serving. */
    public void start() throws IOException {
        appConfig = readObject(dataDir.resolve("app-config.json"));
        clientFeatures = readObject(dataDir.resolve("client-features.json"));
        stations.clear();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir, "station-*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                stations.put(name.substring("station-".length(), name.length() - ".json".length()), readObject(file));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "station-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // Started from a daemon thread, the server's dispatcher thread is a daemon too: a JVM can exit without stop().
        try {
            executor.submit(server::start).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException("could not start the server", e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port; differs from the requested one when that was 0. */
    public int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** Stored events of the given type (all types when null), oldest first. */
    public synchronized List<Map<String, Object>> events(String type) {
        return copies(events.stream().filter(event -> type == null || type.equals(event.get("type"))).toList());
    }

    /** Metadata of the stored uploads, each with its content under "bytes" (a byte[]). */
    public synchronized List<Map<String, Object>> uploads() {
        List<Map<String, Object>> copy = copies(uploads);
        copy.forEach(upload -> upload.put("bytes", uploadBytes.get((Long) upload.get("id")).clone()));
        return copy;
    }

    public synchronized List<Map<String, Object>> registrations() {
        return copies(registrations);
    }

    public synchronized List<Map<String, Object>> tokens() {
        return copies(tokens);
    }

    private static List<Map<String, Object>> copies(List<Map<String, Object>> list) {
        return new ArrayList<>(list.stream().<Map<String, Object>>map(LinkedHashMap::new).toList());
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Request request = new Request(exchange);
            try {
                route(request);
            } catch (HttpError e) {
                request.json(e.status, map("error", e.getMessage()));
            } catch (IllegalArgumentException e) {
                request.json(400, map("error", "bad request: " + e.getMessage()));
            } catch (RuntimeException e) {
                request.json(500, map("error", String.valueOf(e)));
            }
        }
    }

    private void route(Request r) throws IOException {
        String[] s = r.segments;
        if (r.is("GET", "app-config")) {
            r.json(200, appConfig);
        } else if (r.is("GET", "client-features")) {
            r.json(200, clientFeatures(r.param("email")));
        } else if (r.is("GET", "features")) {
            r.json(200, features(r.param("station")));
        } else if (r.is("GET", "stations", "*", "current-show")) {
            r.json(200, currentShow(s[1]));
        } else if (r.is("GET", "stations", "*", "shows")) {
            r.json(200, map("shows", pick(obj(station(s[1]).get("shows")), r.param("source"), "show source")));
        } else if (r.is("GET", "stations", "*", "playing-songs")) {
            r.json(200, map("isLive", true, "songs", playingSongs(station(s[1]))));
        } else if (r.is("GET", "stations", "*", "posts")) {
            r.json(200, map("posts", posts(station(s[1]), r.param("type"), r.param("source"))));
        } else if (r.is("GET", "stations", "*", "feed")) {
            r.json(200, pick(obj(station(s[1]).get("feeds")), r.param("source"), "feed source"));
        } else if (r.is("GET", "stations", "*", "live.wav")) {
            r.send(200, "audio/wav", wav(LIVE_SECONDS, ((Number) station(s[1]).getOrDefault("liveToneHz", 440)).doubleValue()));
        } else if (r.is("GET", "stations", "*", "schedule")) {
            r.json(200, map("schedule", station(s[1]).get("schedule")));
        } else if (r.is("POST", "ratings")) {
            Map<String, Object> body = jsonBody(r);
            synchronized (this) {
                ratings.put((String) body.get("id"), body.get("rating"));
            }
            r.json(200, map("rating", body.get("rating")));
        } else if (r.is("GET", "ratings")) {
            synchronized (this) {
                r.json(200, map("rating", ratings.getOrDefault(r.param("id"), "IDLE")));
            }
        } else if (r.is("POST", "events", "*")) {
            r.json(200, storeEvent(s[1], jsonBody(r)));
        } else if (r.is("GET", "events")) {
            r.json(200, map("events", events(r.param("type"))));
        } else if (r.is("POST", "uploads")) {
            long id = storeUpload(r);
            r.json(200, map("id", id, "url", "{base}/uploads/" + id));
        } else if (r.is("GET", "uploads")) {
            synchronized (this) {
                r.json(200, map("uploads", uploads));
            }
        } else if (r.is("GET", "uploads", "*")) {
            sendUpload(r, Long.parseLong(s[1]));
        } else if (r.is("POST", "subscriptions")) {
            storeToken(jsonBody(r));
            r.json(200, map("subscribed", true));
        } else if (r.is("POST", "register")) {
            Object userId = register(jsonBody(r));
            r.json(200, userId != null ? map("success", true, "userId", userId) : map("success", false));
        } else if (r.is("GET", "1.1", "account", "verify_credentials.json")) {
            r.json(200, twitterAccount(r));
        } else if (r.is("GET", "api", "livestream")) {
            r.send(200, "application/xml", tritonConfig(r).getBytes(UTF_8));
        } else if (r.is("GET", "audio", "*") && s[1].endsWith(".wav")) {
            double seconds = Math.max(0, Math.min(600, number(r.param("seconds"), 30)));
            r.send(200, "audio/wav", wav(seconds, toneHz(s[1].substring(0, s[1].length() - ".wav".length()))));
        } else if (r.is("GET", "images", "*") && s[1].endsWith(".png")) {
            r.send(200, "image/png", png(s[1]));
        } else if (r.is("GET", "*") && s[0].endsWith(TRITON_SUFFIX)
                && tritonMounts().contains(s[0].substring(0, s[0].length() - TRITON_SUFFIX.length()))) {
            r.send(200, "audio/wav", wav(LIVE_SECONDS, toneHz(s[0])));
        } else {
            throw new HttpError(404, "no such endpoint: " + r.method + " " + r.path);
        }
    }

    // ---------------------------------------------------------------- station data

    private Map<String, Object> station(String id) {
        Map<String, Object> station = id != null ? stations.get(id) : null;
        if (station == null) throw new HttpError(404, "unknown station: " + id);
        return station;
    }

    /** The value under key in map, or a 404 naming what was looked for. */
    private static Object pick(Map<String, Object> map, String key, String what) {
        Object value = map != null && key != null ? map.get(key) : null;
        if (value == null) throw new HttpError(404, "unknown " + what + ": " + key);
        return value;
    }

    /** The client features with every station in stationInfo, and whether a token was stored for the email. */
    private synchronized Map<String, Object> clientFeatures(String email) {
        Map<String, Object> features = new LinkedHashMap<>(clientFeatures);
        Map<String, Object> stationInfo = new LinkedHashMap<>();
        stations.forEach((id, station) -> stationInfo.put(id, station.get("station")));
        features.put("stationInfo", stationInfo);
        features.put("isSubscribed", email != null
                && tokens.stream().anyMatch(token -> email.equalsIgnoreCase(text(token.get("email")))));
        return features;
    }

    /** The page features of one station, with that station alone in stationInfo. */
    private Map<String, Object> features(String id) {
        Map<String, Object> features = new LinkedHashMap<>(obj(station(id).get("pageFeatures")));
        features.put("stationInfo", map(id, station(id).get("station")));
        return features;
    }

    /**
     * The schedule show on air now (system default time zone) with today's start and end, or the
     * station's liveShow for the current hour when no schedule entry covers now.
     */
    private Map<String, Object> currentShow(String id) {
        Map<String, Object> station = station(id);
        ZonedDateTime now = ZonedDateTime.now();
        String day = now.getDayOfWeek().name().substring(0, 3);
        int minute = now.getHour() * 60 + now.getMinute();
        Map<String, Object> show = obj(station.get("liveShow"));
        ZonedDateTime start = now.truncatedTo(ChronoUnit.HOURS);
        ZonedDateTime end = start.plusHours(1);
        for (Object item : list(station.get("schedule"))) {
            Map<String, Object> entry = obj(item);
            int from = minutes(entry.get("start"));
            int to = minutes(entry.get("end"));
            if (list(entry.get("days")).contains(day) && from <= minute && minute < to) {
                LocalDateTime midnight = now.toLocalDate().atStartOfDay();
                show = obj(entry.get("show"));
                start = midnight.plusMinutes(from).atZone(now.getZone());
                end = midnight.plusMinutes(to).atZone(now.getZone());
                break;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>(show);
        answer.putAll(map("startTime", ISO.format(start), "endTime", ISO.format(end), "isLive", true,
                "isEndless", true, "streamUrl", "{base}/stations/" + id + "/live.wav"));
        return answer;
    }

    /** "HH:mm" as minutes since midnight; "24:00" gives 1440. */
    private static int minutes(Object time) {
        String[] parts = text(time).split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** The station's songs rotated so that the one playing now (epoch seconds mod total length) comes first. */
    private static List<Object> playingSongs(Map<String, Object> station) {
        List<Object> songs = list(station.get("songs"));
        long total = songs.stream().mapToLong(StationServer::duration).sum();
        long position = total > 0 ? Instant.now().getEpochSecond() % total : 0;
        int first = 0;
        while (first < songs.size() - 1 && position >= duration(songs.get(first))) {
            position -= duration(songs.get(first++));
        }
        List<Object> rotated = new ArrayList<>(songs.subList(first, songs.size()));
        rotated.addAll(songs.subList(0, first));
        return rotated;
    }

    private static long duration(Object song) {
        return ((Number) obj(song).get("duration")).longValue();
    }

    /** Posts of a type ("podcasts" by default) of one source, or of all sources when source is missing or "null". */
    private static List<Object> posts(Map<String, Object> station, String type, String source) {
        String postType = type != null ? type : "podcasts";
        Map<String, Object> bySource = obj(pick(obj(station.get("posts")), postType, "post type"));
        if (source != null && !source.isEmpty() && !source.equals("null")) {
            return list(pick(bySource, source, postType + " source"));
        }
        List<Object> posts = new ArrayList<>();
        bySource.values().forEach(sourcePosts -> posts.addAll(list(sourcePosts)));
        return posts;
    }

    private List<String> tritonMounts() {
        return list(appConfig.get("tritonMounts")).stream().map(StationServer::text).toList();
    }

    /** Triton's live stream configuration for ?mount=M, naming this server (host and port from the Host header). */
    private String tritonConfig(Request r) {
        String mount = text(r.param("mount"));
        URI base = URI.create(r.base);
        String port = String.valueOf(base.getPort() >= 0 ? base.getPort() : 80);
        String status = tritonMounts().contains(mount)
                ? "<status-code>200</status-code><status-message>OK</status-message></status>\n"
                        + TRITON_MOUNT.formatted(xml(base.getHost()), port, xml(mount), BITRATE, SAMPLE_RATE)
                : "<status-code>404</status-code><status-message>Mount not found</status-message></status>\n"
                        + " <mount>" + xml(mount) + "</mount>\n";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<live_stream_config version=\""
                + xml(r.param("version") != null ? r.param("version") : "1.9") + "\"><mountpoints><mountpoint>\n"
                + " <status>" + status + "</mountpoint></mountpoints></live_stream_config>\n";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- what clients send

    /** Stores {type, receivedAt, ...body}; a play event answers the preroll of its station ({} when none). */
    private Map<String, Object> storeEvent(String type, Map<String, Object> body) {
        Map<String, Object> event = map("type", type, "receivedAt", System.currentTimeMillis());
        body.forEach(event::putIfAbsent);
        synchronized (this) {
            events.add(event);
        }
        Map<String, Object> station = stations.get(text(body.get("stationId")));
        return type.equals("play") && station != null ? obj(station.getOrDefault("preroll", map())) : map();
    }

    /**
     * Stores the raw body, or the part named "file" of a multipart body, whose other parts override
     * the query's type, email and message; answers the new upload's id.
     */
    private long storeUpload(Request r) throws IOException {
        byte[] body = r.body();
        String contentType = Objects.requireNonNullElse(r.header("Content-Type"), "application/octet-stream");
        Map<String, String> fields = new HashMap<>(r.query);
        Part file = new Part("file", r.param("name"), contentType, body);
        if (contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            file = null;
            for (Part part : multipart(body, boundary(contentType))) {
                if ("file".equals(part.name)) {
                    file = part;
                } else if (part.name != null) {
                    fields.put(part.name, new String(part.data, UTF_8));
                }
            }
            if (file == null) throw new HttpError(400, "multipart body has no part named \"file\"");
        }
        synchronized (this) {
            long id = uploads.size() + 1;
            uploads.add(map("id", id, "type", fields.get("type"), "email", fields.get("email"),
                    "message", fields.get("message"), "name", file.filename, "size", file.data.length,
                    "contentType", Objects.requireNonNullElse(file.contentType, "application/octet-stream")));
            uploadBytes.put(id, file.data);
            return id;
        }
    }

    private void sendUpload(Request r, long id) throws IOException {
        byte[] data;
        String contentType;
        synchronized (this) {
            data = uploadBytes.get(id);
            if (data == null) throw new HttpError(404, "unknown upload: " + id);
            contentType = text(uploads.get((int) id - 1).get("contentType"));
        }
        r.send(200, contentType, data);
    }

    private synchronized void storeToken(Map<String, Object> body) {
        if (text(body.get("token")).isEmpty()) throw new HttpError(400, "token is required");
        Map<String, Object> token = new LinkedHashMap<>(body);
        token.put("receivedAt", System.currentTimeMillis());
        tokens.add(token);
    }

    /**
     * Stores the user, or updates the one registered with the same email; answers the user's stable
     * id. An accountAction "login" must name a known user with the same token (password), and
     * "register" a new one; null when not.
     */
    private synchronized Object register(Map<String, Object> body) {
        String email = text(body.get("email"));
        if (email.isEmpty()) throw new HttpError(400, "email is required");
        Map<String, Object> user = registrations.stream()
                .filter(known -> email.equalsIgnoreCase(text(known.get("email")))).findFirst().orElse(null);
        String action = text(body.get("accountAction"));
        if (action.equals("login") && (user == null || !text(user.get("token")).equals(text(body.get("token"))))
                || action.equals("register") && user != null) {
            return null;
        }
        if (action.equals("login")) {
            return user.get("userId");
        }
        if (user == null) {
            user = map("userId", "u" + (registrations.size() + 1));
            registrations.add(user);
        }
        Object userId = user.get("userId");
        user.putAll(body);
        user.put("userId", userId);
        return userId;
    }

    /**
     * Twitter's account/verify_credentials for the test account: the OAuth 1.0a header must carry
     * its token and an HMAC-SHA1 signature made with the client features' consumer secret and the
     * account's token secret.
     */
    private Map<String, Object> twitterAccount(Request r) {
        Map<String, String> oauth = new TreeMap<>(r.query);
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(Objects.requireNonNullElse(r.header("Authorization"), ""));
        while (m.find()) oauth.put(m.group(1), URLDecoder.decode(m.group(2), UTF_8));
        String signature = oauth.remove("oauth_signature");
        String secret;
        synchronized (this) {
            secret = text(obj(clientFeatures.get("twitterKeys")).get("secret"));
        }
        String params = oauth.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        String expected;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec((enc(secret) + "&" + enc("tw-test-secret")).getBytes(UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(("GET&" + enc(r.base + r.path) + "&" + enc(params)).getBytes(UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Only the one fixed token, signed with its one fixed token secret, passes here, and
        // oauth_timestamp and oauth_nonce are signed but not checked, whereas Twitter accepts any
        // valid user token and rejects a request whose timestamp is too far from its clock.
        if (!"tw-test-token".equals(oauth.get("oauth_token")) || !expected.equals(signature)) {
            // The 401 body here is {"error": message}, while Twitter puts the reason in an
            // "errors" array of objects with a code and a message, code 89 for this message.
            throw new HttpError(401, "Invalid or expired token.");
        }
        // Always the same four fields, email included whatever include_email says; Twitter returns
        // a full user object and adds email only when include_email=true is sent and the app is
        // allowed to read it.
        return map("id", 300003, "name", "Tom Twitter", "email", "tom@example.com", "profile_image_url", "https://example.com/tom.png");
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, UTF_8);
    }

    private static Map<String, Object> jsonBody(Request r) throws IOException {
        String text = new String(r.body(), UTF_8).trim();
        Object value = text.isEmpty() ? map() : Json.parse(text);
        if (!(value instanceof Map)) throw new HttpError(400, "the body must be a JSON object");
        return obj(value);
    }

    // ---------------------------------------------------------------- multipart/form-data

    private record Part(String name, String filename, String contentType, byte[] data) {
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) throw new HttpError(400, "multipart body without boundary");
        return m.group(1);
    }

    private static List<Part> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(US_ASCII);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // after the delimiter's CRLF (or the final "--")
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(US_ASCII), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String name = null, filename = null, type = null;
            for (String line : new String(body, start, headerEnd - start, UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                }
            }
            // The CRLF before the next delimiter belongs to the delimiter, not to the data.
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            parts.add(new Part(name, filename, type, data));
            at = next;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- media

    /** A WAV file: PCM 16-bit mono at 22050 Hz holding a 0.4-amplitude sine of the given frequency. */
    static byte[] wav(double seconds, double hz) {
        int samples = (int) Math.round(seconds * SAMPLE_RATE);
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(US_ASCII)).putInt(36 + 2 * samples).put("WAVE".getBytes(US_ASCII));
        wav.put("fmt ".getBytes(US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(BITRATE / 8).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) Math.round(0.4 * Short.MAX_VALUE * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return wav.array();
    }

    /** The tone of the stream of the given name: one of the 25 semitones from 220 to 880 Hz, fixed by the name. */
    static double toneHz(String name) {
        return 220 * Math.pow(2, Math.floorMod(name.hashCode(), 25) / 12.0);
    }

    /** A 32x32 PNG of one color derived from the name. */
    static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[32 * 32];
        Arrays.fill(pixels, name.hashCode() & 0xFFFFFF);
        image.setRGB(0, 0, 32, 32, pixels, 0, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- small helpers

    /** A mutable map of the given keys and values, in that order (values may be null). */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value != null ? (List<Object>) value : List.of();
    }

    private static String text(Object value) {
        return value != null ? String.valueOf(value) : "";
    }

    private static double number(String text, double fallback) {
        return text != null ? Double.parseDouble(text) : fallback;
    }

    private static Map<String, Object> readObject(Path file) throws IOException {
        return obj(Json.parse(Files.readString(file)));
    }

    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One exchange: its method, path segments, decoded query and base URL, and ways to answer. */
    private static final class Request {
        final HttpExchange exchange;
        final String method, path, base;
        final String[] segments;
        final Map<String, String> query = new HashMap<>();

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            segments = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw != null ? raw.split("&") : new String[0]) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            String host = header("Host");
            base = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
        }

        /** Whether the method matches and the path has exactly these segments ("*" matches any one). */
        boolean is(String method, String... pattern) {
            return this.method.equals(method) && segments.length == pattern.length && IntStream.range(0, pattern.length)
                    .allMatch(i -> pattern[i].equals("*") || pattern[i].equals(segments[i]));
        }

        String param(String name) {
            return query.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        byte[] body() throws IOException {
            return exchange.getRequestBody().readAllBytes();
        }

        void json(int status, Object value) throws IOException {
            send(status, "application/json; charset=utf-8", Json.write(value).replace("{base}", base).getBytes(UTF_8));
        }

        void send(int status, String contentType, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
        }
    }

    // ---------------------------------------------------------------- JSON

    /**
     * A minimal JSON reader and writer: objects are LinkedHashMaps (keeping key order), arrays
     * ArrayLists, numbers Long or Double. Malformed text throws IllegalArgumentException.
     */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json reader = new Json(text);
            try {
                Object value = reader.value();
                reader.skipSpace();
                if (reader.at != text.length()) throw reader.error("trailing text");
                return value;
            } catch (IndexOutOfBoundsException e) {
                throw reader.error("unexpected end");
            }
        }

        private Object value() {
            skipSpace();
            return switch (text.charAt(at)) {
                case '{' -> {
                    Map<String, Object> map = new LinkedHashMap<>();
                    expect('{');
                    if (!accept('}')) {
                        do {
                            String key = string();
                            expect(':');
                            map.put(key, value());
                        } while (accept(','));
                        expect('}');
                    }
                    yield map;
                }
                case '[' -> {
                    List<Object> list = new ArrayList<>();
                    expect('[');
                    if (!accept(']')) {
                        do {
                            list.add(value());
                        } while (accept(','));
                        expect(']');
                    }
                    yield list;
                }
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> number();
            };
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = text.charAt(at++);
                int simple = "bfnrt".indexOf(escaped);
                if (escaped == 'u') {
                    out.append((char) Integer.parseInt(text.substring(at, at += 4), 16));
                } else {
                    out.append(simple >= 0 ? "\b\f\n\r\t".charAt(simple) : escaped);
                }
            }
            return out.toString();
        }

        private Object literal(String word, Object value) {
            if (!text.startsWith(word, at)) throw error("unexpected character");
            at += word.length();
            return value;
        }

        private Number number() {
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            if (number.isEmpty()) throw error("unexpected character");
            return number.matches(".*[.eE].*") ? (Number) Double.valueOf(number) : (Number) Long.valueOf(number);
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private boolean accept(char c) {
            skipSpace();
            boolean found = at < text.length() && text.charAt(at) == c;
            at += found ? 1 : 0;
            return found;
        }

        private void expect(char c) {
            if (!accept(c)) throw error("expected '" + c + "'");
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("JSON " + message + " at offset " + at);
        }

        static String write(Object value) {
            if (value == null || value instanceof Number || value instanceof Boolean) {
                return String.valueOf(value);
            }
            if (value instanceof Map<?, ?> map) {
                StringJoiner members = new StringJoiner(",", "{", "}");
                map.forEach((key, item) -> members.add(quote(String.valueOf(key)) + ":" + write(item)));
                return members.toString();
            }
            if (value instanceof Collection<?> list) {
                return list.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            }
            return quote(String.valueOf(value));
        }

        private static String quote(String text) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else {
                    out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return out.append('"').toString();
        }
    }
}
