/*
 * fcnes_jni stand-in: NativeArcadeRepair (ROM set listing diagnosis, CPS3 package driver) and
 * NativeCps3Installation (CPS3 BIOS inspection and package installation).
 *
 * A stand-in for the native arcade code, not an emulator (see stub.h). Results are computed from
 * the input: the listing diagnosis from the member list and names, the CPS3 driver from the BIOS
 * bytes ("cps3_" and the BIOS CRC-32), and the installed package is the stand-in's own container:
 *
 *   "FCC3PKG1", LE32 driver length + driver, LE32 family length + family, 8-byte key,
 *   LE64 BIOS length + BIOS, LE64 disc length + raw disc, SHA-256 of all bytes before it.
 */
#define _GNU_SOURCE
#include "stub.h"

#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define CPS3_BIOS_BYTES 0x80000
#define PACKAGE_MAGIC "FCC3PKG1"
#define CHUNK (1 << 20)

/* ================================================================== listing */

FN(jobjectArray, NativeArcadeRepair, listing)(JNIEnv *env, jclass cls, jobjectArray entries, jstring stem, jstring preferred) {
    (void)cls;
    jsize n = entries ? (*env)->GetArrayLength(env, entries) : 0;
    if (n % 3 != 0) {
        throw_io(env, "listing entries must be name, bytes, crc triples");
        return NULL;
    }
    int members = 0, withData = 0;
    for (jsize i = 0; i < n; i += 3) {
        jstring bytes = (*env)->GetObjectArrayElement(env, entries, i + 1);
        char *text = string_utf8(env, bytes);
        (*env)->DeleteLocalRef(env, bytes);
        members++;
        if (text && strtoll(text, NULL, 10) > 0) withData++;
        free(text);
    }
    char *wanted = string_utf8(env, preferred);
    char *name = string_utf8(env, stem);
    for (char *p = name; p && *p; p++) *p = (char)tolower((unsigned char)*p);
    /* [driver, driver diagnosed from names alone, chips matched, chips required] */
    const char *nameDriver = name && name_is_driver(name) && members > 0 ? name : "";
    const char *driver = wanted && name_is_driver(wanted) ? wanted : nameDriver;
    char matched[16], required[16];
    snprintf(matched, sizeof(matched), "%d", withData);
    snprintf(required, sizeof(required), "%d", members);
    char *row[4] = {(char *)driver, (char *)nameDriver, matched, required};
    jobjectArray result = strings_new(env, row, 4);
    free(wanted);
    free(name);
    return result;
}

/* ================================================================== CPS3 */

static void cps3_driver_for(const uint8_t *bios, size_t len, char out[32]) {
    snprintf(out, 32, "cps3_%08x", crc32_of(bios, len));
}

static void put_le32(uint8_t *p, uint32_t v) {
    for (int i = 0; i < 4; i++) p[i] = (uint8_t)(v >> (8 * i));
}

static void put_le64(uint8_t *p, uint64_t v) {
    for (int i = 0; i < 8; i++) p[i] = (uint8_t)(v >> (8 * i));
}

static uint64_t get_le(const uint8_t *p, int n) {
    uint64_t v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | p[i];
    return v;
}

FN(jstring, NativeCps3Installation, inspectBIOS)(JNIEnv *env, jclass cls, jstring path) {
    (void)cls;
    char *p = string_utf8(env, path);
    size_t len;
    uint8_t *bios = p ? file_read(p, CPS3_BIOS_BYTES, &len) : NULL;
    free(p);
    if (!bios || len != CPS3_BIOS_BYTES) {
        free(bios);
        return NULL;
    }
    char driver[32];
    cps3_driver_for(bios, len, driver);
    free(bios);
    return string_new(env, driver);
}

static int write_all(int fd, const void *data, size_t n, sha256_t *hash) {
    sha256_update(hash, data, n);
    return write_full(fd, data, n);
}

