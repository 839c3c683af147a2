// The app's start here: runs MainActivity through WelveNixApplication under Robolectric (this app's
// host on this machine), against the backend stand-in of stubs/backend on 127.0.0.1, and prints the
// texts the screen shows. Run it with the README's start command.
package com.welvenix.start

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.MainActivity
import com.welvenix.stubs.backend.BackendStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WelveNixStart {
    /**
     * Built before rule, because fields initialise in order, so the URL properties are set before
     * the rule launches MainActivity.
     */
    private val backend = startBackend()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        waitFor("登录", "工作台")
        printScreen("start")
        val phone = System.getProperty("welvenix.start.phone")
        val password = System.getProperty("welvenix.start.password")
        // Sign-in runs only when both system properties are set and not blank; otherwise only the
        // first screen is printed.
        if (!phone.isNullOrBlank() && !password.isNullOrBlank()) {
            // onNodeWithText fails unless exactly one node shows the text, so each label must be
            // unique on the screen.
            rule.onNodeWithText("手机号").performTextInput(phone)
            rule.onNodeWithText("密码").performTextInput(password)
            rule.onNodeWithText("登录").performClick()
            waitFor("工作台", "手机号或密码不正确")
            // Lets the workspace requests finish: the stand-in has been quiet for two seconds.
            var served = -1
            // served starts at -1, so the first pass never counts as quiet; any change in the
            // request count resets quiet to 0, so 20 unchanged 100 ms passes in a row are needed
            // before printing.
            var quiet = 0
            while (quiet < 20) {
                quiet = if (served == backend.requests().size) quiet + 1 else 0
                served = backend.requests().size
                Thread.sleep(100)
                rule.waitForIdle()
            }
            printScreen("after sign-in")
        }
        backend.stop()
    }

    /**
     * waitUntil throws if none of the texts appears within 20 seconds; one match among them is
     * enough.
     */
    private fun waitFor(vararg texts: String) = rule.waitUntil(20_000) {
        texts.any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun printScreen(title: String) {
        println("==== screen ($title) ====")
        fun walk(node: SemanticsNode) {
            // Gathers the node's own Text entries, its field text when not empty, and its content
            // descriptions, then recurses depth-first into the children.
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            texts.forEach { println("  $it") }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps each node's texts on that node, so merged parents do not print
        // them a second time.
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("==== end ====")
    }

    private fun startBackend(): BackendStandIn {
        val backend = BackendStandIn()
        backend.printRequests = true
        // The port comes from welvenix.start.port, with 54321 as the default; start returns the
        // base URL built from the port actually bound.
        val url = backend.start(System.getProperty("welvenix.start.port", "54321").toInt())
        System.setProperty("welvenix.supabaseUrl", url)
        System.setProperty("welvenix.webApiBaseUrl", url)
        println("backend stand-in listening on $url")
        return backend
    }
}
