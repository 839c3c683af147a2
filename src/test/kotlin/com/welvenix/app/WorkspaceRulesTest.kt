/*
 * Tests the merchant repository and the workspace snapshot directly, without screens, against the
 * seed data of the shared backend. Most tests sign the seed user in on a fresh container and call
 * the repository blocking; one uses a container that is not signed in to see which loads fail.
 * Announcement rows that a test adds are switched off in finally, because the backend outlives the
 * test. The delivery test builds a snapshot by hand, so it needs no backend at all.
 */
package com.welvenix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.BackendRule.Companion.SEED_PASSWORD
import com.welvenix.app.BackendRule.Companion.SEED_PHONE
import com.welvenix.app.BackendRule.Companion.newContainer
import com.welvenix.app.data.loadNotificationsDeferred
import com.welvenix.app.data.loadScriptsDeferred
import com.welvenix.app.model.DashboardSummary
import com.welvenix.app.model.DeliveryRow
import com.welvenix.app.model.DeliveryShootRow
import com.welvenix.app.model.ScriptCardModel
import com.welvenix.app.model.ScriptProgress
import com.welvenix.app.model.ScriptRow
import com.welvenix.app.model.WorkspaceSnapshot
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WorkspaceRulesTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * Signs the seed user in on a fresh container and returns both the container and its
     * repository, so a test can also read the current user id.
     */
    private fun signedInRepository() = newContainer().let { container ->
        runBlocking { container.sessionManager.signIn(SEED_PHONE, SEED_PASSWORD) }
        container to container.merchantRepository
    }

    @Test
    fun loadWorkspaceOrdersByProgressThenNewestAndCountsTheDashboard() {
        val (container, repository) = signedInRepository()
        val snapshot = runBlocking { repository.loadWorkspace(container.sessionManager.currentUserId()!!) }
        // Scripts come ordered by progress, pending then rejected then editing then delivered, and
        // only then by how recent they are.
        assertEquals(
            listOf("新品可颂上架" to ScriptProgress.Pending, "清晨备料的一天" to ScriptProgress.Rejected,
                "招牌草莓蛋糕制作" to ScriptProgress.Editing, "周末下午茶套餐" to ScriptProgress.Delivered),
            snapshot.scripts.map { it.script.title to it.progress },
        )
        assertEquals(DashboardSummary("小明烘焙", 120, 2, 1, 1), snapshot.dashboard)
        assertEquals(3, snapshot.notifications.size)
        assertEquals(listOf("eeeeeeee-0000-4000-8000-000000000004"), snapshot.deliveries.map { it.id })
    }

    @Test
    fun aNotificationsFailureAloneGivesAnEmptyList() {
        val repository = newContainer().merchantRepository
        // The rule signed the session out, so both loads fail; notifications turn the failure into
        // an empty list, while scripts let the exception through.
        assertEquals(emptyList<Any>(), runBlocking { repository.loadNotificationsDeferred() })
        assertThrows(Exception::class.java) { runBlocking { repository.loadScriptsDeferred() } }
    }

    @Test
    fun loadActiveAnnouncementKeepsToItsTimeWindow() {
        val (_, repository) = signedInRepository()
        val now = Instant.now()
        fun announce(id: String, priority: Int, starts: Instant?, ends: Instant?, active: Boolean = true) =
            backendRule.backend.put("app_announcements", buildJsonObject {
                put("id", id); put("title", id); put("body", ""); put("target_app", "all"); put("is_active", active)
                put("priority", priority); put("starts_at", starts?.toString()); put("ends_at", ends?.toString())
                put("updated_at", "2025-06-01T00:00:00Z")
            })
        try {
            // The two highest priorities, 30 and 29, are not yet started and already ended, so the
            // seed announcement must still win.
            announce("not-started", 30, now.plusSeconds(3600), null)
            announce("ended", 29, null, now.minusSeconds(60))
            assertEquals("a0a0a0a0-0000-4000-8000-000000000001", runBlocking { repository.loadActiveAnnouncement() }?.id)
            // An announcement open from a minute ago to a minute ahead, at priority 28, beats the
            // seed announcement.
            announce("open", 28, now.minusSeconds(60), now.plusSeconds(60))
            assertEquals("open", runBlocking { repository.loadActiveAnnouncement() }?.id)
        } finally {
            // Putting the same ids again with is_active false keeps them from showing in later
            // tests.
            listOf("not-started", "ended", "open").forEach { announce(it, 0, null, null, active = false) }
        }
    }

    @Test
    fun deliveryForScriptPrefersTheLatestShootThenAnyShootOfTheScript() {
        // Both helpers fill only the fields that deliveryForScript reads; "bare" carries no shoot
        // details, so it can never be matched to a script.
        fun card(progress: ScriptProgress, shootId: String?) = ScriptCardModel(ScriptRow("s1", "t", updatedAt = ""), progress, latestShootId = shootId)
        fun delivery(id: String, shootId: String, scriptId: String?) =
            DeliveryRow(id, shootId, state = "ready", createdAt = "", shoot = scriptId?.let { DeliveryShootRow(shootId, it) })
        val snapshot = WorkspaceSnapshot(
            DashboardSummary(null, 0, 0, 0, 0), emptyList(),
            listOf(delivery("old", "sh1", "s1"), delivery("latest", "sh2", "s1"), delivery("bare", "sh3", null)),
        )
        // A delivered card first takes the delivery of its latest shoot; if no delivery has that
        // shoot, it takes the first delivery whose shoot belongs to the same script, which is
        // "old".
        assertEquals("latest", snapshot.deliveryForScript(card(ScriptProgress.Delivered, "sh2"))?.id)
        assertEquals("old", snapshot.deliveryForScript(card(ScriptProgress.Delivered, "gone"))?.id)
        // A card that is not delivered gets no delivery, even when one exists for its latest
        // shoot.
        assertNull(snapshot.deliveryForScript(card(ScriptProgress.Editing, "sh2")))
        assertTrue(snapshot.deliveryForScript(card(ScriptProgress.Delivered, null))?.id == "old")
    }
}
