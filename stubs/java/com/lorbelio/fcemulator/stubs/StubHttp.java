package com.lorbelio.fcemulator.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * HTTP plumbing shared by the test stand-in servers (PortableLibraryServer, RommServer); not part
 * of the app. Everything binds to 127.0.0.1 only.
 */
final class StubHttp {
    private StubHttp() {
    }

    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    /** The bound server and the pool that runs its exchanges; close() ends both. */
    static final class Bound implements AutoCloseable {
        final HttpServer server;
        private final ExecutorService pool;

        Bound(HttpServer server, ExecutorService pool) {
            this.server = server;
            this.pool = pool;
        }

        int port() {
            return server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
            pool.shutdownNow();
            try {
                pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static InetAddress loopback() {
        try {
            return InetAddress.getByAddress("127.0.0.1", new byte[] {127, 0, 0, 1});
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Binds to 127.0.0.1:port (0 = any free port) and starts serving on daemon threads. */
    static Bound bind(int port, String name, HttpHandler handler) throws IOException {
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port " + port);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback(), port), 64);
        AtomicInteger counter = new AtomicInteger();
        // Several requests run at once (the library client reads up to 12 manifests in parallel).
        ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Throwable error) {
                try {
                    error(exchange, 500, String.valueOf(error));
                } catch (Throwable ignored) {
                    // The response was already under way; the connection is simply closed.
                }
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(pool);
        server.start();
        return new Bound(server, pool);
    }

    static boolean isHead(HttpExchange exchange) {
        return "HEAD".equals(exchange.getRequestMethod());
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (contentType != null) {
            headers.set("Content-Type", contentType);
        }
        headers.set("Cache-Control", "no-store");
        if (status == 304 || status == 204) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        if (isHead(exchange)) {
            headers.set("Content-Length", Long.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json", StubJson.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static void error(HttpExchange exchange, int status, String detail) throws IOException {
        sendJson(exchange, status, StubJson.object("detail", detail));
    }

    static void methodNotAllowed(HttpExchange exchange, String allow) throws IOException {
        exchange.getResponseHeaders().set("Allow", allow);
        error(exchange, 405, "method not allowed");
    }

    /** Thrown when a request body passes the limit a route sets. */
    static final class TooLarge extends IOException {
        private static final long serialVersionUID = 1L;

        TooLarge() {
            super("request body too large");
        }
    }

    static byte[] readBody(HttpExchange exchange, long maximum) throws IOException {
        String declared = exchange.getRequestHeaders().getFirst("Content-Length");
        if (declared != null) {
            try {
                if (Long.parseLong(declared.trim()) > maximum) {
                    throw new TooLarge();
                }
            } catch (NumberFormatException malformed) {
                throw new IOException("bad Content-Length");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = exchange.getRequestBody()) {
            while (true) {
                int read = in.read(buffer);
                if (read < 0) {
                    break;
                }
                if (out.size() + (long) read > maximum) {
                    throw new TooLarge();
                }
                out.write(buffer, 0, read);
            }
        }
        return out.toByteArray();
    }

    /** Form-style query decoding ('+' is a space), last value of a repeated name wins. */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException malformed) {
                values.put(key, value);
            }
        }
        return values;
    }

    /**
     * Splits a raw path into percent-decoded segments ('+' stays '+'). Returns null for a path a
     * careful server refuses: encoded or back slashes, NUL, "." or ".." segments, bad escapes.
     */
    static List<String> segments(String rawPath) {
        List<String> result = new ArrayList<>();
        if (rawPath == null || !rawPath.startsWith("/")) {
            return null;
        }
        String[] raw = rawPath.substring(1).split("/", -1);
        for (String segment : raw) {
            String decoded = percentDecode(segment);
            if (decoded == null || decoded.equals(".") || decoded.equals("..")
                    || decoded.indexOf('/') >= 0 || decoded.indexOf('\\') >= 0 || decoded.indexOf('\0') >= 0) {
                return null;
            }
            result.add(decoded);
        }
        return result;
    }

    static String percentDecode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%') {
                if (i + 2 >= text.length()) {
                    return null;
                }
                int high = Character.digit(text.charAt(i + 1), 16);
                int low = Character.digit(text.charAt(i + 2), 16);
                if (high < 0 || low < 0) {
                    return null;
                }
                bytes.write(high * 16 + low);
                i += 2;
            } else {
                byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(encoded, 0, encoded.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static String httpDate(long epochMillis) {
        return HTTP_DATE.format(Instant.ofEpochMilli(epochMillis));
    }

    /** Epoch milliseconds of an HTTP date, or -1 when it cannot be read. */
    static long parseHttpDate(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException malformed) {
            return -1;
        }
    }

    static String isoMillis(long epochMillis) {
        return ISO_MILLIS.format(Instant.ofEpochMilli(epochMillis));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return out.toString();
    }

    static String sha256(byte[] bytes) {
        return hex(digest("SHA-256").digest(bytes));
    }

    static String md5(byte[] bytes) {
        return hex(digest("MD5").digest(bytes));
    }

    static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** Digests of one file, computed in one pass. */
    static final class Digests {
        final long size;
        final long modifiedNanos;
        final String sha1;
        final String md5;
        final String sha256;
        final String crc32;

        Digests(long size, long modifiedNanos, String sha1, String md5, String sha256, String crc32) {
            this.size = size;
            this.modifiedNanos = modifiedNanos;
            this.sha1 = sha1;
            this.md5 = md5;
            this.sha256 = sha256;
            this.crc32 = crc32;
        }
    }

    private static final Map<Path, Digests> DIGESTS = new ConcurrentHashMap<>();

    /**
     * Digests of a file; reused while its size and modification time (nanoseconds) stay the same,
     * so a rewritten file is hashed again.
     */
    static Digests digests(Path file) throws IOException {
        Path key = file.toAbsolutePath().normalize();
        long size = Files.size(key);
        long modified = Files.getLastModifiedTime(key).to(TimeUnit.NANOSECONDS);
        Digests known = DIGESTS.get(key);
        if (known != null && known.size == size && known.modifiedNanos == modified) {
            return known;
        }
        MessageDigest sha1 = digest("SHA-1");
        MessageDigest md5 = digest("MD5");
        MessageDigest sha256 = digest("SHA-256");
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[256 * 1024];
        try (InputStream in = Files.newInputStream(key)) {
            while (true) {
                int read = in.read(buffer);
                if (read < 0) {
                    break;
                }
                sha1.update(buffer, 0, read);
                md5.update(buffer, 0, read);
                sha256.update(buffer, 0, read);
                crc.update(buffer, 0, read);
            }
        }
        Digests computed = new Digests(size, modified, hex(sha1.digest()), hex(md5.digest()),
                hex(sha256.digest()), String.format("%08x", crc.getValue()));
        DIGESTS.put(key, computed);
        return computed;
    }

    /** True when an If-None-Match / If-Match list names the tag ("*" names any). */
    static boolean tagListMatches(String header, String tag, boolean weakComparison) {
        if (header == null || tag == null) {
            return false;
        }
        String trimmed = header.trim();
        if (trimmed.equals("*")) {
            return true;
        }
        for (String candidate : trimmed.split(",")) {
            String value = candidate.trim();
            if (weakComparison) {
                if (stripWeak(value).equals(stripWeak(tag))) {
                    return true;
                }
            } else if (!value.startsWith("W/") && !tag.startsWith("W/") && value.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private static String stripWeak(String tag) {
        return tag.startsWith("W/") ? tag.substring(2) : tag;
    }

    /**
     * Serves a file with ETag, Last-Modified, 304 answers to If-None-Match / If-Modified-Since,
     * and one byte range (206, or 416 when it lies past the end). If-Range that no longer matches
     * turns a range request into a full 200.
     */
    static void sendFile(HttpExchange exchange, Path file, String contentType, String eTag) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            methodNotAllowed(exchange, "GET, HEAD");
            return;
        }
        long length = Files.size(file);
        FileTime modifiedTime = Files.getLastModifiedTime(file);
        // HTTP dates carry whole seconds; comparisons use the same truncation.
        long modifiedSeconds = modifiedTime.toInstant().truncatedTo(ChronoUnit.SECONDS).toEpochMilli();
        Headers request = exchange.getRequestHeaders();
        Headers response = exchange.getResponseHeaders();
        response.set("ETag", eTag);
        response.set("Last-Modified", httpDate(modifiedSeconds));
        response.set("Accept-Ranges", "bytes");
        response.set("Cache-Control", "no-cache");
        String ifNoneMatch = request.getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            if (tagListMatches(ifNoneMatch, eTag, true)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
        } else {
            long since = parseHttpDate(request.getFirst("If-Modified-Since"));
            if (since >= 0 && modifiedSeconds <= since) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
        }
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = request.getFirst("Range");
        if (range != null && ifRangeHolds(request.getFirst("If-Range"), eTag, modifiedSeconds)) {
            long[] span = parseRange(range, length);
            if (span != null && span.length == 0) {
                response.set("Content-Range", "bytes */" + length);
                send(exchange, 416, "application/json",
                        StubJson.write(StubJson.object("detail", "range not satisfiable")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (span != null) {
                start = span[0];
                end = span[1];
                status = 206;
                response.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
        }
        long count = length == 0 ? 0 : end - start + 1;
        response.set("Content-Type", contentType);
        if (isHead(exchange)) {
            response.set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0) {
            return;
        }
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
             OutputStream out = exchange.getResponseBody()) {
            channel.position(start);
            ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
            long remaining = count;
            java.nio.channels.WritableByteChannel sink = Channels.newChannel(out);
            while (remaining > 0) {
                buffer.clear();
                if (remaining < buffer.capacity()) {
                    buffer.limit((int) remaining);
                }
                int read = channel.read(buffer);
                if (read < 0) {
                    // The file shrank while being sent; the short body makes the client fail.
                    break;
                }
                buffer.flip();
                while (buffer.hasRemaining()) {
                    sink.write(buffer);
                }
                remaining -= read;
            }
        }
    }

    private static boolean ifRangeHolds(String ifRange, String eTag, long modifiedSeconds) {
        if (ifRange == null) {
            return true;
        }
        String value = ifRange.trim();
        if (value.startsWith("\"") || value.startsWith("W/")) {
            return tagListMatches(value, eTag, false);
        }
        long date = parseHttpDate(value);
        return date >= 0 && date == modifiedSeconds;
    }

    /**
     * One "bytes=" range: {start, end} inclusive; an empty array when it lies past the end; null
     * for anything this server ignores (malformed, several ranges, other units).
     */
    static long[] parseRange(String header, long length) {
        String value = header.trim();
        if (!value.regionMatches(true, 0, "bytes=", 0, 6)) {
            return null;
        }
        String spec = value.substring(6).trim();
        if (spec.contains(",")) {
            return null;
        }
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return null;
        }
        String first = spec.substring(0, dash).trim();
        String last = spec.substring(dash + 1).trim();
        try {
            if (first.isEmpty()) {
                if (last.isEmpty()) {
                    return null;
                }
                long suffix = Long.parseLong(last);
                if (suffix <= 0 || length == 0) {
                    return new long[0];
                }
                return new long[] {Math.max(0, length - suffix), length - 1};
            }
            long start = Long.parseLong(first);
            if (start < 0) {
                return null;
            }
            long end = last.isEmpty() ? Long.MAX_VALUE : Long.parseLong(last);
            if (end < start) {
                return null;
            }
            if (start >= length) {
                return new long[0];
            }
            return new long[] {start, Math.min(end, length - 1)};
        } catch (NumberFormatException malformed) {
            return null;
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Parses multipart/form-data; null when the type or the framing is wrong. */
    static List<Part> multipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = parameter(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int position = indexOf(body, delimiter, 0);
        // Unlike a multipart parser that follows RFC 2046, this one gives null when the body does
        // not begin with the boundary delimiter at its very first byte; the standard lets a
        // preamble come before the first delimiter, and such a parser skips it.
        if (position != 0) {
            return null;
        }
        position += delimiter.length;
        while (true) {
            if (position + 2 > body.length) {
                return null;
            }
            if (body[position] == '-' && body[position + 1] == '-') {
                return parts;
            }
            // RFC 2046 allows spaces or tabs (transport padding) between a boundary delimiter and
            // its CRLF, and a parser that follows it accepts them; here any byte other than CR LF
            // or "--" right after the delimiter makes the whole body null.
            if (body[position] != '\r' || body[position + 1] != '\n') {
                return null;
            }
            position += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), position);
            if (headerEnd < 0) {
                return null;
            }
            String headerText = new String(body, position, headerEnd - position, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = indexOf(body, separator, dataStart);
            if (dataEnd < 0) {
                return null;
            }
            String name = null;
            String fileName = null;
            String type = null;
            for (String line : headerText.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String field = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (field.equals("content-disposition")) {
                    name = parameter(value, "name");
                    fileName = parameter(value, "filename");
                } else if (field.equals("content-type")) {
                    type = value;
                }
            }
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            parts.add(new Part(name, fileName, type, data));
            position = dataEnd + separator.length;
        }
    }

    /** A header parameter value (quoted or not), e.g. boundary=... or name="...". */
    static String parameter(String header, String name) {
        int index = 0;
        String lower = header.toLowerCase(Locale.ROOT);
        String wanted = name.toLowerCase(Locale.ROOT) + "=";
        while (true) {
            int found = lower.indexOf(wanted, index);
            if (found < 0) {
                return null;
            }
            // Only a whole parameter name counts: "filename=" must not match "name=".
            char before = found == 0 ? ';' : lower.charAt(found - 1);
            if (before != ';' && before != ' ' && before != '\t') {
                index = found + 1;
                continue;
            }
            int start = found + wanted.length();
            if (start < header.length() && header.charAt(start) == '"') {
                StringBuilder out = new StringBuilder();
                for (int i = start + 1; i < header.length(); i++) {
                    char c = header.charAt(i);
                    if (c == '\\' && i + 1 < header.length()) {
                        out.append(header.charAt(++i));
                    } else if (c == '"') {
                        return out.toString();
                    } else {
                        out.append(c);
                    }
                }
                return null;
            }
            int end = header.indexOf(';', start);
            return (end < 0 ? header.substring(start) : header.substring(start, end)).trim();
        }
    }

    static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Content type by file extension for the files the stand-ins serve. */
    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".md")) return "text/markdown; charset=utf-8";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (lower.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /** PNG or JPEG by magic bytes; null for anything else. */
    static String imageType(byte[] data) {
        if (data.length >= 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "png";
        }
        if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff) {
            return "jpg";
        }
        return null;
    }
}
