// Adapter: the shrunk name f2.k_2 for okio.ByteString, handing on to the real ByteString it holds
// (a WebSocketListener wraps the frame it receives with new f2.k_2(bytes)). c() = size(),
// j() = toByteArray().
package f2;

public final class k_2 {
    public final okio.ByteString real;

    public k_2(okio.ByteString real) {
        this.real = real;
    }

    public int c() {
        return real.size();
    }

    public byte[] j() {
        return real.toByteArray();
    }
}
