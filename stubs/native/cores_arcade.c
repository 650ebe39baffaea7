/*
 * fcnes_jni stand-in: NativeArcade (arcade and Neo Geo boards, playback audio calibration) and
 * NativePGM.
 *
 * A stand-in for the emulator cores, not an emulator (see stub.h). It has no driver catalogue, so
 * it resolves no declared driver ID; a session runs the same test card for every board it is
 * given (a well-formed driver ID [a-z0-9_]{1,64}, or none). Archives are checked by reading them
 * (libarchive); ROM sets are recognised from their member names and the archive name; BIOS sets from the
 * component names they must contain.
 */
#define _GNU_SOURCE
#include "stub.h"

#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NEOGEO_BACKUP 3
#define NEOGEO_CARD 4

static const char *base_name(const char *path) {
    const char *slash = strrchr(path, '/');
    return slash ? slash + 1 : path;
}

static int has_member(const mem_member_t *members, int count, const char *name) {
    for (int i = 0; i < count; i++)
        if (strcasecmp(base_name(members[i].name), name) == 0) return 1;
    return 0;
}

/* Neo Geo cartridge sets name their chips NNN-p1.p1, NNN-s1.s1, NNN-m1.m1, NNN-v1.v1, NNN-c1.c1. */
static int neogeo_set(const mem_member_t *members, int count) {
    int program = 0, fix = 0, sprite = 0;
    for (int i = 0; i < count; i++) {
        const char *name = base_name(members[i].name);
        const char *dash = strchr(name, '-');
        if (!dash || dash == name) continue;
        if (strncasecmp(dash + 1, "p1", 2) == 0 || strncasecmp(dash + 1, "ep1", 3) == 0) program = 1;
        else if (strncasecmp(dash + 1, "s1", 2) == 0) fix = 1;
        else if (strncasecmp(dash + 1, "c1", 2) == 0) sprite = 1;
    }
    return program && (fix || sprite);
}

/* The three fixed Neo Geo BIOS components, plus at least one system ROM. */
static int neogeo_bios_ok(const mem_member_t *members, int count) {
    return count >= 4 && has_member(members, count, "sfix.sfix") && has_member(members, count, "000-lo.lo") &&
           has_member(members, count, "sm1.sm1");
}

static void option_of(const char *member, char out[64]) {
    const char *name = base_name(member);
    size_t n = 0;
    for (const char *p = name; *p && *p != '.' && n < 63; p++) {
        char c = (char)tolower((unsigned char)*p);
        out[n++] = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? c : '-';
    }
    out[n] = 0;
}

static char *lower_copy(const char *text) {
    char *copy = strdup(text ? text : "");
    for (char *p = copy; p && *p; p++) *p = (char)tolower((unsigned char)*p);
    return copy;
}

/* Lists the archive held in a Java byte[] (see mem_archive_list). */
static int members_of(JNIEnv *env, jbyteArray content, mem_member_t **members) {
    size_t len;
    uint8_t *data = bytes_copy(env, content, &len);
    int count = mem_archive_list(data, len, members);
    free(data);
    return count;
}

/* ================================================================== arcade cores */

static core_t *arcade_core(int neogeo, int rotation, int family) {
    core_t *core = core_new(SYS_ARCADE);
    core_output(core, neogeo ? 320 : 384, 224, neogeo ? 44100 : 48000, neogeo ? 59.1856 : 59.6373);
    core->stamp_mask = 0x1FFFF;
    int mask = 0;
    if (neogeo) {
        media_add(core, NEOGEO_BACKUP, 0, 65536, NULL, 0);
        media_add(core, NEOGEO_CARD, 0, 2048, NULL, 0);
        mask = (1 << (NEOGEO_BACKUP - 1)) | (1 << (NEOGEO_CARD - 1));
    }
    int caps[10] = {core->width, core->height, core->sample_rate, 2, 0, neogeo ? 2 : 4, rotation, mask, 1000, family};
    if (rotation & 1) {
        caps[0] = core->height;
        caps[1] = core->width;
        core->width = caps[0];
        core->height = caps[1];
    }
    core_caps(core, caps, 10);
    return core;
}

