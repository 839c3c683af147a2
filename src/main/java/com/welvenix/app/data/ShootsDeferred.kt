/*
 * Adds a suspend extension on MerchantRepository that returns the loadShoots() result unchanged.
 */
package com.welvenix.app.data

import com.welvenix.app.model.ShootRow

internal suspend fun MerchantRepository.loadShootsDeferred(): List<ShootRow> = loadShoots()
