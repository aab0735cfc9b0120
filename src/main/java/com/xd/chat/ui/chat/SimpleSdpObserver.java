package com.xd.chat.ui.chat;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * An SdpObserver that does nothing on success and logs failures; calling.java overrides
 * onCreateSuccess where it needs the created description.
 */
public class SimpleSdpObserver implements SdpObserver {

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String s) {
        Log.e("SimpleSdpObserver", "onCreateFailure: " + s);
    }

    @Override
    public void onSetFailure(String s) {
        Log.e("SimpleSdpObserver", "onSetFailure: " + s);
    }
}
