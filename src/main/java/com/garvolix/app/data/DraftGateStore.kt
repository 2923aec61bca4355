/*
 * Keeps each agreement's blocked items as a JSON string array in private SharedPreferences, and
 * sync banner notes in a concurrent in-memory map. Every method ignores a blank agreementId.
 * Saving an empty list deletes the stored key, so blockedItems then returns an empty list, the
 * same result as for a missing or unreadable record. A banner can be peeked many times but
 * consumed only once.
 */
package com.garvolix.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

/**
 * 草案拦截项存储:
 *   拦截项按 agreementId 存入 SharedPreferences,App 重启后仍能恢复;
 *   同步横幅只保存在内存中。
 */
class DraftGateStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )
    private val json = Json { ignoreUnknownKeys = true }
    // 横幅只放内存(不落 SharedPreferences),进程结束即丢失。
    private val syncBanners = ConcurrentHashMap<String, String>()

    /** 写入拦截项;空列表时删除该 agreementId 的记录。 */
    fun saveBlockedItems(agreementId: String, items: List<String>) {
        if (agreementId.isBlank()) return
        if (items.isEmpty()) {
            prefs.edit().remove(key(agreementId)).apply()
            return
        }
        // For example, items a and b are stored as the string ["a","b"].
        val raw = json.encodeToString(ListSerializer(String.serializer()), items)
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so an immediate blockedItems call sees the new list.
        prefs.edit().putString(key(agreementId), raw).apply()
    }

    /** 取出之前 [saveBlockedItems] 保存的清单;无记录或解析失败时返回空列表。 */
    fun blockedItems(agreementId: String): List<String> {
        if (agreementId.isBlank()) return emptyList()
        val raw = prefs.getString(key(agreementId), null) ?: return emptyList()
        return try {
            json.decodeFromString(ListSerializer(String.serializer()), raw)
        } catch (t: Throwable) {
            emptyList()
        }
    }

    /**
     * Has the same effect as saving an empty list for this id.
     */
    fun clear(agreementId: String) {
        if (agreementId.isBlank()) return
        prefs.edit().remove(key(agreementId)).apply()
    }

    /** 按 agreementId 记一条横幅,覆盖之前的内容。 */
    fun saveSyncBanner(agreementId: String, note: String) {
        if (agreementId.isBlank() || note.isBlank()) return
        syncBanners[agreementId] = note
    }

    /**
     * Removes the note as it returns it, so only the first call after a save gets it and later
     * calls return null.
     */
    fun consumeSyncBanner(agreementId: String): String? {
        if (agreementId.isBlank()) return null
        return syncBanners.remove(agreementId)
    }

    /** 只读取横幅,不清除。 */
    fun peekSyncBanner(agreementId: String): String? {
        if (agreementId.isBlank()) return null
        return syncBanners[agreementId]
    }

    fun dismissSyncBanner(agreementId: String) {
        if (agreementId.isBlank()) return
        syncBanners.remove(agreementId)
    }

    /**
     * For example, agreement a1 is stored under the key gate_a1.
     */
    private fun key(agreementId: String): String = "gate_$agreementId"

    companion object {
        private const val PREFS_NAME = "garvolix_draft_gate_v1"
    }
}
