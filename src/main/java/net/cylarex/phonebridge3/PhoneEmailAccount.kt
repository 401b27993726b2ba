/*
 * Models one email account, either reached directly over IMAP and SMTP or handed off to a phone
 * mail app, and converts it to and from org.json objects. The string mode decides which:
 * "phone_app" accounts carry no server settings, with hosts and security blanked and ports zeroed,
 * in both output and parsing. toJson builds on publicJson, so the two share one key layout.
 * fromJson fills gaps from provider, email and fixed defaults.
 */
package net.cylarex.phonebridge3

import java.util.UUID
import org.json.JSONObject

data class PhoneEmailAccount(
    val id: String = UUID.randomUUID().toString(),
    val provider: String = "custom",
    val mode: String = "imap",
    val label: String,
    val email: String = "",
    val appPackage: String = "",
    val username: String = "",
    val password: String = "",
    val imapHost: String = "",
    val imapPort: Int = 993,
    val imapSecurity: String = "ssl",
    val smtpHost: String = "",
    val smtpPort: Int = 465,
    val smtpSecurity: String = "ssl",
    val enabled: Boolean = true,
    val isDefault: Boolean = false
) {
    val isPhoneApp: Boolean get() = mode == "phone_app"

    // Without credentials; server settings are blanked for accounts handled by a phone app.
    fun publicJson() = JSONObject()
        .put("id", id)
        .put("provider", provider)
        .put("mode", mode)
        .put("label", label)
        .put("email", email)
        .put("app_package", appPackage)
        .put("enabled", enabled)
        .put("is_default", isDefault)
        .put("imap_host", if(isPhoneApp)"" else imapHost)
        .put("imap_port", if(isPhoneApp)0 else imapPort)
        .put("imap_security", if(isPhoneApp)"" else imapSecurity)
        .put("smtp_host", if(isPhoneApp)"" else smtpHost)
        .put("smtp_port", if(isPhoneApp)0 else smtpPort)
        .put("smtp_security", if(isPhoneApp)"" else smtpSecurity)

    /**
     * Same keys as publicJson plus username and password, so its output can be read back by
     * fromJson.
     */
    fun toJson(): JSONObject = publicJson()
        .put("username", username)
        .put("password", password)

    companion object {
        fun fromJson(o: JSONObject): PhoneEmailAccount {
            val provider = o.optString("provider", "custom").lowercase()
            // A missing or blank mode is inferred from provider: "Gmail" lowercases to "gmail" and
            // gives "phone_app", while "custom" gives "imap".
            val mode = o.optString("mode").ifBlank { if(provider in setOf("gmail","yahoo","outlook")) "phone_app" else "imap" }
            val id = o.optString("id").ifBlank { UUID.randomUUID().toString() }
            // Label falls back to email only when the label key is absent, then to provider if the
            // result is still blank.
            val label = o.optString("label", o.optString("email")).ifBlank { provider }
            val email = o.optString("email")
            val appPackage = o.optString("app_package").ifBlank { packageFor(provider) }
            // Username falls back to email only when the key is absent; a present blank username
            // stays blank.
            val username = o.optString("username", o.optString("email"))
            val password = o.optString("password")
            val phoneApp = mode == "phone_app"
            // For phone-app accounts any stored server fields are ignored, so ports become 0
            // rather than 993 or 465.
            val imapHost = if(phoneApp)"" else o.optString("imap_host")
            val imapPort = if(phoneApp)0 else o.optInt("imap_port", 993)
            val imapSecurity = if(phoneApp)"" else o.optString("imap_security", "ssl")
            val smtpHost = if(phoneApp)"" else o.optString("smtp_host")
            val smtpPort = if(phoneApp)0 else o.optInt("smtp_port", 465)
            val smtpSecurity = if(phoneApp)"" else o.optString("smtp_security", "ssl")
            val enabled = o.optBoolean("enabled", true)
            val isDefault = o.optBoolean("is_default", false)
            return PhoneEmailAccount(id, provider, mode, label, email, appPackage, username, password, imapHost, imapPort, imapSecurity, smtpHost, smtpPort, smtpSecurity, enabled, isDefault)
        }
        // Unknown providers give an empty package name.
        fun packageFor(provider: String) = when(provider.lowercase()) {
            "gmail" -> "com.google.android.gm"
            "yahoo" -> "com.yahoo.mobile.client.android.mail"
            "outlook" -> "com.microsoft.office.outlook"
            else -> ""
        }
    }
}
