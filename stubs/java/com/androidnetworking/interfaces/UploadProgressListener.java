// Stand-in for Fast Android Networking's UploadProgressListener (no served artifact).
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
