/*
 * Immutable shoot draft that pairs a script's segments with a cursor index and per-segment-id
 * lists of local takes.
 */
package com.welvenix.app.model

/** App 端 Shoot 本地状态机。 */
data class ShootDraft(
    val id: String,            // draft local id
    val script: ScriptRow,
    val segments: List<ScriptSegmentRow>,
    val currentIndex: Int = 0,
    val takes: Map<String, List<LocalTake>> = emptyMap(),
) {
    val currentSegment: ScriptSegmentRow? get() = segments.getOrNull(currentIndex)
    /**
     * False when there are zero segments; a segment with an empty take list counts as not yet
     * shot.
     */
    val complete: Boolean get() = segments.isNotEmpty() && segments.all { takes[it.id]?.isNotEmpty() == true }
    fun latestTake(segmentId: String): LocalTake? = takes[segmentId]?.lastOrNull()
}
