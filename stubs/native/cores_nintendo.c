/*
 * fcnes_jni stand-in: NativeNes (NES and Famicom Disk System), NativeGameBoy,
 * NativeGameBoyAdvance, NativeSNES and NativeN64.
 *
 * A stand-in for the emulator cores, not an emulator (see stub.h): each session keeps its
 * creation arguments and media, draws the test card, returns silence and saves/loads states that
 * round-trip exactly.
 */
#include "stub.h"
#include "headers.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ================================================================== NES / FDS */

#define NES_BATTERY 1
#define FDS_SIDE_KIND 100

static core_t *nes_core(JNIEnv *env, jlong h) { return core_get(env, h, SYS_NES, SYS_FDS); }

/* The bytes of a ROM or disk image; throws "<what> is missing" for none. */
static uint8_t *image_copy(JNIEnv *env, jbyteArray image, size_t *len, const char *what) {
    uint8_t *data = bytes_copy(env, image, len);
    if (!data) throw_io(env, "%s is missing", what);
    return data;
}

FN(void, NativeNes, nativeValidateRom)(JNIEnv *env, jclass cls, jbyteArray rom) {
    (void)cls;
    size_t len;
    uint8_t *data = image_copy(env, rom, &len, "NES ROM");
    if (!data) return;
    ines_t ines;
    int error = ines_parse(data, len, &ines);
    free(data);
    if (error == NES_HEADER) throw_io(env, "NES ROM has no iNES/NES 2.0 header");
    else if (error == NES_FORMAT) throw_io(env, "NES ROM format is not supported (UNIF or FDS header)");
    else if (error == NES_NO_PRG) throw_io(env, "NES ROM declares no PRG data");
    else if (error == NES_TRUNCATED) throw_io(env, "NES ROM PRG/CHR data is truncated");
    else if (error == NES_LIMIT) throw_io(env, "NES ROM PRG/CHR sizes exceed the core limit");
}

FN(void, NativeNes, nativeValidateFds)(JNIEnv *env, jclass cls, jbyteArray image) {
    (void)cls;
    size_t len;
    uint8_t *data = image_copy(env, image, &len, "FDS image");
    if (!data) return;
    fds_t fds;
    int error = fds_parse(data, len, -1, &fds);
    free(data);
    if (error) throw_io(env, "FDS image is not a whole number of disk sides with valid disk info blocks (%d)", error);
}

FN(jlong, NativeNes, nativeCreateFds)(JNIEnv *env, jclass cls, jbyteArray image, jbyteArray bios) {
    (void)cls;
    size_t len, biosLen;
    uint8_t *data = bytes_copy(env, image, &len);
    uint8_t *b = bytes_copy(env, bios, &biosLen);
    free(b);
    fds_t fds;
    if (!data || biosLen != 8192 || fds_parse(data, len, -1, &fds) != 0) {
        free(data);
        return 0;
    }
    core_t *core = core_new(SYS_FDS);
    core_output(core, 256, 240, 44100, 60.0988138974405);
    core->channels = 1;
    core->stamp_mask = 0xFF;
    for (int side = 0; side < fds.sides && side < MAX_MEDIA; side++) {
        /* A QD side carries 36 bytes of block checksums; the side data is its first 65500. */
        media_add(core, FDS_SIDE_KIND, side, FDS_SIDE, data + fds.offset + (size_t)side * fds.stride, 0);
    }
    free(data);
    core->fds_side = 0;
    core->fds_inserted = 1;
    return core_register(core);
}

FN(jobjectArray, NativeNes, nativeCopyFdsSides)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_FDS, 0);
    if (!core) return NULL;
    jclass type = (*env)->FindClass(env, "[B");
    jobjectArray sides = (*env)->NewObjectArray(env, core->media_count, type, NULL);
    for (int i = 0; sides && i < core->media_count; i++) {
        jbyteArray side = bytes_new(env, core->media[i].data, core->media[i].len);
        (*env)->SetObjectArrayElement(env, sides, i, side);
        (*env)->DeleteLocalRef(env, side);
    }
    return sides;
}

FN(jboolean, NativeNes, nativeRestoreFdsSide)(JNIEnv *env, jclass cls, jlong handle, jint side, jbyteArray data) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_FDS, 0);
    if (!core || side < 0 || side >= core->media_count || !data) return JNI_FALSE;
    if ((*env)->GetArrayLength(env, data) != FDS_SIDE) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, FDS_SIDE, (jbyte *)core->media[side].data);
    return JNI_TRUE;
}

