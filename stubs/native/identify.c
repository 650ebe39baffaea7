/*
 * fcnes_jni stand-in: NativeROMIdentify (cartridge and disc identification documents).
 *
 * A stand-in for the app's native identification code, not an emulator (see stub.h). The
 * document is computed from the input only:
 *   - the system from the file extension (or the requested system, or unmistakable magic bytes);
 *   - the header checks of that system (headers.c), reported with the error codes the front end
 *     renders (NES_IMPORT_INVALID, GAME_BOY_IMPORT_INVALID, ...);
 *   - source and canonical SHA-256, the canonical extension and transform (copier/CART headers
 *     stripped, N64 byte order normalised), and the canonical bytes when they differ from the
 *     input;
 *   - declaration.manifest: schemaVersion 1 (the runtime reads the cartridge itself) except for
 *     Super NES, PC Engine and Atari, which get the v2 hardware block their imports require; the
 *     iNES mapper (20 for FDS/QD disks) for NES;
 *   - details.<system>: the header facts (FDS/QD format, Super NES coprocessor firmware, ...).
 * There is no game database; hashTableJson and optionsJSON are not consulted.
 */
#define _GNU_SOURCE
#include "stub.h"
#include "headers.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The SPC700 IPL every Super NES core boots (the same 64 bytes the front end builds in). */
static const uint8_t SPC700_IPL[64] = {
    0xCD, 0xEF, 0xBD, 0xE8, 0x00, 0x5D, 0xAF, 0xC8, 0xF0, 0xD0, 0xFB, 0x8F, 0xAA, 0xF4, 0x8F, 0xBB,
    0xF5, 0x78, 0xCC, 0xF4, 0xD0, 0xFB, 0xBA, 0xF6, 0xDA, 0x00, 0xBA, 0xF4, 0xC4, 0xF4, 0xDD, 0xD0,
    0x04, 0x5D, 0x1F, 0x00, 0x00, 0xEB, 0xF4, 0xD0, 0xFC, 0x7E, 0xF4, 0xD0, 0x0D, 0xE4, 0xF5, 0xCB,
    0xF4, 0xD7, 0x00, 0xFC, 0xD0, 0xF3, 0xAB, 0x01, 0x2F, 0xEF, 0x10, 0xED, 0x2F, 0xD8, 0xC0, 0xFF
};

typedef struct {
    const char *status;       /* identified | ambiguous | unsupported | invalid */
    const char *system;       /* may be NULL */
    const char *systems[4];
    int nsystems;
    const char *errorCode;
    sb_t errorParams;         /* body of the params object */
    const char *extension;
    const char *transform;
    uint8_t *canonical;       /* malloc'd when the canonical bytes differ from the input */
    size_t canonicalLen;
    int manifestVersion;
    sb_t manifestExtra;       /* extra members of the manifest object, each prefixed with ',' */
    sb_t hardware;            /* the v2 hardware object, or empty */
    sb_t details;             /* body of details.<system> */
} ident_t;

static void fail(ident_t *r, const char *status, const char *system, const char *code, const char *reason) {
    r->status = status;
    r->system = system;
    r->errorCode = code;
    if (reason) {
        sb_add_json(&r->errorParams, "\"reason\":", reason);
    }
}

static void ok(ident_t *r, const char *system, const char *extension) {
    r->status = "identified";
    r->system = system;
    r->extension = extension;
    if (!r->transform) r->transform = "none";
    if (!r->manifestVersion) r->manifestVersion = 1;
}

static const char *base_of(const char *name) {
    const char *slash = name ? strrchr(name, '/') : NULL;
    return slash ? slash + 1 : name ? name : "";
}

/* ------------------------------------------------------------------ systems */

static void identify_nes(ident_t *r, const uint8_t *rom, size_t len, const char *ext) {
    int disk = strcmp(ext, "fds") == 0 || strcmp(ext, "qd") == 0 || (len >= 4 && memcmp(rom, "FDS\x1a", 4) == 0);
    if (disk) {
        fds_t fds;
        int error = fds_parse(rom, len, strcmp(ext, "qd") == 0 ? 1 : strcmp(ext, "fds") == 0 ? 0 : -1, &fds);
        static const char *const REASONS[] = {"", "header", "fds-header", "truncated", "limit", "structure"};
        if (error) {
            fail(r, "invalid", "nes", "FDS_IMPORT_INVALID", REASONS[error]);
            return;
        }
        sb_add(&r->manifestExtra, ",\"mapper\":20");
        sb_addf(&r->details, "\"format\":\"%s\",\"sides\":%d,\"header\":%s,\"mapper\":20", fds.qd ? "QD" : "FDS", fds.sides,
                fds.offset ? "true" : "false");
        ok(r, "nes", fds.qd ? "qd" : "fds");
        return;
    }
    ines_t ines;
    int error = ines_parse(rom, len, &ines);
    if (error == NES_FORMAT) {
        fail(r, "unsupported", "nes", "NES_IMPORT_UNSUPPORTED", "format");
        return;
    }
    static const char *const REASONS[] = {"", "header", "format", "no-prg", "truncated", "limit"};
    if (error) {
        fail(r, "invalid", "nes", "NES_IMPORT_INVALID", REASONS[error]);
        return;
    }
    sb_addf(&r->manifestExtra, ",\"mapper\":%d", ines.mapper);
    sb_addf(&r->details, "\"format\":\"%s\",\"mapper\":%d,\"prgBytes\":%zu,\"chrBytes\":%zu,\"battery\":%s,\"region\":\"%s\"",
            ines.nes2 ? "NES2.0" : "iNES", ines.mapper, ines.prg, ines.chr, ines.battery ? "true" : "false",
            ines.pal ? "pal" : "ntsc");
    ok(r, "nes", "nes");
}

