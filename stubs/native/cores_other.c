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

static media_t *first_kind(core_t *core, int kind) {
    for (int i = 0; i < core->media_count; i++) if (core->media[i].kind == kind) return &core->media[i];
    return NULL;
}

static jbyteArray copy_kind(JNIEnv *env, core_t *core, int kind, int port) {
    media_t *m = media_find(core, kind, port);
    return m ? bytes_new(env, m->data, m->len) : NULL;
}

static jboolean restore_kind(JNIEnv *env, core_t *core, int kind, int port, jbyteArray data) {
    media_t *m = media_find(core, kind, port);
    if (!m || !data || (size_t)(*env)->GetArrayLength(env, data) != m->len) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, (jsize)m->len, (jbyte *)m->data);
    return JNI_TRUE;
}

static int open_disc(core_t *core, JNIEnv *env, jstring discPath, char region[16]) {
    char *path = string_utf8(env, discPath);
    char peripherals[17];
    int ok = path && disc_probe(path, region, peripherals) == 0;
    int count = ok ? disc_count(path) : 0;
    free(path);
    if (ok) {
        core->disc_count = count;
        core->disc_index = 0;
    }
    return ok;
}

/* ================================================================== PC Engine */

#define PCE_BACKUP 1

FN(jlong, NativePCE, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jint region, jstring discPath) {
    (void)cls;
    if (region != 0 && region != 1) return 0;
    core_t *core = core_new(SYS_PCE);
    if (discPath) {
        /* PC Engine CD: content is the System Card, the disc comes from the package. */
        char discRegion[16];
        if (!content || (*env)->GetArrayLength(env, content) <= 0 || !open_disc(core, env, discPath, discRegion)) {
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
    core->width = 256;
    core->height = 242;
    core->sample_rate = 44100;
    core->fps = 59.82610342762434;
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

FN(void, NativePCE, nativeDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    core_destroy(handle);
}

FN(jbyteArray, NativePCE, nativeCopyBackupRam)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PCE, 0);
    return core ? copy_kind(env, core, PCE_BACKUP, 0) : NULL;
}

FN(jboolean, NativePCE, nativeRestoreBackupRam)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PCE, 0);
    return core ? restore_kind(env, core, PCE_BACKUP, 0, data) : JNI_FALSE;
}

FN(jboolean, NativePCE, nativeBackupRamWritten)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PCE, 0);
    media_t *m = core ? first_kind(core, PCE_BACKUP) : NULL;
    return m && m->written ? JNI_TRUE : JNI_FALSE;
}

FN(jbyteArray, NativePCE, nativeSaveState)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PCE, 0);
    return core ? state_save(env, core) : NULL;
}

FN(jboolean, NativePCE, nativeLoadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PCE, 0);
    return core && state_load(env, core, state) ? JNI_TRUE : JNI_FALSE;
}

FN(void, NativePCE, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint input, jintArray pixels,
                                    jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PCE, 0);
    if (!core) return;
    uint32_t in = (uint32_t)input;
    core_step(core, &in, 1);
    card_to_intarray(env, core, pixels, core->width, core->height);
    int values[3] = {core->width, core->height, silence_shorts(env, audio, audio_frames(core), 2)};
    set_result(env, result, values, 3);
}

/* ================================================================== PlayStation */

#define PS1_CARD 1
#define PS1_CARD_BYTES 131072

FN(jlong, NativePlayStation, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray bios, jstring discPath, jbyteArray card,
                                           jint analogPorts) {
    (void)cls;
    if (!bios || (*env)->GetArrayLength(env, bios) <= 0) return 0;
    core_t *core = core_new(SYS_PS1);
    char region[16];
    if (!open_disc(core, env, discPath, region)) {
        core_free(core);
        return 0;
    }
    int pal = strcmp(region, "europe") == 0;
    core->width = 320;
    core->height = pal ? 256 : 240;
    core->sample_rate = 44100;
    core->fps = pal ? 49.76 : 59.826;
    core->args[0] = analogPorts;
    size_t len;
    uint8_t *initial = bytes_copy(env, card, &len);
    media_add(core, PS1_CARD, 0, PS1_CARD_BYTES, initial && len == PS1_CARD_BYTES ? initial : NULL, 0);
    media_add(core, PS1_CARD, 1, PS1_CARD_BYTES, NULL, 0);
    free(initial);
    return core_register(core);
}

