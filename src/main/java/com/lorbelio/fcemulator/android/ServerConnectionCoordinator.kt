/*
 * Drives a connection setup flow as a synchronized state machine. An address is parsed, and
 * discovery and verification are handed to callers as Work tokens, whose results are accepted only
 * while that token is still current. Most input changes call advance, which cancels the active
 * Control, closes any verified draft and bumps generation, so results from older work are
 * rejected. The usual order is editAddress, then beginDiscovery followed by acceptDiscovery or
 * fail, then choose or chooseCandidate, then beginVerification followed by acceptVerified or fail,
 * optionally updateDuplicate, and finally commit.
 */
package com.lorbelio.fcemulator.android

class ServerConnectionCoordinator(
    private val original: ServerConfig? = null
) : AutoCloseable {
    /**
     * COMMITTING, DONE and CLOSED lock the flow: ensureOpen refuses edits and back ignores them,
     * though a failed commit returns COMMITTING to READY.
     */
    enum class Step { ADDRESS, CHECKING, SERVICE, LOGIN, VERIFYING, READY, COMMITTING, DONE, CLOSED }
    /**
     * Token for background work; its generation and its Control identity must both still match for
     * a result to be accepted.
     */
    data class Work(
        val generation: Long,
        val control: ServerConnectionHttp.Control,
        val address: ServerConnectionAddress,
        val candidate: ServerConnectionCandidate? = null
    )

    var step = Step.ADDRESS
        private set
    var rawAddress = original?.address.orEmpty()
        private set
    var name = original?.name.orEmpty()
        private set
    var candidates: List<ServerConnectionCandidate> = emptyList()
        private set
    var candidate: ServerConnectionCandidate? = null
        private set
    /**
     * Draft owned here; it is closed when advance drops it or after a successful commit.
     */
    private var verified: ServerConnectionVerified? = null
    var issue: ServerConnectionException? = null
        private set
    /**
     * Saved result; repeated commit calls return it until advance clears it.
     */
    private var committed: ServerConfig? = null
    /**
     * Bumped by every change so Work and drafts carrying an older value become stale.
     */
    private var generation = 0L
    private var active: ServerConnectionHttp.Control? = null

    @Synchronized fun preview() = verified?.preview
    @Synchronized fun revision() = generation

    @Synchronized
    fun cancelWork() {
        // Stops in-flight work and drops the draft, landing on LOGIN when a candidate exists so
        // verification can be retried, otherwise on ADDRESS.
        ensureOpen()
        val previous = candidate
        advance()
        candidate = previous
        step = if (previous == null) Step.ADDRESS else Step.LOGIN
    }

    @Synchronized
    fun back() {
        // From READY or VERIFYING this goes back to LOGIN and keeps the candidate; any other open
        // step, such as LOGIN or SERVICE, returns to ADDRESS and forgets it.
        if (step == Step.COMMITTING || step == Step.DONE || step == Step.CLOSED) return
        val previous = step
        advance()
        step = if (previous == Step.READY || previous == Step.VERIFYING) Step.LOGIN else Step.ADDRESS
        if (step == Step.ADDRESS) candidate = null
    }

    @Synchronized
    fun rename(value: String) {
        ensureOpen()
        // For example, "  Home  " becomes "Home"; longer names are cut to 256 characters.
        name = value.trim().take(256)
        generation++
        active?.let {
            it.cancel()
            active = null
            step = if (candidate == null) Step.ADDRESS else Step.LOGIN
        }
        // Rebuilt with the new generation and name, because commit would otherwise reject the
        // draft on its generation check.
        verified = verified?.let {
            ServerConnectionVerified(it.candidate, it.preview, generation, it.credentials, it.original, name)
        }
    }

    // Invalidates any in-flight work and verified draft by bumping the generation.
    private fun advance() {
        active?.cancel(); active = null
        verified?.close(); verified = null
        generation++
        issue = null
        committed = null
    }

    @Synchronized
    fun editAddress(value: String) {
        ensureOpen()
        advance()
        rawAddress = value
        candidate = null
        candidates = emptyList()
        step = Step.ADDRESS
    }

    @Synchronized
    fun beginDiscovery(): Work {
        ensureOpen()
        advance()
        // If parse throws, old work is already cancelled and the step is left unchanged.
        val address = ServerConnectionAddress.parse(rawAddress)
        step = Step.CHECKING
        // current compares Controls by identity, so only this Work can be accepted later.
        return Work(generation, ServerConnectionHttp.Control().also { active = it }, address)
    }

    fun acceptDiscovery(work: Work, result: ServerConnectionDiscoveryResult): Boolean = synchronized(this) {
        if (!current(work)) return false
        active = null
        candidates = result.candidates
        issue = result.issue
        // A candidate is auto-selected only when exactly one came back and it is identified or
        // SMB; zero, several, or one unidentified HTTP candidate leads to SERVICE.
        candidate = result.candidates.singleOrNull()?.takeIf { it.identified || it.service == ServerConnectionService.SMB }
        step = if (candidate == null) Step.SERVICE else Step.LOGIN
        true
    }

    @Synchronized
    fun choose(service: ServerConnectionService): ServerConnectionCandidate {
        ensureOpen()
        val address = ServerConnectionAddress.parse(rawAddress)
        // The service must match the scheme: an smb address requires SMB, and any other address
        // must not use it.
        if (address.isSmb && service != ServerConnectionService.SMB ||
            !address.isSmb && service == ServerConnectionService.SMB)
            throw ServerConnectionException(
                ServerConnectionException.Reason.ADDRESS,
                "共享文件夹请使用 smb:// 地址；HTTP服务器请选择RomM或游戏资料库。"
            )
        // Reuses an identified discovered candidate for this service, otherwise builds an
        // unidentified one at the parsed root.
        val existing = candidates.firstOrNull { it.service == service && it.identified }
        advance()
        candidate = existing ?: ServerConnectionCandidate(service, address.root, identified = false)
        step = Step.LOGIN
        return candidate!!
    }

    @Synchronized
    fun chooseCandidate(value: ServerConnectionCandidate): ServerConnectionCandidate {
        ensureOpen()
        // Must equal an entry of the latest discovery list.
        if (value !in candidates) throw ServerConnectionException(
            ServerConnectionException.Reason.STALE, "候选地址已变化，请重新检查。")
        // The root must already be normalized, meaning parse returns it unchanged.
        if (ServerConnectionAddress.parse(value.root).root != value.root)
            throw ServerConnectionException(
                ServerConnectionException.Reason.ADDRESS, "候选服务地址无效。")
        advance()
        candidate = value
        step = Step.LOGIN
        return value
    }

    @Synchronized
    fun beginVerification(): Work {
        ensureOpen()
        val selected = candidate ?: throw ServerConnectionException(
            ServerConnectionException.Reason.STALE, "请先选择服务类型。"
        )
        // advance keeps the candidate but resets the rest of the draft before verification starts.
        advance()
        candidate = selected
        step = Step.VERIFYING
        return Work(generation, ServerConnectionHttp.Control().also { active = it },
            ServerConnectionAddress.parse(selected.root), selected)
    }

    fun acceptVerified(work: Work, value: ServerConnectionVerified): Boolean = synchronized(this) {
        // Rejected values are closed here, since nothing else will own them.
        if (!current(work) || value.generation != work.generation || value.candidate != work.candidate) {
            value.close(); return false
        }
        active = null
        verified = value
        issue = null
        step = Step.READY
        true
    }

    fun fail(work: Work, error: ServerConnectionException): Boolean = synchronized(this) {
        if (!current(work)) return false
        active = null
        issue = error
        // Discovery failures carry no candidate and go to SERVICE for a manual pick; verification
        // failures return to LOGIN.
        step = if (work.candidate == null) Step.SERVICE else Step.LOGIN
        true
    }

    @Synchronized
    fun updateDuplicate(existing: ServerConfig) {
        val current = verified ?: throw ServerConnectionException(
            ServerConnectionException.Reason.STALE, "请重新验证连接。")
        // Rebuilds the draft with the existing config as its original, taking that config's name
        // when the current name is blank.
        generation++
        verified = ServerConnectionVerified(current.candidate, current.preview, generation,
            current.credentials, existing, name.ifBlank { existing.name })
        issue = null
        step = Step.READY
    }

    @Synchronized
    fun commit(write: (ServerConnectionVerified) -> ServerConfig): ServerConfig {
        // Once a commit succeeds, later calls return the saved config without calling write again.
        committed?.let { return it }
        val current = verified ?: throw ServerConnectionException(
            ServerConnectionException.Reason.STALE, "请先验证账户与目录。")
        if (step != Step.READY || current.generation != generation)
            throw ServerConnectionException(
                ServerConnectionException.Reason.STALE, "连接草稿已变化，请重新验证。")
        // Because the lock is reentrant, a call made from inside write on this thread sees
        // COMMITTING and is refused.
        step = Step.COMMITTING
        try {
            val saved = write(current)
            committed = saved
            step = Step.DONE
            current.close()
            verified = null
            return saved
        } catch (error: Exception) {
            step = Step.READY
            throw error
        }
    }

    @Synchronized fun isCurrent(work: Work) = current(work)
    /**
     * Work is also stale once the calling thread is interrupted.
     */
    private fun current(work: Work) = step != Step.CLOSED && generation == work.generation &&
        active === work.control && !Thread.currentThread().isInterrupted
    private fun ensureOpen() {
        if (step == Step.CLOSED || step == Step.DONE || step == Step.COMMITTING)
            throw ServerConnectionException(
                ServerConnectionException.Reason.STALE, "连接流程已结束或正在提交。")
    }
    /**
     * Repeated calls do nothing; after the first, every ensureOpen call throws.
     */
    @Synchronized override fun close() {
        if (step == Step.CLOSED) return
        advance()
        step = Step.CLOSED
    }
}
