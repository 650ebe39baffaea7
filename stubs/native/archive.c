/*
 * fcnes_jni stand-in: NativeArchiveTransport, NativeOpticalTransport and NativeRommArchive.
 *
 * A stand-in for the app's native archive code (see stub.h), not an emulator. Listing and
 * extraction hand on to libarchive (ZIP with ZipCrypto/WinZip AES passwords, 7z, RAR, multi-volume
 * groups) and zlib (raw deflate and CRC-32 for optical ZIP members). File identities are
 * "dev:ino:size:mtimeSec:mtimeNsec:ctimeSec:ctimeNsec" from lstat.
 */
#define _GNU_SOURCE
#include "stub.h"

#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zlib.h>

#define MAX_MEMBERS 4096
#define BLOCK 65536

enum { FORMATS_ALL = 0, FORMATS_7Z = 1, FORMATS_ZIP_7Z = 2 };

static struct archive *archive_open(char **paths, int count, const char *password, int formats,
                                    const void *memory, size_t memoryLen) {
    struct archive *a = archive_read_new();
    if (!a) return NULL;
    if (formats == FORMATS_7Z) {
        archive_read_support_format_7zip(a);
    } else {
        archive_read_support_format_zip(a);
        archive_read_support_format_7zip(a);
        if (formats == FORMATS_ALL) {
            archive_read_support_format_rar(a);
            archive_read_support_format_rar5(a);
        }
    }
    if (password) archive_read_add_passphrase(a, password);
    int r;
    if (memory) r = archive_read_open_memory(a, memory, memoryLen);
    else if (count == 1) r = archive_read_open_filename(a, paths[0], BLOCK);
    else r = archive_read_open_filenames(a, (const char **)paths, BLOCK);
    if (r != ARCHIVE_OK) {
        archive_read_free(a);
        return NULL;
    }
    return a;
}

/* One archive file; NULL for a NULL path. */
static struct archive *archive_open_path(const char *path, int formats) {
    char *p = (char *)path;
    return p ? archive_open(&p, 1, NULL, formats, NULL, 0) : NULL;
}

/* Member name as the front end sees it: UTF-8, '/' separators, no trailing slash. */
static char *member_name(struct archive_entry *entry) {
    const char *raw = archive_entry_pathname_utf8(entry);
    if (!raw) raw = archive_entry_pathname(entry);
    char *name = strdup(raw ? raw : "");
    if (!name) return NULL;
    for (char *p = name; *p; p++) if (*p == '\\') *p = '/';
    size_t n = strlen(name);
    while (n > 0 && name[n - 1] == '/') name[--n] = 0;
    return name;
}

/* A directory member's name as the optical and RomM listings show it, with a trailing '/'. */
static char *dir_name(char *name) {
    size_t n = strlen(name);
    name = realloc(name, n + 2);
    name[n] = '/';
    name[n + 1] = 0;
    return name;
}

/* 1 for a directory, 0 for a file; throws special (returning -1) for anything else. */
static int member_dir(JNIEnv *env, struct archive_entry *entry, const char *special) {
    mode_t type = archive_entry_filetype(entry);
    if (type == AE_IFDIR) return 1;
    if (type == AE_IFREG) return 0;
    throw_io(env, "%s", special);
    return -1;
}

/* Reads the current member's data to its end; returns the last read (negative on failure). */
static la_ssize_t member_crc(struct archive *a, char *buffer, uint32_t *crc, int64_t *size) {
    uLong sum = crc32(0L, Z_NULL, 0);
    la_ssize_t got;
    *size = 0;
    while ((got = archive_read_data(a, buffer, BLOCK)) > 0) {
        sum = crc32(sum, (const Bytef *)buffer, (uInt)got);
        *size += got;
    }
    *crc = (uint32_t)sum;
    return got;
}

static int encrypted_unsupported(struct archive *a) {
    return (archive_read_format_capabilities(a) & ARCHIVE_READ_FORMAT_CAPS_ENCRYPT_DATA) == 0;
}

static int looks_like_password_error(struct archive *a) {
    const char *message = archive_error_string(a);
    return message && (strcasestr(message, "passphrase") || strcasestr(message, "password") ||
                       strcasestr(message, "encrypt") || strcasestr(message, "decrypt"));
}

/* Throws the failure for an encrypted member that cannot be read with what was given. */
static void password_failure(JNIEnv *env, struct archive *a, int havePassword) {
    if (!havePassword) throw_password(env, -8);
    else if (a && encrypted_unsupported(a)) throw_password(env, -7);
    else throw_password(env, -9);
}

static void archive_failure(JNIEnv *env, struct archive *a, int havePassword, const char *what) {
    if ((*env)->ExceptionCheck(env)) return;
    if (a && (archive_read_has_encrypted_entries(a) > 0 || looks_like_password_error(a))) {
        password_failure(env, a, havePassword);
        return;
    }
    const char *message = a ? archive_error_string(a) : NULL;
    throw_io(env, "%s: %s", what, message ? message : "not a readable ZIP, 7z or RAR archive");
}

