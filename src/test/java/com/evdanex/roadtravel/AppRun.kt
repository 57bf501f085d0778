/*
 * Launches MainActivity under Robolectric against the test backend, passes the first-start privacy
 * dialog, and saves a PNG of the window plus a list of every text in its Compose semantics tree.
 */
package com.evdanex.roadtravel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a user would (README: `mvn -B test -Dtest=AppRun`): the stand-in server, then
 * MainActivity under Robolectric; agrees to the privacy dialog, renders the screen to
 * target/app-main.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Reading the lazy property starts the server and sets its base URL before the compose
            // rule launches the activity, which happens after @BeforeClass.
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.agreeToPrivacy()
        // Moves Compose's test clock forward for delays and animations. The real sleep that
        // follows lets background network work finish too.
        rule.mainClock.advanceTimeBy(3_000)
        Thread.sleep(3_000)
        rule.waitForIdle()

        val view = rule.activity.window.decorView
        // createBitmap rejects a zero width or height, so a window not yet laid out still gives a
        // 1×1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/app-main.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The unmerged tree keeps each Text node separate instead of folding children into their
        // parent's merged semantics.
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            val all = mutableListOf<String>()
            // Depth-first, parent before children, so the texts print in tree order.
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { all += it.text }
                node.children.forEach(::walk)
            }
            walk(root)
            all
        }
        println("==== RoadTravel main screen (${out.path}) ====")
        texts.forEach { println(it) }
    }
}
