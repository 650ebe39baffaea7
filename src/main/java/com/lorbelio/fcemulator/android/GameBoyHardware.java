/*
 * Validates a Game Boy or Game Boy Color combination of system, model and cartridge controller and
 * builds an immutable record of it. resolve inspects the ROM natively. With no manifest, it infers
 * the system from the header flag and the model from defaultModel; otherwise resolveDeclared
 * checks the manifest's model, board, inputs and persistence against that inspection. Both paths
 * end in fromCartridge, which rejects a cartridge that does not fit the console before the
 * constructor checks the codes and computes the fingerprint.
 */
package com.lorbelio.fcemulator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game Boy / Game Boy Color 的硬件组合：主机、型号、卡带控制芯片和电池存档，
 * 附带由这些名字算出的 SHA-256 指纹。
 */
public final class GameBoyHardware {
    public final int system;
    public final int model;
    public final int mapper;
    public final int ramBytes;
    public final boolean hasClock;
    public final String fingerprint;

    /**
     * Codes must be known to systemName, modelName and boardName, and system 8 goes with model
     * 1282 only, so system 7 with model 1282 throws; ramBytes is stored as given.
     */
    public GameBoyHardware(int system, int model, int mapper, int ramBytes,
                           boolean hasClock) throws IOException {
        if (systemName(system) == null || modelName(model) == null
                || boardName(mapper) == null || (system == 8)
                != (model == 1282)) {
            throw new IOException("Game Boy 硬件组合无效");
        }
        this.system = system;
        this.model = model;
        this.mapper = mapper;
        this.ramBytes = ramBytes;
        this.hasClock = hasClock;
        // RAM size and clock are not hashed: system 7, model 1280, mapper 1 hash the string
        // gb1|gameBoy|game-boy-dmg|mbc1.
        fingerprint = MegaDriveHardware.Companion.sha256(("gb1|" + systemName(system) + '|' + modelName(model)
                + '|' + boardName(mapper)).getBytes(StandardCharsets.UTF_8));
    }

    @NonNull
    public static GameBoyHardware resolve(@NonNull Game game, byte[] rom) throws Exception {
        // As used below, cart[0] is the header console flag, cart[1] the mapper, cart[2] the RAM
        // size in bytes, and cart[4] is nonzero when there is a clock.
        int[] cart = NativeGameBoy.nativeInspect(rom);
        if (game.hardwareManifest.isEmpty()) {
            // Bit 0x80 of the flag picks Game Boy Color: 0x80 or 0xc0 gives 8, and 0x00 gives 7.
            int system = (cart[0] & 0x80) != 0 ? 8 : 7;
            return fromCartridge(system, defaultModel(system), cart);
        }
        // With a manifest, the system comes from the game's system string, so a game that is not a
        // Game Boy game throws here.
        return resolveDeclared(systemCode(game.system), cart, game.hardwareManifest);
    }

    @NonNull
    public static GameBoyHardware fromCartridge(int system, int model, @NonNull int[] cart)
            throws IOException {
        checkConsole(system, cart[0]);
        return new GameBoyHardware(system, model, cart[1], cart[2], cart[4] != 0);
    }

