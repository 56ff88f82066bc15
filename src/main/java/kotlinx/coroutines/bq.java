/*
 * Each static method passes its arguments unchanged to the br overload of the same shape and
 * returns its result, so all behaviour lives in br.
 */
package kotlinx.coroutines;

import java.util.concurrent.CancellationException;

public final class bq {
    public static final ax a(  bo parent, ax child) {
        return br.a(parent, child);
    }

    public static final void a(bo job) {
        br.a(job);
    }

    public static final void a(kotlin.coroutines.f context, CancellationException cause) {
        br.a(context, cause);
    }

    public static void a(kotlin.coroutines.f context, CancellationException cause, int mask, Object handler) {
        br.a(context, cause, mask, handler);
    }
}
