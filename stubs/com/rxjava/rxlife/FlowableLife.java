package com.rxjava.rxlife;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

/**
 * Stand-in for the RxLife library's FlowableLife: a Flowable whose subscription is disposed of
 * when its lifecycle owner is destroyed (at once if it already is).
 */
public class FlowableLife<T> {

    private final Flowable<T> upstream;
    private final LifecycleOwner owner;

    FlowableLife(Flowable<T> upstream, LifecycleOwner owner) {
        this.upstream = upstream;
        this.owner = owner;
    }

    public Disposable subscribe(Consumer<? super T> onNext) {
        final Lifecycle lifecycle = owner.getLifecycle();
        final Disposable[] holder = new Disposable[1];
        final LifecycleEventObserver observer = new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    lifecycle.removeObserver(this);
                    if (holder[0] != null) {
                        holder[0].dispose();
                    }
                }
            }
        };
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return Disposables.disposed();
        }
        // The lifecycle is watched from the main thread only, so the observer stays until the
        // owner is destroyed, even when the Flowable has ended before.
        lifecycle.addObserver(observer);
        holder[0] = upstream.subscribe(onNext);
        return holder[0];
    }
}
