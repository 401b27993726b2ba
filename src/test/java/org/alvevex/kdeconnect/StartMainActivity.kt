/*
 * Launches MainActivity under Robolectric, with native graphics on a fixed xxhdpi phone-sized
 * screen, then prints every visible text and saves a PNG of the window. start() builds the intent
 * and runs the activity up to resumed. It then drains the main looper so the UI exists before it
 * is read and drawn. The two texts overloads walk the view tree depth-first and switch to the
 * semantics tree at a Compose host.
 */
package org.alvevex.kdeconnect

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.alvevex.kdeconnect.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The start example, not a test (surefire excludes it): launches MainActivity, optionally on the section given as
 * -Dphonebridge_open_section=..., prints the visible texts and writes target/phonebridge-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartMainActivity {
    @Test
    fun start() {
        // A phone always has a storage volume; Robolectric lists one only once added (all-files access reads it).
        ShadowEnvironment.addExternalDir("primary")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A missing or blank property adds no extra at all, so the intent carries no section.
        System.getProperty("phonebridge_open_section")?.takeIf { it.isNotBlank() }?.let { intent.putExtra("phonebridge_open_section", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs the tasks posted while the activity started, so texts are read and the window drawn
        // only after that work is done.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        texts(root).filter { it.isNotBlank() }.forEach(::println)
        // Bitmap.createBitmap throws for a width or height of 0, which a decor view that was never
        // laid out would report.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/phonebridge-start.png")
        // absoluteFile makes parentFile non-null even for this relative path, and mkdirs creates
        // target/ when it is missing.
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    /**
     * A view that is not VISIBLE drops its whole subtree. Children are read in index order, so
     * output follows the view tree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // This is checked before ViewGroup, so a Compose host that is also a ViewGroup yields its
        // semantics texts instead of its child views.
        view is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Uses the unmerged tree, so each node gives its own Text entries, then its editable text,
     * then its children's texts, with nothing merged upward into parents.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { texts(it) }
}
