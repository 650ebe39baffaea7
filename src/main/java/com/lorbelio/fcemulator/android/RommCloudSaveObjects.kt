/*
 * Builds, for one game and content hash, the list of local save objects that cloud sync moves,
 * plus the checkpoint files tied to that game. `create` first gathers persistent media. These come
 * from the hardware manifest, or from the NES core itself, or from per-system hardware defaults.
 * It then checks their count, their uniqueness and a shared 32 MiB budget, and maps each medium to
 * a store file with a size check. Next it adds at most one state object, chosen by system family,
 * with its own decode validation. `nesMedia`, `localCartridge` and `fdsSides` supply the cartridge
 * bytes and disk geometry these steps read.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.File
import java.io.IOException

import org.json.JSONObject

object RommCloudSaveObjects {
    internal data class Plan(
        val objects: List<RommCloudLocalObject>,
        val checkpoints: List<File>
    )

    internal fun create(context: Context, game: Game, sha: String): Plan {
        data class Medium(val kind: String, val slot: Long, val bytes: Long)

        /**
         * FDS games share the "nes" system key, so their media keys, remote names and state
         * formats use "nes".
         */
        val system = if (game.isFDS) "nes" else game.system
        val store = PortablePersistenceStore(context)
        val manifest = if (game.hardwareManifest.isNotEmpty()) JSONObject(game.hardwareManifest) else JSONObject()
        val media = mutableListOf<Medium>()
        manifest.optJSONArray("persistence")?.also {
            // More than 64 persistence rows are rejected before parsing. "slot" defaults to 0,
            // while "kind" and "bytes" are required, so a row missing either makes getString or
            // getLong throw.
            if (it.length() > 64) throw RommCloudSaveException("invalid")
            for (i in 0 until it.length()) {
                val row = it.getJSONObject(i)
                media += Medium(row.getString("kind"), row.optLong("slot", 0), row.getLong("bytes"))
            }
        }
        if (system == "nes") {
            val nes = localCartridge(game)
            // The core is opened on the image only to measure its persistent buffer, and the
            // finally block closes it even if copying throws.
            val nativeMedia = nesMedia(game.isFDS, nes) {
                val core = NesSession(it, null)
                try {
                    core.copyPersistent()?.size ?: 0
                } finally {
                    core.close()
                }
            }
            // Declared media must equal the core's geometry as a set. An empty declaration skips
            // the check, and either way the native list replaces what was declared.
            if (media.isNotEmpty() && media.map { Triple(it.kind, it.slot, it.bytes) }.toSet() != nativeMedia.toSet()) {
                throw IOException("NES声明的持久介质与实际核心几何不一致")
            }
            media.clear()
            media += nativeMedia.map { Medium(it.first, it.second, it.third) }
        }
        val gba = if (game.isGameBoyAdvance) {
            GameBoyAdvanceHardware.resolve(game, localCartridge(game))
        } else {
            null
        }
        /**
         * Defaults apply only when neither the manifest nor the NES path produced media. For
         * example, PlayStation gets two 131072-byte memory cards in slots 0 and 1.
         */
        if (media.isEmpty()) {
            if (game.isGameBoy) {
                val hardware = GameBoyHardware.resolve(game, localCartridge(game))
                if (hardware.ramBytes > 0) media += Medium("game-boy-ram", 0, hardware.ramBytes.toLong())
                if (hardware.hasClock) media += Medium("game-boy-rtc", 1, 48L)
            } else if (game.isGameBoyAdvance) {
                // gba is non-null here because it was resolved above for every Game Boy Advance
                // game.
                if (gba!!.board != "none") media += Medium("gba-backup", 0, gba.declaredBackupBytes().toLong())
                if (gba.hasClock) media += Medium("gba-rtc", 1, 16L)
            } else if (game.isPlayStation) {
                media += Medium("ps1-memory-card", 0, 131072L)
                media += Medium("ps1-memory-card", 1, 131072L)
            }
        }
        /**
         * Kind plus slot identifies a medium, so two rows with the same pair make the set smaller
         * than the list.
         */
        if (media.size > 64 ||
            media.map { it.kind to it.slot }.toSet().size != media.size) {
            throw RommCloudSaveException("invalid")
        }
        var totalMedia = 0L
        media.forEach {
            // Each medium needs at least one byte and must fit in what is left of the 32 MiB
            // budget. For example, after 33554422 bytes are used, the allowed range is 1..10, so
            // an 11-byte medium fails.
            if (it.bytes !in 1..(33554432L - totalMedia)) {
                throw IOException("整组原始存档超过32 MiB预算")
            }
            totalMedia += it.bytes
        }
        val objects = media.map {
            if (it.bytes !in 1..33554432L) {
                throw RommCloudSaveException("invalid")
            }
            // The store key ties the file to system, content hash, kind and slot. The remote name
            // embeds the same system, hash and "kind:slot" id.
            val key = PortablePersistenceStore.Key(system, sha, it.kind, it.slot)
            val id = "${it.kind}:${it.slot}"
            val hardware = gba?.takeIf { active ->
                it.kind == "gba-backup" && active.board == "eeprom"
            }
            // EEPROM backups accept any size the board supports; other media must match exactly.
            val size: (Long) -> Boolean = if (hardware != null) {
                { bytes -> bytes <= Int.MAX_VALUE && hardware.acceptsBackupBytes(bytes.toInt()) }
            } else {
                { bytes -> bytes == it.bytes }
            }
            // The size predicate serves as the object's size check and is reused by the validator,
            // which throws "incompatible" when downloaded bytes fail it.
            RommCloudLocalObject(
                id,
                "${it.kind} · ${it.slot + 1}",
                "saves",
                "fc1:$system:$sha:$id",
                "fc-$system-media-v1",
                store.file(key),
                size,
                { bytes: ByteArray -> if (!size(bytes.size.toLong())) throw RommCloudSaveException("incompatible") }
            )
        }.toMutableList()
        val checkpoints = mutableListOf<File>()
        /**
         * Nintendo 64 skips the generic codec so that, with a manifest, it reaches the N64 branch
         * below.
         */
        val codec = if (game.isNintendo64) null else QueuedSaveSync.codec(game)
        if (codec != null) {
            val checkpoint = codec.checkpointFile(context, game, sha)
            // A state object is added only when the codec names a checkpoint file.
            if (checkpoint != null) {
                checkpoints += checkpoint
                objects += RommCloudLocalObject(
                    "state", "即时状态（本客户端兼容格式）", "states", "",
                    "fc-$system-state-v1", checkpoint,
                    { bytes -> bytes in 1..33554432L },
                    { codec.validate(context, game, sha, it) }
                )
                if (game.isPlayStation) {
                    // PlayStation also lists the WITHOUT_OPENING variant derived from the same
                    // checkpoint.
                    checkpoints += PlayStationBootPolicy.WITHOUT_OPENING.checkpointFile(checkpoint)
                }
            }
        } else if (game.isSNES) {
            val hardware = SNESHardware.resolve(game)
            val checkpoint = AppStorage.snesSaveFile(context, sha, hardware.fingerprint)
            checkpoints += checkpoint
            objects += RommCloudLocalObject(
                "state", "即时状态（本客户端兼容格式）", "states", "",
                "fc-$system-state-v1", checkpoint,
                { bytes -> bytes in 1..33554432L },
                { bytes -> if (SNESSaveEnvelope.decode(bytes, sha, hardware).batteryOnly) throw RommCloudSaveException("incompatible") }
            )
        } else if (game.system == "nes" || game.isFDS) {
            val battery = AppStorage.saveFile(context, game.id)
            checkpoints += battery
            checkpoints += AppStorage.stateFile(context, game.id)
            val image = localCartridge(game)
            val identity = if (game.isFDS) NesSaveEnvelope.fdsIdentity(image, FdsBiosStore.read(context)) else NesSaveEnvelope.romIdentity(image)
            val sides = if (game.isFDS) fdsSides(image) else 0
            // The state object is backed by the battery file. The envelope's battery must fill
            // every disk side on FDS: two sides need 131000 bytes. A null battery passes, because
            // let then yields null rather than false.
            objects += RommCloudLocalObject(
                "state", "即时状态（FCNESSAV v1）", "states", "", "fc-nes-state-v1", battery,
                { bytes -> bytes in 1..33554432L },
                { bytes -> if (NesSaveEnvelope.decode(bytes, identity, if (game.isFDS) 2 else 1).battery?.let { !game.isFDS || it.size == sides * 65500 } == false) throw RommCloudSaveException("incompatible") }
            )
        } else if (game.isArcade || game.isPGM) {
            // Arcade and PGM contribute checkpoints only, with no state object.
            checkpoints += AppStorage.saveFile(context, game.id)
            checkpoints += AppStorage.stateFile(context, game.id)
        } else if (game.isNintendo64 && game.hardwareManifest.isNotEmpty()) {
            val hardware = N64Hardware.launch(manifest)
            val image = localCartridge(game)
            val checkpoint = AppStorage.n64StateFile(context, sha, hardware.fingerprint)
            checkpoints += checkpoint
            objects += RommCloudLocalObject(
                "state", "即时状态（跨客户端兼容格式）", "states", "",
                "fc-nintendo64-state-v2", checkpoint,
                { bytes -> bytes in 1..33554432L },
                { bytes -> N64StateEnvelope.decode(bytes, sha, hardware.fingerprint) }
            ).also { candidate ->
                candidate.encodeUpload = { RommCloudN64State.encodeLocal(it, image, hardware) }
                candidate.decodeDownload = { RommCloudN64State.decodeToLocal(it, image, hardware) }
            }
        }
        /**
         * Branches may name the same file more than once, so files are deduplicated by absolute
         * path, keeping the first occurrence.
         */
        val uniqueCheckpoints = checkpoints.distinctBy { it.absolutePath }
        return Plan(objects, uniqueCheckpoints)
    }

    internal fun nesMedia(
        fds: Boolean,
        image: ByteArray,
        batteryBytes: (ByteArray) -> Int
    ): List<Triple<String, Long, Long>> {
        if (fds) {
            // FDS media are one 65500-byte entry per disk side, in slots 0 up to sides minus one,
            // and the battery callback is never called.
            return (0 until fdsSides(image)).map { Triple("fds-side", it.toLong(), 65500L) }
        }
        // A size outside 0..32 MiB throws. Zero yields no medium, and 8192 yields ("nes-battery",
        // 0, 8192).
        return batteryBytes(image).takeIf { it in 0..33554432 }?.let {
            if (it == 0) emptyList() else listOf(Triple("nes-battery", 0L, it.toLong()))
        } ?: throw IOException("NES核心返回的电池几何无效")
    }

    private fun localCartridge(game: Game): ByteArray {
        val path = game.localFile ?: throw RommCloudSaveException("invalid")
        // The read is capped at 64 MiB. A failed read throws "invalid", and a hash that differs
        // from the canonical content hash throws "changed".
        val image = RommCloudSaveStore.read(File(path), 67108864L) ?: throw RommCloudSaveException("invalid")
        if (RommCloudSaveClient.sha(image) != game.canonicalContentSHA256) throw RommCloudSaveException("changed")
        return image
    }

    private fun fdsSides(image: ByteArray): Int {
        // An optional 16-byte "FDS\u001a" header precedes the 65500-byte disk sides.
        val header = image.size >= 16 && image[0].toInt() == 'F'.code &&
            image[1].toInt() == 'D'.code && image[2].toInt() == 'S'.code &&
            image[3].toInt() == 0x1a
        // A 131016-byte image with a header gives (131016 - 16) / 65500 = 2 sides.
        val sides = (image.size - (if (header) 16 else 0)) / 65500
        // The side count must be 1..16 with no trailing bytes, and a header's byte 4 must equal
        // the side count.
        if (sides !in 1..16 || image.size - (if (header) 16 else 0) != sides * 65500 ||
            (header && image[4].toInt() and 0xff != sides)) {
            throw IOException("FDS盘面几何无效")
        }
        return sides
    }

}
