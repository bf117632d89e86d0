// Adapter: the shrunk name s1.g_2 for kotlin.Unit. kotlin.Unit is a final object, and the code stores
// s1.g_2.a in maps whose overrides check `instanceof s1.g_2`, so this is Unit's one value under that name.
package s1;

public final class g_2 {
    public static final g_2 a = new g_2();

    private g_2() {}

    @Override
    public String toString() { return kotlin.Unit.INSTANCE.toString(); }
}