FN(jintArray, NativeNes, nativeFdsHostState)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_FDS, 0);
    if (!core) return NULL;
    int side = core->fds_side;
    int values[4] = {side, core->fds_inserted, core->media_count,
                     side >= 0 && side < core->media_count ? core->media[side].protect : 0};
    return new_ints(env, values, 4);
}

FN(void, NativeNes, nativeMutateFdsHost)(JNIEnv *env, jclass cls, jlong handle, jint kind, jint side, jboolean enabled) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_FDS, 0);
    if (!core) return;
    if (side < 0 || side >= core->media_count) {
        throw_arg(env, "FDS side %d out of range", side);
        return;
    }
    if (kind == 0) core->fds_side = side;
    else if (kind == 1) core->fds_inserted = enabled ? 1 : 0;
    else if (kind == 2) core->media[side].protect = enabled ? 1 : 0;
    else throw_arg(env, "unknown FDS host change %d", kind);
}

FN(jlong, NativeNes, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray rom, jbyteArray persistent) {
    (void)cls;
    size_t len;
    uint8_t *data = bytes_copy(env, rom, &len);
    ines_t ines;
    if (!data || ines_parse(data, len, &ines) != 0) {
        free(data);
        return 0;
    }
    free(data);
    core_t *core = core_new(SYS_NES);
    core_output(core, 256, 240, 44100, ines.pal ? 50.0069789081886 : 60.0988138974405);
    core->channels = 1;
    core->stamp_mask = 0xFF;
    core->args[0] = ines.mapper;
    if (ines.batteryBytes > 0) media_add_array(env, core, NES_BATTERY, 0, (size_t)ines.batteryBytes, persistent, 0);
    return core_register(core);
}

FN_DESTROY(NativeNes, nativeDestroy)

FN(jbyteArray, NativeNes, nativeCopyPersistent)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = nes_core(env, handle);
    if (!core || core->media_count == 0) return NULL;
    size_t total = 0;
    for (int i = 0; i < core->media_count; i++) total += core->media[i].len;
    uint8_t *joined = malloc(total ? total : 1);
    size_t at = 0;
    for (int i = 0; i < core->media_count; i++) {
        memcpy(joined + at, core->media[i].data, core->media[i].len);
        at += core->media[i].len;
    }
    jbyteArray result = bytes_new(env, joined, total);
    free(joined);
    return result;
}

FN(jboolean, NativeNes, nativeRestorePersistent)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    (void)cls;
    core_t *core = nes_core(env, handle);
    if (!core || !data || core->media_count == 0) return JNI_FALSE;
    size_t total = 0;
    for (int i = 0; i < core->media_count; i++) total += core->media[i].len;
    if ((size_t)(*env)->GetArrayLength(env, data) != total) return JNI_FALSE;
    size_t at = 0;
    for (int i = 0; i < core->media_count; i++) {
        (*env)->GetByteArrayRegion(env, data, (jsize)at, (jsize)core->media[i].len, (jbyte *)core->media[i].data);
        at += core->media[i].len;
    }
    return JNI_TRUE;
}

FN_STATES(NativeNes, nativeSaveState, nativeLoadState, SYS_NES, SYS_FDS)

FN(jdouble, NativeNes, nativeFrameRate)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = nes_core(env, handle);
    return core ? core->fps : 0.0;
}

FN(jint, NativeNes, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jlong packed, jintArray pixels, jfloatArray audio) {
    (void)cls;
    core_t *core = nes_core(env, handle);
    if (!core) return 0;
    uint32_t inputs[4];
    for (int i = 0; i < 4; i++) inputs[i] = (uint32_t)((uint64_t)packed >> (8 * i)) & 0xFF;
    if (core->system == SYS_FDS) {
        /* Only the side in the drive can be written. */
        for (int i = 0; i < core->media_count; i++)
            core->media[i].present = core->fds_inserted && i == core->fds_side;
    }
    core_step(core, inputs, 4);
    card_to_intarray(env, core, pixels, core->width, core->height);
    int samples = audio_frames(core);
    if (samples > 2048) samples = 2048;
    return silence_floats(env, audio, samples);
}

/* ================================================================== Game Boy */

#define GB_BATTERY 1
#define GBA_SAVE 1

