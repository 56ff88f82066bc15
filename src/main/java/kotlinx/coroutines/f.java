/*
 * Each method forwards its arguments unchanged to the matching g overload. Two take a scope,
 * context, CoroutineStart and block and return g's bo; the third takes a context, block and
 * completion argument and returns g's Object.
 */
package kotlinx.coroutines;

public final class f {
    public static final bo a(  ah scope,   kotlin.coroutines.f context,   CoroutineStart start,   kotlin.jvm.a.m<? super ah, ? super kotlin.coroutines.c<? super kotlin.t>, ? extends Object> block) {
        return g.a(scope, context, start, block);
    }

    public static bo a(ah scope, kotlin.coroutines.f context, CoroutineStart start, kotlin.jvm.a.m block, int mask, Object handler) {
        return g.a(scope, context, start, block, mask, handler);
    }

    public static final <T> Object a(kotlin.coroutines.f context,   kotlin.jvm.a.m<? super ah, ? super kotlin.coroutines.c<? super T>, ? extends Object> block,   kotlin.coroutines.c<? super T> $completion) {
        return g.a(context, block, $completion);
    }
}
