/*
 * Sorts script segments by ascending sequence value.
 */
package com.welvenix.app

import com.welvenix.app.model.ScriptSegmentRow

internal val startShootingSegmentComparator = compareBy<ScriptSegmentRow> { it.sequence }
