/*
 * fcnes_jni stand-in: shared declarations.
 *
 * This folder is a STAND-IN for the app's native library fcnes_jni (the emulator cores and the
 * native archive, disc and ROM identification code), which is not part of this tree. It is NOT an
 * emulator: no console or arcade program is ever executed. It exists so the Kotlin front end can
 * be built, started and tested on a desktop JVM (Robolectric) through its real `external fun`s:
 *
 *  - create/validate calls follow the callers' conventions (handle 0 = refusal, validators throw
 *    java.io.IOException) and check what can be checked from the input (headers, sizes);
 *  - a "frame" is a plain test card that changes with the frame counter and the input;
 *  - audio is silence of the length a real core would produce at its rate;
 *  - save states and battery/persistent media round-trip exactly; a frame that carries input
 *    stamps the writable media, so "written" media can be observed;
 *  - archive listing/extraction hand on to libarchive and zlib; ROM identification computes its
 *    document (system, headers, SHA-256, canonical bytes) from the input.
 *
 * Plain C99 + JNI, no architecture-specific code (x86-64 and aarch64 alike).
 */
#ifndef FCNES_STUB_H
#define FCNES_STUB_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <stdarg.h>

#define FN(ret, object, name) \
    JNIEXPORT ret JNICALL Java_com_lorbelio_fcemulator_android_##object##_##name

/* ---- systems (tags kept inside handles and states) ---- */
enum {
    SYS_NES = 1, SYS_FDS, SYS_GB, SYS_GBA, SYS_SNES, SYS_N64, SYS_MD, SYS_32X, SYS_MCD,
    SYS_SEGA8, SYS_SATURN, SYS_PCE, SYS_PS1, SYS_NGP, SYS_WS, SYS_A2600, SYS_A5200,
    SYS_A7800, SYS_ARCADE, SYS_ARCADE_AUDIO, SYS_PGM
};

/* ---- persistent media ---- */
#define MAX_MEDIA 8
typedef struct {
    int kind;          /* caller's kind code (system specific) */
    int port;          /* slot / port / side */
    uint8_t *data;
    size_t len;
    int written;       /* written since creation (or since the caller restored it) */
    int64_t writes;    /* number of frames that wrote it */
    int stampable;     /* a frame with input writes into it */
    int protect;       /* write-protected (FDS sides) */
    int present;       /* inserted / connected */
} media_t;

typedef struct core {
    uint32_t magic;
    int system;
    int width, height;            /* test card size */
    int sample_rate;
    double fps;
    double audio_acc;             /* fractional samples carried between frames */
    int channels;                 /* 1 mono, 2 stereo */
    uint64_t frame;
    uint32_t input[8];
    int caps[16];
    int ncaps;
    int args[16];                 /* creation arguments kept for echoes */
    media_t media[MAX_MEDIA];
    int media_count;
    int disc_count, disc_index;   /* disc_index -1 = tray open / empty */
    int fds_side, fds_inserted;
    float gain_db;                /* arcade playback audio */
    char text[256];               /* driver id, peripherals, ... */
    int64_t extra[8];             /* dials, analog, pointer, ... */
    uint32_t stamp_mask;          /* input bits that count as "the game writes its media" */
} core_t;

/* ---- handles ---- */
core_t *core_new(int system);
jlong core_register(core_t *core);
/* Looks a handle up; throws IllegalStateException and returns NULL when it is not a live handle
 * of one of the given systems (system2 may be 0). */
core_t *core_get(JNIEnv *env, jlong handle, int system, int system2);
void core_destroy(jlong handle);
void core_free(core_t *core); /* for a core that was never registered */
/* The test card size and the audio and frame rates of a core. */
void core_output(core_t *core, int width, int height, int sample_rate, double fps);
void core_caps(core_t *core, const int *caps, int count);  /* what nativeCapabilities returns */

media_t *media_add(core_t *core, int kind, int port, size_t len, const uint8_t *init, int fill);
/* media_add with the bytes of a Java byte[] when it holds exactly len bytes, else filled. */
media_t *media_add_array(JNIEnv *env, core_t *core, int kind, int port, size_t len, jbyteArray initial, int fill);
media_t *media_find(core_t *core, int kind, int port);
media_t *media_first(core_t *core, int kind);   /* the first medium of a kind, any port */
/* A copy of a medium's bytes; for a missing medium NULL, or an empty array when orEmpty is set. */
jbyteArray media_bytes(JNIEnv *env, const media_t *m, int orEmpty);
/* Overwrites a medium with data of its exact length; JNI_FALSE for a missing medium, null data or
 * another length. */
jboolean media_restore(JNIEnv *env, media_t *m, jbyteArray data);
jboolean media_written(const media_t *m);      /* JNI_FALSE for a missing medium */