/* Checks the checkpoint and reads the next member header: 1 read, 0 at the end, -1 with the
 * exception pending. */
static int next_member(JNIEnv *env, struct archive *a, struct archive_entry **entry, int havePassword, jobject cp,
                       const char *what) {
    if (checkpoint(env, cp)) return -1;
    int r = archive_read_next_header(a, entry);
    if (r == ARCHIVE_EOF) return 0;
    if (r < ARCHIVE_WARN) {
        archive_failure(env, a, havePassword, what);
        return -1;
    }
    return 1;
}

static char **paths_from(JNIEnv *env, jobjectArray inputs, int *count) {
    *count = inputs ? (*env)->GetArrayLength(env, inputs) : 0;
    if (*count <= 0) return NULL;
    char **paths = calloc((size_t)*count + 1, sizeof(char *));
    for (int i = 0; paths && i < *count; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, inputs, i);
        paths[i] = string_utf8(env, s);
        (*env)->DeleteLocalRef(env, s);
        if (!paths[i]) {
            for (int k = 0; k < i; k++) free(paths[k]);
            free(paths);
            return NULL;
        }
    }
    return paths;
}

static void strings_free(char **values, int count) {
    if (!values) return;
    for (int i = 0; i < count; i++) free(values[i]);
    free(values);
}

/* The rows of a listing, handed to Java as one String[]. */
typedef struct { char **items; size_t used, capacity; } rows_t;

static void rows_add(rows_t *r, char *item) {
    if (r->used + 1 >= r->capacity) {
        r->capacity = r->capacity ? r->capacity * 2 : 64;
        r->items = realloc(r->items, r->capacity * sizeof(char *));
    }
    r->items[r->used++] = item;
}

static void rows_number(rows_t *r, long long value) {
    char text[32];
    snprintf(text, sizeof(text), "%lld", value);
    rows_add(r, strdup(text));
}

/* The String[] of the rows when ok (else NULL); frees the rows. */
static jobjectArray rows_finish(JNIEnv *env, rows_t *r, int ok) {
    jobjectArray result = ok ? strings_new(env, r->items, (int)r->used) : NULL;
    strings_free(r->items, (int)r->used);
    return result;
}

static char *password_from(JNIEnv *env, jbyteArray password, int *bad) {
    *bad = 0;
    size_t len;
    uint8_t *bytes = bytes_copy(env, password, &len);
    if (!bytes) return NULL;
    char *text = malloc(len + 1);
    memcpy(text, bytes, len);
    text[len] = 0;
    if (len == 0 || memchr(bytes, 0, len)) *bad = 1;
    memset(bytes, 0, len);
    free(bytes);
    return text;
}

static void password_free(char *text) {
    if (!text) return;
    memset(text, 0, strlen(text));
    free(text);
}

/* The identity of one file, or of a whole ordered volume group. */
static int source_identity(char **paths, int count, int group, char out[256]) {
    if (!group) return identity_of(paths[0], out);
    sha256_t s;
    sha256_init(&s);
    for (int i = 0; i < count; i++) {
        char one[256];
        if (identity_of(paths[i], one) != 0) return -1;
        sha256_update(&s, one, strlen(one));
        sha256_update(&s, "\n", 1);
    }
    uint8_t digest[32];
    char hex[65];
    sha256_final(&s, digest);
    hex_lower(digest, 32, hex);
    snprintf(out, 256, "volumes:%d:%s", count, hex);
    return 0;
}

/* ================================================================== listing */

static jobjectArray list_members(JNIEnv *env, char **paths, int count, int group, const char *password,
                                 int havePassword, jlong maximumMemberBytes, jobject cp) {
    char identity[256];
    if (source_identity(paths, count, group, identity) != 0) {
        throw_io(env, "cannot read archive identity: %s", strerror(errno));
        return NULL;
    }
    struct archive *a = archive_open(paths, count, password, FORMATS_ALL, NULL, 0);
    if (!a) {
        throw_io(env, "not a readable ZIP, 7z or RAR archive");
        return NULL;
    }
    rows_t rows = {0};
    rows_add(&rows, strdup(identity));
    int index = 0, verified = 0, ok = 1;
    struct archive_entry *entry;
    char *buffer = malloc(BLOCK);
    for (;;) {
        int next = next_member(env, a, &entry, havePassword, cp, "archive directory");
        if (next < 0) ok = 0;
        if (next <= 0) break;
        if (index >= MAX_MEMBERS) {
            throw_io(env, "archive holds more than %d members", MAX_MEMBERS);
            ok = 0;
            break;
        }
        int dir = member_dir(env, entry, "archive member is a link, device or other special file");
        if (dir < 0) { ok = 0; break; }
        int64_t size = dir ? 0 : archive_entry_size(entry);
        int encrypted = !dir && archive_entry_is_encrypted(entry);
        if (encrypted && (!havePassword || encrypted_unsupported(a))) {
            password_failure(env, a, havePassword);
            ok = 0;
            break;
        }
        if (!dir && (!archive_entry_size_is_set(entry) || (encrypted && !verified))) {
            /* Reading the data proves the password and counts members whose size is unrecorded. */
            int64_t counted = 0;
            la_ssize_t got;
            while ((got = archive_read_data(a, buffer, BLOCK)) > 0) {
                counted += got;
                if (counted > maximumMemberBytes) break;
                if (checkpoint(env, cp)) { ok = 0; break; }
            }
            if (!ok) break;
            if (got < 0) {
                if (encrypted) password_failure(env, a, havePassword);
                else archive_failure(env, a, havePassword, "archive member");
                ok = 0;
                break;
            }
            if (!archive_entry_size_is_set(entry)) size = counted;
            if (encrypted) verified = 1;
        }
        if (size < 0 || size > maximumMemberBytes) {
            throw_io(env, "archive member exceeds %lld bytes", (long long)maximumMemberBytes);
            ok = 0;
            break;
        }
        rows_number(&rows, index);
        rows_add(&rows, member_name(entry));
        rows_number(&rows, size);
        rows_add(&rows, strdup(dir ? "1" : "0"));
        index++;
    }
    free(buffer);
    archive_read_free(a);
    return rows_finish(env, &rows, ok);
}