FN(jlong, NativeArcade, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jbyteArray auxiliary, jstring driverID,
                                      jstring archiveSHA256, jbyteArray security, jstring neoGeoBiosOption, jint neoGeoSystemType) {
    (void)cls; (void)archiveSHA256; (void)security;
    size_t auxLen;
    mem_member_t *members = NULL;
    int count = members_of(env, content, &members);
    char *driver = string_utf8(env, driverID);
    int neogeo = count > 0 && neogeo_set(members, count);
    mem_list_free(members, count);
    if (count <= 0 || (driver && !name_is_driver(driver))) {
        free(driver);
        return 0;
    }
    uint8_t *aux = bytes_copy(env, auxiliary, &auxLen);
    if (aux) {
        /* A BIOS handed over makes this a Neo Geo board; it must be a complete BIOS set. */
        mem_member_t *bios = NULL;
        int biosCount = mem_archive_list(aux, auxLen, &bios);
        int ok = biosCount > 0 && neogeo_bios_ok(bios, biosCount);
        char *option = string_utf8(env, neoGeoBiosOption);
        if (ok && option && *option) {
            ok = 0;
            for (int i = 0; i < biosCount; i++) {
                char name[64];
                option_of(bios[i].name, name);
                if (strcmp(name, option) == 0) ok = 1;
            }
        }
        free(option);
        mem_list_free(bios, biosCount);
        free(aux);
        if (!ok) {
            free(driver);
            return 0;
        }
        neogeo = 1;
    }
    core_t *core = arcade_core(neogeo, 0, 0);
    snprintf(core->text, sizeof(core->text), "%s", driver ? driver : neogeo ? "@neogeo" : "");
    core->args[0] = neoGeoSystemType;
    free(driver);
    return core_register(core);
}

FN(jlong, NativeArcade, nativeCreateRuntime)(JNIEnv *env, jclass cls, jbyteArray content, jbyteArray security, jstring driverID,
                                             jstring title, jstring parentDriverID, jstring archiveSHA256, jlong archiveBytes,
                                             jint hardware, jint flags, jint inputLayout, jint rotation, jobjectArray romNames,
                                             jlongArray romBytes, jintArray romCRCs, jintArray romRegions, jintArray romFlags,
                                             jintArray romOffsets, jstring boardID, jstring mapperID, jintArray boardValues,
                                             jintArray gfxRanges) {
    (void)cls; (void)security; (void)title; (void)parentDriverID; (void)archiveSHA256; (void)flags; (void)inputLayout;
    (void)romRegions; (void)romFlags; (void)romOffsets; (void)boardID; (void)mapperID; (void)boardValues; (void)gfxRanges;
    char *driver = string_utf8(env, driverID);
    int driverOk = driver && name_is_driver(driver);
    jsize roms = romNames ? (*env)->GetArrayLength(env, romNames) : 0;
    if (!driverOk || roms <= 0 || !romBytes || !romCRCs || (*env)->GetArrayLength(env, romBytes) != roms ||
        (*env)->GetArrayLength(env, romCRCs) != roms || rotation < 0 || rotation > 3) {
        free(driver);
        return 0;
    }
    size_t len;
    uint8_t *data = bytes_copy(env, content, &len);
    if (!data || (archiveBytes > 0 && (jlong)len != archiveBytes)) {
        free(data);
        free(driver);
        return 0;
    }
    mem_member_t *members = NULL;
    int count = mem_archive_list(data, len, &members);
    free(data);
    jlong *bytes = calloc((size_t)roms, sizeof(jlong));
    jint *crcs = calloc((size_t)roms, sizeof(jint));
    (*env)->GetLongArrayRegion(env, romBytes, 0, roms, bytes);
    (*env)->GetIntArrayRegion(env, romCRCs, 0, roms, crcs);
    /* Every ROM the descriptor lists must be in the archive with its size and CRC-32. */
    int ok = count > 0;
    for (jsize i = 0; ok && i < roms; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, romNames, i);
        char *name = string_utf8(env, s);
        (*env)->DeleteLocalRef(env, s);
        int found = 0;
        for (int k = 0; name && k < count; k++)
            if (strcasecmp(base_name(members[k].name), base_name(name)) == 0 && members[k].size == bytes[i] &&
                members[k].crc == (uint32_t)crcs[i]) found = 1;
        free(name);
        ok = found;
    }
    free(bytes);
    free(crcs);
    mem_list_free(members, count);
    if (!ok) {
        free(driver);
        return 0;
    }
    core_t *core = arcade_core(0, rotation, hardware);
    snprintf(core->text, sizeof(core->text), "%s", driver);
    free(driver);
    return core_register(core);
}

