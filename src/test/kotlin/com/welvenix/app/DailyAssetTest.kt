package com.welvenix.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.BackendRule.Companion.SEED_MERCHANT
import com.welvenix.app.BackendRule.Companion.SEED_PASSWORD
import com.welvenix.app.BackendRule.Companion.SEED_PHONE
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Resolved and created again on every access, so the directory exists both when files are written
 * and when their streams are opened.
 */
private val pickedDir get() = File(RuntimeEnvironment.getApplication().filesDir, "picked").apply { mkdirs() }

/** The gallery's content URIs: name and type here, bytes via ShadowContentResolver (see pick). */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns a single row whose display name is a fixed prefix plus the URI's last segment, so
     * a.jpg is listed as 相册-a.jpg.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("相册-${uri.lastPathSegment}")) }
    /**
     * The type depends only on the path suffix: .mp4 is reported as video, and everything else,
     * including missing.jpg, as a JPEG.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mp4")) "video/mp4" else "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class DailyAssetTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each test instance gets its own description, so rows() picks out only this test's rows from
     * everything the backend holds.
     */
    private val note = "门店日常-${randomPhone()}"

    @Before
    fun openTheScreen() {
        // The provider has to be registered under test.picked before anything is picked, so that
        // the screen's name and type queries resolve.
        Robolectric.setupContentProvider(PickedFiles::class.java, "test.picked")
        rule.signInToMain()
        rule.waitForText("小明烘焙")
        rule.onNodeWithText("上传日常素材").performClick()
        rule.waitForText("开始上传")
    }

    /**
     * Writes the file name followed by a space, repeated 500 times, so a.jpg gets 6 × 500 = 3000
     * bytes. Because each file's content depends on its name, a swapped upload would fail the byte
     * comparison.
     */
    private fun file(name: String) = File(pickedDir, name).apply { writeBytes("$name ".repeat(500).toByteArray()) }

    private fun pick(vararg names: String) {
        rule.onNodeWithText("从相册选择图片或视频").performClick()
        // The screen launches the photo picker for a result, and the recorded intent supplies the
        // request code to answer.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
        val uris = names.map { name ->
            // Not a provider's openFile: closing a ParcelFileDescriptor fails on this JVM.
            Uri.parse("content://test.picked/$name").also {
                // The supplier opens the file only when the URI is read. A name without a file
                // yet, such as missing.jpg, therefore fails at upload time, and it can be created
                // before a retry.
                shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(it) { File(pickedDir, name).inputStream() }
            }
        }
        // The first URI seeds the ClipData and the rest are appended in order, so a multi-select
        // result carries every picked URI.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        rule.runOnUiThread {
            // Dispatches the result straight through the activity's registry on the UI thread, as
            // if the picker had returned RESULT_OK.
            rule.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        rule.waitForIdle()
    }

    private fun upload() {
        rule.onNode(hasSetTextAction()).performTextInput(note)
        rule.onNodeWithText("开始上传").performClick()
    }

    /**
     * getValue throws if the key is absent, which makes a missing column fail the assertion loudly
     * instead of comparing against null.
     */
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    private fun rows() = backendRule.backend.rows("daily_assets").filter { it.str("description") == note }

    private fun path(row: JsonObject) = row.str("storage_path")

    @Test
    fun anEmptyUploadIsRefusedAndBackLeavesTheScreen() {
        rule.onNodeWithText("开始上传").performClick()
        // Starting an upload with nothing picked only shows a prompt and sends nothing.
        rule.waitForText("请先选择图片或视频")
        rule.onNodeWithContentDescription("\u8fd4\u56de").performClick()
        rule.waitForIdle()
        assertFalse(rule.hasText("开始上传"))
    }

    @Test
    fun pickedFilesAreListedWaitingAndOneCanBeDeleted() {
        pick("a.jpg", "b.mp4")
        assertTrue(rule.hasText("相册-a.jpg") && rule.hasText("相册-b.mp4"))
        // Both picked files start with a 待上传 badge.
        assertEquals(2, rule.onAllNodesWithText("待上传").fetchSemanticsNodes().size)
        rule.onAllNodesWithContentDescription("\u5220\u9664")[0].performClick()
        // The first item, a.jpg, is removed and only one waiting badge remains.
        assertFalse(rule.hasText("相册-a.jpg"))
        assertEquals(1, rule.onAllNodesWithText("待上传").fetchSemanticsNodes().size)
    }

    @Test
    fun twoFilesAreUploadedRegisteredAndTheirCopiesDeleted() {
        val files = listOf(file("a.jpg"), file("b.mp4"))
        pick("a.jpg", "b.mp4")
        upload()
        // A successful upload clears the list. files.zip(rows) and the mime_type check on rows[1]
        // both assume the backend returns rows in upload order.
        rule.waitForText("2 个素材已上传")
        assertFalse(rule.hasText("相册-a.jpg"))
        val rows = rows()
        assertEquals(2, rows.size)
        // A new container signs each stored path for download, and OkHttp fetches the result so
        // the stored copy can be compared byte for byte with the local file.
        val oss = BackendRule.newContainer().ossSignClient
        files.zip(rows).forEach { (file, row) ->
            assertEquals(SEED_MERCHANT, row.str("merchant_id"))
            assertTrue(path(row).endsWith("相册-${file.name}"))
            val url = runBlocking { oss.signDownload(path(row)) }
            val bytes = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body.bytes() }
            assertArrayEquals(file.readBytes(), bytes)
        }
        assertEquals("video/mp4", rows[1].str("mime_type"))
        // No import- file may remain in cacheDir after the upload succeeds.
        assertTrue(rule.activity.cacheDir.listFiles()!!.none { it.name.startsWith("import-") })
    }

    @Test
    fun theFirstFailureStopsTheRestAndARetryReusesTheRequestIds() {
        file("a.jpg")
        file("c.jpg")
        pick("a.jpg", "missing.jpg", "c.jpg")
        // Counts the sign-upload requests in the backend's request log.
        val signs = { backendRule.backend.requests().count { it == "POST /api/oss/sign-upload" } }
        val before = signs()
        upload()
        rule.waitForText("操作失败，请检查网络后重试")
        // Only one signing happens: a.jpg is uploaded, reading missing.jpg fails before it is
        // signed, and c.jpg is never attempted.
        assertEquals(before + 1, signs())
        val first = rows().single()
        assertTrue(path(first).endsWith("相册-a.jpg"))

        // Creating the file now lets the same URI be read on the retry.
        file("missing.jpg")
        rule.onNodeWithText("开始上传").performClick()
        rule.waitForText("3 个素材已上传")
        val rows = rows()
        assertEquals(3, rows.size)
        // After the retry there are exactly three rows, and the a.jpg row equals the one stored by
        // the first attempt, so a.jpg was not registered a second time.
        assertEquals(first, rows.single { path(it).endsWith("相册-a.jpg") })
    }
}
