/*
 * fcnes_jni stand-in: NativePCE, NativePlayStation, NativeNeoGeoPocket, NativeWonderSwan,
 * NativeAtari2600, NativeAtari5200 and NativeAtari7800.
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

/* ================================================================== PC Engine */

#define PCE_BACKUP 1

FN(jlong, NativePCE, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jint region, jstring discPath) {
    (void)cls;
    if (region != 0 && region != 1) return 0;
    core_t *core = core_new(SYS_PCE);
    if (discPath) {
        /* PC Engine CD: content is the System Card, the disc comes from the package. */
        char discRegion[16];
        if (!content || (*env)->GetArrayLength(env, content) <= 0 || !disc_open(core, env, discPath, discRegion)) {
            core_free(core);
            return 0;
        }
    } else {
        size_t len, skip;
        uint8_t *rom = bytes_copy(env, content, &len);
        int cardRegion;
        const char *board;
        int error = rom ? pce_check(rom, len, &cardRegion, &board, &skip) : PCE_SIZE;
        free(rom);
        if (error) {
            core_free(core);
            return 0;
        }
    }
    core_output(core, 256, 242, 44100, 59.82610342762434);
    core->stamp_mask = 0xFF;
    media_add(core, PCE_BACKUP, 0, 2048, NULL, 0);
    return core_register(core);
}

FN(jboolean, NativePCE, nativeIsDisc)(JNIEnv *env, jclass cls, jstring path) {
    (void)cls;
    char *p = string_utf8(env, path);
    char region[16], peripherals[17];
    const char *system = p ? disc_system_for(p) : NULL;
    int disc = system && strcmp(system, "pcEngineCD") == 0 && disc_probe(p, region, peripherals) == 0;
    free(p);
    return disc ? JNI_TRUE : JNI_FALSE;
}

FN_MEDIUM_COPY(NativePCE, nativeCopyBackupRam, SYS_PCE, PCE_BACKUP, 0)
FN_MEDIUM_RESTORE(NativePCE, nativeRestoreBackupRam, SYS_PCE, PCE_BACKUP)
FN_MEDIUM_WRITTEN(NativePCE, nativeBackupRamWritten, SYS_PCE, PCE_BACKUP)

FN(void, NativePCE, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint input, jintArray pixels,
                                    jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PCE, 0);
    if (!core) return;
    uint32_t in = (uint32_t)input;
    wh_frame(env, core, &in, 1, pixels, audio, result);
}

FN_SESSION(NativePCE, SYS_PCE)

/* ================================================================== PlayStation */

#define PS1_CARD 1
#define PS1_CARD_BYTES 131072

FN(jlong, NativePlayStation, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray bios, jstring discPath, jbyteArray card,
                                           jint analogPorts) {
    (void)cls;
    if (!bios || (*env)->GetArrayLength(env, bios) <= 0) return 0;
    core_t *core = core_new(SYS_PS1);
    char region[16];
    if (!disc_open(core, env, discPath, region)) {
        core_free(core);
        return 0;
    }
    int pal = strcmp(region, "europe") == 0;
    core_output(core, 320, pal ? 256 : 240, 44100, pal ? 49.76 : 59.826);
    core->args[0] = analogPorts;
    media_add_array(env, core, PS1_CARD, 0, PS1_CARD_BYTES, card, 0);
    media_add(core, PS1_CARD, 1, PS1_CARD_BYTES, NULL, 0);
    return core_register(core);
}

FN(jint, NativePlayStation, nativeInspect)(JNIEnv *env, jclass cls, jstring discPath) {
    (void)cls;
    return disc_region_code(env, discPath, 2, 3, 1);
}

FN_DISCS(NativePlayStation, SYS_PS1)

FN(jboolean, NativePlayStation, nativeOpenLid)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    return disc_eject(core_get(env, handle, SYS_PS1, 0));
}

FN(jboolean, NativePlayStation, nativeCloseLid)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    (void)cls;
    return disc_insert(core_get(env, handle, SYS_PS1, 0), index);
}

FN(jboolean, NativePlayStation, nativeBootWithoutOpening)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core && core->disc_index >= 0 ? JNI_TRUE : JNI_FALSE;
}

FN_MEDIUM_COPY(NativePlayStation, nativeCopyMemoryCard, SYS_PS1, PS1_CARD, 0)

FN(jbyteArray, NativePlayStation, nativeCopyMemoryCardForSlot)(JNIEnv *env, jclass cls, jlong handle, jint slot) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core ? media_bytes(env, media_find(core, PS1_CARD, slot), 0) : NULL;
}

FN_MEDIUM_RESTORE(NativePlayStation, nativeRestoreMemoryCard, SYS_PS1, PS1_CARD)

FN(jboolean, NativePlayStation, nativeRestoreMemoryCardForSlot)(JNIEnv *env, jclass cls, jlong handle, jint slot, jbyteArray card) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core ? media_restore(env, media_find(core, PS1_CARD, slot), card) : JNI_FALSE;
}

