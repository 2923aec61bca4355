/*
 * Keeps at most one draft snapshot for each account, mode and space in app-private shared
 * preferences, with DraftSessionCodec supplying the key and the string encoding. save overwrites
 * the entry, clear removes it, and load returns it or deletes it when it no longer decodes or has
 * expired.
 */
package com.garvolix.app.data

import android.content.Context
import android.content.SharedPreferences

class DraftSessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(accountKey: String, mode: String, space: String, snapshot: DraftSessionSnapshot) {
        val key = DraftSessionCodec.storageKey(accountKey, mode, space)
        // apply() writes to disk asynchronously, but a later load sees the new value at once.
        prefs.edit().putString(key, DraftSessionCodec.encode(snapshot)).apply()
    }

    fun load(accountKey: String, mode: String, space: String): DraftSessionSnapshot? {
        val key = DraftSessionCodec.storageKey(accountKey, mode, space)
        // With no stored string, load returns null without writing anything.
        val raw = prefs.getString(key, null) ?: return null
        val snapshot = DraftSessionCodec.decode(raw)
        // Unreadable or expired drafts are dropped from storage.
        if (snapshot == null || DraftSessionCodec.isExpired(snapshot.savedAt)) {
            prefs.edit().remove(key).apply()
            return null
        }
        return snapshot
    }

    fun clear(accountKey: String, mode: String, space: String) {
        val key = DraftSessionCodec.storageKey(accountKey, mode, space)
        prefs.edit().remove(key).apply()
    }

    companion object {
        private const val PREFS_NAME = "garvolix_draft_session_v1"
    }
}
