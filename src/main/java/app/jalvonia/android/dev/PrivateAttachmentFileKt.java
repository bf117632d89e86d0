/*
 * Places an attachment at a second path, preferring a hard link so that no bytes are copied. When
 * linking fails with certain errors, it copies the bytes instead and checks the copy against the
 * expected length.
 */
package app.jalvonia.android.dev;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

public final class PrivateAttachmentFileKt {
    /**
     * length is only checked on the copy path; when the link succeeds, the method returns at once.
     */
    public static final void linkOrCopyAttachment(File file, File file2, long length) throws ErrnoException, IOException {
        try {
            Os.link(file.getAbsolutePath(), file2.getAbsolutePath());
            return;
        } catch (ErrnoException e) {
            // Hard linking is not possible here; fall back to a verified byte copy.
            if (!CollectionsKt.listOf(new Integer[]{Integer.valueOf(OsConstants.EXDEV), Integer.valueOf(OsConstants.EOPNOTSUPP), Integer.valueOf(OsConstants.EPERM), Integer.valueOf(OsConstants.EACCES), Integer.valueOf(OsConstants.EMLINK)}).contains(Integer.valueOf(e.errno))) {
                throw e;
            }
            // createNewFile returns false when the target already exists, so an existing file is
            // never overwritten.
            if (!file2.createNewFile()) {
                throw new IOException("附件暂存位置已被占用");
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file2);
                try {
                    // The returned count must equal length exactly, or the copy throws as
                    // incomplete.
                    if (ByteStreamsKt.copyTo(fileInputStream, fileOutputStream, 131072) != length) {
                        throw new IOException("附件副本不完整");
                    }
                    // The sync pushes the copied bytes to storage before the stream is closed and
                    // the method returns.
                    fileOutputStream.getFD().sync();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileOutputStream, th);
                    throw th;
                }
                fileOutputStream.close();
            } catch (Throwable th2) {
                CloseableKt.closeFinally(fileInputStream, th2);
                throw th2;
            }
            fileInputStream.close();
        }
    }
}
