/*
 * Function object that returns a DeliveryRow's detailIdentity string as is, with no fallback.
 */
package com.welvenix.app.feature.main

import com.welvenix.app.model.DeliveryRow

internal object DeliveryDetailIdentityGetter : (DeliveryRow) -> String {
    override fun invoke(row: DeliveryRow): String = row.detailIdentity
}
