/*
 * Validates a game package, given either as a zip archive or as an already expanded name-to-file
 * map, and returns its child games plus its verified root dependencies. Both entry points wrap
 * each member in a Member whose obtain lambda produces the file on demand, then hand the map to
 * parse, so only members that a manifest or library index declares are extracted or touched. parse
 * reads the optional library.json and every manifest.json under shared size budgets, checks that
 * declared ids and manifest paths agree, then hashes each declared file against its SHA-256. Any
 * violation throws IOException, and the checkpoint callback runs throughout, including once per 64
 * KiB read while hashing.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

internal object RommPackageArchive {
    /**
     * files maps each verified path, relative to the manifest's folder, to its file; name is the
     * rom path exactly as written in the manifest.
     */
    data class Child(val id: String, val manifest: JSONObject, val rom: File, val name: String, val files: Map<String, File>)
    data class Bundle(val children: List<Child>, val dependencies: List<RommRootDependencies.Dependency>)
    /**
     * temporary marks members extracted from the archive, which json deletes after parsing; obtain
     * runs only when something asks for the member, so undeclared entries are never extracted.
     */
    private class Member(val bytes: Long, val temporary: Boolean, val obtain: () -> File)

    /**
     * Same work as materializeBundle, keeping only the children and dropping the root
     * dependencies.
     */
    fun materialize(archive: File, directory: File, checkpoint: () -> Unit, transport: ((File, OpticalZip.Entry, File) -> Unit)? = null): List<Child> =
        materializeBundle(archive, directory, checkpoint, transport).children

    fun materializeBundle(
        archive: File,
        directory: File,
        checkpoint: () -> Unit,
        transport: ((File, OpticalZip.Entry, File) -> Unit)? = null
    ): Bundle {
        // associate keys entries by name, so a later entry with a duplicate name replaces the
        // earlier one.
        val members = OpticalZip.entries(archive, checkpoint).associate { it.name to (Member(it.bytes, true) {
            OpticalZip.extract(archive, it, directory, checkpoint, transport)
        }) }
        return parse(members, checkpoint)
    }

    fun materializeFiles(files: Map<String, File>, checkpoint: () -> Unit): Bundle {
        if (files.isEmpty() || files.size > 4096) throw IOException("规范包展开文件数量无效")
        val safe = HashSet<String>()
        val members = LinkedHashMap<String, Member>()
        var total = 0L
        files.forEach { (name, file) ->
            checkpoint()
            RommFilePlan.safeName(name)
            // The allowed range shrinks as total grows: after 3 GiB is accepted, a 1.5 GiB file
            // fails because it exceeds 4 GiB minus 3 GiB. The set rejects two names that
            // RommFilePlan.key maps to the same value.
            if (!(safe.add(RommFilePlan.key(name)) && PrivateMediaFile.regular(file) && file.length() in 0..(4_294_967_296L - total))) throw IOException("规范包展开文件超预算或路径冲突")
            total += file.length()
            // The file is checked again when obtained, because validation here and use in parse
            // can be far apart; these members are not temporary, so parse never deletes them.
            members[name] = Member(file.length(), false) { checkpoint(); if (!PrivateMediaFile.regular(file)) throw IOException("规范包展开文件发生变化"); file }
        }
        return parse(members, checkpoint)
    }

    private fun parse(members: Map<String, Member>, checkpoint: () -> Unit): Bundle {
        // A manifest may sit at the root or in any folder, and each one found becomes a child.
        val manifestNames = members.keys.filter { it == "manifest.json" || it.endsWith("/manifest.json") }
        if (manifestNames.size !in 1..256) throw IOException("规范包必须包含1–256个游戏manifest")
        var metadataBudget = 0L
        fun json(name: String): JSONObject {
            val member = members[name] ?: throw IOException("规范包缺少索引声明的manifest：$name")
            if (member.bytes > 2L * 1024 * 1024) throw IOException("规范包JSON超过2 MiB预算")
            // The running total is checked by subtraction: with 15 MiB already read, a 1.5 MiB
            // manifest fails because only 1 MiB of budget remains.
            if (member.bytes > 16L * 1024 * 1024 - metadataBudget) throw IOException("规范包library/manifest累计超过16 MiB元数据预算")
            metadataBudget += member.bytes
            // An extracted archive member is deleted right after parsing, even when parsing fails.
            val file = member.obtain(); try { return JSONObject(RommCatalogDisk.bounded(file, 2 * 1024 * 1024)) }
            finally { if (member.temporary) file.delete() }
        }
        val libraryNames = members.keys.filter { it == "library.json" || it.endsWith("/library.json") }
        var prefix = ""
        var runtimeDependencies: List<RommRootDependencies.Spec> = emptyList()
        val expected = LinkedHashMap<String, String>()
        if (libraryNames.isNotEmpty()) {
            if (libraryNames.size != 1) throw IOException("规范包只能有一个资料库根索引")
            // prefix is the index's folder, so pack/library.json gives pack/, and the game
            // manifest paths listed in the index resolve under it.
            prefix = libraryNames.single().removeSuffix("library.json")
            val root = json(libraryNames.single())
            if (root.optInt("schemaVersion") != 1) throw IOException("规范资料库索引版本无效")
            runtimeDependencies = RommRootDependencies.parse(root)
            val games = root.getJSONArray("games")
            if (games.length() !in 1..256) throw IOException("规范资料库游戏数量无效")
            val ids = HashSet<String>()
            repeat(games.length()) { i ->
                val game = games.getJSONObject(i); val id = game.getString("id"); val manifest = prefix + RommFilePlan.safeName(game.getString("manifest"))
                if (!ids.add(id) || expected.put(manifest, id) != null) throw IOException("规范资料库子身份或manifest重复")
            }
            // The check runs both ways: a package manifest missing from the index fails, and so
            // does a listed manifest absent from the package.
            if (expected.keys != manifestNames.toSet()) throw IOException("规范包manifest与资料库索引不一致，不能忽略额外游戏")
        } else {
            if (manifestNames.size != 1) throw IOException("多个游戏的规范包必须提供library.json")
        }
        val ids = HashSet<String>()
        val verified = HashMap<String, File>()
        fun verifyMember(folder: String, governance: JSONObject, max: Long, into: MutableMap<String, File>? = null): File {
            val path = RommFilePlan.safeName(governance.getString("path")); val sha = governance.getString("sha256").lowercase(Locale.ROOT); val bytes = governance.getLong("bytes")
            val member = members[folder + path] ?: throw IOException("规范包缺少声明文件：$path")
            if (!sha.matches(Regex("[0-9a-f]{64}")) || bytes !in 1..max || member.bytes != bytes) throw IOException("规范包文件大小/SHA声明无效：$path")
            // Cached by full path, so a file shared by several children or by a dependency is
            // obtained once, then hashed again on every use.
            val file = verified.getOrPut(folder + path) { member.obtain() }
            if (hash(file, bytes, checkpoint) != sha) throw IOException("规范包SHA-256不符：$path")
            into?.put(path, file)
            return file
        }
        // Every declared root dependency must be present and match its declared size and hash.
        val dependencies = runtimeDependencies.map {
            checkpoint()
            RommRootDependencies.Dependency(it, verifyMember(prefix, it.declaration, it.maximum)).also { dependency -> RommRootDependencies.validate(dependency) }
        }
        // Children come out in sorted manifest-name order, not in index or archive order.
        val children = manifestNames.sorted().map { manifestName ->
            checkpoint(); val manifest = json(manifestName); PortableHardwareManifest.validate(manifest)
            // Without an index, expected is empty and the elvis falls back to id, so only the
            // pattern and uniqueness checks apply.
            val id = manifest.getString("id"); if (!(id.matches(Regex("[A-Za-z0-9._-]{1,180}")) && ids.add(id) && (expected[manifestName] ?: id) == id)) throw IOException("规范包子游戏身份无效或与索引不符")
            // For pack/a/manifest.json the folder is pack/a/, and the keys in files stay relative
            // to it.
            val folder = manifestName.removeSuffix("manifest.json"); val files = LinkedHashMap<String, File>()
            // Child members resolve relative to the folder that holds their manifest.
            fun verify(governance: JSONObject, max: Long): File = verifyMember(folder, governance, max, files)
            val rom = verify(manifest.getJSONObject("rom"), 4_294_967_296L)
            // Only these three artwork keys are verified, each capped at 32 MiB; any other key is
            // ignored.
            manifest.optJSONObject("artwork")?.let { art -> listOf("cover", "backdrop", "background").forEach { key -> art.optJSONObject(key)?.let { verify(it, 33_554_432L) } } }
            manifest.optJSONArray("documents")?.let {
                if (it.length() > 64) throw IOException("规范包文档超过64项")
                repeat(it.length()) { i ->
                    val document = it.getJSONObject(i)
                    val title = document.optString("title").trim()
                    if (!(title.isNotEmpty() && title.length <= 255 && RommFilePlan.extension(document.getString("path")) in setOf("md", "txt", "pdf"))) throw IOException("规范包文档标题或类型无效")
                    verify(document, 33_554_432L)
                }
            }
            // Each firmware file is capped at 16 MiB.
            manifest.optJSONObject("hardware")?.optJSONArray("firmware")?.let { firmware -> repeat(firmware.length()) { i -> verify(firmware.getJSONObject(i).getJSONObject("file"), 16_777_216L) } }
            Child(id, manifest, rom, manifest.getJSONObject("rom").getString("path"), files)
        }
        return Bundle(children, dependencies)
    }

    /**
     * Streams the file in 64 KiB chunks into SHA-256 and returns lowercase hex. Regularity and
     * length are compared before and after, along with lastModified, so a file that is swapped or
     * grows during hashing fails instead of yielding a digest of mixed content.
     */
    private fun hash(file: File, bytes: Long, checkpoint: () -> Unit): String {
        if (!PrivateMediaFile.regular(file) || file.length() != bytes) throw IOException("规范包成员长度或文件身份变化")
        val fingerprint = file.lastModified()
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                checkpoint()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Stops as soon as the stream runs past the declared length, rather than reading
                // the whole file.
                if (total > bytes) throw IOException("规范包成员超过声明长度")
                digest.update(buffer, 0, read)
            }
        }
        if (total != bytes || !PrivateMediaFile.regular(file) || file.length() != bytes || file.lastModified() != fingerprint) throw IOException("规范包成员在校验时发生变化")
        // Masking each signed byte to 0..255 makes -1 format as ff instead of a negative number.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
