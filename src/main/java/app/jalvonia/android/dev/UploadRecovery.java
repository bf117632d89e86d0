/*
 * Copies a user-chosen content URI into a draft file and accepts it only when its size and digest
 * match the stored values. restoreUpload enforces the expected byte count while copying, checks
 * the copy with TransferDigest, hands it to the callback and then deletes it. verifyDigest
 * computes a digest for an in-memory byte array. checkLegacyTask validates an older stored task
 * and always ends by throwing.
 */
package app.jalvonia.android.dev;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.io.CloseableKt;

public final class UploadRecovery {
    public static void restoreUpload(final MainActivity host, final String entryId, final Uri uri,
            final long size, final String digest, final F1.l_2 callback) throws
            NativeSession.Rejected, IOException, JSONException {
        G1.i.e("host", host);
        G1.i.e("uri", uri);
        // Only content URIs are accepted, and URIs served by this app's own fileprovider are
        // rejected.
        if (!G1.i.a(uri.getScheme(), "content") ||
                G1.i.a(uri.getAuthority(), host.getPackageName() + ".fileprovider")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        final File file = DraftSources.INSTANCE.createDraftFile(host, entryId);
        try {
            InputStream input = host.getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new IllegalStateException("Required value was null.");
            }
            try {
                FileOutputStream output = new FileOutputStream(file);
                try {
                    // Reads in 128 KiB chunks. The running total is checked after every read, so
                    // an oversized source fails as soon as it passes size instead of being copied
                    // in full.
                    byte[] buffer = new byte[131072];
                    long total = 0L;
                    while (true) {
                        // Called before every read, including the final one that reaches end of
                        // stream.
                        NativeSession.getAccessToken(entryId);
                        int bytesRead = input.read(buffer);
                        if (bytesRead < 0) {
                            break;
                        }
                        total += bytesRead;
                        if (total > size) {
                            throw new IllegalArgumentException("文件大小不同，请选择原文件");
                        }
                        output.write(buffer, 0, bytesRead);
                    }
                    // A short source is caught after the loop; for example, size 1000 with only
                    // 900 bytes read fails here.
                    if (total != size) {
                        throw new IllegalArgumentException("文件大小不同，请选择原文件");
                    }
                    // Flushes the copy to storage before the digest check reads it back by path.
                    output.getFD().sync();
                } catch (Throwable writeError) {
                    try {
                        throw writeError;
                    } catch (Throwable rethrown) {
                        CloseableKt.closeFinally(output, writeError);
                        throw rethrown;
                    }
                }
                output.close();
            } catch (Throwable copyError) {
                try {
                    throw copyError;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(input, copyError);
                    throw rethrown;
                }
            }
            input.close();
            String path = file.getPath();
            G1.i.d("getPath(...)", path);
            if (!TransferDigest.verify(path, digest)) {
                throw new IllegalArgumentException("文件内容不同，原任务未更改。请选择原文件");
            }
            ((Jobs$reselect$1$1$1$1) callback).f(file);
        } catch (Throwable failure) {
            // Any failure, including a size or digest mismatch, removes the partial draft before
            // the error is rethrown.
            file.delete();
            throw failure;
        }
        // The draft is also removed after the callback returns, so the callback must finish with
        // the file before it returns.
        file.delete();
    }
    public static boolean verifyDigest(byte[] bytes, String expectedDigest) throws
            NoSuchAlgorithmException {
        // The SHA-256 hash is encoded as unpadded base64url, 43 characters for its 32 bytes, and
        // that string is compared with expectedDigest.
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        String encodedDigest = Base64.getUrlEncoder().withoutPadding().encodeToString(
                digester.digest(bytes));
        return G1.i.a(encodedDigest, expectedDigest);
    }
    /**
     * Never returns normally. An unusable task ends in IllegalArgumentException, and a usable one
     * ends in NeedsSource carrying localId and the init filename.
     */
    public static void checkLegacyTask(JSONObject record) throws NeedsSource, JSONException {
        CharSequence value = record.optString("digest");
        // optString yields an empty string for a missing key, so an absent digest falls back to
        // sourceDigest.
        CharSequence legacyDigest = value.length() == 0 ? record.optString("sourceDigest") : value;
        G1.i.d("ifEmpty(...)", legacyDigest);
        if (!(legacyDigest.length() > 0)) {
            throw new IllegalArgumentException("旧任务没有原文件摘要，请取消任务后重新发送");
        }
        // Records that have a digest key also need init.fileKey and a hashes entry.
        if (record.has("digest") && (!record.getJSONObject("init").has("fileKey") ||
                !record.has("hashes"))) {
            throw new IllegalArgumentException("旧任务缺少恢复信息，请取消任务后重新发送");
        }
        String localId = record.getString("localId");
        G1.i.d("getString(...)", localId);
        TransferProtocol.Companion.requireValidId(localId);
        String filename = record.getJSONObject("init").getString("filename");
        G1.i.d("getString(...)", filename);
        throw new NeedsSource(localId, filename);
    }
}