FN(jobjectArray, NativeCps3Installation, install)(JNIEnv *env, jclass cls, jstring biosPath, jstring rawCdPath, jbyteArray key,
                                                  jstring work, jlong maximum, jobject cp) {
    (void)cls;
    char *bios = string_utf8(env, biosPath), *cd = string_utf8(env, rawCdPath), *dir = string_utf8(env, work);
    size_t keyLen = 0, biosLen = 0;
    uint8_t *keyBytes = bytes_copy(env, key, &keyLen), *biosBytes = NULL, *chunk = NULL;
    char output[4096] = "", driver[32], length[32];
    int in = -1, fd = -1, created = 0, ok = 0;
    jobjectArray result = NULL;
    struct stat st;
    if (!bios || !cd || !dir || !keyBytes || keyLen != 8) {
        throw_io(env, "CPS3 installation needs a BIOS, a raw disc, an 8-byte key and a work directory");
        goto done;
    }
    biosBytes = file_read(bios, CPS3_BIOS_BYTES, &biosLen);
    if (!biosBytes || biosLen != CPS3_BIOS_BYTES) {
        throw_io(env, "CPS3 BIOS must be a 512 KiB file");
        goto done;
    }
    in = open(cd, O_RDONLY | O_CLOEXEC);
    if (in < 0 || fstat(in, &st) != 0 || !S_ISREG(st.st_mode) || st.st_size <= 0) {
        throw_io(env, "CPS3 raw disc is not a readable file");
        goto done;
    }
    cps3_driver_for(biosBytes, biosLen, driver);
    const char *family = "cps3";
    uint64_t total = 8 + 4 + strlen(driver) + 4 + strlen(family) + 8 + 8 + biosLen + 8 + (uint64_t)st.st_size + 32;
    if (maximum <= 0 || total > (uint64_t)maximum) {
        throw_io(env, "CPS3 package would exceed %lld bytes", (long long)maximum);
        goto done;
    }
    if (mkdir(dir, 0700) != 0 && errno != EEXIST) {
        throw_io(env, "cannot create %s: %s", dir, strerror(errno));
        goto done;
    }
    snprintf(output, sizeof(output), "%s/package.fcc3", dir);
    fd = open(output, O_WRONLY | O_CREAT | O_EXCL | O_NOFOLLOW | O_CLOEXEC, 0600);
    if (fd < 0) {
        throw_io(env, "cannot create %s: %s", output, strerror(errno));
        goto done;
    }
    created = 1;
    sha256_t hash;
    sha256_init(&hash);
    uint8_t header[64];
    size_t at = 0;
    memcpy(header, PACKAGE_MAGIC, 8);
    at = 8;
    put_le32(header + at, (uint32_t)strlen(driver));
    at += 4;
    if (write_all(fd, header, at, &hash) || write_all(fd, driver, strlen(driver), &hash)) goto io;
    put_le32(header, (uint32_t)strlen(family));
    if (write_all(fd, header, 4, &hash) || write_all(fd, family, strlen(family), &hash) ||
        write_all(fd, keyBytes, 8, &hash)) goto io;
    put_le64(header, biosLen);
    if (write_all(fd, header, 8, &hash) || write_all(fd, biosBytes, biosLen, &hash)) goto io;
    put_le64(header, (uint64_t)st.st_size);
    if (write_all(fd, header, 8, &hash)) goto io;
    chunk = malloc(CHUNK);
    uint64_t left = (uint64_t)st.st_size;
    while (left > 0) {
        if (checkpoint(env, cp)) goto done;
        size_t want = left > CHUNK ? CHUNK : (size_t)left;
        ssize_t got = read(in, chunk, want);
        if (got < 0 && errno == EINTR) continue;
        if (got <= 0) {
            throw_io(env, "CPS3 raw disc ended early");
            goto done;
        }
        if (write_all(fd, chunk, (size_t)got, &hash)) goto io;
        left -= (uint64_t)got;
    }
    uint8_t digest[32];
    sha256_final(&hash, digest);
    size_t done = 0;
    while (done < 32) {
        ssize_t w = write(fd, digest + done, 32 - done);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) goto io;
        done += (size_t)w;
    }
    if (fsync(fd) != 0) goto io;
    if (checkpoint(env, cp)) goto done;
    snprintf(length, sizeof(length), "%llu", (unsigned long long)total);
    char *row[3] = {driver, (char *)family, length};
    result = strings_new(env, row, 3);
    ok = result != NULL;
    goto done;
io:
    throw_io(env, "cannot write %s: %s", output, strerror(errno));
done:
    if (in >= 0) close(in);
    if (fd >= 0) close(fd);
    if (!ok && created) unlink(output);
    free(chunk);
    free(biosBytes);
    if (keyBytes) memset(keyBytes, 0, keyLen);
    free(keyBytes);
    free(bios);
    free(cd);
    free(dir);
    return ok ? result : NULL;
}

FN(jstring, NativeArcadeRepair, cps3Driver)(JNIEnv *env, jclass cls, jstring path) {
    (void)cls;
    char *p = string_utf8(env, path);
    int fd = p ? open(p, O_RDONLY | O_CLOEXEC) : -1;
    free(p);
    if (fd < 0) return NULL;
    struct stat st;
    uint8_t head[8 + 4 + 64];
    jstring result = NULL;
    uint8_t *buffer = NULL;
    if (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode) || st.st_size < 8 + 4 + 1 + 4 + 8 + 8 + 8 + 32) goto done;
    ssize_t got = pread(fd, head, sizeof(head), 0);
    if (got < 13 || memcmp(head, PACKAGE_MAGIC, 8) != 0) goto done;
    uint32_t driverLen = (uint32_t)get_le(head + 8, 4);
    if (driverLen < 1 || driverLen > 64 || 12 + driverLen > (size_t)got) goto done;
    char driver[65];
    memcpy(driver, head + 12, driverLen);
    driver[driverLen] = 0;
    if (!name_is_driver(driver)) goto done;
    /* Walk the layout and check the trailing digest over everything before it. */
    uint64_t size = (uint64_t)st.st_size;
    sha256_t hash;
    sha256_init(&hash);
    buffer = malloc(CHUNK);
    uint64_t body = size - 32, at = 0;
    while (at < body) {
        size_t want = body - at > CHUNK ? CHUNK : (size_t)(body - at);
        ssize_t r = pread(fd, buffer, want, (off_t)at);
        if (r <= 0) goto done;
        sha256_update(&hash, buffer, (size_t)r);
        at += (uint64_t)r;
    }
    uint8_t digest[32], stored[32];
    sha256_final(&hash, digest);
    if (pread(fd, stored, 32, (off_t)body) != 32 || memcmp(digest, stored, 32) != 0) goto done;
    uint8_t field[8];
    uint64_t offset = 12 + driverLen;
    if (pread(fd, field, 4, (off_t)offset) != 4) goto done;
    offset += 4 + get_le(field, 4) + 8;
    if (offset + 8 > body || pread(fd, field, 8, (off_t)offset) != 8) goto done;
    offset += 8 + get_le(field, 8);
    if (offset + 8 > body || pread(fd, field, 8, (off_t)offset) != 8) goto done;
    offset += 8 + get_le(field, 8);
    if (offset != body) goto done;
    result = string_new(env, driver);
done:
    free(buffer);
    close(fd);
    return result;
}