FN(jobjectArray, NativeArcade, nativeValidationCatalog)(JNIEnv *env, jclass cls) {
    (void)cls;
    /* The stand-in carries no driver catalogue. */
    return strings_new(env, NULL, 0);
}

FN(void, NativeArcade, nativeValidateArchive)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    mem_member_t *members = NULL;
    int count = members_of(env, content, &members);
    mem_list_free(members, count);
    if (count <= 0) throw_io(env, "not a readable ZIP or 7z ROM set with at least one file");
}

FN(void, NativeArcade, nativeValidateNeoGeoBios)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    mem_member_t *members = NULL;
    int count = members_of(env, content, &members);
    int ok = count > 0 && neogeo_bios_ok(members, count);
    mem_list_free(members, count);
    if (!ok) throw_io(env, "Neo Geo BIOS set needs sfix.sfix, 000-lo.lo, sm1.sm1 and a system ROM");
}

FN(void, NativeArcade, nativeValidateNeoGeoBiosOption)(JNIEnv *env, jclass cls, jbyteArray content, jstring option) {
    (void)cls;
    mem_member_t *members = NULL;
    int count = members_of(env, content, &members);
    char *wanted = string_utf8(env, option);
    int ok = count > 0 && neogeo_bios_ok(members, count);
    int named = 0;
    for (int i = 0; ok && wanted && i < count; i++) {
        char name[64];
        option_of(members[i].name, name);
        if (strcmp(name, wanted) == 0) named = 1;
    }
    mem_list_free(members, count);
    if (!ok) throw_io(env, "Neo Geo BIOS set needs sfix.sfix, 000-lo.lo, sm1.sm1 and a system ROM");
    else if (!named) throw_io(env, "Neo Geo BIOS set has no system ROM for option %s", wanted ? wanted : "");
    free(wanted);
}

FN(void, NativeArcade, nativeValidateCps2Key)(JNIEnv *env, jclass cls, jstring driverID, jbyteArray key) {
    (void)cls;
    char *driver = string_utf8(env, driverID);
    int ok = driver && name_is_driver(driver) && key && (*env)->GetArrayLength(env, key) == 20;
    free(driver);
    if (!ok) throw_io(env, "CPS2 key must be 20 bytes for a valid driver");
}

FN(jint, NativeArcade, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jintArray playerInputs, jintArray pixels,
                                       jshortArray audio) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    if (!core) return 0;
    uint32_t in[8] = {0};
    int count = int_array(env, playerInputs, in, 6);
    return frame_run(env, core, in, count, pixels, audio);
}

FN(jdouble, NativeArcade, nativeFrameRate)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    return core ? core->fps : 0.0;
}

FN(jlong, NativeArcade, nativePlaybackProtectedFrames)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    (void)core;
    return 0;
}

FN_SESSION(NativeArcade, SYS_ARCADE)

FN(jint, NativeArcade, nativeControlProfile)(JNIEnv *env, jclass cls, jstring driverID) {
    (void)env; (void)cls; (void)driverID;
    /* Standard joystick and buttons for every board. */
    return 0;
}

FN(jstring, NativeArcade, nativeManufacturer)(JNIEnv *env, jclass cls, jstring driverID) {
    (void)cls; (void)driverID;
    return string_new(env, "");
}

FN(jintArray, NativeArcade, nativeDialRate)(JNIEnv *env, jclass cls, jstring driverID) {
    (void)cls; (void)driverID;
    return new_ints(env, NULL, 0);
}

