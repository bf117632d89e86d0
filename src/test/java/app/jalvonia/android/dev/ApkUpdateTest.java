/*
 * Tests the app-update commands: downloadApk fetches an archive described by url, size, sha256 and
 * version and checks it, apkProgress reports the bytes held, and openApk hands the checked file to
 * the system installer. The reference archive is read once from test resources, and update()
 * derives matching metadata from its bytes, so a test can spoil one field to make a check fail.
 * The "installs" device message switches the install permission, and installed() exposes the
 * package manager's record of the running app so tests can change its version or signer. Jobs.runs
 * stands for running attachment transfers.
 */
package app.jalvonia.android.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import launcher.Host;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest extends ServerTest {
    /**
     * The same reply covers every failed download check, whether scheme, hash, size, version or
     * signer.
     */
    static final String REFUSED = "REJECT APK 下载或校验失败，请确认网络、包名、签名及版本";
    static final String DOWNLOAD_AGAIN = "REJECT 请重新下载并校验安装包";
    static final String BUSY = "REJECT 附件传输尚未结束，请完成或取消后更新";
    /** The update the server serves: the app at version 2, signed as the running app. */
    static byte[] apk;

    /**
     * Runs once for the class; every test reuses these bytes.
     */
    @BeforeClass
    public static void readUpdate() throws Exception {
        try (InputStream in = server.StandInServer.class.getResourceAsStream("apk/update.apk")) {
            apk = in.readAllBytes();
        }
    }

    /**
     * Returns a fresh object on each call, so a put that spoils one field never leaks into the
     * next call; the digest is lowercase hex of the archive's SHA-256.
     */
    static JSONObject update() throws Exception {
        return new JSONObject().put("url", "https://gateway.example/apk/update.apk").put("size", apk.length)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk))).put("version", "2.0");
    }

    /**
     * Returns the package manager's mutable record, so version or signer changes made here are
     * seen by later checks.
     */
    static PackageInfo installed(Host host) {
        return shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName());
    }

    @Test
    public void downloadedUpdateOpensTheSystemInstallerOnceInstallsAreAllowed() throws Exception {
        Host host = Host.start();
        // Installs start disallowed so that the first openApk takes the settings path.
        host.handle("{\"device\":\"installs\",\"allow\":false}");
        assertEquals("RESOLVE null", call(host, "requireIdleTransfers", new JSONObject()));
        assertEquals("RESOLVE null", call(host, "downloadApk", update()));
        // After a finished download the progress equals the archive's full length.
        assertEquals("RESOLVE " + apk.length, call(host, "apkProgress", new JSONObject()));
        // A copy in place that matches is verified again, not fetched again.
        int fetched = server.web.getRequestCount();
        assertEquals("RESOLVE null", call(host, "downloadApk", update()));
        // An unchanged request count shows the second call reused the existing file.
        assertEquals(fetched, server.web.getRequestCount());
        // Without the install permission the app opens its settings page and asks for a retry.
        assertEquals("REJECT 请允许此应用安装未知来源应用，然后返回重试", call(host, "openApk", new JSONObject()));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(host.activity).getNextStartedActivity().getAction());
        host.handle("{\"device\":\"installs\",\"allow\":true}");
        assertEquals("RESOLVE null", call(host, "openApk", new JSONObject()));
        Intent installer = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("content://app.jalvonia.android.dev.fileprovider/apk_update/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The read grant lets the installer open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream in = host.activity.getContentResolver().openInputStream(installer.getData())) {
            // Reading through the content resolver yields exactly the served bytes.
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void downloadRejectsHttpAWrongHashOrSizeAndAnUpdateNotNewerOrOtherwiseSigned() throws Exception {
        Host host = Host.start();
        // Plain http is refused even with every other field correct.
        assertEquals(REFUSED, call(host, "downloadApk", update().put("url", "http://gateway.example/apk/update.apk")));
        assertEquals(REFUSED, call(host, "downloadApk", update().put("sha256", "0".repeat(64))));
        assertEquals(REFUSED, call(host, "downloadApk", update().put("size", apk.length + 1)));
        // The size must match exactly, with an error of one byte refused either way.
        assertEquals(REFUSED, call(host, "downloadApk", update().put("size", apk.length - 1)));
        // The same archive against a running app already at version 2, then against one signed by another key.
        installed(host).setLongVersionCode(2);
        assertEquals(REFUSED, call(host, "downloadApk", update()));
        // Restores the version so that only the signer differs in the next call.
        installed(host).setLongVersionCode(1);
        SigningInfo signers = installed(host).signingInfo;
        installed(host).signingInfo = new SigningInfo(3, List.of(new Signature("30820100")), null, null);
        assertEquals(REFUSED, call(host, "downloadApk", update()));
        // Nothing unverified stays: no lease, no file.
        assertEquals(DOWNLOAD_AGAIN, call(host, "openApk", new JSONObject()));
        // list() must not be null, so the directory stays but holds nothing.
        assertEquals(0, new File(host.activity.getCacheDir(), "apk-update").list().length);
        installed(host).signingInfo = signers;
        // With the signer restored the same metadata passes, so each refusal came from the one
        // changed field.
        assertEquals("RESOLVE null", call(host, "downloadApk", update()));
    }

    @Test
    public void openApkRejectsAFileChangedSinceItsDownload() throws Exception {
        Host host = Host.start();
        host.handle("{\"device\":\"installs\",\"allow\":true}");
        assertEquals("RESOLVE null", call(host, "downloadApk", update()));
        // Appends one byte to the downloaded file so it no longer matches its recorded size and
        // hash.
        try (FileOutputStream out = new FileOutputStream(new File(host.activity.getCacheDir(), "apk-update/update.apk"), true)) {
            out.write(0);
        }
        assertEquals(DOWNLOAD_AGAIN, call(host, "openApk", new JSONObject()));
    }

    @Test
    public void openApkAndRequireIdleTransfersRefuseWhileATransferRuns() throws Exception {
        Host host = Host.start();
        // A placeholder entry makes a transfer look in progress.
        Jobs.runs.put("job-running", new Object());
        try {
            assertEquals(BUSY, call(host, "requireIdleTransfers", new JSONObject()));
            assertEquals(BUSY, call(host, "openApk", new JSONObject()));
        } finally {
            // Runs is static, so the entry is removed even when an assertion fails.
            Jobs.runs.remove("job-running");
        }
    }
}
