/*
 * Composable renderer that draws the segment at the given index with SegmentCard; it takes no
 * click handler.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welvenix.app.model.ScriptSegmentRow

class ScriptSegmentItem(
    private val items: List<ScriptSegmentRow>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val segment = items[index]
        SegmentCard(segment)
    }
}
