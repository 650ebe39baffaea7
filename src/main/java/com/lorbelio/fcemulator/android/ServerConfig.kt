/*
 * Keeps the list of remote library sources as a JSON array in a file under the app's files
 * directory, with each password encrypted by an AES/GCM key held in the Android keystore. Every
 * load and write rebuilds an in-memory admission map keyed by the files directory, and the
 * requireCurrent and withCurrent checks compare a caller's snapshot against that map before
 * letting work go on. Edits go through save, planVerifiedConnection with commitVerifiedConnection,
 * bindRommAccount and invalidateRommAccount, each reading the full list, replacing or appending
 * one entry and writing the whole list back. Mutating members synchronize on the companion object
 * so a read-modify-write is not interleaved, and per-source counters decide when a romm binding is
 * still verified.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable snapshot of one source; the private constructor means instances come only from the
 * companion, which validates input first. credentialGeneration counts credential edits,
 * verifiedCredentialGeneration holds the generation last bound to a remote account (-1 for none),
 * and accountEpoch counts account replacements. knownReadOnly is null when writability is unknown.
 */
class ServerConfig private constructor(
    val id: String,
    val name: String,
    val address: String,
    val authentication: String,
    val username: String,
    val password: String,
    importMode: String,
    val providerKind: String = PROVIDER_PORTABLE,
    val localInstanceID: String = id,
    val remoteUserID: String = "",
    val accountEpoch: Long = 0L,
    val credentialGeneration: Long = 0L,
    val verifiedCredentialGeneration: Long = -1L,
    val serverVersion: String = "",
    val knownReadOnly: Boolean? = null
) {
    /**
     * An unrecognized mode read from a record is coerced to keepRemote instead of rejected, so
     * loading never fails on it.
     */
    val importMode: String = if (isImportMode(importMode)) importMode else IMPORT_KEEP_REMOTE

    fun isConfigured(): Boolean = address.isNotEmpty()
    fun hasPassword(): Boolean = password.isNotEmpty()
    fun importsLocally(): Boolean = importMode == IMPORT_LOCALLY
    fun isRomm(): Boolean = providerKind == PROVIDER_ROMM
    /**
     * True only when a romm source has an account id bound under the current credentials.
     * Generations 4 and 4 pass. After a credential edit bumps credentialGeneration to 5 while
     * verified stays 4 or becomes -1, this is false until bindRommAccount records 5.
     */
    val hasVerifiedRommAccount: Boolean
        get() = isRomm() && remoteUserID.isNotEmpty() &&
            verifiedCredentialGeneration == credentialGeneration

    fun rommScope(): String =
        RommIdentity.scope(id, localInstanceID, remoteUserID, accountEpoch)

    companion object {
        const val AUTH_NONE = "none"
        const val AUTH_BASIC = "basic"
        const val AUTH_BEARER = "bearer"
        const val IMPORT_KEEP_REMOTE = "keepRemote"
        const val IMPORT_LOCALLY = "importLocally"
        const val PROVIDER_PORTABLE = "portableLibrary"
        const val PROVIDER_ROMM = "romm"

        private const val LEGACY_PREFERENCES = "fc-server-v1"
        private const val PREFERENCES = "fc-server-sources-v2"
        private const val KEY_SOURCES = "sources"
        private const val KEY_INITIALIZED = "initialized"
        private const val KEY_ALIAS = "com.lorbelio.fcemulator.android.server-password.v1"
        private val SAFE_ID = Regex("[A-Za-z0-9-]{1,64}")
        // Maps a canonical files-directory path to a per-id snapshot of authorization work and
        // verified state. remember rebuilds it after each load or write, and once it is populated
        // the requireCurrent checks read it without touching storage.
        private val admissions = ConcurrentHashMap<String, Map<String, Admission>>()
        private data class Admission(
            val work: RommAccountAuthorization.Work,
            val verified: Boolean
        )

        // Placeholder returned by load when nothing is stored; its empty address makes
        // isConfigured false.
        fun empty(): ServerConfig =
            ServerConfig("", "", "", AUTH_NONE, "", "", IMPORT_KEEP_REMOTE)

        @JvmStatic
        fun load(context: Context): ServerConfig = loadAll(context).firstOrNull() ?: empty()

        @JvmStatic
        @Synchronized
        fun loadAll(context: Context): List<ServerConfig> {
            // The lambda hands the document the preferences-store contents. It returns the stored
            // sources string when the key exists and null when the store was never marked
            // initialized. It throws when the store is marked initialized but the key is missing
            // or null, so a broken store is reported instead of being treated as empty.
            val array = sourceDocument(context).load {
                val preferences = preferences(context)
                if (preferences.contains(KEY_SOURCES)) {
                    preferences.getString(KEY_SOURCES, null)
                        ?: throw java.lang.IllegalStateException("原资料库来源为空值；原件保留")
                } else if (preferences.getBoolean(KEY_INITIALIZED, false)) {
                    throw java.lang.IllegalStateException("原资料库来源缺失；原件保留")
                } else null
            }
            val result = mutableListOf<ServerConfig>()
            try {
                for (index in 0 until array.length()) {
                    // Bad records are skipped rather than failing the whole load: non-objects, ids
                    // outside SAFE_ID, empty addresses, and unknown authentication or provider
                    // kinds.
                    val record = array.optJSONObject(index) ?: continue
                    val id = record.optString("id", "")
                    val address = record.optString("address", "")
                    val authentication = record.optString("authentication", AUTH_NONE)
                    if (!safeID(id) || address.isEmpty() || !isAuthentication(authentication)) {
                        continue
                    }
                    val providerKind = record.optString("providerKind", PROVIDER_PORTABLE)
                    if (providerKind != PROVIDER_PORTABLE && providerKind != PROVIDER_ROMM) continue
                    // Invalid credentials are empty, but valid service bindings remain.
                    val password = decrypt(
                        record.optString("ciphertext", ""),
                        record.optString("iv", "")
                    )
                    // Missing optional fields fall back to the constructor's defaults, and an
                    // absent localInstanceID reuses the id. knownReadOnly stays null unless the
                    // stored value is an actual JSON boolean.
                    result += ServerConfig(
                        id,
                        record.optString("name", "资料库"),
                        address,
                        authentication,
                        record.optString("username", ""),
                        password,
                        record.optString("importMode", IMPORT_KEEP_REMOTE),
                        providerKind,
                        record.optString("localInstanceID", id),
                        record.optString("remoteUserID", ""),
                        record.optLong("accountEpoch", 0L),
                        record.optLong("credentialGeneration", 0L),
                        record.optLong("verifiedCredentialGeneration", -1L),
                        record.optString("serverVersion", ""),
                        record.opt("knownReadOnly") as? Boolean
                    )
                }
            } catch (error: Exception) {
                // Any other failure while parsing, including one thrown by the constructor, is
                // wrapped so callers see a single state error and nothing is rewritten.
                throw java.lang.IllegalStateException("无法读取当前来源 schema；配置和游戏原件保留", error)
            }
            // Admissions are refreshed on every successful load, so a check made after loadAll
            // compares against what is on disk now.
            remember(context, result)
            return Collections.unmodifiableList(result)
        }

        @JvmStatic
        fun find(context: Context, id: String?): ServerConfig? =
            if (id == null) null else loadAll(context).firstOrNull { it.id == id }

        @JvmStatic
        @Synchronized
        fun save(
            context: Context,
            existingID: String?,
            rawName: String?,
            rawAddress: String?,
            authentication: String,
            rawUsername: String?,
            newPassword: String?
        ): ServerConfig {
            // Keeps the stored import mode of an existing source when the caller gives none; a new
            // or unknown id gets keepRemote.
            val current = find(context, existingID)
            return save(
                context,
                existingID,
                rawName,
                rawAddress,
                authentication,
                rawUsername,
                newPassword,
                current?.importMode ?: IMPORT_KEEP_REMOTE
            )
        }

        @JvmStatic
        @Synchronized
        fun save(
            context: Context,
            existingID: String?,
            rawName: String?,
            rawAddress: String?,
            authentication: String,
            rawUsername: String?,
            newPassword: String?,
            importMode: String
        ): ServerConfig = save(
            context,
            existingID,
            rawName,
            rawAddress,
            authentication,
            rawUsername,
            newPassword,
            importMode,
            PROVIDER_PORTABLE
        )

        // Validates and normalizes the input, merges it with any existing entry of the same id and
        // writes the full list. It then resets or removes per-source caches depending on what
        // changed. It throws IllegalArgumentException for an invalid kind, authentication or
        // import mode, a Bearer SMB address, or Basic without a username.
        @JvmStatic
        @Synchronized
        fun save(
            context: Context,
            existingID: String?,
            rawName: String?,
            rawAddress: String?,
            authentication: String,
            rawUsername: String?,
            newPassword: String?,
            importMode: String,
            providerKind: String
        ): ServerConfig {
            require(providerKind == PROVIDER_PORTABLE || providerKind == PROVIDER_ROMM) {
                "资料库类型无效"
            }
            val address = if (providerKind == PROVIDER_ROMM) {
                RommUrls.normalizeBase(rawAddress)
            } else {
                RemoteAddressPolicy.normalizeAddress(rawAddress)
            }
            require(isAuthentication(authentication)) { "认证方式无效" }
            require(isImportMode(importMode)) { "导入方式无效" }
            // The SMB check looks at the normalized address prefix, ignoring case.
            require(
                !address.startsWith("smb://", ignoreCase = true) ||
                    authentication != AUTH_BEARER
            ) { "SMB 来源不支持 Bearer Token" }

            var username = rawUsername?.trim().orEmpty()
            require(authentication != AUTH_BASIC || username.isNotEmpty()) {
                "Basic 认证需要用户名"
            }

            val current = loadAll(context).toMutableList()
            // An existingID that is null or not found gives -1, so existing is null and a fresh
            // UUID becomes the id.
            val currentIndex = current.indexOfLast { it.id == existingID }
            val existing = current.getOrNull(currentIndex)
            val id = existing?.id ?: UUID.randomUUID().toString()
            val name = rawName?.trim().orEmpty().ifEmpty {
                // Position is one past the current count, so a third source whose address has no
                // host is named with position 3.
                inferredName(address, current.size + 1)
            }

            // An empty newPassword keeps the stored one, but only when the authentication method
            // is unchanged. Switching from basic to bearer with an empty field leaves the password
            // empty.
            var password = newPassword.orEmpty()
            if (authentication == AUTH_NONE) {
                username = ""
                password = ""
            } else if (password.isEmpty() && existing != null &&
                authentication == existing.authentication
            ) {
                password = existing.password
            }
            // For the romm kind, bearer with a non-empty token is required, checked after the
            // stored-password fallback has been applied.
            if (providerKind == PROVIDER_ROMM) {
                require(authentication == AUTH_BEARER && password.isNotEmpty()) {
                    "RomM 需要 Bearer Token"
                }
            }
            // A new entry always counts as changed. That is why later lines may use existing!!
            // when this is false, or when sameEndpoint is true.
            val credentialsChanged = existing == null ||
                existing.password != password ||
                existing.authentication != authentication ||
                existing.username != username ||
                existing.address != address ||
                existing.providerKind != providerKind
            val sameEndpoint = existing != null &&
                existing.address == address &&
                existing.providerKind == providerKind
            // Worked example: an existing source at generation 3, verified at 3, gets a new
            // password. credentialGeneration becomes 4 and verified becomes -1, so
            // hasVerifiedRommAccount turns false. A changed address also brings a new
            // localInstanceID and clears remoteUserID, accountEpoch, serverVersion and
            // knownReadOnly.
            val next = ServerConfig(
                id,
                name,
                address,
                authentication,
                username,
                password,
                importMode,
                providerKind,
                if (sameEndpoint) existing!!.localInstanceID else UUID.randomUUID().toString(),
                if (sameEndpoint) existing!!.remoteUserID else "",
                if (sameEndpoint) existing!!.accountEpoch else 0L,
                (existing?.credentialGeneration ?: 0L) + if (credentialsChanged) 1L else 0L,
                if (credentialsChanged) -1L else existing!!.verifiedCredentialGeneration,
                if (sameEndpoint) existing!!.serverVersion else "",
                if (sameEndpoint && !credentialsChanged) existing!!.knownReadOnly else null
            )
            // currentIndex is valid here because existing was read from this same list.
            if (existing != null) {
                current[currentIndex] = next
            } else {
                current += next
            }
            // The cache side effects below run only after the write, so a failed write leaves
            // caches untouched.
            writeAll(context, current)
            // Validators reset when credentials or import mode change. For a new source
            // existing?.importMode is null, so a new source always resets.
            if (credentialsChanged || existing?.importMode != importMode) {
                RemoteLibraryClient.resetIndexValidators(context, id)
            }
            // Imports are dropped when the address moved or the source stops importing locally;
            // switching into importLocally keeps them.
            if (existing != null && (
                    existing.address != address ||
                        existing.importsLocally() && !next.importsLocally()
                )) {
                RemoteCachePolicy.removeSourceImports(context, id)
            }
            if (existing?.isRomm() == true && credentialsChanged) {
                RommAccountAuthorization.changed()
            }
            return next
        }

        // Compares everything a caller could have seen plus the authorization work of both
        // entries. A null current means the source was removed, and the check fails.
        internal fun sameStoredSource(expected: ServerConfig, current: ServerConfig?): Boolean =
            current != null &&
                RommAccountAuthorization.work(expected) ==
                RommAccountAuthorization.work(current) &&
                expected.name == current.name &&
                expected.importMode == current.importMode &&
                expected.providerKind == current.providerKind &&
                expected.authentication == current.authentication &&
                expected.username == current.username &&
                expected.password == current.password &&
                expected.verifiedCredentialGeneration ==
                current.verifiedCredentialGeneration &&
                expected.knownReadOnly == current.knownReadOnly

        // Result of planning: the entry to store, the stored entry it replaces if any, and the
        // whole list after the change.
        internal data class VerifiedPlan(
            val saved: ServerConfig,
            val previous: ServerConfig?,
            val sources: List<ServerConfig>
        )

        // Raised when another stored source already covers the same route and identity; existing
        // lets the caller point at that source.
        internal class DuplicateConnection(
            val existing: ServerConfig
        ) : IOException("这个服务器已添加。")

        // Builds the new list from a verified draft and a given list without reading or writing
        // storage. It throws STALE errors when the verified root or the original source no longer
        // matches.
        internal fun planVerifiedConnection(
            draft: ServerConnectionVerified,
            sources: List<ServerConfig>
        ): VerifiedPlan {
            val candidate = draft.candidate
            val root = if (candidate.service == ServerConnectionService.ROMM) {
                RommUrls.normalizeBase(candidate.root)
            } else {
                RemoteAddressPolicy.normalizeAddress(candidate.root)
            }
            /**
             * The root must already be in normalized form. If normalizing changes it, the
             * verification was made against a different address and the draft is rejected as
             * stale.
             */
            if (root != candidate.root) {
                throw ServerConnectionException(
                    ServerConnectionException.Reason.STALE,
                    "服务地址已变化，请重新验证。"
                )
            }
            /**
             * When editing, the original must still exist and be unchanged by sameStoredSource.
             * The value kept is the stored current entry, not the draft's copy.
             */
            val original = draft.original?.let { expected ->
                val current = sources.firstOrNull { it.id == expected.id }
                    ?: throw ServerConnectionException(
                        ServerConnectionException.Reason.STALE,
                        "原服务器已移除。"
                    )
                if (!sameStoredSource(expected, current)) {
                    throw ServerConnectionException(
                        ServerConnectionException.Reason.STALE,
                        "原服务器设置已变化，请重新打开连接设置。"
                    )
                }
                current
            }
            /**
             * The secret is handled only inside useSecret. Everything that needs the password,
             * including the duplicate checks and the new entry, happens within this block.
             */
            return draft.credentials.useSecret { secretCopy ->
                var password = secretCopy
                val authentication = draft.credentials.authentication
                require(isAuthentication(authentication)) { "认证方式无效" }
                var username = if (authentication == AUTH_NONE) {
                    ""
                } else {
                    draft.credentials.username.trim()
                }
                if (authentication == AUTH_NONE) password = ""
                require(authentication != AUTH_BASIC || username.isNotEmpty()) {
                    "请输入用户名"
                }
                require(
                    candidate.service != ServerConnectionService.ROMM ||
                        authentication == AUTH_BEARER && password.isNotEmpty() &&
                        !draft.preview.accountID.isNullOrEmpty()
                ) { "RomM账户尚未验证" }
                require(
                    candidate.service != ServerConnectionService.SMB ||
                        authentication != AUTH_BEARER
                ) { "SMB不支持Token" }

                // Duplicate detection skips the source being edited. For romm it matches on
                // provider, canonical root and account id. For other kinds it matches on root,
                // authentication and username, and for bearer also on the token. Two basic logins
                // with different passwords for the same user still count as duplicates.
                sources.firstOrNull { server ->
                    server.id != original?.id &&
                        server.providerKind == candidate.service.provider &&
                        ServerConnectionAddress.canonicalRoot(server.address) == root &&
                        if (candidate.service == ServerConnectionService.ROMM) {
                            server.remoteUserID == draft.preview.accountID
                        } else {
                            server.authentication == authentication &&
                                server.username == username &&
                                (authentication != AUTH_BEARER || server.password == password)
                        }
                }?.let { throw DuplicateConnection(it) }

                // False when there is no original, so a new source always counts as changed
                // credentials.
                val sameRoute = original?.let {
                    it.providerKind == candidate.service.provider &&
                        ServerConnectionAddress.canonicalRoot(it.address) == root
                } == true
                val changedCredentials = original == null ||
                    !sameRoute ||
                    original.authentication != authentication ||
                    original.username != username ||
                    original.password != password
                // Only a previously bound account that differs from the verified one counts.
                // Binding an account to a source that had none is not a change.
                val changedRommAccount = original != null &&
                    candidate.service == ServerConnectionService.ROMM &&
                    original.remoteUserID.isNotEmpty() &&
                    original.remoteUserID != draft.preview.accountID
                // For non-romm sources, a different route, method or user, or a different bearer
                // token, counts as a new identity. A changed basic password alone does not.
                val changedNonRommIdentity = original?.let {
                    !it.isRomm() &&
                        candidate.service != ServerConnectionService.ROMM &&
                        (!sameRoute ||
                            it.authentication != authentication ||
                            it.username != username ||
                            authentication == AUTH_BEARER && it.password != password)
                } == true
                // Example: editing a basic source to point at a new host makes
                // changedNonRommIdentity true. The entry gets a new UUID, and
                // commitVerifiedConnection then removes the old id's stores.
                val id = original?.id
                    ?.takeUnless { changedNonRommIdentity }
                    ?: UUID.randomUUID().toString()
                val name = draft.name.ifBlank {
                    original?.name ?: inferredName(root, sources.size + 1)
                }
                val saved = ServerConfig(
                    id = id,
                    name = name,
                    address = root,
                    authentication = authentication,
                    username = username,
                    password = password,
                    importMode = if (
                        sameRoute && !changedRommAccount && !changedNonRommIdentity &&
                        (
                            candidate.service != ServerConnectionService.ROMM ||
                                original?.remoteUserID == draft.preview.accountID
                        )
                    ) {
                        // Import mode survives only on the same route and identity; any other
                        // change resets it to keepRemote. A new source takes the draft's.
                        original?.importMode ?: IMPORT_KEEP_REMOTE
                    } else {
                        if (original == null) draft.importMode else IMPORT_KEEP_REMOTE
                    },
                    providerKind = candidate.service.provider,
                    localInstanceID = if (
                        sameRoute && !changedNonRommIdentity
                    ) original?.localInstanceID
                        ?: UUID.randomUUID().toString()
                    else UUID.randomUUID().toString(),
                    remoteUserID = if (candidate.service == ServerConnectionService.ROMM) {
                        draft.preview.accountID ?: ""
                    } else ""
                    ,
                    accountEpoch = (original?.accountEpoch ?: 0L) +
                        if (changedRommAccount || changedNonRommIdentity) 1L else 0L,
                    credentialGeneration = (original?.credentialGeneration ?: 0L) +
                        if (changedCredentials) 1L else 0L,
                    verifiedCredentialGeneration =
                        if (changedCredentials || changedRommAccount ||
                            changedNonRommIdentity
                        ) {
                            -1L
                        } else {
                            original?.verifiedCredentialGeneration ?: -1L
                        },
                    serverVersion = draft.preview.version.orEmpty(),
                    knownReadOnly = draft.preview.readOnly
                )
                val next = sources.toMutableList()
                if (original != null) {
                    // The original came from sources, so indexOfFirst finds it, and the
                    // replacement keeps its position even when the id changed.
                    next[next.indexOfFirst { it.id == original.id }] = saved
                } else {
                    next += saved
                }
                VerifiedPlan(saved, original, next)
            }
        }

        // Loads, plans and writes under the companion lock, so the written list is built from the
        // very load it was planned on.
        @Synchronized
        internal fun commitVerifiedConnection(
            context: Context,
            draft: ServerConnectionVerified
        ): ServerConfig {
            val current = loadAll(context)
            val plan = planVerifiedConnection(draft, current)
            writeAll(context, plan.sources)
            // A failed validator reset does not undo the committed source.
            try { RemoteLibraryClient.resetIndexValidators(context, plan.saved.id) } catch (_: Exception) {}
            // A replaced id leaves its per-source stores behind; a moved address or a switch away
            // from importLocally leaves stale imports. Failed cleanup does not undo the commit.
            val previous = plan.previous
            try {
                // A changed id means the old identity is gone, so all of its stores are dropped.
                // Otherwise only imports are removed, under the same rule save uses.
                if (previous != null && previous.id != plan.saved.id) {
                    removeSourceStores(context, previous.id)
                } else if (previous != null && (
                        previous.address != plan.saved.address ||
                            previous.importsLocally() && !plan.saved.importsLocally()
                    )) {
                    RemoteCachePolicy.removeSourceImports(context, previous.id)
                }
            } catch (_: Exception) {}
            // Notifies whenever the replaced entry was a romm source, whether or not its
            // credentials changed.
            if (plan.previous?.isRomm() == true) RommAccountAuthorization.changed()
            ServerConnectionStatus.mark(context, plan.saved, "connected")
            return plan.saved
        }

        @Synchronized
        internal fun savePaired(
            context: Context,
            expected: ServerConfig?,
            address: String,
            importMode: String,
            secret: String
        ): ServerConfig {
            // For an edit, the stored source must still match expected before the pairing secret
            // is saved; a null expected creates a new source.
            expected?.let {
                RommPairing.requireUnchangedSource(it, find(context, it.id))
            }
            // Pairing always produces a bearer romm source with no username, and an empty name
            // falls back to inferredName inside save.
            return save(
                context, expected?.id, expected?.name ?: "", address,
                AUTH_BEARER, "", secret, importMode, PROVIDER_ROMM
            )
        }

        // Records the account id and server version for a romm source and marks the current
        // credential generation as verified. It fails with IllegalStateException if the source is
        // gone, is no longer romm, or mayInvalidate rejects the caller's snapshot.
        @JvmStatic
        @Synchronized
        fun bindRommAccount(
            context: Context,
            expected: ServerConfig,
            userID: String,
            version: String
        ): ServerConfig {
            require(userID.isNotEmpty()) { "RomM 没有返回账户身份" }
            val current = loadAll(context).toMutableList()
            val index = current.indexOfFirst { it.id == expected.id }
            check(index >= 0) { "资料库来源已移除" }
            val source = current[index]
            check(source.isRomm() &&
                RommAccountAuthorization.mayInvalidate(
                    RommAccountAuthorization.work(source),
                    RommAccountAuthorization.work(expected)
                )) { "资料库凭据已更改，请重新同步" }
            // Only a different, non-empty previous id is a replacement, so a first binding leaves
            // the epoch unchanged.
            val changed = source.remoteUserID.isNotEmpty() &&
                source.remoteUserID != userID
            // Copying credentialGeneration into verifiedCredentialGeneration is what makes
            // hasVerifiedRommAccount true, for example generation 4 and verified 4.
            val next = ServerConfig(
                source.id, source.name, source.address, source.authentication,
                source.username, source.password, source.importMode,
                source.providerKind, source.localInstanceID, userID,
                source.accountEpoch + if (changed) 1L else 0L,
                source.credentialGeneration, source.credentialGeneration, version,
                // Account replacement invalidates writability.
                if (changed) null else source.knownReadOnly
            )
            current[index] = next
            writeAll(context, current)
            if (changed) RommAccountAuthorization.changed()
            return next
        }

        // Drops verification for a romm source when the authorization helper finds the caller's
        // snapshot invalidates the stored state. It returns false without writing when the source
        // is missing, is not romm, or the state comes back unchanged.
        @JvmStatic
        @Synchronized
        fun invalidateRommAccount(context: Context, expected: ServerConfig): Boolean {
            val current = loadAll(context).toMutableList()
            val index = current.indexOfFirst { it.id == expected.id }
            if (index < 0) return false
            val source = current[index]
            if (!source.isRomm()) return false
            val state = RommAccountAuthorization.State(
                RommAccountAuthorization.work(source),
                source.verifiedCredentialGeneration
            )
            val next = RommAccountAuthorization.invalidate(
                state,
                RommAccountAuthorization.work(expected)
            )
            if (next == state) return false
            // Only the credential and verified generations come from the new state; every other
            // field is copied unchanged.
            current[index] = ServerConfig(
                source.id, source.name, source.address, source.authentication,
                source.username, source.password, source.importMode, source.providerKind,
                source.localInstanceID, source.remoteUserID, source.accountEpoch,
                next.work.credentials, next.verifiedCredentials, source.serverVersion,
                source.knownReadOnly
            )
            writeAll(context, current)
            // The status is marked only after the write has succeeded.
            ServerConnectionStatus.mark(context, current[index], "login")
            RommAccountAuthorization.changed()
            return true
        }

        @JvmStatic
        fun requireCurrentRomm(context: Context, expected: ServerConfig) {
            val key = context.filesDir.canonicalPath
            if (!admissions.containsKey(key)) loadAll(context)
            val admitted = admissions[key]?.get(expected.id)
            check(
                admitted != null &&
                    admitted.verified &&
                    admitted.work == RommAccountAuthorization.work(expected)
            ) { "资料库账户或凭据已更改，请重新同步" }
        }

        // Same check as requireCurrentRomm, except that non-romm sources pass without
        // verification, so a matching work value is enough.
        internal fun requireCurrentConnection(context: Context, expected: ServerConfig) {
            val key = context.filesDir.canonicalPath
            if (!admissions.containsKey(key)) loadAll(context)
            val admitted = admissions[key]?.get(expected.id)
            check(
                admitted != null &&
                    admitted.work == RommAccountAuthorization.work(expected) &&
                    (!expected.isRomm() || admitted.verified)
            ) { "来源账户或凭据已变化，请重新选择" }
        }

        internal fun <T> withCurrentConnection(
            context: Context,
            expected: ServerConfig,
            body: () -> T
        ): T = synchronized(this) {
            requireCurrentConnection(context, expected)
            body()
        }

        /** Runs [commit] only while [expected] is still the current, verified RomM source. */
        internal fun <T> withCurrentRomm(
            context: Context,
            expected: ServerConfig,
            commit: () -> T
        ): T = synchronized(this) {
            requireCurrentRomm(context, expected)
            commit()
        }

        @JvmStatic
        @Synchronized
        fun remove(context: Context, id: String) {
            val sources = loadAll(context).toMutableList()
            // removeAll returns false when no entry had the id, so an unknown id leaves storage
            // and per-source stores untouched.
            if (!sources.removeAll { it.id == id }) return
            writeAll(context, sources)
            removeSourceStores(context, id)
        }

        // Clears each per-source store keyed by the id. It is called after the list is written, so
        // a failure here leaves the source already removed.
        private fun removeSourceStores(context: Context, id: String) {
            ArcadeRemoteSaveSync.removeSource(context, id)
            SNESPendingSaveStore.removeSource(context.filesDir, id)
            QueuedSaveSync.removeSource(context, id)
            RemoteCachePolicy.removeSourceImports(context, id)
            RemoteLibraryClient.removeSourceCache(context, id)
            RommCatalogStore.removeSource(context, id)
        }

        @Synchronized
        internal fun removeExpected(context: Context, expected: ServerConfig) {
            // Reads the current entry and removes it only while sameStoredSource still holds.
            removeExpected(expected, { find(context, expected.id) }) {
                remove(context, expected.id)
            }
        }

        // Takes the read and remove steps as functions, so the stale check can run without
        // storage. It throws IllegalStateException when the source changed or vanished.
        @Synchronized
        internal fun removeExpected(
            expected: ServerConfig,
            readCurrent: () -> ServerConfig?,
            removeCurrent: () -> Unit
        ) {
            check(sameStoredSource(expected, readCurrent())) {
                "来源设置已变化，未移除；请重新打开后确认"
            }
            removeCurrent()
        }

        @JvmStatic
        fun transientConfig(
            rawAddress: String?,
            authentication: String,
            rawUsername: String?,
            password: String?,
            importMode: String
        ): ServerConfig = transientConfig(
            rawAddress,
            authentication,
            rawUsername,
            password,
            importMode,
            PROVIDER_PORTABLE
        )

        // Builds a validated, unsaved config with id "preview" and a position-1 name. It applies
        // the same address, authentication and SMB rules as save but not the romm bearer
        // requirement, and it neither writes storage nor touches admissions.
        @JvmStatic
        fun transientConfig(
            rawAddress: String?,
            authentication: String,
            rawUsername: String?,
            password: String?,
            importMode: String,
            providerKind: String
        ): ServerConfig {
            val address = if (providerKind == PROVIDER_ROMM) {
                RommUrls.normalizeBase(rawAddress)
            } else {
                RemoteAddressPolicy.normalizeAddress(rawAddress)
            }
            require(isAuthentication(authentication)) { "认证方式无效" }
            require(isImportMode(importMode)) { "存储方式无效" }
            require(
                !address.startsWith("smb://", ignoreCase = true) ||
                    authentication != AUTH_BEARER
            ) { "SMB 来源不支持 Bearer Token" }
            val username = rawUsername?.trim().orEmpty()
            require(authentication != AUTH_BASIC || username.isNotEmpty()) {
                "请输入用户名"
            }
            return ServerConfig(
                "preview", inferredName(address, 1), address, authentication, username,
                password.orEmpty(), importMode, providerKind
            )
        }

        @JvmStatic
        @Synchronized
        fun clear(context: Context) {
            // Clears in this order: the stored document, the admissions for this directory, both
            // preference stores, then the keystore key.
            sourceDocument(context).clear()
            remember(context, emptyList())
            preferences(context).edit().clear().commit()
            context.getSharedPreferences(LEGACY_PREFERENCES, Context.MODE_PRIVATE)
                .edit().clear().commit()
            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
            } catch (_: Exception) {
                // Key removal is best effort.
            }
        }

        private fun sourceDocument(context: Context): ServerSourceDocument =
            ServerSourceDocument(
                File(context.filesDir, "configuration/remote-sources")
            )

        // Replaces the whole map for this directory, so a removed source loses its admission.
        private fun remember(context: Context, sources: List<ServerConfig>) {
            admissions[context.filesDir.canonicalPath] = sources.associate {
                it.id to Admission(
                    RommAccountAuthorization.work(it),
                    it.hasVerifiedRommAccount
                )
            }
        }

        private fun writeAll(context: Context, sources: List<ServerConfig>) {
            val array = JSONArray()
            for (source in sources) {
                // Empty passwords are stored with no ciphertext or iv, and decrypt reads that back
                // as an empty string.
                val encrypted = if (source.password.isEmpty()) null else {
                    // Uses a new cipher per password. Because randomized encryption is required,
                    // the keystore picks the IV, which is read back from cipher.iv and stored
                    // beside the ciphertext.
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey(create = true))
                    Pair(
                        cipher.doFinal(source.password.toByteArray(StandardCharsets.UTF_8)),
                        cipher.iv
                    )
                }
                array.put(JSONObject().apply {
                    put("id", source.id)
                    put("name", source.name)
                    put("address", source.address)
                    put("authentication", source.authentication)
                    put("username", source.username)
                    put("importMode", source.importMode)
                    put("providerKind", source.providerKind)
                    put("localInstanceID", source.localInstanceID)
                    put("remoteUserID", source.remoteUserID)
                    put("accountEpoch", source.accountEpoch)
                    put("credentialGeneration", source.credentialGeneration)
                    put("verifiedCredentialGeneration", source.verifiedCredentialGeneration)
                    put("serverVersion", source.serverVersion)
                    // knownReadOnly is omitted when null, so loadAll's as? Boolean cast restores
                    // null.
                    source.knownReadOnly?.let { put("knownReadOnly", it) }
                    if (encrypted != null) {
                        put("ciphertext", Base64.encodeToString(encrypted.first, Base64.NO_WRAP))
                        put("iv", Base64.encodeToString(encrypted.second, Base64.NO_WRAP))
                    }
                })
            }
            // Admissions are updated only after the document write returns.
            sourceDocument(context).write(array)
            remember(context, sources)
        }

        private fun decrypt(ciphertext: String, initializationVector: String): String {
            // A missing ciphertext or iv means no password was stored.
            if (ciphertext.isEmpty() || initializationVector.isEmpty()) return ""
            return try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // secretKey(create = false) throws if the key was deleted; the catch below turns
                // that into an empty password.
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKey(create = false),
                    GCMParameterSpec(128, Base64.decode(initializationVector, Base64.NO_WRAP))
                )
                cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP))
                    .toString(StandardCharsets.UTF_8)
            } catch (_: Exception) {
                // Ignore only this credential; source and binding metadata remain.
                ""
            }
        }

        // Uses the URI host as the name. An unparseable address, or one with no or an empty host,
        // falls back to the label plus position, for example position 3 when two sources already
        // exist.
        fun inferredName(address: String, position: Int): String {
            return try {
                URI(address).host?.takeIf(String::isNotEmpty) ?: "资料库 $position"
            } catch (_: Exception) {
                "资料库 $position"
            }
        }

        fun isAuthentication(value: String): Boolean {
            return AUTH_NONE == value || AUTH_BASIC == value || AUTH_BEARER == value
        }

        private fun isImportMode(value: String): Boolean {
            return IMPORT_KEEP_REMOTE == value || IMPORT_LOCALLY == value
        }

        // A 36-character UUID passes, as does "preview". A null or empty id, one longer than 64,
        // or one with other characters fails.
        private fun safeID(value: String?): Boolean = value?.matches(SAFE_ID) == true

        private fun preferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        }

        // Returns the existing keystore AES key under KEY_ALIAS and generates one only when create
        // is true. decrypt passes false, so reading never creates a key.
        private fun secretKey(create: Boolean): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey?.let {
                return it
            }
            if (!create) error("服务器密码密钥不存在")
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            )
            return generator.generateKey()
        }
    }
}