FN(jintArray, NativeGameBoy, nativeInspect)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int cart[5] = {0}, type = 0;
    int error = rom ? gb_cart(rom, len, cart, &type) : GB_HEADER;
    free(rom);
    if (error == GB_HEADER) {
        throw_io(env, "Game Boy ROM is shorter than its 336-byte header");
        return NULL;
    }
    if (error == GB_UNSUPPORTED) {
        throw_io(env, "Game Boy cartridge type 0x%02x is not supported", type);
        return NULL;
    }
    return new_ints(env, cart, 5);
}

FN(jlong, NativeGameBoy, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jint system, jint model, jbyteArray battery) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int cart[5] = {0}, type;
    int error = rom ? gb_cart(rom, len, cart, &type) : GB_HEADER;
    free(rom);
    if (error || (system != 7 && system != 8) || model < 0x500 || model > 0x502 ||
        (system == 8) != (model == 0x502) ||
        (system == 7 && cart[0] == 0xC0) || (system == 8 && !(cart[0] & 0x80))) return 0;
    core_t *core = core_new(SYS_GB);
    core_output(core, 160, 144, 48000, 59.7275005696);
    core->args[0] = system;
    core->args[1] = model;
    int bytes = cart[2] + (cart[4] ? 48 : 0);
    if (bytes > 0) media_add_array(env, core, GB_BATTERY, 0, (size_t)bytes, battery, 0);
    int caps[7] = {160, 144, 48000, 59727, system, model, bytes};
    core_caps(core, caps, 7);
    return core_register(core);
}

FN_HANDHELD_FRAME(NativeGameBoy, SYS_GB)
FN_CAPABILITIES(NativeGameBoy, SYS_GB)
FN_PERSISTENCE(NativeGameBoy, SYS_GB, GB_BATTERY, 1)
FN_SESSION(NativeGameBoy, SYS_GB)

/* ================================================================== Game Boy Advance */

FN(jintArray, NativeGameBoyAdvance, nativeInspect)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int cart[3] = {0};
    int error = rom ? gba_cart(rom, len, cart) : GBA_SIZE;
    free(rom);
    if (error) {
        throw_io(env, "Game Boy Advance ROM must be 192 bytes to 32 MiB");
        return NULL;
    }
    return new_ints(env, cart, 3);
}

FN(jlong, NativeGameBoyAdvance, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jbyteArray bios, jbyteArray medium) {
    (void)cls;
    size_t len, biosLen = 0;
    uint8_t *rom = bytes_copy(env, content, &len);
    int cart[3] = {0};
    int error = rom ? gba_cart(rom, len, cart) : GBA_SIZE;
    free(rom);
    if (bios) biosLen = (size_t)(*env)->GetArrayLength(env, bios);
    if (error || (bios && biosLen != 16384)) return 0;
    core_t *core = core_new(SYS_GBA);
    core_output(core, 240, 160, 32768, 59.7275005696);
    int bytes = cart[1] + (cart[2] ? 16 : 0);
    if (bytes > 0) media_add_array(env, core, GBA_SAVE, 0, (size_t)bytes, medium, cart[0] == 2 ? 0x00 : 0xFF);
    int caps[6] = {240, 160, 32768, 59727, cart[0] != 1, cart[2]};
    core_caps(core, caps, 6);
    return core_register(core);
}

FN_HANDHELD_FRAME(NativeGameBoyAdvance, SYS_GBA)
FN_CAPABILITIES(NativeGameBoyAdvance, SYS_GBA)
FN_PERSISTENCE(NativeGameBoyAdvance, SYS_GBA, GBA_SAVE, 1)
FN_SESSION(NativeGameBoyAdvance, SYS_GBA)

/* ================================================================== Super NES */

#define SNES_SRAM 1
#define SNES_RTC 2

FN(void, NativeSNES, nativeValidateRom)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    snes_t s;
    int error = rom ? snes_parse(rom, len, &s) : SNES_SIZE;
    free(rom);
    if (error == SNES_SIZE) throw_io(env, "Super NES ROM size or copier header is invalid");
    else if (error == SNES_HEADER) throw_io(env, "Super NES ROM has no valid internal header");
    else if (error == SNES_AMBIGUOUS) throw_io(env, "Super NES ROM has ambiguous internal headers");
    else if (error == SNES_BOARD) throw_io(env, "Super NES cartridge board is not supported");
}

FN(jboolean, NativeSNES, nativeOwnCoprocessorProgram)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    return bytes_apply(env, content, snes_own_coprocessor, 0) ? JNI_TRUE : JNI_FALSE;
}

