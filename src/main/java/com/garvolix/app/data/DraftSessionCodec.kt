/*
 * Converts draft snapshots to and from JSON, rejecting blank, malformed or out-of-range schema
 * versions, and provides a one-week expiry check and per-account storage keys.
 */
package com.garvolix.app.data

import kotlinx.serialization.json.Json

/**
 * 草稿快照的编解码：schema 版本校验 fail-closed，快照有效期一周。
 */
object DraftSessionCodec {

    const val SCHEMA_VERSION = 2
    const val LEGACY_SCHEMA_VERSION = 1

    /**
     * Seven days in milliseconds, which is 604,800,000.
     */
    const val TTL_MS = 7L * 24 * 60 * 60 * 1000

    private val json = Json {
        // Lets snapshots with extra fields still decode.
        ignoreUnknownKeys = true
        // Default-valued fields are still written, so stored snapshots stay complete.
        encodeDefaults = true
    }

    fun encode(snapshot: DraftSessionSnapshot): String =
        json.encodeToString(DraftSessionSnapshot.serializer(), snapshot)

    /** fail-closed：空白、解析失败或版本不兼容一律返回 null。 */
    fun decode(raw: String?): DraftSessionSnapshot? {
        if (raw.isNullOrBlank()) return null
        // Parse errors become null instead of propagating.
        val parsed = runCatching { json.decodeFromString(DraftSessionSnapshot.serializer(), raw) }.getOrNull() ?: return null
        // 仅接受 LEGACY_SCHEMA_VERSION..SCHEMA_VERSION 范围内的版本
        return if (parsed.schemaVersion in LEGACY_SCHEMA_VERSION..SCHEMA_VERSION) parsed else null
    }

    /** 未记录保存时间或已超过 7 天时返回 true。 */
    fun isExpired(savedAt: Long, now: Long = System.currentTimeMillis()): Boolean =
        savedAt <= 0L || (now - savedAt) > TTL_MS

    /** 按账号、模式、空间拼出存储键；账号为空白时用 guest。 */
    fun storageKey(accountKey: String, mode: String, space: String): String =
        "session_${accountKey.ifBlank { "guest" }}_${mode}_${space}"
}
