package com.welvenix.app.core.session

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level because DataStore allows only one active instance per file name.
 */
private val Context.authDataStore by preferencesDataStore(name = "welvenix_auth_session")
