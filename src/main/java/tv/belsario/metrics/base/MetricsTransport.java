/*
 * Turns one metrics event into a single HTTP GET. The event and its properties are wrapped in a
 * JSON object, Base64-encoded and appended to the endpoint as a data query parameter, and the
 * request is sent through the shared HttpRequestQueue. The optional listener only learns success
 * or failure; the response body is ignored.
 */
package tv.belsario.metrics.base;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.EventType;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.net.http.BinaryResponseHandler;
import tv.belsario.net.http.HttpRequestQueue;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.BelsarioError;

class MetricsTransport {

    private static final String tag = "MetricsTransport";

    void send(@NonNull EventType event, @NonNull MetricsEvent properties, @NonNull String endpointUrl, @Nullable ResponseListener<Boolean> responseListener) {

        String url = buildUrl(event, properties, endpointUrl);

        // buildUrl returns null when the payload cannot be built, and TextUtils.isEmpty treats
        // null as empty, so no request is made.
        if (!TextUtils.isEmpty(url)) {

            httpGet(url, responseListener);
        }
    }

    @Nullable
    private String buildUrl(@NonNull EventType event, @NonNull MetricsEvent properties, @NonNull String endpointUrl) {

        // The payload has the shape {"event": <event>, "properties": {...}} and is serialized into
        // the URL at this moment, so later changes to the MetricsEvent do not affect this request.
        JSONObject payload = new JSONObject();

        try {
            payload.put("event", event);
            payload.put("properties", properties.getProperties());
        } catch (JSONException e) {
            Logger.error(tag, "Error creating metrics json data: " + e.getLocalizedMessage());
            return null;
        }

        // NO_WRAP keeps the encoding on one line so no line breaks end up in the URL; the bytes
        // come from the platform default charset.
        String base64Payload = Base64.encodeToString(payload.toString().getBytes(), Base64.NO_WRAP);

        // The Base64 '+', '/' and '=' are escaped, so the server reads the query value unchanged.
        String url = String.format("%s?data=%s", endpointUrl, Uri.encode(base64Payload));

        Logger.debug(tag, "EncodedURL = " + url);

        return url;
    }

    private void httpGet(@NonNull String url, @Nullable final ResponseListener<Boolean> listener) {

        Logger.debug(tag, "HTTP GET " + url);
        HttpRequestQueue.getInstance().get(url,
                new BinaryResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                        if (null != listener) listener.onSuccess(true);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                        if (null != listener)
                            listener.onFailure(BelsarioError.fromMessage("Error transmitting metrics event"));

                    }
                }
        );
    }
}
