// Adapter: the shrunk name F1.q_2 for kotlin.jvm.functions.Function3 (g = invoke), handing on to it.
// The implementors declare g(Object, Serializable, Serializable), so that is the abstract method.
package F1;

import java.io.Serializable;

public interface q_2 extends kotlin.jvm.functions.Function3 {
    Object g(Object first, Serializable second, Serializable third);

    @Override
    default Object invoke(Object first, Object second, Object third) {
        return g(first, (Serializable) second, (Serializable) third);
    }
}