FN(jstring, NativeArchiveTransport, identity)(JNIEnv *env, jclass cls, jstring input) {
    (void)cls;
    char *path = string_utf8(env, input);
    char out[256];
    if (!path || identity_of(path, out) != 0) {
        throw_io(env, "cannot read file identity: %s", strerror(errno));
        free(path);
        return NULL;
    }
    free(path);
    return string_new(env, out);
}

FN(jstring, NativeArchiveTransport, identityVolumes)(JNIEnv *env, jclass cls, jobjectArray inputs) {
    (void)cls;
    int count;
    char **paths = paths_from(env, inputs, &count);
    char out[256];
    if (!paths || source_identity(paths, count, 1, out) != 0) {
        throw_io(env, "cannot read volume identity");
        strings_free(paths, count);
        return NULL;
    }
    strings_free(paths, count);
    return string_new(env, out);
}

FN(jobjectArray, NativeArchiveTransport, entries)(JNIEnv *env, jclass cls, jstring input, jlong maximumMemberBytes, jobject cp) {
    (void)cls;
    char *path = string_utf8(env, input);
    if (!path) {
        throw_io(env, "archive path missing");
        return NULL;
    }
    jobjectArray result = list_members(env, &path, 1, 0, NULL, 0, maximumMemberBytes, cp);
    free(path);
    return result;
}

FN(jobjectArray, NativeArchiveTransport, entriesPassword)(JNIEnv *env, jclass cls, jstring input, jbyteArray password,
                                                          jlong maximumMemberBytes, jobject cp) {
    (void)cls;
    int bad;
    char *secret = password_from(env, password, &bad);
    char *path = string_utf8(env, input);
    jobjectArray result = NULL;
    if (!secret || bad) throw_password(env, -1);
    else if (!path) throw_io(env, "archive path missing");
    else result = list_members(env, &path, 1, 0, secret, 1, maximumMemberBytes, cp);
    password_free(secret);
    free(path);
    return result;
}

FN(jobjectArray, NativeArchiveTransport, entriesVolumes)(JNIEnv *env, jclass cls, jobjectArray inputs, jlong maximumMemberBytes,
                                                         jobject cp) {
    (void)cls;
    int count;
    char **paths = paths_from(env, inputs, &count);
    if (!paths) {
        throw_io(env, "volume list missing");
        return NULL;
    }
    jobjectArray result = list_members(env, paths, count, 1, NULL, 0, maximumMemberBytes, cp);
    strings_free(paths, count);
    return result;
}

FN(jobjectArray, NativeArchiveTransport, entriesVolumesPassword)(JNIEnv *env, jclass cls, jobjectArray inputs,
                                                                 jbyteArray password, jlong maximumMemberBytes, jobject cp) {
    (void)cls;
    int bad, count;
    char *secret = password_from(env, password, &bad);
    char **paths = paths_from(env, inputs, &count);
    jobjectArray result = NULL;
    if (!secret || bad) throw_password(env, -1);
    else if (!paths) throw_io(env, "volume list missing");
    else result = list_members(env, paths, count, 1, secret, 1, maximumMemberBytes, cp);
    password_free(secret);
    strings_free(paths, count);
    return result;
}

/* ================================================================== extraction */

