/*
 * Adapts ResponseCallback to byte bodies. processEntity reads the entity fully into an array. Both
 * result methods then pass unchanged to the subclass's onSuccess or onFailure.
 */
package tv.belsario.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Hands the whole response body to onSuccess or onFailure as bytes (null when there is none).
 */
public abstract class BinaryResponseHandler implements ResponseCallback {

    @Override
    public byte[] processEntity(HttpEntity entity) throws IOException {
        // Reads the whole entity into memory; a missing entity gives a null body.
        return null == entity ? null : EntityUtils.toByteArray(entity);
    }

    @Override
    public void onResponseSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, responseBody);
    }

    @Override
    public void onResponseFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, responseBody, error);
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] binaryData);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error);
}
