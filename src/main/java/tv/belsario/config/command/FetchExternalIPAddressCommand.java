/*
 * Asks a server for this device's external IP address and reduces the JSON reply to the value of
 * its "externalIpAddress" field. The GET runs through the shared HttpRequestQueue. A successful
 * HTTP response can still end in onFailure when the body is not a JSON object or lacks that field.
 */
package tv.belsario.config.command;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.net.http.BinaryResponseHandler;
import tv.belsario.net.http.HttpRequestQueue;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.RetryableCommand;
import tv.belsario.util.BelsarioError;

public class FetchExternalIPAddressCommand extends RetryableCommand<String> {

    private static final String tag = "FetchExternalIPAddressCommand";

    private String url;

    public FetchExternalIPAddressCommand(String url){

        this.url = url;
    }

    @Override
    protected void doExecute(final ResponseListener<String> listener) {

        // Use HTTPRequestQueue
        HttpRequestQueue.getInstance().get(url, new BinaryResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                String jsonString = new String(binaryData);

                try {

                    JSONObject json = new JSONObject(jsonString);
                    // getString throws JSONException when the key is missing, so a reply such as
                    // {"ip": "..."} takes the catch branch below and reports the parser's message
                    // instead of an address.
                    String ip = json.getString("externalIpAddress");

                    listener.onSuccess(ip);

                } catch (JSONException e) {
                    // error in parsing JSON
                    Logger.debug(tag, "Ext IP Address JSON response processing failed");
                    listener.onFailure(BelsarioError.fromMessage(e.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                // This fallback is upper case, unlike the one in the other fetch commands, and is
                // used when the failed response carries no body.
                String message = "UNKNOWN";

                if (binaryData != null) {
                    message = new String(binaryData);
                }

                Logger.debug(tag, "Ext IP Address fetch failed for url = " + url + " with error = " + message);
                listener.onFailure(BelsarioError.fromMessage(message));            }
        });
    }
}