/* Streams the current member's data into a new file; returns 0 or -1 (exception pending). */
static int write_member(JNIEnv *env, struct archive *a, const char *output, int64_t expected, int encrypted,
                        int havePassword, jobject cp) {
    int fd = open(output, O_WRONLY | O_CREAT | O_EXCL | O_NOFOLLOW | O_CLOEXEC, 0600);
    if (fd < 0) {
        throw_io(env, "cannot create %s: %s", output, strerror(errno));
        return -1;
    }
    char *buffer = malloc(BLOCK);
    int64_t written = 0, sinceCheck = 0;
    int ok = buffer != NULL;
    la_ssize_t got = 0;
    while (ok && (got = archive_read_data(a, buffer, BLOCK)) > 0) {
        if (written + got > expected) {
            throw_io(env, "archive member is larger than listed");
            ok = 0;
            break;
        }
        if (write_full(fd, buffer, (size_t)got) != 0) {
            throw_io(env, "cannot write %s: %s", output, strerror(errno));
            ok = 0;
            break;
        }
        written += got;
        sinceCheck += got;
        if (ok && sinceCheck >= 1 << 20) {
            sinceCheck = 0;
            if (checkpoint(env, cp)) ok = 0;
        }
    }
    if (ok && got < 0) {
        if (encrypted) password_failure(env, a, havePassword);
        else archive_failure(env, a, havePassword, "archive member data");
        ok = 0;
    }
    if (ok && written != expected) {
        throw_io(env, "archive member is shorter than listed");
        ok = 0;
    }
    if (ok && fsync(fd) != 0) {
        throw_io(env, "cannot flush %s", output);
        ok = 0;
    }
    free(buffer);
    close(fd);
    if (!ok) unlink(output);
    return ok ? 0 : -1;
}

static jobjectArray extract_members(JNIEnv *env, char **paths, int count, int group, const char *password, int havePassword,
                                    jstring sourceIdentity, int n, const jint *indices, char **names, const jlong *sizes,
                                    jlong maximumMemberBytes, char **outputs, jobject cp, int wantIdentities) {
    char *expectedSource = string_utf8(env, sourceIdentity);
    char identity[256];
    if (!expectedSource || source_identity(paths, count, group, identity) != 0 || strcmp(identity, expectedSource) != 0) {
        throw_io(env, "archive source changed since it was listed");
        free(expectedSource);
        return NULL;
    }
    for (int i = 0; i < n; i++) {
        if (sizes[i] < 0 || sizes[i] > maximumMemberBytes || indices[i] < 0 || indices[i] >= MAX_MEMBERS) {
            throw_io(env, "archive selection out of budget");
            free(expectedSource);
            return NULL;
        }
    }
    struct archive *a = archive_open(paths, count, password, FORMATS_ALL, NULL, 0);
    if (!a) {
        throw_io(env, "not a readable ZIP, 7z or RAR archive");
        free(expectedSource);
        return NULL;
    }
    int *done = calloc((size_t)n + 1, sizeof(int));
    int remaining = n, index = 0, ok = 1;
    struct archive_entry *entry;
    while (ok && remaining > 0) {
        int next = next_member(env, a, &entry, havePassword, cp, "archive directory");
        if (next < 0) ok = 0;
        if (next <= 0) break;
        for (int i = 0; ok && i < n; i++) {
            if (indices[i] != index || done[i]) continue;
            char *name = member_name(entry);
            int file = archive_entry_filetype(entry) == AE_IFREG;
            if (!name || strcmp(name, names[i]) != 0 || !file ||
                (archive_entry_size_is_set(entry) && archive_entry_size(entry) != sizes[i])) {
                throw_io(env, "archive member %d no longer matches its listing", index);
                ok = 0;
            }
            free(name);
            if (!ok) break;
            int encrypted = archive_entry_is_encrypted(entry);
            if (encrypted && (!havePassword || encrypted_unsupported(a))) {
                password_failure(env, a, havePassword);
                ok = 0;
                break;
            }
            if (write_member(env, a, outputs[i], sizes[i], encrypted, havePassword, cp) != 0) {
                ok = 0;
                break;
            }
            done[i] = 1;
            remaining--;
            break;
        }
        index++;
    }
    archive_read_free(a);
    if (ok && remaining > 0) {
        throw_io(env, "archive does not hold every selected member");
        ok = 0;
    }
    if (ok && (source_identity(paths, count, group, identity) != 0 || strcmp(identity, expectedSource) != 0)) {
        throw_io(env, "archive source changed during extraction");
        ok = 0;
    }
    jobjectArray result = NULL;
    if (ok && wantIdentities) {
        char **identities = calloc((size_t)n + 1, sizeof(char *));
        for (int i = 0; ok && i < n; i++) {
            char one[256];
            if (identity_of(outputs[i], one) != 0) {
                throw_io(env, "extracted member vanished");
                ok = 0;
            } else {
                identities[i] = strdup(one);
            }
        }
        if (ok) result = strings_new(env, identities, n);
        strings_free(identities, n);
    }
    if (!ok) {
        for (int i = 0; i < n; i++) if (done[i]) unlink(outputs[i]);
    }
    free(done);
    free(expectedSource);
    return result;
}

typedef struct {
    int n, nnames, noutputs;
    jint *indices;
    jlong *sizes;
    char **names, **outputs;
} selection_t;

