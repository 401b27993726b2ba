/*
 * Handles JSON email commands for two kinds of account: phone mail apps, reached through their
 * Android notifications and an app bridge, and custom accounts, reached over IMAP and SMTP with
 * JavaMail. handle picks a handler by command type. Each handler resolves accounts from
 * PhoneEmailStore and then branches on isPhoneApp. For custom accounts it opens a fresh Store or
 * Transport per call, and useSafely closes it. folders and search record each account's failure in
 * the result instead of failing the whole call.
 */
package net.cylarex.phonebridge3

import android.content.Context

import java.util.Date
import java.util.Properties

import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.Store
import javax.mail.Transport
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.OrTerm
import javax.mail.search.SubjectTerm


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver

object PhoneEmailClient {
  /**
   * Runs on Dispatchers.IO because the JavaMail connect, fetch and send calls block. An unknown
   * type throws IllegalArgumentException. email.test and email.open resolve account_id themselves
   * and throw when it matches no stored account.
   */
  suspend fun handle(context: Context, type: String, p: JSONObject): JSONObject = withContext(Dispatchers.IO) {
    when (type) {
      "email.accounts" -> accounts(context)
      "email.folders" -> folders(context, p)
      "email.test" -> testAccount(context, PhoneEmailStore.get(context, p.optString("account_id")) ?: throw IllegalArgumentException("Unknown email account"))
      "email.search" -> search(context, p)
      "email.read" -> read(context, p)
      "email.action" -> action(context, p)
      "email.send" -> send(context, p)
      "email.open" -> PhoneEmailAppBridge.launch(context, PhoneEmailStore.get(context, p.optString("account_id")) ?: throw IllegalArgumentException("Unknown email account"))
      else -> throw IllegalArgumentException("Unsupported email command: $type")
    }
  }

  suspend fun testAccount(context: Context, account: PhoneEmailAccount): JSONObject = withContext(Dispatchers.IO) {
    // Phone-app accounts are never connected to a server. The result only reports whether the app
    // is installed and whether notification access is granted, and "ok" carries the same value as
    // "installed".
    if (account.isPhoneApp) return@withContext JSONObject()
      .put("ok", PhoneEmailAppBridge.installed(context, account))
      .put("mode", "phone_app")
      .put("installed", PhoneEmailAppBridge.installed(context, account))
      .put("notification_access", NotificationReceiver.hasReadNotificationsPermission(context))
      .put("package", account.appPackage)
    require(account.imapHost.isNotBlank()) { "IMAP host required" }
    // Opening INBOX read-only proves that the login and folder access work without changing any
    // flags; the message count is only a sign of success.
    connectStore(account).useSafely { store ->
      val inbox = store.getFolder("INBOX").apply { open(Folder.READ_ONLY) }
      val count = inbox.messageCount
      inbox.close(false)
      var smtpOk = false
      // SMTP is tested only when a host is set. A failed connect is not caught here, so it throws
      // out of testAccount; smtp_ok is false only when no SMTP host is configured.
      if (account.smtpHost.isNotBlank()) connectTransport(account).useSafely { smtpOk = true }
      JSONObject().put("ok", true).put("mode", "imap").put("inbox_messages", count).put("smtp_ok", smtpOk)
    }
  }

  private fun accounts(context: Context): JSONObject {
    val arr = JSONArray()
    // installed is JSON null for IMAP accounts, because the install check only applies to an app
    // package.
    PhoneEmailStore.list(context).forEach { arr.put(it.publicJson().put("installed", if (it.isPhoneApp) PhoneEmailAppBridge.installed(context, it) else JSONObject.NULL)) }
    return JSONObject().put("accounts", arr).put("phone_mail_mode", true).put("custom_imap_only", true).put("credentials_location", "android_keystore_encrypted_for_custom_imap_only")
  }

  /**
   * Precedence is account_id, then account_ids, then every enabled account. A single account_id is
   * returned without checking enabled. Ids in account_ids are deduplicated through the set, and
   * ids that are unknown or disabled drop out silently.
   */
  private fun selectedAccounts(context: Context, p: JSONObject): List<PhoneEmailAccount> {
    val one = p.optString("account_id").trim()
    if (one.isNotBlank()) return listOf(PhoneEmailStore.get(context, one) ?: throw IllegalArgumentException("Unknown email account"))
    val many = p.optJSONArray("account_ids")
    if (many != null && many.length() > 0) {
      val ids = mutableSetOf<String>()
      for (i in 0 until many.length()) many.optString(i).takeIf { it.isNotBlank() }?.let { ids.add(it) }
      return PhoneEmailStore.list(context).filter { it.id in ids && it.enabled }
    }
    return PhoneEmailStore.enabled(context)
  }

