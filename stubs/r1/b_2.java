// Adapter: the shrunk name r1.b_2 for com.google.protobuf.CodedInputStream over a byte array,
// handing on to it: b(bytes) = newInstance, h() = readTag, e() = readInt32, d() = readByteArray,
// g() = readString, i(tag) = skipField, f() = readRawVarint64. The decoding loops compare the
// fields d_2 (position) and b (limit) to see whether bytes remain, so d_2 is refreshed from
// getTotalBytesRead() after every read. Read errors (InvalidProtocolBufferException) are thrown
// unchanged, undeclared, as the Kotlin-compiled callers expect.
package r1;

import com.google.protobuf.CodedInputStream;
import java.io.IOException;

public final class b_2 {
    private interface Read<T> {
        T run() throws IOException;
    }

    private final CodedInputStream in;
    public int d_2;
    public final int b;

    private b_2(byte[] data) {
        this.in = CodedInputStream.newInstance(data);
        this.b = data.length;
    }

    public static b_2 b(byte[] data) {
        return new b_2(data);
    }

    public int h() {
        return read(in::readTag);
    }

    public int e() {
        return read(in::readInt32);
    }

    public byte[] d() {
        return read(in::readByteArray);
    }

    public String g() {
        return read(in::readString);
    }

    public boolean i(int tag) {
        return read(() -> in.skipField(tag));
    }

    public long f() {
        return read(in::readRawVarint64);
    }

    private <T> T read(Read<T> read) {
        try {
            return read.run();
        } catch (IOException e) {
            throw b_2.<RuntimeException>rethrow(e);
        } finally {
            d_2 = in.getTotalBytesRead();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
