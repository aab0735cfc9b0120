// Stand-in for Fast Android Networking's AndroidNetworking (no served artifact): get, download and
// upload, each handing back the builder that the app chains.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(url, null, null);
    }

    public static ANRequest.Builder download(String url, String dirPath, String fileName) {
        return new ANRequest.Builder(url, dirPath, fileName);
    }

    /** A POST of the multipart parts added to the builder. */
    public static ANRequest.Builder upload(String url) {
        return new ANRequest.Builder(url, null, null);
    }
}
