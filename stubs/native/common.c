/*
 * fcnes_jni stand-in: handles, test card, silence, save states, JNI and hashing helpers.
 *
 * A stand-in for the emulator cores, not an emulator (see stub.h). Everything a "core" does here
 * is bookkeeping: it keeps its creation arguments, a frame counter, the last input and its
 * persistent media, draws a test card and returns silence.
 */
#define _GNU_SOURCE
#include "stub.h"

#include <ctype.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zlib.h>

/* ------------------------------------------------------------------ handles */

static pthread_mutex_t registry_lock = PTHREAD_MUTEX_INITIALIZER;
static core_t **registry;
static size_t registry_count, registry_cap;

core_t *core_new(int system) {
    core_t *core = calloc(1, sizeof(core_t));
    if (!core) return NULL;
    core->magic = STUB_MAGIC;
    core->system = system;
    core->channels = 2;
    core->fps = 60.0;
    core->sample_rate = 44100;
    core->disc_index = -1;
    core->stamp_mask = 0xFFFFFFFFu;
    return core;
}

jlong core_register(core_t *core) {
    if (!core) return 0;
    pthread_mutex_lock(&registry_lock);
    if (registry_count == registry_cap) {
        size_t cap = registry_cap ? registry_cap * 2 : 32;
        core_t **grown = realloc(registry, cap * sizeof(core_t *));
        if (!grown) {
            pthread_mutex_unlock(&registry_lock);
            return 0;
        }
        registry = grown;
        registry_cap = cap;
    }
    registry[registry_count++] = core;
    pthread_mutex_unlock(&registry_lock);
    return (jlong)(intptr_t)core;
}

core_t *core_get(JNIEnv *env, jlong handle, int system, int system2) {
    core_t *found = NULL;
    pthread_mutex_lock(&registry_lock);
    for (size_t i = 0; i < registry_count; i++) {
        if ((jlong)(intptr_t)registry[i] == handle) {
            found = registry[i];
            break;
        }
    }
    pthread_mutex_unlock(&registry_lock);
    if (!found || found->magic != STUB_MAGIC ||
        (found->system != system && (system2 == 0 || found->system != system2))) {
        throw_state(env, "fcnes_jni stand-in: handle %lld is not an open session", (long long)handle);
        return NULL;
    }
    return found;
}

void core_destroy(jlong handle) {
    core_t *found = NULL;
    pthread_mutex_lock(&registry_lock);
    for (size_t i = 0; i < registry_count; i++) {
        if ((jlong)(intptr_t)registry[i] == handle) {
            found = registry[i];
            registry[i] = registry[--registry_count];
            break;
        }
    }
    pthread_mutex_unlock(&registry_lock);
    if (found) core_free(found);
}

void core_free(core_t *core) {
    if (!core) return;
    for (int i = 0; i < core->media_count; i++) free(core->media[i].data);
    core->magic = 0;
    free(core);
}

void core_output(core_t *core, int width, int height, int sample_rate, double fps) {
    core->width = width;
    core->height = height;
    core->sample_rate = sample_rate;
    core->fps = fps;
}

void core_caps(core_t *core, const int *caps, int count) {
    memcpy(core->caps, caps, (size_t)count * sizeof(int));
    core->ncaps = count;
}

media_t *media_add(core_t *core, int kind, int port, size_t len, const uint8_t *init, int fill) {
    if (core->media_count >= MAX_MEDIA) return NULL;
    media_t *m = &core->media[core->media_count];
    memset(m, 0, sizeof(*m));
    m->data = malloc(len ? len : 1);
    if (!m->data) return NULL;
    if (init) memcpy(m->data, init, len);
    else memset(m->data, fill, len);
    m->kind = kind;
    m->port = port;
    m->len = len;
    m->stampable = 1;
    m->present = 1;
    core->media_count++;
    return m;
}