    @NonNull
    public static GameBoyHardware resolveDeclared(int system, @NonNull int[] cart,
                                                  @NonNull String manifest)
            throws Exception {
        if (systemName(system) == null) {
            throw new IOException("未知的 Game Boy 主机");
        }
        final JSONObject declared = new JSONObject(manifest);
        final int model;
        // A missing or unknown model string throws.
        switch (declared.optString("model", "")) {
            case "game-boy-dmg":
                model = 1280;
                break;
            case "game-boy-pocket":
                model = 1281;
                break;
            case "game-boy-color":
                model = 1282;
                break;
            default:
                throw new IOException("Game Boy 主机型号无效");
        }
        if ((system == 8) != (model == 1282)) {
            throw new IOException("主机型号与 system 不一致");
        }
        JSONObject cartridge = declared.optJSONObject("cartridge");
        // A missing cartridge object becomes an empty board, which fails the match below.
        String board = cartridge == null ? "" : cartridge.optString("board", "");
        // The board must be game-boy- plus the name of the ROM's mapper; mapper 3 requires
        // game-boy-mbc3.
        if (!("game-boy-" + boardName(cart[1])).equals(board)) {
            throw new IOException("清单里的卡带控制芯片与 ROM 头不一致");
        }
        JSONArray inputs = declared.optJSONArray("inputs");
        // Exactly one input is allowed, on port 0, of kind game-boy-built-in.
        if (inputs == null || inputs.length() != 1
                || inputs.getJSONObject(0).optInt("port", -1) != 0
                || !"game-boy-built-in".equals(
                inputs.getJSONObject(0).optString("kind", ""))) {
            throw new IOException("Game Boy 只有端口 0 的内置手柄");
        }
        JSONArray persistence = declared.optJSONArray("persistence");
        if (persistence == null) throw new IOException("缺少持久化声明");
        // Each entry must be either RAM on slot 0 with bytes equal to a nonzero cart[2], or the
        // 48-byte clock on slot 1 for a cartridge with a clock; an empty array passes.
        for (int i = 0; i < persistence.length(); i++) {
            JSONObject item = persistence.getJSONObject(i);
            String kind = item.optString("kind", "");
            int slot = item.optInt("slot", -1);
            long bytes = item.optLong("bytes", -1);
            if (!("game-boy-ram".equals(kind) && slot == 0 && cart[2] > 0
                    && bytes == cart[2])
                    && !("game-boy-rtc".equals(kind) && slot == 1 && cart[4] != 0
                    && bytes == 48)) {
                throw new IOException("Game Boy 电池存档声明与卡带不一致");
            }
        }
        return fromCartridge(system, model, cart);
    }

    private static void checkConsole(int system, int flag) throws IOException {
        // System 7 refuses a flag of exactly 0xc0, which its message calls Color-only; system 8
        // refuses flags without bit 0x80, so 0x00 fails while 0x80 and 0xc0 pass.
        if (system == 7 && flag == 0xc0) {
            throw new IOException("这是 Game Boy Color 专用卡带");
        }
        if (system == 8 && (flag & 0x80) == 0) {
            throw new IOException("这张卡带不支持 Game Boy Color");
        }
    }

    /**
     * RAM plus 48 bytes when there is a clock, so 32768 bytes of RAM with a clock gives 32816.
     */
    public int batteryBytes() {
        return ramBytes + (hasClock ? 48 : 0);
    }

    /**
     * Maps the manifest system string to code 7 or 8; any other string throws.
     */
    public static int systemCode(String system) throws IOException {
        if ("gameBoy".equals(system)) {
            return 7;
        }
        if ("gameBoyColor".equals(system)) {
            return 8;
        }
        throw new IOException("不是 Game Boy 游戏");
    }

    @Nullable
    public static String systemName(int system) {
        if (system == 7) return "gameBoy";
        if (system == 8) return "gameBoyColor";
        return null;
    }

    @NonNull
    public static String displayName(int system) {
        // Any code other than 8 shows as Game Boy.
        return system == 8
                ? "Game Boy Color" : "Game Boy";
    }

    @Nullable
    public static String modelName(int model) {
        if (model == 1280) return "game-boy-dmg";
        if (model == 1281) return "game-boy-pocket";
        if (model == 1282) return "game-boy-color";
        return null;
    }

    @Nullable
    public static String boardName(int mapper) {
        // Mapper 4 and values above 5 give null, which makes the constructor throw.
        switch (mapper) {
            case 0: return "rom";
            case 1: return "mbc1";
            case 2: return "mbc2";
            case 3: return "mbc3";
            case 5: return "mbc5";
            default: return null;
        }
    }

    /**
     * System 8 gets model 1282 (game-boy-color), and every other code gets 1280 (game-boy-dmg).
     */
    public static int defaultModel(int system) {
        return system == 8
                ? 1282 : 1280;
    }
}
