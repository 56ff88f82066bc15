package com.jaltalor.platform.player.audio;

import android.os.RemoteException;

import com.jaltalor.platform.player.audio.entity.Playable;

/**
 * Fills in the URL of a playable before it is played (e.g. by asking a service), and answers
 * through the listener.
 */
public interface PlayableLoader {
    void load(Playable playable, LoaderCallbacks.LoaderListener listener) throws RemoteException;
}
