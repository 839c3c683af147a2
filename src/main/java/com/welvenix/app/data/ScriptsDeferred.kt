/*
 * Adds a suspend extension on MerchantRepository that returns the loadScripts() result unchanged.
 */
package com.welvenix.app.data

import com.welvenix.app.model.ScriptRow

internal suspend fun MerchantRepository.loadScriptsDeferred(): List<ScriptRow> = loadScripts()
