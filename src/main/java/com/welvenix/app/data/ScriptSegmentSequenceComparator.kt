/*
 * Orders script segment rows by ascending sequence, with compareValues ranking a null sequence
 * before any non-null one.
 */
package com.welvenix.app.data

import com.welvenix.app.model.ScriptSegmentRow
import kotlin.comparisons.compareValues

internal class ScriptSegmentSequenceComparator : Comparator<ScriptSegmentRow> {
  override fun compare(a: ScriptSegmentRow, b: ScriptSegmentRow): Int = compareValues(a.sequence, b.sequence)
}