/* ---- frames, audio, states ---- */
void card_render_argb(const core_t *core, uint32_t *pixels, int width, int height);
/* Fills a Java int[] with the test card (clamped to the array); returns rows written. */
int card_to_intarray(JNIEnv *env, core_t *core, jintArray pixels, int width, int height);
/* Number of audio frames for this video frame (fraction carried). */
int audio_frames(core_t *core);
int silence_shorts(JNIEnv *env, jshortArray audio, int frames, int channels);
int silence_floats(JNIEnv *env, jfloatArray audio, int count);
/* One frame: stores input, advances the counter, stamps media when input is non-zero. */
void core_step(core_t *core, const uint32_t *inputs, int count);
/* core_step, then the test card into pixels (core size) and silence into audio (stereo); returns
 * the audio frames written. */
int frame_run(JNIEnv *env, core_t *core, const uint32_t *inputs, int count, jintArray pixels, jshortArray audio);
/* frame_run with result [width, height, audio frames]. */
void wh_frame(JNIEnv *env, core_t *core, const uint32_t *inputs, int count, jintArray pixels, jshortArray audio,
              jintArray result);
/* frame_run of one input word with result [audio frames] (the handhelds). */
void handheld_frame(JNIEnv *env, core_t *core, jint buttons, jintArray pixels, jshortArray audio, jintArray result);
jbyteArray state_save(JNIEnv *env, core_t *core);
int state_load(JNIEnv *env, core_t *core, jbyteArray state);
int state_parse_media(const uint8_t *state, size_t len, int system, int kind, uint8_t **out, size_t *outlen);
void set_result(JNIEnv *env, jintArray result, const int *values, int count);
jintArray new_ints(JNIEnv *env, const int *values, int count);
/* Reads at most max ints of a Java int[] (null = none); returns how many. */
int int_array(JNIEnv *env, jintArray array, uint32_t *out, int max);

/* ---- JNI helpers ---- */
void throw_class(JNIEnv *env, const char *cls, const char *fmt, ...);
#define throw_io(env, ...) throw_class(env, "java/io/IOException", __VA_ARGS__)
#define throw_state(env, ...) throw_class(env, "java/lang/IllegalStateException", __VA_ARGS__)
#define throw_arg(env, ...) throw_class(env, "java/lang/IllegalArgumentException", __VA_ARGS__)
void throw_password(JNIEnv *env, int status);
uint8_t *bytes_copy(JNIEnv *env, jbyteArray array, size_t *len); /* NULL for null array */
jbyteArray bytes_new(JNIEnv *env, const void *data, size_t len);
char *string_utf8(JNIEnv *env, jstring value);                   /* NULL for null string */
jstring string_new(JNIEnv *env, const char *utf8);
jobjectArray strings_new(JNIEnv *env, char **values, int count);
/* Calls checkpoint.check(); returns non-zero when an exception is now pending. */
int checkpoint(JNIEnv *env, jobject cp);
/* fn(bytes, length) of a Java byte[]; fallback for a null array. */
int bytes_apply(JNIEnv *env, jbyteArray array, int (*fn)(const uint8_t *, size_t), int fallback);

/* ---- hashing ---- */
typedef struct { uint32_t h[8]; uint64_t len; uint8_t buf[64]; size_t fill; } sha256_t;
void sha256_init(sha256_t *s);
void sha256_update(sha256_t *s, const void *data, size_t len);
void sha256_final(sha256_t *s, uint8_t out[32]);
void sha256_hex(const void *data, size_t len, char out[65]);
void hex_lower(const uint8_t *data, size_t len, char *out);
uint32_t crc32_of(const void *data, size_t len);

/* ---- growable text (JSON) ---- */
typedef struct { char *s; size_t len, cap; } sb_t;
void sb_add(sb_t *b, const char *text);
void sb_addf(sb_t *b, const char *fmt, ...);
void sb_json(sb_t *b, const char *text); /* quoted, escaped */
void sb_add_json(sb_t *b, const char *text, const char *value); /* sb_add(text), then sb_json(value) */
void sb_free(sb_t *b);

/* ---- files ---- */
int identity_of(const char *path, char out[256]); /* 0 ok, -1 errno set */
uint8_t *file_read(const char *path, size_t max, size_t *len); /* NULL on failure */
int write_full(int fd, const void *buffer, size_t n);           /* 0, or -1 with errno set */
int name_is_driver(const char *name);           /* [a-z0-9_]{1,64} */
void path_extension(const char *path, char out[17]);  /* lowercase, "" when none/longer than 16 */

/* ---- optical packages (discs.c) ---- */
const char *disc_system_for(const char *path);                 /* system named by the extension */
int disc_probe(const char *path, char region[16], char peripherals[17]); /* 0 = readable disc */
int disc_count(const char *path);                               /* discs the package holds */

/* ---- disc cores (common.c) ---- */
/* The caller's code for the region of the disc package at discPath; 0 when it is no readable disc. */
jint disc_region_code(JNIEnv *env, jstring discPath, jint japan, jint europe, jint other);
/* Puts the package's discs in a disc core, the first in the drive and its peripherals in text. */
int disc_open(core_t *core, JNIEnv *env, jstring discPath, char region[16]);
jboolean disc_eject(core_t *core);             /* JNI_FALSE when the tray is already open */
jboolean disc_insert(core_t *core, jint index);  /* JNI_FALSE for a disc the package lacks */

