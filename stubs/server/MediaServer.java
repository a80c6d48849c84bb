/*
 * MediaServer.java: a STAND-IN replacement of the Obscured Media LAN server, for local runs and
 * tests of the Android client. It is NOT the real server. Its contract (paths, methods, status
 * codes, JSON fields) was derived only from the client code in
 * src/main/java/media/obscured/android/data; where that code leaves a shape out, the choice made
 * here is marked "inferred".
 *
 * Plain JDK 17, no libraries; run it from source (JEP 330):
 *   java stubs/server/MediaServer.java --media DIR --bind IPV4 [--password PW] [--port 43721]
 *        [--discovery-port 43722] [--state DIR] [--name NAME] [--session-seconds 43200]
 *        [--pairing-seconds 300]
 * The password can instead come from the environment variable OBSCURED_PASSWORD.
 *
 * What it does:
 *  - scans DIR for .jpg/.jpeg/.png images and .mp4 videos (plus .vtt subtitles next to a video with
 *    the same base name, or BASE.LANG.vtt); ids are hashes of the relative path; image sizes come
 *    from ImageIO, video duration/size/codecs from the MP4 boxes (mvhd, tkhd, hdlr, stsd);
 *  - serves HTTPS only, with a self-signed certificate made by keytool at start whose
 *    subjectAltName is the bound IP (kept in the state directory, with the server id);
 *  - answers UDP discovery on the bound interface's broadcast address and the bound address;
 *  - login with the password, pairing approved by the operator (stdin "approve CODE" / "deny CODE",
 *    or by creating STATE/approve/CODE or STATE/deny/CODE), trusted reconnect, sessions, logout;
 *  - catalogue, folders, playlists (one per folder holding media), thumbnails (images only),
 *    content and playback streams with Range, subtitles, resume positions, saved moments.
 * Prints "READY https://ADDR:PORT serverId=ID state=DIR" on stdout when it accepts requests and
 * logs one line a request on stderr. Saved moments and playback state live in memory only.
 */

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.*;

public final class MediaServer {
    static final String PRODUCT_VERSION = "0.1.0-standin";
    static final String BUILD_COMMIT = "standin";
    static final String RUNTIME_MODE = "standin";
    static final SecureRandom RANDOM = new SecureRandom();

    // ---- configuration and state ----
    final Path mediaRoot, stateDir;
    final String bindHost, password, friendlyName;
    final int port, discoveryPort, sessionSeconds, pairingSeconds;
    String serverId, identityFingerprint, certificateFingerprint;
    SSLContext ssl;