static const char *snes_region_name(int code) {
    if (code == 0) return "japan";
    if (code == 1) return "usa";
    if (code == 0x0D) return "korea";
    return "europe";
}

static void identify_snes(ident_t *r, const uint8_t *rom, size_t len) {
    snes_t s;
    int error = snes_parse(rom, len, &s);
    if (error == SNES_SIZE) { fail(r, "invalid", "snes", "SNES_IMPORT_INVALID", "size"); return; }
    if (error == SNES_HEADER) { fail(r, "invalid", "snes", "SNES_IMPORT_INVALID", "header"); return; }
    if (error == SNES_AMBIGUOUS) { fail(r, "invalid", "snes", "SNES_IMPORT_INVALID", "ambiguous-header"); return; }
    if (error == SNES_BOARD) { fail(r, "unsupported", "snes", "SNES_IMPORT_UNSUPPORTED", "board"); return; }
    const char *region = snes_region_name(s.region);
    char ipl[65];
    sha256_hex(SPC700_IPL, sizeof(SPC700_IPL), ipl);
    sb_t *h = &r->hardware;
    sb_addf(h, "{\"model\":\"%s\",\"region\":\"%s\",\"cartridge\":{\"board\":\"%s\",\"features\":[",
            strcmp(region, "japan") == 0 ? "super-famicom" : "super-nintendo", region, s.board);
    int first = 1;
    if (s.battery && s.sram) { sb_add(h, "\"battery\""); first = 0; }
    if (s.rtc) sb_add(h, first ? "\"rtc\"" : ",\"rtc\"");
    sb_add(h, "]},\"inputs\":[{\"port\":0,\"kind\":\"snes-standard\"},{\"port\":1,\"kind\":\"snes-standard\"}],");
    sb_addf(h, "\"firmware\":[{\"role\":\"system-firmware\",\"slot\":0,\"file\":{\"path\":\"firmware/spc700.rom\",\"bytes\":64,"
               "\"sha256\":\"%s\"}}],\"persistence\":[", ipl);
    first = 1;
    if (s.sram) { sb_addf(h, "{\"kind\":\"snes-sram\",\"slot\":0,\"bytes\":%d}", s.sram); first = 0; }
    if (s.rtc) sb_addf(h, "%s{\"kind\":\"snes-rtc\",\"slot\":1,\"bytes\":16}", first ? "" : ",");
    sb_add(h, "]}");
    r->manifestVersion = 2;
    sb_addf(&r->details, "\"board\":\"%s\",\"region\":\"%s\",\"romBytes\":%d,\"sramBytes\":%d,\"battery\":%s,\"copierHeader\":%s",
            s.board, region, s.romBytes, s.sram, s.battery ? "true" : "false", s.copier ? "true" : "false");
    if (s.copro) {
        sb_add_json(&r->details, ",\"coprocessorFirmware\":{\"name\":", s.coproName);
        sb_addf(&r->details, ",\"bytes\":%d,\"declareDump\":true,\"required\":%s,\"ownProgram\":%s}", s.copro,
                s.coproOptional ? "false" : "true", snes_own_coprocessor(rom, len) ? "true" : "false");
    }
    if (s.copier) {
        r->transform = "strip-copier-header";
        r->canonicalLen = len - s.copier;
        r->canonical = malloc(r->canonicalLen);
        memcpy(r->canonical, rom + s.copier, r->canonicalLen);
    }
    ok(r, "snes", "sfc");
}