/* ---- archives (archive.c) ---- */
/* Lists a ZIP/7z held in memory: fills names/sizes of file members (caller frees with
 * mem_list_free). Returns member count or -1 when the bytes are not a readable archive. */
typedef struct { char *name; int64_t size; uint32_t crc; } mem_member_t;
int mem_archive_list(const uint8_t *data, size_t len, mem_member_t **members);
int file_archive_list(const char *path, mem_member_t **members);
void mem_list_free(mem_member_t *members, int count);

/* ---- JNI calls several cores share (object: the Kotlin object; system, system2: as core_get) ---- */
/* The state calls (save, load) of a core. */
#define FN_STATES(object, save, load, system, system2) \
    FN(jbyteArray, object, save)(JNIEnv *env, jclass cls, jlong handle) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, system2); \
        return core ? state_save(env, core) : NULL; \
    } \
    FN(jboolean, object, load)(JNIEnv *env, jclass cls, jlong handle, jbyteArray state) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, system2); \
        return core && state_load(env, core, state) ? JNI_TRUE : JNI_FALSE; \
    }
#define FN_DESTROY(object, name) \
    FN(void, object, name)(JNIEnv *env, jclass cls, jlong handle) { \
        (void)env; (void)cls; \
        core_destroy(handle); \
    }
/* nativeSaveState, nativeLoadState and nativeDestroy. */
#define FN_SESSION(object, system) \
    FN_STATES(object, nativeSaveState, nativeLoadState, system, 0) \
    FN_DESTROY(object, nativeDestroy)
#define FN_CAPABILITIES(object, system) \
    FN(jintArray, object, nativeCapabilities)(JNIEnv *env, jclass cls, jlong handle) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, 0); \
        return core ? new_ints(env, core->caps, core->ncaps) : NULL; \
    }
/* The calls on the first medium of a kind: a copy (NULL, or an empty array when orEmpty is set,
 * for a missing medium), a restore and whether a frame has written it. */
#define FN_MEDIUM_COPY(object, name, system, kind, orEmpty) \
    FN(jbyteArray, object, name)(JNIEnv *env, jclass cls, jlong handle) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, 0); \
        return core ? media_bytes(env, media_first(core, kind), orEmpty) : NULL; \
    }
#define FN_MEDIUM_RESTORE(object, name, system, kind) \
    FN(jboolean, object, name)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, 0); \
        return core ? media_restore(env, media_first(core, kind), data) : JNI_FALSE; \
    }
#define FN_MEDIUM_WRITTEN(object, name, system, kind) \
    FN(jboolean, object, name)(JNIEnv *env, jclass cls, jlong handle) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, 0); \
        return media_written(core ? media_first(core, kind) : NULL); \
    }
/* nativeCopyPersistence, nativeRestorePersistence and nativePersistentWritten. */
#define FN_PERSISTENCE(object, system, kind, orEmpty) \
    FN_MEDIUM_COPY(object, nativeCopyPersistence, system, kind, orEmpty) \
    FN_MEDIUM_RESTORE(object, nativeRestorePersistence, system, kind) \
    FN_MEDIUM_WRITTEN(object, nativePersistentWritten, system, kind)
/* nativeRunFrame of a handheld: one input word, result [audio frames]. */
#define FN_HANDHELD_FRAME(object, system) \
    FN(void, object, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint buttons, jintArray pixels, \
                                     jshortArray audio, jintArray result) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, 0); \
        if (core) handheld_frame(env, core, buttons, pixels, audio, result); \
    }
#define FN_SAMPLE_RATE(object, system) \
    FN(jint, object, nativeSampleRate)(JNIEnv *env, jclass cls, jlong handle) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, 0); \
        return core ? core->sample_rate : 0; \
    }
/* nativeRunFrame of two input words with result [width, height, audio frames]. */
#define FN_PAIR_FRAME(object, system) \
    FN(void, object, nativeRunFrame)(JNIEnv *env, jclass cls, jlong handle, jint player0, jint player1, \
                                     jintArray pixels, jshortArray audio, jintArray result) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, 0); \
        if (!core) return; \
        uint32_t in[2] = {(uint32_t)player0, (uint32_t)player1}; \
        wh_frame(env, core, in, 2, pixels, audio, result); \
    }
/* nativeDiscCount and nativeDiscIndex (-1: tray open) of a disc core. */
#define FN_DISCS(object, system) \
    FN(jint, object, nativeDiscCount)(JNIEnv *env, jclass cls, jlong handle) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, 0); \
        return core ? core->disc_count : 0; \
    } \
    FN(jint, object, nativeDiscIndex)(JNIEnv *env, jclass cls, jlong handle) { \
        (void)cls; \
        core_t *core = core_get(env, handle, system, 0); \
        return core ? core->disc_index : -1; \
    }

#define STUB_MAGIC 0x46434e53u

#endif
