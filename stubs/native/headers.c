/*
 * fcnes_jni stand-in: cartridge header readers shared by the stand-in cores and the stand-in ROM
 * identification, so that what identification declares and what a "core" reports agree.
 *
 * A stand-in for the emulator cores, not an emulator (see stub.h): these functions only read the
 * documented header fields of the images (iNES, FDS/QD, Game Boy, GBA, SNES, Mega Drive, SMS/GG,
 * N64, WonderSwan, Neo Geo Pocket, PC Engine, Atari 7800).
 */
#define _GNU_SOURCE
#include "stub.h"
#include "headers.h"

#include <string.h>

static int all_same(const uint8_t *p, size_t n) {
    for (size_t i = 1; i < n; i++) if (p[i] != p[0]) return 0;
    return 1;
}

/* ------------------------------------------------------------------ NES */

static uint64_t nes2_size(unsigned low, unsigned high, uint64_t unit) {
    if (high == 0x0F) {
        unsigned exponent = low >> 2, multiplier = (low & 3) * 2 + 1;
        if (exponent > 40) return UINT64_MAX;
        return ((uint64_t)1 << exponent) * multiplier;
    }
    return (uint64_t)((high << 8) | low) * unit;
}

int ines_parse(const uint8_t *rom, size_t len, ines_t *out) {
    memset(out, 0, sizeof(*out));
    if (len >= 4 && memcmp(rom, "UNIF", 4) == 0) return NES_FORMAT;
    if (len >= 4 && memcmp(rom, "FDS\x1a", 4) == 0) return NES_FORMAT;
    if (len < 16 || memcmp(rom, "NES\x1a", 4) != 0) return NES_HEADER;
    out->nes2 = (rom[7] & 0x0C) == 0x08;
    uint64_t prg = out->nes2 ? nes2_size(rom[4], rom[9] & 0x0F, 16384) : (uint64_t)rom[4] * 16384;
    uint64_t chr = out->nes2 ? nes2_size(rom[5], rom[9] >> 4, 8192) : (uint64_t)rom[5] * 8192;
    if (prg == 0) return NES_NO_PRG;
    if (prg > 64u * 1024 * 1024 || chr > 64u * 1024 * 1024) return NES_LIMIT;
    out->trainer = (rom[6] & 4) ? 512 : 0;
    if ((uint64_t)len < 16 + out->trainer + prg + chr) return NES_TRUNCATED;
    out->prg = (size_t)prg;
    out->chr = (size_t)chr;
    out->mapper = (rom[6] >> 4) | (rom[7] & 0xF0) | (out->nes2 ? (rom[8] & 0x0F) << 8 : 0);
    out->battery = (rom[6] & 2) != 0;
    out->pal = out->nes2 ? (rom[12] & 3) == 1 : (rom[9] & 1);
    if (out->nes2 && (rom[10] >> 4)) out->batteryBytes = 64 << (rom[10] >> 4);
    else out->batteryBytes = out->battery ? 8192 : 0;
    if (!out->battery) out->batteryBytes = 0;
    return 0;
}

int fds_parse(const uint8_t *image, size_t len, int qdHint, fds_t *out) {
    memset(out, 0, sizeof(*out));
    if (len == 0) return FDS_HEADER;
    if (len >= 16 && memcmp(image, "FDS\x1a", 4) == 0) {
        int sides = image[4];
        for (int i = 5; i < 16; i++) if (image[i]) return FDS_FDS_HEADER;
        if (sides == 0) return FDS_FDS_HEADER;
        if (len < 16 + (size_t)sides * FDS_SIDE) return FDS_TRUNCATED;
        if (len > 16 + (size_t)sides * FDS_SIDE) return FDS_FDS_HEADER;
        out->offset = 16;
        out->stride = FDS_SIDE;
        out->sides = sides;
    } else if (qdHint != 0 && len % QD_SIDE == 0 && (qdHint == 1 || len % FDS_SIDE != 0)) {
        out->offset = 0;
        out->stride = QD_SIDE;
        out->sides = (int)(len / QD_SIDE);
        out->qd = 1;
    } else if (qdHint != 1 && len % FDS_SIDE == 0) {
        out->offset = 0;
        out->stride = FDS_SIDE;
        out->sides = (int)(len / FDS_SIDE);
    } else {
        return FDS_HEADER;
    }
    if (out->sides > 255 || len > 16u * 1024 * 1024) return FDS_LIMIT;
    for (int side = 0; side < out->sides; side++) {
        const uint8_t *p = image + out->offset + (size_t)side * out->stride;
        if (p[0] != 0x01 || memcmp(p + 1, "*NINTENDO-HVC*", 14) != 0) return FDS_STRUCTURE;
    }
    return 0;
}

