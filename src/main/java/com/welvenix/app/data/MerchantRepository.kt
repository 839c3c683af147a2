/*
 * Reads a merchant's workspace from Supabase REST tables and writes changes back with PATCH
 * requests and one RPC, decoding every response with the injected Json. loadWorkspace starts five
 * loads in parallel inside one coroutineScope, waits for all of them, then joins each script to
 * its latest shoot to build the cards and dashboard counts. loadScriptDetail fetches one script's
 * segments and full text in parallel. loadSupportCard and loadActiveAnnouncement turn any failure
 * into null, while the other methods do not catch errors. The class holds no mutable state of its
 * own, only restClient and json.
 */
package com.welvenix.app.data

import com.welvenix.app.core.network.SupabaseRestClient
import com.welvenix.app.model.AppAnnouncement
import com.welvenix.app.model.AppNotificationRow
import com.welvenix.app.model.DashboardSummary
import com.welvenix.app.model.DeliveryRow
import com.welvenix.app.model.MerchantRow
import com.welvenix.app.model.ScriptCardModel
import com.welvenix.app.model.ScriptDetailData
import com.welvenix.app.model.ScriptProgress
import com.welvenix.app.model.ScriptRow
import com.welvenix.app.model.ScriptSegmentRow
import com.welvenix.app.model.ShootRow
import com.welvenix.app.model.SupportCardConfig
import com.welvenix.app.model.WorkspaceSnapshot