  private fun folders(context: Context, p: JSONObject): JSONObject {
    val arr = JSONArray()
    // Phone-app accounts get one fixed pseudo-folder. A failure on an IMAP account becomes an
    // entry with an "error" field, so the other accounts are still listed.
    selectedAccounts(context, p).forEach { account ->
      if (account.isPhoneApp) arr.put(JSONObject().put("account", account.publicJson()).put("mode", "phone_app").put("folders", JSONArray().put(JSONObject().put("name", "Phone mail app").put("type", 0))))
      else runCatching {
        connectStore(account).useSafely { store ->
          val folders = JSONArray(); store.defaultFolder.list("*").forEach { folders.put(JSONObject().put("name", it.fullName).put("type", it.type)) }
          arr.put(JSONObject().put("account", account.publicJson()).put("mode", "imap").put("folders", folders))
        }
      }.onFailure { arr.put(JSONObject().put("account", account.publicJson()).put("error", it.message ?: it.javaClass.simpleName)) }
    }
    return JSONObject().put("results", arr)
  }

  private suspend fun search(context: Context, p: JSONObject): JSONObject {
    val query = p.optString("query").trim()
    val folderName = p.optString("folder", "INBOX").ifBlank { "INBOX" }
    // The limit is clamped, so 0 becomes 1 and 500 becomes 200.
    val limit = p.optInt("limit", 50).coerceIn(1, 200)
    val out = mutableListOf<JSONObject>()
    val errors = JSONArray()
    val all = selectedAccounts(context, p)
    // Phone-app accounts are searched through their current notifications.
    PhoneEmailAppBridge.notificationMail(context, all.filter { it.isPhoneApp }, 500).let { notifications ->
      for (i in 0 until notifications.length()) {
        val item = notifications.optJSONObject(i) ?: continue
        // A blank query keeps every notification. Otherwise an item is kept when its subject,
        // preview or app name contains the query, ignoring case.
        if (query.isBlank() || listOf(item.optString("subject"), item.optString("preview"), item.optString("app")).any { it.contains(query, ignoreCase = true) }) out.add(item)
      }
    }
    all.filter { !it.isPhoneApp }.forEach { account ->
    runCatching {
      connectStore(account).useSafely { store ->
          val folder = store.getFolder(folderName).apply { open(Folder.READ_ONLY) }
          val messages = if (query.isBlank()) {
            val count = folder.messageCount
            // Takes the last limit messages by sequence number. For example, count=120 with
            // limit=50 fetches messages 71..120, and count=10 fetches 1..10.
            if (count <= 0) emptyArray() else folder.getMessages((count - limit + 1).coerceAtLeast(1), count)
          } else {
            // The OR of subject, sender and body terms runs as one server-side search. takeLast
            // keeps the tail of the result array before the date sort.
            folder.search(OrTerm(arrayOf(SubjectTerm(query), FromStringTerm(query), BodyTerm(query)))).takeLast(limit).toTypedArray()
          }
          // Messages are ordered by received date, falling back to sent date. A message with
          // neither date sorts as 0, which puts it last.
          messages.asSequence().sortedByDescending { (it.receivedDate ?: it.sentDate)?.time ?: 0L }.take(limit).forEach { out.add(messageSummary(account, folder, it)) }
          // This close runs only on success; if an exception is thrown, closing the store in
          // useSafely ends the session instead.
          folder.close(false)
        }
    }.onFailure { errors.put(JSONObject().put("account_id", account.id).put("email", account.email).put("error", it.message ?: it.javaClass.simpleName)) }
    }
    // The merged list from every account is re-sorted and cut again. The limit therefore caps the
    // whole response, not each account: two accounts with 50 hits each still return 50 items.
    val itemArray = JSONArray(); out.sortedByDescending { it.optLong("timestamp_ms", 0) }.take(limit).forEach { itemArray.put(it) }
    return JSONObject().put("items", itemArray).put("errors", errors).put("phone_app_items_are_notifications", true)
  }

