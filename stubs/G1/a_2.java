// Adapter: the shrunk name G1.a_2 for kotlin.jvm.internal.AdaptedFunctionReference (the bound reference
// future::complete used as a one-argument function), handing on to it; i is its receiver.
package G1;

import java.util.concurrent.CompletableFuture;

public abstract class a_2 extends kotlin.jvm.internal.AdaptedFunctionReference {
    protected final CompletableFuture i;

    public a_2(CompletableFuture receiver) {
        super(1, receiver, CompletableFuture.class, "complete", "complete(Ljava/lang/Object;)Z", 0);
        this.i = receiver;
    }
}