FN(jlong, NativePlayStation, nativeMemoryCardWriteCount)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    media_t *m = core ? media_find(core, PS1_CARD, 0) : NULL;
    return m ? m->writes : 0;
}

FN(jlong, NativePlayStation, nativeMemoryCardWriteCountForSlot)(JNIEnv *env, jclass cls, jlong handle, jint slot) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    media_t *m = core ? media_find(core, PS1_CARD, slot) : NULL;
    return m ? m->writes : 0;
}

FN_MEDIUM_WRITTEN(NativePlayStation, nativeMemoryCardWritten, SYS_PS1, PS1_CARD)

FN(jboolean, NativePlayStation, nativeSetMemoryCardPresent)(JNIEnv *env, jclass cls, jlong handle, jint slot, jboolean present) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    media_t *m = core ? media_find(core, PS1_CARD, slot) : NULL;
    if (!m) return JNI_FALSE;
    m->present = present ? 1 : 0;
    return JNI_TRUE;
}

FN(void, NativePlayStation, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint port1, jint port2, jint sticks1,
                                            jint sticks2, jintArray pixels, jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    if (!core) return;
    uint32_t in[2] = {(uint32_t)port1 & 0xFFFF, (uint32_t)port2 & 0xFFFF};
    core->extra[0] = sticks1;
    core->extra[1] = sticks2;
    int frames = frame_run(env, core, in, 2, pixels, audio);
    int values[5] = {core->width, core->height, frames, core->args[0], (int)(33868800.0 / core->fps + 0.5)};
    set_result(env, result, values, 5);
}

FN_SESSION(NativePlayStation, SYS_PS1)

/* ================================================================== Neo Geo Pocket */

#define NGP_FLASH 1

FN(jlong, NativeNeoGeoPocket, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jbyteArray bios, jbyteArray nvram,
                                            jboolean color) {
    (void)cls; (void)nvram;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int romColor = 0;
    int error = rom ? ngp_check(rom, len, &romColor) : NGP_SIZE;
    free(rom);
    if (error || !bios || (*env)->GetArrayLength(env, bios) <= 0) return 0;
    core_t *core = core_new(SYS_NGP);
    core_output(core, 160, 152, 44100, 60.25301559282142);
    core->stamp_mask = 0x7F;
    core->args[0] = color ? 1 : 0;
    /* The cartridge is flash memory: the game's saves are the flash image itself. */
    media_add(core, NGP_FLASH, 0, len, NULL, 0xFF);
    int caps[4] = {160, 152, 44100, (int)len};
    core_caps(core, caps, 4);
    return core_register(core);
}

FN_CAPABILITIES(NativeNeoGeoPocket, SYS_NGP)
FN_PERSISTENCE(NativeNeoGeoPocket, SYS_NGP, NGP_FLASH, 0)
FN_HANDHELD_FRAME(NativeNeoGeoPocket, SYS_NGP)
FN_SESSION(NativeNeoGeoPocket, SYS_NGP)

/* ================================================================== WonderSwan */

#define WS_SAVE 1

FN(void, NativeWonderSwan, nativeValidateRom)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int colorFlag, save, battery;
    int error = rom ? ws_footer(rom, len, &colorFlag, &save, &battery) : WS_SIZE;
    free(rom);
    if (error == WS_SIZE) throw_io(env, "WonderSwan ROM must be a power of two of at least 64 KiB");
    else if (error == WS_BLANK) throw_io(env, "WonderSwan ROM footer is blank");
    else if (error == WS_SAVE_TYPE) throw_io(env, "WonderSwan ROM footer save type is invalid");
}

FN(jlong, NativeWonderSwan, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int colorFlag, save, battery = 0;
    int error = rom ? ws_footer(rom, len, &colorFlag, &save, &battery) : WS_SIZE;
    free(rom);
    if (error) return 0;
    core_t *core = core_new(SYS_WS);
    core_output(core, 224, 144, 48000, 3072000.0 / 40704.0);
    if (battery > 0) media_add(core, WS_SAVE, 0, (size_t)battery, NULL, save >= 16 ? 0xFF : 0x00);
    int caps[4] = {224, 144, 48000, battery};
    core_caps(core, caps, 4);
    return core_register(core);
}

FN_CAPABILITIES(NativeWonderSwan, SYS_WS)
FN_HANDHELD_FRAME(NativeWonderSwan, SYS_WS)
FN_PERSISTENCE(NativeWonderSwan, SYS_WS, WS_SAVE, 1)
FN_SESSION(NativeWonderSwan, SYS_WS)

/* ================================================================== Atari 2600 */

