/*
 * Moves between the app's top-level sections by section id. Receipts opens ReceiptOcrActivity, and
 * every other id reopens MainActivity with the id in the "phonebridge_open_section" extra.
 * addNativeTopBar gives an activity a horizontally scrolling row of section buttons whose clicks
 * go through open(). The screen for the current section gets a checkmark and is disabled. After
 * navigating, a calling activity other than MainActivity finishes, so section screens replace each
 * other rather than piling up.
 */
package net.cylarex.phonebridge3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import org.alvevex.kdeconnect.ui.MainActivity

internal object PhoneBridgeNav {
    /**
     * These ids are sent in the intent extra and compared against the current argument of
     * addNativeTopBar, so they must match what MainActivity expects.
     */
    const val CHAT = "chat"
    const val RECEIPTS = "receipts"
    const val SERVERS = "servers"
    const val DEVICES = "devices"
    const val SETTINGS = "settings"

    /**
     * List order sets the left-to-right order of the top-bar buttons.
     */
    private val items = listOf(
        CHAT to "Chat + Agents",
        RECEIPTS to "Receipts",
        SERVERS to "Servers",
        DEVICES to "Devices",
        SETTINGS to "Settings",
    )

    /**
     * From inside ReceiptOcrActivity, choosing receipts returns early, so the screen neither
     * restarts nor finishes itself.
     */
    fun open(context: Context, section: String) {
        if (section == RECEIPTS) {
            if (context is ReceiptOcrActivity) return
            context.startActivity(Intent(context, ReceiptOcrActivity::class.java))
        } else {
            // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and removes the
            // activities above it, instead of stacking a second copy.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .putExtra("phonebridge_open_section", section)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            )
        }
        // MainActivity is never finished here, because it is the destination for every
        // non-receipts section.
        if (context is Activity && context !is MainActivity) context.finish()
    }

    fun addNativeTopBar(activity: Activity, root: LinearLayout, current: String) {
        val scroll = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, activity.dp(8))
        }
        items.forEach { (section, label) ->
            bar.addView(
                Button(activity).apply {
                    // The current section is marked and disabled, so its button cannot reopen the
                    // screen that is already showing.
                    text = if (section == current) "✓ $label" else label
                    isAllCaps = false
                    isEnabled = section != current
                    setOnClickListener { open(activity, section) }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        scroll.addView(bar)
        // Index 0 puts the bar above existing content.
        root.addView(scroll, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Converts dp to pixels by truncation. For example, 8 dp at density 2.75 gives 22 px.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
