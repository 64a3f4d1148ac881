/*
 * Builds outgoing requests. uploadImage re-encodes an image as JPEG at quality 70, posts it as
 * multipart field "file" through OkHttp, and returns the reply as the library's HttpResponse.
 * getHttpClientForImageUpload configures an MHttpClient with timeouts, device headers and a
 * multipart content type. Builder turns a method, URL and optional body into the library's
 * HttpRequest classes. The OkHttp upload uses its own client, so the headers set in
 * getHttpClientForImageUpload don't reach it.
 */
package ru.nornenix.warehouse.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.turbomanage.httpclient.HttpDelete;
import com.turbomanage.httpclient.HttpGet;
import com.turbomanage.httpclient.HttpPost;
import com.turbomanage.httpclient.HttpPut;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.GeneralUtils;

public class RequestHelper {

    private static final String LOG_TAG = RequestHelper.class.getSimpleName();
    private static final String HEADER_CONTENT_TYPE_MULTIPART = "multipart/form-data; boundary=" + "--------";
    private static final String BOUNDARY = "--------";

    /**
     * Загрузки изображения на сервер
     */
    public static HttpResponse uploadImage(Context context, Uri imageUri, String url)
            throws Exception {
        // A fresh client carries no User-agent or app-key headers.
        OkHttpClient client = new OkHttpClient();
        Bitmap bitmap = null;

        try {
            bitmap = GetImageThumbnail.getThumbnail(imageUri, context);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 70 trades detail for a smaller upload than the 90 used when saving.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
            byte[] bitmapData = byteArrayOutputStream.toByteArray();

            // The name resolved from the URI becomes the filename of the multipart part.
            String fileName = ImageFilePath.getFilename(context, imageUri);

            RequestBody progressRequestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, RequestBody.create(bitmapData,
                            MediaType.parse("image/jpeg"))).build();

            Request request = new Request.Builder()
                    .url(url) // Установка URL из параметра
                    .post(progressRequestBody)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // A non-2xx reply becomes an IOException, which the handler below turns into a
                // toast and a rethrown Exception.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                String respBody = response.body().string();
                int respCode = response.code();

                DLog.d(LOG_TAG, "Request URL: " + request.url().url());
                // Логируем ответ
                DLog.d(LOG_TAG, "Response: " + response);
                DLog.e(LOG_TAG, "respBody: " + respBody + "\n" + "respCode: " + respCode + "\n");

                // This connection is never opened. It only carries OkHttp's status and headers and
                // the already-read body into HttpResponse.
                URL connectionUrl = new URL(url);
                HttpURLConnection connection = new MHttpClient.OkHttpConnection(connectionUrl, response);
                // These setters only change fields on the unopened stub, so no request is made.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + progressRequestBody.contentType().subtype());

                // The body string has already been read, so closing the Response at the end of the
                // try does not affect the returned data. getBytes uses the default charset.
                return new HttpResponse(connection, respBody.getBytes());
            }

        } catch (IOException e) {
            e.printStackTrace();
            GeneralUtils.showExceptionToast(context, "createUploadImageRequest, " + e.getLocalizedMessage());
            // The original IOException, including timeouts, stays attached as the cause.
            throw new Exception("Error during image upload: " + e.getMessage(), e);
        }finally {
            if (bitmap != null) {
                // The bitmap is only needed until its JPEG bytes exist, so it is freed on every
                // exit.
                bitmap.recycle();
            }
        }
    }

    private static Builder uploadPhotos(byte[] img, String path) {
        return new Builder(Builder.Method.POST, path, img);
    }


    /**
     * Passing a null token means no X-Api-Token header. Both timeouts are 30000 ms, i.e. 30
     * seconds.
     */
    public static MHttpClient getHttpClientForImageUpload(Context context){
        MHttpClient http = new MHttpClient(RequestHelper.buildWiwebUserAgent(), null);
        http.setConnectionTimeout(30000);
        http.setReadTimeout(30000);

        // ANDROID_ID is a per-device identifier, sent as "android." followed by its value.
        @SuppressLint("HardwareIds") String andrId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        http.addHeader("X-App-Key", "android." + andrId);
        http.addHeader("Content-Type", HEADER_CONTENT_TYPE_MULTIPART);
        return http;
    }

    /**
     * The result looks like wh/122-1.2.2(<manufacturer>,<model>;android-<release>), with the app
     * version fixed in the string.
     */
    private static String buildWiwebUserAgent() {
        return "wh/" + "122-" + "1.2.2" + "(" + Build.MANUFACTURER + "," + Build.MODEL + ";android-" + Build.VERSION.RELEASE + ")";

    }


    public static class Builder {
        enum Method {POST, GET, PUT, DELETE}

        private final Method method;
        /**
         * params starts empty, and build passes it unchanged to every request type.
         */
        private ParameterMap params;
        private String url;
        private byte[] content;

        Builder(Method m, String url) {
            this.params = new ParameterMap();
            this.method = m;
            this.url = url;

        }

        Builder(Method m, String url, byte[] content) {
            this.params = new ParameterMap();
            this.method = m;
            this.url = url;
            this.content = content;
        }

        public HttpRequest build() {
            switch (this.method) {
                case GET:
                    return new HttpGet(this.url, this.params);
                case PUT:
                    // A PUT with content is labelled JSON in UTF-8; without content it carries
                    // only the URL and params.
                    return content != null ? new HttpPut(this.url, this.params, "application/json;charset=UTF-8", this.content)
                            : new HttpPut(this.url, this.params);
                case POST:
                    if (content != null)
                        if (new String(content, Charset.forName("UTF-8")).contains("multipart")) {
                            return new HttpPost(this.url, this.params, "multipart/form-data", this.content);
                        } else {
                            return new HttpPost(this.url, this.params, "application/json;charset=UTF-8", this.content);
                        }
                    else {
                        return new HttpPost(this.url, this.params);
                    }
                case DELETE:
                    return new HttpDelete(this.url, this.params);
                // All four Method values are handled above, so this branch is reached only if the
                // enum gains a value.
                default:
                    throw new UnsupportedOperationException("clearFocus unsupported");
            }
        }
    }
}
