/*
 * Defines the version 3 document: an object holding a format tag, schemaVersion 3 and a sources
 * array, capped at 2 MiB of UTF-8. encode and decode both run validate, so each record is checked
 * the same way when it is written and when it is read. The checks cover identity, allowed values,
 * the address and credential fields. upgradeCurrentV2 turns a bare v2 array into this form by
 * filling any missing fields with defaults before encoding.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ServerSourceSchema {
    /**
     * The size limit is 2,097,152 bytes and is measured on the UTF-8 encoding, not on the
     * character count.
     */
    const val VERSION = 3; const val MAX_BYTES = 2 * 1024 * 1024
    /**
     * matches requires the whole string to fit, so an ID is 1 to 64 ASCII letters, digits or
     * hyphens.
     */
    private val safeID = Regex("[A-Za-z0-9-]{1,64}")

    @Throws(IOException::class, JSONException::class)
    fun upgradeCurrentV2(raw: String): String {
        val array = try { JSONArray(raw) } catch (error: Exception) {
            throw IOException("原资料库来源不是有效的 v2 数组；原件已保留", error)
        }
        for (i in 0 until array.length()) {
            val record = array.optJSONObject(i) ?: throw IOException("原资料库来源包含无效记录；原件已保留")
            if (!record.has("providerKind")) record.put("providerKind", "portableLibrary")
            // optString returns an empty string when id is absent, and validate then rejects that
            // empty localInstanceID.
            if (!record.has("localInstanceID")) record.put("localInstanceID", record.optString("id"))
            if (!record.has("remoteUserID")) record.put("remoteUserID", "")
            if (!record.has("accountEpoch")) record.put("accountEpoch", 0)
            if (!record.has("credentialGeneration")) record.put("credentialGeneration", 0)
            // A value of -1 together with a credentialGeneration of 0 satisfies validate's rule -1
            // <= verified <= generation.
            if (!record.has("verifiedCredentialGeneration")) record.put("verifiedCredentialGeneration", -1)
            if (!record.has("serverVersion")) record.put("serverVersion", "")
            if (!record.has("importMode")) record.put("importMode", "keepRemote")
        }
        return encode(array)
    }

    @Throws(IOException::class, JSONException::class)
    fun encode(records: JSONArray): String {
        validate(records)
        val document = JSONObject().put("format", "fc-remote-sources")
            .put("schemaVersion", VERSION).put("sources", records).toString()
        if (document.toByteArray(Charsets.UTF_8).size > MAX_BYTES) throw IOException("资料库来源文档超过预算")
        return document
    }

    fun decode(raw: String): JSONArray {
        // IOExceptions pass through unchanged; any other failure, such as a JSONException from
        // malformed text, is wrapped with this file's message.
        return try {
            val bytes = raw.toByteArray(Charsets.UTF_8)
            if (bytes.size > MAX_BYTES) throw IOException("资料库来源文档超过预算")
            val document = JSONObject(raw)
            if (document.optString("format") != "fc-remote-sources" ||
                document.opt("schemaVersion")?.toString() != VERSION.toString()) {
                throw IOException("资料库来源 schema 不受支持；保留原件，不回读旧格式")
            }
            document.getJSONArray("sources").also(::validate)
        } catch (error: IOException) { throw error }
        catch (error: Exception) { throw IOException("资料库来源文档损坏；保留原件", error) }
    }

    private fun validate(records: JSONArray) {
        if (records.length() > 1024) throw IOException("资料库来源数量超过预算")
        val ids = HashSet<String>()
        for (i in 0 until records.length()) {
            val record = records.optJSONObject(i) ?: throw IOException("资料库来源记录无效")
            val id = record.optString("id"); val kind = record.optString("providerKind")
            val auth = record.optString("authentication"); val address = record.optString("address")
            // The defaults are chosen so that missing fields fail below: a missing generation
            // gives -1 < 0, and a missing verified gives -2 < -1.
            val generation = record.optLong("credentialGeneration", -1); val verified = record.optLong("verifiedCredentialGeneration", -2)
            // ids.add returns false for an id already seen, so a duplicate id fails in the same
            // way as a malformed one.
            if (!safeID.matches(id) || !ids.add(id) || !safeID.matches(record.optString("localInstanceID")) ||
                kind !in setOf("portableLibrary", "romm") || auth !in setOf("none", "basic", "bearer") ||
                record.optString("importMode") !in setOf("keepRemote", "importLocally") ||
                address.isEmpty() || record.optString("name").isBlank() ||
                record.optLong("accountEpoch", -1) < 0 || generation < 0 || verified < -1 || verified > generation
            ) throw IOException("资料库来源字段或身份无效；保留原件")
            try {
                val uri = URI(address)
                if (uri.scheme !in setOf("http", "https", "smb") || uri.host == null ||
                    uri.userInfo != null || uri.query != null || uri.fragment != null) {
                    throw IOException("资料库来源地址无效")
                }
            } catch (error: URISyntaxException) { throw IOException("资料库来源地址无效", error) }
            // ciphertext and iv must both be present or both empty.
            if (record.optString("ciphertext").isEmpty() != record.optString("iv").isEmpty()) {
                throw IOException("资料库来源凭据记录不完整")
            }
            val user = record.optString("remoteUserID")
            if (kind == "romm") {
                // A romm source must use bearer authentication. Its remoteUserID is either empty
                // or 1 to 30 decimal digits without a leading zero: "42" passes and "042" fails.
                if (auth != "bearer" || (user.isNotEmpty() && !Regex("[1-9][0-9]{0,29}").matches(user))) {
                    throw IOException("RomM 来源身份无效")
                }
            }
        }
    }
}
