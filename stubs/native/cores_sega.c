/*
 * fcnes_jni stand-in: NativeMegaDrive, NativeMega32X, NativeMegaCD, NativeSega8 and NativeSaturn.
 *
 * A stand-in for the emulator cores, not an emulator (see stub.h): each session keeps its
 * creation arguments and media, draws the test card, returns silence and saves/loads states that
 * round-trip exactly. Disc systems hold the discs of the package they were given.
 */
#include "stub.h"
#include "headers.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ================================================================== Mega Drive */

#define MD_SRAM 6
#define MD_EEPROM 7

FN(jint, NativeMegaDrive, nativePreferredRegion)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    return bytes_apply(env, content, md_region, 2);
}

FN(void, NativeMegaDrive, nativeValidateRom)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int error = rom ? md_check(rom, len, 0) : MD_SIZE;
    free(rom);
    if (error == MD_SIZE) throw_io(env, "Mega Drive ROM size is out of range or odd");
    else if (error == MD_HEADER) throw_io(env, "Mega Drive ROM has no SEGA cartridge header");
}

FN(jlong, NativeMegaDrive, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jint region, jint pad0, jint pad1,
                                         jint eepromType, jint eepromBoard, jint persistenceKind, jbyteArray persistence) {
    (void)cls; (void)eepromBoard;
    size_t len, plen;
    uint8_t *rom = bytes_copy(env, content, &len);
    int error = rom ? md_check(rom, len, 0) : MD_SIZE;
    int sram = error ? 0 : md_sram_bytes(rom, len);
    free(rom);
    if (error || region < 1 || region > 3 || pad0 < 1 || pad0 > 2 || pad1 < 1 || pad1 > 2) return 0;
    int kind = 0, bytes = 0;
    if (eepromType != 0) {
        bytes = md_eeprom_bytes(eepromType);
        if (!bytes) return 0;
        kind = MD_EEPROM;
    } else if (sram > 0) {
        kind = MD_SRAM;
        bytes = sram;
    }
    uint8_t *initial = bytes_copy(env, persistence, &plen);
    if (initial && persistenceKind != 0 && persistenceKind == kind && kind == MD_SRAM) bytes = (int)plen;
    core_t *core = core_new(SYS_MD);
    core_output(core, 320, region == 3 ? 240 : 224, 44100,
                region == 3 ? 53203424.0 / (313 * 3420.0) : 53693175.0 / (262 * 3420.0));
    core->stamp_mask = 0xFFF;
    if (kind) media_add(core, kind, 0, (size_t)bytes, initial && plen == (size_t)bytes && persistenceKind == kind ? initial : NULL,
                        kind == MD_EEPROM ? 0xFF : 0x00);
    free(initial);
    int caps[8] = {320, 480, 44100, 2, region, kind, bytes, (int)(core->fps * 1000.0 + 0.5)};
    core_caps(core, caps, 8);
    return core_register(core);
}

FN_PAIR_FRAME(NativeMegaDrive, SYS_MD)

FN(jbyteArray, NativeMegaDrive, nativeCopyPersistence)(JNIEnv *env, jclass cls, jlong handle, jint kind) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_MD, 0);
    return core ? media_bytes(env, media_first(core, kind), 1) : NULL;
}

FN_CAPABILITIES(NativeMegaDrive, SYS_MD)

FN(jboolean, NativeMegaDrive, nativeRestorePersistence)(JNIEnv *env, jclass cls, jlong handle, jint kind, jbyteArray data) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_MD, 0);
    return core ? media_restore(env, media_first(core, kind), data) : JNI_FALSE;
}

FN_SESSION(NativeMegaDrive, SYS_MD)

/* ================================================================== 32X */

FN(jlong, NativeMega32X, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray cartridge, jbyteArray master, jbyteArray slave,
                                       jbyteArray gside, jint region) {
    (void)cls; (void)master; (void)slave; (void)gside;
    size_t len;
    uint8_t *rom = bytes_copy(env, cartridge, &len);
    int error = rom ? md_check(rom, len, 1) : MD_SIZE;
    free(rom);
    if (error || region < 1 || region > 3) return 0;
    core_t *core = core_new(SYS_32X);
    core->width = 320;
    core->height = 224;
    core->sample_rate = 44100;
    core->args[0] = region;
    return core_register(core);
}

FN(void, NativeMega32X, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint lines, jint player0, jint player1,
                                        jint pad0Kind, jint pad1Kind, jintArray pixels, jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_32X, 0);
    if (!core) return;
    if (lines <= 0) lines = 262;
    core->fps = (lines >= 313 ? 53203424.0 : 53693175.0) / (lines * 3420.0);
    core->height = lines >= 313 ? 240 : 224;
    core->args[1] = pad0Kind;
    core->args[2] = pad1Kind;
    uint32_t in[2] = {(uint32_t)player0, (uint32_t)player1};
    wh_frame(env, core, in, 2, pixels, audio, result);
}

