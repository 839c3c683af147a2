/*
 * Wraps a primary card comparator and breaks its ties by script updatedAt, putting the most
 * recently updated first.
 */
package com.welvenix.app.data

import com.welvenix.app.model.ScriptCardModel
import kotlin.comparisons.compareValues

class MerchantRepositoryLoadWorkspaceThenByDescending(private val primary: Comparator<ScriptCardModel>) :
    Comparator<ScriptCardModel> {
    override fun compare(a: ScriptCardModel, b: ScriptCardModel): Int {
        val base = primary.compare(a, b)
        if (base != 0) return base
        // Swapped arguments give descending order, applied only to ties.
        return compareValues(b.script.updatedAt, a.script.updatedAt)
    }
}