static int selection_read(JNIEnv *env, jintArray indices, jobjectArray names, jlongArray sizes, jobjectArray outputs,
                          selection_t *s) {
    memset(s, 0, sizeof(*s));
    if (!indices || !names || !sizes || !outputs) {
        throw_io(env, "archive selection missing");
        return -1;
    }
    s->n = (*env)->GetArrayLength(env, indices);
    if ((*env)->GetArrayLength(env, sizes) != s->n) {
        throw_io(env, "archive selection arrays differ in length");
        return -1;
    }
    s->names = paths_from(env, names, &s->nnames);
    s->outputs = paths_from(env, outputs, &s->noutputs);
    if (s->nnames != s->n || s->noutputs != s->n || (s->n > 0 && (!s->names || !s->outputs))) {
        throw_io(env, "archive selection arrays differ in length");
        return -1;
    }
    s->indices = calloc((size_t)s->n + 1, sizeof(jint));
    s->sizes = calloc((size_t)s->n + 1, sizeof(jlong));
    (*env)->GetIntArrayRegion(env, indices, 0, s->n, s->indices);
    (*env)->GetLongArrayRegion(env, sizes, 0, s->n, s->sizes);
    return 0;
}

static void selection_free(selection_t *s) {
    strings_free(s->names, s->names ? s->nnames : 0);
    strings_free(s->outputs, s->outputs ? s->noutputs : 0);
    free(s->indices);
    free(s->sizes);
}

FN(void, NativeArchiveTransport, extract)(JNIEnv *env, jclass cls, jstring input, jstring sourceIdentity, jint index,
                                          jstring name, jlong bytes, jlong maximumMemberBytes, jstring output, jobject cp) {
    (void)cls;
    char *path = string_utf8(env, input), *member = string_utf8(env, name), *out = string_utf8(env, output);
    if (!path || !member || !out) throw_io(env, "archive extraction arguments missing");
    else extract_members(env, &path, 1, 0, NULL, 0, sourceIdentity, 1, &index, &member, &bytes, maximumMemberBytes, &out, cp, 0);
    free(path);
    free(member);
    free(out);
}

static jobjectArray extract_selected(JNIEnv *env, jstring input, jobjectArray inputs, jbyteArray password, jstring sourceIdentity,
                                     jintArray indices, jobjectArray names, jlongArray sizes, jlong maximumMemberBytes,
                                     jobjectArray outputs, jobject cp) {
    int bad = 0, count = 1;
    char *secret = password ? password_from(env, password, &bad) : NULL;
    if (password && (!secret || bad)) {
        password_free(secret);
        throw_password(env, -1);
        return NULL;
    }
    char **paths;
    char *single = NULL;
    if (inputs) {
        paths = paths_from(env, inputs, &count);
    } else {
        single = string_utf8(env, input);
        paths = single ? &single : NULL;
    }
    selection_t s;
    memset(&s, 0, sizeof(s));
    jobjectArray result = NULL;
    if (!paths) throw_io(env, "archive path missing");
    else if (selection_read(env, indices, names, sizes, outputs, &s) == 0)
        result = extract_members(env, paths, count, inputs != NULL, secret, password != NULL, sourceIdentity, s.n, s.indices,
                                 s.names, s.sizes, maximumMemberBytes, s.outputs, cp, 1);
    selection_free(&s);
    if (inputs) strings_free(paths, count);
    free(single);
    password_free(secret);
    return result;
}

/* Throws the failure for a missing volume list (or password); non-zero when it was missing. */
static int missing(JNIEnv *env, jobject value, int password) {
    if (value) return 0;
    if (password) throw_password(env, -1);
    else throw_io(env, "volume list missing");
    return 1;
}

FN(jobjectArray, NativeArchiveTransport, extractSelected)(JNIEnv *env, jclass cls, jstring input, jstring sourceIdentity,
                                                          jintArray indices, jobjectArray names, jlongArray sizes,
                                                          jlong maximumMemberBytes, jobjectArray outputs, jobject cp) {
    (void)cls;
    return extract_selected(env, input, NULL, NULL, sourceIdentity, indices, names, sizes, maximumMemberBytes, outputs, cp);
}

FN(jobjectArray, NativeArchiveTransport, extractSelectedPassword)(JNIEnv *env, jclass cls, jstring input, jbyteArray password,
                                                                  jstring sourceIdentity, jintArray indices, jobjectArray names,
                                                                  jlongArray sizes, jlong maximumMemberBytes,
                                                                  jobjectArray outputs, jobject cp) {
    (void)cls;
    if (missing(env, password, 1)) return NULL;
    return extract_selected(env, input, NULL, password, sourceIdentity, indices, names, sizes, maximumMemberBytes, outputs, cp);
}

FN(jobjectArray, NativeArchiveTransport, extractSelectedVolumes)(JNIEnv *env, jclass cls, jobjectArray inputs,
                                                                 jstring sourceIdentity, jintArray indices, jobjectArray names,
                                                                 jlongArray sizes, jlong maximumMemberBytes,
                                                                 jobjectArray outputs, jobject cp) {
    (void)cls;
    if (missing(env, inputs, 0)) return NULL;
    return extract_selected(env, NULL, inputs, NULL, sourceIdentity, indices, names, sizes, maximumMemberBytes, outputs, cp);
}

