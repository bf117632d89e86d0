// Adapter: the shrunk name l1.e_2 for okio.ByteString's companion, handing on to it:
// q(bytes) = ByteString.of(bytes), as the f2.k_2 adapter.
package l1;

public final class e_2 {
    public static f2.k_2 q(byte[] data) {
        return new f2.k_2(okio.ByteString.of(data));
    }
}