  private suspend fun read(context: Context, p: JSONObject): JSONObject {
    val accountId = p.optString("account_id").trim()
    require(accountId.isNotBlank()) { "account_id required" }
    val account = PhoneEmailStore.get(context, accountId) ?: throw IllegalArgumentException("Unknown email account")
    if (account.isPhoneApp) {
      // Phone-app items are looked up by the uid given in search results, and a missing uid
      // becomes -1. When the notification is gone, the fallback result tells the caller to open
      // the app.
      val uid = p.optLong("uid", -1)
      return PhoneEmailAppBridge.notificationItem(context, account, uid)?.put("body_available_via_notification", true)?.put("screen_required", false)
        ?: JSONObject().put("account_id", account.id).put("uid", uid).put("requires_app_open", true).put("screen_required", true).put("message", "This Gmail item is no longer present in Android notifications")
    }
    val folderName = p.optString("folder", "INBOX").ifBlank { "INBOX" }
    val uid = p.optLong("uid", -1)
    require(uid > 0) { "uid required" }
    connectStore(account).useSafely { store ->
      val folder = store.getFolder(folderName).apply { open(Folder.READ_WRITE) }
      val uidFolder = folder as? UIDFolder ?: error("IMAP UID not supported")
      val msg = uidFolder.getMessageByUID(uid) ?: throw IllegalArgumentException("Message not found")
      msg.setFlag(Flags.Flag.SEEN, true)
      val summary = messageSummary(account, folder, msg)
      // The body text is cut to its first 100,000 characters.
      val body = extractText(msg).take(100_000)
      folder.close(false)
      // This return leaves read directly from the inline lambda, and the finally block in
      // useSafely still closes the store.
      return summary.put("body_text", body)
    }
  }

  private suspend fun send(context: Context, p: JSONObject): JSONObject {
    val account = p.optString("account_id").takeIf { it.isNotBlank() }?.let { PhoneEmailStore.get(context, it) } ?: PhoneEmailStore.default(context) ?: error("No enabled email account")
    // to, cc and bcc each accept a JSON array or a single comma- or semicolon-separated string;
    // see stringAddresses.
    val to = stringAddresses(p.opt("to")); require(to.isNotEmpty()) { "At least one recipient required" }
    val cc = stringAddresses(p.opt("cc")); val bcc = stringAddresses(p.opt("bcc"))
    val subject = p.optString("subject"); val body = p.optString("body")
    if (account.isPhoneApp) return PhoneEmailAppBridge.compose(context, account, to, cc, bcc, subject, body).put("account_id", account.id)
    require(account.smtpHost.isNotBlank()) { "SMTP is not configured for this custom account" }
    // The same session builds the message and is passed to connectTransport, so both use these
    // SMTP properties.
    val session = Session.getInstance(smtpProperties(account))
    val msg = MimeMessage(session)
    msg.setFrom(InternetAddress(account.email))
    msg.setRecipients(Message.RecipientType.TO, internetAddresses(to))
    if (cc.isNotEmpty()) msg.setRecipients(Message.RecipientType.CC, internetAddresses(cc))
    if (bcc.isNotEmpty()) msg.setRecipients(Message.RecipientType.BCC, internetAddresses(bcc))
    msg.subject = subject
    msg.sentDate = Date()
    msg.setText(body, Charsets.UTF_8.name())
    // allRecipients includes the BCC addresses, so they receive the message through the envelope.
    connectTransport(account, session).useSafely { it.sendMessage(msg, msg.allRecipients) }
    return JSONObject().put("sent", true).put("account_id", account.id).put("from", account.email)
  }

