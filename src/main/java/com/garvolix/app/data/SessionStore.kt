package com.garvolix.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per file; never open "garvolix_session" elsewhere.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "garvolix_session")