FN_SAMPLE_RATE(NativeMega32X, SYS_32X)
FN_SESSION(NativeMega32X, SYS_32X)

/* ================================================================== Mega CD */

#define MCD_BACKUP 1

FN(jlong, NativeMegaCD, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray bios, jint region, jstring discPath) {
    (void)cls;
    if (!bios || (*env)->GetArrayLength(env, bios) <= 0 || region < 1 || region > 3) return 0;
    core_t *core = core_new(SYS_MCD);
    char discRegion[16];
    if (!disc_open(core, env, discPath, discRegion)) {
        core_free(core);
        return 0;
    }
    core_output(core, 320, region == 3 ? 240 : 224, 44100,
                region == 3 ? 53203424.0 / (313 * 3420.0) : 53693175.0 / (262 * 3420.0));
    core->stamp_mask = 0xFFF;
    media_add(core, MCD_BACKUP, 0, 8192, NULL, 0);
    return core_register(core);
}

FN(jint, NativeMegaCD, nativeInspect)(JNIEnv *env, jclass cls, jstring discPath) {
    (void)cls;
    return disc_region_code(env, discPath, 1, 3, 2);
}

FN_DISCS(NativeMegaCD, SYS_MCD)

FN(void, NativeMegaCD, nativeOpenTray)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_MCD, 0);
    if (core) core->disc_index = -1;
}

FN(jboolean, NativeMegaCD, nativeCloseTray)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    (void)cls;
    return disc_insert(core_get(env, handle, SYS_MCD, 0), index);
}

FN(void, NativeMegaCD, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint lines, jint player0, jint player1,
                                       jintArray pixels, jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_MCD, 0);
    if (!core) return;
    if (lines > 0) core->fps = (lines >= 313 ? 53203424.0 : 53693175.0) / (lines * 3420.0);
    uint32_t in[2] = {(uint32_t)player0, (uint32_t)player1};
    wh_frame(env, core, in, 2, pixels, audio, result);
}

FN_MEDIUM_COPY(NativeMegaCD, nativeCopyBackupRam, SYS_MCD, MCD_BACKUP, 0)
FN_MEDIUM_RESTORE(NativeMegaCD, nativeRestoreBackupRam, SYS_MCD, MCD_BACKUP)
FN_SAMPLE_RATE(NativeMegaCD, SYS_MCD)
FN_SESSION(NativeMegaCD, SYS_MCD)

/* ================================================================== Master System / Game Gear */

#define SEGA8_RAM 1

FN(void, NativeSega8, nativeValidateRom)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int bad = !rom || len < 1024 || len > 4u * 1024 * 1024 ? 1 : sega8_blank(rom, len) ? 2 : 0;
    free(rom);
    if (bad == 1) throw_io(env, "Sega 8-bit ROM size is out of range");
    else if (bad == 2) throw_io(env, "Sega 8-bit ROM holds no program in its first 1 KiB");
}

FN(jint, NativeSega8, nativePreferredRegion)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    return bytes_apply(env, content, sega8_region, 2);
}

FN(jlong, NativeSega8, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jint system, jint model, jint region,
                                     jint mapper, jbyteArray persistence) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int bad = !rom || len < 1024 || len > 4u * 1024 * 1024;
    free(rom);
    if (bad || (system != 9 && system != 10) || model < 1536 || model > 1539 || region < 1 || region > 3 ||
        mapper < 0 || mapper > 3) return 0;
    int gameGear = system == 10;
    int bytes = mapper == 2 ? 65536 : 32768;
    core_t *core = core_new(SYS_SEGA8);
    core_output(core, gameGear ? 160 : 256, gameGear ? 144 : 192, 44100, region == 3 ? 49.7014 : 59.9228);
    core->stamp_mask = 0xFFFF;
    media_add_array(env, core, SEGA8_RAM, 0, (size_t)bytes, persistence, 0);
    int caps[10] = {core->width, core->height, 44100, 2, region, 13, bytes,
                    region == 3 ? 49701 : 59922, system, model};
    core_caps(core, caps, 10);
    return core_register(core);
}

FN_CAPABILITIES(NativeSega8, SYS_SEGA8)
FN_PAIR_FRAME(NativeSega8, SYS_SEGA8)
FN_PERSISTENCE(NativeSega8, SYS_SEGA8, SEGA8_RAM, 0)
FN_SESSION(NativeSega8, SYS_SEGA8)

/* ================================================================== Saturn */

#define SAT_BACKUP 1
#define SAT_CART 2

