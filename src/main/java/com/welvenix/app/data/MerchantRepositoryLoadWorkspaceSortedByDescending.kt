/*
 * Comparator that orders shoot rows newest first: arguments to compareValues are swapped to
 * reverse startedAt order.
 */
package com.welvenix.app.data

import com.welvenix.app.model.ShootRow
import kotlin.comparisons.compareValues

class MerchantRepositoryLoadWorkspaceSortedByDescending : Comparator<ShootRow> {
    override fun compare(a: ShootRow, b: ShootRow): Int {
        return compareValues(b.startedAt, a.startedAt)
    }
}
