package com.dormeno.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: launches MainActivity in Robolectric as the host does, waits for the table,
 * prints what the screen shows line by line and saves a screenshot to target/start.png.
 * Run by name: mvn -B test -Dtest=StartApp. The screen is tall enough for a whole week.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Loaded once a day card is shown: "★Today" is the button, "· Today" marks today's card.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Today", substring = true).fetchSemanticsNodes().size > 1 }
        println("\n" + screen())
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png\n")
    }

    /** Each text or icon on screen, grouped into lines by height; * marks a selected control. */
    private fun screen(): String {
        val items = mutableListOf<Triple<Float, Float, String>>()
        fun walk(n: SemanticsNode) {
            val c = n.config
            val text = c.getOrNull(SemanticsProperties.Text)?.map { it.text }?.filter { it.isNotEmpty() }?.joinToString("\n  ")
                ?: c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString { "[$it]" }
            if (!text.isNullOrEmpty()) {
                val mark = if (c.getOrNull(SemanticsProperties.Selected) == true) "*" else ""
                items += Triple(n.boundsInRoot.center.y, n.boundsInRoot.left, mark + text)
            }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot().fetchSemanticsNode())
        val lines = mutableListOf<MutableList<Triple<Float, Float, String>>>()
        for (item in items.sortedBy { it.first }) {
            if (lines.isNotEmpty() && item.first - lines.last().first().first < 6f) lines.last() += item
            else lines += mutableListOf(item)
        }
        return lines.joinToString("\n") { line -> "  " + line.sortedBy { it.second }.joinToString("   ") { it.third } }
    }
}