FN(jlong, NativeSNES, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jbyteArray firmware, jbyteArray coprocessor,
                                    jint model, jint region, jbyteArray persistence, jbyteArray clock) {
    (void)cls;
    size_t len, plen, clen;
    uint8_t *rom = bytes_copy(env, content, &len);
    snes_t s;
    int error = rom ? snes_parse(rom, len, &s) : SNES_SIZE;
    int own = error == 0 && snes_own_coprocessor(rom, len);
    free(rom);
    if (error || !firmware || (*env)->GetArrayLength(env, firmware) != 64) return 0;
    if (model != 0x400 && model != 0x401) return 0;
    if (region < 1 || region > 8) return 0;
    if (coprocessor && (*env)->GetArrayLength(env, coprocessor) != s.copro) return 0;
    if (s.copro && !s.coproOptional && !coprocessor && !own) return 0;
    core_t *core = core_new(SYS_SNES);
    core_output(core, 256, 224, 32040, region == 3 ? 50.0069789081886 : 60.0988138974405);
    core->stamp_mask = 0xFFFF;
    uint8_t *initial = bytes_copy(env, persistence, &plen);
    int sram = initial ? (int)plen : s.sram;
    if (sram > 0) media_add(core, SNES_SRAM, 0, (size_t)sram, initial, 0);
    free(initial);
    if (s.rtc) {
        uint8_t *time = bytes_copy(env, clock, &clen);
        media_add(core, SNES_RTC, 1, 16, time && clen == 16 ? time : NULL, 0)->stampable = 0;
        free(time);
    }
    int caps[8] = {512, 480, 32040, 2, model, region, sram, region == 3 ? 50007 : 60099};
    core_caps(core, caps, 8);
    core->args[0] = s.rtc;
    return core_register(core);
}

FN_CAPABILITIES(NativeSNES, SYS_SNES)

FN(jint, NativeSNES, nativeRTCBytes)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_SNES, 0);
    return core ? core->args[0] : 0;
}

FN(void, NativeSNES, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint player0, jint player1,
                                     jintArray pixels, jshortArray audio, jintArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_SNES, 0);
    if (!core) return;
    uint32_t in[2] = {(uint32_t)player0, (uint32_t)player1};
    int frames = frame_run(env, core, in, 2, pixels, audio);
    int values[3] = {frames, core->width, core->height};
    set_result(env, result, values, 3);
}

FN_MEDIUM_COPY(NativeSNES, nativeCopyPersistence, SYS_SNES, SNES_SRAM, 0)
FN_MEDIUM_RESTORE(NativeSNES, nativeRestorePersistence, SYS_SNES, SNES_SRAM)
FN_MEDIUM_COPY(NativeSNES, nativeCopyRealTimeClock, SYS_SNES, SNES_RTC, 0)
FN_MEDIUM_COPY(NativeSNES, nativeCopyRTCPersistence, SYS_SNES, SNES_RTC, 0)
FN_MEDIUM_RESTORE(NativeSNES, nativeRestoreRealTimeClock, SYS_SNES, SNES_RTC)
FN_SESSION(NativeSNES, SYS_SNES)

/* ================================================================== Nintendo 64 */

static int n64_phase_timing;

FN(jintArray, NativeN64, nativeInspect)(JNIEnv *env, jclass cls, jbyteArray content) {
    (void)cls;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int order = rom ? n64_order(rom, len) : 0;
    int values[5] = {2, 0, 0, 0, 0};
    if (order) {
        int country = n64_byte(rom, order, 0x3E);
        values[0] = 0;
        values[1] = order;
        values[2] = n64_pal(country) ? 2 : 1;
        values[3] = n64_byte(rom, order, 0x3F);
        values[4] = country;
    }
    free(rom);
    return new_ints(env, values, 5);
}

/* Media slots in result[8..14]: cartridge EEPROM, SRAM, FlashRAM, then Controller Paks 0-3. */
static int n64_slot(int kind, int port) {
    if (kind >= 1 && kind <= 3) return kind - 1;
    if (kind == 4 && port >= 0 && port < 4) return 3 + port;
    return -1;
}

