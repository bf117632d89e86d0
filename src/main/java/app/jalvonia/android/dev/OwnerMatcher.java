/*
 * Predicate that clear uses to drop every lease of one owner, comparing the key's i_2 component
 * with the stored owner.
 */
package app.jalvonia.android.dev;

import kotlin.Pair;
import kotlin.jvm.internal.Lambda;

final class OwnerMatcher extends Lambda implements F1.l_2 {

    public final String owner;

    public OwnerMatcher(String owner) {
        super(1);
        this.owner = owner;
    }

    @Override
    public final Object f(Object obj) {
        Pair key = (Pair) obj;
        G1.i.e("it", key);
        return Boolean.valueOf(G1.i.a(key.getFirst(), this.owner));
    }
}
