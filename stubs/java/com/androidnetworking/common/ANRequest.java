// Stand-in for Fast Android Networking's ANRequest and its builders (no served artifact): the
// request runs through OkHttp 3 on OkHttp's own threads, and every listener is called on the main
// thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONObject;

public class ANRequest {
    private static final OkHttpClient client = new OkHttpClient();

    public static class Builder {
        private final String url, dirPath, fileName;
        private MultipartBody.Builder multipart;

        public Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /** Requests are not queued here: each one starts at once. */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder addMultipartFile(String key, File file) {
            if (multipart == null) multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            multipart.addFormDataPart(key, file.getName(),
                    RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), file));
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    private interface Reply {
        /** Reads the body off the main thread and returns what the main thread runs next. */
        Runnable read(ResponseBody body) throws Exception;
    }

    private final Builder builder;
    private UploadProgressListener uploadProgressListener;

    private ANRequest(Builder builder) {
        this.builder = builder;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        enqueue(body -> {
            JSONObject response = new JSONObject(body.string());
            return () -> listener.onResponse(response);
        }, listener::onError);
    }

    public void getAsString(StringRequestListener listener) {
        enqueue(body -> {
            String response = body.string();
            return () -> listener.onResponse(response);
        }, listener::onError);
    }

    /** Saves the body as dirPath/fileName. */
    public void startDownload(DownloadListener listener) {
        enqueue(body -> {
            try (BufferedSink sink = Okio.buffer(Okio.sink(new File(builder.dirPath, builder.fileName)))) {
                sink.writeAll(body.source());
            }
            return listener::onDownloadComplete;
        }, listener::onError);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void enqueue(Reply reply, Consumer<ANError> onError) {
        Call call;
        try {
            Request.Builder request = new Request.Builder().url(builder.url);
            if (builder.multipart != null) request.post(counted(builder.multipart.build()));
            call = client.newCall(request.build());
        } catch (RuntimeException e) {
            post(() -> onError.accept(new ANError(e)));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(() -> onError.accept(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) throw new ANError(response.code(), body.string());
                    post(reply.read(body));
                } catch (ANError e) {
                    post(() -> onError.accept(e));
                } catch (Exception e) {
                    post(() -> onError.accept(new ANError(e)));
                }
            }
        });
    }

    /** The body as sent, telling the upload listener of each chunk written. */
    private RequestBody counted(RequestBody body) {
        if (uploadProgressListener == null) return body;
        UploadProgressListener listener = uploadProgressListener;
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        long done = written += byteCount;
                        post(() -> listener.onProgress(done, total));
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }
}