static void identify_md(ident_t *r, const uint8_t *rom, size_t len, int x32) {
    const char *system = x32 ? "sega32x" : "megaDrive";
    const char *code = x32 ? "SEGA_32X_IMPORT_INVALID" : "MEGA_DRIVE_IMPORT_INVALID";
    int error = md_check(rom, len, x32);
    if (error) {
        fail(r, "invalid", system, code, error == MD_SIZE ? "size" : "header");
        return;
    }
    static const char *const REGIONS[] = {"", "japan", "usa", "europe"};
    sb_addf(&r->details, "\"region\":\"%s\",\"sramBytes\":%d", REGIONS[md_region(rom, len)], md_sram_bytes(rom, len));
    ok(r, system, x32 ? "32x" : "md");
}

static void identify_sega8(ident_t *r, const uint8_t *rom, size_t len, const char *system) {
    const char *code = strcmp(system, "gameGear") == 0 ? "GAME_GEAR_IMPORT_INVALID"
                       : strcmp(system, "sg1000") == 0 ? "SG1000_IMPORT_INVALID" : "MASTER_SYSTEM_IMPORT_INVALID";
    if (len < 1024 || len > 4u * 1024 * 1024) { fail(r, "invalid", system, code, "size"); return; }
    if (sega8_blank(rom, len)) { fail(r, "invalid", system, code, "blank"); return; }
    int header = sega8_header(rom, len);
    int gg = header >= 5 && header <= 7, sms = header == 3 || header == 4;
    if ((strcmp(system, "gameGear") == 0 && sms) || (strcmp(system, "gameGear") != 0 && gg)) {
        fail(r, "invalid", system, code, "console");
        sb_addf(&r->errorParams, ",\"regionCode\":%d", header);
        return;
    }
    sb_addf(&r->details, "\"header\":%s,\"regionCode\":%d", header >= 0 ? "true" : "false", header);
    ok(r, system, strcmp(system, "gameGear") == 0 ? "gg" : strcmp(system, "sg1000") == 0 ? "sg" : "sms");
}

static void identify_gb(ident_t *r, const uint8_t *rom, size_t len, const char *ext) {
    int cart[5], type;
    const char *guess = strcmp(ext, "gbc") == 0 ? "gameBoyColor" : "gameBoy";
    if (len < 0x150) { fail(r, "invalid", guess, "GAME_BOY_IMPORT_INVALID", "header"); return; }
    if (len < 32768 || len > 8u * 1024 * 1024 || len % 16384 != 0) {
        fail(r, "invalid", guess, "GAME_BOY_IMPORT_INVALID", "size");
        return;
    }
    if (!gb_checksum_ok(rom, len)) { fail(r, "invalid", guess, "GAME_BOY_IMPORT_INVALID", "checksum"); return; }
    if (gb_cart(rom, len, cart, &type) == GB_UNSUPPORTED) {
        fail(r, "unsupported", guess, "GAME_BOY_IMPORT_UNSUPPORTED", "cartridge-type");
        sb_addf(&r->errorParams, ",\"cartridgeType\":%d", type);
        return;
    }
    /* CGB-only carts are Game Boy Color; dual-mode carts follow the extension. */
    const char *system = cart[0] == 0xC0 ? "gameBoyColor" : (cart[0] & 0x80) && strcmp(ext, "gbc") == 0 ? "gameBoyColor"
                                                                                                      : "gameBoy";
    static const char *const BOARDS[] = {"rom", "mbc1", "mbc2", "mbc3", "", "mbc5"};
    sb_addf(&r->details, "\"cartridgeType\":%d,\"board\":\"%s\",\"ramBytes\":%d,\"clock\":%s,\"cgbFlag\":%d", type,
            BOARDS[cart[1]], cart[2], cart[4] ? "true" : "false", cart[0]);
    ok(r, system, strcmp(system, "gameBoyColor") == 0 ? "gbc" : "gb");
}

static void identify_gba(ident_t *r, const uint8_t *rom, size_t len) {
    int cart[3];
    if (gba_cart(rom, len, cart)) { fail(r, "invalid", "gameBoyAdvance", "GBA_IMPORT_INVALID", "size"); return; }
    int error = gba_header_check(rom, len);
    if (error == GBA_FIXED) { fail(r, "invalid", "gameBoyAdvance", "GBA_IMPORT_INVALID", "fixed-byte"); return; }
    if (error == GBA_CHECKSUM) { fail(r, "invalid", "gameBoyAdvance", "GBA_IMPORT_INVALID", "checksum"); return; }
    static const char *const BOARDS[] = {"", "none", "sram", "flash64", "flash128", "eeprom", "eeprom", "eeprom"};
    sb_addf(&r->details, "\"board\":\"%s\",\"backupBytes\":%d,\"clock\":%s", BOARDS[cart[0]], cart[1], cart[2] ? "true" : "false");
    ok(r, "gameBoyAdvance", "gba");
}