FN(jstring, NativeArcade, nativeIdentifyArchive)(JNIEnv *env, jclass cls, jbyteArray content, jstring fileNameStem,
                                                 jstring preferredDriver) {
    (void)cls;
    mem_member_t *members = NULL;
    int count = members_of(env, content, &members);
    int neogeo = count > 0 && neogeo_set(members, count);
    mem_list_free(members, count);
    if (count <= 0) return NULL;
    if (neogeo) return string_new(env, "@neogeo");
    char *preferred = string_utf8(env, preferredDriver);
    char *stem = string_utf8(env, fileNameStem);
    char *lowered = lower_copy(stem);
    jstring result = NULL;
    if (preferred && name_is_driver(preferred)) result = string_new(env, preferred);
    else if (lowered && name_is_driver(lowered)) result = string_new(env, lowered);
    free(preferred);
    free(stem);
    free(lowered);
    return result;
}

FN(jstring, NativeArcade, nativeResolveDriverID)(JNIEnv *env, jclass cls, jstring driverID, jstring archiveSHA256) {
    (void)env; (void)cls; (void)driverID; (void)archiveSHA256;
    /* Without a driver catalogue no declared driver resolves: a declared board runs only when its
     * runtime descriptor says so, and an imported archive runs as identified from its content. */
    return NULL;
}

FN(jfloat, NativeArcade, nativePlaybackProfileGainDB)(JNIEnv *env, jclass cls, jstring driverID) {
    (void)env; (void)cls; (void)driverID;
    /* No per-board loudness profile: 0 dB leaves calibration off. */
    return 0.0f;
}

FN(jlong, NativeArcade, nativeCreatePlaybackAudio)(JNIEnv *env, jclass cls, jint sampleRate, jfloat gainDB) {
    (void)env; (void)cls;
    if (sampleRate <= 0 || !isfinite(gainDB)) return 0;
    core_t *core = core_new(SYS_ARCADE_AUDIO);
    core->sample_rate = sampleRate;
    core->gain_db = gainDB;
    return core_register(core);
}

FN(jboolean, NativeArcade, nativeConfigurePlaybackAudio)(JNIEnv *env, jclass cls, jlong handle, jfloat gainDB) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE_AUDIO, 0);
    if (!core || !isfinite(gainDB)) return JNI_FALSE;
    core->gain_db = gainDB;
    return JNI_TRUE;
}

FN(void, NativeArcade, nativeProcessPlaybackAudio)(JNIEnv *env, jclass cls, jlong handle, jshortArray audio, jint frames) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE_AUDIO, 0);
    if (!core || !audio || frames <= 0) return;
    jsize n = (*env)->GetArrayLength(env, audio);
    if ((jlong)frames * 2 < n) n = frames * 2;
    double gain = pow(10.0, core->gain_db / 20.0);
    jshort *samples = (*env)->GetPrimitiveArrayCritical(env, audio, NULL);
    if (!samples) return;
    for (jsize i = 0; i < n; i++) {
        double v = samples[i] * gain;
        samples[i] = (jshort)(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, audio, samples, 0);
}

FN(void, NativeArcade, nativeDestroyPlaybackAudio)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    if (handle != 0) core_destroy(handle);
}

FN(jbyteArray, NativeArcade, nativeCopyPersistence)(JNIEnv *env, jclass cls, jlong handle, jint kind, jint index) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    return core ? media_bytes(env, media_find(core, kind, index), 1) : NULL;
}

FN(jboolean, NativeArcade, nativeRestorePersistence)(JNIEnv *env, jclass cls, jlong handle, jint kind, jint index, jbyteArray data) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    return media_restore(env, core ? media_find(core, kind, index) : NULL, data);
}

FN_CAPABILITIES(NativeArcade, SYS_ARCADE)

static void dial(JNIEnv *env, jlong handle, int slot, jint p1, jint p2) {
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    if (!core) return;
    core->extra[slot] += p1;
    core->extra[slot + 1] += p2;
}

FN(void, NativeArcade, nativeStepSystemCDial)(JNIEnv *env, jclass cls, jlong handle, jint p1, jint p2) {
    (void)cls;
    dial(env, handle, 0, p1, p2);
}

