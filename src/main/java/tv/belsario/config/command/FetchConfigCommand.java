/*
 * Performs one asynchronous HTTP GET of a config URL through the shared HttpRequestQueue and
 * passes the raw response body, decoded as a string, to the caller's listener; no JSON parsing
 * happens here. A failure becomes a BelsarioError whose message is the error body, or "unknown" when
 * none came back, and the HTTP status code is only logged.
 */
package tv.belsario.config.command;

import org.apache.http.Header;

import tv.belsario.net.http.BinaryResponseHandler;
import tv.belsario.net.http.HttpRequestQueue;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.RetryableCommand;
import tv.belsario.util.BelsarioError;

public class FetchConfigCommand extends RetryableCommand<String>
{
    private static final String tag = "FetchConfigCommand";

    private String url;

    public FetchConfigCommand(String url)
    {
        this.url = url;
    }

    @Override
    protected void doExecute(final ResponseListener<String> listener) {
        Logger.info(tag, "fetch url = " + url);

        // Use the HTTPRequestQueue
        HttpRequestQueue.getInstance().get(url, new BinaryResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                // Decoded with the platform default charset; the listener receives the text
                // unchanged.
                String jsonString = new String(binaryData);

                Logger.debug(tag, "JSON Response " + jsonString);

                listener.onSuccess(jsonString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                String message = "unknown";

                // Keeps the "unknown" message when the failed response has no body.
                if (binaryData != null) {
                    message = new String(binaryData);
                }

                Logger.debug(tag, "Config fetch failed for url= " + url + " with error=" + message + "and status code=" + statusCode);
                listener.onFailure(BelsarioError.fromMessage(message));
            }
        });
    }
}
