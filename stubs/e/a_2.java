// Stand-in: the shrunk name e.a_2 for a runtime-visible annotation whose type R8 renamed and whose
// arguments it stripped (most likely kotlin.Metadata); it has no members.
package e;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface a_2 {
}
