/*
 * Bridges commands from the Tauri WebView to native Android services: an encrypted login
 * credential store, native session operations, message notifications, the background message
 * service, attachment jobs and caches, APK updates, Downloads publishing, and system UI tweaks.
 * Credentials go through saveValue into an AtomicFile as IV plus AES-GCM ciphertext under a
 * Keystore key, and readValue reverses that. Both are guarded by the plugin's monitor, as are
 * load, forgetSession and notification posting and reconciliation. Session-changing work is queued
 * on NativeSession.executor, and view or activity work hops to the UI thread. Each command ends by
 * resolving or rejecting its Invoke exactly once on every path.
 */
package app.jalvonia.android.dev

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.view.View
import android.webkit.MimeTypeMap

import androidx.core.view.WindowInsetsControllerCompat

import app.jalvonia.android.dev.AttachmentReplyKt.replyJson
import app.jalvonia.android.dev.AttachmentReplyKt.replyMessage

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.io.File
import java.io.FileNotFoundException
import java.net.URI
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance serves all commands for the hosting activity. Several commands cast host to
 * MainActivity and rely on its webView, overlayDrawable, permission launcher and destroyCallback
 * slot.
 */
@TauriPlugin
class CredentialPlugin(private val host: Activity) : Plugin(host) {
  /**
   * Holds a single encrypted credential record. Because it is an AtomicFile, a failed write keeps
   * the previous content, and because it lives in noBackupFilesDir it stays out of automatic
   * backups.
   */
  private val file = AtomicFile(File(host.noBackupFilesDir, "session.v1"))
  private val apkUpdate = ApkUpdate(host)
  /**
   * Keystore entry name for the AES key that both encrypts and decrypts the session file. Once
   * clear deletes this entry, any leftover file content can no longer be decrypted, and the next
   * save creates a fresh key.
   */
  private val alias = "jalvonia.login.v1"

  /**
   * Turns one entry of the groups payload into a (key, conversation) pair, or null when the entry
   * is not an object, its history is not a string, or names is missing or has more than 512 keys.
   * Non-string or blank names are dropped. For example, {"history":"h","names":{"a":"Ann","b":"
   * "}} yields names {a=Ann}.
   */
  private fun metadataOf(groups: JSONObject, key: String): Pair<String, NoticeConversation>? {
    val v = groups.optJSONObject(key) ?: return null
    val history = v.opt("history") as? String ?: return null
    val namesJson = v.optJSONObject("names")
    if (namesJson == null || namesJson.length() > 512) return null
    val names =
      buildMap {
        namesJson.keys().forEach { id ->
          val name = namesJson.opt(id) as? String
          if (name != null && name.isNotBlank()) {
            put(id, name)
          }
        }
      }
    return key to NoticeConversation(null, history, names)
  }

