// Stand-in for Google Mobile Ads' InitializationStatus (no served version has the API the app
// calls).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
