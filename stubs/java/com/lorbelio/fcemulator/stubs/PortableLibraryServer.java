package com.lorbelio.fcemulator.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * A small stand-in portable library server for tests and manual runs; it is NOT the real server.
 * Written from what the app's clients send and read (RemoteTransport, RemoteLibraryClient,
 * RemoteSaveSyncClient, PortableLibraryGatewayOperations, ServerConnectionHttp), bound to
 * 127.0.0.1 only.
 *
 * <p>It serves a library folder as it is on disk under a mount path ("/" by default, or e.g.
 * "/library/"): library.json, manifests, collections, BIOS/firmware, ROM content, covers and
 * documents, each with a content-hash ETag, Last-Modified, 304 answers to If-None-Match /
 * If-Modified-Since, and one-range requests (206 / 416, If-Range). Hidden names (leading ".")
 * and anything outside the folder are not served; paths under {@code <mount>api/} are the API.
 *
 * <p>API, all computed from the folder and from what was stored:
 * <ul>
 * <li>{@code GET|HEAD|PUT /api/saves/<system>/<sha256>} (the mount minus a trailing "library/"):
 * the save store. PUT takes the body, {@code X-FC-Save-Identity} and an optional
 * {@code If-Match}; a tag that no longer names the stored save gives 412. Every stored save
 * has its own ETag (a hash of identity and bytes); PUT answers {@code {"eTag": ...}}. GET
 * answers 404 until a save is stored, then the bytes with {@code ETag} and
 * {@code X-FC-Save-Identity}. Saves live in memory and, when a save folder is given, on disk.</li>
 * <li>{@code GET <mount>api/source-roms/<id>}: {id, sha256, bytes, system, title, description,
 * coverVersion, collections} of one indexed game, read from library.json, its manifest, the
 * ROM and cover files (hashes computed) and the collections document (titles that list the
 * id). {@code GET .../cover} serves the cover file. The app's metadata writes (PATCH, POST
 * /cover) stay out: no client path reaches them (writes need knownReadOnly == false, which
 * portable sources never get), so they answer 405.</li>
 * </ul>
 * Optional: {@link #requireAuthorization(String)} makes every request need that exact
 * Authorization header (401 otherwise).
 */
public final class PortableLibraryServer implements AutoCloseable {
    private static final String SAVE_TYPE = "application/vnd.fc-emulator.save";
    private static final int MAX_SAVE_BYTES = 24 * 1024 * 1024;
    private static final Pattern SYSTEM = Pattern.compile("[A-Za-z0-9]{1,32}");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern IDENTITY = Pattern.compile("[A-Za-z0-9._:-]{1,256}");
    private static final Pattern GAME_ID = Pattern.compile("[\\p{L}\\p{N}._-]{1,180}");

    private final Path library;
    private final Path saveFolder;
    private final List<String> mount;
    private final List<String> savesPrefix;
    private final List<String> managementPrefix;
    private final Map<String, StoredSave> saves = new ConcurrentHashMap<>();
    private final Object saveLock = new Object();
    private volatile String requiredAuthorization;
    private final StubHttp.Bound bound;

    private static final class StoredSave {
        final byte[] data;
        final String identity;
        final String eTag;
        final long storedAt;

        StoredSave(byte[] data, String identity, String eTag, long storedAt) {
            this.data = data;
            this.identity = identity;
            this.eTag = eTag;
            this.storedAt = storedAt;
        }
    }

    /** Serves {@code library} at "/" on 127.0.0.1:{@code port} (0 = any free port); saves in memory. */
    public PortableLibraryServer(File library, int port) throws IOException {
        this(library, null, "/", port);
    }

    /**
     * @param saveFolder where stored saves are kept across runs, or null for memory only
     * @param mountPath the path the library folder appears under, e.g. "/" or "/library/"
     */
    public PortableLibraryServer(File library, File saveFolder, String mountPath, int port) throws IOException {
        if (!library.isDirectory()) {
            throw new IOException("not a folder: " + library);
        }
        this.library = library.toPath().toRealPath();
        this.mount = mountSegments(mountPath);
        List<String> root = new ArrayList<>(mount);
        // The save endpoint sits at the server root: a trailing "library" segment is dropped, as
        // the client does (RemoteSaveSyncClient.endpoint).
        if (!root.isEmpty() && root.get(root.size() - 1).equalsIgnoreCase("library")) {
            root.remove(root.size() - 1);
        }
        root.add("api");
        root.add("saves");
        this.savesPrefix = Collections.unmodifiableList(root);
        List<String> management = new ArrayList<>(mount);
        management.add("api");
        management.add("source-roms");
        this.managementPrefix = Collections.unmodifiableList(management);
        if (saveFolder != null) {
            Files.createDirectories(saveFolder.toPath());
            this.saveFolder = saveFolder.toPath().toRealPath();
            loadSaves();
        } else {
            this.saveFolder = null;
        }
        this.bound = StubHttp.bind(port, "portable-library", this::handle);
    }

    private static List<String> mountSegments(String mountPath) {
        String value = mountPath == null || mountPath.isEmpty() ? "/" : mountPath;
        if (!value.startsWith("/") || !value.endsWith("/")) {
            throw new IllegalArgumentException("mount path must start and end with '/': " + mountPath);
        }
        List<String> segments = new ArrayList<>();
        for (String part : value.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("mount path: " + mountPath);
            }
            segments.add(part);
        }
        return Collections.unmodifiableList(segments);
    }

    public int getPort() {
        return bound.port();
    }

    /** The address to give the app, e.g. {@code http://127.0.0.1:PORT/} or {@code .../library/}. */
    public String getRootUrl() {
        StringBuilder url = new StringBuilder("http://127.0.0.1:").append(getPort()).append('/');
        for (String segment : mount) {
            url.append(segment).append('/');
        }
        return url.toString();
    }

    /** Every request must then carry exactly this Authorization value; null serves everyone. */
    public void requireAuthorization(String headerValue) {
        this.requiredAuthorization = headerValue;
    }

    /** Requires HTTP Basic with these credentials (the app's "basic" authentication). */
    public void requireBasic(String username, String password) {
        requireAuthorization("Basic " + Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    /** Requires this bearer token (the app's "bearer" authentication). */
    public void requireBearer(String token) {
        requireAuthorization("Bearer " + token);
    }

    @Override
    public void close() {
        bound.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        List<String> path = StubHttp.segments(exchange.getRequestURI().getRawPath());
        if (path == null) {
            StubHttp.error(exchange, 400, "unsafe path");
            return;
        }
        String required = requiredAuthorization;
        if (required != null && !required.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate",
                    required.startsWith("Bearer ") ? "Bearer" : "Basic realm=\"library\"");
            StubHttp.error(exchange, 401, "authorization required");
            return;
        }
        if (startsWith(path, savesPrefix)) {
            save(exchange, path.subList(savesPrefix.size(), path.size()));
        } else if (startsWith(path, managementPrefix)) {
            management(exchange, path.subList(managementPrefix.size(), path.size()));
        } else if (startsWith(path, mount)) {
            List<String> relative = path.subList(mount.size(), path.size());
            if (!relative.isEmpty() && relative.get(0).equals("api")) {
                StubHttp.error(exchange, 404, "no such endpoint");
            } else {
                staticFile(exchange, relative);
            }
        } else {
            StubHttp.error(exchange, 404, "not found");
        }
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        if (path.size() < prefix.size()) {
            return false;
        }
        for (int i = 0; i < prefix.size(); i++) {
            if (!path.get(i).equals(prefix.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A file of the library folder for these segments, or null (missing, hidden, outside, folder). */
    private Path libraryFile(List<String> relative) throws IOException {
        if (relative.isEmpty()) {
            return null;
        }
        Path candidate = library;
        for (String segment : relative) {
            if (segment.isEmpty() || segment.startsWith(".")) {
                return null;
            }
            candidate = candidate.resolve(segment);
        }
        if (!Files.isRegularFile(candidate)) {
            return null;
        }
        Path real = candidate.toRealPath();
        return real.startsWith(library) ? real : null;
    }

    /** A file named by a manifest-relative or library-relative reference, or null. */
    private Path referenced(Path base, String reference) throws IOException {
        if (reference == null || reference.isEmpty() || reference.startsWith("/") || reference.contains("\\")) {
            return null;
        }
        List<String> segments = new ArrayList<>();
        Path relativeBase = library.relativize(base);
        for (Path part : relativeBase) {
            if (!part.toString().isEmpty()) {
                segments.add(part.toString());
            }
        }
        String withoutQuery = reference.split("[?#]", 2)[0];
        for (String raw : withoutQuery.split("/", -1)) {
            String segment = StubHttp.percentDecode(raw);
            if (segment == null || segment.equals("..") || segment.equals(".")) {
                return null;
            }
            segments.add(segment);
        }
        return libraryFile(segments);
    }

    private void staticFile(HttpExchange exchange, List<String> relative) throws IOException {
        Path file = libraryFile(relative);
        if (file == null) {
            StubHttp.error(exchange, 404, "not found");
            return;
        }
        String eTag = "\"" + StubHttp.digests(file).sha256.substring(0, 32) + "\"";
        StubHttp.sendFile(exchange, file, StubHttp.contentType(file.getFileName().toString()), eTag);
    }

    // ---- save API -------------------------------------------------------------------------

    private void save(HttpExchange exchange, List<String> key) throws IOException {
        if (key.size() != 2 || !SYSTEM.matcher(key.get(0)).matches() || !SHA256.matcher(key.get(1)).matches()) {
            StubHttp.error(exchange, 400, "invalid save key");
            return;
        }
        String name = key.get(0) + "/" + key.get(1);
        String method = exchange.getRequestMethod();
        if (method.equals("GET") || method.equals("HEAD")) {
            StoredSave stored = saves.get(name);
            if (stored == null) {
                StubHttp.error(exchange, 404, "no save stored");
                return;
            }
            exchange.getResponseHeaders().set("ETag", stored.eTag);
            exchange.getResponseHeaders().set("X-FC-Save-Identity", stored.identity);
            exchange.getResponseHeaders().set("Last-Modified", StubHttp.httpDate(stored.storedAt));
            if (StubHttp.tagListMatches(exchange.getRequestHeaders().getFirst("If-None-Match"), stored.eTag, true)) {
                StubHttp.send(exchange, 304, null, new byte[0]);
                return;
            }
            StubHttp.send(exchange, 200, SAVE_TYPE, stored.data);
        } else if (method.equals("PUT")) {
            putSave(exchange, key.get(0), key.get(1), name);
        } else {
            StubHttp.methodNotAllowed(exchange, "GET, HEAD, PUT");
        }
    }

    private void putSave(HttpExchange exchange, String system, String sha, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && !type.split(";", 2)[0].trim().equalsIgnoreCase(SAVE_TYPE)) {
            StubHttp.error(exchange, 415, "expected " + SAVE_TYPE);
            return;
        }
        String identity = exchange.getRequestHeaders().getFirst("X-FC-Save-Identity");
        if (identity == null || !IDENTITY.matcher(identity.trim()).matches()) {
            StubHttp.error(exchange, 400, "missing or invalid X-FC-Save-Identity");
            return;
        }
        identity = identity.trim();
        byte[] data;
        try {
            data = StubHttp.readBody(exchange, MAX_SAVE_BYTES);
        } catch (StubHttp.TooLarge tooLarge) {
            StubHttp.error(exchange, 413, "save larger than 24 MiB");
            return;
        }
        if (data.length == 0) {
            StubHttp.error(exchange, 400, "empty save");
            return;
        }
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        StoredSave stored;
        boolean created;
        synchronized (saveLock) {
            StoredSave current = saves.get(name);
            // If-Match names the version the device last saw; any other current version (or none)
            // is a conflict the device must resolve.
            if (ifMatch != null && (current == null || !StubHttp.tagListMatches(ifMatch, current.eTag, false))) {
                if (current != null) {
                    exchange.getResponseHeaders().set("ETag", current.eTag);
                }
                StubHttp.error(exchange, 412, "the stored save changed");
                return;
            }
            created = current == null;
            byte[] tagInput = (identity + "\n").getBytes(StandardCharsets.UTF_8);
            byte[] combined = new byte[tagInput.length + data.length];
            System.arraycopy(tagInput, 0, combined, 0, tagInput.length);
            System.arraycopy(data, 0, combined, tagInput.length, data.length);
            String eTag = "\"" + StubHttp.sha256(combined).substring(0, 32) + "\"";
            stored = new StoredSave(data, identity, eTag, System.currentTimeMillis());
            persist(system, sha, stored);
            saves.put(name, stored);
        }
        exchange.getResponseHeaders().set("ETag", stored.eTag);
        StubHttp.sendJson(exchange, created ? 201 : 200, StubJson.object("eTag", stored.eTag));
    }

    private void persist(String system, String sha, StoredSave stored) throws IOException {
        if (saveFolder == null) {
            return;
        }
        Path folder = saveFolder.resolve(system);
        Files.createDirectories(folder);
        writeAtomically(folder.resolve(sha + ".save"), stored.data);
        writeAtomically(folder.resolve(sha + ".json"), StubJson.write(StubJson.object(
                "identity", stored.identity, "eTag", stored.eTag, "storedAt", stored.storedAt))
                .getBytes(StandardCharsets.UTF_8));
    }

    static void writeAtomically(Path target, byte[] data) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temporary, data);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void loadSaves() throws IOException {
        try (DirectoryStream<Path> systems = Files.newDirectoryStream(saveFolder)) {
            for (Path system : systems) {
                if (!Files.isDirectory(system, LinkOption.NOFOLLOW_LINKS)
                        || !SYSTEM.matcher(system.getFileName().toString()).matches()) {
                    continue;
                }
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(system, "*.json")) {
                    for (Path meta : entries) {
                        String file = meta.getFileName().toString();
                        String sha = file.substring(0, file.length() - ".json".length());
                        Path data = system.resolve(sha + ".save");
                        if (!SHA256.matcher(sha).matches() || !Files.isRegularFile(data)) {
                            continue;
                        }
                        Map<String, Object> record = StubJson.parseObject(
                                new String(Files.readAllBytes(meta), StandardCharsets.UTF_8));
                        Object storedAt = record.get("storedAt");
                        saves.put(system.getFileName() + "/" + sha, new StoredSave(Files.readAllBytes(data),
                                String.valueOf(record.get("identity")), String.valueOf(record.get("eTag")),
                                storedAt instanceof Number ? ((Number) storedAt).longValue() : 0L));
                    }
                }
            }
        }
    }

    // ---- management (read side) -----------------------------------------------------------

    private void management(HttpExchange exchange, List<String> rest) throws IOException {
        if (rest.isEmpty() || rest.size() > 2 || !GAME_ID.matcher(rest.get(0)).matches()
                || (rest.size() == 2 && !rest.get(1).equals("cover"))) {
            StubHttp.error(exchange, 404, "no such endpoint");
            return;
        }
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            StubHttp.methodNotAllowed(exchange, "GET, HEAD");
            return;
        }
        Map<String, Object> index;
        Map<String, Object> manifest;
        Path manifestFile;
        try {
            Path indexFile = libraryFile(Collections.singletonList("library.json"));
            if (indexFile == null) {
                StubHttp.error(exchange, 404, "library.json missing");
                return;
            }
            index = StubJson.parseObject(new String(Files.readAllBytes(indexFile), StandardCharsets.UTF_8));
            String manifestPath = null;
            for (Object item : list(index.get("games"))) {
                if (item instanceof Map && rest.get(0).equals(((Map<?, ?>) item).get("id"))) {
                    manifestPath = string(((Map<?, ?>) item).get("manifest"));
                    break;
                }
            }
            manifestFile = manifestPath == null ? null : referenced(library, manifestPath);
            if (manifestFile == null) {
                StubHttp.error(exchange, 404, "no such game");
                return;
            }
            manifest = StubJson.parseObject(new String(Files.readAllBytes(manifestFile), StandardCharsets.UTF_8));
        } catch (StubJson.SyntaxException malformed) {
            StubHttp.error(exchange, 500, "library document is not valid JSON: " + malformed.getMessage());
            return;
        }
        Path base = manifestFile.getParent();
        Path cover = referenced(base, string(map(map(manifest.get("artwork")).get("cover")).get("path")));
        if (rest.size() == 2) {
            if (cover == null) {
                StubHttp.error(exchange, 404, "no cover");
                return;
            }
            String eTag = "\"" + StubHttp.digests(cover).sha256.substring(0, 32) + "\"";
            StubHttp.sendFile(exchange, cover, StubHttp.contentType(cover.getFileName().toString()), eTag);
            return;
        }
        Path rom = referenced(base, string(map(manifest.get("rom")).get("path")));
        Map<String, Object> details = StubJson.object("id", rest.get(0));
        if (rom != null) {
            StubHttp.Digests digests = StubHttp.digests(rom);
            details.put("sha256", digests.sha256);
            details.put("bytes", digests.size);
        }
        details.put("system", string(manifest.get("system")));
        details.put("title", string(manifest.get("title")));
        details.put("description", string(manifest.get("description")));
        if (cover != null) {
            details.put("coverVersion", StubHttp.digests(cover).sha256);
        }
        details.put("collections", collectionsOf(index, rest.get(0)));
        StubHttp.sendJson(exchange, 200, details);
    }

    private List<Object> collectionsOf(Map<String, Object> index, String id) throws IOException {
        List<Object> titles = new ArrayList<>();
        Path file = referenced(library, string(index.get("collections")));
        if (file == null) {
            return titles;
        }
        Map<String, Object> document;
        try {
            document = StubJson.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (StubJson.SyntaxException malformed) {
            return titles;
        }
        for (Object item : list(document.get("collections"))) {
            Map<String, Object> collection = map(item);
            if (list(collection.get("games")).contains(id)) {
                String title = string(collection.get("title"));
                titles.add(title.isEmpty() ? string(collection.get("id")) : title);
            }
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    private static String string(Object value) {
        return value instanceof String ? (String) value : "";
    }

    /**
     * {@code java ... PortableLibraryServer <library-folder> [port] [save-folder] [mount-path]}:
     * serves the folder on 127.0.0.1 until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PortableLibraryServer <library-folder> [port (0 = any)] [save-folder] [mount-path, e.g. / or /library/]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        File saves = args.length > 2 && !args[2].isEmpty() ? new File(args[2]) : null;
        String mountPath = args.length > 3 ? args[3] : "/";
        PortableLibraryServer server = new PortableLibraryServer(new File(args[0]), saves, mountPath, port);
        System.out.println("portable library stand-in: " + server.getRootUrl()
                + (saves == null ? " (saves kept in memory)" : " (saves in " + saves.getAbsolutePath() + ")"));
        Thread.currentThread().join();
    }
}