/* ------------------------------------------------------------------ Game Boy */

int gb_cart(const uint8_t *rom, size_t len, int cart[5], int *type) {
    *type = 0;
    if (len < 0x150) return GB_HEADER;
    int t = rom[0x147];
    *type = t;
    int mapper, battery = 0, timer = 0;
    switch (t) {
    case 0x00: case 0x08: mapper = 0; break;
    case 0x09: mapper = 0; battery = 1; break;
    case 0x01: case 0x02: mapper = 1; break;
    case 0x03: mapper = 1; battery = 1; break;
    case 0x05: mapper = 2; break;
    case 0x06: mapper = 2; battery = 1; break;
    case 0x0F: mapper = 3; battery = 1; timer = 1; break;
    case 0x10: mapper = 3; battery = 1; timer = 1; break;
    case 0x11: case 0x12: mapper = 3; break;
    case 0x13: mapper = 3; battery = 1; break;
    case 0x19: case 0x1A: case 0x1C: case 0x1D: mapper = 5; break;
    case 0x1B: case 0x1E: mapper = 5; battery = 1; break;
    default: return GB_UNSUPPORTED;
    }
    static const int RAM[6] = {0, 2048, 8192, 32768, 131072, 65536};
    int ram = rom[0x149] < 6 ? RAM[rom[0x149]] : 0;
    if (mapper == 2) ram = 512;
    cart[0] = rom[0x143];
    cart[1] = mapper;
    cart[2] = battery ? ram : 0;
    cart[3] = rom[0x148] <= 8 ? 32768 << rom[0x148] : 0;
    cart[4] = timer;
    return 0;
}

int gb_checksum_ok(const uint8_t *rom, size_t len) {
    if (len < 0x150) return 0;
    uint8_t x = 0;
    for (int i = 0x134; i <= 0x14C; i++) x = (uint8_t)(x - rom[i] - 1);
    return x == rom[0x14D];
}

/* ------------------------------------------------------------------ Game Boy Advance */

int gba_cart(const uint8_t *rom, size_t len, int cart[3]) {
    if (len < 192 || len > 32u * 1024 * 1024) return GBA_SIZE;
    int type = 1, bytes = 0;
    if (memmem(rom, len, "EEPROM_V", 8)) { type = 7; bytes = 8192; }
    else if (memmem(rom, len, "SRAM_F_V", 8) || memmem(rom, len, "SRAM_V", 6)) { type = 2; bytes = 32768; }
    else if (memmem(rom, len, "FLASH1M_V", 9)) { type = 4; bytes = 131072; }
    else if (memmem(rom, len, "FLASH512_V", 10) || memmem(rom, len, "FLASH_V", 7)) { type = 3; bytes = 65536; }
    cart[0] = type;
    cart[1] = bytes;
    cart[2] = memmem(rom, len, "SIIRTC_V", 8) != NULL;
    return 0;
}

int gba_header_check(const uint8_t *rom, size_t len) {
    if (len < 192) return GBA_SIZE;
    if (rom[0xB2] != 0x96) return GBA_FIXED;
    uint8_t chk = 0;
    for (int i = 0xA0; i <= 0xBC; i++) chk = (uint8_t)(chk - rom[i]);
    chk = (uint8_t)(chk - 0x19);
    if (chk != rom[0xBD]) return GBA_CHECKSUM;
    return 0;
}

/* ------------------------------------------------------------------ Super NES */

static int snes_score(const uint8_t *h, int expectMode) {
    int score = 0;
    unsigned checksum = h[0x1E] | (h[0x1F] << 8), complement = h[0x1C] | (h[0x1D] << 8);
    if ((checksum ^ complement) == 0xFFFF) score += 4;
    int mode = h[0x15];
    if ((mode & 0xE0) == 0x20 && (mode & 0x0F) == expectMode) score += 2;
    else if ((mode & 0xE0) == 0x20 && expectMode == 0 && ((mode & 0x0F) == 2 || (mode & 0x0F) == 3)) score += 2;
    int printable = 1;
    for (int i = 0; i < 21; i++) if (h[i] < 0x20 || h[i] > 0x7E) printable = 0;
    if (printable) score += 1;
    return score;
}

