/*
 * Downloads an APK over HTTPS into a staging file in the cache directory, checks its length and
 * SHA-256 against the expected values, runs verifyApk on it and renames it over apkFile; the
 * download is skipped when apkFile already matches. Progress goes to updater.updateId and the
 * result to updater.pendingLease, and both are cleared first so a failed run leaves neither set.
 * Every failure ends in invoke.c and success in invoke.d.
 */
package app.jalvonia.android.dev

import android.os.SystemClock
import app.tauri.plugin.Invoke
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection

class ApkDownloadTask(
    private val updater: ApkUpdate,
    private val url: String?,
    private val size: Long,
    private val expectedSha256: String,
    private val version: String?,
    private val invoke: Invoke,
) : Runnable {
    override fun run() {
        val staging = File(updater.cacheDir, "pending.apk")
        try {
            // Cleared before any check, so a failure leaves no lease from an earlier run.
            updater.pendingLease = null
            updater.updateId = 0L
            val parsed = URL(url)
            require(parsed.protocol == "https" && parsed.userInfo == null)

            val host = parsed.host
            require(host.isNotEmpty())
            // Size must be 1 to 268,435,456 bytes, and the hash must be exactly 64 lowercase hex
            // digits, so an uppercase hash fails.
            require(size in 1L..0x10000000L)
            require(Pattern.compile("[0-9a-f]{64}").matcher(expectedSha256).matches())
            check(updater.cacheDir.isDirectory || updater.cacheDir.mkdirs())
            // Download only when no matching copy is already in place.
            if (!updater.apkFile.isFile || updater.apkFile.length() != size ||
                ApkUpdate.sha256Hex(updater.apkFile) != expectedSha256
            ) {
                val connection = parsed.openConnection() as HttpsURLConnection
                // A redirect returns a 3xx code, which then fails the HTTP_OK check below.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                try {
                    check(connection.responseCode == HttpURLConnection.HTTP_OK)
                    connection.inputStream.use { input ->
                        FileOutputStream(staging).use { output ->
                            val data = ByteArray(64 * 1024)
                            var total = 0L
                            val deadline = SystemClock.elapsedRealtime() + 600_000L
                            while (true) {
                                val n = input.read(data)
                                if (n < 0) break
                                total += n
                                // Checked before writing, so the staging file never grows past
                                // size; the deadline limits the whole transfer to ten minutes, not
                                // each read.
                                check(total <= size)
                                check(SystemClock.elapsedRealtime() < deadline)
                                output.write(data, 0, n)
                                // Bytes written so far, for example 65536 after the first full
                                // buffer.
                                updater.updateId = total
                            }
                            check(total == size)
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                check(ApkUpdate.sha256Hex(staging) == expectedSha256)
                // A null version throws here, and the catch handles it like any other failure.
                updater.verifyApk(staging, version!!)
                check(staging.renameTo(updater.apkFile))
            }
            // Runs on the skipped-download path too, so an existing apkFile is checked as well.
            updater.verifyApk(updater.apkFile, version!!)
            updater.pendingLease = Pair(version, size)
            updater.updateId = size
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject("APK 下载或校验失败，请确认网络、包名、签名及版本")
        } finally {
            // After a successful rename there is no staging file left to delete; otherwise this
            // removes partial data.
            staging.delete()
        }
    }
}
