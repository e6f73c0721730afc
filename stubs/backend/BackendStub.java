/*
 * Stand-in for the real backend of the OTT player app. The real server can't be had, so this
 * small HTTP server answers every call the app's REST client (backend.service.MHApi) and its
 * config download make, computed from a data file (stubs/backend/backend-data.txt) and the
 * request. It is not the real backend and keeps everything in memory: changes (password, PIN,
 * settings, sessions) are kept while it runs and lost when it stops.
 *
 * Run (JDK 11+, no build):   java stubs/backend/BackendStub.java <port> [data file]
 * Port 0 picks a free port. The first line printed is "BackendStub listening on http://127.0.0.1:<port>".
 * Every request is logged to stdout: method, path, query, status.
 *
 * Endpoints (API prefix /v1/, or /dev/v1/ for the dev environment; JSON unless noted):
 *   GET  /v1/android/config[?env=dev]   config: baseUrl (this server), apiVersion, serverTime (ms), devPIN, loginDomain
 *   POST /v1/login                      {"username","password"} -> {"data":{"access_token","expires_in"}}
 *   GET  /v1/token/check                200 empty body, or 400 with a subcode
 *   GET  /v1/channels[?currentepg=true] {"data":{"<id>":Channel}}
 *   GET  /v1/epg/changes?since=<s>      {"epgs":[EPG]} of channels whose changets > since
 *   GET  /v1/epg/mostwatched[?full=true], /v1/epg/myshows, /v1/epg/filter?category=&subcategory=,
 *        /v1/epg/search?q=              {"epgs":[EPG]}
 *   GET  /v1/categories                 {"data":{"<id>":Category}}
 *   GET  /v1/settings/lists/{audio,subtitles,video}   {"status":0,"data":[...]}
 *   GET|POST /v1/settings/default       DefaultSettings {"audio","video_quality","subtitles"}
 *   GET|POST /v1/settings/device        SavedSettings {"channels":[...],"clockAlwaysOn","timezone"}
 *   POST /v1/user/password              {"oldPassword","newPassword","repeatPassword"}
 *   GET|POST /v1/user/pin               {"data":{"settingsPin","defaultPin"}} / {"pin"}
 *   GET  /img/..., /thumb/...           a small placeholder PNG
 *   GET  /stream/<id>.m3u8[?start=<s>]  HLS per channel: live, or the programme on air at s as VOD;
 *        /stream/<id>/...               video variants, audio and subtitle renditions; segments decode to nothing
 *        (pictures and streams also under /v1/, /dev/ and /dev/v1/)
 * Errors: HTTP 400 {"subcode":N,"description":"..."}: 200001 user name is not an e-mail address,
 * 200003 new password and repeat differ, 200004 unknown token, 200019 old password wrong,
 * 200021 session limit reached, 200022 subscription inactive, 200036 wrong credentials.
 * Times: serverTime in epoch milliseconds; EPG start/stop/valid in epoch seconds.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendStub {

    static final int WRONG_EMAIL = 200001;
    static final int PASSWORDS_DIFFER = 200003;
    static final int UNKNOWN_TOKEN = 200004;
    static final int OLD_PASSWORD_WRONG = 200019;
    static final int SESSION_LIMIT = 200021;
    static final int SUBSCRIPTION_INACTIVE = 200022;
    static final int WRONG_CREDENTIALS = 200036;
    static final int BAD_BODY = 200010;

    static final List<String> ROUTES = Arrays.asList("GET channels", "GET epg/changes",
            "GET epg/mostwatched", "GET epg/myshows", "GET epg/filter", "GET epg/search", "GET categories",
            "GET settings/lists/audio", "GET settings/lists/subtitles", "GET settings/lists/video",
            "GET settings/default", "POST settings/default", "GET settings/device", "POST settings/device",
            "POST user/password", "GET user/pin", "POST user/pin");

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final long DAY = 86400;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/backend/BackendStub.java <port> [data file]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/backend/backend-data.txt");
        Data data = Data.load(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Handler handler = new Handler(data, server);
        server.createContext("/", handler::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("BackendStub listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " (data " + dataFile + ": " + data.users.size() + " users, " + data.channels.size()
                + " channels, " + data.shows.size() + " shows)");
        System.out.flush();
    }

    // ------------------------------------------------------------------------------------------
    // Data file

    static class User {
        String username;
        String password;
        int sessionLimit;
        int otherSessions;
        boolean active;
        String defaultPin;
        String settingsPin;
        List<String> myShows = new ArrayList<>();
        Map<String, Object> defaultSettings;
        Map<String, Object> deviceSettings;

        String currentPin() {
            return settingsPin != null ? settingsPin : defaultPin;
        }
    }

    static class Category {
        int id;
        int position;
        String name;
        Map<Integer, String> subcategories = new LinkedHashMap<>();
    }

    static class Channel {
        String id;
        int index;
        int position;
        String name;
        long category;
        int access;
        boolean locked;
        String resolution;
        int age;
        List<Show> shows = new ArrayList<>();
    }

    static class Show {
        String title;
        String originalTitle;
        int category;
        int subcategory;
        int minutes;
        List<String> channels;
        String year;
        List<String> countries;
        List<String> actors;
        int age;
        double rating;
        int popularity;
        int seasons;
        String summary;
    }

    static class Data {
        Map<String, String> config = new HashMap<>();
        Map<String, String> defaults = new LinkedHashMap<>();
        Map<String, List<String>> lists = new HashMap<>();
        Map<String, User> users = new LinkedHashMap<>();
        List<Category> categories = new ArrayList<>();
        List<Channel> channels = new ArrayList<>();
        List<Show> shows = new ArrayList<>();

        static Data load(Path file) throws IOException {
            Data d = new Data();
            String section = "";
            int lineNo = 0;
            for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                lineNo++;
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    continue;
                }
                try {
                    d.parseLine(section, line);
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
                }
            }
            for (Show show : d.shows) {
                for (Channel channel : d.channels) {
                    if (show.channels.contains("*") || show.channels.contains(channel.id)) {
                        channel.shows.add(show);
                    }
                }
            }
            for (Channel channel : d.channels) {
                if (channel.shows.isEmpty()) {
                    throw new IOException("channel " + channel.id + " has no shows in " + file);
                }
            }
            for (User user : d.users.values()) {
                user.defaultSettings = new LinkedHashMap<>(d.defaults);
                user.deviceSettings = new LinkedHashMap<>();
                user.deviceSettings.put("channels", new ArrayList<>());
                user.deviceSettings.put("clockAlwaysOn", false);
                user.deviceSettings.put("timezone", d.config.getOrDefault("timezone", "Europe/Sofia"));
            }
            return d;
        }

        void parseLine(String section, String line) {
            switch (section) {
                case "config":
                case "defaults":
                case "lists": {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        throw new IllegalArgumentException("key=value expected");
                    }
                    String key = line.substring(0, eq).trim();
                    String value = line.substring(eq + 1).trim();
                    if (section.equals("config")) {
                        config.put(key, value);
                    } else if (section.equals("defaults")) {
                        defaults.put(key, value);
                    } else {
                        lists.put(key, list(value));
                    }
                    break;
                }
                case "users": {
                    String[] f = fields(line, 6);
                    User u = new User();
                    u.username = f[0];
                    u.password = f[1];
                    u.sessionLimit = Integer.parseInt(f[2]);
                    u.otherSessions = Integer.parseInt(f[3]);
                    u.active = f[4].equalsIgnoreCase("active");
                    u.defaultPin = f[5];
                    u.myShows = f.length > 6 ? list(f[6]) : new ArrayList<>();
                    users.put(u.username.toLowerCase(Locale.ROOT), u);
                    break;
                }
                case "categories": {
                    String[] f = fields(line, 4);
                    Category c = new Category();
                    c.id = Integer.parseInt(f[0]);
                    c.position = Integer.parseInt(f[1]);
                    c.name = f[2];
                    for (String sub : list(f[3])) {
                        int colon = sub.indexOf(':');
                        c.subcategories.put(Integer.parseInt(sub.substring(0, colon).trim()),
                                sub.substring(colon + 1).trim());
                    }
                    categories.add(c);
                    break;
                }
                case "channels": {
                    String[] f = fields(line, 8);
                    Channel c = new Channel();
                    c.id = f[0];
                    c.index = channels.size();
                    c.position = Integer.parseInt(f[1]);
                    c.name = f[2];
                    c.category = Long.parseLong(f[3]);
                    c.access = Integer.parseInt(f[4]);
                    c.locked = f[5].equalsIgnoreCase("yes") || f[5].equalsIgnoreCase("true");
                    c.resolution = f[6];
                    c.age = Integer.parseInt(f[7]);
                    channels.add(c);
                    break;
                }
                case "shows": {
                    String[] f = fields(line, 14);
                    Show s = new Show();
                    s.title = f[0];
                    s.originalTitle = f[1];
                    s.category = Integer.parseInt(f[2]);
                    s.subcategory = Integer.parseInt(f[3]);
                    s.minutes = Integer.parseInt(f[4]);
                    s.channels = list(f[5]);
                    s.year = f[6];
                    s.countries = list(f[7]);
                    s.actors = list(f[8]);
                    s.age = Integer.parseInt(f[9]);
                    s.rating = Double.parseDouble(f[10]);
                    s.popularity = Integer.parseInt(f[11]);
                    s.seasons = Integer.parseInt(f[12]);
                    s.summary = f[13];
                    if (s.minutes <= 0) {
                        throw new IllegalArgumentException("minutes must be positive");
                    }
                    shows.add(s);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown section [" + section + "]");
            }
        }

        static String[] fields(String line, int min) {
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (f.length < min) {
                throw new IllegalArgumentException(min + " fields expected, found " + f.length);
            }
            return f;
        }

        static List<String> list(String value) {
            List<String> result = new ArrayList<>();
            for (String s : value.split(";")) {
                if (!s.trim().isEmpty()) {
                    result.add(s.trim());
                }
            }
            return result;
        }

        long configLong(String key, long fallback) {
            String v = config.get(key);
            return v == null || v.isEmpty() ? fallback : Long.parseLong(v);
        }

        Category category(int id) {
            for (Category c : categories) {
                if (c.id == id) {
                    return c;
                }
            }
            return null;
        }

        Channel channel(String id) {
            for (Channel c : channels) {
                if (c.id.equals(id)) {
                    return c;
                }
            }
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Programme schedule, laid out relative to the current time

    static class Programme {
        Channel channel;
        Show show;
        long start;
        long stop;
        int season;
        int episode;
    }

    /**
     * Each UTC day of each channel is filled from midnight with the channel's shows in turn,
     * starting at a show that depends on the day and the channel. The same day always gives the
     * same programmes, so repeated calls agree.
     */
    static List<Programme> schedule(Data data, Channel channel, long from, long to) {
        List<Programme> result = new ArrayList<>();
        List<Show> pool = channel.shows;
        for (long day = Math.floorDiv(from, DAY); day * DAY < to; day++) {
            long dayStart = day * DAY;
            long dayEnd = dayStart + DAY;
            int k = (int) Math.floorMod(day * 5 + channel.index * 3L, (long) pool.size());
            long t = dayStart;
            int slot = 0;
            while (t < dayEnd) {
                Show show = pool.get(k % pool.size());
                long stop = Math.min(t + show.minutes * 60L, dayEnd);
                if (stop > from && t < to) {
                    Programme p = new Programme();
                    p.channel = channel;
                    p.show = show;
                    p.start = t;
                    p.stop = stop;
                    if (show.seasons > 0) {
                        p.season = (int) Math.floorMod(day / 7, (long) show.seasons) + 1;
                        p.episode = (int) Math.floorMod(day * 3 + slot, 20L) + 1;
                    }
                    result.add(p);
                }
                t = stop;
                k++;
                slot++;
            }
        }
        return result;
    }

    static List<Programme> allProgrammes(Data data, long now) {
        long from = now - data.configLong("pastDays", 3) * DAY;
        long to = now + data.configLong("futureDays", 2) * DAY;
        List<Programme> all = new ArrayList<>();
        for (Channel channel : data.channels) {
            all.addAll(schedule(data, channel, from, to));
        }
        return all;
    }

    /**
     * The EPG of every channel changes once a day, when a new day enters the window.
     */
    static long changets(Channel channel, long now) {
        return Math.floorDiv(now, DAY) * DAY + channel.index + 1;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    static class HttpError extends Exception {
        final int status;
        final int subcode;

        HttpError(int status, int subcode, String description) {
            super(description);
            this.status = status;
            this.subcode = subcode;
        }
    }

    static class Session {
        String token;
        User user;
        long created;
        long expires;
    }

    static class Handler {
        final Data data;
        final HttpServer server;
        final Map<String, Session> sessions = new LinkedHashMap<>();
        long sessionCounter;

        Handler(Data data, HttpServer server) {
            this.data = data;
            this.server = server;
        }

        void handle(HttpExchange ex) throws IOException {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            int status;
            try {
                status = route(ex, method, path, query == null ? "" : query);
            } catch (HttpError e) {
                status = e.status;
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("subcode", e.subcode);
                body.put("description", e.getMessage());
                send(ex, status, "application/json", Json.write(body).getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                send(ex, status, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
            System.out.println(method + " " + path + (query == null ? "" : " ?" + query) + " -> " + status);
            System.out.flush();
        }

        int route(HttpExchange ex, String method, String path, String query) throws IOException, HttpError {
            Map<String, String> q = parseQuery(query);
            // Pictures and streams are also served under the environment and API prefixes, as
            // the app builds some of their addresses from its base URL (e.g. /dev/v1/img/thumb/...).
            String media = path.replaceFirst("^(/dev)?(/v1)?/(?=(img|thumb|stream)/)", "/");
            if (media.startsWith("/img/") || media.startsWith("/thumb/")) {
                // Any /img/ or /thumb/ address answers 200 with a 64x36 single-colour PNG picked
                // from the path's hash, so no picture is ever missing, whereas a server holding
                // real pictures returns the stored image or an error for an unknown one.
                return send(ex, 200, "image/png", Png.placeholder(media));
            }
            if (media.startsWith("/stream/")) {
                return stream(ex, media, q);
            }
            boolean dev = false;
            String api;
            if (path.startsWith("/dev/v1/")) {
                dev = true;
                api = path.substring("/dev/v1/".length());
            } else if (path.startsWith("/v1/")) {
                api = path.substring("/v1/".length());
            } else {
                throw new HttpError(404, 404, "Not found: " + path);
            }
            long nowMs = System.currentTimeMillis();
            long now = nowMs / 1000;

            if (api.equals("android/config") && method.equals("GET")) {
                return json(ex, 200, config(ex, dev || "dev".equals(q.get("env")), nowMs));
            }
            if (api.equals("login") && method.equals("POST")) {
                return json(ex, 200, login(readObject(ex), now));
            }
            if (api.equals("token/check") && method.equals("GET")) {
                checkToken(ex, now);
                return send(ex, 200, "application/json", new byte[0]);
            }

            if (!ROUTES.contains(method + " " + api)) {
                throw new HttpError(404, 404, "Not found: " + method + " " + path);
            }
            User user = authenticate(ex, now);
            synchronized (this) {
                switch (method + " " + api) {
                    case "GET channels":
                        return json(ex, 200, channels(ex, user, now, "true".equals(q.get("currentepg"))));
                    case "GET epg/changes":
                        return json(ex, 200, epgChanges(ex, parseLong(q.get("since"), 0), now));
                    case "GET epg/mostwatched":
                        return json(ex, 200, mostWatched(ex, now, "true".equals(q.get("full"))));
                    case "GET epg/myshows":
                        return json(ex, 200, myShows(ex, user, now));
                    case "GET epg/filter":
                        return json(ex, 200, filtered(ex, now, (int) parseLong(q.get("category"), -1),
                                (int) parseLong(q.get("subcategory"), -1)));
                    case "GET epg/search":
                        return json(ex, 200, search(ex, now, q.getOrDefault("q", "")));
                    case "GET categories":
                        return json(ex, 200, categories());
                    case "GET settings/lists/audio":
                    case "GET settings/lists/subtitles":
                    case "GET settings/lists/video": {
                        Map<String, Object> r = new LinkedHashMap<>();
                        r.put("status", 0);
                        r.put("data", data.lists.getOrDefault(api.substring("settings/lists/".length()),
                                new ArrayList<>()));
                        return json(ex, 200, r);
                    }
                    case "GET settings/default":
                        return json(ex, 200, wrap(user.defaultSettings));
                    case "POST settings/default":
                        saveDefaultSettings(user, readObject(ex));
                        return json(ex, 200, wrap(user.defaultSettings));
                    case "GET settings/device":
                        return json(ex, 200, wrap(user.deviceSettings));
                    case "POST settings/device":
                        saveDeviceSettings(user, readObject(ex));
                        return json(ex, 200, wrap(user.deviceSettings));
                    case "POST user/password":
                        changePassword(user, readObject(ex));
                        return send(ex, 200, "application/json", new byte[0]);
                    case "GET user/pin": {
                        Map<String, Object> pins = new LinkedHashMap<>();
                        pins.put("settingsPin", user.settingsPin);
                        pins.put("defaultPin", user.defaultPin);
                        return json(ex, 200, wrap(pins));
                    }
                    case "POST user/pin": {
                        Object pin = readObject(ex).get("pin");
                        if (!(pin instanceof String) || ((String) pin).isEmpty()) {
                            throw new HttpError(400, BAD_BODY, "A PIN is required");
                        }
                        user.settingsPin = (String) pin;
                        return send(ex, 200, "application/json", new byte[0]);
                    }
                    default:
                        throw new HttpError(404, 404, "Not found: " + method + " " + path);
                }
            }
        }

        // ---- config and accounts

        Map<String, Object> config(HttpExchange ex, boolean dev, long nowMs) {
            String prefix = dev ? "dev." : "";
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("baseUrl", selfUrl(ex) + (dev ? "/dev" : ""));
            d.put("apiVersion", "v1");
            d.put("serverTime", nowMs);
            d.put("devPIN", data.config.getOrDefault(prefix + "devPIN", data.config.get("devPIN")));
            d.put("loginDomain", data.config.getOrDefault(prefix + "loginDomain", data.config.get("loginDomain")));
            d.put("hockeyAppId", data.config.getOrDefault(prefix + "hockeyAppId", data.config.getOrDefault("hockeyAppId", "")));
            return wrap(d);
        }

        synchronized Map<String, Object> login(Map<String, Object> body, long now) throws HttpError {
            String username = body.get("username") instanceof String ? (String) body.get("username") : "";
            String password = body.get("password") instanceof String ? (String) body.get("password") : "";
            if (!EMAIL.matcher(username).matches()) {
                throw new HttpError(400, WRONG_EMAIL, "The user name must be an e-mail address");
            }
            User user = data.users.get(username.toLowerCase(Locale.ROOT));
            if (user == null || !user.password.equals(password)) {
                throw new HttpError(400, WRONG_CREDENTIALS, "Wrong user name or password");
            }
            if (!user.active) {
                throw new HttpError(400, SUBSCRIPTION_INACTIVE, "The subscription is inactive");
            }
            Session s = new Session();
            s.token = UUID.randomUUID().toString().replace("-", "");
            s.user = user;
            s.created = ++sessionCounter;
            long lifetime = data.configLong("tokenLifetime", 86400);
            s.expires = now + lifetime;
            sessions.put(s.token, s);
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("access_token", s.token);
            d.put("expires_in", lifetime);
            return wrap(d);
        }

        synchronized Session session(HttpExchange ex, long now) throws HttpError {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Session s = token == null ? null : sessions.get(token);
            if (s == null || s.expires < now) {
                throw new HttpError(400, UNKNOWN_TOKEN, "Unknown or expired token");
            }
            if (!s.user.active) {
                throw new HttpError(400, SUBSCRIPTION_INACTIVE, "The subscription is inactive");
            }
            return s;
        }

        /**
         * A token is within the session limit when fewer than limit - (sessions elsewhere) newer
         * tokens of the same user exist.
         */
        synchronized void checkToken(HttpExchange ex, long now) throws HttpError {
            Session s = session(ex, now);
            if (s.user.sessionLimit > 0) {
                int newer = 0;
                for (Session other : sessions.values()) {
                    if (other.user == s.user && other.created > s.created && other.expires >= now) {
                        newer++;
                    }
                }
                if (newer + s.user.otherSessions >= s.user.sessionLimit) {
                    throw new HttpError(400, SESSION_LIMIT, "The session limit of this account is reached");
                }
            }
        }

        User authenticate(HttpExchange ex, long now) throws HttpError {
            return session(ex, now).user;
        }

        void changePassword(User user, Map<String, Object> body) throws HttpError {
            Object oldPassword = body.get("oldPassword");
            Object newPassword = body.get("newPassword");
            Object repeat = body.get("repeatPassword");
            if (!user.password.equals(oldPassword)) {
                throw new HttpError(400, OLD_PASSWORD_WRONG, "The old password is wrong");
            }
            if (!(newPassword instanceof String) || ((String) newPassword).isEmpty()
                    || !newPassword.equals(repeat)) {
                throw new HttpError(400, PASSWORDS_DIFFER, "The new password and its repeat differ");
            }
            user.password = (String) newPassword;
        }

        void saveDefaultSettings(User user, Map<String, Object> body) throws HttpError {
            for (String key : Arrays.asList("audio", "video_quality", "subtitles")) {
                Object value = body.get(key);
                if (value != null && !(value instanceof String)) {
                    throw new HttpError(400, BAD_BODY, key + " must be a string");
                }
                if (value != null) {
                    user.defaultSettings.put(key, value);
                }
            }
        }

        void saveDeviceSettings(User user, Map<String, Object> body) throws HttpError {
            Object channels = body.get("channels");
            if (channels != null) {
                if (!(channels instanceof List)) {
                    throw new HttpError(400, BAD_BODY, "channels must be a list");
                }
                List<Object> kept = new ArrayList<>();
                for (Object item : (List<?>) channels) {
                    if (!(item instanceof Map) || !(((Map<?, ?>) item).get("id") instanceof String)) {
                        throw new HttpError(400, BAD_BODY, "each channel needs an id");
                    }
                    if (data.channel((String) ((Map<?, ?>) item).get("id")) == null) {
                        throw new HttpError(400, BAD_BODY, "unknown channel " + ((Map<?, ?>) item).get("id"));
                    }
                    kept.add(item);
                }
                user.deviceSettings.put("channels", kept);
            }
            if (body.containsKey("clockAlwaysOn") && body.get("clockAlwaysOn") != null) {
                user.deviceSettings.put("clockAlwaysOn", body.get("clockAlwaysOn"));
            }
            if (body.get("timezone") instanceof String) {
                user.deviceSettings.put("timezone", body.get("timezone"));
            }
        }

        // ---- channels and categories

        Map<String, Object> channels(HttpExchange ex, User user, long now, boolean withCurrent) {
            String self = selfUrl(ex);
            Map<String, Object> map = new LinkedHashMap<>();
            for (Channel c : data.channels) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", c.id);
                o.put("name", c.name);
                o.put("position", c.position);
                o.put("category", c.category);
                o.put("tags", Collections.singletonList(channelCategoryName(c.category)));
                o.put("tumblrurl", self + "/thumb/" + c.id + "/");
                o.put("age", c.age);
                o.put("audio", "und");
                o.put("subtitles", "zxx");
                o.put("resolution", c.resolution);
                Map<String, Object> images = new LinkedHashMap<>();
                images.put("baseURL", self + "/img/");
                images.put("png350White", "logo/" + c.id + "/350w/white.png");
                images.put("png350LeftWhite", "logo/" + c.id + "/350w/left-white.png");
                images.put("png700White", "logo/" + c.id + "/700w/white.png");
                o.put("images", images);
                o.put("locked", c.locked);
                o.put("lockedPIN", user.currentPin());
                o.put("access", c.access);
                o.put("changets", changets(c, now));
                o.put("streamurl", self + "/stream/" + c.id + ".m3u8");
                if (withCurrent) {
                    for (Programme p : schedule(data, c, now, now + 1)) {
                        o.put("currentepg", epg(ex, p));
                    }
                }
                map.put(c.id, o);
            }
            return wrap(map);
        }

        static String channelCategoryName(long category) {
            switch ((int) category) {
                case 0: return "Popular";
                case 50: return "Movies";
                case 100: return "Hobbies";
                case 200: return "Sport";
                case 250: return "Documentary";
                case 300: return "Music";
                case 400: return "News";
                case 500: return "Kids";
                default: return "Other";
            }
        }

        Map<String, Object> categories() {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Category c : data.categories) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", c.id);
                o.put("name", c.name);
                o.put("position", c.position);
                List<Object> subs = new ArrayList<>();
                int position = 0;
                for (Map.Entry<Integer, String> e : c.subcategories.entrySet()) {
                    Map<String, Object> s = new LinkedHashMap<>();
                    s.put("id", e.getKey());
                    s.put("minorCategory", e.getValue());
                    s.put("position", position++);
                    subs.add(s);
                }
                o.put("subcategories", subs);
                map.put(String.valueOf(c.id), o);
            }
            return wrap(map);
        }

        // ---- EPG

        Map<String, Object> epgChanges(HttpExchange ex, long since, long now) {
            List<Object> list = new ArrayList<>();
            long from = now - data.configLong("pastDays", 3) * DAY;
            long to = now + data.configLong("futureDays", 2) * DAY;
            for (Channel c : data.channels) {
                if (changets(c, now) > since) {
                    for (Programme p : schedule(data, c, from, to)) {
                        list.add(epg(ex, p));
                    }
                }
            }
            return epgs(list);
        }

        /**
         * Past programmes ordered by the show's popularity, then newest first. full gives up to 8
         * per category (rows per category need at least 4); otherwise the top 20 titles.
         */
        Map<String, Object> mostWatched(HttpExchange ex, long now, boolean full) {
            List<Programme> past = new ArrayList<>();
            for (Programme p : allProgrammes(data, now)) {
                if (p.start <= now) {
                    past.add(p);
                }
            }
            past.sort(Comparator.<Programme>comparingInt(p -> -p.show.popularity)
                    .thenComparingLong(p -> -p.start));
            List<Object> list = new ArrayList<>();
            Map<Integer, Integer> perCategory = new HashMap<>();
            List<String> titles = new ArrayList<>();
            for (Programme p : past) {
                if (full) {
                    int n = perCategory.merge(p.show.category, 1, Integer::sum);
                    if (n <= 8) {
                        list.add(epg(ex, p));
                    }
                } else if (!titles.contains(p.show.title) && titles.size() < 20) {
                    titles.add(p.show.title);
                    list.add(epg(ex, p));
                }
            }
            return epgs(list);
        }

        Map<String, Object> myShows(HttpExchange ex, User user, long now) {
            List<Programme> result = new ArrayList<>();
            for (Programme p : allProgrammes(data, now)) {
                if (user.myShows.contains(p.show.title)) {
                    result.add(p);
                }
            }
            return epgs(newestFirst(ex, result, 40));
        }

        Map<String, Object> filtered(HttpExchange ex, long now, int category, int subcategory) {
            List<Programme> result = new ArrayList<>();
            for (Programme p : allProgrammes(data, now)) {
                if (p.show.category == category && (subcategory < 0 || p.show.subcategory == subcategory)) {
                    result.add(p);
                }
            }
            return epgs(newestFirst(ex, result, 40));
        }

        /**
         * A query in double quotes matches the exact title; otherwise every word must occur in
         * the title or the original title (case-insensitive).
         */
        Map<String, Object> search(HttpExchange ex, long now, String query) {
            String q = query.trim();
            boolean exact = q.length() >= 2 && q.startsWith("\"") && q.endsWith("\"");
            String needle = (exact ? q.substring(1, q.length() - 1) : q).toLowerCase(Locale.ROOT).trim();
            List<Programme> result = new ArrayList<>();
            if (!needle.isEmpty()) {
                for (Programme p : allProgrammes(data, now)) {
                    String title = p.show.title.toLowerCase(Locale.ROOT);
                    String original = p.show.originalTitle.toLowerCase(Locale.ROOT);
                    boolean match;
                    if (exact) {
                        match = title.equals(needle) || original.equals(needle);
                    } else {
                        match = true;
                        for (String word : needle.split("\\s+")) {
                            match &= title.contains(word) || original.contains(word);
                        }
                    }
                    if (match) {
                        result.add(p);
                    }
                }
            }
            return epgs(newestFirst(ex, result, 50));
        }

        /**
         * Programmes that have started, newest first, then the coming ones, at most max.
         */
        List<Object> newestFirst(HttpExchange ex, List<Programme> programmes, int max) {
            long now = System.currentTimeMillis() / 1000;
            List<Programme> started = new ArrayList<>();
            List<Programme> coming = new ArrayList<>();
            for (Programme p : programmes) {
                (p.start <= now ? started : coming).add(p);
            }
            started.sort(Comparator.comparingLong(p -> -p.start));
            coming.sort(Comparator.comparingLong(p -> p.start));
            List<Object> list = new ArrayList<>();
            for (Programme p : started) {
                if (list.size() < max * 3 / 4) {
                    list.add(epg(ex, p));
                }
            }
            for (Programme p : coming) {
                if (list.size() < max) {
                    list.add(epg(ex, p));
                }
            }
            return list;
        }

        Map<String, Object> epg(HttpExchange ex, Programme p) {
            String self = selfUrl(ex);
            Show s = p.show;
            Category category = data.category(s.category);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("start", p.start);
            o.put("stop", p.stop);
            o.put("valid", p.stop + data.configLong("catchUp", 7 * DAY));
            o.put("chan_id", p.channel.id);
            o.put("chan_name", p.channel.name);
            o.put("title", s.title);
            o.put("originalTitle", s.originalTitle);
            o.put("major_category", category != null ? category.name : "");
            o.put("majorId", s.category);
            String sub = category != null ? category.subcategories.get(s.subcategory) : null;
            o.put("categories", sub != null ? Collections.singletonList(sub) : new ArrayList<>());
            o.put("subcategoryId", s.subcategory);
            if (s.seasons > 0) {
                o.put("vendorsubtitle", "Episode " + p.episode);
                Map<String, Object> numeration = new LinkedHashMap<>();
                numeration.put("EpisodeNumber", String.valueOf(p.episode));
                numeration.put("SeasonNumber", String.valueOf(p.season));
                o.put("numeration", numeration);
            } else {
                o.put("vendorsubtitle", "");
            }
            o.put("ageRestriction", s.age > 0 ? String.valueOf(s.age) : null);
            o.put("actors", s.actors);
            o.put("country", s.countries);
            o.put("year", s.year);
            o.put("shortSummary", s.summary);
            o.put("shortText", s.summary);
            Map<String, Object> rating = new LinkedHashMap<>();
            rating.put("Overall", s.rating);
            o.put("rating", rating);
            List<Object> photos = new ArrayList<>();
            Map<String, Object> cover = new LinkedHashMap<>();
            cover.put("type", "cover");
            cover.put("url", self + "/img/cover/" + slug(s.title) + ".png");
            photos.add(cover);
            Map<String, Object> thumb = new LinkedHashMap<>();
            thumb.put("type", "thumbnail");
            thumb.put("url", self + "/img/thumb/" + p.channel.id + "/" + p.start + ".png");
            photos.add(thumb);
            o.put("photos", photos);
            return o;
        }

        static String slug(String title) {
            return title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        }

        static Map<String, Object> epgs(List<Object> list) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("epgs", list);
            return r;
        }

        // ---- streams

        /**
         * /stream/<id>.m3u8: a master playlist with a video variant per resolution of the video list
         * up to the channel's, and audio and subtitle renditions per language of the audio and
         * subtitle lists. Its media playlists /stream/<id>/<video-WxH|audio-L|subs-L>.m3u8 are live
         * (a sliding window of 6 s segments) or, with ?start=<s>, the programme on air at s as VOD.
         */
        int stream(HttpExchange ex, String path, Map<String, String> q) throws IOException, HttpError {
            String[] part = path.substring("/stream/".length()).split("/");
            Channel c = data.channel(part[0].replaceFirst("\\.m3u8$", ""));
            if (c == null) {
                throw new HttpError(404, 404, "Not found: " + path);
            }
            String query = q.containsKey("start") ? "?start=" + q.get("start") : "";
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:4\n");
            if (part.length == 1 && part[0].endsWith(".m3u8")) {
                for (String kind : new String[] {"audio", "subtitles"}) {
                    for (String lang : data.lists.getOrDefault(kind, Collections.emptyList())) {
                        if (lang.equals("und") || lang.equals("zxx")) {
                            continue;
                        }
                        String type = kind.equals("audio") ? "AUDIO" : "SUBTITLES";
                        sb.append("#EXT-X-MEDIA:TYPE=").append(type).append(",GROUP-ID=\"").append(kind)
                                .append("\",LANGUAGE=\"").append(lang).append("\",NAME=\"").append(lang)
                                .append("\",AUTOSELECT=YES,URI=\"").append(c.id).append('/').append(kind)
                                .append('-').append(lang).append(".m3u8").append(query).append("\"\n");
                    }
                }
                int maxHeight = Integer.parseInt(c.resolution.split("x")[1]);
                for (String res : data.lists.getOrDefault("video", Collections.emptyList())) {
                    String[] wh = res.split("x");
                    if (wh.length == 2 && Integer.parseInt(wh[1]) <= maxHeight) {
                        sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(Integer.parseInt(wh[0]) * Integer.parseInt(wh[1]) * 2)
                                .append(",RESOLUTION=").append(res).append(",CODECS=\"avc1.640028,mp4a.40.2\"")
                                .append(",AUDIO=\"audio\",SUBTITLES=\"subtitles\"\n")
                                .append(c.id).append("/video-").append(res).append(".m3u8").append(query).append('\n');
                    }
                }
                return send(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (part.length == 2 && part[1].endsWith(".m3u8")) {
                String ext = part[1].startsWith("subtitles-") ? ".vtt" : ".ts";
                sb.append("#EXT-X-TARGETDURATION:6\n");
                long first;
                long last;
                long lastLength = 6;
                if (q.containsKey("start")) {
                    long start = Long.parseLong(q.get("start"));
                    List<Programme> on = schedule(data, c, start, start + 1);
                    long length = on.isEmpty() ? 3600 : on.get(0).stop - start;
                    first = 0;
                    last = (length + 5) / 6 - 1;
                    lastLength = length - last * 6;
                    sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
                } else {
                    // Live playlists come from the clock alone, not from any encoder: three
                    // segments numbered by 6-second ticks of the wall clock, so at 600,000 ms the
                    // window is segments 100 to 102, and a real live stream's playlist would
                    // follow the media actually produced.
                    first = System.currentTimeMillis() / 6000;
                    last = first + 2;
                }
                sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
                for (long n = first; n <= last; n++) {
                    sb.append("#EXTINF:").append(n == last ? lastLength : 6).append(".0,\n").append(n).append(ext).append('\n');
                }
                sb.append(q.containsKey("start") ? "#EXT-X-ENDLIST\n" : "");
                return send(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (part.length == 2 && part[1].endsWith(".vtt")) {
                // Subtitle segments hold only the WebVTT header and no cues, so no subtitle text
                // ever appears, unlike real subtitle renditions, which carry timed text.
                return send(ex, 200, "text/vtt", "WEBVTT\n\n".getBytes(StandardCharsets.UTF_8));
            }
            if (part.length == 2 && part[1].endsWith(".ts")) {
                // Every .ts segment, whatever the channel, rendition or segment number, is the
                // same 20 null transport-stream packets of 188 bytes with no picture or sound,
                // where a real stream's segments carry the encoded programme.
                byte[] ts = new byte[188 * 20];
                for (int i = 0; i < ts.length; i += 188) {
                    ts[i] = 0x47;           // sync byte
                    ts[i + 1] = 0x1F;       // null packet, PID 0x1FFF
                    ts[i + 2] = (byte) 0xFF;
                    ts[i + 3] = 0x10;
                }
                return send(ex, 200, "video/mp2t", ts);
            }
            throw new HttpError(404, 404, "Not found: " + path);
        }

        // ---- helpers

        String selfUrl(HttpExchange ex) {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = "127.0.0.1:" + server.getAddress().getPort();
            }
            return "http://" + host;
        }

        static Map<String, Object> wrap(Object data) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("data", data);
            return r;
        }

        static int json(HttpExchange ex, int status, Object body) throws IOException {
            return send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
        }

        static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            return status;
        }

        static String readBody(HttpExchange ex) throws IOException {
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        }

        static Map<String, Object> readObject(HttpExchange ex) throws IOException, HttpError {
            return parseObject(readBody(ex));
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parseObject(String body) throws HttpError {
            try {
                Object parsed = Json.parse(body);
                if (parsed instanceof Map) {
                    return (Map<String, Object>) parsed;
                }
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, BAD_BODY, "Malformed JSON body: " + e.getMessage());
            }
            throw new HttpError(400, BAD_BODY, "A JSON object body is required");
        }

        static Map<String, String> parseQuery(String query) {
            Map<String, String> q = new HashMap<>();
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return q;
        }

        static long parseLong(String value, long fallback) {
            try {
                return value == null ? fallback : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Minimal JSON (objects as LinkedHashMap, arrays as List, numbers as Long or Double)

    static class Json {
        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object value) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    switch (c) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (c < 0x20) {
                                sb.append(String.format("\\u%04x", (int) c));
                            } else {
                                sb.append(c);
                            }
                    }
                }
                sb.append('"');
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (value instanceof Double && ((Double) value) == Math.rint((Double) value)
                    && !Double.isInfinite((Double) value)) {
                sb.append(String.valueOf(value));
            } else {
                sb.append(value);
            }
        }

        static Object parse(String text) {
            Json.Parser p = new Json.Parser(text == null ? "" : text);
            p.skip();
            Object value = p.value();
            p.skip();
            if (p.pos != p.s.length()) {
                throw new IllegalArgumentException("trailing characters at " + p.pos);
            }
            return value;
        }

        static class Parser {
            final String s;
            int pos;

            Parser(String s) {
                this.s = s;
            }

            void skip() {
                while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                    pos++;
                }
            }

            char peek() {
                if (pos >= s.length()) {
                    throw new IllegalArgumentException("unexpected end");
                }
                return s.charAt(pos);
            }

            void expect(char c) {
                if (peek() != c) {
                    throw new IllegalArgumentException("'" + c + "' expected at " + pos);
                }
                pos++;
            }

            Object value() {
                char c = peek();
                if (c == '{') {
                    pos++;
                    Map<String, Object> map = new LinkedHashMap<>();
                    skip();
                    if (peek() == '}') {
                        pos++;
                        return map;
                    }
                    while (true) {
                        skip();
                        String key = string();
                        skip();
                        expect(':');
                        skip();
                        map.put(key, value());
                        skip();
                        if (peek() == ',') {
                            pos++;
                            continue;
                        }
                        expect('}');
                        return map;
                    }
                }
                if (c == '[') {
                    pos++;
                    List<Object> list = new ArrayList<>();
                    skip();
                    if (peek() == ']') {
                        pos++;
                        return list;
                    }
                    while (true) {
                        skip();
                        list.add(value());
                        skip();
                        if (peek() == ',') {
                            pos++;
                            continue;
                        }
                        expect(']');
                        return list;
                    }
                }
                if (c == '"') {
                    return string();
                }
                if (s.startsWith("true", pos)) {
                    pos += 4;
                    return Boolean.TRUE;
                }
                if (s.startsWith("false", pos)) {
                    pos += 5;
                    return Boolean.FALSE;
                }
                if (s.startsWith("null", pos)) {
                    pos += 4;
                    return null;
                }
                int start = pos;
                while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                    pos++;
                }
                String number = s.substring(start, pos);
                if (number.isEmpty()) {
                    throw new IllegalArgumentException("value expected at " + start);
                }
                try {
                    if (number.contains(".") || number.contains("e") || number.contains("E")) {
                        return Double.parseDouble(number);
                    }
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("bad number at " + start);
                }
            }

            String string() {
                expect('"');
                StringBuilder sb = new StringBuilder();
                while (true) {
                    char c = peek();
                    pos++;
                    if (c == '"') {
                        return sb.toString();
                    }
                    if (c == '\\') {
                        char e = peek();
                        pos++;
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 'r': sb.append('\r'); break;
                            case 't': sb.append('\t'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u':
                                if (pos + 4 > s.length()) {
                                    throw new IllegalArgumentException("bad escape at " + pos);
                                }
                                sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                                pos += 4;
                                break;
                            default: sb.append(e);
                        }
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Placeholder PNG: one solid colour, chosen from the path, so covers and logos differ

    static class Png {
        static byte[] placeholder(String path) throws IOException {
            int hash = path.hashCode();
            int r = 64 + (hash & 0x7F);
            int g = 64 + ((hash >> 8) & 0x7F);
            int b = 64 + ((hash >> 16) & 0x7F);
            int width = 64;
            int height = 36;
            byte[] raw = new byte[height * (1 + width * 3)];
            int i = 0;
            for (int y = 0; y < height; y++) {
                raw[i++] = 0;
                for (int x = 0; x < width; x++) {
                    raw[i++] = (byte) r;
                    raw[i++] = (byte) g;
                    raw[i++] = (byte) b;
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            byte[] ihdr = new byte[13];
            putInt(ihdr, 0, width);
            putInt(ihdr, 4, height);
            ihdr[8] = 8;  // bit depth
            ihdr[9] = 2;  // RGB
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }

        static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
            byte[] len = new byte[4];
            putInt(len, 0, data.length);
            out.write(len);
            byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
            out.write(typeBytes);
            out.write(data);
            CRC32 crc = new CRC32();
            crc.update(typeBytes);
            crc.update(data);
            byte[] c = new byte[4];
            putInt(c, 0, (int) crc.getValue());
            out.write(c);
        }

        static void putInt(byte[] b, int off, int v) {
            b[off] = (byte) (v >>> 24);
            b[off + 1] = (byte) (v >>> 16);
            b[off + 2] = (byte) (v >>> 8);
            b[off + 3] = (byte) v;
        }
    }
}
