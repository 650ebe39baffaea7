/*
 * fcnes_jni stand-in: optical package probing (.fcps1, .fcmcd, .fcpcecd, .fcsat).
 *
 * A stand-in for the native disc code, not an emulator (see stub.h). A package counts as a disc
 * of the system its extension names when it is a readable, non-empty regular file; the region
 * (and, for Saturn, the peripheral list) is read from the well-known text markers of the disc
 * headers found in the first megabytes of the package, "usa" when none is found. A package holds
 * the discs its header counts (version 2 packages name 2-8, every other package one).
 */
#define _GNU_SOURCE
#include "stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define PROBE_BYTES (4u * 1024 * 1024)

const char *disc_system_for(const char *path) {
    char ext[17];
    path_extension(path, ext);
    if (strcmp(ext, "fcps1") == 0) return "playStation";
    if (strcmp(ext, "fcmcd") == 0) return "megaCD";
    if (strcmp(ext, "fcpcecd") == 0) return "pcEngineCD";
    if (strcmp(ext, "fcsat") == 0) return "saturn";
    return NULL;
}

static const char *region_from_letters(const uint8_t *p, size_t n) {
    int j = 0, u = 0, e = 0;
    for (size_t i = 0; i < n; i++) {
        if (p[i] == 'U') u = 1;
        else if (p[i] == 'J') j = 1;
        else if (p[i] == 'E') e = 1;
    }
    return u ? "usa" : j ? "japan" : e ? "europe" : NULL;
}

int disc_probe(const char *path, char region[16], char peripherals[17]) {
    strcpy(region, "usa");
    peripherals[0] = 0;
    struct stat st;
    if (!path || stat(path, &st) != 0 || !S_ISREG(st.st_mode) || st.st_size <= 0) return -1;
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    size_t want = (uint64_t)st.st_size < PROBE_BYTES ? (size_t)st.st_size : PROBE_BYTES;
    uint8_t *buffer = malloc(want);
    size_t got = buffer ? fread(buffer, 1, want, f) : 0;
    fclose(f);
    if (!buffer) return -1;
    const uint8_t *hit;
    const char *found = NULL;
    if ((hit = memmem(buffer, got, "SEGA SEGASATURN ", 16)) != NULL && (size_t)(hit - buffer) + 0x60 <= got) {
        found = region_from_letters(hit + 0x40, 10);
        size_t n = 0;
        for (size_t i = 0; i < 16; i++) {
            uint8_t c = hit[0x50 + i];
            if (c > ' ' && c < 0x7F) peripherals[n++] = (char)c;
        }
        peripherals[n] = 0;
    } else if ((hit = memmem(buffer, got, "SEGADISCSYSTEM", 14)) != NULL && (size_t)(hit - buffer) + 0x200 <= got) {
        found = region_from_letters(hit + 0x1F0, 16);
    } else if (memmem(buffer, got, "Sony Computer Entertainment Amer", 32)) {
        found = "usa";
    } else if (memmem(buffer, got, "Sony Computer Entertainment Euro", 32)) {
        found = "europe";
    } else if (memmem(buffer, got, "Sony Computer Entertainment Inc", 31)) {
        found = "japan";
    }
    if (found) strcpy(region, found);
    free(buffer);
    return 0;
}

int disc_count(const char *path) {
    uint8_t header[24];
    FILE *f = fopen(path, "rb");
    size_t got = f ? fread(header, 1, sizeof(header), f) : 0;
    if (f) fclose(f);
    if (got != sizeof(header) || memcmp(header, "FC", 2) != 0 || memcmp(header + 5, "PKG", 3) != 0) return 1;
    uint32_t version = header[8] | header[9] << 8 | header[10] << 16 | (uint32_t)header[11] << 24;
    uint32_t count = header[20] | header[21] << 8 | header[22] << 16 | (uint32_t)header[23] << 24;
    return version == 2 && count >= 2 && count <= 8 ? (int)count : 1;
}