FN(void, NativeArcade, nativeStepTaitoF2Dial)(JNIEnv *env, jclass cls, jlong handle, jint p1, jint p2) {
    (void)cls;
    dial(env, handle, 0, p1, p2);
}

FN(void, NativeArcade, nativeStepCPS1Dial)(JNIEnv *env, jclass cls, jlong handle, jint p1, jint p2) {
    (void)cls;
    dial(env, handle, 0, p1, p2);
}

FN(void, NativeArcade, nativeSetLightGunControl)(JNIEnv *env, jclass cls, jlong handle, jint player, jfloat axisX, jfloat axisY) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    if (!core || player < 0 || player > 1) return;
    core->extra[2 + player * 2] = (int64_t)(axisX * 65536.0f);
    core->extra[3 + player * 2] = (int64_t)(axisY * 65536.0f);
}

FN(void, NativeArcade, nativeSetGXRacing)(JNIEnv *env, jclass cls, jlong handle, jint steering, jint accelerator, jint brake,
                                          jint digital) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    if (!core) return;
    core->extra[6] = ((int64_t)(steering & 0xFFFF) << 48) | ((int64_t)(accelerator & 0xFFFF) << 32) |
                     ((int64_t)(brake & 0xFFFF) << 16) | (digital & 0xFFFF);
}

FN(void, NativeArcade, nativeSetMahjongKeys)(JNIEnv *env, jclass cls, jlong handle, jint keys) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    if (core) core->extra[7] = keys;
}

FN(jint, NativeArcade, nativeMahjongKeys)(JNIEnv *env, jclass cls, jstring driverID) {
    (void)env; (void)cls; (void)driverID;
    return 0;
}

FN(void, NativeArcade, nativeSetOutRunAnalog)(JNIEnv *env, jclass cls, jlong handle, jint steering, jint accelerator, jint brake) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    if (!core) return;
    core->extra[6] = ((int64_t)(steering & 0xFFFF) << 32) | ((int64_t)(accelerator & 0xFFFF) << 16) | (brake & 0xFFFF);
}

FN(void, NativeArcade, nativeSetAceAttackerAnalog)(JNIEnv *env, jclass cls, jlong handle, jintArray values) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_ARCADE, 0);
    if (!core || !values) return;
    jsize n = (*env)->GetArrayLength(env, values);
    jint copy[4] = {0};
    (*env)->GetIntArrayRegion(env, values, 0, n < 4 ? n : 4, copy);
    for (int i = 0; i < 4; i++) core->extra[2 + i] = copy[i];
}

/* ================================================================== PGM */

/* The PGM boards whose protection the core wires up (the front end lists the same set). */
static const char *const PGM_DRIVERS[] = {
    "orlegend", "drgw2", "killbld", "olds", "kovsh", "martmast", "ddp2", "killbldp", "dmnfrnt", NULL
};

static int pgm_driver(const char *name) {
    for (int i = 0; name && PGM_DRIVERS[i]; i++) if (strcmp(PGM_DRIVERS[i], name) == 0) return 1;
    return 0;
}

static int pgm_bios_ok(const char *path) {
    mem_member_t *members = NULL;
    int count = file_archive_list(path, &members);
    int ok = count > 0 && has_member(members, count, "pgm_t01s.rom") && has_member(members, count, "pgm_m01s.rom") &&
             (has_member(members, count, "pgm_p01s.u20") || has_member(members, count, "pgm_p02s.u20"));
    mem_list_free(members, count);
    return ok;
}

