// Stand-in for Google Mobile Ads' AdRequest (no served version has the API the app calls): a
// request without targeting.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
