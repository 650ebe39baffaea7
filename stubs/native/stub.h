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

media_t *media_add(core_t *core, int kind, int port, size_t len, const uint8_t *init, int fill);
media_t *media_find(core_t *core, int kind, int port);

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
jbyteArray state_save(JNIEnv *env, core_t *core);
int state_load(JNIEnv *env, core_t *core, jbyteArray state);
int state_parse_media(const uint8_t *state, size_t len, int system, int kind, uint8_t **out, size_t *outlen);
void set_result(JNIEnv *env, jintArray result, const int *values, int count);
jintArray new_ints(JNIEnv *env, const int *values, int count);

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
void sb_free(sb_t *b);

/* ---- files ---- */
int identity_of(const char *path, char out[256]); /* 0 ok, -1 errno set */
uint8_t *file_read(const char *path, size_t max, size_t *len); /* NULL on failure */
int name_is_driver(const char *name);           /* [a-z0-9_]{1,64} */
void path_extension(const char *path, char out[17]);  /* lowercase, "" when none/longer than 16 */

/* ---- optical packages (discs.c) ---- */
const char *disc_system_for(const char *path);                 /* system named by the extension */
int disc_probe(const char *path, char region[16], char peripherals[17]); /* 0 = readable disc */
int disc_count(const char *path);                               /* discs the package holds */

/* ---- archives (archive.c) ---- */
/* Lists a ZIP/7z held in memory: fills names/sizes of file members (caller frees with
 * mem_list_free). Returns member count or -1 when the bytes are not a readable archive. */
typedef struct { char *name; int64_t size; uint32_t crc; } mem_member_t;
int mem_archive_list(const uint8_t *data, size_t len, mem_member_t **members);
int file_archive_list(const char *path, mem_member_t **members);
void mem_list_free(mem_member_t *members, int count);

#define STUB_MAGIC 0x46434e53u

#endif