static void identify_ws(ident_t *r, const uint8_t *rom, size_t len) {
    int color = 0, save = 0, battery = 0;
    int error = ws_footer(rom, len, &color, &save, &battery);
    static const char *const REASONS[] = {"", "size", "blank-footer", "save-type"};
    if (error) { fail(r, "invalid", "wonderSwan", "WONDERSWAN_IMPORT_INVALID", REASONS[error]); return; }
    sb_addf(&r->details, "\"color\":%s,\"saveType\":%d,\"saveBytes\":%d", color ? "true" : "false", save, battery);
    ok(r, "wonderSwan", color ? "wsc" : "ws");
}

static void identify_ngp(ident_t *r, const uint8_t *rom, size_t len) {
    int color = 0;
    int error = ngp_check(rom, len, &color);
    if (error) {
        fail(r, "invalid", "neoGeoPocket", "NEOGEOPOCKET_IMPORT_INVALID", error == NGP_SIZE ? "size" : "licence");
        return;
    }
    sb_addf(&r->details, "\"color\":%s", color ? "true" : "false");
    ok(r, "neoGeoPocket", color ? "ngc" : "ngp");
}

static void identify_pce(ident_t *r, const uint8_t *rom, size_t len) {
    int region = 0;
    const char *board = NULL;
    size_t skip = 0;
    int error = pce_check(rom, len, &region, &board, &skip);
    if (error == PCE_SYSTEM_CARD) { fail(r, "unsupported", "pcEngine", "PCE_IMPORT_UNSUPPORTED", "system-card"); return; }
    static const char *const REASONS[] = {"", "size", "", "no-program", "reset-vector"};
    if (error) { fail(r, "invalid", "pcEngine", "PCE_IMPORT_INVALID", REASONS[error]); return; }
    sb_addf(&r->hardware,
            "{\"model\":\"%s\",\"region\":\"%s\",\"cartridge\":{\"board\":\"%s\"},\"inputs\":[{\"port\":0,\"kind\":\"pce-pad\"}],"
            "\"persistence\":[{\"kind\":\"pce-backup-ram\",\"slot\":0,\"bytes\":2048}]}",
            region ? "turbografx-16" : "pc-engine", region ? "usa" : "japan", board);
    r->manifestVersion = 2;
    sb_addf(&r->details, "\"board\":\"%s\",\"region\":\"%s\",\"copierHeader\":%s", board, region ? "usa" : "japan",
            skip ? "true" : "false");
    ok(r, "pcEngine", "pce");
}

static void atari_fail(ident_t *r, const char *system, const char *reason) {
    fail(r, "invalid", system, "ATARI_IMPORT_INVALID", reason);
    sb_addf(&r->errorParams, ",\"system\":\"%s\"", system);
}

static void identify_a2600(ident_t *r, const uint8_t *rom, size_t len) {
    static const struct { size_t size; const char *board; } BOARDS[] = {
        {2048, "atari2600-flat-2k"}, {4096, "atari2600-flat-4k"}, {8192, "atari2600-f8"}, {10240, "atari2600-dpc"},
        {10495, "atari2600-dpc"}, {12288, "atari2600-fa"}, {16384, "atari2600-f6"}, {32768, "atari2600-f4"}
    };
    (void)rom;
    const char *board = NULL;
    for (size_t i = 0; i < sizeof(BOARDS) / sizeof(BOARDS[0]); i++) if (BOARDS[i].size == len) board = BOARDS[i].board;
    if (!board) {
        atari_fail(r, "atari2600", "2600-size-no-board");
        sb_addf(&r->errorParams, ",\"sizesKiB\":[%zu]", (len + 1023) / 1024);
        return;
    }
    sb_addf(&r->hardware,
            "{\"system\":\"atari2600\",\"model\":\"atari-2600-ntsc\",\"region\":\"usa\",\"atari\":{\"board\":\"%s\"},"
            "\"cartridge\":{\"board\":\"%s\"},\"inputs\":[{\"port\":0,\"kind\":\"atari2600-joystick\"},"
            "{\"port\":1,\"kind\":\"atari2600-joystick\"}]}", board, board);
    r->manifestVersion = 2;
    sb_addf(&r->details, "\"board\":\"%s\"", board);
    ok(r, "atari2600", "a26");
}