static int sram_supported(int bytes) {
    static const int SIZES[5] = {0x800, 0x2000, 0x8000, 0x20000, 0x40000};
    for (int i = 0; i < 5; i++) if (bytes <= SIZES[i]) return SIZES[i];
    return 0x40000;
}

int snes_parse(const uint8_t *content, size_t len, snes_t *out) {
    memset(out, 0, sizeof(*out));
    out->copier = len % 1024 == 512 ? 512 : 0;
    const uint8_t *rom = content + out->copier;
    size_t n = len - out->copier;
    if (len < 512 || n < 0x8000 || n > 12u * 1024 * 1024 || n % 1024 != 0) return SNES_SIZE;
    static const size_t BASES[3] = {0x7FC0, 0xFFC0, 0x40FFC0};
    static const int MODES[3] = {0, 1, 5};
    int best = -1, bestScore = 0, tie = 0;
    for (int i = 0; i < 3; i++) {
        if (BASES[i] + 0x20 > n) continue;
        int score = snes_score(rom + BASES[i], MODES[i]);
        if (score > bestScore) { best = i; bestScore = score; tie = 0; }
        else if (score == bestScore && score >= 6) tie = 1;
    }
    if (best < 0 || bestScore < 2) return SNES_HEADER;
    if (tie) return SNES_AMBIGUOUS;
    const uint8_t *h = rom + BASES[best];
    out->header = h;
    int mode = h[0x15] & 0x0F, chipset = h[0x16], sub = h[-1];
    out->region = h[0x19];
    out->romBytes = h[0x17] >= 7 && h[0x17] <= 14 ? 1024 << h[0x17] : 0;
    int low = chipset & 0x0F, high = chipset >> 4;
    out->battery = chipset >= 0x02 && (low == 2 || low == 5 || low == 6 || low == 9 || low == 0x0A);
    int ram = h[0x18] > 0 && h[0x18] <= 8 ? 1024 << h[0x18] : 0;
    const char *board;
    if (chipset <= 0x02) {
        board = best == 2 || mode == 5 ? "snes-exhirom" : best == 1 ? "snes-hirom" : "snes-lorom";
    } else if (high == 0x0 && (low == 3 || low == 4 || low == 5)) {
        board = "snes-necdsp"; out->copro = 8192; out->coproName = "dsp1b.rom"; out->coproOptional = 1;
    } else if (high == 0x1) {
        board = "snes-superfx";
        ram = out->battery ? 0x8000 : 0;
    } else if (chipset == 0x25) {
        board = "snes-obc1"; ram = 8192; out->battery = 1;
    } else if (high == 0x3) {
        board = "snes-sa1";
    } else if (high == 0x4) {
        board = "snes-sdd1";
    } else if (chipset == 0xF3 && sub == 0x10) {
        board = "snes-cx4"; out->copro = 3072; out->coproName = "cx4.rom"; out->coproOptional = 1;
    } else if (chipset == 0xF6 && sub == 0x01) {
        board = "snes-st010"; out->copro = 53248; out->coproName = "st010.rom"; out->coproOptional = 1;
    } else if ((chipset == 0xF5 || chipset == 0xF6) && sub == 0x02) {
        board = "snes-st018"; out->copro = 163840; out->coproName = "st018.rom";
    } else if (chipset == 0xF5 && sub == 0x00) {
        board = "snes-spc7110";
    } else if (chipset == 0xF9 && sub == 0x00) {
        board = "snes-spc7110-rtc"; out->rtc = 16;
    } else {
        out->board = NULL;
        return SNES_BOARD;
    }
    out->board = board;
    out->sram = ram > 0 ? sram_supported(ram) : 0;
    if (strcmp(board, "snes-superfx") == 0) out->sram = out->battery ? 0x8000 : 0;
    if (strcmp(board, "snes-obc1") == 0) out->sram = 8192;
    if (strcmp(board, "snes-sa1") != 0 && out->sram > 0x20000) out->sram = 0x20000;
    if (!out->sram) out->battery = 0;
    return 0;
}

int snes_own_coprocessor(const uint8_t *content, size_t len) {
    snes_t s;
    if (snes_parse(content, len, &s) != 0 || s.copro == 0 || s.romBytes == 0) return 0;
    return len - s.copier >= (size_t)s.romBytes + (size_t)s.copro;
}

/* ------------------------------------------------------------------ Mega Drive / 32X */

