package org.alvevex.kdeconnect.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import net.cylarex.phonebridge3.DevicesFragment
import net.cylarex.phonebridge3.OpenClawAgentsFragment
import net.cylarex.phonebridge3.OpenClawChatFragment
import net.cylarex.phonebridge3.PhoneBridgeHomeFragment
import net.cylarex.phonebridge3.PhoneBridgeNav
import net.cylarex.phonebridge3.PhoneBridgeTopMenu
import net.cylarex.phonebridge3.R
import net.cylarex.phonebridge3.RelayFragment
import net.cylarex.phonebridge3.ServersFragment
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme

/**
 * The launcher. Hosts the sections PhoneBridgeNav names (receipts is its own activity) below the
 * top menu, and the home screen when no section is asked for.
 */
class MainActivity : FragmentActivity() {
    /** The route the top menu marks as current; blank on the home screen, so no entry is checked. */
    private var section by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fragments need a view container, so the menu and the container are laid out as
        // PhoneBridgeScreen lays them out: the menu on top, the section taking the height left.
        val menu = ComposeView(this).apply {
            setContent { PhoneBridgeTheme(this@MainActivity) { PhoneBridgeTopMenu(section) } }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(menu, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(FrameLayout(context).apply { id = R.id.container }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            },
        )
        // After a restart the fragment manager brings the section's fragment back by itself.
        if (savedInstanceState == null) openRequested(intent) else section = savedInstanceState.getString(KEY_SECTION, "")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openRequested(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SECTION, section)
    }

    fun openChat() = show(PhoneBridgeNav.CHAT, OpenClawChatFragment())

    fun openAgents() = show(PhoneBridgeNav.CHAT, OpenClawAgentsFragment())

    /** Null opens the devices section; an id shows that device over it (the section is opened first unless the list is already showing). */
    fun onDeviceSelected(deviceId: String?, fromDeviceList: Boolean = false) {
        val device = deviceId?.let { KdeConnect.getInstance().devices[it] }
        if (device == null || !fromDeviceList) open(PhoneBridgeNav.DEVICES)
        if (device == null) return
        AlertDialog.Builder(this)
            .setTitle(device.name)
            .setMessage((if (device.isReachable) "Connected" else "Remembered / sleeping") + (device.connectivityProtocolLabel?.let { " · $it" } ?: ""))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun openRequested(intent: Intent?) {
        val requested = intent?.getStringExtra(EXTRA_SECTION)
            ?: PhoneBridgeNav.SERVERS.takeIf { intent?.getBooleanExtra(EXTRA_SERVER, false) == true }
        open(requested)
    }

    private fun open(requested: String?) = when (requested) {
        PhoneBridgeNav.CHAT -> openChat()
        PhoneBridgeNav.SERVERS -> show(requested, ServersFragment())
        PhoneBridgeNav.DEVICES -> show(requested, DevicesFragment())
        PhoneBridgeNav.SETTINGS -> show(requested, RelayFragment())
        else -> show("", PhoneBridgeHomeFragment())
    }

    private fun show(route: String, fragment: Fragment) {
        section = route
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    private companion object {
        const val EXTRA_SECTION = "phonebridge_open_section"
        const val EXTRA_SERVER = "phonebridge_open_server"
        const val KEY_SECTION = "phonebridge_section"
    }
}