FN(jlong, NativeSaturn, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray bios, jstring discPath, jint areaCode, jint cart,
                                      jint cpuCache, jint drive, jint controller, jintArray clock) {
    (void)cls;
    if (!bios || (*env)->GetArrayLength(env, bios) <= 0) return 0;
    if (areaCode != 0x01 && areaCode != 0x04 && areaCode != 0x05 && areaCode != 0x0C) return 0;
    int fields[6] = {0};
    if (!clock || (*env)->GetArrayLength(env, clock) < 6) return 0;
    (*env)->GetIntArrayRegion(env, clock, 0, 6, (jint *)fields);
    if (fields[0] < 1994 || fields[0] > 2099 || fields[1] < 1 || fields[1] > 12 || fields[2] < 1 || fields[2] > 31 ||
        fields[3] < 0 || fields[3] > 23 || fields[4] < 0 || fields[4] > 59 || fields[5] < 0 || fields[5] > 59) return 0;
    core_t *core = core_new(SYS_SATURN);
    char region[16];
    if (!disc_open(core, env, discPath, region)) {
        core_free(core);
        return 0;
    }
    core_output(core, 320, 224, 44100, areaCode == 0x0C ? 49.92012779552716 : 59.82610573369783);
    core->stamp_mask = 0xFFFF;
    core->args[0] = areaCode;
    core->args[1] = cart;
    core->args[2] = cpuCache;
    core->args[3] = drive;
    core->args[4] = controller;
    media_add(core, SAT_BACKUP, 0, 32768, NULL, 0);
    if (cart == 1) media_add(core, SAT_CART, 0, 524288, NULL, 0);
    return core_register(core);
}

FN(jint, NativeSaturn, nativeAnalogPadMode)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_SATURN, 0);
    if (!core) return 0;
    /* As the front end reads a peripheral list: unknown, 3D pad (E) or analog (A) means analog. */
    return core->text[0] == 0 || strchr(core->text, 'E') || strchr(core->text, 'A') ? 1 : 0;
}

FN(jstring, NativeSaturn, nativePeripherals)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_SATURN, 0);
    return core ? string_new(env, core->text) : NULL;
}

FN_DISCS(NativeSaturn, SYS_SATURN)

FN(jboolean, NativeSaturn, nativeOpenTray)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    return disc_eject(core_get(env, handle, SYS_SATURN, 0));
}

FN(jboolean, NativeSaturn, nativeCloseTray)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    (void)cls;
    return disc_insert(core_get(env, handle, SYS_SATURN, 0), index);
}

FN(void, NativeSaturn, nativeSetController)(JNIEnv *env, jclass cls, jlong handle, jint device) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_SATURN, 0);
    if (core) core->args[4] = device;
}

FN(void, NativeSaturn, nativeSetPointer)(JNIEnv *env, jclass cls, jlong handle, jint port, jint dx, jint dy,
                                         jint aimX, jint aimY, jint buttons) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_SATURN, 0);
    if (!core || port < 0 || port > 1) return;
    core->extra[port * 3] += dx;
    core->extra[port * 3 + 1] += dy;
    core->extra[port * 3 + 2] = ((int64_t)(aimX & 0xFFFF) << 32) | ((int64_t)(aimY & 0xFFFF) << 16) | (buttons & 0xFFFF);
}

FN(void, NativeSaturn, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint pad1, jint pad2, jint analog1, jint analog2,
                                       jboolean holdReset, jintArray pixels, jshortArray audio, jintArray result) {
    (void)cls; (void)analog1; (void)analog2;
    core_t *core = core_get(env, handle, SYS_SATURN, 0);
    if (!core) return;
    int64_t before[2] = {0, 0};
    for (int i = 0; i < core->media_count && i < 2; i++) before[i] = core->media[i].writes;
    uint32_t in[2] = {(uint32_t)pad1, (uint32_t)pad2};
    if (holdReset) in[0] = in[1] = 0;
    int frames = frame_run(env, core, in, 2, pixels, audio);
    int writes = 0;
    for (int i = 0; i < core->media_count && i < 2; i++)
        if (core->media[i].writes != before[i]) writes |= core->media[i].kind == SAT_BACKUP ? 1 : 2;
    int values[9] = {core->width, core->height, frames, writes,
                     core->disc_index >= 0 ? 4 : 0, core->disc_index < 0 ? 1 : 0,
                     /* the program runs from work RAM, never from the BIOS ROM */ 0x06004000, 0, 0};
    set_result(env, result, values, 9);
}

FN_MEDIUM_COPY(NativeSaturn, nativeCopyBackupRam, SYS_SATURN, SAT_BACKUP, 0)
FN_MEDIUM_COPY(NativeSaturn, nativeCopyCartBackup, SYS_SATURN, SAT_CART, 0)
FN_MEDIUM_RESTORE(NativeSaturn, nativeRestoreBackupRam, SYS_SATURN, SAT_BACKUP)
FN_MEDIUM_RESTORE(NativeSaturn, nativeRestoreCartBackup, SYS_SATURN, SAT_CART)
FN_SESSION(NativeSaturn, SYS_SATURN)