int md_region(const uint8_t *rom, size_t len) {
    if (len < 0x200) return 2;
    const uint8_t *r = rom + 0x1F0;
    int j = 0, u = 0, e = 0;
    for (int i = 0; i < 16; i++) {
        if (r[i] == 'J') j = 1;
        else if (r[i] == 'U') u = 1;
        else if (r[i] == 'E') e = 1;
    }
    if (!j && !u && !e) {
        int digit = r[0] >= '0' && r[0] <= '9' ? r[0] - '0' : r[0] >= 'A' && r[0] <= 'F' ? r[0] - 'A' + 10 : -1;
        if (digit > 0) {
            j = digit & 1;
            u = (digit & 4) != 0;
            e = (digit & 8) != 0;
        }
    }
    if (u) return 2;
    if (j) return 1;
    if (e) return 3;
    return 2;
}

int md_check(const uint8_t *rom, size_t len, int x32) {
    if (len < 0x200 || len > 10u * 1024 * 1024 || (len & 1)) return MD_SIZE;
    const char *tag = x32 ? "SEGA 32X" : "SEGA";
    if (memcmp(rom + 0x100, tag, strlen(tag)) != 0 && memcmp(rom + 0x101, tag, strlen(tag)) != 0) return MD_HEADER;
    return 0;
}

int md_sram_bytes(const uint8_t *rom, size_t len) {
    if (len < 0x1BC || rom[0x1B0] != 'R' || rom[0x1B1] != 'A') return 0;
    uint32_t start = ((uint32_t)rom[0x1B4] << 24) | ((uint32_t)rom[0x1B5] << 16) | ((uint32_t)rom[0x1B6] << 8) | rom[0x1B7];
    uint32_t end = ((uint32_t)rom[0x1B8] << 24) | ((uint32_t)rom[0x1B9] << 16) | ((uint32_t)rom[0x1BA] << 8) | rom[0x1BB];
    if (end < start || end - start >= 0x10000) return 0x10000;
    return (int)(end - start + 1);
}

int md_eeprom_bytes(int type) {
    static const int SIZES[13] = {128, 256, 128, 256, 512, 1024, 2048, 4096, 8192, 8192, 16384, 32768, 65536};
    return type >= 1 && type <= 13 ? SIZES[type - 1] : 0;
}

/* ------------------------------------------------------------------ Sega 8-bit */

int sega8_header(const uint8_t *rom, size_t len) {
    static const size_t BASES[3] = {0x7FF0, 0x3FF0, 0x1FF0};
    for (int i = 0; i < 3; i++)
        if (BASES[i] + 16 <= len && memcmp(rom + BASES[i], "TMR SEGA", 8) == 0) return rom[BASES[i] + 15] >> 4;
    return -1;
}

int sega8_region(const uint8_t *rom, size_t len) {
    int code = sega8_header(rom, len);
    if (code == 3 || code == 5) return 1;
    return 2;
}

int sega8_blank(const uint8_t *rom, size_t len) {
    return all_same(rom, len < 1024 ? len : 1024);
}

/* ------------------------------------------------------------------ N64 */

int n64_order(const uint8_t *rom, size_t len) {
    if (len < 0x1000) return 0;
    if (rom[0] == 0x80 && rom[1] == 0x37 && rom[2] == 0x12 && rom[3] == 0x40) return 1;
    if (rom[0] == 0x37 && rom[1] == 0x80 && rom[2] == 0x40 && rom[3] == 0x12) return 2;
    if (rom[0] == 0x40 && rom[1] == 0x12 && rom[2] == 0x37 && rom[3] == 0x80) return 3;
    return 0;
}

int n64_byte(const uint8_t *rom, int order, size_t offset) {
    if (order == 2) return rom[offset ^ 1];
    if (order == 3) return rom[(offset & ~(size_t)3) + 3 - (offset & 3)];
    return rom[offset];
}

int n64_pal(int country) {
    return strchr("DFIPSXUY", country) != NULL && country != 0;
}

/* ------------------------------------------------------------------ WonderSwan, Neo Geo Pocket */