static void identify_a5200(ident_t *r, const uint8_t *rom, size_t len) {
    static const struct { int type; const char *board; size_t size; } TYPES[] = {
        {20, "atari5200-standard-4k", 4096}, {19, "atari5200-standard-8k", 8192}, {16, "atari5200-one-chip-16k", 16384},
        {6, "atari5200-two-chip-16k", 16384}, {4, "atari5200-standard-32k", 32768}, {7, "atari5200-bounty-bob", 40960},
        {159, "atari5200-bounty-bob-alt", 40960}, {71, "atari5200-supercart-64k", 65536},
        {72, "atari5200-supercart-128k", 131072}, {73, "atari5200-supercart-256k", 262144},
        {74, "atari5200-supercart-512k", 524288}
    };
    const uint8_t *payload = rom;
    size_t payloadLen = len;
    int type = -1;
    if (len >= 16 && memcmp(rom, "CART", 4) == 0) {
        /* Atari800 .car container: type and checksum (sum of the payload bytes), big endian. */
        type = (rom[4] << 24) | (rom[5] << 16) | (rom[6] << 8) | rom[7];
        uint32_t checksum = ((uint32_t)rom[8] << 24) | ((uint32_t)rom[9] << 16) | ((uint32_t)rom[10] << 8) | rom[11];
        payload = rom + 16;
        payloadLen = len - 16;
        uint32_t sum = 0;
        for (size_t i = 0; i < payloadLen; i++) sum += payload[i];
        if (payloadLen == 0) { atari_fail(r, "atari5200", "5200-cart-truncated"); return; }
        if (sum != checksum) {
            atari_fail(r, "atari5200", "5200-cart-checksum");
            sb_addf(&r->errorParams, ",\"expected\":%u,\"actual\":%u", checksum, sum);
            return;
        }
    }
    const char *board = NULL;
    for (size_t i = 0; i < sizeof(TYPES) / sizeof(TYPES[0]); i++) {
        if (type >= 0 ? TYPES[i].type == type : TYPES[i].size == payloadLen) {
            if (type < 0 && board) continue; /* the first preset of a size wins for raw images */
            board = TYPES[i].board;
            if (type < 0) type = TYPES[i].type;
            if (TYPES[i].size != payloadLen) { atari_fail(r, "atari5200", "5200-cart-length"); return; }
        }
    }
    if (!board) {
        atari_fail(r, "atari5200", type >= 0 ? "5200-cart-type" : "5200-raw-type-ambiguous");
        sb_addf(&r->errorParams, ",\"type\":%d,\"length\":%zu", type, payloadLen);
        return;
    }
    sb_addf(&r->hardware,
            "{\"system\":\"atari5200\",\"model\":\"atari-5200-4-port\",\"atari\":{\"cartridgeType\":%d,\"board\":\"%s\"},"
            "\"cartridge\":{\"board\":\"%s\"},\"inputs\":[", type, board, board);
    for (int port = 0; port < 4; port++)
        sb_addf(&r->hardware, "%s{\"port\":%d,\"kind\":\"atari5200-controller\"}", port ? "," : "", port);
    sb_add(&r->hardware, "]}");
    r->manifestVersion = 2;
    sb_addf(&r->details, "\"cartridgeType\":%d,\"board\":\"%s\",\"container\":%s", type, board, payload != rom ? "true" : "false");
    if (payload != rom) {
        r->transform = "strip-car-header";
        r->canonicalLen = payloadLen;
        r->canonical = malloc(payloadLen);
        memcpy(r->canonical, payload, payloadLen);
    }
    ok(r, "atari5200", "a52");
}

static void identify_a7800(ident_t *r, const uint8_t *rom, size_t len) {
    a78_t a;
    int error = a78_parse(rom, len, &a);
    static const char *const REASONS[] = {"", "a78-truncated", "a78-magic", "a78-version", "empty", "a78-payload-length",
                                          "a78-unsupported-hardware"};
    if (error) {
        atari_fail(r, "atari7800", REASONS[error]);
        if (error == A78_VERSION) sb_addf(&r->errorParams, ",\"version\":%d", a.version);
        return;
    }
    int pal = a.tv & 1, hsc = a.save & 1;
    if (a.expansion & 1) { atari_fail(r, "atari7800", "a78-unsupported-hardware"); return; }
    if (hsc && pal) { atari_fail(r, "atari7800", "a78-unsupported-hardware"); return; }
    int c1 = a.controller1 == 1, c2 = a.controller2 == 1;
    sb_addf(&r->hardware,
            "{\"system\":\"atari7800\",\"model\":\"%s\",\"region\":\"%s\",\"atari\":{\"board\":\"%s\",\"tvFlags\":%d,"
            "\"audio\":%d,\"interrupts\":0,\"saveDevice\":%d,\"expansion\":0,\"controller1\":%d,\"controller2\":%d},"
            "\"cartridge\":{\"board\":\"%s\"},\"inputs\":[",
            pal ? "atari-7800-pal" : "atari-7800-ntsc", pal ? "europe" : "usa", a.board, a.tv, a.audio, hsc, c1, c2, a.board);
    if (c1) sb_add(&r->hardware, "{\"port\":0,\"kind\":\"atari7800-proline\"}");
    if (c2) sb_addf(&r->hardware, "%s{\"port\":1,\"kind\":\"atari7800-proline\"}", c1 ? "," : "");
    sb_addf(&r->hardware, "],\"persistence\":[%s]}",
            hsc ? "{\"kind\":\"atari7800-high-score-ram\",\"slot\":0,\"bytes\":2048}" : "");
    r->manifestVersion = 2;
    sb_addf(&r->details, "\"board\":\"%s\",\"cartridgeType\":%u,\"headerVersion\":%d", a.board, a.type, a.version);
    ok(r, "atari7800", "a78");
}

