/*
 * Passes each broadcast it receives to the listener given at construction; with a null listener,
 * broadcasts are ignored.
 */
package com.daldavel.module.hiveiap.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Google Play's PURCHASES_UPDATED broadcast and hands it to its listener.
 */
public class PlayStoreBroadcastReceiver extends BroadcastReceiver {
    private final GooglePlayBroadcastListener mListener;

    public interface GooglePlayBroadcastListener {
        void receivedBroadcast(Context context, Intent intent);
    }

    public PlayStoreBroadcastReceiver(GooglePlayBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed, and its broadcasts are dropped.
        if (mListener != null) {
            mListener.receivedBroadcast(context, intent);
        }
    }
}
