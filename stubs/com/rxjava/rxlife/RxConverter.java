package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.Flowable;
import io.reactivex.FlowableConverter;

/**
 * Stand-in for the RxLife library's RxConverter: turns a Flowable into a {@link FlowableLife}
 * bound to a lifecycle owner.
 */
public class RxConverter<T> implements FlowableConverter<T, FlowableLife<T>> {

    private final LifecycleOwner owner;

    RxConverter(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public FlowableLife<T> apply(Flowable<T> upstream) {
        return new FlowableLife<T>(upstream, owner);
    }
}