media_t *media_add_array(JNIEnv *env, core_t *core, int kind, int port, size_t len, jbyteArray initial, int fill) {
    size_t given;
    uint8_t *bytes = bytes_copy(env, initial, &given);
    media_t *m = media_add(core, kind, port, len, bytes && given == len ? bytes : NULL, fill);
    free(bytes);
    return m;
}

media_t *media_find(core_t *core, int kind, int port) {
    for (int i = 0; i < core->media_count; i++)
        if (core->media[i].kind == kind && core->media[i].port == port) return &core->media[i];
    return NULL;
}

media_t *media_first(core_t *core, int kind) {
    for (int i = 0; i < core->media_count; i++) if (core->media[i].kind == kind) return &core->media[i];
    return NULL;
}

jbyteArray media_bytes(JNIEnv *env, const media_t *m, int orEmpty) {
    if (m) return bytes_new(env, m->data, m->len);
    return orEmpty ? bytes_new(env, "", 0) : NULL;
}

jboolean media_restore(JNIEnv *env, media_t *m, jbyteArray data) {
    if (!m || !data || (size_t)(*env)->GetArrayLength(env, data) != m->len) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, (jsize)m->len, (jbyte *)m->data);
    return JNI_TRUE;
}

jboolean media_written(const media_t *m) {
    return m && m->written ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------ test card */

static const uint32_t BARS[8] = {
    0xC0C0C0, 0xC0C000, 0x00C0C0, 0x00C000, 0xC000C0, 0xC00000, 0x0000C0, 0x202020
};

void card_render_argb(const core_t *core, uint32_t *pixels, int width, int height) {
    if (width <= 0 || height <= 0) return;
    int bandHeight = height / 16 > 0 ? height / 16 : 1;
    int band = (int)((core->frame * 2) % (uint64_t)height);
    int topRows = height / 16 > 0 ? height / 16 : 1;
    int inputRows = height / 8 > 0 ? height / 8 : 1;
    int inputTop = height - inputRows;
    for (int y = 0; y < height; y++) {
        uint32_t *row = pixels + (size_t)y * width;
        int inBand = y >= band && y < band + bandHeight;
        for (int x = 0; x < width; x++) {
            uint32_t c = BARS[(x * 8) / width];
            if (y < topRows) {
                /* The frame counter, sixteen cells, lowest bit at the left. */
                int bit = (x * 16) / width;
                c = ((core->frame >> bit) & 1) ? 0xFFFF00 : 0x000000;
            } else if (y >= inputTop) {
                /* Four rows of sixteen cells: player 1 low/high half, player 2 low/high half. */
                int part = ((y - inputTop) * 4) / inputRows;
                int bit = (x * 16) / width + (part & 1) * 16;
                uint32_t value = core->input[part >> 1];
                c = ((value >> bit) & 1) ? 0xFFFFFF : 0x303030;
            } else if (inBand) {
                c ^= 0xFFFFFF;
            }
            row[x] = 0xFF000000u | c;
        }
    }
}

int card_to_intarray(JNIEnv *env, core_t *core, jintArray pixels, int width, int height) {
    if (!pixels || width <= 0 || height <= 0) return 0;
    jsize capacity = (*env)->GetArrayLength(env, pixels);
    if ((jlong)width * height > capacity) height = capacity / width;
    if (height <= 0) return 0;
    jint *target = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
    if (!target) return 0;
    card_render_argb(core, (uint32_t *)target, width, height);
    (*env)->ReleasePrimitiveArrayCritical(env, pixels, target, 0);
    return height;
}

/* ------------------------------------------------------------------ audio */

int audio_frames(core_t *core) {
    if (core->sample_rate <= 0 || core->fps <= 0) return 0;
    double exact = core->audio_acc + (double)core->sample_rate / core->fps;
    int frames = (int)exact;
    core->audio_acc = exact - frames;
    return frames;
}

int silence_shorts(JNIEnv *env, jshortArray audio, int frames, int channels) {
    if (!audio || frames <= 0) return 0;
    jsize capacity = (*env)->GetArrayLength(env, audio);
    if ((jlong)frames * channels > capacity) frames = capacity / channels;
    if (frames <= 0) return 0;
    jshort *target = (*env)->GetPrimitiveArrayCritical(env, audio, NULL);
    if (!target) return 0;
    memset(target, 0, (size_t)frames * channels * sizeof(jshort));
    (*env)->ReleasePrimitiveArrayCritical(env, audio, target, 0);
    return frames;
}

int silence_floats(JNIEnv *env, jfloatArray audio, int count) {
    if (!audio || count <= 0) return 0;
    jsize capacity = (*env)->GetArrayLength(env, audio);
    if (count > capacity) count = capacity;
    jfloat *target = (*env)->GetPrimitiveArrayCritical(env, audio, NULL);
    if (!target) return 0;
    for (int i = 0; i < count; i++) target[i] = 0.0f;
    (*env)->ReleasePrimitiveArrayCritical(env, audio, target, 0);
    return count;
}

/* ------------------------------------------------------------------ frames */

static void put_le32(uint8_t *p, uint32_t v) {
    p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); p[2] = (uint8_t)(v >> 16); p[3] = (uint8_t)(v >> 24);
}