FN(jobjectArray, NativeArchiveTransport, extractSelectedVolumesPassword)(JNIEnv *env, jclass cls, jobjectArray inputs,
                                                                         jbyteArray password, jstring sourceIdentity,
                                                                         jintArray indices, jobjectArray names,
                                                                         jlongArray sizes, jlong maximumMemberBytes,
                                                                         jobjectArray outputs, jobject cp) {
    (void)cls;
    if (missing(env, inputs, 0) || missing(env, password, 1)) return NULL;
    return extract_selected(env, NULL, inputs, password, sourceIdentity, indices, names, sizes, maximumMemberBytes, outputs, cp);
}

/* ================================================================== optical transport */

static int read_full(int fd, void *buffer, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = read(fd, (char *)buffer + got, n - got);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        got += (size_t)r;
    }
    return 0;
}

FN(void, NativeOpticalTransport, extractZip)(JNIEnv *env, jclass cls, jstring input, jlong offset, jlong packed, jlong expanded,
                                             jint method, jlong crc32Value, jstring output, jobject cp) {
    (void)cls;
    char *path = string_utf8(env, input), *out = string_utf8(env, output);
    int in = -1, fd = -1, ok = 0, created = 0;
    uint8_t *source = NULL, *target = NULL;
    z_stream z;
    int inflating = 0;
    if (!path || !out || offset < 0 || packed < 0 || expanded < 0 || (method != 0 && method != 8) ||
        (method == 0 && packed != expanded)) {
        throw_io(env, "ZIP member description is invalid");
        goto done;
    }
    /* offset is where the member's data starts: the caller has already matched the local header
     * with the central directory (OpticalZip). */
    in = open(path, O_RDONLY | O_CLOEXEC);
    if (in < 0 || lseek(in, (off_t)offset, SEEK_SET) < 0) {
        throw_io(env, "ZIP member data is out of range");
        goto done;
    }
    fd = open(out, O_WRONLY | O_CREAT | O_EXCL | O_NOFOLLOW | O_CLOEXEC, 0600);
    if (fd < 0) {
        throw_io(env, "cannot create %s: %s", out, strerror(errno));
        goto done;
    }
    created = 1;
    source = malloc(BLOCK);
    target = malloc(BLOCK);
    if (method == 8) {
        memset(&z, 0, sizeof(z));
        if (inflateInit2(&z, -15) != Z_OK) {
            throw_io(env, "zlib refused to start");
            goto done;
        }
        inflating = 1;
    }
    uLong crc = crc32(0L, Z_NULL, 0);
    int64_t left = packed, produced = 0, sinceCheck = 0;
    int ended = method == 0;
    while (left > 0 || (method == 8 && !ended)) {
        size_t chunk = left > BLOCK ? BLOCK : (size_t)left;
        if (chunk > 0 && read_full(in, source, chunk) != 0) {
            throw_io(env, "ZIP member data is truncated");
            goto done;
        }
        left -= (int64_t)chunk;
        if (method == 0) {
            crc = crc32(crc, source, (uInt)chunk);
            if (write_full(fd, source, chunk) != 0) {
                throw_io(env, "cannot write %s", out);
                goto done;
            }
            produced += (int64_t)chunk;
        } else {
            z.next_in = source;
            z.avail_in = (uInt)chunk;
            do {
                z.next_out = target;
                z.avail_out = BLOCK;
                int r = inflate(&z, Z_NO_FLUSH);
                if (r != Z_OK && r != Z_STREAM_END && !(r == Z_BUF_ERROR && z.avail_in == 0)) {
                    throw_io(env, "ZIP deflate data is damaged");
                    goto done;
                }
                size_t made = BLOCK - z.avail_out;
                if (produced + (int64_t)made > expanded) {
                    throw_io(env, "ZIP member expands beyond its size");
                    goto done;
                }
                crc = crc32(crc, target, (uInt)made);
                if (made && write_full(fd, target, made) != 0) {
                    throw_io(env, "cannot write %s", out);
                    goto done;
                }
                produced += (int64_t)made;
                if (r == Z_STREAM_END) {
                    ended = 1;
                    break;
                }
            } while (z.avail_out == 0 || z.avail_in > 0);
            if (chunk == 0 && !ended) {
                throw_io(env, "ZIP deflate stream is truncated");
                goto done;
            }
        }
        sinceCheck += (int64_t)chunk;
        if (sinceCheck >= 1 << 20) {
            sinceCheck = 0;
            if (checkpoint(env, cp)) goto done;
        }
    }
    if (produced != expanded) {
        throw_io(env, "ZIP member size differs from its directory entry");
        goto done;
    }
    if ((uint32_t)crc != (uint32_t)crc32Value) {
        throw_io(env, "ZIP member CRC-32 does not match");
        goto done;
    }
    if (fsync(fd) != 0) {
        throw_io(env, "cannot flush %s", out);
        goto done;
    }
    ok = 1;
done:
    if (inflating) inflateEnd(&z);
    if (in >= 0) close(in);
    if (fd >= 0) close(fd);
    if (!ok && created) unlink(out);
    free(source);
    free(target);
    free(path);
    free(out);
}