static void identify_n64(ident_t *r, const uint8_t *rom, size_t len) {
    int order = n64_order(rom, len);
    if (!order) { fail(r, "invalid", "nintendo64", "N64_IMPORT_INVALID", "header"); return; }
    if (order != 1) {
        r->transform = order == 2 ? "byteswap-v64" : "wordswap-n64";
        r->canonicalLen = len & ~(size_t)3;
        r->canonical = malloc(r->canonicalLen ? r->canonicalLen : 1);
        for (size_t i = 0; i < r->canonicalLen; i++) r->canonical[i] = (uint8_t)n64_byte(rom, order, i);
    }
    int country = n64_byte(rom, order, 0x3E);
    sb_addf(&r->details, "\"byteOrder\":\"%s\",\"country\":%d", order == 1 ? "z64" : order == 2 ? "v64" : "n64", country);
    ok(r, "nintendo64", "z64");
}

/* ------------------------------------------------------------------ dispatch */

static const char *system_for_extension(const char *ext) {
    static const struct { const char *ext, *system; } TABLE[] = {
        {"nes", "nes"}, {"fds", "nes"}, {"qd", "nes"}, {"unf", "nes"}, {"unif", "nes"},
        {"sfc", "snes"}, {"smc", "snes"}, {"md", "megaDrive"}, {"gen", "megaDrive"}, {"32x", "sega32x"},
        {"sms", "masterSystem"}, {"gg", "gameGear"}, {"sg", "sg1000"}, {"gb", "gameBoy"}, {"gbc", "gameBoyColor"},
        {"gba", "gameBoyAdvance"}, {"ws", "wonderSwan"}, {"wsc", "wonderSwan"}, {"ngp", "neoGeoPocket"},
        {"ngc", "neoGeoPocket"}, {"pce", "pcEngine"}, {"a26", "atari2600"}, {"a52", "atari5200"}, {"car", "atari5200"},
        {"a78", "atari7800"}, {"z64", "nintendo64"}, {"v64", "nintendo64"}, {"n64", "nintendo64"}
    };
    for (size_t i = 0; i < sizeof(TABLE) / sizeof(TABLE[0]); i++) if (strcmp(TABLE[i].ext, ext) == 0) return TABLE[i].system;
    return NULL;
}

static const char *system_from_magic(const uint8_t *rom, size_t len) {
    if (len >= 4 && (memcmp(rom, "NES\x1a", 4) == 0 || memcmp(rom, "FDS\x1a", 4) == 0)) return "nes";
    if (len >= 16 && memcmp(rom + 1, "ATARI7800", 9) == 0) return "atari7800";
    if (n64_order(rom, len)) return "nintendo64";
    if (len >= 0x200 && (memcmp(rom + 0x100, "SEGA 32X", 8) == 0)) return "sega32x";
    if (len >= 0x200 && (memcmp(rom + 0x100, "SEGA", 4) == 0 || memcmp(rom + 0x101, "SEGA", 4) == 0)) return "megaDrive";
    return NULL;
}

static const char *auxiliary_for(const char *name, size_t len) {
    char lower[256];
    size_t n = 0;
    for (const char *p = base_of(name); *p && n < sizeof(lower) - 1; p++) lower[n++] = (char)tolower((unsigned char)*p);
    lower[n] = 0;
    if ((strcmp(lower, "gba_bios.bin") == 0 || strcmp(lower, "gba.bin") == 0) && len == 16384) return "Game Boy Advance BIOS";
    if (strcmp(lower, "disksys.rom") == 0 && len == 8192) return "Famicom Disk System BIOS";
    if (strcmp(lower, "5200.rom") == 0 && len == 2048) return "Atari 5200 BIOS";
    return NULL;
}

