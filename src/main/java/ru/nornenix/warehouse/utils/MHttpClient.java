/*
 * Extends AbstractHttpClient with a request handler that adds a User-agent header, and an
 * X-Api-Token header when a token is given, to each connection it prepares. executeOkHttpRequest
 * instead sends GET or POST through OkHttp. It wraps the reply into the library's HttpResponse
 * through OkHttpConnection, a stub connection serving OkHttp's status and headers. RequestHelper
 * reuses OkHttpConnection the same way for uploads. The base URL passed to the superclass is
 * empty.
 */
package ru.nornenix.warehouse.utils;

import com.turbomanage.httpclient.AbstractHttpClient;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.nornenix.warehouse.DLog;

public class MHttpClient extends AbstractHttpClient {
    private final String LOG_TAG = this.getClass().getSimpleName();

    MHttpClient(final String userAgent, final String apiToken) {
        super("", new BasicRequestHandler() {
            @Override
            public void prepareConnection(HttpURLConnection connection, HttpMethod httpMethod, String contentType) throws IOException {
                // super runs first so the base method and content-type setup is done before the
                // extra headers are added.
                super.prepareConnection(connection, httpMethod, contentType);
                connection.setRequestProperty("User-agent", userAgent);
                if(apiToken != null){
                    connection.setRequestProperty("X-Api-Token", apiToken);
                }
            }
        });
    }

    /**
     * The call runs synchronously via execute, so it must run off Android's main thread. Methods
     * other than GET and POST throw before any network access. The exception messages
     * ERROR_RESPONSE_NULL (non-2xx), ERROR_UNKNOWN_HOST and ERROR_UNKNOWN act as error codes, each
     * carrying the original cause where there is one.
     */
    public HttpResponse executeOkHttpRequest(HttpRequest httpRequest) throws Exception {
        DLog.d(LOG_TAG, "executeOkHttpRequest");
        // A new client is created per call, so no connection pool or cache is shared between
        // calls.
        OkHttpClient client = new OkHttpClient();

        Request.Builder requestBuilder = new Request.Builder();
        // OkHttp needs an absolute http or https URL here, so the request path must be a full URL.
        requestBuilder.url(httpRequest.getPath());

        // Uppercasing lets method names in any case match the switch.
        String methodName = httpRequest.getHttpMethod().getMethodName().toUpperCase();

        switch (methodName) {
            case "GET":
                requestBuilder.get();
                break;

            case "POST":
                // The POST body is always labelled application/json, whatever content type the
                // HttpRequest carries.
                RequestBody body = RequestBody.create(
                        httpRequest.getContent(),
                        MediaType.parse("application/json")
                );
                requestBuilder.post(body);
                break;

            default:
                throw new Exception("Unsupported HTTP method: " + httpRequest.getHttpMethod().getMethodName());
        }

        Request okHttpRequest = requestBuilder.build();

        try {
            Response okHttpResponse = client.newCall(okHttpRequest).execute();
            DLog.d(LOG_TAG, "httpResponse " + okHttpResponse);

            if (!okHttpResponse.isSuccessful()) {
                // The body is closed before throwing to release the connection. On success,
                // body().string() reads and closes it.
                okHttpResponse.close();
                throw new Exception("ERROR_RESPONSE_NULL");
            }

            String respBody = okHttpResponse.body().string();
            int respCode = okHttpResponse.code();
            DLog.e(LOG_TAG, "requestMethodName: " + httpRequest.getHttpMethod().getMethodName() + "\n" +
                    "respBody: " + respBody + "\n" + "respCode: " + respCode + "\n");

            // The connection never connects. It only gives HttpResponse OkHttp's status and
            // headers, while the body comes from the bytes OkHttp already read. getBytes uses the
            // default charset.
            URL url = new URL(httpRequest.getPath());
            HttpURLConnection connection = new OkHttpConnection(url, okHttpResponse);
            return new HttpResponse(connection, respBody.getBytes());

        } catch (UnknownHostException e) {
            throw new Exception("ERROR_UNKNOWN_HOST", e);
        } catch (IOException e) {
            throw new Exception("ERROR_UNKNOWN", e);
        }
    }

    private HttpResponse makeRequestAndGetResp(HttpRequest httpRequest) throws HttpRequestException {
        DLog.d(LOG_TAG, "makeRequestAndGetResp");
        final String requestPath = httpRequest.getPath();
        final HttpMethod requestMethod = httpRequest.getHttpMethod();
        final String contentType = httpRequest.getContentType();
        final byte[] content = httpRequest.getContent();
        DLog.e(LOG_TAG, "requestPath: " + requestPath + "; "
                + "requestMethod :" + requestMethod + "; "
                + "contentType :" + contentType +"; ");
        // make request
        return doHttpMethod(requestPath, requestMethod, contentType, content);
    }

    private boolean respIsNull(HttpResponse response) {
        return response == null || response.getBodyAsString() == null;
    }

    private boolean statusIsNotOK(HttpResponse response) {
        return response.getStatus() != 200;
    }

    private boolean statusIsNotCreated(HttpResponse response){
        return response.getStatus() != 201;
    }

    public HttpResponse executeOkHttpRequest(HttpResponse response) {
        return response;
    }

    /**
     * Hands an OkHttp response's status and headers to HttpResponse, which reads them from a
     * connection, without connecting again.
     */
    static class OkHttpConnection extends HttpURLConnection {
        private final Response response;

        OkHttpConnection(URL url, Response response) {
            super(url);
            this.response = response;
        }

        @Override
        public int getResponseCode() {
            return response.code();
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            // OkHttp's toMultimap returns header names in lowercase.
            return response.headers().toMultimap();
        }

        /**
         * connect and disconnect do nothing, so the stub never touches the network; OkHttp has
         * already completed the exchange.
         */
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