FN(jint, NativePlayStation, nativeInspect)(JNIEnv *env, jclass cls, jstring discPath) {
    (void)cls;
    char *path = string_utf8(env, discPath);
    char region[16], peripherals[17];
    int ok = path && disc_probe(path, region, peripherals) == 0;
    free(path);
    if (!ok) return 0;
    return strcmp(region, "japan") == 0 ? 2 : strcmp(region, "europe") == 0 ? 3 : 1;
}

FN(void, NativePlayStation, nativeDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    core_destroy(handle);
}

FN(jint, NativePlayStation, nativeDiscCount)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core ? core->disc_count : 0;
}

FN(jint, NativePlayStation, nativeDiscIndex)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core ? core->disc_index : -1;
}

FN(jboolean, NativePlayStation, nativeOpenLid)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    if (!core || core->disc_index == -1) return JNI_FALSE;
    core->disc_index = -1;
    return JNI_TRUE;
}

FN(jboolean, NativePlayStation, nativeCloseLid)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    if (!core || index < 0 || index >= core->disc_count) return JNI_FALSE;
    core->disc_index = index;
    return JNI_TRUE;
}

FN(jboolean, NativePlayStation, nativeBootWithoutOpening)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core && core->disc_index >= 0 ? JNI_TRUE : JNI_FALSE;
}

FN(jbyteArray, NativePlayStation, nativeCopyMemoryCard)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core ? copy_kind(env, core, PS1_CARD, 0) : NULL;
}

FN(jbyteArray, NativePlayStation, nativeCopyMemoryCardForSlot)(JNIEnv *env, jclass cls, jlong handle, jint slot) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core ? copy_kind(env, core, PS1_CARD, slot) : NULL;
}

FN(jboolean, NativePlayStation, nativeRestoreMemoryCard)(JNIEnv *env, jclass cls, jlong handle, jbyteArray card) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core ? restore_kind(env, core, PS1_CARD, 0, card) : JNI_FALSE;
}

FN(jboolean, NativePlayStation, nativeRestoreMemoryCardForSlot)(JNIEnv *env, jclass cls, jlong handle, jint slot, jbyteArray card) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core ? restore_kind(env, core, PS1_CARD, slot, card) : JNI_FALSE;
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

FN(jboolean, NativePlayStation, nativeMemoryCardWritten)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    media_t *m = core ? media_find(core, PS1_CARD, 0) : NULL;
    return m && m->written ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, NativePlayStation, nativeSetMemoryCardPresent)(JNIEnv *env, jclass cls, jlong handle, jint slot, jboolean present) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    media_t *m = core ? media_find(core, PS1_CARD, slot) : NULL;
    if (!m) return JNI_FALSE;
    m->present = present ? 1 : 0;
    return JNI_TRUE;
}

FN(jbyteArray, NativePlayStation, nativeSaveState)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core ? state_save(env, core) : NULL;
}

FN(jboolean, NativePlayStation, nativeLoadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    return core && state_load(env, core, state) ? JNI_TRUE : JNI_FALSE;
}

FN(void, NativePlayStation, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint port1, jint port2, jint sticks1,
                                            jint sticks2, jintArray pixels, jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_PS1, 0);
    if (!core) return;
    uint32_t in[2] = {(uint32_t)port1 & 0xFFFF, (uint32_t)port2 & 0xFFFF};
    core->extra[0] = sticks1;
    core->extra[1] = sticks2;
    core_step(core, in, 2);
    card_to_intarray(env, core, pixels, core->width, core->height);
    int values[5] = {core->width, core->height, silence_shorts(env, audio, audio_frames(core), 2),
                     core->args[0], (int)(33868800.0 / core->fps + 0.5)};
    set_result(env, result, values, 5);
}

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
    core->width = 160;
    core->height = 152;
    core->sample_rate = 44100;
    core->fps = 60.25301559282142;
    core->stamp_mask = 0x7F;
    core->args[0] = color ? 1 : 0;
    /* The cartridge is flash memory: the game's saves are the flash image itself. */
    media_add(core, NGP_FLASH, 0, len, NULL, 0xFF);
    int caps[4] = {160, 152, 44100, (int)len};
    memcpy(core->caps, caps, sizeof(caps));
    core->ncaps = 4;
    return core_register(core);
}

FN(void, NativeNeoGeoPocket, nativeDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    core_destroy(handle);
}

FN(jintArray, NativeNeoGeoPocket, nativeCapabilities)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_NGP, 0);
    return core ? new_ints(env, core->caps, core->ncaps) : NULL;
}

