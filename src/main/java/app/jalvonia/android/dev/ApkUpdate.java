/*
 * Checks a downloaded APK before it is installed as an update. It hashes a file to a lowercase hex
 * SHA-256 string and verifies that an archive is a newer build of the running package with the
 * same signers. Each instance is bound to one Activity, whose cache directory holds the
 * apk-update/update.apk location. It also owns a single-thread executor, so tasks submitted to it
 * run one at a time in submission order.
 */
package app.jalvonia.android.dev;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;

public final class ApkUpdate {
    public final Activity activity;
    public final File apkFile;
    public final File cacheDir;
    public final ExecutorService executor;
    public Pair pendingLease;
    public volatile long updateId;

    public ApkUpdate(Activity activity) {
        this.activity = activity;
        this.executor = Executors.newSingleThreadExecutor();
        this.cacheDir = new File(activity.getCacheDir(), "apk-update");
        this.apkFile = new File(this.cacheDir, "update.apk");
    }

    /**
     * Streams the file through the digest in 64 KiB blocks until read returns -1, so memory use
     * does not grow with the APK size; a 32-byte digest yields 64 hex characters.
     */
    public static final String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
        } catch (Throwable th) {
            // On a read failure, the stream and the throwable go to the helper in finally before
            // the original exception propagates; the success path closes the stream explicitly
            // below.
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(fileInputStream, th);
            }
        }
        fileInputStream.close();
        byte[] digest = messageDigest.digest();
        G1.i.d("digest(...)", digest);
        // Hex-encode the digest, two lowercase digits per byte
        StringBuilder builder = new StringBuilder();
        builder.append((CharSequence) "");
        int count = 0;
        for (int index = 0; index < digest.length; index++) {
            byte value = digest[index];
            if (++count > 1) {
                builder.append((CharSequence) "");
            }
            Byte boxed = value;
            // Each byte contributes exactly two characters, so the string length is always twice
            // the digest length.
            builder.append((CharSequence) ApkUpdate$download$1$digest$2.INSTANCE.f(boxed));
        }
        builder.append((CharSequence) "");
        String hex = builder.toString();
        G1.i.d("toString(...)", hex);
        return hex;
    }

    /**
     * Returns normally only when every check passes. Any mismatch or missing value throws
     * IllegalStateException, and getPackageInfo throws NameNotFoundException if the running
     * package cannot be found.
     */
    public final void verifyApk(File file, String versionName) throws PackageManager.NameNotFoundException {
        Context context = this.activity;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 134217728);
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 134217728);
        if (packageArchiveInfo == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The archive must pass the package-name and expected-versionName checks and carry a
        // strictly larger long version code. With 42 installed, the archive needs at least 43, so
        // reinstalling the same build fails.
        if (!G1.i.a(packageArchiveInfo.packageName, context.getPackageName()) || !G1.i.a(packageArchiveInfo.versionName, versionName) || packageArchiveInfo.getLongVersionCode() <= packageInfo.getLongVersionCode()) {
            throw new IllegalStateException("Check failed.");
        }
        SigningInfo signingInfo = packageInfo.signingInfo;
        if (signingInfo == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Signature[] apkContentsSigners = signingInfo.getApkContentsSigners();
        G1.i.d("getApkContentsSigners(...)", apkContentsSigners);
        Collection installedSigners = ArraysKt.toSet(apkContentsSigners);
        // An empty installed signer set falls through to the failure; otherwise the archive's
        // content signers, converted the same way, must equal the installed ones exactly.
        if (!installedSigners.isEmpty()) {
            SigningInfo archiveSigningInfo = packageArchiveInfo.signingInfo;
            if (archiveSigningInfo == null) {
                throw new IllegalStateException("Required value was null.");
            }
            Signature[] archiveSigners = archiveSigningInfo.getApkContentsSigners();
            G1.i.d("getApkContentsSigners(...)", archiveSigners);
            if (installedSigners.equals(ArraysKt.toSet(archiveSigners))) {
                return;
            }
        }
        throw new IllegalStateException("Check failed.");
    }
}
