// A stand-in for the project's server, Deezer, MusicBrainz, Cover Art Archive and ChartLyrics, for machines without internet.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Local HTTP proxy answering the program's service calls from a JSON data file. Plain requests arrive with
 * absolute URLs, https arrives as CONNECT and is terminated here with the certificate of standin.jks
 * (looked up next to the data file, like standin-cover.jpg). One request per connection.
 */
public class StandInServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern PROJECT = Pattern.compile("/mp3tagsfortracks(/.*)");
    private static final Pattern NOTES = Pattern.compile("/api/v1/release/notes/([^/]+)");
    private static final Pattern LYRIC = Pattern.compile("/api/v1/lyric/([^/]+)");
    private static final Pattern DEEZER_ALBUM = Pattern.compile("/album/(\\d+)");
    private static final Pattern DEEZER_COVER = Pattern.compile("/images/cover/(\\d+)/[^/]+\\.jpg");
    private static final Pattern MB_RELEASE = Pattern.compile("/ws/2/release/([^/]+)");
    private static final Pattern CAA_COVER = Pattern.compile("/release/([^/]+)/front(-\\d+)?");
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    private static final Response NOT_FOUND = new Response(404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));

    private final JSONObject data;
    private final byte[] cover;
    private final SSLContext sslContext;
    private final ServerSocket serverSocket;
    private final Map<String, List<JSONObject>> posts = new ConcurrentHashMap<>();
    private final Thread acceptThread = new Thread(this::acceptLoop, "standin-accept");

    private record Request(String method, String host, String path, Map<String, String> query, String body) {
        String param(String name, String fallback) {
            return query.getOrDefault(name, fallback);
        }
    }

    private record Response(int status, String type, byte[] body) { }

    private StandInServer(int port, Path dataFile) throws IOException {
        data = new JSONObject(Files.readString(dataFile));
        cover = Files.readAllBytes(dataFile.resolveSibling("standin-cover.jpg"));
        try (InputStream in = Files.newInputStream(dataFile.resolveSibling("standin.jks"))) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) serving the albums, lyrics and notes of dataFile. */
    public static StandInServer start(int port, Path dataFile) throws IOException {
        StandInServer server = new StandInServer(port, dataFile);
        server.acceptThread.setDaemon(true);
        server.acceptThread.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and waits until it is released. */
    public void stop() {
        try {
            serverSocket.close();
            acceptThread.join();
        } catch (IOException | InterruptedException e) {
            System.err.println("StandInServer stop: " + e);
        }
    }

    /** JSON bodies posted to a userAnalyzer/contact path, e.g. "/mp3tagsfortracks/contact/" (trailing slash optional). */
    public List<JSONObject> getPosts(String path) {
        return new ArrayList<>(posts.getOrDefault(path.replaceAll("/+$", ""), List.of()));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                Path.of(args.length > 1 ? args[1] : "stubs/standin-data.json"));
        System.out.println("StandInServer listening on 127.0.0.1:" + server.getPort());
        server.acceptThread.join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "standin-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // the socket was closed by stop(), which ends the loop
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30000);
            Socket io = socket;
            Request request = read(socket.getInputStream(), null);
            if (request != null && request.method.equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                // A public HTTPS proxy only relays the tunnelled bytes to the named host, whereas
                // here the TLS session ends in this server with the certificate of standin.jks, so
                // the client must trust that certificate.
                SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                ssl.setUseClientMode(false);
                io = ssl;
                request = read(ssl.getInputStream(), request.host);
            }
            if (request != null) {
                write(io.getOutputStream(), handle(request));
            }
            io.close();
        } catch (IOException e) {
            System.err.println("StandInServer connection: " + e);
        }
    }

    /** Reads one request; host comes from the CONNECT tunnel, the absolute URL or the Host header. */
    private static Request read(InputStream in, String tunnelHost) throws IOException {
        String line = readLine(in);
        if (line == null || line.isBlank()) {
            return null;
        }
        String[] parts = line.split(" ");
        String target = parts[1];
        String host = tunnelHost;
        int length = 0;
        for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
            String name = header.substring(0, header.indexOf(':')).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(header.indexOf(':') + 1).trim();
            length = name.equals("content-length") ? Integer.parseInt(value) : length;
            host = name.equals("host") && host == null ? value : host;
        }
        if (parts[0].equals("CONNECT")) {
            host = target;
        } else if (target.startsWith("http")) {
            String rest = target.substring(target.indexOf("//") + 2);
            int slash = rest.indexOf('/');
            host = slash < 0 ? rest : rest.substring(0, slash);
            target = slash < 0 ? "/" : rest.substring(slash);
        }
        String body = new String(in.readNBytes(length), UTF_8);
        int mark = target.indexOf('?');
        Map<String, String> query = new HashMap<>();
        for (String pair : mark < 0 ? new String[0] : target.substring(mark + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        String path = URLDecoder.decode((mark < 0 ? target : target.substring(0, mark)).replace("+", "%2B"), UTF_8);
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        return new Request(parts[0], host, path, query, body);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(UTF_8);
            }
            line.write(b);
        }
        return line.toString(UTF_8).replaceFirst("\r$", "");
    }

    private static void write(OutputStream out, Response response) throws IOException {
        String reason = response.status == 200 ? "OK" : response.status == 400 ? "Bad Request" : "Not Found";
        out.write(("HTTP/1.1 " + response.status + " " + reason + "\r\nContent-Type: " + response.type
                + "\r\nContent-Length: " + response.body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(response.body);
        out.flush();
    }

    private Response handle(Request request) {
        try {
            return switch (request.host.replaceFirst("^www\\.", "")) {
                case "notes-site.example" -> project(request);
                case "api.deezer.com" -> deezer(request);
                case "musicbrainz.org" -> musicBrainz(request);
                // Every Deezer image path gets the same bytes of standin-cover.jpg whatever size
                // it names, while the Deezer image host serves a picture scaled to that size.
                case "e-cdns-images.dzcdn.net" -> coverOf(DEEZER_COVER.matcher(request.path), a -> a.get("deezerId").toString());
                // A Cover Art Archive front request is answered with the image itself, size suffix
                // ignored, whereas the public service answers with a redirect to the image file.
                case "coverartarchive.org" -> coverOf(CAA_COVER.matcher(request.path), a -> a.getString("mbid"));
                case "api.chartlyrics.com" -> chartLyrics(request);
                default -> NOT_FOUND;
            };
        } catch (RuntimeException e) {
            return new Response(400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private Response project(Request request) {
        Matcher prefix = PROJECT.matcher(request.path);
        String path = prefix.matches() ? prefix.group(1) : "";
        boolean post = request.method.equals("POST");
        Matcher notes = NOTES.matcher(path);
        Matcher lyric = LYRIC.matcher(path);
        if (!post && path.equals("/api/v1/release/current")) {
            return json(new JSONObject().put("version", data.getJSONObject("release").getString("current")));
        } else if (!post && notes.matches()) {
            JSONArray all = data.getJSONObject("release").getJSONArray("notes");
            return json(new JSONArray(filter(all, n -> n.getString("version").equals(notes.group(1)))));
        } else if (post && path.matches("/(userAnalyzer|contact)/?")) {
            posts.computeIfAbsent(request.path.replaceAll("/+$", ""), p -> new CopyOnWriteArrayList<>())
                    .add(new JSONObject(request.body));
            return json(new JSONObject());
        } else if (!post && path.equals("/api/v1/lyric/search")) {
            return json(new JSONArray(filter(lyrics(), l -> songMatches(l, request)).stream()
                    .map(l -> new JSONObject(l, "id", "artist", "song")).toList()));
        } else if (!post && lyric.matches()) {
            JSONObject found = first(lyrics(), l -> l.getString("id").equals(lyric.group(1)));
            return found == null ? NOT_FOUND : json(found);
        } else if (post && path.matches("/api/v1/lyric/?")) {
            JSONObject stored = new JSONObject(new JSONObject(request.body), "artist", "song", "lyric");
            synchronized (data) {
                int id = 1;
                for (Object o : data.getJSONArray("lyrics")) {
                    id = Math.max(id, Integer.parseInt(((JSONObject) o).getString("id")) + 1);
                }
                data.getJSONArray("lyrics").put(stored.put("id", String.valueOf(id)));
                return json(stored);
            }
        }
        return NOT_FOUND;
    }

    private Response deezer(Request request) {
        Matcher m = DEEZER_ALBUM.matcher(request.path);
        if (request.path.equals("/search/album")) {
            String q = request.param("q", "");
            int limit = Integer.parseInt(request.param("limit", "25"));
            int index = Integer.parseInt(request.param("index", "0"));
            List<JSONObject> hits = albums(words(q));
            JSONArray page = new JSONArray();
            for (JSONObject a : page(hits, index, limit)) {
                page.put(new JSONObject().put("id", a.getLong("deezerId")).put("title", a.getString("title"))
                        .put("nb_tracks", a.getJSONArray("tracks").length()).put("cover_medium", deezerCover(a, "250x250"))
                        .put("artist", name(a.getString("artist"))));
            }
            JSONObject result = new JSONObject().put("data", page).put("total", hits.size());
            if (index + limit < hits.size()) {
                result.put("next", "https://api.deezer.com/search/album?q=" + URLEncoder.encode(q, UTF_8)
                        + "&limit=" + limit + "&index=" + (index + limit));
            }
            return json(result);
        }
        JSONObject a = m.matches() ? album(x -> String.valueOf(x.getLong("deezerId")).equals(m.group(1))) : null;
        // An unknown or malformed album id gets a plain-text 404 here; the public Deezer API
        // answers such a request with status 200 and a JSON body holding an error object.
        if (a == null) {
            return NOT_FOUND;
        }
        JSONArray tracks = new JSONArray(a.getJSONArray("tracks").toList().stream()
                .map(title -> new JSONObject().put("title", title).put("artist", name(a.getString("artist")))).toList());
        return json(new JSONObject().put("id", a.getLong("deezerId")).put("title", a.getString("title"))
                .put("release_date", a.getString("date")).put("label", a.getString("label"))
                .put("cover_big", deezerCover(a, "500x500")).put("artist", name(a.getString("artist")))
                .put("genres", new JSONObject().put("data", new JSONArray().put(name(a.getString("genre")))))
                .put("tracks", new JSONObject().put("data", tracks)));
    }

    private Response musicBrainz(Request request) {
        Matcher m = MB_RELEASE.matcher(request.path);
        // Answers are always JSON, whatever fmt parameter or Accept header the request carries,
        // while MusicBrainz answers XML unless JSON is asked for. The search drops field names and
        // AND, OR and NOT, and keeps albums containing every remaining word, with no score, so
        // fields, phrases and operators have no effect, unlike the Lucene search of the public
        // service.
        if (request.path.matches("/ws/2/release/?")) {
            String lucene = request.param("query", "").replaceAll("[\\w-]+:", " ").replaceAll("\\b(AND|OR|NOT)\\b", " ");
            int offset = Integer.parseInt(request.param("offset", "0"));
            List<JSONObject> hits = albums(words(lucene));
            JSONArray releases = new JSONArray();
            // Any limit is used as given, where MusicBrainz caps it at 100.
            for (JSONObject a : page(hits, offset, Integer.parseInt(request.param("limit", "25")))) {
                releases.put(new JSONObject().put("id", a.getString("mbid")).put("title", a.getString("title"))
                        .put("track-count", a.getJSONArray("tracks").length()).put("date", a.getString("date").substring(0, 4))
                        .put("artist-credit", new JSONArray().put(name(a.getString("artist")))));
            }
            return json(new JSONObject().put("count", hits.size()).put("offset", offset).put("releases", releases));
        }
        JSONObject a = m.matches() ? album(x -> x.getString("mbid").equals(m.group(1))) : null;
        if (a == null) {
            return NOT_FOUND;
        }
        JSONArray credit = new JSONArray().put(name(a.getString("artist")));
        JSONArray titles = a.getJSONArray("tracks");
        JSONArray tracks = new JSONArray(IntStream.range(0, titles.length()).mapToObj(i -> new JSONObject()
                .put("position", i + 1).put("title", titles.getString(i)).put("artist-credit", credit)).toList());
        return json(new JSONObject().put("id", a.getString("mbid")).put("title", a.getString("title"))
                .put("date", a.getString("date")).put("artist-credit", credit)
                .put("label-info", new JSONArray().put(new JSONObject().put("label", name(a.getString("label")))))
                .put("genres", new JSONArray().put(name(a.getString("genre"))))
                .put("media", new JSONArray().put(new JSONObject().put("tracks", tracks))));
    }

    private Response chartLyrics(Request request) {
        JSONArray all = data.getJSONArray("chartlyrics");
        if (request.path.equals("/apiv1.asmx/SearchLyric")) {
            StringBuilder xml = new StringBuilder(XML_HEAD + "<ArrayOfSearchLyricResult>");
            for (JSONObject l : filter(all, x -> songMatches(x, request))) {
                xml.append("<SearchLyricResult>").append(tag("TrackId", l.get("lyricId"))).append(tag("LyricChecksum", l.get("checksum")))
                        .append(tag("LyricId", l.get("lyricId"))).append("<SongUrl/><ArtistUrl/>").append(tag("Artist", l.get("artist")))
                        .append(tag("Song", l.get("song"))).append(tag("SongRank", 9)).append("</SearchLyricResult>");
            }
            return xml(xml.append("</ArrayOfSearchLyricResult>").toString());
        }
        JSONObject l = first(all, x -> String.valueOf(x.get("lyricId")).equals(request.param("lyricId", ""))
                && x.getString("checksum").equals(request.param("lyricCheckSum", "")));
        if (!request.path.equals("/apiv1.asmx/GetLyric") || l == null) {
            return NOT_FOUND;
        }
        return xml(XML_HEAD + "<GetLyricResult>" + tag("TrackId", l.get("lyricId")) + tag("LyricChecksum", l.get("checksum"))
                + tag("LyricId", l.get("lyricId")) + tag("LyricSong", l.get("song")) + tag("LyricArtist", l.get("artist"))
                + tag("Lyric", l.get("lyric")) + "</GetLyricResult>");
    }

    private Response coverOf(Matcher matcher, Function<JSONObject, String> key) {
        JSONObject a = matcher.matches() ? album(x -> key.apply(x).equals(matcher.group(1))) : null;
        return a != null && a.getBoolean("cover") ? new Response(200, "image/jpeg", cover) : NOT_FOUND;
    }

    private JSONArray lyrics() {
        synchronized (data) {
            return new JSONArray(data.getJSONArray("lyrics").toList());
        }
    }

    /** Every word of the request's artist is in the entry's artist, every word of its song in the entry's song. */
    private static boolean songMatches(JSONObject entry, Request request) {
        return containsAll(entry.getString("artist"), words(request.param("artist", "")))
                && containsAll(entry.getString("song"), words(request.param("song", "")));
    }

    /** Albums whose artist, title and track titles contain every word. */
    private List<JSONObject> albums(List<String> words) {
        return filter(data.getJSONArray("albums"), a -> containsAll(a.getString("artist") + " " + a.getString("title")
                + " " + a.getJSONArray("tracks").join(" "), words));
    }

    private JSONObject album(Predicate<JSONObject> test) {
        return first(data.getJSONArray("albums"), test);
    }

    private static <T> List<T> page(List<T> all, int offset, int limit) {
        return all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
    }

    private static List<JSONObject> filter(JSONArray array, Predicate<JSONObject> test) {
        return IntStream.range(0, array.length()).mapToObj(array::getJSONObject).filter(test).toList();
    }

    private static JSONObject first(JSONArray array, Predicate<JSONObject> test) {
        return filter(array, test).stream().findFirst().orElse(null);
    }

    /** Lower-case words of a text; everything but letters and digits separates them. */
    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toList();
    }

    private static boolean containsAll(String text, List<String> words) {
        return words.stream().allMatch(text.toLowerCase(Locale.ROOT)::contains);
    }

    private static String deezerCover(JSONObject album, String size) {
        return "https://e-cdns-images.dzcdn.net/images/cover/" + album.getLong("deezerId") + "/" + size + ".jpg";
    }

    private static JSONObject name(String name) {
        return new JSONObject().put("name", name);
    }

    private static String tag(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    private static Response json(Object body) {
        return new Response(200, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    private static Response xml(String body) {
        return new Response(200, "text/xml; charset=utf-8", body.getBytes(UTF_8));
    }
}
