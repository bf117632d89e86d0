/*
 * Stand-in for the device's memory-mapped reading of an APK's signed sections (android.util.apk's
 * MemoryMappedFileDataSource maps pages with Os.mmap, which does nothing under Robolectric): a shadow that reads the
 * same range of the open file with the JDK and feeds it to the signature check's digester, applied by the start and
 * the tests.
 */
package launcher;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {
    @RealObject Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        // The descriptor stays open: it belongs to the verifier's RandomAccessFile.
        FileChannel file = new FileInputStream(fd).getChannel();
        ByteBuffer range = ByteBuffer.allocate(size);
        while (range.hasRemaining()) {
            if (file.read(range, start + range.position()) < 0) {
                throw new EOFException();
            }
        }
        range.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, range));
    }
}