  private suspend fun action(context: Context, p: JSONObject): JSONObject {
    val account = PhoneEmailStore.get(context, p.optString("account_id").trim()) ?: throw IllegalArgumentException("Unknown email account")
    // The action is lowercased, so matching against the names below ignores case.
    val action = p.optString("action").lowercase()
    if (account.isPhoneApp) {
      val uid = p.optLong("uid", -1)
      val item = PhoneEmailAppBridge.notificationItem(context, account, uid)
      // The key is taken from notification_key, then key, then the stored item's notification_key.
      // If all are missing it is empty, and the require below rejects it.
      val key = p.optString("notification_key", p.optString("key", item?.optString("notification_key") ?: ""))
      require(key.isNotBlank()) { "Gmail notification is no longer available" }
      val actions = item?.optJSONArray("actions") ?: JSONArray()
      // Finds the notification action whose title contains one of the given words.
      fun index(vararg needles: String): Int {
        for (i in 0 until actions.length()) {
          val title = actions.optJSONObject(i)?.optString("title")?.lowercase().orEmpty()
          // The loop runs over the actions first, so the first action whose title contains any
          // needle wins, whatever the needle order. The action's stored "index" is returned when
          // present, otherwise its position i.
          if (needles.any { title.contains(it.lowercase()) }) return actions.optJSONObject(i)?.optInt("index", i) ?: i
        }
        return -1
      }
      // delete, archive and read press the matching notification action button, and each throws
      // when no button title matches. open is the only action that reports screen_required as
      // true.
      return when (action) {
        "delete" -> index("delete", "trash").takeIf { it >= 0 }?.let { ServerPluginBridge.notificationAction(context, JSONObject().put("key", key).put("index", it)).put("screen_required", false).put("requested_action", action) } ?: throw IllegalArgumentException("Gmail notification does not expose Delete")
        "archive" -> index("archive").takeIf { it >= 0 }?.let { ServerPluginBridge.notificationAction(context, JSONObject().put("key", key).put("index", it)).put("screen_required", false).put("requested_action", action) } ?: throw IllegalArgumentException("Gmail notification does not expose Archive")
        "read", "mark_read" -> index("mark as read", "read").takeIf { it >= 0 }?.let { ServerPluginBridge.notificationAction(context, JSONObject().put("key", key).put("index", it)).put("screen_required", false).put("requested_action", action) } ?: throw IllegalArgumentException("Gmail notification does not expose Mark as read")
        "open" -> ServerPluginBridge.notificationOpen(context, JSONObject().put("key", key)).put("screen_required", true).put("requested_action", action)
        "reply" -> ServerPluginBridge.notificationReply(context, JSONObject().put("key", key).put("message", p.optString("message", p.optString("text")))).put("screen_required", false).put("requested_action", action)
        "dismiss" -> ServerPluginBridge.notificationDismiss(context, JSONObject().put("key", key)).put("screen_required", false).put("requested_action", action)
        "trigger" -> {
          // trigger needs an explicit action index or title. The missing one is sent as -1 or an
          // empty string.
          val index = p.optInt("index", -1); val title = p.optString("title", p.optString("notification_action"))
          require(index >= 0 || title.isNotBlank()) { "notification action index/title required" }
          ServerPluginBridge.notificationAction(context, JSONObject().put("key", key).put("index", index).put("action", title)).put("screen_required", false).put("requested_action", action)
        }
        else -> throw IllegalArgumentException("Unsupported phone-app email action")
      }
    }
    // IMAP actions address a message by its UID, which must be positive.
    val folderName = p.optString("folder", "INBOX").ifBlank { "INBOX" }; val uid = p.optLong("uid", -1); require(uid > 0) { "uid required" }
    connectStore(account).useSafely { store ->
      val folder = store.getFolder(folderName).apply { open(Folder.READ_WRITE) }
      val uidFolder = folder as? UIDFolder ?: error("IMAP UID not supported")
      val msg = uidFolder.getMessageByUID(uid) ?: throw IllegalArgumentException("Message not found")
      // Only delete, read and unread exist on the IMAP path; "archive" is rejected here.
      when (action) {
        "delete" -> msg.setFlag(Flags.Flag.DELETED, true)
        "read", "mark_read" -> msg.setFlag(Flags.Flag.SEEN, true)
        "unread", "mark_unread" -> msg.setFlag(Flags.Flag.SEEN, false)
        else -> throw IllegalArgumentException("Unsupported email action")
      }
      // Expunge on close only when deleting.
      folder.close(action == "delete")
      // Returning from inside useSafely still closes the store through its finally block.
      return JSONObject().put("ok", true).put("action", action).put("uid", uid)
    }
  }

  private fun messageSummary(account: PhoneEmailAccount, folder: Folder, msg: Message): JSONObject {
    // When the folder has no UID support, the sequence number is reported instead. Sequence
    // numbers shift after an expunge, and read and action need a real UIDFolder anyway.
    val uid = if (folder is UIDFolder) folder.getUID(msg) else msg.messageNumber.toLong()
    val from = msg.from?.joinToString(", ") { it.toString() } ?: ""
    val to = msg.getRecipients(Message.RecipientType.TO)?.joinToString(", ") { it.toString() } ?: ""
    // The timestamp falls back from received date to sent date and then to 0, and search sorts on
    // this value.
    val ts = (msg.receivedDate ?: msg.sentDate)?.time ?: 0L
    return JSONObject().put("source", "custom_imap").put("account_id", account.id).put("account_email", account.email).put("folder", folder.fullName).put("uid", uid)
      .put("subject", msg.subject ?: "").put("from", from).put("to", to).put("timestamp_ms", ts).put("seen", msg.isSet(Flags.Flag.SEEN)).put("deleted", msg.isSet(Flags.Flag.DELETED))
  }