FN(jlong, NativeN64, nativeCreate)(JNIEnv *env, jclass cls, jbyteArray content, jintArray config, jintArray mediaKinds,
                                   jintArray mediaPorts, jobjectArray mediaBytes, jbyteArray rtcTime, jbyteArray state,
                                   jboolean keepMedia, jintArray status) {
    (void)cls; (void)rtcTime;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    int order = rom ? n64_order(rom, len) : 0;
    int pal = order ? n64_pal(n64_byte(rom, order, 0x3E)) : 0;
    free(rom);
    int fail[2] = {2, 1};
    if (order != 1) {
        set_result(env, status, fail, 2);
        return 0;
    }
    int cfg[9] = {0};
    if (config) {
        jsize n = (*env)->GetArrayLength(env, config);
        (*env)->GetIntArrayRegion(env, config, 0, n < 9 ? n : 9, (jint *)cfg);
    }
    core_t *core = core_new(SYS_N64);
    core_output(core, 320, 240, 48000, pal ? 50.0 : 60.0);
    core->stamp_mask = 0xFFFF;
    static const int CART_KIND[5] = {0, 1, 1, 2, 3};
    static const int CART_BYTES[5] = {0, 512, 2048, 32768, 131072};
    if (cfg[2] >= 1 && cfg[2] <= 4)
        media_add(core, CART_KIND[cfg[2]], 0, (size_t)CART_BYTES[cfg[2]], NULL, CART_KIND[cfg[2]] == 2 ? 0x00 : 0xFF);
    for (int port = 0; port < 4; port++)
        if (cfg[5 + port] == 1) media_add(core, 4, port, 32768, NULL, 0);
    /* Media handed over at start replace the blank ones (and those inside a loaded state when
     * keepMedia is set). */
    jsize count = mediaKinds ? (*env)->GetArrayLength(env, mediaKinds) : 0;
    int ok = 1;
    int *kinds = calloc((size_t)count + 1, sizeof(int)), *ports = calloc((size_t)count + 1, sizeof(int));
    if (count) {
        (*env)->GetIntArrayRegion(env, mediaKinds, 0, count, (jint *)kinds);
        if (mediaPorts && (*env)->GetArrayLength(env, mediaPorts) >= count)
            (*env)->GetIntArrayRegion(env, mediaPorts, 0, count, (jint *)ports);
    }
    for (int pass = 0; pass < 2 && ok; pass++) {
        if (pass == 1) {
            if (state) {
                int failState[2] = {10, 8};
                if (!state_load(env, core, state)) {
                    set_result(env, status, failState, 2);
                    ok = 0;
                    break;
                }
                if (!keepMedia) break;
            } else {
                break;
            }
        }
        for (jsize i = 0; i < count; i++) {
            jbyteArray bytes = mediaBytes ? (*env)->GetObjectArrayElement(env, mediaBytes, i) : NULL;
            if (!bytes) continue;
            media_t *m = media_find(core, kinds[i], ports[i]);
            if (!m) m = media_add(core, kinds[i], ports[i], (size_t)(*env)->GetArrayLength(env, bytes), NULL, 0);
            if (!m || (size_t)(*env)->GetArrayLength(env, bytes) != m->len) {
                set_result(env, status, fail, 2);
                ok = 0;
            } else {
                (*env)->GetByteArrayRegion(env, bytes, 0, (jsize)m->len, (jbyte *)m->data);
            }
            (*env)->DeleteLocalRef(env, bytes);
        }
    }
    free(kinds);
    free(ports);
    if (!ok) {
        core_free(core);
        return 0;
    }
    int started[2] = {0, 0};
    set_result(env, status, started, 2);
    return core_register(core);
}

FN_DESTROY(NativeN64, nativeDestroy)

FN(jint, NativeN64, nativeSetInput)(JNIEnv *env, jclass cls, jlong handle, jint port, jint buttons, jint stickX, jint stickY) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_N64, 0);
    if (!core || port < 0 || port > 3) return -1;
    core->args[port] = buttons;
    core->extra[port] = ((int64_t)stickX << 16) | (stickY & 0xFFFF);
    return 0;
}

static void n64_render(JNIEnv *env, core_t *core, jobject pixels, jlongArray result, int newFrame) {
    if (!pixels) {
        throw_arg(env, "N64 frame buffer is missing");
        return;
    }
    uint8_t *target = (*env)->GetDirectBufferAddress(env, pixels);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, pixels);
    if (!target || capacity < (jlong)core->width * core->height * 4) {
        throw_arg(env, "N64 frame buffer must be a direct buffer of %d bytes", core->width * core->height * 4);
        return;
    }
    uint32_t *argb = malloc((size_t)core->width * core->height * 4);
    if (!argb) return;
    card_render_argb(core, argb, core->width, core->height);
    for (size_t i = 0; i < (size_t)core->width * core->height; i++) {
        target[4 * i] = (uint8_t)(argb[i] >> 16);
        target[4 * i + 1] = (uint8_t)(argb[i] >> 8);
        target[4 * i + 2] = (uint8_t)argb[i];
        target[4 * i + 3] = 0xFF;
    }
    free(argb);
    jlong values[5] = {0, newFrame, core->width, core->height, 1333333};
    if (result && (*env)->GetArrayLength(env, result) >= 5) (*env)->SetLongArrayRegion(env, result, 0, 5, values);
}

