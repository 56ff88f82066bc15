/*
 * Shared base for repositories. It keeps a Context for reading string resources and offers
 * applySchedulers, which subscribes on the io scheduler and delivers results on the Android main
 * thread, so subclass callbacks can update views.
 */
package com.zentalia.amazonmusic_library.common;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class BaseRepository {
    private Context context;

    public BaseRepository(Context context) {
        this.context = context;
    }

    protected <T> Observable<T> applySchedulers(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    protected String getString2(int resId) {
        return context.getResources().getString(resId);
    }
}