  private fun connectStore(account: PhoneEmailAccount): Store {
    require(!account.isPhoneApp) { "Phone mail apps do not use IMAP credentials in PhoneBridge" }
    // Timeouts are in milliseconds: 15 s to connect and 30 s per read. They are set for both the
    // imap and imaps protocols, so either store honours them.
    val props = Properties(); props["mail.imap.connectiontimeout"] = "15000"; props["mail.imap.timeout"] = "30000"; props["mail.imaps.connectiontimeout"] = "15000"; props["mail.imaps.timeout"] = "30000"
    // "starttls" and "tls" require the STARTTLS upgrade: the connection fails if the server does not offer it.
    if (account.imapSecurity.lowercase() in listOf("starttls", "tls")) { props["mail.imap.starttls.enable"] = "true"; props["mail.imap.starttls.required"] = "true" }
    // Only "ssl" selects imaps (implicit TLS). "starttls" and "tls" connect with imap and upgrade; any other value stays plain.
    val session = Session.getInstance(props); val protocol = if (account.imapSecurity.equals("ssl", true)) "imaps" else "imap"
    // The login name falls back to the email address when the username is blank.
    return session.getStore(protocol).apply { connect(account.imapHost, account.imapPort, account.username.ifBlank { account.email }, account.password) }
  }

  /**
   * The SMTP settings follow the same scheme as connectStore: authentication on, the same 15 s and
   * 30 s timeouts, and STARTTLS required for "starttls" or "tls".
   */
  private fun smtpProperties(account: PhoneEmailAccount) = Properties().apply { put("mail.smtp.auth", "true"); put("mail.smtps.auth", "true"); put("mail.smtp.connectiontimeout", "15000"); put("mail.smtp.timeout", "30000"); put("mail.smtps.connectiontimeout", "15000"); put("mail.smtps.timeout", "30000"); if (account.smtpSecurity.lowercase() in listOf("starttls", "tls")) { put("mail.smtp.starttls.enable", "true"); put("mail.smtp.starttls.required", "true") } }
  private fun connectTransport(account: PhoneEmailAccount, session: Session = Session.getInstance(smtpProperties(account))): Transport {
    require(!account.isPhoneApp) { "Phone mail apps do not use SMTP credentials in PhoneBridge" }
    // Only "ssl" selects smtps (implicit TLS); any other value uses smtp, which upgrades only when
    // the properties above require it.
    val protocol = if (account.smtpSecurity.equals("ssl", true)) "smtps" else "smtp"
    return session.getTransport(protocol).apply { connect(account.smtpHost, account.smtpPort, account.username.ifBlank { account.email }, account.password) }
  }
  private fun stringAddresses(raw: Any?): List<String> = when (raw) { is JSONArray -> (0 until raw.length()).mapNotNull { raw.optString(it).takeIf { s -> s.isNotBlank() }?.trim() }; is String -> raw.split(',', ';').map { it.trim() }.filter { it.isNotBlank() }; else -> emptyList() }
  /**
   * Each string may hold several addresses. Parsing is strict, so a malformed address throws
   * AddressException, which aborts send.
   */
  private fun internetAddresses(values: List<String>): Array<InternetAddress> = values.flatMap { InternetAddress.parse(it, true).toList() }.toTypedArray()
  /**
   * Recurses through multipart bodies and appends a newline after each part. Parts whose
   * disposition is attachment are skipped, but inline parts are kept, so a multipart/alternative
   * message yields both its plain and HTML text.
   */
  private fun extractText(part: Part): String = when {
    part.isMimeType("text/plain") -> part.content?.toString().orEmpty()
    // HTML tags become spaces without decoding entities, so "<p>Hi &amp; bye</p>" becomes " Hi
    // &amp; bye ".
    part.isMimeType("text/html") -> part.content?.toString().orEmpty().replace(Regex("<[^>]+>"), " ")
    part.isMimeType("multipart/*") -> (part.content as? Multipart)?.let { mp -> buildString { for (i in 0 until mp.count) { val bodyPart = mp.getBodyPart(i); if (!Part.ATTACHMENT.equals(bodyPart.disposition, true)) append(extractText(bodyPart)).append('\n') } } }.orEmpty()
    else -> ""
  }
  /**
   * Closes the store in finally, and only while it is still connected. Errors from close are
   * swallowed, so they never replace an exception thrown by the block.
   */
  private inline fun <T> Store.useSafely(block: (Store) -> T): T = try { block(this) } finally { runCatching { if (isConnected) close() } }
  private inline fun <T> Transport.useSafely(block: (Transport) -> T): T = try { block(this) } finally { runCatching { if (isConnected) close() } }
}
