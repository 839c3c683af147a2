/*
 * Builds a script's detail data by fetching its full text and its ordered segments at the same
 * time, each from its own REST table filtered by the card's script id. Both fetches are async
 * children of one coroutineScope, so a failure in either cancels the other and is rethrown to the
 * caller.
 */
package com.welvenix.app.data

import com.welvenix.app.model.ScriptCardModel
import com.welvenix.app.model.ScriptDetailData
import com.welvenix.app.model.ScriptSegmentRow
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer

suspend fun MerchantRepository.loadScriptDetailBody(card: ScriptCardModel): ScriptDetailData = coroutineScope {
    val textDeferred = async {
        val text = restClient.get(
            "scripts",
            listOf(
                "select" to "full_script_text",
                "id" to "eq.${card.script.id}",
                "limit" to "1",
            ),
        )
        // No matching row, or a null text field, yields an empty string.
        json.decodeFromString(
            ListSerializer(MerchantRepository.ScriptTextRow.serializer()),
            text,
        ).firstOrNull()?.fullScriptText.orEmpty()
    }
    val segmentsDeferred = async {
        val text = restClient.get(
            "script_segments",
            listOf(
                "select" to "id,script_id,sequence,title,spoken_text,scene_hint,angle_hint,props_hint,duration_hint_seconds,shot_type,notes",
                "script_id" to "eq.${card.script.id}",
                "order" to "sequence.asc",
            ),
        )
        json.decodeFromString(ListSerializer(ScriptSegmentRow.serializer()), text)
    }
    ScriptDetailData(card, textDeferred.await(), segmentsDeferred.await())
}
