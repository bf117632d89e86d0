/*
 * Stand-in for the native core's TransferDigest functions (JNI in the real app): a Robolectric shadow that computes
 * them in Java. A digest is the SHA-256 of a file's bytes as unpadded base64url, as UploadRecovery.verifyDigest
 * writes it; digest and verify take the file's path, verifyFd an open descriptor (read from its start, left open).
 */
package launcher;

import android.os.ParcelFileDescriptor;

import app.jalvonia.android.dev.TransferDigest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TransferDigest.class)
public class ShadowTransferDigest {
    static String of(InputStream in) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            sha.update(buffer, 0, n);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sha.digest());
    }

    @Implementation
    protected static String digest(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return of(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static boolean verify(String path, String expected) {
        try (InputStream in = new FileInputStream(path)) {
            return of(in).equals(expected);
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean verifyFd(int fd, String expected) {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(fd);
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            FileChannel channel = in.getChannel();
            channel.position(0);
            return of(in).equals(expected);
        } catch (Exception e) {
            return false;
        }
    }
}