int ws_footer(const uint8_t *rom, size_t len, int *color, int *save, int *battery) {
    if (len < 64 * 1024 || len > 64u * 1024 * 1024 || (len & (len - 1)) != 0) return WS_SIZE;
    if (all_same(rom + len - 16, 16)) return WS_BLANK;
    *color = rom[len - 9] != 0;
    *save = rom[len - 5];
    switch (*save) {
    case 0: *battery = 0; break;
    case 1: *battery = 8192; break;
    case 2: *battery = 32768; break;
    case 3: *battery = 131072; break;
    case 4: *battery = 262144; break;
    case 5: *battery = 524288; break;
    case 16: *battery = 128; break;
    case 32: *battery = 2048; break;
    case 80: *battery = 1024; break;
    default: return WS_SAVE_TYPE;
    }
    return 0;
}

int ngp_check(const uint8_t *rom, size_t len, int *color) {
    static const size_t SIZES[5] = {32 * 1024, 512 * 1024, 1024 * 1024, 2 * 1024 * 1024, 4 * 1024 * 1024};
    int sized = 0;
    for (int i = 0; i < 5; i++) if (len == SIZES[i]) sized = 1;
    if (!sized) return NGP_SIZE;
    if (memcmp(rom, "COPYRIGHT BY SNK CORPORATION", 28) != 0 &&
        memcmp(rom, " LICENSED BY SNK CORPORATION", 28) != 0) return NGP_LICENCE;
    *color = rom[0x23] == 0x10;
    return 0;
}

/* ------------------------------------------------------------------ PC Engine */

static uint8_t reverse_bits(uint8_t b) {
    b = (uint8_t)((b & 0xF0) >> 4 | (b & 0x0F) << 4);
    b = (uint8_t)((b & 0xCC) >> 2 | (b & 0x33) << 2);
    return (uint8_t)((b & 0xAA) >> 1 | (b & 0x55) << 1);
}

int pce_check(const uint8_t *content, size_t len, int *region, const char **board, size_t *skip) {
    *skip = len % 8192 == 512 ? 512 : 0;
    const uint8_t *rom = content + *skip;
    size_t n = len - *skip;
    if (n < 8192 || n > 2621440) return PCE_SIZE;
    if (memmem(rom, n < 65536 ? n : 65536, "PC Engine CD-ROM SYSTEM", 23)) return PCE_SYSTEM_CARD;
    if (all_same(rom, 8192)) return PCE_NO_PROGRAM;
    unsigned vector = rom[0x1FFE] | (rom[0x1FFF] << 8);
    unsigned reversed = reverse_bits(rom[0x1FFE]) | (reverse_bits(rom[0x1FFF]) << 8);
    if (vector >= 0xE000) *region = 0;
    else if (reversed >= 0xE000) *region = 1;
    else return PCE_RESET_VECTOR;
    *board = n > 2u * 1024 * 1024 ? "pce-sf2" : "pce-hucard";
    return 0;
}

/* ------------------------------------------------------------------ Atari 7800 */

int a78_parse(const uint8_t *rom, size_t len, a78_t *out) {
    memset(out, 0, sizeof(*out));
    if (len < 128) return A78_TRUNCATED;
    if (memcmp(rom + 1, "ATARI7800", 9) != 0) return A78_MAGIC;
    out->version = rom[0];
    if (out->version > 4) return A78_VERSION;
    uint32_t declared = ((uint32_t)rom[49] << 24) | ((uint32_t)rom[50] << 16) | ((uint32_t)rom[51] << 8) | rom[52];
    out->payload = len - 128;
    if (out->payload == 0) return A78_EMPTY;
    if (declared != 0 && declared != out->payload) return A78_PAYLOAD;
    unsigned type = ((unsigned)rom[53] << 8) | rom[54];
    out->type = type;
    out->controller1 = rom[55];
    out->controller2 = rom[56];
    out->tv = rom[57];
    out->save = rom[58];
    out->expansion = rom[63];
    if (type & 0x0100) out->board = "atari7800-activision";
    else if (type & 0x0200) out->board = "atari7800-absolute";
    else if (type & 0x0002) {
        if (type & 0x0020) out->board = "atari7800-supergame-banked-ram";
        else if (type & 0x0004) out->board = "atari7800-supergame-ram";
        else if (out->payload == 144 * 1024) out->board = "atari7800-supergame-9-bank";
        else out->board = "atari7800-supergame";
    } else if (type & 0x0080) out->board = "atari7800-mirror-ram";
    else out->board = "atari7800-flat";
    if (type & 0x0001) out->audio = 1;
    else if (type & 0x0040) out->audio = 2;
    else if (type & 0x0400) out->audio = 3;
    else if (type & 0x8000) out->audio = 4;
    else out->audio = 0;
    if (type & 0x0800) return A78_UNSUPPORTED;
    return 0;
}