FN(jstring, NativePGM, identifyGame)(JNIEnv *env, jclass cls, jstring path) {
    (void)cls;
    char *p = string_utf8(env, path);
    mem_member_t *members = NULL;
    int count = p ? file_archive_list(p, &members) : -1;
    char found[64] = "";
    if (count > 0) {
        /* The set is named by its archive, or by a member folder or file stem. */
        char *stem = lower_copy(base_name(p));
        char *dot = strchr(stem, '.');
        if (dot) *dot = 0;
        if (pgm_driver(stem)) snprintf(found, sizeof(found), "%s", stem);
        free(stem);
        for (int i = 0; !found[0] && i < count; i++) {
            char *name = lower_copy(members[i].name);
            char *cut = strchr(name, '/');
            if (!cut) cut = strchr(name, '.');
            if (cut) *cut = 0;
            if (pgm_driver(name)) snprintf(found, sizeof(found), "%s", name);
            free(name);
        }
    }
    mem_list_free(members, count);
    free(p);
    return found[0] ? string_new(env, found) : NULL;
}

FN(void, NativePGM, validateBIOS)(JNIEnv *env, jclass cls, jstring path) {
    (void)cls;
    char *p = string_utf8(env, path);
    int ok = p && pgm_bios_ok(p);
    free(p);
    if (!ok) throw_io(env, "PGM BIOS set needs pgm_t01s.rom, pgm_m01s.rom and pgm_p01s.u20 or pgm_p02s.u20");
}

FN(jint, NativePGM, displayRotation)(JNIEnv *env, jclass cls, jstring driver) {
    (void)cls;
    char *name = string_utf8(env, driver);
    int known = pgm_driver(name);
    free(name);
    if (!known) throw_arg(env, "unknown PGM driver");
    return 0;
}

static int bcd_ok(uint8_t value, int max) {
    int hi = value >> 4, lo = value & 15;
    return hi <= 9 && lo <= 9 && hi * 10 + lo <= max;
}

FN(jlong, NativePGM, create)(JNIEnv *env, jclass cls, jstring game, jstring bios, jstring driver, jbyteArray calendar, jint region) {
    (void)cls;
    char *gamePath = string_utf8(env, game), *biosPath = string_utf8(env, bios), *name = string_utf8(env, driver);
    size_t len;
    uint8_t *clock = bytes_copy(env, calendar, &len);
    mem_member_t *members = NULL;
    int count = gamePath ? file_archive_list(gamePath, &members) : -1;
    mem_list_free(members, count);
    /* Calendar, as the launcher packs it: second, minute, hour, day, month, year % 100, weekday
     * (1-7) and day % 7 + 1, one BCD byte each. */
    int ok = count > 0 && biosPath && pgm_bios_ok(biosPath) && pgm_driver(name) && clock && len == 8 && region >= 0 &&
             region <= 4 && bcd_ok(clock[0], 59) && bcd_ok(clock[1], 59) && bcd_ok(clock[2], 23) && bcd_ok(clock[3], 31) &&
             bcd_ok(clock[4], 12) && bcd_ok(clock[5], 99) && bcd_ok(clock[6], 7) && bcd_ok(clock[7], 7);
    free(gamePath);
    free(biosPath);
    free(clock);
    if (!ok) {
        free(name);
        return 0;
    }
    core_t *core = core_new(SYS_PGM);
    core_output(core, 448, 224, 48000, 1e9 / 16896000.0);
    core->channels = 1;
    core->args[0] = region;
    snprintf(core->text, sizeof(core->text), "%s", name);
    free(name);
    return core_register(core);
}

FN_DESTROY(NativePGM, destroy)

FN(jint, NativePGM, run)(JNIEnv *env, jclass cls, jlong handle, jintArray players, jint service, jint dip, jintArray pixels,
                         jfloatArray audio, jlongArray timings) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PGM, 0);
    if (!core) return 0;
    uint32_t in[8] = {0};
    int_array(env, players, in, 4);
    in[4] = (uint32_t)service;
    core->args[1] = dip;
    core_step(core, in, 5);
    card_to_intarray(env, core, pixels, core->width, core->height);
    int samples = audio_frames(core);
    if (samples > 2048) samples = 2048;
    samples = silence_floats(env, audio, samples);
    if (timings) {
        jsize n = (*env)->GetArrayLength(env, timings);
        jlong zeros[3] = {0, 0, 0};
        (*env)->SetLongArrayRegion(env, timings, 0, n < 3 ? n : 3, zeros);
    }
    return samples;
}

FN_STATES(NativePGM, saveState, loadState, SYS_PGM, 0)