    volatile Library library = new Library(List.of(), Map.of(), List.of(), List.of(), 0);
    final Map<String, Session> sessions = new ConcurrentHashMap<>();          // by access token
    final Map<String, Pairing> pairings = new ConcurrentHashMap<>();          // by pairingId
    final Map<String, String[]> trusted = new ConcurrentHashMap<>();          // deviceId -> {sha256(credential), name}
    final Map<String, Playback> playbacks = new ConcurrentHashMap<>();        // by playbackId
    final Map<String, History> histories = new ConcurrentHashMap<>();         // by history sessionId
    final Map<String, PlayState> playStates = new ConcurrentHashMap<>();      // by mediaId
    final Map<String, Moments> moments = new ConcurrentHashMap<>();           // by mediaId
    final Map<String, byte[]> thumbnails = new ConcurrentHashMap<>();         // by mediaId

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) usage("bad argument: " + args[i]);
            opt.put(args[i].substring(2), args[++i]);
        }
        String password = opt.getOrDefault("password", System.getenv("OBSCURED_PASSWORD"));
        if (!opt.containsKey("media") || !opt.containsKey("bind") || password == null || password.isEmpty()) {
            usage("--media, --bind and a password (--password or OBSCURED_PASSWORD) are required");
        }
        Path state = opt.containsKey("state") ? Paths.get(opt.get("state")) : Files.createTempDirectory("obscured-server-");
        new MediaServer(Paths.get(opt.get("media")), state, opt.get("bind"), password,
                opt.getOrDefault("name", "Obscured Media Stand-in"),
                Integer.parseInt(opt.getOrDefault("port", "43721")),
                Integer.parseInt(opt.getOrDefault("discovery-port", "43722")),
                Integer.parseInt(opt.getOrDefault("session-seconds", "43200")),
                Integer.parseInt(opt.getOrDefault("pairing-seconds", "300"))).start();
    }

    static void usage(String problem) {
        System.err.println(problem + "\nusage: java MediaServer.java --media DIR --bind IPV4 [--password PW]"
                + " [--port 43721] [--discovery-port 43722] [--state DIR] [--name NAME]"
                + " [--session-seconds 43200] [--pairing-seconds 300]");
        System.exit(2);
    }

    MediaServer(Path media, Path state, String bind, String password, String name, int port, int discoveryPort,
                int sessionSeconds, int pairingSeconds) {
        this.mediaRoot = media.toAbsolutePath().normalize();
        this.stateDir = state.toAbsolutePath().normalize();
        this.bindHost = bind;
        this.password = password;
        this.friendlyName = name;
        this.port = port;
        this.discoveryPort = discoveryPort;
        this.sessionSeconds = Math.max(1, Math.min(43200, sessionSeconds));
        this.pairingSeconds = Math.max(1, pairingSeconds);
    }

    void start() throws Exception {
        InetAddress bindAddress = InetAddress.getByName(bindHost);
        if (!(bindAddress instanceof Inet4Address)) throw new IllegalArgumentException("--bind must be an IPv4 address");
        if (!Files.isDirectory(mediaRoot)) throw new IllegalArgumentException("not a directory: " + mediaRoot);
        for (String d : List.of("", "approve", "deny", "pending")) Files.createDirectories(stateDir.resolve(d));
        serverId = readOrCreate(stateDir.resolve("server-id"), () -> hex(randomBytes(16)));
        loadTrusted();
        setUpTls(bindAddress.getHostAddress());
        rescan();

        HttpsServer server = HttpsServer.create(new InetSocketAddress(bindAddress, port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(32));
        server.start();
        startDiscovery((Inet4Address) bindAddress);
        daemon("housekeeping", () -> { while (true) { Thread.sleep(250); housekeeping(); } });
        daemon("stdin", this::readConsole);

        System.err.println("identity fingerprint (SPKI SHA-256):  " + identityFingerprint);
        System.err.println("certificate fingerprint (SHA-256):    " + certificateFingerprint);
        System.err.println("media: " + mediaRoot + " (" + library.items.size() + " items)");
        System.out.println("READY https://" + bindAddress.getHostAddress() + ":" + port + " serverId=" + serverId + " state=" + stateDir);
        System.out.flush();
    }

    interface Body { void run() throws Exception; }

    static void daemon(String name, Body body) {
        Thread t = new Thread(() -> {
            try { body.run(); } catch (Exception e) { System.err.println(name + " stopped: " + e); }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- TLS: a self-signed certificate for the bound IP, kept in the state directory ----

    void setUpTls(String ip) throws Exception {
        Path store = stateDir.resolve("tls-" + ip + ".p12");
        char[] pass = readOrCreate(stateDir.resolve("tls-" + ip + ".pass"), () -> hex(randomBytes(16))).toCharArray();
        if (!Files.exists(store)) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA", "-validity", "825", "-startdate", "-1d",
                    "-dname", "CN=Obscured Media Stand-in " + ip, "-ext", "san=ip:" + ip,
                    "-keystore", store.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { ks.load(in, pass); }
        X509Certificate cert = (X509Certificate) ks.getCertificate("server");
        // Same computation as the client's displayFingerprint (ServerClient.kt): SHA-256, uppercase
        // hex pairs joined by ':'; once over the DER certificate, once over the encoded public key.
        certificateFingerprint = displayFingerprint(cert.getEncoded());
        identityFingerprint = displayFingerprint(cert.getPublicKey().getEncoded());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
    }

    static String displayFingerprint(byte[] value) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(value);
        StringJoiner j = new StringJoiner(":");
        for (byte b : d) j.add(String.format("%02X", b & 0xff));
        return j.toString();
    }

    // ---- UDP discovery ----

    void startDiscovery(Inet4Address bind) throws IOException {
        DatagramSocket unicast = new DatagramSocket(null);
        unicast.setReuseAddress(true);
        unicast.bind(new InetSocketAddress(bind, discoveryPort));
        daemon("discovery-unicast", () -> discoveryLoop(unicast, unicast));
        // Linux delivers a directed broadcast only to sockets bound to the wildcard or to the
        // broadcast address itself; binding the latter keeps discovery on the bound interface.
        NetworkInterface nif = NetworkInterface.getByInetAddress(bind);
        if (nif == null) return;
        for (InterfaceAddress a : nif.getInterfaceAddresses()) {
            if (!bind.equals(a.getAddress()) || a.getBroadcast() == null) continue;
            DatagramSocket broadcast = new DatagramSocket(null);
            broadcast.setReuseAddress(true);
            broadcast.bind(new InetSocketAddress(a.getBroadcast(), discoveryPort));
            daemon("discovery-broadcast", () -> discoveryLoop(broadcast, unicast));
            System.err.println("discovery on " + bind.getHostAddress() + " and " + a.getBroadcast().getHostAddress() + " port " + discoveryPort);
        }
    }

    void discoveryLoop(DatagramSocket in, DatagramSocket out) throws IOException {
        byte[] buf = new byte[513];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            in.receive(packet);
            if (packet.getLength() > 512 || !(packet.getAddress() instanceof Inet4Address)) continue;
            try {
                Map<String, Object> req = asObject(Json.parse(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8)));
                String correlation = String.valueOf(req.get("correlationId"));
                if (!"obscured-media-lan".equals(req.get("protocol")) || !Long.valueOf(1).equals(req.get("version"))
                        || !correlation.matches("[0-9a-f]{32}")) continue;
                // Exactly the fields of BroadcastResponse / LanAdvertisement: the client's discovery
                // Json has ignoreUnknownKeys = false, so no extra field may be sent.
                byte[] reply = Json.write(obj("protocol", "obscured-media-lan", "version", 1, "correlationId", correlation,
                        "serverId", serverId, "friendlyName", friendlyName, "port", port, "apiMajor", 1)).getBytes(StandardCharsets.UTF_8);
                if (reply.length > 512) continue;
                out.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
                System.err.println("UDP discovery reply to " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
            } catch (RuntimeException ignored) {
                // not a discovery request
            }
        }
    }

    // ---- library scan ----

    record Subtitle(String id, Path path, String label, String language) {}

    record Media(String id, String rel, Path path, String name, String mime, String kind, String container,
                 long size, long mtime, long durationMs, int width, int height, String videoCodec,
                 String audioCodec, String invalidReason, List<Subtitle> subtitles, String folder) {
        boolean available() { return invalidReason.isEmpty(); }
    }

    record Library(List<Media> items, Map<String, Media> byId, List<Map<String, Object>> folders,
                   List<Map<String, Object>> playlists, long generation) {}

    synchronized void rescan() throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(mediaRoot)) {
            files = walk.filter(p -> StreamSupport.stream(mediaRoot.relativize(p).spliterator(), false)
                            .noneMatch(s -> s.toString().startsWith(".")))
                    .filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        List<Media> items = new ArrayList<>();
        for (Path p : files) {
            String name = p.getFileName().toString(), ext = extension(name);
            String mime = switch (ext) { case "jpg", "jpeg" -> "image/jpeg"; case "png" -> "image/png"; case "mp4" -> "video/mp4"; default -> null; };
            if (mime == null) continue;
            String rel = mediaRoot.relativize(p).toString().replace(File.separatorChar, '/');
            String folder = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "";
            long size = Files.size(p), mtime = Files.getLastModifiedTime(p).toMillis();
            long duration = 0; int w = 0, h = 0; String vc = "", ac = "", invalid = "";
            List<Subtitle> subs = List.of();
            if (mime.startsWith("image/")) {
                int[] dim = imageSize(p);
                if (dim == null) invalid = "The image could not be read."; else { w = dim[0]; h = dim[1]; }
            } else {
                Mp4Info info = Mp4Info.probe(p);
                if (info == null || info.durationMs <= 0) invalid = "The MP4 file could not be read.";
                else { duration = info.durationMs; w = info.width; h = info.height; vc = info.videoCodec; ac = info.audioCodec; }
                subs = subtitlesFor(mediaRoot, p, files);
            }
            items.add(new Media(hashId("media:" + rel), rel, p, name, mime, mime.startsWith("image/") ? "image" : "video",
                    mime.startsWith("image/") ? ext.replace("jpeg", "jpg") : "mp4", size, mtime, duration, w, h, vc, ac,
                    invalid, subs, folder));
        }
        Map<String, Media> byId = new LinkedHashMap<>();
        items.forEach(m -> byId.put(m.id, m));

        // Folders: every directory on the way to a media file; fileCount counts the whole subtree.
        TreeMap<String, List<String>> direct = new TreeMap<>();
        direct.put("", new ArrayList<>());
        for (Media m : items) {
            direct.computeIfAbsent(m.folder, k -> new ArrayList<>()).add(m.id);
            for (String d = m.folder; d.contains("/"); ) { d = d.substring(0, d.lastIndexOf('/')); direct.computeIfAbsent(d, k -> new ArrayList<>()); }
        }
        List<Map<String, Object>> folders = new ArrayList<>(), playlists = new ArrayList<>();
        for (var e : direct.entrySet()) {
            String dir = e.getKey();
            String parent = dir.isEmpty() ? "" : hashId("folder:" + (dir.contains("/") ? dir.substring(0, dir.lastIndexOf('/')) : ""));
            String name = dir.isEmpty() ? mediaRoot.getFileName().toString() : dir.substring(dir.lastIndexOf('/') + 1);
            long total = items.stream().filter(m -> dir.isEmpty() || m.folder.equals(dir) || m.folder.startsWith(dir + "/")).count();
            folders.add(obj("id", hashId("folder:" + dir), "parentId", parent, "name", name, "fileCount", total,
                    "directFileCount", e.getValue().size(), "mediaIds", e.getValue(), "root", dir.isEmpty()));
            if (!e.getValue().isEmpty()) {
                long updated = e.getValue().stream().mapToLong(id -> byId.get(id).mtime).max().orElse(0);
                playlists.add(obj("id", hashId("playlist:" + dir), "name", dir.isEmpty() ? "Library" : name,
                        "mediaIds", e.getValue(), "createdUnixMs", updated, "updatedUnixMs", updated));
            }
        }
        long generation = library.generation + (sameContent(library.items, items) ? 0 : 1);
        library = new Library(List.copyOf(items), byId, folders, playlists, generation);
        thumbnails.keySet().retainAll(byId.keySet());
    }

    static boolean sameContent(List<Media> a, List<Media> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).rel.equals(b.get(i).rel) || a.get(i).size != b.get(i).size || a.get(i).mtime != b.get(i).mtime) return false;
        }
        return true;
    }

    static List<Subtitle> subtitlesFor(Path root, Path video, List<Path> files) {
        String base = stripExtension(video.getFileName().toString());
        List<Subtitle> subs = new ArrayList<>();
        for (Path p : files) {
            String n = p.getFileName().toString();
            if (!video.getParent().equals(p.getParent()) || !extension(n).equals("vtt")) continue;
            String stem = stripExtension(n);
            if (!stem.equals(base) && !stem.startsWith(base + ".")) continue;
            String language = stem.equals(base) ? "" : stem.substring(base.length() + 1);
            subs.add(new Subtitle(hashId("subtitle:" + root.relativize(p).toString().replace(File.separatorChar, '/')), p, language.isEmpty() ? "Default" : language, language));
        }
        return subs;
    }

    static int[] imageSize(Path p) {
        try (ImageInputStream in = ImageIO.createImageInputStream(p.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (in == null || !readers.hasNext()) return null;
            ImageReader r = readers.next();
            try { r.setInput(in); return new int[] {r.getWidth(0), r.getHeight(0)}; } finally { r.dispose(); }
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads duration, picture size and codecs from an MP4's moov box. */
    static final class Mp4Info {
        long durationMs; int width, height; String videoCodec = "", audioCodec = "";
        static final class Track { String handler = "", format = ""; int width, height; }

        static Mp4Info probe(Path p) {
            try (FileChannel ch = FileChannel.open(p)) {
                Mp4Info info = new Mp4Info();
                info.walk(ch, 0, ch.size(), null);
                return info;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        void walk(FileChannel ch, long pos, long end, Track track) throws IOException {
            while (pos + 8 <= end) {
                ByteBuffer h = read(ch, pos, 16);
                long size = h.getInt(0) & 0xffffffffL;
                String type = fourcc(h, 4);
                int header = 8;
                if (size == 1) { size = h.getLong(8); header = 16; } else if (size == 0) size = end - pos;
                if (size < header || pos + size > end) return;
                long body = pos + header, len = size - header;
                switch (type) {
                    case "moov", "mdia", "minf", "stbl" -> walk(ch, body, pos + size, track);
                    case "trak" -> { Track t = new Track(); walk(ch, body, pos + size, t); addTrack(t); }
                    case "mvhd" -> {
                        ByteBuffer b = read(ch, body, 32);
                        boolean v1 = b.get(0) == 1;
                        long scale = b.getInt(v1 ? 20 : 12) & 0xffffffffL;
                        long duration = v1 ? b.getLong(24) : b.getInt(16) & 0xffffffffL;
                        if (scale > 0) durationMs = duration * 1000 / scale;
                    }
                    case "tkhd" -> { if (track != null && len >= 84) { ByteBuffer b = read(ch, body, (int) len); track.width = b.getInt((int) len - 8) >>> 16; track.height = b.getInt((int) len - 4) >>> 16; } }
                    case "hdlr" -> { if (track != null) track.handler = fourcc(read(ch, body, 12), 8); }
                    case "stsd" -> { if (track != null) track.format = fourcc(read(ch, body, 16), 12); }
                    default -> { }
                }
                pos += size;
            }
        }

        void addTrack(Track t) {
            if (t.handler.equals("vide") && videoCodec.isEmpty()) {
                width = t.width; height = t.height;
                videoCodec = switch (t.format) { case "avc1", "avc3" -> "h264"; case "hvc1", "hev1" -> "hevc"; case "av01" -> "av1"; case "vp09" -> "vp9"; case "mp4v" -> "mpeg4"; default -> t.format.trim().toLowerCase(); };
            } else if (t.handler.equals("soun") && audioCodec.isEmpty()) {
                audioCodec = switch (t.format) { case "mp4a" -> "aac"; case "Opus" -> "opus"; case "ac-3" -> "ac3"; case "ec-3" -> "eac3"; case "fLaC" -> "flac"; default -> t.format.trim().toLowerCase(); };
            }
        }

        static ByteBuffer read(FileChannel ch, long pos, int n) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(n);
            while (b.hasRemaining() && ch.read(b, pos + b.position()) > 0) { }
            if (b.hasRemaining()) throw new EOFException();
            return b.flip();
        }

        static String fourcc(ByteBuffer b, int at) {
            byte[] f = new byte[4];
            b.get(at, f);
            return new String(f, StandardCharsets.ISO_8859_1);
        }
    }

    byte[] thumbnail(Media m) {
        if (!m.kind.equals("image") || !m.available()) return null;
        return thumbnails.computeIfAbsent(m.id, id -> {
            try {
                BufferedImage src = ImageIO.read(m.path.toFile());
                if (src == null) return null;
                double scale = Math.min(1.0, 320.0 / Math.max(src.getWidth(), src.getHeight()));
                int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
                BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, w, h);
                g.drawImage(src, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(out, "jpg", bytes);
                return bytes.toByteArray();
            } catch (IOException e) {
                return null;
            }
        });
    }

    Map<String, Object> mediaJson(Media m) {
        PlayState s = playStates.getOrDefault(m.id, new PlayState());
        List<String> inPlaylists = List.of(hashId("playlist:" + m.folder));
        synchronized (s) {
            return obj("id", m.id, "name", m.name, "mimeType", m.mime, "mediaType", m.kind, "mediaFormat", m.container,
                    "title", stripExtension(m.name), "container", m.container, "videoCodec", m.videoCodec,
                    "audioCodec", m.audioCodec, "durationMs", m.durationMs, "width", m.width, "height", m.height,
                    "size", m.size, "available", m.available(), "directPlay", m.available(), "conversionCandidate", false,
                    "playlists", inPlaylists, "hasThumbnail", m.kind.equals("image") && m.available(),
                    "invalid", !m.available(), "invalidReason", m.invalidReason, "unsupportedReason", "",
                    "lastPlayedUnixMs", s.lastPlayedUnixMs, "resumePositionMs", s.resumePositionMs,
                    "completed", s.completed, "playbackRevision", s.revision,
                    "contentIdentity", hex(sha256(m.rel + "|" + m.size + "|" + m.mtime)));
        }
    }

    // ---- HTTP plumbing ----

    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    static Fail notFound(String what) { return new Fail(404, "not_found", what + " was not found."); }

    static Fail invalid(String message) { return new Fail(400, "invalid_request", message); }

    /** One exchange: the path split into segments after /api/v1, and the '*' parts of the matched route. */
    static final class Req {
        final HttpExchange ex; final String method; final String[] segs; final String[] arg = new String[4];
        int status;
        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            this.segs = path.startsWith("/api/v1/") ? path.substring(8).split("/", -1) : new String[] {"\0"};
        }
        boolean is(String method, String pattern) {
            boolean methodOk = this.method.equals(method) || (method.equals("GET") && this.method.equals("HEAD"));
            String[] p = pattern.split("/");
            if (!methodOk || p.length != segs.length) return false;
            Arrays.fill(arg, null);
            for (int i = 0, a = 0; i < p.length; i++) {
                if (p[i].equals("*")) { if (segs[i].isEmpty()) return false; arg[a++] = segs[i]; } else if (!p[i].equals(segs[i])) return false;
            }
            return true;
        }
        Map<String, String> query() {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return q;
        }
        Map<String, Object> body() throws IOException {
            byte[] bytes = ex.getRequestBody().readNBytes(1 << 20);
            try {
                return asObject(Json.parse(new String(bytes, StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                throw invalid("The request body must be a JSON object.");
            }
        }
    }

    void handle(HttpExchange ex) {
        long started = System.nanoTime();
        Req r = new Req(ex);
        Headers h = ex.getResponseHeaders();
        h.set("X-Obscured-Build-Commit", BUILD_COMMIT);
        h.set("X-Obscured-Runtime-Mode", RUNTIME_MODE);
        h.set("X-Obscured-Request-ID", hex(randomBytes(8)));
        h.set("Cache-Control", "no-store");
        try {
            route(r);
        } catch (Fail f) {
            sendQuietly(r, f.status, obj("code", f.code, "error", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendQuietly(r, 500, obj("code", "server_error", "error", "The stand-in server failed: " + e));
        } finally {
            ex.close();
            System.err.printf("%s %s %d %dms%n", r.method, ex.getRequestURI().getPath(), r.status, (System.nanoTime() - started) / 1_000_000);
        }
    }

    void sendQuietly(Req r, int status, Object json) {
        try { send(r, status, json); } catch (IOException ignored) { }
    }

    static void send(Req r, int status, Object json) throws IOException {
        sendBytes(r, status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(Req r, int status, String type, byte[] bytes) throws IOException {
        r.status = status;
        r.ex.getResponseHeaders().set("Content-Type", type);
        if (r.method.equals("HEAD")) {
            r.ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            r.ex.sendResponseHeaders(status, -1);
        } else {
            r.ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            r.ex.getResponseBody().write(bytes);
        }
    }

    /** Sends a file, honouring a single "Range: bytes=..." with 206, or 416 when it cannot be met. */
    static void sendFile(Req r, Path path, String type) throws IOException {
        long length = Files.size(path), start = 0, end = length - 1;
        int status = 200;
        Headers h = r.ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Type", type);
        String range = r.ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.indexOf('-', 6) >= 0 && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                else {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                }
                if (start >= length || start > end) {
                    h.set("Content-Range", "bytes */" + length);
                    r.status = 416;
                    r.ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            } catch (NumberFormatException e) {
                start = 0; end = length - 1; // a malformed range is ignored
            }
        }
        long count = end - start + 1;
        r.status = status;
        if (r.method.equals("HEAD") || count <= 0) {
            h.set("Content-Length", String.valueOf(Math.max(0, count)));
            r.ex.sendResponseHeaders(status, -1);
            return;
        }
        r.ex.sendResponseHeaders(status, count);
        try (FileChannel ch = FileChannel.open(path); OutputStream out = r.ex.getResponseBody()) {
            var target = Channels.newChannel(out);
            for (long done = 0; done < count; ) {
                long n = ch.transferTo(start + done, count - done, target);
                if (n <= 0) break;
                done += n;
            }
        }
    }

    // ---- routes ----

    void route(Req r) throws Exception {
        if (r.is("GET", "public/server")) { send(r, 200, publicServer()); return; }
        if (r.is("POST", "auth/login")) { login(r); return; }
        if (r.is("POST", "auth/pairing")) { startPairing(r); return; }
        if (r.is("POST", "auth/pairing/status")) { pollPairing(r); return; }
        if (r.is("POST", "auth/refresh")) { refresh(r); return; }

        Session s = authenticate(r);
        if (r.is("GET", "auth/session")) {
            send(r, 200, obj("deviceId", s.deviceId, "deviceName", s.deviceName, "connected", true, "trusted", s.trusted,
                    "csrfToken", s.csrfToken, "libraryScope", "FULL"));
        } else if (r.is("POST", "auth/logout")) {
            sessions.remove(s.token);
            playbacks.values().removeIf(p -> p.token.equals(s.token));
            send(r, 200, obj("status", "signed_out")); // the client decodes Map<String, String>
        } else if (r.is("GET", "media")) {
            catalogue(r);
        } else if (r.is("GET", "media/*")) {
            send(r, 200, mediaJson(media(r.arg[0])));
        } else if (r.is("GET", "folders")) {
            send(r, 200, obj("items", library.folders, "generation", library.generation));
        } else if (r.is("GET", "playlists")) {
            Library lib = library;
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> p : lib.playlists) {
                Map<String, Object> copy = new LinkedHashMap<>(p);
                List<?> ids = (List<?>) copy.remove("mediaIds");
                copy.put("items", ids.stream().map(id -> mediaJson(lib.byId.get(id))).collect(Collectors.toList()));
                items.add(copy);
            }
            send(r, 200, obj("items", items));
        } else if (r.is("GET", "media/*/thumbnail") || r.is("GET", "media/*/thumbnails/*")) {
            Media m = media(r.arg[0]);
            if (r.arg[1] != null && !List.of("1", "2", "3", "4").contains(r.arg[1])) throw notFound("Thumbnail frame");
            byte[] jpeg = thumbnail(m);
            if (jpeg == null) throw new Fail(404, "not_found", "No thumbnail can be made for this media.");
            sendBytes(r, 200, "image/jpeg", jpeg);
        } else if (r.is("GET", "media/*/content")) {
            Media m = media(r.arg[0]);
            if (!m.available()) throw new Fail(409, "media_unavailable", m.invalidReason);
            sendFile(r, m.path, m.mime);
        } else if (r.is("GET", "media/*/subtitles")) {
            Media m = media(r.arg[0]);
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < m.subtitles.size(); i++) {
                Subtitle t = m.subtitles.get(i);
                items.add(obj("id", t.id, "label", t.label, "language", t.language, "format", "vtt", "servedFormat", "vtt",
                        "forced", false, "default", i == 0, "available", Files.isReadable(t.path)));
            }
            send(r, 200, obj("items", items));
        } else if (r.is("POST", "playback-sessions")) {
            Media m = media(string(r.body(), "mediaId", true));
            if (!m.available()) throw new Fail(409, "media_unavailable", m.invalidReason);
            Playback p = new Playback(hex(randomBytes(16)), m.id, s.token, s.deviceId);
            playbacks.put(p.id, p);
            send(r, 201, obj("playbackId", p.id, "streamPath", "/api/v1/playback-sessions/" + p.id + "/stream",
                    "mimeType", m.mime, "seekable", true, "deliveryMode", "direct"));
        } else if (r.is("GET", "playback-sessions/*/stream")) {
            Playback p = playback(r.arg[0], s);
            sendFile(r, media(p.mediaId).path, media(p.mediaId).mime);
        } else if (r.is("GET", "playback-sessions/*/subtitles/*")) {
            Playback p = playback(r.arg[0], s);
            Subtitle t = media(p.mediaId).subtitles.stream().filter(x -> x.id.equals(r.arg[1])).findFirst()
                    .orElseThrow(() -> notFound("Subtitle track"));
            sendBytes(r, 200, "text/vtt; charset=utf-8", Files.readAllBytes(t.path));
        } else if (r.is("POST", "playback-sessions/*/heartbeat")) {
            Playback p = playback(r.arg[0], s);
            boolean active = bool(r.body(), "active", true);
            p.active = active;
            send(r, 200, obj("active", active)); // some client copies decode Map<String, Boolean>
        } else if (r.is("DELETE", "playback-sessions/*")) {
            playback(r.arg[0], s);
            playbacks.remove(r.arg[0]);
            send(r, 200, obj("stopped", true));
        } else if (r.is("POST", "media/*/playback/start")) {
            playbackStart(r, s, media(r.arg[0]));
        } else if (r.is("POST", "media/*/playback/checkpoint")) {
            playbackCheckpoint(r, s, media(r.arg[0]));
        } else if (r.is("GET", "media/*/moments")) {
            Moments mo = moments(media(r.arg[0]));
            synchronized (mo) {
                send(r, 200, obj("markers", List.copyOf(mo.markers.values()), "sessions", List.copyOf(mo.sessions.values()),
                        "skipScenes", List.copyOf(mo.skipScenes.values())));
            }
        } else if (r.is("POST", "media/*/markers") || r.is("PATCH", "media/*/markers/*") || r.is("DELETE", "media/*/markers/*")) {
            moment(r, "markers");
        } else if (r.is("POST", "media/*/saved-sessions") || r.is("PATCH", "media/*/saved-sessions/*") || r.is("DELETE", "media/*/saved-sessions/*")) {
            moment(r, "saved-sessions");
        } else if (r.is("POST", "media/*/skip-scenes") || r.is("PATCH", "media/*/skip-scenes/*") || r.is("DELETE", "media/*/skip-scenes/*")) {
            moment(r, "skip-scenes");
        } else {
            throw notFound("This endpoint");
        }
    }

    Map<String, Object> publicServer() {
        return obj("apiMajor", 1, "serverId", serverId, "friendlyName", friendlyName,
                "serverIdentityFingerprint", identityFingerprint, "currentCertificateFingerprint", certificateFingerprint,
                "state", "Running", "productVersion", PRODUCT_VERSION, "minimumClientVersion", "0.0.0",
                "capabilities", obj("directPlay", true, "transcoding", false, "headsetCompatiblePlayback", true,
                        "remoteMutation", false, "sharedVault", false, "casting", false, "savedMoments", true,
                        "skipScenes", true, "thumbnailFrames", false, "subtitles", true, "images", true, "playlists", true),
                "sharedVaultStatus", obj("acceptingDevice", false, "expiresUnixMs", 0, "protocol", ""),
                "tlsHelp", "This stand-in server uses a self-signed certificate; compare the fingerprints it printed at start.");
    }

    void catalogue(Req r) throws IOException {
        Map<String, String> q = r.query();
        int offset, limit;
        try {
            offset = Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0")));
            limit = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("limit", "60"))));
        } catch (NumberFormatException e) {
            throw invalid("offset and limit must be integers.");
        }
        List<Media> all = library.items;
        List<Object> page = all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit))
                .stream().map(this::mediaJson).collect(Collectors.toList());
        send(r, 200, obj("items", page, "total", all.size(), "offset", offset, "limit", limit));
    }

    Media media(String id) {
        Media m = library.byId.get(id);
        if (m == null) throw notFound("Media");
        return m;
    }

    // ---- authentication and pairing ----

    static final class Session {
        final String token = hex(randomBytes(32)), csrfToken = hex(randomBytes(32)), deviceId, deviceName, clientType;
        final boolean trusted;
        volatile long lastUsed = System.currentTimeMillis();
        Session(String deviceId, String deviceName, String clientType, boolean trusted) {
            this.deviceId = deviceId; this.deviceName = deviceName; this.clientType = clientType; this.trusted = trusted;
        }
    }

    static final class Pairing {
        final String id = hex(randomBytes(16)), code, deviceId, deviceName, clientType;
        final long expiresAt;
        volatile String state = "pending";
        Pairing(String code, String deviceId, String deviceName, String clientType, long expiresAt) {
            this.code = code; this.deviceId = deviceId; this.deviceName = deviceName; this.clientType = clientType; this.expiresAt = expiresAt;
        }
    }

    boolean expired(Session s) { return System.currentTimeMillis() - s.lastUsed > sessionSeconds * 1000L; }

    Session authenticate(Req r) {
        String header = r.ex.getRequestHeaders().getFirst("Authorization");
        Session s = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7).trim()) : null;
        if (s == null || expired(s)) {
            if (s != null) sessions.remove(s.token);
            throw new Fail(401, "unauthorized", "Sign in to this server again.");
        }
        s.lastUsed = System.currentTimeMillis();
        return s;
    }

    /** Validates deviceId and deviceName, the fields every authentication request carries. */
    static String[] device(Map<String, Object> body) {
        String id = string(body, "deviceId", true), name = string(body, "deviceName", true).trim();
        if (!id.matches("[0-9a-f]{32}")) throw invalid("deviceId must be 32 lowercase hexadecimal characters.");
        if (name.isEmpty() || name.length() > 128) throw invalid("deviceName must be 1 to 128 characters.");
        return new String[] {id, name, body.containsKey("clientType") ? string(body, "clientType", true) : "desktop"};
    }

    void login(Req r) throws IOException {
        Map<String, Object> body = r.body();
        String given = string(body, "password", true);
        String[] d = device(body);
        if (!MessageDigest.isEqual(sha256(given), sha256(password))) {
            throw new Fail(401, "invalid_credentials", "The password is not correct.");
        }
        boolean remember = bool(body, "remember", false);
        send(r, 200, createSession(d[0], d[1], d[2], remember ? issueTrust(d[0], d[1]) : null));
    }

    Map<String, Object> createSession(String deviceId, String deviceName, String clientType, String trustCredential) {
        Session s = new Session(deviceId, deviceName, clientType, trustCredential != null);
        sessions.put(s.token, s);
        return obj("deviceId", deviceId, "csrfToken", s.csrfToken, "expiresInSeconds", sessionSeconds,
                "libraryScope", "FULL", "accessToken", s.token, "trustCredential", trustCredential);
    }

    String issueTrust(String deviceId, String deviceName) throws IOException {
        String credential = hex(randomBytes(32));
        trusted.put(deviceId, new String[] {hex(sha256(credential)), deviceName});
        saveTrusted();
        return credential;
    }

    void startPairing(Req r) throws IOException {
        String[] d = device(r.body());
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
            code = b.toString();
        } while (findPairing(code) != null);
        Pairing p = new Pairing(code, d[0], d[1], d[2].equals("desktop") ? "headset" : d[2], System.currentTimeMillis() + pairingSeconds * 1000L);
        pairings.put(p.id, p);
        Files.writeString(stateDir.resolve("pending").resolve(code), p.deviceName + "\t" + p.deviceId + "\n");
        System.out.println("PAIRING " + code + " device=\"" + p.deviceName + "\" (type 'approve " + code + "' or 'deny " + code + "')");
        send(r, 200, obj("pairingId", p.id, "deviceCode", code, "status", "pending", "expiresInSeconds", pairingSeconds, "intervalSeconds", 2));
    }

    void pollPairing(Req r) throws IOException {
        Map<String, Object> body = r.body();
        String id = string(body, "pairingId", true), deviceId = string(body, "deviceId", true);
        housekeeping();
        Pairing p = pairings.get(id);
        if (p == null || System.currentTimeMillis() > p.expiresAt) {
            if (p != null) forget(p);
            throw new Fail(410, "pairing_expired", "This pairing request expired; start again.");
        }
        if (!p.deviceId.equals(deviceId)) throw invalid("deviceId does not match this pairing request.");
        switch (p.state) {
            case "denied" -> throw new Fail(403, "pairing_denied", "The server operator denied this device.");
            case "approved" -> {
                forget(p); // an approval is handed out once
                send(r, 200, createSession(p.deviceId, p.deviceName, p.clientType, issueTrust(p.deviceId, p.deviceName)));
            }
            default -> send(r, 202, obj("status", "pending", "intervalSeconds", 2));
        }
    }

    void refresh(Req r) throws IOException {
        Map<String, Object> body = r.body();
        String[] d = device(body);
        String credential = string(body, "trustCredential", true);
        String[] known = trusted.get(d[0]);
        if (known == null || !MessageDigest.isEqual(known[0].getBytes(StandardCharsets.UTF_8), hex(sha256(credential)).getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(401, "trust_rejected", "This device is no longer trusted; pair it again.");
        }
        send(r, 200, createSession(d[0], d[1], d[2].equals("desktop") ? "headset" : d[2], credential));
    }

    Pairing findPairing(String code) {
        String wanted = code.replace("-", "").trim().toUpperCase(Locale.ROOT);
        return pairings.values().stream().filter(p -> p.code.equals(wanted)).findFirst().orElse(null);
    }

    void forget(Pairing p) {
        pairings.remove(p.id);
        try { Files.deleteIfExists(stateDir.resolve("pending").resolve(p.code)); } catch (IOException ignored) { }
    }

    String decide(String code, boolean approve) {
        Pairing p = findPairing(code);
        if (p == null || !p.state.equals("pending") || System.currentTimeMillis() > p.expiresAt) return "no pending pairing " + code;
        p.state = approve ? "approved" : "denied";
        try { Files.deleteIfExists(stateDir.resolve("pending").resolve(p.code)); } catch (IOException ignored) { }
        return (approve ? "APPROVED " : "DENIED ") + p.code + " device=\"" + p.deviceName + "\"";
    }

    /** Applies approve/deny file drops and drops expired sessions, pairings and idle playbacks. */
    synchronized void housekeeping() {
        for (String verb : List.of("approve", "deny")) {
            try (DirectoryStream<Path> drops = Files.newDirectoryStream(stateDir.resolve(verb))) {
                for (Path f : drops) {
                    System.out.println(decide(f.getFileName().toString(), verb.equals("approve")));
                    Files.deleteIfExists(f);
                }
            } catch (IOException e) {
                System.err.println("cannot read " + verb + " drops: " + e);
            }
        }
        long now = System.currentTimeMillis();
        sessions.values().removeIf(this::expired);
        pairings.values().stream().filter(p -> now > p.expiresAt + 60_000).collect(Collectors.toList()).forEach(this::forget);
        playbacks.values().removeIf(p -> !sessions.containsKey(p.token) && now - p.created > 3_600_000);
    }

    void readConsole() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "approve", "deny" -> { if (w.length == 2) { synchronized (this) { System.out.println(decide(w[1], w[0].equals("approve"))); } } }
                case "pending" -> pairings.values().forEach(p -> System.out.println("PENDING " + p.code + " device=\"" + p.deviceName + "\" " + p.state));
                case "rescan" -> { rescan(); System.out.println("RESCANNED " + library.items.size() + " items"); }
                case "" -> { }
                default -> System.out.println("commands: approve CODE | deny CODE | pending | rescan");
            }
        }
    }

    void loadTrusted() throws IOException {
        Path f = stateDir.resolve("trusted-devices.tsv");
        if (!Files.exists(f)) return;
        for (String line : Files.readAllLines(f)) {
            String[] p = line.split("\t", 3);
            if (p.length == 3) trusted.put(p[0], new String[] {p[1], p[2]});
        }
    }

    synchronized void saveTrusted() throws IOException {
        StringBuilder b = new StringBuilder();
        trusted.forEach((id, t) -> b.append(id).append('\t').append(t[0]).append('\t').append(t[1].replaceAll("[\t\n]", " ")).append('\n'));
        Files.writeString(stateDir.resolve("trusted-devices.tsv"), b);
    }

    // ---- playback ----

    static final class Playback {
        final String id, mediaId, token, deviceId;
        final long created = System.currentTimeMillis();
        volatile boolean active = true;
        Playback(String id, String mediaId, String token, String deviceId) { this.id = id; this.mediaId = mediaId; this.token = token; this.deviceId = deviceId; }
    }

    static final class PlayState { long resumePositionMs, lastPlayedUnixMs, revision; boolean completed; }

    record History(String id, String mediaId, String deviceId, long[] lastRevision) {}

    Playback playback(String id, Session s) {
        Playback p = playbacks.get(id);
        if (p == null || !p.deviceId.equals(s.deviceId)) throw notFound("Playback session");
        return p;
    }

    void playbackStart(Req r, Session s, Media m) throws IOException {
        boolean fromBeginning = bool(r.body(), "startFromBeginning", false);
        History h = new History(hex(randomBytes(16)), m.id, s.deviceId, new long[] {Long.MIN_VALUE});
        histories.put(h.id, h);
        PlayState st = playStates.computeIfAbsent(m.id, k -> new PlayState());
        synchronized (st) {
            if (fromBeginning || st.completed) { st.resumePositionMs = 0; st.completed = false; }
            st.lastPlayedUnixMs = System.currentTimeMillis();
            st.revision++;
            send(r, 200, checkpointJson(m, h, st));
        }
    }

    /** Inferred shape of PlaybackCheckpoint: PlaybackUpdate's fields plus the media's new state. */
    static Map<String, Object> checkpointJson(Media m, History h, PlayState st) {
        return obj("mediaId", m.id, "sessionId", h.id, "revision", st.revision, "positionMs", st.resumePositionMs,
                "durationMs", m.durationMs, "completed", st.completed, "resumePositionMs", st.resumePositionMs,
                "playbackRevision", st.revision, "lastPlayedUnixMs", st.lastPlayedUnixMs, "accepted", true);
    }

    void playbackCheckpoint(Req r, Session s, Media m) throws IOException {
        Map<String, Object> b = r.body();
        String sessionId = string(b, "sessionId", true);
        long revision = number(b, "revision", null), position = number(b, "positionMs", null), duration = number(b, "durationMs", null);
        boolean completed = bool(b, "completed", false);
        string(b, "reason", true);
        if (position < 0 || duration < 0) throw invalid("positionMs and durationMs must not be negative.");
        History h = histories.get(sessionId);
        if (h == null || !h.mediaId.equals(m.id) || !h.deviceId.equals(s.deviceId)) throw notFound("Playback history session");
        PlayState st = playStates.computeIfAbsent(m.id, k -> new PlayState());
        synchronized (st) {
            // Checkpoints of one history session must not go back in revision (ties are accepted).
            if (revision < h.lastRevision[0]) throw new Fail(409, "stale_revision", "A newer checkpoint was already recorded.");
            h.lastRevision[0] = revision;
            long limit = m.durationMs > 0 ? m.durationMs : duration;
            st.completed = completed;
            st.resumePositionMs = completed ? 0 : (limit > 0 ? Math.min(position, limit) : position);
            st.lastPlayedUnixMs = System.currentTimeMillis();
            st.revision++;
            send(r, 200, checkpointJson(m, h, st));
        }
    }

    // ---- saved moments: markers, saved playback sessions, skip scenes ----

    static final class Moments {
        final Map<String, Map<String, Object>> markers = new LinkedHashMap<>(), sessions = new LinkedHashMap<>(), skipScenes = new LinkedHashMap<>();
    }

    Moments moments(Media m) { return moments.computeIfAbsent(m.id, k -> new Moments()); }

    void moment(Req r, String kind) throws IOException {
        Media m = media(r.arg[0]);
        Moments mo = moments(m);
        Map<String, Map<String, Object>> store = switch (kind) { case "markers" -> mo.markers; case "saved-sessions" -> mo.sessions; default -> mo.skipScenes; };
        long now = System.currentTimeMillis();
        synchronized (mo) {
            if (r.method.equals("DELETE")) {
                if (store.remove(r.arg[1]) == null) throw notFound("Saved moment");
                send(r, 200, obj("deleted", true)); // some client copies decode Map<String, Boolean>
                return;
            }
            Map<String, Object> body = r.body(), item;
            if (r.method.equals("POST")) {
                item = obj("id", hex(randomBytes(16)), "assetId", m.id);
                item.put("createdUnixMs", now);
            } else {
                item = store.get(r.arg[1]);
                if (item == null) throw notFound("Saved moment");
            }
            boolean renameOnly = r.method.equals("PATCH") && !kind.equals("skip-scenes");
            if (renameOnly) {
                item.put("name", name(body, true, ""));
            } else if (kind.equals("markers")) {
                long pos = position(body, "positionMs", m);
                item.put("name", name(body, false, "Marker " + clock(pos)));
                item.put("positionMs", pos);
            } else if (kind.equals("saved-sessions")) {
                long pos = position(body, "positionMs", m), a = position(body, "aPositionMs", m), b = position(body, "bPositionMs", m);
                boolean hasA = bool(body, "hasA", null), hasB = bool(body, "hasB", null);
                if (hasA && hasB && b <= a) throw invalid("bPositionMs must be after aPositionMs.");
                item.put("name", name(body, false, "Session " + clock(pos)));
                item.put("positionMs", pos);
                item.put("hasA", hasA); item.put("aPositionMs", a); item.put("hasB", hasB); item.put("bPositionMs", b);
                item.put("repeatEnabled", bool(body, "repeatEnabled", null));
                item.put("customPlayback", bool(body, "customPlayback", null));
            } else {
                long start = position(body, "startMs", m), end = position(body, "endMs", m);
                if (end <= start) throw invalid("endMs must be after startMs.");
                item.put("name", name(body, false, "Skip " + clock(start)));
                item.put("startMs", start); item.put("endMs", end);
                item.put("enabled", bool(body, "enabled", true));
            }
            item.put("updatedUnixMs", now);
            store.put((String) item.get("id"), item);
            send(r, r.method.equals("POST") ? 201 : 200, item);
        }
    }

    static long position(Map<String, Object> body, String key, Media m) {
        long v = number(body, key, null);
        if (v < 0 || (m.durationMs > 0 && v > m.durationMs)) throw invalid(key + " must be within the media's duration.");
        return v;
    }

    static String name(Map<String, Object> body, boolean required, String fallback) {
        String n = body.containsKey("name") || required ? string(body, "name", true).trim() : "";
        if (n.length() > 200) throw invalid("name must be at most 200 characters.");
        if (n.isEmpty() && required) throw invalid("name must not be blank.");
        return n.isEmpty() ? fallback : n;
    }

    static String clock(long ms) { return String.format("%d:%02d", ms / 60_000, ms / 1000 % 60); }

    // ---- JSON ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asObject(Object v) {
        if (!(v instanceof Map)) throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) v;
    }

    static String string(Map<String, Object> m, String key, boolean required) {
        Object v = m.get(key);
        if (v instanceof String s) return s;
        if (v == null && !required) return null;
        throw invalid(key + " must be a string.");
    }

    static long number(Map<String, Object> m, String key, Long fallback) {
        Object v = m.get(key);
        if (v instanceof Long l) return l;
        if (v == null && fallback != null) return fallback;
        throw invalid(key + " must be an integer.");
    }

    static boolean bool(Map<String, Object> m, String key, Boolean fallback) {
        Object v = m.get(key);
        if (v instanceof Boolean b) return b;
        if (v == null && fallback != null) return fallback;
        throw invalid(key + " must be true or false.");
    }

    /** A small strict JSON reader (objects, arrays, strings, integers as Long, other numbers as Double) and writer. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.error();
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = str(); if (!eat(':')) throw error(); m.put(k, value()); } while (eat(','));
                if (!eat('}')) throw error();
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw error();
                return l;
            }
            if (c == '"') return str();
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (!n.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) throw error();
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String str() {
            if (i >= s.length() || s.charAt(i) != '"') throw error();
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw error();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw error();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error();
                char e = s.charAt(i++);
                switch (e) {
                    case '"', '\\', '/' -> b.append(e);
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> { if (i + 4 > s.length()) throw error(); b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> throw error();
                }
            }
        }

        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private IllegalArgumentException error() { return new IllegalArgumentException("invalid JSON at " + i); }

        /** Writes a value; map entries whose value is null are left out, as the client's explicitNulls = false expects. */
        static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

        private static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String str) quote(b, str);
            else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (e.getValue() == null) continue;
                    b.append(sep); sep = ",";
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection<?> c) {
                b.append('[');
                String sep = "";
                for (Object o : c) { b.append(sep); sep = ","; write(b, o); }
                b.append(']');
            } else throw new IllegalArgumentException("cannot write " + v.getClass());
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    // ---- small helpers ----

    interface Maker { String make(); }

    static String readOrCreate(Path file, Maker maker) throws IOException {
        if (Files.exists(file)) return Files.readString(file).trim();
        String value = maker.make();
        Files.writeString(file, value + "\n");
        return value;
    }

    static byte[] randomBytes(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    /** A stable 32-lowercase-hex id: the first 16 bytes of SHA-256 of the text. */
    static String hashId(String text) { return hex(Arrays.copyOf(sha256(text), 16)); }

    static String extension(String name) { int dot = name.lastIndexOf('.'); return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT); }

    static String stripExtension(String name) { int dot = name.lastIndexOf('.'); return dot <= 0 ? name : name.substring(0, dot); }
}
