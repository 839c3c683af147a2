/*
 * Composable renderer that looks up the delivery at the given index and draws it as a
 * DeliveryCard; a tap calls onOpenDelivery with that row and false.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welvenix.app.model.DeliveryRow

class DeliveryItem(
    private val items: List<DeliveryRow>,
    private val onOpenDelivery: (DeliveryRow, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val delivery = items[index]
        DeliveryCard(delivery = delivery, onClick = { onOpenDelivery(delivery, false) })
    }
}
