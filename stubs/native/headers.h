/*
 * fcnes_jni stand-in: cartridge header readers (see headers.c). A stand-in for the emulator
 * cores, not an emulator.
 */
#ifndef FCNES_HEADERS_H
#define FCNES_HEADERS_H

#include <stddef.h>
#include <stdint.h>

#define FDS_SIDE 65500
#define QD_SIDE 65536

enum { NES_HEADER = 1, NES_FORMAT, NES_NO_PRG, NES_TRUNCATED, NES_LIMIT };
typedef struct { int nes2, mapper, battery, pal, trainer, batteryBytes; size_t prg, chr; } ines_t;
int ines_parse(const uint8_t *rom, size_t len, ines_t *out);

enum { FDS_HEADER = 1, FDS_FDS_HEADER, FDS_TRUNCATED, FDS_LIMIT, FDS_STRUCTURE };
typedef struct { int sides, qd; size_t offset, stride; } fds_t;
/* qdHint: 1 = .qd name, 0 = .fds name, -1 = unknown */
int fds_parse(const uint8_t *image, size_t len, int qdHint, fds_t *out);

enum { GB_HEADER = 1, GB_UNSUPPORTED };
int gb_cart(const uint8_t *rom, size_t len, int cart[5], int *type);
int gb_checksum_ok(const uint8_t *rom, size_t len);

enum { GBA_SIZE = 1, GBA_FIXED, GBA_CHECKSUM };
int gba_cart(const uint8_t *rom, size_t len, int cart[3]);
int gba_header_check(const uint8_t *rom, size_t len);

enum { SNES_SIZE = 1, SNES_HEADER, SNES_AMBIGUOUS, SNES_BOARD };
typedef struct {
    size_t copier;
    const uint8_t *header;
    const char *board;
    int region, romBytes, battery, sram, rtc, copro, coproOptional;
    const char *coproName;
} snes_t;
int snes_parse(const uint8_t *content, size_t len, snes_t *out);
int snes_own_coprocessor(const uint8_t *content, size_t len);

enum { MD_SIZE = 1, MD_HEADER };
int md_region(const uint8_t *rom, size_t len);
int md_check(const uint8_t *rom, size_t len, int x32);
int md_sram_bytes(const uint8_t *rom, size_t len);
int md_eeprom_bytes(int type);

int sega8_header(const uint8_t *rom, size_t len);
int sega8_region(const uint8_t *rom, size_t len);
int sega8_blank(const uint8_t *rom, size_t len);

int n64_order(const uint8_t *rom, size_t len);
int n64_byte(const uint8_t *rom, int order, size_t offset);
int n64_pal(int country);

enum { WS_SIZE = 1, WS_BLANK, WS_SAVE_TYPE };
int ws_footer(const uint8_t *rom, size_t len, int *color, int *save, int *battery);

enum { NGP_SIZE = 1, NGP_LICENCE };
int ngp_check(const uint8_t *rom, size_t len, int *color);

enum { PCE_SIZE = 1, PCE_SYSTEM_CARD, PCE_NO_PROGRAM, PCE_RESET_VECTOR };
int pce_check(const uint8_t *content, size_t len, int *region, const char **board, size_t *skip);

enum { A78_TRUNCATED = 1, A78_MAGIC, A78_VERSION, A78_EMPTY, A78_PAYLOAD, A78_UNSUPPORTED };
typedef struct {
    int version, controller1, controller2, tv, save, expansion, audio;
    unsigned type;
    size_t payload;
    const char *board;
} a78_t;
int a78_parse(const uint8_t *rom, size_t len, a78_t *out);

#endif