import java.time.Instant

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class MerchantRepository(
    internal val restClient: SupabaseRestClient,
    internal val json: Json,
) {
    /**
     * Under coroutineScope, if one load throws, the other loads are cancelled and the exception
     * leaves this call, so no partial snapshot is built.
     */
    suspend fun loadWorkspace(userId: String): WorkspaceSnapshot = coroutineScope {
        val scriptsJob = async { loadScriptsDeferred() }
        val shootsJob = async { loadShootsDeferred() }
        val merchantsJob = async { loadMerchantsDeferred() }
        val deliveriesJob = async { loadDeliveriesDeferred(userId) }
        val notificationsJob = async { loadNotificationsDeferred() }

        // All five jobs are already running, so awaiting them one by one does not make the
        // requests run one after another.
        val scripts = scriptsJob.await()
        val shoots = shootsJob.await()
        val merchants = merchantsJob.await()
        val deliveries = deliveriesJob.await()
        val notifications = notificationsJob.await()

        // Only the most recent shoot of each script decides its progress.
        val latestShootByScript = shoots
            .sortedWith(MerchantRepositoryLoadWorkspaceSortedByDescending())
            .distinctBy { it.scriptId }
            .associateBy { it.scriptId }

        // Example: a script with no shoot becomes Pending, a latest shoot of "rejected" becomes
        // Rejected and carries its reason, "done" becomes Delivered, and any other status,
        // including "editing", becomes Editing.
        val cards = scripts.map { script ->
            val shoot = latestShootByScript[script.id]
            ScriptCardModel(
                script = script,
                progress = when (shoot?.status) {
                    null -> ScriptProgress.Pending
                    "rejected" -> ScriptProgress.Rejected
                    "done" -> ScriptProgress.Delivered
                    else -> ScriptProgress.Editing
                },
                rejectionReason = shoot?.rejectionReason,
                latestShootId = shoot?.id,
            )
        }.sortedWith(MerchantRepositoryLoadWorkspaceThenByDescending(MerchantRepositoryLoadWorkspaceCompareBy(this@MerchantRepository)))

        // The name comes from the first merchant row only, but points add up over all rows, so
        // with no rows the name is null and points is 0. The editing and delivered counts use
        // every shoot row, not just the latest per script, so a script shot twice to "done" adds
        // 2.
        val merchant = merchants.firstOrNull()
        WorkspaceSnapshot(
            dashboard = DashboardSummary(
                merchantName = merchant?.name,
                points = merchants.sumOf { it.points },
                pendingScripts = cards.count { it.progress == ScriptProgress.Pending || it.progress == ScriptProgress.Rejected },
                editingShoots = shoots.count { it.status == "editing" },
                deliveredShoots = shoots.count { it.status == "done" },
            ),
            scripts = cards,
            deliveries = deliveries,
            merchant = merchant,
            notifications = notifications,
        )
    }

    /**
     * Returns only published scripts, newest update first. The body must be a JSON array of rows,
     * or decoding throws.
     */
    internal suspend fun loadScripts(): List<ScriptRow> {
        val body = restClient.get(
            path = "scripts",
            query = listOf(
                "select" to "id,title,brief,target_business_type,tags,estimated_duration_seconds,updated_at",
                "status" to "eq.published",
                "order" to "updated_at.desc",
            ),
        )
        return json.decodeFromString(body)
    }

    /**
     * Newest-started shoots come first. A null status on a row turns its script's card into
     * Pending.
     */
    internal suspend fun loadShoots(): List<ShootRow> {
        val body = restClient.get(
            path = "shoots",
            query = listOf(
                "select" to "id,script_id,status,started_at,rejection_reason",
                "order" to "started_at.desc",
            ),
        )
        return json.decodeFromString(body)
    }

    internal suspend fun loadMerchants(): List<MerchantRow> {
        val body = restClient.get(
            path = "merchants",
            query = listOf("select" to "id,name,points"),
        )
        return json.decodeFromString(body)
    }

    /**
     * Returns at most the 100 newest notifications.
     */
    internal suspend fun loadNotifications(): List<AppNotificationRow> {
        val body = restClient.get(
            path = "notifications",
            query = listOf(
                "select" to "id,type,title,body,link,read_at,created_at",
                "order" to "created_at.desc",
                "limit" to "100",
            ),
        )
        return json.decodeFromString(body)
    }

    /**
     * The !inner embed together with the shoot.merchant_user_id filter keeps only ready results
     * whose shoot belongs to this user. Results without a matching shoot are dropped rather than
     * returned with an empty shoot.
     */
    internal suspend fun loadDeliveries(userId: String): List<DeliveryRow> {
        val body = restClient.get(
            path = "edit_results",
            query = listOf(
                "select" to "id,shoot_id,output_storage_path,duration_seconds,state,created_at,shoot:shoots!inner(id,script_id,published_at,script:scripts(id,title,brief,publish_title,publish_topics,first_comment_suggestion))",
                "state" to "eq.ready",
                "shoot.merchant_user_id" to "eq.$userId",
                "order" to "created_at.desc",
            ),
        )
        return json.decodeFromString(body)
    }

    /**
     * Both requests run at once, and a failure in either one fails the whole detail load.
     */
    suspend fun loadScriptDetail(card: ScriptCardModel): ScriptDetailData = coroutineScope {
        val segmentsJob = async {
            val body = restClient.get(
                path = "script_segments",
                query = listOf(
                    "select" to "*",
                    "script_id" to "eq.${card.script.id}",
                    "order" to "sequence.asc",
                ),
            )

            // The server already orders by sequence. Sorting again by sequence, then id, keeps
            // ties in a fixed order.
            json.decodeFromString<List<ScriptSegmentRow>>(body)
                .sortedWith(ScriptSegmentSequenceComparator().thenBy { it.id })
        }

        val scriptTextJob = async {
            val body = restClient.get(
                path = "scripts",
                query = listOf(
                    "select" to "full_script_text",
                    "id" to "eq.${card.script.id}",
                    "limit" to "1",
                ),
            )

            // Empty when the script row is missing or its text column is null.
            json.decodeFromString<List<ScriptTextRow>>(body).firstOrNull()?.fullScriptText.orEmpty()
        }

        ScriptDetailData(
            card = card,
            segments = segmentsJob.await(),
            fullScriptText = scriptTextJob.await(),
        )
    }

    /**
     * Segments are sent in sequence order. Null title, scene, angle and notes are sent as "". The
     * duration key is left out when null. props_hint is always an array, which is empty when there
     * are none.
     */
    suspend fun updateScriptCopy(scriptId: String, fullScriptText: String, segments: List<ScriptSegmentRow>) {
        val body = buildJsonObject {
            put("p_script_id", scriptId)
            put("p_full_script_text", fullScriptText)
            putJsonArray("p_segments") {
                // sortedBy is stable, so segments that share a sequence keep the caller's order.
                // loadScriptDetail breaks such ties by id instead.
                segments.sortedBy { it.sequence }.forEach { segment ->
                    add(buildJsonObject {
                        put("id", segment.id)
                        put("title", segment.title ?: "")
                        put("spoken_text", segment.spokenText)
                        put("scene_hint", segment.sceneHint ?: "")
                        put("angle_hint", segment.angleHint ?: "")
                        putJsonArray("props_hint") {
                            segment.propsHint.forEach { add(JsonPrimitive(it)) }
                        }
                        segment.durationHintSeconds?.let { put("duration_hint_seconds", it) }
                        put("shot_type", segment.shotType)
                        put("notes", segment.notes ?: "")
                    })
                }
            }
        }
        // The merchant_update_script_copy function gets its arguments as the named keys
        // p_script_id, p_full_script_text and p_segments.
        restClient.rpc(functionName = "merchant_update_script_copy", body = body.toString())
    }

    /**
     * The timestamp comes from the device clock as an ISO-8601 UTC string. The update is limited
     * to the row whose id equals shootId.
     */
    suspend fun markPublished(shootId: String) {
        restClient.patch(
            path = "shoots",
            body = buildJsonObject { put("published_at", Instant.now().toString()) }.toString(),
            query = listOf("id" to "eq.$shootId"),
        )
    }

    suspend fun markNotificationRead(id: String) {
        restClient.patch(
            path = "notifications",
            body = buildJsonObject { put("read_at", Instant.now().toString()) }.toString(),
            query = listOf("id" to "eq.$id"),
        )
    }

    /**
     * With an empty list no request is sent. Otherwise, for example, ["n1","n2"] becomes the
     * filter in.(n1,n2), and every listed row gets the same read_at.
     */
    suspend fun markAllNotificationsRead(ids: List<String>) {
        if (ids.isEmpty()) return
        restClient.patch(
            path = "notifications",
            body = buildJsonObject { put("read_at", Instant.now().toString()) }.toString(),
            query = listOf("id" to "in.(${ids.joinToString(",")})"),
        )
    }

    /**
     * runCatching turns any request or decoding error into null, so a missing row and a failed
     * call look the same to the caller.
     */
    suspend fun loadSupportCard(): SupportCardConfig? = runCatching {
        val body = restClient.get(
            path = "app_settings",
            query = listOf("select" to "value", "key" to "eq.support_card", "limit" to "1"),
        )
        json.decodeFromString<List<SupportSettingRow>>(body).firstOrNull()?.value
    }.getOrNull()

    /**
     * The server filters and orders the rows, and the client then checks each one against a single
     * now. The first row in priority order that passes wins, and only the top 20 rows are looked
     * at.
     */
    suspend fun loadActiveAnnouncement(): AppAnnouncement? = runCatching {
        val body = restClient.get(
            path = "app_announcements",
            query = listOf(
                "select" to "id,title,body,image_url,target_app,action_title,action_url,is_active,priority,starts_at,ends_at,updated_at",
                "is_active" to "eq.true",
                "target_app" to "in.(all,welvenix)",
                "order" to "priority.desc,updated_at.desc",
                "limit" to "20",
            ),
        )
        val now = Instant.now()
        json.decodeFromString<List<AppAnnouncement>>(body).firstOrNull { announcement ->
            val starts = announcement.startsAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
            val ends = announcement.endsAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
            // Both bounds are inclusive. An announcement whose startsAt or endsAt equals now is
            // still shown, while one whose startsAt lies a second in the future is skipped.
            announcement.isActive &&
                (starts == null || !starts.isAfter(now)) &&
                (ends == null || !ends.isBefore(now))
        }
    }.getOrNull()

    /**
     * Pending and Rejected share rank 0, so both mean the script still needs a shoot.
     */
    internal val ScriptProgress.sortOrder: Int
        get() = when (this) {
            ScriptProgress.Pending,
            ScriptProgress.Rejected -> 0
            ScriptProgress.Editing -> 1
            ScriptProgress.Delivered -> 2
        }

    /**
     * The field is nullable, so a row whose full_script_text is null still decodes.
     */
    @Serializable
    internal data class ScriptTextRow(
        @SerialName("full_script_text") val fullScriptText: String? = null,
    )

    /**
     * value is not nullable, so a null setting fails to decode, and loadSupportCard then returns
     * null.
     */
    @Serializable
    private data class SupportSettingRow(
        val value: SupportCardConfig,
    )
}
