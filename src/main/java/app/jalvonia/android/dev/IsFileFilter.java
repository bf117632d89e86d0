/*
 * Walk filter for totalSize that keeps only regular files, so directories add nothing to the byte
 * total.
 */
package app.jalvonia.android.dev;

import java.io.File;

import kotlin.jvm.internal.Lambda;

final class IsFileFilter extends Lambda implements F1.l_2 {
    public static final IsFileFilter INSTANCE = new IsFileFilter(1);

    public IsFileFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object f(Object obj) {
        File file = (File) obj;
        G1.i.e("it", file);
        return Boolean.valueOf(file.isFile());
    }
}