FN(jbyteArray, NativeNeoGeoPocket, nativeCopyPersistence)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_NGP, 0);
    return core ? copy_kind(env, core, NGP_FLASH, 0) : NULL;
}

FN(jboolean, NativeNeoGeoPocket, nativeRestorePersistence)(JNIEnv *env, jclass cls, jlong handle, jbyteArray battery) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_NGP, 0);
    return core ? restore_kind(env, core, NGP_FLASH, 0, battery) : JNI_FALSE;
}

FN(jboolean, NativeNeoGeoPocket, nativePersistentWritten)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_NGP, 0);
    media_t *m = core ? first_kind(core, NGP_FLASH) : NULL;
    return m && m->written ? JNI_TRUE : JNI_FALSE;
}

FN(jbyteArray, NativeNeoGeoPocket, nativeSaveState)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_NGP, 0);
    return core ? state_save(env, core) : NULL;
}

FN(jboolean, NativeNeoGeoPocket, nativeLoadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_NGP, 0);
    return core && state_load(env, core, state) ? JNI_TRUE : JNI_FALSE;
}

FN(void, NativeNeoGeoPocket, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint buttons, jintArray pixels,
                                             jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_NGP, 0);
    if (!core) return;
    uint32_t in = (uint32_t)buttons;
    core_step(core, &in, 1);
    card_to_intarray(env, core, pixels, core->width, core->height);
    int frames = silence_shorts(env, audio, audio_frames(core), 2);
    set_result(env, result, &frames, 1);
}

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
    core->width = 224;
    core->height = 144;
    core->sample_rate = 48000;
    core->fps = 3072000.0 / 40704.0;
    if (battery > 0) media_add(core, WS_SAVE, 0, (size_t)battery, NULL, save >= 16 ? 0xFF : 0x00);
    int caps[4] = {224, 144, 48000, battery};
    memcpy(core->caps, caps, sizeof(caps));
    core->ncaps = 4;
    return core_register(core);
}

FN(jintArray, NativeWonderSwan, nativeCapabilities)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_WS, 0);
    return core ? new_ints(env, core->caps, core->ncaps) : NULL;
}

FN(void, NativeWonderSwan, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint buttons, jintArray pixels,
                                           jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_WS, 0);
    if (!core) return;
    uint32_t in = (uint32_t)buttons;
    core_step(core, &in, 1);
    card_to_intarray(env, core, pixels, core->width, core->height);
    int frames = silence_shorts(env, audio, audio_frames(core), 2);
    set_result(env, result, &frames, 1);
}

FN(jbyteArray, NativeWonderSwan, nativeSaveState)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_WS, 0);
    return core ? state_save(env, core) : NULL;
}

FN(jboolean, NativeWonderSwan, nativeLoadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_WS, 0);
    return core && state_load(env, core, state) ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, NativeWonderSwan, nativePersistentWritten)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_WS, 0);
    media_t *m = core ? first_kind(core, WS_SAVE) : NULL;
    return m && m->written ? JNI_TRUE : JNI_FALSE;
}

FN(jbyteArray, NativeWonderSwan, nativeCopyPersistence)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_WS, 0);
    if (!core) return NULL;
    jbyteArray copy = copy_kind(env, core, WS_SAVE, 0);
    return copy ? copy : bytes_new(env, "", 0);
}

FN(jboolean, NativeWonderSwan, nativeRestorePersistence)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_WS, 0);
    return core ? restore_kind(env, core, WS_SAVE, 0, data) : JNI_FALSE;
}

FN(void, NativeWonderSwan, nativeDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    core_destroy(handle);
}

/* ================================================================== Atari 2600 */

static int int_array(JNIEnv *env, jintArray array, uint32_t *out, int max) {
    if (!array) return 0;
    jsize n = (*env)->GetArrayLength(env, array);
    if (n > max) n = max;
    (*env)->GetIntArrayRegion(env, array, 0, n, (jint *)out);
    return n;
}

FN(jlong, NativeAtari2600, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray rom, jint board, jint standard) {
    (void)cls;
    jsize len = rom ? (*env)->GetArrayLength(env, rom) : 0;
    if (len <= 0 || len > 512 * 1024 || board < 0x1001 || board > 0x100D || standard < 1 || standard > 3) return 0;
    core_t *core = core_new(SYS_A2600);
    core->width = 160;
    core->height = standard == 1 ? 210 : 250;
    core->sample_rate = standard == 1 ? 31400 : standard == 2 ? 31113 : 31250;
    core->fps = standard == 1 ? 59.92274340431231 : standard == 2 ? 49.86074561403509 : 50.080128205128204;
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
    core_step(core, in, count);
    card_to_intarray(env, core, pixels, core->width, core->height);
    int values[3] = {core->width, core->height, silence_shorts(env, audio, audio_frames(core), 2)};
    set_result(env, result, values, 3);
}

