package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

/**
 * Stand-in for the RxLife library's RxLife: ties a subscription to the lifecycle of a page, so
 * that it is disposed of when the page is destroyed. Use as {@code flowable.as(RxLife.as(this))}.
 */
public final class RxLife {

    private RxLife() {
    }

    public static <T> RxConverter<T> as(LifecycleOwner owner) {
        return new RxConverter<T>(owner);
    }
}