FN(jlong, NativeAtari2600, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray rom, jint board, jint standard) {
    (void)cls;
    jsize len = rom ? (*env)->GetArrayLength(env, rom) : 0;
    if (len <= 0 || len > 512 * 1024 || board < 0x1001 || board > 0x100D || standard < 1 || standard > 3) return 0;
    core_t *core = core_new(SYS_A2600);
    core_output(core, 160, standard == 1 ? 210 : 250, standard == 1 ? 31400 : standard == 2 ? 31113 : 31250,
                standard == 1 ? 59.92274340431231 : standard == 2 ? 49.86074561403509 : 50.080128205128204);
    core->args[0] = board;
    core->args[1] = standard;
    return core_register(core);
}

FN(void, NativeAtari2600, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jintArray inputs, jintArray paddles,
                                          jint paddleMask, jintArray pixels, jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A2600, 0);
    if (!core) return;
    uint32_t in[8] = {0};
    int count = int_array(env, inputs, in, 8);
    uint32_t pads[4] = {0};
    int_array(env, paddles, pads, 4);
    for (int i = 0; i < 4; i++) core->extra[i] = pads[i];
    core->extra[4] = paddleMask;
    wh_frame(env, core, in, count, pixels, audio, result);
}

FN_SESSION(NativeAtari2600, SYS_A2600)

/* ================================================================== Atari 5200 */

FN(jlong, NativeAtari5200, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray rom, jbyteArray bios, jint board) {
    (void)cls;
    jsize len = rom ? (*env)->GetArrayLength(env, rom) : 0;
    jsize biosLen = bios ? (*env)->GetArrayLength(env, bios) : 0;
    if (len <= 0 || len > 512 * 1024 || biosLen <= 0 || board < 0x2001 || board > 0x200B) return 0;
    core_t *core = core_new(SYS_A5200);
    core_output(core, 384, 240, 63920, 59.92);
    core->args[0] = board;
    return core_register(core);
}

FN(void, NativeAtari5200, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jbyteArray pots, jintArray buttons,
                                          jintArray pixels, jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A5200, 0);
    if (!core) return;
    uint32_t in[8] = {0};
    int count = int_array(env, buttons, in, 8);
    if (pots) {
        jsize n = (*env)->GetArrayLength(env, pots);
        jbyte values[8] = {0};
        (*env)->GetByteArrayRegion(env, pots, 0, n < 8 ? n : 8, values);
        for (int i = 0; i < 8; i++) core->extra[i] = (uint8_t)values[i];
    }
    wh_frame(env, core, in, count, pixels, audio, result);
}

FN_SESSION(NativeAtari5200, SYS_A5200)

/* ================================================================== Atari 7800 */

#define A78_HSC 1
#define A78_HSC_BYTES 2048

FN(jlong, NativeAtari7800, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray rom, jbyteArray bios, jint board, jint standard,
                                         jint pokeyConfiguration, jbyteArray highScoreROM, jbyteArray initialPersistent) {
    (void)cls; (void)bios;
    jsize len = rom ? (*env)->GetArrayLength(env, rom) : 0;
    if (len <= 0 || len > 4 * 1024 * 1024 || board < 0x3001 || board > 0x3008 || (standard != 0 && standard != 1) ||
        pokeyConfiguration < 0 || pokeyConfiguration > 5) return 0;
    core_t *core = core_new(SYS_A7800);
    core_output(core, 320, standard == 1 ? 260 : 223, standard == 1 ? 31113 : 31399,
                standard == 1 ? 49.920395209075174 : 59.957873402455576);
    core->stamp_mask = 0xFF;
    core->args[0] = board;
    core->args[1] = standard;
    core->args[2] = pokeyConfiguration;
    if (highScoreROM && (*env)->GetArrayLength(env, highScoreROM) > 0)
        media_add_array(env, core, A78_HSC, 0, A78_HSC_BYTES, initialPersistent, 0);
    return core_register(core);
}

FN(void, NativeAtari7800, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jintArray inputs, jintArray pixels,
                                          jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A7800, 0);
    if (!core) return;
    uint32_t in[8] = {0};
    int count = int_array(env, inputs, in, 8);
    wh_frame(env, core, in, count, pixels, audio, result);
}

FN_MEDIUM_COPY(NativeAtari7800, nativeCopyPersistent, SYS_A7800, A78_HSC, 1)
FN_MEDIUM_WRITTEN(NativeAtari7800, nativePersistentWritten, SYS_A7800, A78_HSC)
FN_MEDIUM_RESTORE(NativeAtari7800, nativeRestorePersistent, SYS_A7800, A78_HSC)

FN(jbyteArray, NativeAtari7800, nativePersistentFromState)(JNIEnv *env, jclass cls, jbyteArray state) {
    (void)cls;
    size_t len, outlen;
    uint8_t *s = bytes_copy(env, state, &len), *out = NULL;
    int found = s ? state_parse_media(s, len, SYS_A7800, A78_HSC, &out, &outlen) : -1;
    free(s);
    if (found != 1) return NULL;
    jbyteArray result = bytes_new(env, out, outlen);
    free(out);
    return result;
}

FN_SESSION(NativeAtari7800, SYS_A7800)
