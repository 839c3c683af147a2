/*
 * Function object that returns a ScriptSegmentRow's id unchanged, with no transformation.
 */
package com.welvenix.app.feature.main

import com.welvenix.app.model.ScriptSegmentRow

internal object ScriptSegmentIdGetter : (ScriptSegmentRow) -> String {
    override fun invoke(row: ScriptSegmentRow): String = row.id
}
