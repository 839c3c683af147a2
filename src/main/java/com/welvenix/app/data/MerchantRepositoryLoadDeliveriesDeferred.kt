/*
 * Suspending extension that returns a user's delivery rows straight from loadDeliveries.
 */
package com.welvenix.app.data

import com.welvenix.app.model.DeliveryRow

suspend fun MerchantRepository.loadDeliveriesDeferred(userId: String): List<DeliveryRow> =
    loadDeliveries(userId)