FN(jobjectArray, NativeOpticalTransport, sevenZipEntries)(JNIEnv *env, jclass cls, jstring input) {
    (void)cls;
    char *path = string_utf8(env, input);
    struct archive *a = archive_open_path(path, FORMATS_7Z);
    if (!a) {
        throw_io(env, "not a readable 7z archive");
        free(path);
        return NULL;
    }
    rows_t rows = {0};
    struct archive_entry *entry;
    char *buffer = malloc(BLOCK);
    int index = 0, ok = 1;
    for (;;) {
        int r = archive_read_next_header(a, &entry);
        if (r == ARCHIVE_EOF) break;
        if (r < ARCHIVE_WARN || index >= MAX_MEMBERS) {
            if (index >= MAX_MEMBERS) throw_io(env, "7z archive holds too many members");
            else archive_failure(env, a, 0, "7z directory");
            ok = 0;
            break;
        }
        int dir = member_dir(env, entry, "7z member is a link or special file");
        if (dir < 0) { ok = 0; break; }
        if (!dir && archive_entry_is_encrypted(entry)) {
            throw_password(env, -8);
            ok = 0;
            break;
        }
        uint32_t crc = 0;
        int64_t size = 0;
        if (!dir && member_crc(a, buffer, &crc, &size) < 0) {
            archive_failure(env, a, 0, "7z member");
            ok = 0;
            break;
        }
        rows_number(&rows, index);
        char *name = member_name(entry);
        rows_add(&rows, dir ? dir_name(name) : name);
        rows_number(&rows, size);
        rows_number(&rows, crc);
        rows_add(&rows, strdup(dir ? "0" : "1"));
        rows_add(&rows, strdup(dir ? "1" : "0"));
        index++;
    }
    free(buffer);
    archive_read_free(a);
    free(path);
    return rows_finish(env, &rows, ok);
}

FN(void, NativeOpticalTransport, extractSevenZip)(JNIEnv *env, jclass cls, jstring input, jint index, jstring output, jobject cp) {
    (void)cls;
    char *path = string_utf8(env, input), *out = string_utf8(env, output);
    struct archive *a = archive_open_path(path, FORMATS_7Z);
    if (!a || !out) {
        throw_io(env, "not a readable 7z archive");
        goto done;
    }
    struct archive_entry *entry;
    int at = 0, found = 0;
    for (;;) {
        int next = next_member(env, a, &entry, 0, cp, "7z directory");
        if (next < 0) goto done;
        if (next == 0) break;
        if (at++ != index) continue;
        if (archive_entry_filetype(entry) != AE_IFREG) {
            throw_io(env, "7z member %d is not a file", index);
            goto done;
        }
        if (archive_entry_is_encrypted(entry)) {
            throw_password(env, -8);
            goto done;
        }
        int64_t size = archive_entry_size_is_set(entry) ? archive_entry_size(entry) : INT64_MAX;
        if (size == INT64_MAX) {
            throw_io(env, "7z member %d has no recorded size", index);
            goto done;
        }
        write_member(env, a, out, size, 0, 0, cp);
        found = 1;
        break;
    }
    if (!found && !(*env)->ExceptionCheck(env)) throw_io(env, "7z archive has no member %d", index);
done:
    if (a) archive_read_free(a);
    free(path);
    free(out);
}

FN(jbyteArray, NativeOpticalTransport, decodeLzma)(JNIEnv *env, jclass cls, jbyteArray input, jint expanded, jint dictionary) {
    (void)cls;
    size_t len;
    uint8_t *data = bytes_copy(env, input, &len);
    if (!data || expanded < 0) {
        free(data);
        throw_io(env, "LZMA input missing");
        return NULL;
    }
    /* A raw LZMA1 stream (lc=3, lp=0, pb=2) behind an .lzma header, decoded by libarchive. */
    uint32_t dict = 4096;
    while (dict < (uint32_t)dictionary && dict < (1u << 30)) dict <<= 1;
    uint8_t *framed = malloc(len + 13);
    framed[0] = 0x5D;
    for (int i = 0; i < 4; i++) framed[1 + i] = (uint8_t)(dict >> (8 * i));
    for (int i = 0; i < 8; i++) framed[5 + i] = (uint8_t)((uint64_t)(uint32_t)expanded >> (8 * i));
    memcpy(framed + 13, data, len);
    free(data);
    struct archive *a = archive_read_new();
    archive_read_support_filter_lzma(a);
    archive_read_support_format_raw(a);
    struct archive_entry *entry;
    uint8_t *out = malloc((size_t)expanded + 1);
    la_ssize_t got = -1;
    if (archive_read_open_memory(a, framed, len + 13) == ARCHIVE_OK && archive_read_next_header(a, &entry) == ARCHIVE_OK) {
        size_t total = 0;
        la_ssize_t r;
        while (total < (size_t)expanded && (r = archive_read_data(a, out + total, (size_t)expanded - total)) > 0) total += (size_t)r;
        got = (la_ssize_t)total;
    }
    archive_read_free(a);
    free(framed);
    jbyteArray result = NULL;
    if (got != expanded) throw_io(env, "LZMA data is damaged or shorter than %d bytes", expanded);
    else result = bytes_new(env, out, (size_t)expanded);
    free(out);
    return result;
}