static void put_le64(uint8_t *p, uint64_t v) {
    put_le32(p, (uint32_t)v);
    put_le32(p + 4, (uint32_t)(v >> 32));
}

static uint32_t get_le32(const uint8_t *p) {
    return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static uint64_t get_le64(const uint8_t *p) {
    return (uint64_t)get_le32(p) | ((uint64_t)get_le32(p + 4) << 32);
}

void core_step(core_t *core, const uint32_t *inputs, int count) {
    uint32_t any = 0;
    for (int i = 0; i < 8; i++) {
        core->input[i] = i < count ? inputs[i] : 0;
        any |= core->input[i];
    }
    core->frame++;
    if ((any & core->stamp_mask) == 0) return;
    /* The stand-in's only "game logic": input writes a small record into the writable media. */
    uint8_t record[16] = {'F', 'C', 'S', 'T'};
    put_le32(record + 4, (uint32_t)core->frame);
    put_le32(record + 8, core->input[0]);
    put_le32(record + 12, core->input[1]);
    for (int i = 0; i < core->media_count; i++) {
        media_t *m = &core->media[i];
        if (!m->stampable || !m->present || m->protect || m->len == 0) continue;
        memcpy(m->data, record, m->len < sizeof(record) ? m->len : sizeof(record));
        m->written = 1;
        m->writes++;
    }
}

int frame_run(JNIEnv *env, core_t *core, const uint32_t *inputs, int count, jintArray pixels, jshortArray audio) {
    core_step(core, inputs, count);
    card_to_intarray(env, core, pixels, core->width, core->height);
    return silence_shorts(env, audio, audio_frames(core), 2);
}

void wh_frame(JNIEnv *env, core_t *core, const uint32_t *inputs, int count, jintArray pixels, jshortArray audio,
              jintArray result) {
    int frames = frame_run(env, core, inputs, count, pixels, audio);
    int values[3] = {core->width, core->height, frames};
    set_result(env, result, values, 3);
}

void handheld_frame(JNIEnv *env, core_t *core, jint buttons, jintArray pixels, jshortArray audio, jintArray result) {
    uint32_t in = (uint32_t)buttons;
    int frames = frame_run(env, core, &in, 1, pixels, audio);
    set_result(env, result, &frames, 1);
}

/* ------------------------------------------------------------------ states */

/*
 * Layout (little endian): [0,16) magic, [16,20) version 2, [20,24) system, [24,32) total length,
 * [32,40) frame, [40,72) eight inputs, [72,76) disc index, [76,80) FDS side, [80,84) FDS
 * inserted, [84,88) media count, [88,160) zero, then per medium: kind, port, length, bytes.
 * N64 states carry the FCN64SV01 magic the front end checks; all others FCSTUB-STATE.
 */
#define STATE_HEADER 160

static void state_magic(int system, uint8_t magic[16]) {
    memset(magic, 0, 16);
    memcpy(magic, system == SYS_N64 ? "FCN64SV01" : "FCSTUB-STATE", system == SYS_N64 ? 9 : 12);
}

jbyteArray state_save(JNIEnv *env, core_t *core) {
    size_t total = STATE_HEADER;
    for (int i = 0; i < core->media_count; i++) total += 12 + core->media[i].len;
    uint8_t *out = calloc(1, total);
    if (!out) {
        throw_class(env, "java/lang/OutOfMemoryError", "state");
        return NULL;
    }
    state_magic(core->system, out);
    put_le32(out + 16, 2);
    put_le32(out + 20, (uint32_t)core->system);
    put_le64(out + 24, total);
    put_le64(out + 32, core->frame);
    for (int i = 0; i < 8; i++) put_le32(out + 40 + 4 * i, core->input[i]);
    put_le32(out + 72, (uint32_t)core->disc_index);
    put_le32(out + 76, (uint32_t)core->fds_side);
    put_le32(out + 80, (uint32_t)core->fds_inserted);
    put_le32(out + 84, (uint32_t)core->media_count);
    size_t at = STATE_HEADER;
    for (int i = 0; i < core->media_count; i++) {
        media_t *m = &core->media[i];
        put_le32(out + at, (uint32_t)m->kind);
        put_le32(out + at + 4, (uint32_t)m->port);
        put_le32(out + at + 8, (uint32_t)m->len);
        memcpy(out + at + 12, m->data, m->len);
        at += 12 + m->len;
    }
    jbyteArray result = bytes_new(env, out, total);
    free(out);
    return result;
}

static int state_header_ok(const uint8_t *s, size_t len, int system) {
    uint8_t magic[16];
    state_magic(system, magic);
    if (len < STATE_HEADER || memcmp(s, magic, 16) != 0) return 0;
    if (get_le32(s + 16) != 2 || get_le32(s + 20) != (uint32_t)system) return 0;
    if (get_le64(s + 24) != len) return 0;
    for (size_t i = 88; i < STATE_HEADER; i++) if (s[i]) return 0;
    return 1;
}

int state_parse_media(const uint8_t *s, size_t len, int system, int kind, uint8_t **out, size_t *outlen) {
    if (!state_header_ok(s, len, system)) return -1;
    uint32_t count = get_le32(s + 84);
    size_t at = STATE_HEADER;
    for (uint32_t i = 0; i < count; i++) {
        if (len - at < 12) return -1;
        uint32_t k = get_le32(s + at), n = get_le32(s + at + 8);
        if (len - at - 12 < n) return -1;
        if ((int)k == kind) {
            *out = malloc(n ? n : 1);
            if (!*out) return -1;
            memcpy(*out, s + at + 12, n);
            *outlen = n;
            return 1;
        }
        at += 12 + n;
    }
    return 0;
}

int state_load(JNIEnv *env, core_t *core, jbyteArray state) {
    size_t len = 0;
    uint8_t *s = bytes_copy(env, state, &len);
    if (!s) return 0;
    int ok = state_header_ok(s, len, core->system);
    uint32_t count = ok ? get_le32(s + 84) : 0;
    if (ok && count != (uint32_t)core->media_count) ok = 0;
    int disc = ok ? (int)get_le32(s + 72) : 0;
    if (ok && core->disc_count > 0 && (disc < -1 || disc >= core->disc_count)) ok = 0;
    /* Check every medium first, so a refused state changes nothing. */
    size_t at = STATE_HEADER;
    for (uint32_t i = 0; ok && i < count; i++) {
        media_t *m = &core->media[i];
        if (len - at < 12) { ok = 0; break; }
        if ((int)get_le32(s + at) != m->kind || (int)get_le32(s + at + 4) != m->port ||
            get_le32(s + at + 8) != m->len || len - at - 12 < m->len) { ok = 0; break; }
        at += 12 + m->len;
    }
    if (ok && at != len) ok = 0;
    if (ok) {
        core->frame = get_le64(s + 32);
        for (int i = 0; i < 8; i++) core->input[i] = get_le32(s + 40 + 4 * i);
        if (core->disc_count > 0) core->disc_index = disc;
        core->fds_side = (int)get_le32(s + 76);
        core->fds_inserted = (int)get_le32(s + 80);
        at = STATE_HEADER;
        for (uint32_t i = 0; i < count; i++) {
            media_t *m = &core->media[i];
            memcpy(m->data, s + at + 12, m->len);
            at += 12 + m->len;
        }
    }
    free(s);
    return ok;
}

void set_result(JNIEnv *env, jintArray result, const int *values, int count) {
    if (!result) return;
    jsize n = (*env)->GetArrayLength(env, result);
    if (count > n) count = n;
    if (count > 0) (*env)->SetIntArrayRegion(env, result, 0, count, (const jint *)values);
}

jintArray new_ints(JNIEnv *env, const int *values, int count) {
    jintArray array = (*env)->NewIntArray(env, count);
    if (array && count > 0) (*env)->SetIntArrayRegion(env, array, 0, count, (const jint *)values);
    return array;
}

int int_array(JNIEnv *env, jintArray array, uint32_t *out, int max) {
    if (!array) return 0;
    jsize n = (*env)->GetArrayLength(env, array);
    if (n > max) n = max;
    (*env)->GetIntArrayRegion(env, array, 0, n, (jint *)out);
    return n;
}

/* ------------------------------------------------------------------ disc cores */

jint disc_region_code(JNIEnv *env, jstring discPath, jint japan, jint europe, jint other) {
    char *path = string_utf8(env, discPath);
    char region[16], peripherals[17];
    int ok = path && disc_probe(path, region, peripherals) == 0;
    free(path);
    if (!ok) return 0;
    return strcmp(region, "japan") == 0 ? japan : strcmp(region, "europe") == 0 ? europe : other;
}

int disc_open(core_t *core, JNIEnv *env, jstring discPath, char region[16]) {
    char *path = string_utf8(env, discPath);
    char peripherals[17];
    int ok = path && disc_probe(path, region, peripherals) == 0;
    if (ok) {
        core->disc_count = disc_count(path);
        core->disc_index = 0;
        snprintf(core->text, sizeof(core->text), "%s", peripherals);
    }
    free(path);
    return ok;
}

jboolean disc_eject(core_t *core) {
    if (!core || core->disc_index == -1) return JNI_FALSE;
    core->disc_index = -1;
    return JNI_TRUE;
}

jboolean disc_insert(core_t *core, jint index) {
    if (!core || index < 0 || index >= core->disc_count) return JNI_FALSE;
    core->disc_index = index;
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ JNI helpers */

void throw_class(JNIEnv *env, const char *cls, const char *fmt, ...) {
    if ((*env)->ExceptionCheck(env)) return;
    char message[512];
    va_list args;
    va_start(args, fmt);
    vsnprintf(message, sizeof(message), fmt, args);
    va_end(args);
    jclass type = (*env)->FindClass(env, cls);
    if (type) (*env)->ThrowNew(env, type, message);
}

void throw_password(JNIEnv *env, int status) {
    if ((*env)->ExceptionCheck(env)) return;
    jclass type = (*env)->FindClass(env, "com/lorbelio/fcemulator/android/ArchivePasswordFailure");
    if (!type) return;
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(I)V");
    if (!init) return;
    jobject failure = (*env)->NewObject(env, type, init, (jint)status);
    if (failure) (*env)->Throw(env, (jthrowable)failure);
}

uint8_t *bytes_copy(JNIEnv *env, jbyteArray array, size_t *len) {
    *len = 0;
    if (!array) return NULL;
    jsize n = (*env)->GetArrayLength(env, array);
    uint8_t *copy = malloc(n > 0 ? (size_t)n : 1);
    if (!copy) {
        throw_class(env, "java/lang/OutOfMemoryError", "byte[] copy");
        return NULL;
    }
    if (n > 0) (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *)copy);
    *len = (size_t)n;
    return copy;
}

int bytes_apply(JNIEnv *env, jbyteArray array, int (*fn)(const uint8_t *, size_t), int fallback) {
    size_t len;
    uint8_t *data = bytes_copy(env, array, &len);
    int result = data ? fn(data, len) : fallback;
    free(data);
    return result;
}

jbyteArray bytes_new(JNIEnv *env, const void *data, size_t len) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize)len);
    if (array && len) (*env)->SetByteArrayRegion(env, array, 0, (jsize)len, (const jbyte *)data);
    return array;
}

