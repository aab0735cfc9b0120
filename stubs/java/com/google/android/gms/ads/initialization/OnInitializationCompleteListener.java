// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (no served version has the API
// the app calls).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