/* ================================================================== RomM single-cartridge archives */

FN(jobjectArray, NativeRommArchive, nativeEntries)(JNIEnv *env, jclass cls, jstring path) {
    (void)cls;
    char *p = string_utf8(env, path);
    struct archive *a = archive_open_path(p, FORMATS_ZIP_7Z);
    if (!a) {
        free(p);
        throw_io(env, "not a readable ZIP or 7z archive");
        return NULL;
    }
    rows_t names = {0};
    struct archive_entry *entry;
    int ok = 1;
    for (;;) {
        int r = archive_read_next_header(a, &entry);
        if (r == ARCHIVE_EOF) break;
        if (r < ARCHIVE_WARN || names.used >= MAX_MEMBERS) {
            archive_failure(env, a, 0, "archive directory");
            ok = 0;
            break;
        }
        char *name = member_name(entry);
        rows_add(&names, archive_entry_filetype(entry) == AE_IFDIR ? dir_name(name) : name);
    }
    archive_read_free(a);
    free(p);
    return rows_finish(env, &names, ok);
}

FN(jbyteArray, NativeRommArchive, nativeExtract)(JNIEnv *env, jclass cls, jstring path, jint index) {
    (void)cls;
    char *p = string_utf8(env, path);
    struct archive *a = archive_open_path(p, FORMATS_ZIP_7Z);
    free(p);
    if (!a) {
        throw_io(env, "not a readable ZIP or 7z archive");
        return NULL;
    }
    struct archive_entry *entry;
    jbyteArray result = NULL;
    for (int at = 0;; at++) {
        int r = archive_read_next_header(a, &entry);
        if (r != ARCHIVE_OK && r != ARCHIVE_WARN) break;
        if (at != index) continue;
        if (archive_entry_filetype(entry) != AE_IFREG) break;
        size_t cap = 1 << 16, total = 0;
        uint8_t *data = malloc(cap);
        la_ssize_t got;
        while ((got = archive_read_data(a, data + total, cap - total)) > 0) {
            total += (size_t)got;
            if (total > 64u * 1024 * 1024) break;
            if (total == cap) {
                cap *= 2;
                data = realloc(data, cap);
            }
        }
        if (got == 0 && total <= 64u * 1024 * 1024) result = bytes_new(env, data, total);
        free(data);
        break;
    }
    archive_read_free(a);
    return result;
}

/* ================================================================== in-memory listing for the cores */

static int list_into(struct archive *a, mem_member_t **members) {
    size_t capacity = 16;
    int count = 0;
    *members = malloc(capacity * sizeof(mem_member_t));
    struct archive_entry *entry;
    char *buffer = malloc(BLOCK);
    for (;;) {
        int r = archive_read_next_header(a, &entry);
        if (r == ARCHIVE_EOF) break;
        int failed = r < ARCHIVE_WARN || count >= MAX_MEMBERS;
        if (!failed && archive_entry_filetype(entry) != AE_IFREG) continue;
        uint32_t crc = 0;
        int64_t size = 0;
        if (failed || member_crc(a, buffer, &crc, &size) < 0) {
            mem_list_free(*members, count);
            *members = NULL;
            free(buffer);
            return -1;
        }
        if ((size_t)count == capacity) {
            capacity *= 2;
            *members = realloc(*members, capacity * sizeof(mem_member_t));
        }
        (*members)[count].name = member_name(entry);
        (*members)[count].size = size;
        (*members)[count].crc = crc;
        count++;
    }
    free(buffer);
    return count;
}

int mem_archive_list(const uint8_t *data, size_t len, mem_member_t **members) {
    *members = NULL;
    if (!data || len == 0) return -1;
    struct archive *a = archive_open(NULL, 0, NULL, FORMATS_ZIP_7Z, data, len);
    if (!a) return -1;
    int count = list_into(a, members);
    archive_read_free(a);
    return count;
}

int file_archive_list(const char *path, mem_member_t **members) {
    *members = NULL;
    struct archive *a = archive_open_path(path, FORMATS_ZIP_7Z);
    if (!a) return -1;
    int count = list_into(a, members);
    archive_read_free(a);
    return count;
}

void mem_list_free(mem_member_t *members, int count) {
    if (!members) return;
    for (int i = 0; i < count; i++) free(members[i].name);
    free(members);
}