static void identify(ident_t *r, const uint8_t *rom, size_t len, const char *fileName, const char *requested) {
    char ext[17];
    path_extension(fileName, ext);
    const char *aux = auxiliary_for(fileName, len);
    if (aux) {
        fail(r, "unsupported", NULL, "ROM_AUXILIARY_FILE", "auxiliary");
        sb_add_json(&r->errorParams, ",\"name\":", aux);
        return;
    }
    const char *system = NULL;
    if (requested && *requested) {
        system = requested;
        /* Atari images are told apart by their content; the caller compares with its request. */
        if (strncmp(requested, "atari", 5) == 0 && len >= 16 && memcmp(rom + 1, "ATARI7800", 9) == 0) system = "atari7800";
        if (strcmp(requested, "gameBoyColor") == 0 || strcmp(requested, "gameBoy") == 0) system = "gameBoy";
    } else if (strcmp(ext, "bin") == 0) {
        system = system_from_magic(rom, len);
        if (!system) {
            static const size_t SIZES_2600[] = {2048, 4096, 8192, 10240, 10495, 12288, 16384, 32768};
            for (size_t i = 0; i < sizeof(SIZES_2600) / sizeof(SIZES_2600[0]); i++) if (len == SIZES_2600[i]) system = "atari2600";
        }
        if (!system) system = "megaDrive";
    } else {
        system = system_for_extension(ext);
        if (!system) system = system_from_magic(rom, len);
        if (system && (strcmp(system, "gameBoyColor") == 0)) system = "gameBoy";
    }
    if (!system) {
        fail(r, "unsupported", NULL, "UNSUPPORTED_FILE", NULL);
        if (ext[0]) {
            sb_add_json(&r->errorParams, "\"extension\":", ext);
        } else {
            sb_add(&r->errorParams, "\"extension\":null");
        }
        return;
    }
    if (strcmp(system, "nes") == 0 || strcmp(system, "fds") == 0) identify_nes(r, rom, len, ext);
    else if (strcmp(system, "snes") == 0) identify_snes(r, rom, len);
    else if (strcmp(system, "megaDrive") == 0) identify_md(r, rom, len, 0);
    else if (strcmp(system, "sega32x") == 0) identify_md(r, rom, len, 1);
    else if (strcmp(system, "masterSystem") == 0 || strcmp(system, "gameGear") == 0 || strcmp(system, "sg1000") == 0)
        identify_sega8(r, rom, len, system);
    else if (strcmp(system, "gameBoy") == 0) identify_gb(r, rom, len, ext);
    else if (strcmp(system, "gameBoyAdvance") == 0) identify_gba(r, rom, len);
    else if (strcmp(system, "wonderSwan") == 0) identify_ws(r, rom, len);
    else if (strcmp(system, "neoGeoPocket") == 0) identify_ngp(r, rom, len);
    else if (strcmp(system, "pcEngine") == 0) identify_pce(r, rom, len);
    else if (strcmp(system, "atari2600") == 0) identify_a2600(r, rom, len);
    else if (strcmp(system, "atari5200") == 0) identify_a5200(r, rom, len);
    else if (strcmp(system, "atari7800") == 0) identify_a7800(r, rom, len);
    else if (strcmp(system, "nintendo64") == 0) identify_n64(r, rom, len);
    else {
        fail(r, "unsupported", system, "UNSUPPORTED_SYSTEM", NULL);
        sb_add_json(&r->errorParams, "\"system\":", system);
    }
}

static char *render(ident_t *r, const uint8_t *rom, size_t len, const char *fileName, const char *container) {
    sb_t b = {0};
    char sha[65];
    sha256_hex(rom, len, sha);
    sb_add_json(&b, "{\"schemaVersion\":1,\"status\":", r->status);
    sb_add_json(&b, ",\"system\":", r->system);
    sb_add(&b, ",\"systems\":[");
    if (r->system) sb_json(&b, r->system);
    sb_add_json(&b, "],\"source\":{\"name\":", fileName ? base_of(fileName) : NULL);
    sb_add_json(&b, ",\"container\":", container);
    sb_addf(&b, ",\"bytes\":%zu,\"sha256\":\"%s\"}", len, sha);
    if (strcmp(r->status, "identified") == 0) {
        const uint8_t *out = r->canonical ? r->canonical : rom;
        size_t outLen = r->canonical ? r->canonicalLen : len;
        char outSha[65];
        sha256_hex(out, outLen, outSha);
        sb_add_json(&b, ",\"canonical\":{\"extension\":", r->extension);
        sb_add_json(&b, ",\"transform\":", r->transform);
        sb_addf(&b, ",\"bytes\":%zu,\"sha256\":\"%s\"}", outLen, outSha);
        sb_addf(&b, ",\"declaration\":{\"manifest\":{\"schemaVersion\":%d,\"system\":", r->manifestVersion);
        sb_json(&b, r->system);
        if (r->manifestExtra.len) sb_add(&b, r->manifestExtra.s);
        if (r->hardware.len) {
            sb_add(&b, ",\"hardware\":");
            sb_add(&b, r->hardware.s);
        }
        sb_add_json(&b, "}},\"details\":{", r->system);
        sb_add(&b, ":{");
        if (r->details.len) sb_add(&b, r->details.s);
        sb_add(&b, "}}");
    } else {
        sb_add_json(&b, ",\"error\":{\"code\":", r->errorCode);
        sb_add(&b, ",\"params\":{");
        if (r->errorParams.len) sb_add(&b, r->errorParams.s);
        sb_add(&b, "}}");
    }
    sb_add(&b, "}");
    return b.s;
}

