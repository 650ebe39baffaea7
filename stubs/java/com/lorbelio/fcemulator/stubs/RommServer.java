package com.lorbelio.fcemulator.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A small stand-in RomM server for tests and manual runs; it is NOT RomM. Written from what the
 * app's RomM clients send and read (RommApiClient, RommPairing, ServerConnectionVerifier,
 * ServerConnectionDiscovery, RommCatalogStore, RommDownloader, RommFirmwareImporter,
 * RommWritebackClient, RommCloudSaveClient), bound to 127.0.0.1 only, plain http.
 *
 * <p>Data folder: {@code ROMS/<platform-slug>/<file>} is a one-file ROM and
 * {@code ROMS/<platform-slug>/<folder>/...} a multi-file ROM (every file below the folder);
 * optional {@code FW/<platform-slug>/<file>} firmware and
 * {@code COVERS/<platform-slug>/<rom name without extension>.png|.jpg} covers. Names starting
 * with "." are skipped. Sizes, SHA-1, MD5 and CRC are computed from the files. Everything the
 * server hands out or is given (ids, tokens, metadata edits, artwork, collections, devices,
 * saves, states, play sessions, sync sessions) is kept in a state folder, so ids stay the same
 * across runs. {@code updated_at} (ISO, milliseconds) moves forward whenever a ROM's files,
 * cover or metadata change.
 *
 * <p>Access: {@code GET /api/heartbeat} needs nothing; every other API call needs
 * {@code Authorization: Bearer <token>} from {@link #issueToken()} or from a one-time pairing
 * code ({@link #issuePairingCode()}, exchanged at {@code POST /api/client-tokens/exchange}; a used
 * code then gives 404, an old one 410, many failures 429). Each token carries the scopes set when
 * it was issued ({@link #setScopes}); a call outside them gets 403.
 *
 * <p>Behaviour the clients rely on: pages echo offset, limit and total; PUT /api/roms/{id}
 * applies name, summary, url_cover or an uploaded PNG/JPEG artwork (cover path
 * {@code /assets/covers/<id>.<ext>?ts=<n>}, url_cover cleared); a url_cover is fetched over
 * HTTPS (trusting what {@link #setCoverTrust} gives) and becomes the cover, url_cover kept;
 * collections are real per-user CRUD, smart and virtual lists are empty; play sessions are
 * filtered inclusively on start_time by start_after / end_before, and a second session of the
 * same device, ROM and start is "duplicate"; every save or state upload is a new asset with the
 * server's MD5; "downloaded" and uploads record which version each device last saw, which
 * sync/negotiate uses: no server save = upload, same hash = no_op, server unchanged since the
 * device saw it = upload, local unchanged = download, else conflict, unlisted server saves =
 * download.
 */
public final class RommServer implements AutoCloseable {
    public static final String DEFAULT_VERSION = "5.4.1";
    /** Scopes given to new tokens unless {@link #setScopes} says otherwise. */
    public static final List<String> DEFAULT_SCOPES = Collections.unmodifiableList(Arrays.asList(
            "me.read", "platforms.read", "roms.read", "roms.write", "collections.read", "collections.write",
            "devices.read", "devices.write", "saves.read", "saves.write", "states.read", "states.write",
            "firmware.read"));
    /**
     * Every collection, device, asset and session, and the users/me answer, name this one user, so
     * all tokens share one account. RomM keeps separate user accounts, each with its own saves and
     * collections.
     */
    private static final long USER_ID = 1L;
    private static final String PAIRING_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final long PAIRING_LIFETIME_MILLIS = 10 * 60 * 1000L;
    private static final int PAIRING_FAILURES_PER_MINUTE = 10;
    private static final long MAX_JSON_BODY = 4L * 1024 * 1024;
    private static final long MAX_UPLOAD = 64L * 1024 * 1024;

    private final Path roms;
    private final Path firmwareFolder;
    private final Path covers;
    private final Path stateFolder;
    private final Path blobs;
    private final Object lock = new Object();
    private final Map<String, Object> state;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, long[]> pairingCodes = new LinkedHashMap<>();
    private final Map<String, List<String>> pairingScopes = new LinkedHashMap<>();
    private final List<Long> pairingFailures = new ArrayList<>();
    private volatile String version = DEFAULT_VERSION;
    private volatile List<String> scopes = DEFAULT_SCOPES;
    private volatile String username = "player";
    private volatile boolean damagedTransfers;
    private volatile javax.net.ssl.SSLSocketFactory coverTrust;
    private final StubHttp.Bound bound;

    /** A status and message that end a request. */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;

        final int status;

        HttpError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    /**
     * @param folder the data folder (ROMS/, optional FW/ and COVERS/)
     * @param stateFolder where ids, tokens and stored objects are kept; created if missing
     * @param port 0 for any free port
     */
    public RommServer(File folder, File stateFolder, int port) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("not a folder: " + folder);
        }
        Path root = folder.toPath().toRealPath();
        this.roms = root.resolve("ROMS");
        this.firmwareFolder = root.resolve("FW");
        this.covers = root.resolve("COVERS");
        Files.createDirectories(stateFolder.toPath());
        this.stateFolder = stateFolder.toPath().toRealPath();
        this.blobs = this.stateFolder.resolve("blobs");
        Files.createDirectories(blobs);
        Path stateFile = this.stateFolder.resolve("state.json");
        this.state = Files.isRegularFile(stateFile)
                ? StubJson.parseObject(new String(Files.readAllBytes(stateFile), StandardCharsets.UTF_8))
                : new LinkedHashMap<>();
        this.bound = StubHttp.bind(port, "romm-standin", this::handle);
    }

    public int getPort() {
        return bound.port();
    }

    /** The instance root to give the app: {@code http://127.0.0.1:PORT/}. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The version heartbeat reports (default 5.4.1). */
    public void setVersion(String version) {
        this.version = version;
    }

    /** Scopes for tokens and pairing codes issued from now on. */
    public void setScopes(Collection<String> scopes) {
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * While on, ROM file content arrives damaged in transit: full length, last byte changed, while
     * the listed sizes and hashes stay those of the file (a client must refuse it).
     */
    public void setDamagedTransfers(boolean damaged) {
        this.damagedTransfers = damaged;
    }

    /** The TLS trust the server fetches a url_cover with (a test's own loopback HTTPS peer). */
    public void setCoverTrust(javax.net.ssl.SSLContext context) {
        this.coverTrust = context.getSocketFactory();
    }

    /** A new bearer token with the current scopes. */
    public String issueToken() throws IOException {
        synchronized (lock) {
            String token = createToken(scopes);
            saveState();
            return token;
        }
    }

    /** A one-time pairing code (8 characters, valid 10 minutes) for the current scopes. */
    public String issuePairingCode() {
        synchronized (lock) {
            StringBuilder code = new StringBuilder();
            do {
                code.setLength(0);
                for (int i = 0; i < 8; i++) {
                    code.append(PAIRING_ALPHABET.charAt(random.nextInt(PAIRING_ALPHABET.length())));
                }
            } while (pairingCodes.containsKey(code.toString()));
            pairingCodes.put(code.toString(), new long[] {System.currentTimeMillis() + PAIRING_LIFETIME_MILLIS});
            pairingScopes.put(code.toString(), scopes);
            return code.toString();
        }
    }

    @Override
    public void close() {
        bound.close();
    }

    // ---- state ------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> records(Map<String, Object> parent, String key) {
        return (List<Map<String, Object>>) parent.computeIfAbsent(key, k -> new ArrayList<Object>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    private static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static String str(Object value) {
        return value instanceof String ? (String) value : "";
    }

    private long nextId(String kind) {
        Map<String, Object> next = obj(state, "next");
        long id = num(next.get(kind)) + 1;
        next.put(kind, id);
        return id;
    }

    private void saveState() throws IOException {
        PortableLibraryServer.writeAtomically(stateFolder.resolve("state.json"),
                StubJson.write(state).getBytes(StandardCharsets.UTF_8));
    }

    /** Strictly later than the previous stamp, so every change shows as a new updated_at. */
    private static long later(long previous) {
        return Math.max(System.currentTimeMillis(), previous + 1);
    }

    private String createToken(List<String> tokenScopes) {
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        String token = "rmm_" + StubHttp.hex(secret);
        long id = nextId("token");
        records(state, "tokens").add(StubJson.object("id", id, "token", token,
                "scopes", new ArrayList<Object>(tokenScopes), "created_at", System.currentTimeMillis()));
        return token;
    }

    // ---- the data folder ----------------------------------------------------------------------

    private static final class Platform {
        final long id;
        final String slug;

        Platform(long id, String slug) {
            this.id = id;
            this.slug = slug;
        }
    }

    private static final class RomFile {
        final long id;
        final Rom rom;
        final String relative;
        final Path path;

        RomFile(long id, Rom rom, String relative, Path path) {
            this.id = id;
            this.rom = rom;
            this.relative = relative;
            this.path = path;
        }

        String name() {
            return relative.substring(relative.lastIndexOf('/') + 1);
        }

        /** The folder part below the platform: "" for a one-file ROM, else the ROM folder and below. */
        String filePath() {
            if (!rom.folder) {
                return "";
            }
            int slash = relative.lastIndexOf('/');
            return slash < 0 ? rom.fsName : rom.fsName + "/" + relative.substring(0, slash);
        }
    }

    private static final class Rom {
        final long id;
        final Platform platform;
        final String fsName;
        final boolean folder;
        final Map<String, Object> record;
        final List<RomFile> files = new ArrayList<>();
        Path coverFile;

        Rom(long id, Platform platform, String fsName, boolean folder, Map<String, Object> record) {
            this.id = id;
            this.platform = platform;
            this.fsName = fsName;
            this.folder = folder;
            this.record = record;
        }

        String baseName() {
            int dot = fsName.lastIndexOf('.');
            return folder || dot <= 0 ? fsName : fsName.substring(0, dot);
        }

        String extension() {
            int dot = fsName.lastIndexOf('.');
            return folder || dot <= 0 ? "" : fsName.substring(dot + 1);
        }
    }

    private static final class Firmware {
        final long id;
        final Platform platform;
        final Path path;

        Firmware(long id, Platform platform, Path path) {
            this.id = id;
            this.platform = platform;
            this.path = path;
        }
    }

    private static final class Scan {
        final Map<String, Platform> platforms = new TreeMap<>();
        final TreeMap<Long, Rom> roms = new TreeMap<>();
        final Map<Long, RomFile> files = new LinkedHashMap<>();
        final TreeMap<Long, Firmware> firmware = new TreeMap<>();
    }

    private static List<Path> visible(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return Collections.emptyList();
        }
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            for (Path entry : entries) {
                if (!entry.getFileName().toString().startsWith(".")) {
                    result.add(entry);
                }
            }
        }
        result.sort(Comparator.comparing(path -> path.getFileName().toString()));
        return result;
    }

    /**
     * Reads the data folder. New platforms, ROMs, files and firmware get the next ids (in name
     * order, so a first run is deterministic); a ROM whose files or cover changed gets a later
     * updated_at. Runs under the lock.
     */
    private Scan scan() throws IOException {
        Scan scan = new Scan();
        boolean changed = false;
        Map<String, Object> platformIds = obj(state, "platforms");
        Set<String> slugs = new HashSet<>();
        for (Path folder : visible(roms)) {
            if (Files.isDirectory(folder)) {
                slugs.add(folder.getFileName().toString());
            }
        }
        for (Path folder : visible(firmwareFolder)) {
            if (Files.isDirectory(folder)) {
                slugs.add(folder.getFileName().toString());
            }
        }
        for (String slug : new java.util.TreeSet<>(slugs)) {
            if (!platformIds.containsKey(slug)) {
                platformIds.put(slug, nextId("platform"));
                changed = true;
            }
            scan.platforms.put(slug, new Platform(num(platformIds.get(slug)), slug));
        }
        Map<String, Object> romRecords = obj(state, "roms");
        Map<String, Object> fileIds = obj(state, "files");
        for (Platform platform : scan.platforms.values()) {
            for (Path entry : visible(roms.resolve(platform.slug))) {
                String fsName = entry.getFileName().toString();
                boolean folder = Files.isDirectory(entry);
                List<String> relatives = new ArrayList<>();
                if (folder) {
                    try (Stream<Path> walk = Files.walk(entry)) {
                        for (Path file : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                            String relative = entry.relativize(file).toString().replace(File.separatorChar, '/');
                            boolean hidden = false;
                            for (String part : relative.split("/")) {
                                hidden |= part.startsWith(".");
                            }
                            if (!hidden) {
                                relatives.add(relative);
                            }
                        }
                    }
                    Collections.sort(relatives);
                    if (relatives.isEmpty()) {
                        continue;
                    }
                } else if (Files.isRegularFile(entry)) {
                    relatives.add(fsName);
                } else {
                    continue;
                }
                String romKey = platform.slug + "/" + fsName;
                Map<String, Object> record = asMap(romRecords.get(romKey));
                if (record == null) {
                    record = StubJson.object("id", nextId("rom"));
                    romRecords.put(romKey, record);
                    changed = true;
                }
                Rom rom = new Rom(num(record.get("id")), platform, fsName, folder, record);
                StringBuilder signature = new StringBuilder();
                long newest = 0;
                for (String relative : relatives) {
                    Path path = folder ? entry.resolve(relative) : entry;
                    String fileKey = romKey + "/" + relative;
                    if (!fileIds.containsKey(fileKey)) {
                        fileIds.put(fileKey, nextId("file"));
                        changed = true;
                    }
                    RomFile file = new RomFile(num(fileIds.get(fileKey)), rom, relative, path);
                    rom.files.add(file);
                    scan.files.put(file.id, file);
                    long modified = Files.getLastModifiedTime(path).toMillis();
                    newest = Math.max(newest, modified);
                    signature.append(relative).append('\t').append(Files.size(path)).append('\t')
                            .append(modified).append('\n');
                }
                rom.coverFile = coverFile(platform.slug, rom);
                if (rom.coverFile != null) {
                    signature.append("cover\t").append(rom.coverFile.getFileName()).append('\t')
                            .append(Files.getLastModifiedTime(rom.coverFile).toMillis());
                }
                String digest = StubHttp.sha256(signature.toString().getBytes(StandardCharsets.UTF_8));
                if (!digest.equals(record.get("signature"))) {
                    long previous = num(record.get("updated_at"));
                    long stamp = previous == 0 ? Math.max(newest, 1) : later(previous);
                    record.put("signature", digest);
                    record.put("updated_at", stamp);
                    if (!record.containsKey("created_at")) {
                        record.put("created_at", stamp);
                    }
                    changed = true;
                }
                scan.roms.put(rom.id, rom);
            }
        }
        Map<String, Object> firmwareIds = obj(state, "firmware");
        for (Platform platform : scan.platforms.values()) {
            for (Path file : visible(firmwareFolder.resolve(platform.slug))) {
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                String key = platform.slug + "/" + file.getFileName();
                if (!firmwareIds.containsKey(key)) {
                    firmwareIds.put(key, nextId("firmware"));
                    changed = true;
                }
                long id = num(firmwareIds.get(key));
                scan.firmware.put(id, new Firmware(id, platform, file));
            }
        }
        if (changed) {
            saveState();
        }
        return scan;
    }

    private Path coverFile(String slug, Rom rom) {
        Path folder = covers.resolve(slug);
        for (String base : new String[] {rom.baseName(), rom.fsName}) {
            for (String extension : new String[] {"png", "jpg", "jpeg", "PNG", "JPG", "JPEG"}) {
                Path candidate = folder.resolve(base + "." + extension);
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** The stored artwork, else the COVERS file, as {path, extension, stamp}; null without a cover. */
    private Object[] cover(Rom rom) throws IOException {
        String artwork = str(rom.record.get("artwork"));
        if (!artwork.isEmpty() && Files.isRegularFile(blobs.resolve(artwork))) {
            String extension = artwork.substring(artwork.lastIndexOf('.') + 1);
            return new Object[] {blobs.resolve(artwork), extension, num(rom.record.get("cover_ts"))};
        }
        if (rom.coverFile != null) {
            String name = rom.coverFile.getFileName().toString().toLowerCase(Locale.ROOT);
            String extension = name.endsWith(".png") ? "png" : "jpg";
            return new Object[] {rom.coverFile, extension, Files.getLastModifiedTime(rom.coverFile).toMillis()};
        }
        return null;
    }

    // ---- JSON shapes ----------------------------------------------------------------------------

    private Map<String, Object> romJson(Rom rom, boolean withFiles) throws IOException {
        Map<String, Object> record = rom.record;
        long total = 0;
        for (RomFile file : rom.files) {
            total += Files.size(file.path);
        }
        Object[] cover = cover(rom);
        String coverPath = cover == null ? null : "/assets/covers/" + rom.id + "." + cover[1] + "?ts=" + cover[2];
        StubHttp.Digests single = rom.folder ? null : StubHttp.digests(rom.files.get(0).path);
        Map<String, Object> json = StubJson.object(
                "id", rom.id,
                "platform_id", rom.platform.id,
                "platform_slug", rom.platform.slug,
                "platform_fs_slug", rom.platform.slug,
                "platform_name", rom.platform.slug,
                "platform_display_name", rom.platform.slug,
                "name", record.containsKey("name") ? str(record.get("name")) : rom.baseName(),
                "fs_name", rom.fsName,
                "fs_name_no_ext", rom.baseName(),
                "fs_extension", rom.extension(),
                "fs_path", rom.platform.slug,
                "full_path", rom.fsName,
                "fs_size_bytes", total,
                "summary", str(record.get("summary")),
                "url_cover", str(record.get("url_cover")),
                "path_cover_small", coverPath,
                "path_cover_large", coverPath,
                "sha1_hash", single == null ? null : single.sha1,
                "md5_hash", single == null ? null : single.md5,
                "crc_hash", single == null ? null : single.crc32,
                "has_multiple_files", rom.folder,
                "missing_from_fs", false,
                "created_at", StubHttp.isoMillis(num(record.get("created_at"))),
                "updated_at", StubHttp.isoMillis(num(record.get("updated_at"))));
        if (withFiles) {
            List<Object> files = new ArrayList<>();
            for (RomFile file : rom.files) {
                files.add(fileJson(file));
            }
            json.put("files", files);
        }
        return json;
    }

    private Map<String, Object> fileJson(RomFile file) throws IOException {
        StubHttp.Digests digests = StubHttp.digests(file.path);
        String modified = StubHttp.isoMillis(Files.getLastModifiedTime(file.path).toMillis());
        String filePath = file.filePath();
        return StubJson.object(
                "id", file.id,
                "rom_id", file.rom.id,
                "file_name", file.name(),
                "file_path", filePath,
                "full_path", filePath.isEmpty() ? "" : filePath + "/" + file.name(),
                "file_size_bytes", digests.size,
                "sha1_hash", digests.sha1,
                "md5_hash", digests.md5,
                "crc_hash", digests.crc32,
                "category", null,
                "last_modified", modified,
                "created_at", modified,
                "updated_at", modified,
                "missing_from_fs", false);
    }

    private Map<String, Object> firmwareJson(Firmware firmware) throws IOException {
        StubHttp.Digests digests = StubHttp.digests(firmware.path);
        String name = firmware.path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String modified = StubHttp.isoMillis(Files.getLastModifiedTime(firmware.path).toMillis());
        return StubJson.object(
                "id", firmware.id,
                "platform_id", firmware.platform.id,
                "file_name", name,
                "file_name_no_ext", dot > 0 ? name.substring(0, dot) : name,
                "file_extension", dot > 0 ? name.substring(dot + 1) : "",
                "file_path", firmware.platform.slug,
                "full_path", firmware.platform.slug + "/" + name,
                "file_size_bytes", digests.size,
                "sha1_hash", digests.sha1,
                "md5_hash", digests.md5,
                "crc_hash", digests.crc32,
                "missing_from_fs", false,
                "created_at", modified,
                "updated_at", modified);
    }

    private static Map<String, Object> collectionJson(Map<String, Object> collection) {
        List<Object> members = asList(collection.get("rom_ids"));
        return StubJson.object(
                "id", collection.get("id"),
                "name", collection.get("name"),
                "description", str(collection.get("description")),
                "user_id", USER_ID,
                "is_public", Boolean.TRUE.equals(collection.get("is_public")),
                "is_favorite", Boolean.TRUE.equals(collection.get("is_favorite")),
                "is_smart", false,
                "is_virtual", false,
                "rom_ids", members == null ? new ArrayList<>() : new ArrayList<>(members),
                "rom_count", members == null ? 0 : members.size(),
                "created_at", StubHttp.isoMillis(num(collection.get("created_at"))),
                "updated_at", StubHttp.isoMillis(num(collection.get("updated_at"))));
    }

    private static Map<String, Object> deviceJson(Map<String, Object> device) {
        return StubJson.object(
                "id", device.get("id"),
                "user_id", USER_ID,
                "name", device.get("name"),
                "platform", device.get("platform"),
                "client", device.get("client"),
                "client_version", device.get("client_version"),
                "hostname", device.get("hostname"),
                "sync_mode", device.get("sync_mode"),
                "last_seen", StubHttp.isoMillis(num(device.get("last_seen"))),
                "created_at", StubHttp.isoMillis(num(device.get("created_at"))),
                "updated_at", StubHttp.isoMillis(num(device.get("updated_at"))));
    }

    private static Map<String, Object> assetJson(String kind, Map<String, Object> asset) {
        String name = str(asset.get("file_name"));
        int dot = name.lastIndexOf('.');
        Map<String, Object> json = StubJson.object(
                "id", asset.get("id"),
                "rom_id", asset.get("rom_id"),
                "user_id", USER_ID,
                "file_name", name,
                "file_name_no_ext", dot > 0 ? name.substring(0, dot) : name,
                "file_extension", dot > 0 ? name.substring(dot + 1) : "",
                "file_size_bytes", asset.get("file_size_bytes"),
                "emulator", asset.get("emulator"),
                "slot", kind.equals("saves") ? asset.get("slot") : null,
                "content_hash", asset.get("content_hash"),
                "download_path", "/api/" + kind + "/" + asset.get("id") + "/content",
                "missing_from_fs", false,
                "created_at", StubHttp.isoMillis(num(asset.get("created_at"))),
                "updated_at", StubHttp.isoMillis(num(asset.get("created_at"))));
        return json;
    }

    private static Map<String, Object> playJson(Map<String, Object> session) {
        return StubJson.object(
                "id", session.get("id"),
                "user_id", USER_ID,
                "device_id", session.get("device_id"),
                "rom_id", session.get("rom_id"),
                "start_time", Instant.ofEpochMilli(num(session.get("start"))).toString(),
                "end_time", Instant.ofEpochMilli(num(session.get("end"))).toString(),
                "duration_ms", session.get("duration_ms"),
                "created_at", StubHttp.isoMillis(num(session.get("created_at"))));
    }

    // ---- request handling --------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            List<String> path = StubHttp.segments(exchange.getRequestURI().getRawPath());
            if (path == null) {
                throw new HttpError(400, "unsafe path");
            }
            if (path.size() == 3 && path.get(0).equals("assets") && path.get(1).equals("covers")) {
                coverAsset(exchange, path.get(2));
            } else if (!path.isEmpty() && path.get(0).equals("api")) {
                api(exchange, path.subList(1, path.size()));
            } else {
                throw new HttpError(404, "Not Found");
            }
        } catch (HttpError error) {
            if (error.status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            }
            StubHttp.error(exchange, error.status, error.getMessage());
        } catch (StubHttp.TooLarge tooLarge) {
            StubHttp.error(exchange, 413, "request body too large");
        }
    }

    private static boolean route(List<String> path, String method, String expectedMethod, String... pattern) {
        if (path.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path.get(i))) {
                return false;
            }
        }
        String actual = method.equals("HEAD") ? "GET" : method;
        return actual.equals(expectedMethod);
    }

    private void api(HttpExchange exchange, List<String> path) throws IOException, HttpError {
        String method = exchange.getRequestMethod();
        if (route(path, method, "GET", "heartbeat")) {
            // Heartbeat answers only the version and a false SHOW_SETUP_WIZARD. RomM's heartbeat
            // carries further sections about its configuration, which clients of this server never
            // receive.
            StubHttp.sendJson(exchange, 200, StubJson.object("SYSTEM",
                    StubJson.object("VERSION", version, "SHOW_SETUP_WIZARD", false)));
            return;
        }
        if (route(path, method, "POST", "client-tokens", "exchange")) {
            exchangePairing(exchange);
            return;
        }
        List<String> granted = authenticate(exchange);
        // Content is looked up under the lock and streamed outside it, so one long download does
        // not hold up other requests.
        Path content = null;
        boolean romContent = route(path, method, "GET", "roms", "*", "files", "content", "*");
        if (romContent) {
            need(granted, "roms.read");
            synchronized (lock) {
                RomFile file = romFile(scan(), path.get(1));
                if (!file.name().equals(path.get(4))) {
                    throw new HttpError(404, "File not found");
                }
                content = file.path;
            }
        } else if (route(path, method, "GET", "firmware", "*", "content", "*")) {
            need(granted, "firmware.read");
            synchronized (lock) {
                Firmware firmware = scan().firmware.get(id(path.get(1), 404));
                if (firmware == null || !firmware.path.getFileName().toString().equals(path.get(3))) {
                    throw new HttpError(404, "Firmware not found");
                }
                content = firmware.path;
            }
        }
        // RomM sends file bytes as stored. Here, while damagedTransfers is on, the last byte is
        // XORed with 0x5A, so the length still matches the listed size but the SHA-1, MD5 and CRC
        // no longer match.
        if (content != null && romContent && damagedTransfers) {
            byte[] bytes = Files.readAllBytes(content);
            if (bytes.length > 0) {
                bytes[bytes.length - 1] ^= 0x5A;
            }
            StubHttp.send(exchange, 200, "application/octet-stream", bytes);
            return;
        }
        if (content != null) {
            StubHttp.sendFile(exchange, content, "application/octet-stream",
                    "\"" + StubHttp.digests(content).sha1 + "\"");
            return;
        }
        synchronized (lock) {
            if (route(path, method, "GET", "users", "me")) {
                need(granted, "me.read");
                // The role is always admin and enabled is always true, whatever token is used. On
                // RomM these come from the user's account.
                StubHttp.sendJson(exchange, 200, StubJson.object("id", USER_ID, "username", username,
                        "enabled", true, "role", "admin", "oauth_scopes", new ArrayList<Object>(granted)));
            } else if (route(path, method, "GET", "platforms")) {
                need(granted, "platforms.read");
                platforms(exchange);
            } else if (route(path, method, "GET", "roms")) {
                need(granted, "roms.read");
                romPage(exchange);
            } else if (route(path, method, "GET", "roms", "identifiers")) {
                need(granted, "roms.read");
                StubHttp.sendJson(exchange, 200, new ArrayList<Object>(scan().roms.keySet()));
            } else if (route(path, method, "GET", "roms", "*")) {
                need(granted, "roms.read");
                StubHttp.sendJson(exchange, 200, romJson(rom(scan(), path.get(1)), true));
            } else if (route(path, method, "PUT", "roms", "*")) {
                need(granted, "roms.write");
                updateRom(exchange, path.get(1));
            } else if (route(path, method, "GET", "roms", "*", "files")) {
                need(granted, "roms.read");
                StubHttp.sendJson(exchange, 200, fileJson(romFile(scan(), path.get(1))));
            } else if (route(path, method, "GET", "collections")) {
                need(granted, "collections.read");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> collection : records(state, "collections")) {
                    list.add(collectionJson(collection));
                }
                StubHttp.sendJson(exchange, 200, list);
            } else if (route(path, method, "GET", "collections", "smart")
                    || route(path, method, "GET", "collections", "virtual")) {
                need(granted, "collections.read");
                // Smart and virtual collection lists are always empty here, while RomM fills them
                // from saved filters and from game metadata.
                StubHttp.sendJson(exchange, 200, new ArrayList<>());
            } else if (route(path, method, "POST", "collections")) {
                need(granted, "collections.write");
                createCollection(exchange);
            } else if (route(path, method, "GET", "collections", "*")) {
                need(granted, "collections.read");
                StubHttp.sendJson(exchange, 200, collectionJson(collection(path.get(1))));
            } else if (route(path, method, "POST", "collections", "*", "roms")
                    || route(path, method, "DELETE", "collections", "*", "roms")) {
                need(granted, "collections.write");
                changeMembers(exchange, path.get(1), method.equals("POST"));
            } else if (route(path, method, "GET", "devices")) {
                need(granted, "devices.read");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> device : records(state, "devices")) {
                    list.add(deviceJson(device));
                }
                StubHttp.sendJson(exchange, 200, list);
            } else if (route(path, method, "POST", "devices")) {
                need(granted, "devices.write");
                registerDevice(exchange);
            } else if (route(path, method, "GET", "devices", "*")) {
                need(granted, "devices.read");
                StubHttp.sendJson(exchange, 200, deviceJson(device(path.get(1), 404)));
            } else if (route(path, method, "GET", "play-sessions")) {
                need(granted, "roms.user.read");
                listPlaySessions(exchange);
            } else if (route(path, method, "POST", "play-sessions")) {
                need(granted, "roms.user.write");
                addPlaySessions(exchange);
            } else if (path.size() >= 1 && (path.get(0).equals("saves") || path.get(0).equals("states"))) {
                assets(exchange, path, method, granted);
            } else if (route(path, method, "POST", "sync", "negotiate")) {
                need(granted, "saves.read");
                need(granted, "saves.write");
                negotiate(exchange);
            } else if (route(path, method, "POST", "sync", "sessions", "*", "complete")) {
                need(granted, "saves.write");
                completeSync(exchange, path.get(2));
            } else if (route(path, method, "GET", "firmware")) {
                need(granted, "firmware.read");
                listFirmware(exchange);
            } else {
                throw new HttpError(knownPath(path) ? 405 : 404, knownPath(path) ? "Method Not Allowed" : "Not Found");
            }
        }
    }

    private static boolean knownPath(List<String> path) {
        if (path.isEmpty()) {
            return false;
        }
        return Arrays.asList("users", "platforms", "roms", "collections", "devices", "play-sessions",
                "saves", "states", "sync", "firmware", "heartbeat", "client-tokens").contains(path.get(0));
    }

    /** The scopes of the bearer token the request carries; 401 without a known token. */
    private List<String> authenticate(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            throw new HttpError(401, "Not authenticated");
        }
        String token = header.substring("Bearer ".length());
        synchronized (lock) {
            for (Map<String, Object> record : records(state, "tokens")) {
                if (token.equals(record.get("token"))) {
                    List<String> granted = new ArrayList<>();
                    for (Object scope : asList(record.get("scopes"))) {
                        granted.add(String.valueOf(scope));
                    }
                    return granted;
                }
            }
        }
        throw new HttpError(401, "Invalid token");
    }

    private static void need(List<String> granted, String scope) throws HttpError {
        if (!granted.contains(scope)) {
            throw new HttpError(403, "Forbidden: needs " + scope);
        }
    }

    /** A positive canonical decimal id from a path or query, else the given status. */
    private static long id(String text, int status) throws HttpError {
        try {
            long value = Long.parseLong(text);
            if (value > 0 && Long.toString(value).equals(text)) {
                return value;
            }
        } catch (NumberFormatException malformed) {
            // falls through
        }
        throw new HttpError(status, "invalid id: " + text);
    }

    private static long idValue(Object value, String field) throws HttpError {
        if (value instanceof Long && (Long) value > 0) {
            return (Long) value;
        }
        if (value instanceof String) {
            return id((String) value, 400);
        }
        throw new HttpError(400, "invalid " + field);
    }

    private Rom rom(Scan scan, String text) throws HttpError {
        Rom rom = scan.roms.get(id(text, 404));
        if (rom == null) {
            throw new HttpError(404, "Rom not found");
        }
        return rom;
    }

    private RomFile romFile(Scan scan, String text) throws HttpError {
        RomFile file = scan.files.get(id(text, 404));
        if (file == null) {
            throw new HttpError(404, "File not found");
        }
        return file;
    }

    private Map<String, Object> jsonBody(HttpExchange exchange) throws IOException, HttpError {
        byte[] body = StubHttp.readBody(exchange, MAX_JSON_BODY);
        try {
            return StubJson.parseObject(new String(body, StandardCharsets.UTF_8));
        } catch (StubJson.SyntaxException malformed) {
            throw new HttpError(400, "invalid JSON: " + malformed.getMessage());
        }
    }

    private static Map<String, StubHttp.Part> form(HttpExchange exchange, byte[] body) throws HttpError {
        List<StubHttp.Part> parts = StubHttp.multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        if (parts == null) {
            throw new HttpError(400, "expected multipart/form-data");
        }
        Map<String, StubHttp.Part> byName = new LinkedHashMap<>();
        for (StubHttp.Part part : parts) {
            if (part.name != null) {
                byName.put(part.name, part);
            }
        }
        return byName;
    }

    // ---- pairing ------------------------------------------------------------------------------

    private void exchangePairing(HttpExchange exchange) throws IOException, HttpError {
        Map<String, Object> body = jsonBody(exchange);
        synchronized (lock) {
            long now = System.currentTimeMillis();
            pairingFailures.removeIf(time -> time < now - 60_000);
            if (pairingFailures.size() >= PAIRING_FAILURES_PER_MINUTE) {
                throw new HttpError(429, "Too many pairing attempts");
            }
            String code = str(body.get("code")).toUpperCase(Locale.ROOT);
            long[] expiry = pairingCodes.get(code);
            if (expiry == null) {
                pairingFailures.add(now);
                throw new HttpError(404, "Unknown or used pairing code");
            }
            List<String> codeScopes = pairingScopes.remove(code);
            pairingCodes.remove(code);
            if (expiry[0] <= now) {
                pairingFailures.add(now);
                throw new HttpError(410, "Pairing code expired");
            }
            String token = createToken(codeScopes);
            saveState();
            List<Map<String, Object>> tokens = records(state, "tokens");
            Map<String, Object> record = tokens.get(tokens.size() - 1);
            StubHttp.sendJson(exchange, 200, StubJson.object(
                    "id", record.get("id"),
                    "name", "paired client",
                    "raw_token", token,
                    "user_id", USER_ID,
                    "scopes", new ArrayList<Object>(codeScopes),
                    "expires_at", null,
                    "created_at", StubHttp.isoMillis(num(record.get("created_at")))));
        }
    }

    // ---- catalogue ----------------------------------------------------------------------------

    private void platforms(HttpExchange exchange) throws IOException {
        Scan scan = scan();
        List<Object> list = new ArrayList<>();
        for (Platform platform : scan.platforms.values()) {
            long count = scan.roms.values().stream().filter(rom -> rom.platform == platform).count();
            // name and display_name repeat the folder slug, while RomM reports a readable platform
            // name.
            list.add(StubJson.object("id", platform.id, "slug", platform.slug, "fs_slug", platform.slug,
                    "name", platform.slug, "display_name", platform.slug, "rom_count", count));
        }
        list.sort(Comparator.comparingLong(item -> num(asMap(item).get("id"))));
        StubHttp.sendJson(exchange, 200, list);
    }

    private void romPage(HttpExchange exchange) throws IOException, HttpError {
        Map<String, String> query = StubHttp.query(exchange.getRequestURI().getRawQuery());
        long limit = query.containsKey("limit") ? parseCount(query.get("limit")) : 50;
        long offset = query.containsKey("offset") ? parseCount(query.get("offset")) : 0;
        if (limit < 1) {
            throw new HttpError(400, "limit must be at least 1");
        }
        limit = Math.min(limit, 10_000);
        boolean withFiles = "true".equalsIgnoreCase(query.get("with_files"));
        Scan scan = scan();
        List<Rom> selected = new ArrayList<>(scan.roms.values());
        if (query.containsKey("platform_id")) {
            long platform = id(query.get("platform_id"), 400);
            selected.removeIf(rom -> rom.platform.id != platform);
        }
        String orderBy = query.getOrDefault("order_by", "id");
        Comparator<Rom> order;
        if (orderBy.equals("id")) {
            order = Comparator.comparingLong(rom -> rom.id);
        } else if (orderBy.equals("name")) {
            order = Comparator.<Rom, String>comparing(rom -> str(romName(rom)).toLowerCase(Locale.ROOT))
                    .thenComparingLong(rom -> rom.id);
        } else {
            throw new HttpError(400, "unsupported order_by: " + orderBy);
        }
        if ("desc".equalsIgnoreCase(query.get("order_dir"))) {
            order = order.reversed();
        }
        selected.sort(order);
        List<Object> items = new ArrayList<>();
        for (long i = offset; i < selected.size() && items.size() < limit; i++) {
            items.add(romJson(selected.get((int) i), withFiles));
        }
        StubHttp.sendJson(exchange, 200, StubJson.object("items", items, "total", (long) selected.size(),
                "limit", limit, "offset", offset));
    }

    private static Object romName(Rom rom) {
        return rom.record.containsKey("name") ? rom.record.get("name") : rom.baseName();
    }

    private static long parseCount(String text) throws HttpError {
        try {
            long value = Long.parseLong(text);
            if (value >= 0) {
                return value;
            }
        } catch (NumberFormatException malformed) {
            // falls through
        }
        throw new HttpError(400, "invalid number: " + text);
    }

    private void updateRom(HttpExchange exchange, String idText) throws IOException, HttpError {
        Scan scan = scan();
        Rom rom = rom(scan, idText);
        Map<String, StubHttp.Part> form = form(exchange, StubHttp.readBody(exchange, MAX_UPLOAD));
        Map<String, Object> record = rom.record;
        boolean touched = false;
        if (form.containsKey("name")) {
            String name = form.get("name").text();
            if (name.trim().isEmpty()) {
                throw new HttpError(400, "name must not be blank");
            }
            record.put("name", name);
            touched = true;
        }
        if (form.containsKey("summary")) {
            record.put("summary", form.get("summary").text());
            touched = true;
        }
        if (form.containsKey("url_cover")) {
            String address = form.get("url_cover").text();
            if (!address.isEmpty()) {
                storeCover(rom, fetchCover(address));
            }
            record.put("url_cover", address);
            touched = true;
        }
        StubHttp.Part artwork = form.get("artwork");
        if (artwork != null) {
            storeCover(rom, artwork.data);
            record.put("url_cover", "");
            touched = true;
        }
        if (!touched) {
            throw new HttpError(400, "nothing to update");
        }
        record.put("updated_at", later(num(record.get("updated_at"))));
        saveState();
        StubHttp.sendJson(exchange, 200, romJson(rom, true));
    }

    /** Keeps [data] as the ROM's cover, replacing an earlier one. */
    private void storeCover(Rom rom, byte[] data) throws IOException, HttpError {
        String type = StubHttp.imageType(data);
        if (type == null) {
            throw new HttpError(400, "artwork must be a PNG or JPEG image");
        }
        String previous = str(rom.record.get("artwork"));
        String name = "cover-" + rom.id + "." + type;
        PortableLibraryServer.writeAtomically(blobs.resolve(name), data);
        if (!previous.isEmpty() && !previous.equals(name)) {
            Files.deleteIfExists(blobs.resolve(previous));
        }
        rom.record.put("artwork", name);
        rom.record.put("cover_ts", later(num(rom.record.get("cover_ts"))));
    }

    private byte[] fetchCover(String address) throws HttpError {
        try {
            java.net.URLConnection connection = new java.net.URL(address).openConnection();
            if (!(connection instanceof javax.net.ssl.HttpsURLConnection)) {
                throw new HttpError(400, "url_cover must be an https address");
            }
            if (coverTrust != null) {
                ((javax.net.ssl.HttpsURLConnection) connection).setSSLSocketFactory(coverTrust);
            }
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            try (java.io.InputStream in = connection.getInputStream()) {
                return in.readNBytes((int) MAX_UPLOAD);
            }
        } catch (IOException error) {
            throw new HttpError(422, "url_cover could not be fetched: " + error.getMessage());
        }
    }

    private void coverAsset(HttpExchange exchange, String name) throws IOException, HttpError {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            throw new HttpError(404, "Not Found");
        }
        Path file;
        String extension;
        synchronized (lock) {
            Rom rom = scan().roms.get(id(name.substring(0, dot), 404));
            Object[] cover = rom == null ? null : cover(rom);
            if (cover == null || !cover[1].equals(name.substring(dot + 1))) {
                throw new HttpError(404, "Not Found");
            }
            file = (Path) cover[0];
            extension = (String) cover[1];
        }
        StubHttp.sendFile(exchange, file, extension.equals("png") ? "image/png" : "image/jpeg",
                "\"" + StubHttp.digests(file).sha1 + "\"");
    }

    private void listFirmware(HttpExchange exchange) throws IOException, HttpError {
        Map<String, String> query = StubHttp.query(exchange.getRequestURI().getRawQuery());
        Long platform = query.containsKey("platform_id") ? id(query.get("platform_id"), 400) : null;
        List<Object> list = new ArrayList<>();
        for (Firmware firmware : scan().firmware.values()) {
            if (platform == null || firmware.platform.id == platform) {
                list.add(firmwareJson(firmware));
            }
        }
        StubHttp.sendJson(exchange, 200, list);
    }

    // ---- collections -------------------------------------------------------------------------

    private Map<String, Object> collection(String text) throws HttpError {
        long wanted = id(text, 404);
        for (Map<String, Object> collection : records(state, "collections")) {
            if (num(collection.get("id")) == wanted) {
                return collection;
            }
        }
        throw new HttpError(404, "Collection not found");
    }

    private void createCollection(HttpExchange exchange) throws IOException, HttpError {
        Map<String, String> query = StubHttp.query(exchange.getRequestURI().getRawQuery());
        Map<String, StubHttp.Part> form = form(exchange, StubHttp.readBody(exchange, MAX_JSON_BODY));
        String name = form.containsKey("name") ? form.get("name").text() : "";
        if (name.trim().isEmpty() || name.length() > 400) {
            throw new HttpError(400, "collection name needs 1 to 400 characters");
        }
        long now = System.currentTimeMillis();
        Map<String, Object> collection = StubJson.object(
                "id", nextId("collection"),
                "name", name,
                "description", form.containsKey("description") ? form.get("description").text() : "",
                "is_public", "true".equalsIgnoreCase(query.get("is_public")),
                "is_favorite", "true".equalsIgnoreCase(query.get("is_favorite")),
                "rom_ids", new ArrayList<Object>(),
                "created_at", now,
                "updated_at", now);
        records(state, "collections").add(collection);
        saveState();
        StubHttp.sendJson(exchange, 200, collectionJson(collection));
    }

    private void changeMembers(HttpExchange exchange, String idText, boolean add) throws IOException, HttpError {
        Map<String, Object> collection = collection(idText);
        List<Object> requested = asList(jsonBody(exchange).get("rom_ids"));
        if (requested == null) {
            throw new HttpError(400, "rom_ids must be a list");
        }
        Scan scan = scan();
        List<Long> ids = new ArrayList<>();
        for (Object value : requested) {
            long romId = idValue(value, "rom_ids");
            if (!scan.roms.containsKey(romId)) {
                throw new HttpError(404, "Rom not found: " + romId);
            }
            ids.add(romId);
        }
        List<Object> members = asList(collection.get("rom_ids"));
        for (Long romId : ids) {
            boolean present = members.stream().anyMatch(member -> num(member) == romId);
            if (add && !present) {
                members.add(romId);
            } else if (!add) {
                members.removeIf(member -> num(member) == romId);
            }
        }
        collection.put("updated_at", later(num(collection.get("updated_at"))));
        saveState();
        StubHttp.sendJson(exchange, 200, collectionJson(collection));
    }

    // ---- devices -------------------------------------------------------------------------------

    private Map<String, Object> device(String id, int status) throws HttpError {
        for (Map<String, Object> device : records(state, "devices")) {
            if (device.get("id").equals(id)) {
                return device;
            }
        }
        throw new HttpError(status, "Device not found");
    }

    private void registerDevice(HttpExchange exchange) throws IOException, HttpError {
        Map<String, Object> body = jsonBody(exchange);
        String hostname = str(body.get("hostname"));
        long now = System.currentTimeMillis();
        Map<String, Object> existing = null;
        if (!hostname.isEmpty()) {
            for (Map<String, Object> device : records(state, "devices")) {
                if (hostname.equals(device.get("hostname"))) {
                    existing = device;
                }
            }
        }
        if (existing != null && !Boolean.TRUE.equals(body.get("allow_duplicate"))) {
            if (!Boolean.TRUE.equals(body.get("allow_existing"))) {
                throw new HttpError(409, "A device with this hostname exists");
            }
            if (Boolean.TRUE.equals(body.get("reset_syncs"))) {
                obj(state, "seen").remove(str(existing.get("id")));
            }
            existing.put("last_seen", now);
            existing.put("updated_at", now);
            saveState();
            Map<String, Object> json = deviceJson(existing);
            json.put("device_id", existing.get("id"));
            StubHttp.sendJson(exchange, 200, json);
            return;
        }
        Map<String, Object> device = StubJson.object(
                "id", UUID.randomUUID().toString(),
                "name", str(body.get("name")),
                "platform", str(body.get("platform")),
                "client", str(body.get("client")),
                "client_version", str(body.get("client_version")),
                "hostname", hostname,
                "sync_mode", str(body.get("sync_mode")),
                "last_seen", now,
                "created_at", now,
                "updated_at", now);
        records(state, "devices").add(device);
        saveState();
        Map<String, Object> json = deviceJson(device);
        json.put("device_id", device.get("id"));
        StubHttp.sendJson(exchange, 201, json);
    }

    // ---- play sessions ---------------------------------------------------------------------------

    private static long instant(String text, String field) throws HttpError {
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (DateTimeParseException notInstant) {
            try {
                return OffsetDateTime.parse(text).toInstant().toEpochMilli();
            } catch (DateTimeParseException malformed) {
                throw new HttpError(400, "invalid " + field + ": " + text);
            }
        }
    }

    private void listPlaySessions(HttpExchange exchange) throws IOException, HttpError {
        Map<String, String> query = StubHttp.query(exchange.getRequestURI().getRawQuery());
        Long romId = query.containsKey("rom_id") ? id(query.get("rom_id"), 400) : null;
        String deviceId = query.get("device_id");
        Long after = query.containsKey("start_after") ? instant(query.get("start_after"), "start_after") : null;
        Long before = query.containsKey("end_before") ? instant(query.get("end_before"), "end_before") : null;
        long limit = query.containsKey("limit") ? Math.max(1, Math.min(1000, parseCount(query.get("limit")))) : 100;
        long offset = query.containsKey("offset") ? parseCount(query.get("offset")) : 0;
        List<Map<String, Object>> matches = new ArrayList<>();
        for (Map<String, Object> session : records(state, "sessions")) {
            long start = num(session.get("start"));
            // Both bounds are inclusive and apply to the start time.
            if ((romId == null || num(session.get("rom_id")) == romId)
                    && (deviceId == null || deviceId.equals(session.get("device_id")))
                    && (after == null || start >= after)
                    && (before == null || start <= before)) {
                matches.add(session);
            }
        }
        matches.sort(Comparator.<Map<String, Object>>comparingLong(session -> num(session.get("start"))).reversed()
                .thenComparingLong(session -> num(session.get("id"))));
        List<Object> page = new ArrayList<>();
        for (long i = offset; i < matches.size() && page.size() < limit; i++) {
            page.add(playJson(matches.get((int) i)));
        }
        StubHttp.sendJson(exchange, 200, page);
    }

    private void addPlaySessions(HttpExchange exchange) throws IOException, HttpError {
        Map<String, Object> body = jsonBody(exchange);
        String deviceId = str(body.get("device_id"));
        device(deviceId, 404);
        List<Object> sessions = asList(body.get("sessions"));
        if (sessions == null || sessions.size() > 1000) {
            throw new HttpError(400, "sessions must be a list of at most 1000");
        }
        Scan scan = scan();
        List<Object> results = new ArrayList<>();
        long created = 0;
        long duplicates = 0;
        long errors = 0;
        for (int index = 0; index < sessions.size(); index++) {
            Map<String, Object> item = asMap(sessions.get(index));
            Map<String, Object> result = StubJson.object("index", (long) index);
            try {
                if (item == null) {
                    throw new HttpError(400, "session must be an object");
                }
                long romId = idValue(item.get("rom_id"), "rom_id");
                if (!scan.roms.containsKey(romId)) {
                    throw new HttpError(404, "Rom not found");
                }
                long start = instant(str(item.get("start_time")), "start_time");
                long end = instant(str(item.get("end_time")), "end_time");
                Object durationValue = item.get("duration_ms");
                long duration = durationValue instanceof Long ? (Long) durationValue : -1;
                if (end <= start || duration < 0 || duration > end - start) {
                    throw new HttpError(400, "end must follow start and duration fit between them");
                }
                Map<String, Object> existing = null;
                for (Map<String, Object> session : records(state, "sessions")) {
                    if (deviceId.equals(session.get("device_id")) && num(session.get("rom_id")) == romId
                            && num(session.get("start")) == start) {
                        existing = session;
                    }
                }
                if (existing != null) {
                    result.put("status", "duplicate");
                    result.put("id", existing.get("id"));
                    duplicates++;
                } else {
                    Map<String, Object> session = StubJson.object("id", nextId("session"), "device_id", deviceId,
                            "rom_id", romId, "start", start, "end", end, "duration_ms", duration,
                            "created_at", System.currentTimeMillis());
                    records(state, "sessions").add(session);
                    result.put("status", "created");
                    result.put("id", session.get("id"));
                    created++;
                }
            } catch (HttpError error) {
                result.put("status", "error");
                result.put("detail", error.getMessage());
                errors++;
            }
            results.add(result);
        }
        saveState();
        StubHttp.sendJson(exchange, 200, StubJson.object("results", results, "created_count", created,
                "duplicate_count", duplicates, "error_count", errors));
    }

    // ---- saves and states ----------------------------------------------------------------------

    private static String syncKey(long romId, String emulator, String slot) {
        return romId + "|" + emulator + "|" + slot;
    }

    private void markSeen(String deviceId, Map<String, Object> asset) {
        obj(obj(state, "seen"), deviceId).put(
                syncKey(num(asset.get("rom_id")), str(asset.get("emulator")), str(asset.get("slot"))),
                asset.get("content_hash"));
    }

    private Map<String, Object> asset(String kind, String text) throws HttpError {
        long wanted = id(text, 404);
        for (Map<String, Object> asset : records(state, kind)) {
            if (num(asset.get("id")) == wanted) {
                return asset;
            }
        }
        throw new HttpError(404, "Not found");
    }

    private void assets(HttpExchange exchange, List<String> path, String method, List<String> granted)
            throws IOException, HttpError {
        String kind = path.get(0);
        if (route(path, method, "GET", kind)) {
            need(granted, kind + ".read");
            Map<String, String> query = StubHttp.query(exchange.getRequestURI().getRawQuery());
            Long romId = query.containsKey("rom_id") ? id(query.get("rom_id"), 400) : null;
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> asset : records(state, kind)) {
                if (romId == null || num(asset.get("rom_id")) == romId) {
                    list.add(assetJson(kind, asset));
                }
            }
            StubHttp.sendJson(exchange, 200, list);
        } else if (route(path, method, "POST", kind)) {
            need(granted, kind + ".write");
            upload(exchange, kind);
        } else if (route(path, method, "GET", kind, "*", "content")) {
            need(granted, kind + ".read");
            Map<String, Object> asset = asset(kind, path.get(1));
            Map<String, String> query = StubHttp.query(exchange.getRequestURI().getRawQuery());
            if (kind.equals("saves") && query.containsKey("device_id")) {
                device(query.get("device_id"), 404);
                // Without optimistic=false the download itself counts as the device having it.
                if (!"false".equalsIgnoreCase(query.get("optimistic"))) {
                    markSeen(query.get("device_id"), asset);
                    saveState();
                }
            }
            byte[] data = Files.readAllBytes(blobs.resolve(str(asset.get("blob"))));
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + str(asset.get("file_name")).replace("\"", "") + "\"");
            StubHttp.send(exchange, 200, "application/octet-stream", data);
        } else if (kind.equals("saves") && route(path, method, "POST", kind, "*", "downloaded")) {
            need(granted, "saves.write");
            Map<String, Object> asset = asset(kind, path.get(1));
            Map<String, Object> body = jsonBody(exchange);
            String deviceId = str(body.get("device_id"));
            device(deviceId, 404);
            if (body.containsKey("content_hash") && !asset.get("content_hash").equals(body.get("content_hash"))) {
                throw new HttpError(409, "content_hash does not match this save");
            }
            markSeen(deviceId, asset);
            saveState();
            StubHttp.sendJson(exchange, 200, assetJson(kind, asset));
        } else {
            throw new HttpError(405, "Method Not Allowed");
        }
    }

    private void upload(HttpExchange exchange, String kind) throws IOException, HttpError {
        Map<String, String> query = StubHttp.query(exchange.getRequestURI().getRawQuery());
        if (!query.containsKey("rom_id")) {
            throw new HttpError(400, "rom_id is required");
        }
        long romId = id(query.get("rom_id"), 400);
        if (!scan().roms.containsKey(romId)) {
            throw new HttpError(404, "Rom not found");
        }
        String emulator = query.getOrDefault("emulator", "");
        String slot = kind.equals("saves") ? query.getOrDefault("slot", "") : "";
        if (emulator.getBytes(StandardCharsets.UTF_8).length > 50 || slot.getBytes(StandardCharsets.UTF_8).length > 255) {
            throw new HttpError(400, "emulator or slot too long");
        }
        String deviceId = kind.equals("saves") ? query.get("device_id") : null;
        if (deviceId != null) {
            device(deviceId, 404);
        }
        Map<String, StubHttp.Part> form = form(exchange, StubHttp.readBody(exchange, MAX_UPLOAD));
        StubHttp.Part file = form.get(kind.equals("saves") ? "saveFile" : "stateFile");
        if (file == null || file.data.length == 0) {
            throw new HttpError(400, "missing " + (kind.equals("saves") ? "saveFile" : "stateFile"));
        }
        String fileName = file.fileName == null ? "" : file.fileName;
        if (fileName.trim().isEmpty() || fileName.getBytes(StandardCharsets.UTF_8).length > 255
                || fileName.contains("/") || fileName.contains("\\") || fileName.contains("\0")) {
            throw new HttpError(400, "invalid file name");
        }
        String hash = StubHttp.md5(file.data);
        String declared = query.get("content_hash");
        if (declared != null && !declared.isEmpty() && !declared.equalsIgnoreCase(hash)) {
            throw new HttpError(400, "content_hash does not match the uploaded bytes");
        }
        long id = nextId(kind);
        String blob = kind + "-" + id + ".bin";
        PortableLibraryServer.writeAtomically(blobs.resolve(blob), file.data);
        Map<String, Object> asset = StubJson.object("id", id, "rom_id", romId, "file_name", fileName,
                "file_size_bytes", (long) file.data.length, "emulator", emulator, "slot", slot,
                "content_hash", hash, "blob", blob, "created_at", later(latestStamp(kind)));
        records(state, kind).add(asset);
        if (deviceId != null) {
            markSeen(deviceId, asset);
        }
        saveState();
        StubHttp.sendJson(exchange, 200, assetJson(kind, asset));
    }

    /** The newest stamp among stored assets, so each upload sorts after the ones before it. */
    private long latestStamp(String kind) {
        long latest = 0;
        for (Map<String, Object> asset : records(state, kind)) {
            latest = Math.max(latest, num(asset.get("created_at")));
        }
        return latest;
    }

    private Map<String, Object> latestSave(String key) {
        Map<String, Object> latest = null;
        for (Map<String, Object> save : records(state, "saves")) {
            if (syncKey(num(save.get("rom_id")), str(save.get("emulator")), str(save.get("slot"))).equals(key)
                    && (latest == null || num(save.get("created_at")) > num(latest.get("created_at"))
                    || (num(save.get("created_at")) == num(latest.get("created_at"))
                    && num(save.get("id")) > num(latest.get("id"))))) {
                latest = save;
            }
        }
        return latest;
    }

    private static Map<String, Object> operation(String action, long romId, Map<String, Object> server,
                                                 String slot, String emulator, String fileName) {
        return StubJson.object(
                "action", action,
                "rom_id", romId,
                "save_id", server == null ? null : server.get("id"),
                "file_name", fileName,
                "slot", slot,
                "emulator", emulator,
                "server_content_hash", server == null ? null : server.get("content_hash"));
    }

    private void negotiate(HttpExchange exchange) throws IOException, HttpError {
        Map<String, Object> body = jsonBody(exchange);
        String deviceId = str(body.get("device_id"));
        device(deviceId, 404);
        List<Object> local = asList(body.get("saves"));
        if (local == null) {
            throw new HttpError(400, "saves must be a list");
        }
        Map<String, Object> seen = obj(obj(state, "seen"), deviceId);
        List<Object> operations = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        for (Object value : local) {
            Map<String, Object> save = asMap(value);
            if (save == null) {
                throw new HttpError(400, "each save must be an object");
            }
            long romId = idValue(save.get("rom_id"), "rom_id");
            String slot = str(save.get("slot"));
            String emulator = str(save.get("emulator"));
            String hash = str(save.get("content_hash")).toLowerCase(Locale.ROOT);
            String key = syncKey(romId, emulator, slot);
            listed.add(key);
            Map<String, Object> server = latestSave(key);
            String seenHash = seen.containsKey(key) ? str(seen.get(key)) : null;
            String action;
            if (server == null) {
                action = "upload";
            } else if (hash.equals(server.get("content_hash"))) {
                action = "no_op";
            } else if (seenHash != null && seenHash.equals(server.get("content_hash"))) {
                action = "upload";
            } else if (seenHash != null && seenHash.equals(hash)) {
                action = "download";
            } else {
                action = "conflict";
            }
            operations.add(operation(action, romId, server, slot, emulator, str(save.get("file_name"))));
        }
        if (Boolean.TRUE.equals(body.get("restore_unlisted"))) {
            Set<Long> romIds = new java.util.TreeSet<>();
            List<Object> requested = asList(body.get("rom_ids"));
            if (requested != null) {
                for (Object value : requested) {
                    romIds.add(idValue(value, "rom_ids"));
                }
            }
            Set<String> emulators = new HashSet<>();
            List<Object> emulatorList = asList(body.get("emulators"));
            if (emulatorList != null) {
                for (Object value : emulatorList) {
                    emulators.add(str(value));
                }
            }
            Map<String, Map<String, Object>> unlisted = new TreeMap<>();
            for (Map<String, Object> save : records(state, "saves")) {
                String key = syncKey(num(save.get("rom_id")), str(save.get("emulator")), str(save.get("slot")));
                if (romIds.contains(num(save.get("rom_id"))) && !listed.contains(key)
                        && (emulators.isEmpty() || emulators.contains(str(save.get("emulator"))))) {
                    unlisted.put(key, latestSave(key));
                }
            }
            for (Map<String, Object> server : unlisted.values()) {
                operations.add(operation("download", num(server.get("rom_id")), server, str(server.get("slot")),
                        str(server.get("emulator")), str(server.get("file_name"))));
            }
        }
        long sessionId = nextId("sync");
        long now = System.currentTimeMillis();
        records(state, "syncs").add(StubJson.object("id", sessionId, "device_id", deviceId, "status", "pending",
                "operations_planned", (long) operations.size(), "created_at", now));
        saveState();
        StubHttp.sendJson(exchange, 200, StubJson.object("session_id", sessionId, "device_id", deviceId,
                "operations", operations, "created_at", StubHttp.isoMillis(now)));
    }

    private void completeSync(HttpExchange exchange, String idText) throws IOException, HttpError {
        long wanted = id(idText, 404);
        Map<String, Object> session = null;
        for (Map<String, Object> candidate : records(state, "syncs")) {
            if (num(candidate.get("id")) == wanted) {
                session = candidate;
            }
        }
        if (session == null) {
            throw new HttpError(404, "Sync session not found");
        }
        if ("completed".equals(session.get("status"))) {
            throw new HttpError(409, "Sync session already completed");
        }
        Map<String, Object> body = jsonBody(exchange);
        Object completed = body.get("operations_completed");
        Object failed = body.get("operations_failed");
        if (!(completed instanceof Long) || (Long) completed < 0 || !(failed instanceof Long) || (Long) failed < 0) {
            throw new HttpError(400, "operation counts must be non-negative integers");
        }
        long now = System.currentTimeMillis();
        session.put("status", "completed");
        session.put("operations_completed", completed);
        session.put("operations_failed", failed);
        session.put("completed_at", now);
        saveState();
        StubHttp.sendJson(exchange, 200, StubJson.object("id", session.get("id"), "device_id", session.get("device_id"),
                "status", "completed", "operations_planned", session.get("operations_planned"),
                "operations_completed", completed, "operations_failed", failed,
                "created_at", StubHttp.isoMillis(num(session.get("created_at"))),
                "completed_at", StubHttp.isoMillis(now)));
    }

    /**
     * {@code java ... RommServer <data-folder> [port] [state-folder]}: serves on 127.0.0.1 and
     * prints a bearer token and a pairing code. Type "token" or "code" for more, "quit" to stop.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: RommServer <data-folder with ROMS/> [port (0 = any)] [state-folder]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        File stateFolder = args.length > 2 ? new File(args[2]) : new File(folder, "STATE");
        try (RommServer server = new RommServer(folder, stateFolder, port)) {
            System.out.println("RomM stand-in: " + server.getRootUrl() + " (state in " + stateFolder.getAbsolutePath() + ")");
            System.out.println("token: " + server.issueToken());
            System.out.println("pairing code: " + server.issuePairingCode());
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = input.readLine()) != null) {
                String command = line.trim();
                if (command.equals("token")) {
                    System.out.println("token: " + server.issueToken());
                } else if (command.equals("code")) {
                    System.out.println("pairing code: " + server.issuePairingCode());
                } else if (command.equals("quit")) {
                    break;
                }
            }
            if (line == null) {
                // No console (e.g. started in the background): serve until the process is stopped.
                Thread.currentThread().join();
            }
        }
    }
}