char *string_utf8(JNIEnv *env, jstring value) {
    if (!value) return NULL;
    jsize n = (*env)->GetStringLength(env, value);
    jchar *units = malloc((size_t)(n > 0 ? n : 1) * sizeof(jchar));
    char *out = malloc((size_t)n * 3 + 1);
    if (!units || !out) {
        free(units);
        free(out);
        return NULL;
    }
    (*env)->GetStringRegion(env, value, 0, n, units);
    size_t o = 0;
    for (jsize i = 0; i < n; i++) {
        uint32_t c = units[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && units[i + 1] >= 0xDC00 && units[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (units[i + 1] - 0xDC00);
            i++;
        } else if (c >= 0xD800 && c < 0xE000) {
            c = 0xFFFD;
        }
        if (c < 0x80) out[o++] = (char)c;
        else if (c < 0x800) {
            out[o++] = (char)(0xC0 | (c >> 6));
            out[o++] = (char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out[o++] = (char)(0xE0 | (c >> 12));
            out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
            out[o++] = (char)(0x80 | (c & 0x3F));
        } else {
            out[o++] = (char)(0xF0 | (c >> 18));
            out[o++] = (char)(0x80 | ((c >> 12) & 0x3F));
            out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
            out[o++] = (char)(0x80 | (c & 0x3F));
        }
    }
    out[o] = 0;
    free(units);
    return out;
}

jstring string_new(JNIEnv *env, const char *utf8) {
    if (!utf8) return NULL;
    size_t n = strlen(utf8);
    jchar *units = malloc((n + 1) * sizeof(jchar) * 2);
    if (!units) return NULL;
    size_t o = 0;
    const uint8_t *p = (const uint8_t *)utf8;
    for (size_t i = 0; i < n;) {
        uint32_t c = p[i];
        int extra = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : -1;
        if (extra < 0 || (extra > 0 && i + (size_t)extra >= n)) {
            units[o++] = 0xFFFD;
            i++;
            continue;
        }
        if (extra > 0) {
            c &= 0x3F >> extra;
            int bad = 0;
            for (int k = 1; k <= extra; k++) {
                if ((p[i + k] & 0xC0) != 0x80) bad = 1;
                c = (c << 6) | (p[i + k] & 0x3F);
            }
            if (bad) {
                units[o++] = 0xFFFD;
                i++;
                continue;
            }
        }
        i += extra + 1;
        if (c >= 0x10000) {
            c -= 0x10000;
            units[o++] = (jchar)(0xD800 + (c >> 10));
            units[o++] = (jchar)(0xDC00 + (c & 0x3FF));
        } else {
            units[o++] = (jchar)c;
        }
    }
    jstring result = (*env)->NewString(env, units, (jsize)o);
    free(units);
    return result;
}

jobjectArray strings_new(JNIEnv *env, char **values, int count) {
    jclass type = (*env)->FindClass(env, "java/lang/String");
    if (!type) return NULL;
    jobjectArray array = (*env)->NewObjectArray(env, count, type, NULL);
    if (!array) return NULL;
    for (int i = 0; i < count; i++) {
        jstring s = string_new(env, values[i] ? values[i] : "");
        if (!s) return NULL;
        (*env)->SetObjectArrayElement(env, array, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return array;
}

int checkpoint(JNIEnv *env, jobject cp) {
    if ((*env)->ExceptionCheck(env)) return 1;
    if (!cp) return 0;
    jclass type = (*env)->GetObjectClass(env, cp);
    jmethodID check = (*env)->GetMethodID(env, type, "check", "()V");
    if (check) {
        (*env)->CallVoidMethod(env, cp, check);
    } else {
        /* A Kotlin function value handed over where a Checkpoint was declared. */
        (*env)->ExceptionClear(env);
        jmethodID invoke = (*env)->GetMethodID(env, type, "invoke", "()Ljava/lang/Object;");
        if (invoke) {
            jobject r = (*env)->CallObjectMethod(env, cp, invoke);
            if (r) (*env)->DeleteLocalRef(env, r);
        }
    }
    (*env)->DeleteLocalRef(env, type);
    return (*env)->ExceptionCheck(env) ? 1 : 0;
}

/* ------------------------------------------------------------------ hashing */

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_t *s, const uint8_t *p) {
    uint32_t w[64];
    for (int i = 0; i < 16; i++)
        w[i] = ((uint32_t)p[4 * i] << 24) | ((uint32_t)p[4 * i + 1] << 16) | ((uint32_t)p[4 * i + 2] << 8) | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    uint32_t a = s->h[0], b = s->h[1], c = s->h[2], d = s->h[3], e = s->h[4], f = s->h[5], g = s->h[6], h = s->h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d;
    s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

void sha256_init(sha256_t *s) {
    static const uint32_t H0[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(s->h, H0, sizeof(H0));
    s->len = 0;
    s->fill = 0;
}

void sha256_update(sha256_t *s, const void *data, size_t len) {
    const uint8_t *p = data;
    s->len += len;
    while (len > 0) {
        if (s->fill == 0 && len >= 64) {
            sha256_block(s, p);
            p += 64;
            len -= 64;
            continue;
        }
        size_t take = 64 - s->fill < len ? 64 - s->fill : len;
        memcpy(s->buf + s->fill, p, take);
        s->fill += take;
        p += take;
        len -= take;
        if (s->fill == 64) {
            sha256_block(s, s->buf);
            s->fill = 0;
        }
    }
}

void sha256_final(sha256_t *s, uint8_t out[32]) {
    uint64_t bits = s->len * 8;
    uint8_t pad = 0x80;
    sha256_update(s, &pad, 1);
    uint8_t zero = 0;
    while (s->fill != 56) sha256_update(s, &zero, 1);
    uint8_t length[8];
    for (int i = 0; i < 8; i++) length[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha256_update(s, length, 8);
    for (int i = 0; i < 8; i++) {
        out[4 * i] = (uint8_t)(s->h[i] >> 24);
        out[4 * i + 1] = (uint8_t)(s->h[i] >> 16);
        out[4 * i + 2] = (uint8_t)(s->h[i] >> 8);
        out[4 * i + 3] = (uint8_t)s->h[i];
    }
}

void hex_lower(const uint8_t *data, size_t len, char *out) {
    static const char digits[] = "0123456789abcdef";
    for (size_t i = 0; i < len; i++) {
        out[2 * i] = digits[data[i] >> 4];
        out[2 * i + 1] = digits[data[i] & 15];
    }
    out[2 * len] = 0;
}

void sha256_hex(const void *data, size_t len, char out[65]) {
    sha256_t s;
    uint8_t digest[32];
    sha256_init(&s);
    sha256_update(&s, data, len);
    sha256_final(&s, digest);
    hex_lower(digest, 32, out);
}

uint32_t crc32_of(const void *data, size_t len) {
    uLong crc = crc32(0L, Z_NULL, 0);
    const uint8_t *p = data;
    while (len > 0) {
        uInt chunk = len > 0x40000000u ? 0x40000000u : (uInt)len;
        crc = crc32(crc, p, chunk);
        p += chunk;
        len -= chunk;
    }
    return (uint32_t)crc;
}

/* ------------------------------------------------------------------ text */

static void sb_reserve(sb_t *b, size_t more) {
    if (b->len + more + 1 <= b->cap) return;
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->len + more + 1) cap *= 2;
    char *grown = realloc(b->s, cap);
    if (!grown) abort();
    b->s = grown;
    b->cap = cap;
}

void sb_add(sb_t *b, const char *text) {
    size_t n = strlen(text);
    sb_reserve(b, n);
    memcpy(b->s + b->len, text, n);
    b->len += n;
    b->s[b->len] = 0;
}

void sb_addf(sb_t *b, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    int n = vsnprintf(NULL, 0, fmt, args);
    va_end(args);
    if (n < 0) return;
    sb_reserve(b, (size_t)n);
    va_start(args, fmt);
    vsnprintf(b->s + b->len, (size_t)n + 1, fmt, args);
    va_end(args);
    b->len += (size_t)n;
}

void sb_json(sb_t *b, const char *text) {
    if (!text) {
        sb_add(b, "null");
        return;
    }
    sb_add(b, "\"");
    for (const uint8_t *p = (const uint8_t *)text; *p; p++) {
        char one[8];
        switch (*p) {
        case '"': sb_add(b, "\\\""); break;
        case '\\': sb_add(b, "\\\\"); break;
        case '\n': sb_add(b, "\\n"); break;
        case '\r': sb_add(b, "\\r"); break;
        case '\t': sb_add(b, "\\t"); break;
        default:
            if (*p < 0x20) {
                snprintf(one, sizeof(one), "\\u%04x", *p);
                sb_add(b, one);
            } else {
                one[0] = (char)*p;
                one[1] = 0;
                sb_add(b, one);
            }
        }
    }
    sb_add(b, "\"");
}

void sb_add_json(sb_t *b, const char *text, const char *value) {
    sb_add(b, text);
    sb_json(b, value);
}

void sb_free(sb_t *b) {
    free(b->s);
    b->s = NULL;
    b->len = b->cap = 0;
}

/* ------------------------------------------------------------------ files */

int identity_of(const char *path, char out[256]) {
    struct stat st;
    if (lstat(path, &st) != 0) return -1;
    snprintf(out, 256, "%llu:%llu:%lld:%lld:%ld:%lld:%ld",
             (unsigned long long)st.st_dev, (unsigned long long)st.st_ino, (long long)st.st_size,
             (long long)st.st_mtim.tv_sec, (long)st.st_mtim.tv_nsec,
             (long long)st.st_ctim.tv_sec, (long)st.st_ctim.tv_nsec);
    return 0;
}

uint8_t *file_read(const char *path, size_t max, size_t *len) {
    *len = 0;
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    struct stat st;
    if (fstat(fileno(f), &st) != 0 || !S_ISREG(st.st_mode) || (uint64_t)st.st_size > max) {
        fclose(f);
        return NULL;
    }
    size_t n = (size_t)st.st_size;
    uint8_t *data = malloc(n ? n : 1);
    if (!data || fread(data, 1, n, f) != n) {
        free(data);
        fclose(f);
        return NULL;
    }
    fclose(f);
    *len = n;
    return data;
}

int write_full(int fd, const void *buffer, size_t n) {
    size_t done = 0;
    while (done < n) {
        ssize_t w = write(fd, (const char *)buffer + done, n - done);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        done += (size_t)w;
    }
    return 0;
}

int name_is_driver(const char *name) {
    if (!name) return 0;
    size_t n = strlen(name);
    if (n == 0 || n > 64) return 0;
    for (size_t i = 0; i < n; i++) {
        char c = name[i];
        if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) return 0;
    }
    return 1;
}

void path_extension(const char *path, char out[17]) {
    out[0] = 0;
    if (!path) return;
    const char *base = strrchr(path, '/');
    base = base ? base + 1 : path;
    const char *dot = strrchr(base, '.');
    if (!dot || dot == base || strlen(dot + 1) > 16) return;
    size_t i = 0;
    for (const char *p = dot + 1; *p; p++) out[i++] = (char)tolower((unsigned char)*p);
    out[i] = 0;
}