static void ident_free(ident_t *r) {
    sb_free(&r->errorParams);
    sb_free(&r->manifestExtra);
    sb_free(&r->hardware);
    sb_free(&r->details);
    free(r->canonical);
}

/* ------------------------------------------------------------------ JNI */

FN(jstring, NativeROMIdentify, nativeVersion)(JNIEnv *env, jclass cls) {
    (void)cls;
    return string_new(env, "fcnes_jni-stand-in/1 (no database; header rules only)");
}

FN(jbyteArray, NativeROMIdentify, nativeClassifyName)(JNIEnv *env, jclass cls, jstring fileName) {
    (void)cls;
    char *name = string_utf8(env, fileName);
    char ext[17];
    path_extension(name, ext);
    const char *system = system_for_extension(ext);
    if (system && strcmp(system, "gameBoyColor") == 0) system = "gameBoy";
    if (!system && name) system = disc_system_for(name);
    sb_t b = {0};
    if (strcmp(ext, "bin") == 0) {
        sb_add(&b, "{\"schemaVersion\":1,\"status\":\"ambiguous\",\"system\":null,"
                   "\"systems\":[\"megaDrive\",\"atari2600\",\"atari7800\"]");
    } else if (system) {
        sb_add_json(&b, "{\"schemaVersion\":1,\"status\":\"identified\",\"system\":", system);
        sb_add_json(&b, ",\"systems\":[", system);
        sb_add(&b, "]");
    } else {
        sb_add(&b, "{\"schemaVersion\":1,\"status\":\"unsupported\",\"system\":null,\"systems\":[],"
                   "\"error\":{\"code\":\"UNSUPPORTED_FILE\",\"params\":{\"extension\":");
        sb_json(&b, ext[0] ? ext : NULL);
        sb_add(&b, "}}");
    }
    sb_add_json(&b, ",\"source\":{\"name\":", name ? base_of(name) : NULL);
    sb_add(&b, "}}");
    jbyteArray result = bytes_new(env, b.s, b.len);
    sb_free(&b);
    free(name);
    return result;
}

FN(jobjectArray, NativeROMIdentify, nativeIdentify)(JNIEnv *env, jclass cls, jbyteArray content, jstring fileName,
                                                    jstring container, jstring requestedSystem, jstring hashTableJson,
                                                    jstring optionsJSON) {
    (void)cls; (void)hashTableJson; (void)optionsJSON;
    size_t len;
    uint8_t *rom = bytes_copy(env, content, &len);
    if (!rom) {
        throw_io(env, "ROM identification needs content");
        return NULL;
    }
    char *name = string_utf8(env, fileName), *box = string_utf8(env, container), *requested = string_utf8(env, requestedSystem);
    ident_t r;
    memset(&r, 0, sizeof(r));
    identify(&r, rom, len, name ? name : "", requested);
    char *json = render(&r, rom, len, name, box);
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray result = (*env)->NewObjectArray(env, 2, objectClass, NULL);
    if (result) {
        jbyteArray document = bytes_new(env, json, strlen(json));
        (*env)->SetObjectArrayElement(env, result, 0, document);
        if (r.canonical && strcmp(r.status, "identified") == 0) {
            jbyteArray canonical = bytes_new(env, r.canonical, r.canonicalLen);
            (*env)->SetObjectArrayElement(env, result, 1, canonical);
        }
    }
    free(json);
    ident_free(&r);
    free(rom);
    free(name);
    free(box);
    free(requested);
    return result;
}

FN(jbyteArray, NativeROMIdentify, nativeIdentifyDisc)(JNIEnv *env, jclass cls, jstring path) {
    (void)cls;
    char *p = string_utf8(env, path);
    const char *system = p ? disc_system_for(p) : NULL;
    char region[16], peripherals[17];
    sb_t b = {0};
    if (!system) {
        sb_add(&b, "{\"status\":\"unsupported\",\"system\":null,\"error\":{\"code\":\"UNSUPPORTED_FILE\",\"params\":{}}}");
    } else if (disc_probe(p, region, peripherals) != 0) {
        sb_add_json(&b, "{\"status\":\"invalid\",\"system\":", system);
        sb_add(&b, ",\"error\":{\"code\":\"DISC_UNREADABLE\",\"params\":{}}}");
    } else {
        sb_add_json(&b, "{\"status\":\"identified\",\"system\":", system);
        sb_add_json(&b, ",\"region\":", region);
        sb_add_json(&b, ",\"peripherals\":", peripherals);
        sb_add(&b, "}");
    }
    jbyteArray result = bytes_new(env, b.s, b.len);
    sb_free(&b);
    free(p);
    return result;
}