  companion object {
    /**
     * Reads a required array as a set, so duplicates collapse. A missing key throws, which makes
     * the whole reconcile call reject.
     */
    private fun readIds(payload: JSONObject, key: String): Set<String> {
      val rows = payload.getJSONArray(key)
      return List(rows.length()) { rows.getString(it) }.toSet()
    }

    /**
     * toASCIIString percent-encodes non-ASCII characters before Uri.parse. CATEGORY_BROWSABLE
     * limits the match to activities that accept browsable links. Any failure to start, including
     * having no handler, rejects the call.
     */
    private fun openWebUrlInBrowser(url: URI, plugin: CredentialPlugin, invoke: Invoke) {
      try {
        val intent =
          Intent(Intent.ACTION_VIEW, Uri.parse(url.toASCIIString()))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        plugin.host.startActivity(intent)
        invoke.resolve()
      } catch (_: Exception) {
        invoke.reject("找不到可打开链接的应用")
      }
    }

    /** publishDownload's open or share step, on the UI thread (DocumentPickerTask mode 1). */
    @JvmStatic
    fun publishDownloadFile(mime: String, uri: Uri, filename: String, action: String, plugin: CredentialPlugin, invoke: Invoke) {
      try {
        val intent =
          if (action == "open") {
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
          } else {
            Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
          }
        // ClipData plus the read grant lets the receiving app read the MediaStore uri,
        // including through the chooser for shares.
        intent.clipData = ClipData.newRawUri(filename, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        plugin.host.startActivity(if (action == "share") Intent.createChooser(intent, "分享附件") else intent)
        invoke.resolve()
      } catch (_: Exception) {
        invoke.reject("文件已保存到 下载/Jalvonia，但无法" + (if (action == "open") "打开" else "分享"))
      }
    }

    /**
     * Must run on the UI thread. A host that is not a MainActivity fails the cast inside the try,
     * so the caller still receives a rejection.
     */
    @JvmStatic fun pickDraftSource(plugin: CredentialPlugin, sid: String, args: JSObject, invoke: Invoke) {
      try {
        val host = plugin.host as MainActivity
        DraftSources.pickAttachments(host, sid, args.optBoolean("media"), invoke)
      } catch (error: Exception) {
        invoke.reject(error.message ?: "无法打开文件选择器")
      }
    }

    /**
     * Runs on NativeSession.executor, so session operations are applied one at a time and in
     * order. A successful result is wrapped as {data}. NativeSession.Rejected is resolved rather
     * than rejected, carrying status and code so the WebView can branch on them. Any other error
     * becomes a generic rejection. sessionId is required even for transientSession.
     */
    private fun handleNativeSession(invoke: Invoke, plugin: CredentialPlugin, args: JSObject) {
      try {
        val sid = args.getString("sessionId")
        val op = args.getString("op")
        val data =
          when (op) {
            "transientSession" -> NativeSession.getActiveSessionId() ?: JSONObject.NULL
            "bind" -> {
              // Persists credentials through saveValue and forgets revoked sessions with a WebView
              // event, while logout below forgets without one.
              NativeSession.startSession(
                sid,
                args.getString("refreshToken"),
                args.optBoolean("remember"),
                args.optJSONObject("initial"),
                plugin::saveValue,
                { plugin.forgetSession(it, true) },
              )
              JSONObject()
            }
            "refresh" -> NativeSession.refreshSession(sid, args.optString("access"))
            "logout" -> {
              NativeSession.logout(sid) { plugin.forgetSession(it, false) }
              JSONObject()
            }
            "revoked" -> NativeSession.isRevoked(sid)
            else -> error("未知会话操作")
          }
        invoke.resolve(JSObject().put("data", data))
      } catch (error: NativeSession.Rejected) {
        invoke.resolve(JSObject().put("status", error.code).put("code", error.reason))
      } catch (_: Exception) {
        invoke.reject("原生会话更新失败，请稍后重试")
      }
    }

    // Entry points for the Java copies of this plugin's lambdas (Credential*Task, SessionDispatchTask
    // kind 3, StateRunnable kind 5): each runs the code path of the command the lambda came from.
    @JvmStatic fun takeNotificationDestinationTask(plugin: CredentialPlugin, invoke: Invoke) = plugin.takeNotificationDestination(invoke)
    @JvmStatic fun configureBackgroundMessagesTask(plugin: CredentialPlugin, invoke: Invoke) = plugin.configureBackgroundMessages(invoke)
    @JvmStatic fun openNotificationSettings(plugin: CredentialPlugin, invoke: Invoke) = plugin.notificationSettings(invoke)
    @JvmStatic fun clearCredentials(plugin: CredentialPlugin, invoke: Invoke) = plugin.clear(invoke)
    @JvmStatic fun requestNotificationPermission(plugin: CredentialPlugin, invoke: Invoke) = plugin.requestNotifications(invoke)
    @JvmStatic fun openAppSettings(plugin: CredentialPlugin, invoke: Invoke) = plugin.backgroundSettings(invoke)
    // The three (invoke, plugin, args) lambdas: nativeSession's executor block, downloadApk, attachmentCache.
    @JvmStatic fun runObjectCommand(invoke: Invoke, plugin: CredentialPlugin, args: JSObject) = handleNativeSession(invoke, plugin, args)
    @JvmStatic fun runObjectUpdate(invoke: Invoke, plugin: CredentialPlugin, args: JSObject) = plugin.downloadApk(invoke)
    @JvmStatic fun runObjectRequest(invoke: Invoke, plugin: CredentialPlugin, args: JSObject) = plugin.attachmentCache(invoke)
    // key is the command's sessionId (clearMessageNotifications) or value (copyText).
    @JvmStatic fun clearStoredKey(plugin: CredentialPlugin, key: String, invoke: Invoke) = plugin.clearMessageNotifications(invoke)
    @JvmStatic fun copyKeyToClipboard(plugin: CredentialPlugin, key: String, invoke: Invoke) = plugin.copyText(invoke)
    @JvmStatic fun reconcileNotificationState(
      sessionId: String, muted: Set<*>?, readSeq: Map<*, *>, seen: Map<*, *>, metadata: Map<*, *>, groups: JSONObject?,
      plugin: CredentialPlugin, invoke: Invoke, emptied: Set<*>, invalid: Set<*>,
    ) = plugin.reconcileMessageNotifications(invoke)
    @JvmStatic fun handleUri(url: URI, plugin: CredentialPlugin, invoke: Invoke) = openWebUrlInBrowser(url, plugin, invoke)
  }

  /**
   * Looked up on every access instead of cached; each use asks the host for the system service
   * again.
   */
  private val notifications
    get() = host.getSystemService(NotificationManager::class.java)

  /**
   * The UI-thread block stops background messaging for the account and cancels every notification
   * of that session, since the predicate always matches. It fires the revocation event only while
   * the page is visible. JSONObject.quote turns the id into a valid JS string literal. The file
   * check below runs at once on the caller's thread under the lock, usually before the UI block.
   */
  @Synchronized
  fun forgetSession(sessionId: String, notifyWebView: Boolean) {
    host.runOnUiThread {
      BackgroundMessages.Companion.stopForAccount(host, sessionId)
      MessageNotifications.INSTANCE.cancelMatching(notifications, sessionId) { _, _, _ -> true }
      if (notifyWebView) {
        val activity = host as MainActivity
        if (!activity.isFinishing && !activity.isDestroyed) {
          val label = JSONObject.quote(sessionId)
          activity.webView?.evaluateJavascript(
            "if (!document.hidden) window.dispatchEvent(new CustomEvent('jalvonia-session-revoked',{detail:{sessionId:$label}}))",
            null,
          )
        }
      }
    }
    // The file is deleted only when it holds this same session, so forgetting an older session
    // keeps a newer login. Any decrypt or parse error here propagates to the caller.
    if (readValue()?.let { JSONObject(it).optString("sessionId") } == sessionId) {
      file.delete()
    }
  }

  /**
   * Returns the existing key. When none exists and create is false, check throws
   * IllegalStateException, so reading never creates a key and only saveValue does. New keys are
   * 256-bit AES restricted to GCM without padding.
   */
  private fun key(create: Boolean): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(alias, null) as? SecretKey)?.let { return it }
    check(create)
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    )
    return generator.generateKey()
  }

  /**
   * Returns null only when the file does not exist. The layout is a 12-byte IV followed by
   * ciphertext with a 16-byte tag. The size bounds follow from saveValue: 12+16=28 at the low end
   * and 65536+28=65564 at the top. A wrong key or altered bytes make doFinal throw.
   */
  private fun readValue(): String? {
    val data =
      try {
        file.readFully()
      } catch (_: FileNotFoundException) {
        return null
      }
    require(data.size in 28..65564)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, data, 0, 12))
    return String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8)
  }

  /**
   * Resolves {} when nothing is stored or the stored session is revoked, and {value} otherwise. A
   * missing key, bad file or missing sessionId all reject the call.
   */
  @Command
  @Synchronized
  fun load(invoke: Invoke) {
    try {
      val value = readValue()
      val response = JSObject()
      if (value != null) {
        val sessionId = JSONObject(value).getString("sessionId")
        if (!NativeSession.isRevoked(sessionId)) {
          response.put("value", value)
        }
      }
      invoke.resolve(response)
    } catch (_: Exception) {
      invoke.reject("无法读取安全凭据")
    }
  }

  /**
   * Shared by the save command and NativeSession's bind callback. It requires a sessionId field,
   * refuses revoked sessions and accepts 1 to 65536 UTF-8 bytes. Initialising the cipher without
   * an IV lets it generate a fresh 12-byte IV on each call.
   */
  @Synchronized
  fun saveValue(json: String) {
    val sessionId = JSONObject(json).getString("sessionId")
    check(!NativeSession.isRevoked(sessionId))
    val plain = json.toByteArray(Charsets.UTF_8)
    require(plain.size in 1..65536)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(true))
    check(cipher.iv.size == 12)
    // IV first, then ciphertext plus tag, which matches the offsets readValue uses.
    val encrypted = cipher.iv + cipher.doFinal(plain)
    // failWrite discards the partial write and keeps the old file, and the error is rethrown so
    // the caller rejects.
    val out = file.startWrite()
    try {
      out.write(encrypted)
      file.finishWrite(out)
    } catch (error: Exception) {
      file.failWrite(out)
      throw error
    }
  }

  @Command
  fun save(invoke: Invoke) {
    try {
      val args = invoke.parseArgs(SaveArgs::class.java)
      saveValue(args.value)
      invoke.resolve()
    } catch (_: Exception) {
      invoke.reject("无法保存安全凭据")
    }
  }

  /**
   * Queued behind pending session operations on the same executor. It clears the session, then the
   * file, then the Keystore key. Any failure stops the later steps and rejects.
   */
  @Command
  fun clear(invoke: Invoke) =
    NativeSession.executor.execute {
      try {
        NativeSession.clearSession()
        file.delete()
        KeyStore.getInstance("AndroidKeyStore")
          .apply { load(null) }
          .deleteEntry(alias)
        invoke.resolve()
      } catch (_: Exception) {
        invoke.reject("无法清除安全凭据")
      }
    }

  /**
   * A blank id is rejected before anything is stopped, because the empty string would otherwise be
   * used as a session filter.
   */
  @Command
  fun clearMessageNotifications(invoke: Invoke) {
    val sessionId = invoke.getArgs().optString("sessionId")
    if (sessionId.isBlank()) {
      invoke.reject("缺少通知会话")
      return
    }
    host.runOnUiThread {
      BackgroundMessages.Companion.stopForAccount(host, sessionId)
      MessageNotifications.INSTANCE.cancelMatching(notifications, sessionId) { _, _, _ -> true }
      invoke.resolve()
    }
  }

  @Command
  fun configureBackgroundMessages(invoke: Invoke) =
    host.runOnUiThread {
      try {
        val args = invoke.getArgs()
        if (
          !args.optBoolean("enabled") ||
            MessageNotifications.loadEnabled(host) == false ||
            !MessageNotifications.canPost(host, notifications)
        ) {
          BackgroundMessages.Companion.stopForAccount(host, args.getString("sessionId"))
          invoke.resolve()
          return@runOnUiThread
        }
        val url = args.getString("url")
        val parsed = URI(url)
        require(parsed.scheme == "wss" && !parsed.host.isNullOrBlank())
        require(parsed.userInfo == null && parsed.query == null && parsed.fragment == null)
        require(parsed.path.endsWith("/ws"))
        BackgroundMessages.Companion.start(
          host,
          MessageSession(
            url,
            args.getString("access"),
            args.getString("sessionId"),
            args.getString("userId"),
          ),
        )
        invoke.resolve()
      } catch (_: Exception) {
        invoke.reject("无法启动 Android 后台消息服务")
      }
    }

  /**
   * Opens this app's details page in system settings, and rejects when no activity can take it.
   */
  @Command
  fun backgroundSettings(invoke: Invoke) =
    host.runOnUiThread {
      try {
        host.startActivity(
          Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", host.packageName, null),
          )
        )
        invoke.resolve()
      } catch (_: Exception) {
        invoke.reject("请从系统设置打开说呗的应用信息")
      }
    }

  /**
   * With detail it answers "running", "failed" or "stopped". Running needs both a live service and
   * a current session equal to sid, and "failed" is reported only when not running and the retry
   * key matches. Without detail it answers the same running test as a boolean.
   */
  @Command
  fun backgroundStatus(invoke: Invoke) =
    host.runOnUiThread {
      val args = invoke.getArgs()
      val sid = args.getString("sid")
      if (args.optBoolean("detail")) {
        val running =
          BackgroundMessages.activeService != null &&
            BackgroundMessages.currentSession?.session == sid
        invoke.resolveObject(
          when {
            running -> "running"
            BackgroundMessages.retrySessionKey == sid -> "failed"
            else -> "stopped"
          }
        )
      } else {
        invoke.resolveObject(
          BackgroundMessages.activeService != null &&
            BackgroundMessages.currentSession?.session == sid
        )
      }
    }

  /**
   * Ensures the channel exists first so its page can open. Pages are tried from most to least
   * specific, and any stops at the first one that starts. The per-channel page is offered only
   * while app notifications are enabled. When every page fails, check throws and the call rejects.
   */
  @Command
  fun notificationSettings(invoke: Invoke) =
    host.runOnUiThread {
      try {
        MessageNotifications.ensureChannel(notifications)
        val intents =
          buildList {
            if (notifications!!.areNotificationsEnabled()) {
              add(
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, host.packageName)
                  .putExtra(Settings.EXTRA_CHANNEL_ID, "messages")
              )
            }
            add(
              Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, host.packageName)
            )
            add(
              Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", host.packageName, null),
              )
            )
          }
        check(
          intents.any {
            try {
              host.startActivity(it)
              true
            } catch (_: ActivityNotFoundException) {
              false
            } catch (_: SecurityException) {
              false
            }
          }
        )
        invoke.resolve()
      } catch (_: Exception) {
        invoke.reject("无法打开系统通知设置")
      }
    }

  /**
   * Arguments are read on the calling thread and the command runs on the cache executor.
   */
  @Command
  fun attachmentCache(invoke: Invoke) {
    val args = invoke.getArgs()
    AttachmentCache.executor.execute {
      try {
        replyJson(invoke, AttachmentCache.INSTANCE.handleCommand(host, args))
      } catch (error: Exception) {
        replyMessage(invoke, error.message ?: "无法管理附件缓存")
      }
    }
  }

  /**
   * Exposes the cache directory path only to the current session's owner.
   */
  @Command
  fun attachmentCacheRoot(invoke: Invoke) {
    val owner = invoke.getArgs().optString("owner")
    if (!NativeSession.ownsCurrentSession(owner)) {
      invoke.reject("登录账号已变化")
    } else {
      invoke.resolveObject(host.cacheDir.absolutePath)
    }
  }

  /**
   * Dispatches on op. save-as and copy-media, reselect and enqueue report through callbacks, where
   * a null message means success. prepare with native sources reports an error or rows. list runs
   * on the cache executor. Every other op is handled synchronously by Jobs.handleCommand.
   */
  @Command
  fun attachmentJobs(invoke: Invoke) {
    try {
      val args = invoke.getArgs()
      if (args.optString("op") in setOf("save-as", "copy-media")) {
        AttachmentSaveAs.saveAttachmentAs(host as MainActivity, args) { message ->
          message?.let { replyMessage(invoke, it) }
            ?: replyJson(invoke, JSObject().put("rows", JSONArray()))
        }
      } else if (
        args.optString("op") == "prepare" && args.optJSONObject("job")?.optBoolean("nativeSources") == true
      ) {
        Jobs.prepareUploads(host, args) { rows, error ->
          error?.let {
            replyMessage(
              invoke,
              it.localizedMessage ?: "无法移交附件，请检查剩余空间",
            )
          }
            ?: replyJson(invoke, JSObject().put("rows", rows))
        }
      } else if (args.optString("op") == "list") {
        // With verifyCache, only done private-cache rows not already marked missing are rechecked
        // against the cache by fileId and size. A row with cacheMissing already true is left
        // unchanged.
        AttachmentCache.executor.execute {
          try {
            val owner = args.getString("owner")
            val rows = Jobs.instance.handleCommand(host, args, null)
            val expected = args.optJSONObject("job")
            if (expected?.optBoolean("verifyCache") == true) {
              for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                if (
                  row.optBoolean("privateCache") &&
                    row.optString("state") == "done" &&
                    !row.optBoolean("cacheMissing")
                ) {
                  row.put(
                    "cacheMissing",
                    !AttachmentCache.isComplete(host, owner, row.getString("fileId"), row.getLong("size")),
                  )
                }
              }
            }
            // Checked after the rows are read, so rows gathered while the session changed are
            // discarded instead of returned.
            require(NativeSession.isSessionOwnedBy(owner, args.getString("sid"))) { "登录会话已变化" }
            replyJson(invoke, JSObject().put("rows", rows))
          } catch (error: Exception) {
            replyMessage(invoke, error.message ?: "无法读取传输记录")
          }
        }
      } else if (args.optString("op") == "reselect") {
        Jobs.instance.loadJobOnUi(host as MainActivity, args) { message ->
          message?.let { replyMessage(invoke, it) }
            ?: replyJson(invoke, JSObject().put("rows", JSONArray()))
        }
      } else if (args.optString("op") == "enqueue") {
        Jobs.instance.startReady(host, args) { message, error ->
          error?.let { replyMessage(invoke, it) }
            ?: replyJson(invoke, JSObject().put("message", message))
        }
      } else {
        replyJson(invoke, JSObject().put("rows", Jobs.instance.handleCommand(host, args, null)))
      }
    } catch (error: Exception) {
      replyMessage(invoke, error.message ?: "无法操作传输任务")
    }
  }

  /**
   * import is exempt from the ownership check; every other op needs the owner to own the current
   * session.
   */
  @Command
  fun uploadRecords(invoke: Invoke) =
    try {
      val args = invoke.getArgs()
      if (args.optString("op") != "import") {
        require(NativeSession.ownsCurrentSession(args.getString("owner")))
      }
      replyJson(invoke, JSObject().put("rows", TransferVault.instance.runJob(host, args, false)))
    } catch (_: Exception) {
      invoke.reject("无法读取或保存加密上传记录，请检查可用空间")
    }

  /**
   * Refuses while any attachment transfer is still in Jobs.runs, and otherwise opens the update on
   * the update executor.
   */
  @Command
  fun openApk(invoke: Invoke) =
    if (Jobs.runs.isNotEmpty()) {
      invoke.reject("附件传输尚未结束，请完成或取消后更新")
    } else {
      apkUpdate.executor.execute(ApkUpdateTask(apkUpdate, invoke, 0))
    }

  @Command
  fun apkProgress(invoke: Invoke) = invoke.resolveObject(apkUpdate.updateId)

  @Command
  fun requireIdleTransfers(invoke: Invoke) =
    if (Jobs.runs.isNotEmpty()) {
      invoke.reject("附件传输尚未结束，请完成或取消后更新")
    } else {
      invoke.resolve()
    }

  /**
   * A missing size becomes 0 and a missing checksum becomes "". The checksum is lowercased, so hex
   * digests in either case compare the same.
   */
  @Command
  fun downloadApk(invoke: Invoke) {
    val args = invoke.getArgs()
    apkUpdate.executor.execute {
      ApkDownloadTask(apkUpdate,
        args.optString("url"),
        args.optLong("size", 0L),
        args.optString("sha256").lowercase(),
        args.optString("version"),
        invoke,
      ).run()
    }
  }

  @Command
  fun openWebUrl(invoke: Invoke) {
    val destination =
      invoke.getArgs().optString("value").let { candidate ->
        runCatching { URI(candidate) }.getOrNull()
      }
    if (
      destination == null ||
        destination.scheme !in setOf("http", "https") ||
        destination.host.isNullOrEmpty() ||
        destination.userInfo != null
    ) {
      invoke.reject("仅支持打开不含凭据的 HTTP/HTTPS 网页链接")
      return
    }
    host.runOnUiThread { openWebUrlInBrowser(destination, this, invoke) }
  }

  /**
   * pending holds the MediaStore row only between insert and publish, so the catch deletes a
   * half-written entry and never a published one.
   */
  @Command
  fun publishDownload(invoke: Invoke) {
    var pending: Uri? = null
    val resolver = host.contentResolver
    try {
      val args = invoke.getArgs()
      // Canonicalising resolves .. and symlinks, so the source must be a regular file directly
      // inside cache/attachment-exports.
      val source = File(args.getString("path")).canonicalFile
      val cacheRoot = File(host.cacheDir, "attachment-exports").canonicalFile
      require(source.parentFile == cacheRoot && source.isFile)
      val filename = args.getString("filename")
      // The name must already be a bare file name. For example, "a/b.txt" differs from its name
      // "b.txt" and is refused.
      require(filename.isNotBlank() && filename == File(filename).name)
      val action = args.optString("action", "save")
      require(action in setOf("save", "open", "share"))
      // The type comes from the lowercased extension, so "Report.PDF" maps through "pdf". A name
      // without an extension falls back to octet-stream.
      val mime =
        MimeTypeMap.getSingleton()
          .getMimeTypeFromExtension(filename.substringAfterLast('.', "").lowercase())
          ?: "application/octet-stream"
      val values =
        ContentValues().apply {
          put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
          put(MediaStore.MediaColumns.MIME_TYPE, mime)
          put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            Environment.DIRECTORY_DOWNLOADS + "/Jalvonia",
          )
          // Kept pending while bytes are copied, so other apps do not see a partial file.
          put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
      val uri = checkNotNull(resolver.insert(PendingDownload.externalDownloadsUri, values))
      pending = uri
      source.inputStream().use { input ->
        val output = checkNotNull(resolver.openOutputStream(uri))
        val copied = output.use { input.copyTo(it) }
        // A short copy fails the check and leads to cleanup.
        check(copied == source.length())
      }
      // Only IS_PENDING is written back. Exactly one updated row is required.
      values.clear()
      values.put(MediaStore.MediaColumns.IS_PENDING, 0)
      check(resolver.update(uri, values, null, null) == 1)
      // The download is published now; a failing reply must not remove it.
      pending = null
      if (action == "save") {
        invoke.resolve()
      } else {
        // Opening or sharing happens after the file is published. A failure here rejects with a
        // message that the file was saved, and the entry stays.
        host.runOnUiThread(DocumentPickerTask(mime, uri, filename, action, this, invoke))
      }
    } catch (_: Exception) {
      pending?.let {
        try {
          // Best-effort cleanup. Any Throwable is swallowed so the original failure still yields
          // the rejection below.
          resolver.delete(it, null, null)
        } catch (_: Throwable) {
        }
      }
      invoke.reject("无法写入下载目录，请检查剩余空间")
    }
  }

  @Command
  fun copyText(invoke: Invoke) {
    // A missing value becomes the empty string and is copied as such.
    val value = invoke.getArgs().optString("value")
    host.runOnUiThread {
      try {
        host
          .getSystemService(ClipboardManager::class.java)!!
          .setPrimaryClip(ClipData.newPlainText("Jalvonia", value))
        invoke.resolve()
      } catch (_: Exception) {
        invoke.reject("无法写入系统剪贴板")
      }
    }
  }

  @Command
  fun draftSource(invoke: Invoke) {
    val args = invoke.getArgs()
    val sid = args.getString("sid")
    try {
      val op = args.getString("op")
      // Release does not consult the session, so draft files can be freed even after logout.
      if (op == "release") {
        DraftSources.INSTANCE.draftFileFor(host, sid, args.getString("handle")).delete()
        invoke.resolve()
        return
      }
      // Called only as a gate: its result is unused, and any exception it throws lands in the
      // catch and rejects allocate, pick and path.
      NativeSession.getAccessToken(sid)
      when (op) {
        "allocate" -> invoke.resolveObject(DraftSources.INSTANCE.createDraftFile(host, sid).name)
        "pick" -> host.runOnUiThread { pickDraftSource(this, sid, args, invoke) }
        "path" -> {
          val file = DraftSources.INSTANCE.draftFileFor(host, sid, args.getString("handle"))
          require(file.isFile)
          invoke.resolveObject(file.absolutePath)
        }
        else -> invoke.reject("未知草稿操作")
      }
    } catch (_: Exception) {
      invoke.reject("文件副本或会话已失效，请重新选择")
    }
  }

  @Command
  fun nativeSession(invoke: Invoke) {
    val args = invoke.getArgs()
    // revoke is handled inline and only for the current session, and it always resolves, even for
    // other ids.
    if (args.optString("op") == "revoke") {
      val sid = args.optString("sessionId")
      if (NativeSession.isCurrentSession(sid)) {
        NativeSession.revoke(sid)
      }
      invoke.resolve(JSObject())
      return
    }
    if (args.optString("op") == "logout") {
      // Marked revoked at once on the calling thread, before the queued logout runs, so load and
      // saveValue already treat it as revoked.
      NativeSession.markRevoked(args.getString("sessionId"))
    }
    NativeSession.executor.execute { handleNativeSession(invoke, this, args) }
  }

  @Command
  @Synchronized
  fun showMessageNotification(invoke: Invoke) =
    try {
      val args = invoke.getArgs()
      val tag = args.optString("id")
      val conversationId = args.optString("conversationId")
      val sessionId = args.optString("sessionId")
      // A non-numeric or missing sequence becomes null. title and body are used only when they are
      // strings, and the preview is built lazily through the lambda.
      val messageSeq = args.optString("messageSeq").toLongOrNull()
      MessageNotifications.INSTANCE.postMessage(
        host,
        tag,
        conversationId,
        sessionId,
        messageSeq,
      ) {
        NotificationPreview(args.opt("title") as? String, args.opt("body") as? String)
      }
      invoke.resolve()
    } catch (_: Exception) {
      invoke.reject("无法发送系统通知")
    }

  @Command
  fun reconcileMessageNotifications(invoke: Invoke) {
    // The lock covers only the parsing. The UI-thread block runs later, outside it.
    synchronized(this) {
      try {
        val payload = invoke.getArgs()
        val sessionId = payload.optString("sessionId")
        val lastRead = payload.getJSONObject("lastRead")
        val mutedArray = payload.optJSONArray("muted")
        val muted =
          mutedArray?.let { muted ->
            List(muted.length()) { muted.getString(it) }.toSet()
          }
        // Non-numeric lastRead values are dropped. For example, {"a":"12","b":"x"} gives {a=12}.
        val readSeq =
          lastRead
            .keys()
            .asSequence()
            .mapNotNull { key -> lastRead.optString(key).toLongOrNull()?.let { key to it } }
            .toMap()
        val emptied = readIds(payload, "removed")
        val invalid = readIds(payload, "invalid")
        val seenJson = payload.optJSONObject("seen")
        // Unlike lastRead, every seen value must parse as a long, so one bad value rejects the
        // whole call.
        val seen =
          seenJson?.let { json ->
            json.keys()
              .asSequence()
              .map { it to json.getString(it).toLong() }
              .toMap()
          } ?: emptyMap()
        val groups = payload.optJSONObject("groups")
        // Metadata is kept only for groups that are seen and not removed.
        val metadata =
          groups?.let { g ->
            g.keys().asSequence()
              .filter { it in seen && it !in emptied }
              .mapNotNull { metadataOf(g, it) }
              .toMap()
          } ?: emptyMap()
        host.runOnUiThread {
          try {
            // Rechecked on the UI thread because the session may have changed or been revoked
            // since the call arrived.
            check(
              NativeSession.isCurrentSession(sessionId) &&
                !NativeSession.isRevoked(sessionId)
            )
            // The policy is merged only when muted was sent. Requests are lastRead keys starting
            // with "request:", stripped of that prefix and excluding removed ones. The flag tells
            // mergePolicy whether groups were supplied.
            if (muted != null) {
              val requests =
                readSeq.keys
                  .filter { it.startsWith("request:") && it !in emptied }
                  .map { it.removePrefix("request:") }
                  .toSet()
              BackgroundMessages.Companion.mergePolicy(
                MessagePolicy(sessionId, muted, readSeq, seen, requests, metadata),
                groups != null,
              )
            }
            // A notification is cancelled when its conversation is removed or muted, its tag is
            // invalid, or it is already read. With lastRead 12, seq 12 is cancelled and seq 13
            // stays.
            MessageNotifications.INSTANCE.cancelMatching(notifications, sessionId) { tag, conversationId, seq ->
              val read = readSeq[conversationId]
              conversationId in emptied ||
                muted?.contains(conversationId) == true ||
                (tag != null && tag in invalid) ||
                (seq != null && read != null && seq <= read)
            }
            invoke.resolve()
          } catch (_: Exception) {
            invoke.reject("无法同步系统通知状态")
          }
        }
      } catch (_: Exception) {
        invoke.reject("无法同步系统通知状态")
      }
    }
  }

  @Command
  fun setMobileChrome(invoke: Invoke) {
    val args = invoke.getArgs()
    // Both colours are parsed before the UI hop, so an invalid value rejects without changing
    // either bar.
    val status =
      try {
        Color.parseColor(args.getString("status"))
      } catch (_: Exception) {
        invoke.reject("无效的系统栏颜色")
        return
      }
    val navigation =
      try {
        Color.parseColor(args.getString("navigation"))
      } catch (_: Exception) {
        invoke.reject("无效的系统栏颜色")
        return
      }
    host.runOnUiThread {
      val activity = host as MainActivity
      val root = activity.requireViewById<View>(android.R.id.content)
      root.setBackgroundColor(navigation)
      activity.overlayDrawable.color = status
      val window = activity.window
      val controller = WindowInsetsControllerCompat(window, root)
      // Dark icons are used when luminance exceeds 0.179, so white (1.0) gets dark icons and black
      // (0.0) gets light ones.
      controller.isAppearanceLightStatusBars = Color.luminance(status) > 0.179f
      controller.isAppearanceLightNavigationBars = Color.luminance(navigation) > 0.179f
      invoke.resolve()
    }
  }

  @Command
  fun deviceName(invoke: Invoke) {
    // The model name is trimmed and capped at 48 characters. A blank model gives plain "Android".
    val raw = Build.MODEL.trim().take(48)
    invoke.resolveObject(if (raw.isEmpty()) "Android" else "Android ($raw)")
  }

  @Command
  fun notificationAllowed(invoke: Invoke) =
    try {
      invoke.resolveObject(MessageNotifications.canPost(host, notifications))
    } catch (_: Exception) {
      invoke.reject("无法读取系统通知状态")
    }

  @Command
  fun notificationPrivacy(invoke: Invoke) =
    try {
      val args = invoke.getArgs()
      MessageNotifications.INSTANCE.setMode(
        notifications,
        args.getString("sessionId"),
        args.getString("mode"),
      )
      invoke.resolve()
    } catch (_: Exception) {
      invoke.reject("无法更新通知隐私设置")
    }

  @Command
  fun notificationPreference(invoke: Invoke) =
    try {
      // A non-boolean or absent enabled leaves the setting as it is. The reply is "true", "false"
      // or "unset".
      val enabled = invoke.getArgs().opt("enabled") as? Boolean
      enabled?.let { MessageNotifications.INSTANCE.setEnabled(host, notifications, it) }
      invoke.resolveObject((MessageNotifications.loadEnabled(host)?.toString()) ?: "unset")
    } catch (_: Exception) {
      invoke.reject("无法更新通知开关")
    }

  /**
   * Only an OPEN_MESSAGE launch yields a destination. The activity intent is then replaced, so the
   * destination is taken once and later calls get {}. Failures while reading extras are ignored.
   */
  @Command
  fun takeNotificationDestination(invoke: Invoke) =
    host.runOnUiThread {
      val intent = host.intent
      val destination = JSObject()
      if (intent?.action == "${host.packageName}.OPEN_MESSAGE") {
        runCatching {
          destination.put("conversationId", intent.getStringExtra("conversationId"))
          destination.put("sessionId", intent.getStringExtra("sessionId"))
        }
        host.intent = Intent(host, MainActivity::class.java)
      }
      invoke.resolve(destination)
    }

  /**
   * Below API 33 no runtime permission exists, so the current state is reported. A granted
   * permission also reports at once. Otherwise the request uses the activity's single
   * destroyCallback slot.
   */
  @Command
  fun requestNotifications(invoke: Invoke) =
    host.runOnUiThread {
      try {
        MessageNotifications.ensureChannel(notifications)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          notificationAllowed(invoke)
        } else if (
          host.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
          notificationAllowed(invoke)
        } else {
          val activity = host as MainActivity
          // The permission result is ignored; the current notification state is reported instead.
          val onResult: (Boolean) -> Unit = { notificationAllowed(invoke) }
          // A request is already in flight, so this call answers immediately with the current
          // state rather than queueing a second prompt.
          if (activity.destroyCallback != null) {
            onResult(false)
          } else {
            activity.destroyCallback = onResult
            try {
              activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } catch (_: Exception) {
              // The slot is freed again when the launcher cannot start, so later requests are not
              // blocked.
              activity.destroyCallback = null
              onResult(false)
            }
          }
        }
      } catch (_: Exception) {
        invoke.reject("无法请求通知权限")
      }
    }
}
