/*
 * Fetches a configuration document with an HTTP GET through the shared HttpRequestQueue and hands
 * the response body to the listener as a string, as one step of a RetryableCommand. The body is
 * not parsed here. On failure the listener gets a BelsarioError built from the error body, or from
 * "unknown" when the server sent none.
 */
package tv.belsario.config.command;

import org.apache.http.Header;

import tv.belsario.net.http.BinaryResponseHandler;
import tv.belsario.net.http.HttpRequestQueue;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.RetryableCommand;
import tv.belsario.util.BelsarioError;

public class FetchAppletConfigCommand extends RetryableCommand<String> {

    private static final String tag = "FetchAppletConfigCommand";

    public FetchAppletConfigCommand(String url){

        this.url = url;
    }

    @Override
    protected void doExecute(final ResponseListener<String> listener) {

        Logger.debug(tag, "Fetching applet config with url = " + url);

        // Use the HTTPRequestQueue
        HttpRequestQueue.getInstance().get(url, new BinaryResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                // The bytes are decoded with the platform default charset.
                String jsonString = new String(binaryData);

                Logger.debug(tag, "fetchAppletConfig: response = " + jsonString);

                listener.onSuccess(jsonString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                String message = "unknown";

                // A failed request may carry no body, so the fallback text keeps the error message
                // non-null.
                if (binaryData != null) {
                    message = new String(binaryData);
                }

                Logger.debug(tag, "failed to fetch applet config: error = " + message);
                listener.onFailure(BelsarioError.fromMessage(message));
            }
        });
    }

    private final String url;
}
