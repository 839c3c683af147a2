/*
 * Comparator that orders script cards ascending by progress sortOrder, evaluated with the
 * repository as receiver; equal sortOrder values compare as equal.
 */
package com.welvenix.app.data

import com.welvenix.app.model.ScriptCardModel
import kotlin.comparisons.compareValues

class MerchantRepositoryLoadWorkspaceCompareBy(private val repository: MerchantRepository) : Comparator<ScriptCardModel> {
    override fun compare(a: ScriptCardModel, b: ScriptCardModel): Int =
        with(repository) { compareValues(a.progress.sortOrder, b.progress.sortOrder) }
}
