// Stand-in for Google Mobile Ads' LoadAdError (no served version has the API the app calls).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
