/*
 * Static helpers over flows of type a. Each method passes its arguments unchanged to one method of
 * f, g, h, r, l, e or i and returns that result. Most take a completion argument last and return
 * Object, which keeps the suspending call shape. The two that take a scope return a channel of
 * type u instead.
 */
package kotlinx.coroutines.flow;

import java.util.Collection;

import kotlin.t;

import kotlinx.coroutines.ah;
import kotlinx.coroutines.channels.u;

public final class c {
    public static final Object a(  a<?> flow,   kotlin.coroutines.c<? super t> $completion) {
        return f.a(flow, $completion);
    }

    public static final <T> Object b(a<? extends T> flow,   kotlin.coroutines.c<? super Integer> $completion) {
        return h.a(flow, $completion);
    }

    /**
     * The bound T extends S ties the element type to the operation's result type, so unlike the
     * next overload no initial value is passed.
     */
    public static final <S, T extends S> Object a(a<? extends T> flow,   kotlin.jvm.a.q<? super S, ? super T, ? super kotlin.coroutines.c<? super S>, ? extends Object> operation,   kotlin.coroutines.c<? super S> $completion) {
        return r.a(flow, operation, $completion);
    }

    public static final <T, R> Object a(a<? extends T> flow, R initial,   kotlin.jvm.a.q<? super R, ? super T, ? super kotlin.coroutines.c<? super R>, ? extends Object> operation,   kotlin.coroutines.c<? super R> $completion) {
        return r.a(flow, initial, operation, $completion);
    }

    public static final <T, C extends Collection<? super T>> Object a(  a<? extends T> flow,   C destination,   kotlin.coroutines.c<? super C> $completion) {
        return g.a(flow, destination, $completion);
    }

    /**
     * Goes to h.a like b(flow) but adds a predicate, while b with a predicate goes to r.a instead.
     */
    public static final <T> Object a(a<? extends T> flow,   kotlin.jvm.a.m<? super T, ? super kotlin.coroutines.c<? super Boolean>, ? extends Object> predicate,   kotlin.coroutines.c<? super Integer> $completion) {
        return h.a(flow, predicate, $completion);
    }

    public static final <T> Object b(a<? extends T> flow,   kotlin.jvm.a.m<? super T, ? super kotlin.coroutines.c<? super Boolean>, ? extends Object> predicate,   kotlin.coroutines.c<? super T> $completion) {
        return r.a(flow, predicate, $completion);
    }

    /**
     * c, d and e map to r.c, r.a and r.b in that order, so these letters do not line up with those
     * in r.
     */
    public static final <T> Object c(a<? extends T> flow,   kotlin.coroutines.c<? super T> $completion) {
        return r.c(flow, $completion);
    }

    public static final <T> Object d(a<? extends T> flow,   kotlin.coroutines.c<? super T> $completion) {
        return r.a(flow, $completion);
    }

    public static final <T> Object e(a<? extends T> flow,   kotlin.coroutines.c<? super T> $completion) {
        return r.b(flow, $completion);
    }

    public static final <T> Object a(a<? extends T> flow,   b<? super T> downstream,   kotlin.coroutines.c<? super Throwable> $completion) {
        return l.a(flow, downstream, $completion);
    }

    public static final <T> Object a(  b<? super T> collector,   u<? extends T> channel,   kotlin.coroutines.c<? super t> $completion) {
        return e.a(collector, channel, $completion);
    }

    public static final u<t> a(  ah scope, long delayMillis, long initialDelayMillis) {
        return i.a(scope, delayMillis, initialDelayMillis);
    }

    /**
     * The mask and handler arguments pass through to i untouched, and the raw u return drops the
     * type argument of the overload above.
     */
    public static u a(ah scope, long delayMillis, long initialDelayMillis, int mask, Object handler) {
        return i.a(scope, delayMillis, initialDelayMillis, mask, handler);
    }
}