FN(jbyteArray, NativeAtari2600, nativeSaveState)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A2600, 0);
    return core ? state_save(env, core) : NULL;
}

FN(jboolean, NativeAtari2600, nativeLoadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A2600, 0);
    return core && state_load(env, core, state) ? JNI_TRUE : JNI_FALSE;
}

FN(void, NativeAtari2600, nativeDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    core_destroy(handle);
}

/* ================================================================== Atari 5200 */

FN(jlong, NativeAtari5200, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray rom, jbyteArray bios, jint board) {
    (void)cls;
    jsize len = rom ? (*env)->GetArrayLength(env, rom) : 0;
    jsize biosLen = bios ? (*env)->GetArrayLength(env, bios) : 0;
    if (len <= 0 || len > 512 * 1024 || biosLen <= 0 || board < 0x2001 || board > 0x200B) return 0;
    core_t *core = core_new(SYS_A5200);
    core->width = 384;
    core->height = 240;
    core->sample_rate = 63920;
    core->fps = 59.92;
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
    core_step(core, in, count);
    card_to_intarray(env, core, pixels, core->width, core->height);
    int values[3] = {core->width, core->height, silence_shorts(env, audio, audio_frames(core), 2)};
    set_result(env, result, values, 3);
}

FN(jbyteArray, NativeAtari5200, nativeSaveState)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A5200, 0);
    return core ? state_save(env, core) : NULL;
}

FN(jboolean, NativeAtari5200, nativeLoadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A5200, 0);
    return core && state_load(env, core, state) ? JNI_TRUE : JNI_FALSE;
}

FN(void, NativeAtari5200, nativeDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    core_destroy(handle);
}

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
    core->width = 320;
    core->height = standard == 1 ? 260 : 223;
    core->sample_rate = standard == 1 ? 31113 : 31399;
    core->fps = standard == 1 ? 49.920395209075174 : 59.957873402455576;
    core->stamp_mask = 0xFF;
    core->args[0] = board;
    core->args[1] = standard;
    core->args[2] = pokeyConfiguration;
    if (highScoreROM && (*env)->GetArrayLength(env, highScoreROM) > 0) {
        size_t plen;
        uint8_t *initial = bytes_copy(env, initialPersistent, &plen);
        media_add(core, A78_HSC, 0, A78_HSC_BYTES, initial && plen == A78_HSC_BYTES ? initial : NULL, 0);
        free(initial);
    }
    return core_register(core);
}

FN(void, NativeAtari7800, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jintArray inputs, jintArray pixels,
                                          jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A7800, 0);
    if (!core) return;
    uint32_t in[8] = {0};
    int count = int_array(env, inputs, in, 8);
    core_step(core, in, count);
    card_to_intarray(env, core, pixels, core->width, core->height);
    int values[3] = {core->width, core->height, silence_shorts(env, audio, audio_frames(core), 2)};
    set_result(env, result, values, 3);
}

FN(jbyteArray, NativeAtari7800, nativeCopyPersistent)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A7800, 0);
    if (!core) return NULL;
    jbyteArray copy = copy_kind(env, core, A78_HSC, 0);
    return copy ? copy : bytes_new(env, "", 0);
}

FN(jboolean, NativeAtari7800, nativePersistentWritten)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A7800, 0);
    media_t *m = core ? first_kind(core, A78_HSC) : NULL;
    return m && m->written ? JNI_TRUE : JNI_FALSE;
}

FN(jbyteArray, NativeAtari7800, nativeSaveState)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A7800, 0);
    return core ? state_save(env, core) : NULL;
}

FN(jboolean, NativeAtari7800, nativeLoadState)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A7800, 0);
    return core && state_load(env, core, state) ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, NativeAtari7800, nativeRestorePersistent)(JNIEnv *env, jclass cls, jlong handle, jbyteArray persistent) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_A7800, 0);
    return core ? restore_kind(env, core, A78_HSC, 0, persistent) : JNI_FALSE;
}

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

FN(void, NativeAtari7800, nativeDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    core_destroy(handle);
}
