package tv.belsario.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;

/**
 * What HttpRequestQueue calls for one request: processEntity reads the body on the worker thread,
 * then one of the two result methods runs on the main thread.
 */
public interface ResponseCallback {

    byte[] processEntity(HttpEntity entity) throws IOException;

    void onResponseSuccess(int statusCode, Header[] headers, byte[] responseBody);

    void onResponseFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