FN(void, NativeN64, nativeRun)(JNIEnv *env, jclass cls, jlong handle, jobject pixels, jshortArray audio, jlongArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_N64, 0);
    if (!core) return;
    uint32_t in[4];
    for (int i = 0; i < 4; i++) in[i] = (uint32_t)core->args[i] & 0xFFFF;
    core_step(core, in, 4);
    n64_render(env, core, pixels, result, 1);
    if ((*env)->ExceptionCheck(env)) return;
    int frames = silence_shorts(env, audio, audio_frames(core), 2);
    if (!result || (*env)->GetArrayLength(env, result) < 17) return;
    jlong values[17] = {0};
    (*env)->GetLongArrayRegion(env, result, 0, 5, values);
    values[5] = (jlong)frames * 2;
    values[6] = 0xF;
    values[7] = (jlong)(core->frame * (uint64_t)(187500000.0 / core->fps));
    for (int i = 0; i < core->media_count; i++) {
        int slot = n64_slot(core->media[i].kind, core->media[i].port);
        if (slot >= 0) values[8 + slot] = core->media[i].writes;
    }
    values[15] = (jlong)core->frame;
    values[16] = 0;
    (*env)->SetLongArrayRegion(env, result, 0, 17, values);
}

FN(void, NativeN64, nativeFlushVideo)(JNIEnv *env, jclass cls, jlong handle, jobject pixels, jlongArray result) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_N64, 0);
    if (core) n64_render(env, core, pixels, result, 1);
}

FN(jstring, NativeN64, nativeTerminalDetail)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_N64, 0);
    return core ? string_new(env, "") : NULL;
}

FN(jbyteArray, NativeN64, nativeSaveState)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_N64, 0);
    return core ? state_save(env, core) : NULL;
}

FN(jbyteArray, NativeN64, nativeExportMedium)(JNIEnv *env, jclass cls, jlong handle, jint kind, jint port, jint size) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_N64, 0);
    if (!core || size < 0) return NULL;
    media_t *m = media_find(core, kind, port);
    if (!m) m = media_add(core, kind, port, (size_t)size, NULL, kind == 2 || kind == 4 ? 0x00 : 0xFF);
    if (!m) return NULL;
    if (m->len == (size_t)size) return bytes_new(env, m->data, m->len);
    uint8_t *sized = calloc(1, (size_t)size + 1);
    memcpy(sized, m->data, m->len < (size_t)size ? m->len : (size_t)size);
    jbyteArray result = bytes_new(env, sized, (size_t)size);
    free(sized);
    return result;
}

FN(jstring, NativeN64, nativeExecutionInfo)(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_N64, 0);
    if (!core) return NULL;
    char info[160];
    snprintf(info, sizeof(info), "fcnes_jni stand-in (test card, no emulation); frames=%llu; phase-timing=%d",
             (unsigned long long)core->frame, n64_phase_timing);
    return string_new(env, info);
}

FN(void, NativeN64, nativeSetPipelineCachePath)(JNIEnv *env, jclass cls, jstring path) {
    (void)env; (void)cls; (void)path;
    /* The stand-in compiles no GPU pipelines, so there is nothing to cache. */
}

FN(void, NativeN64, nativeSetPhaseTiming)(JNIEnv *env, jclass cls, jboolean enabled) {
    (void)env; (void)cls;
    n64_phase_timing = enabled ? 1 : 0;
}

FN(void, NativeN64, nativePhaseTimes)(JNIEnv *env, jclass cls, jlong handle, jlongArray out) {
    (void)cls;
    core_t *core = core_get(env, handle, SYS_N64, 0);
    if (!core || !out) return;
    jsize n = (*env)->GetArrayLength(env, out);
    jlong zeros[4] = {0, 0, 0, 0};
    (*env)->SetLongArrayRegion(env, out, 0, n < 4 ? n : 4, zeros);
}
