/*
 * Picks the codec for an incoming sync message by reading the integer "vers" inside body "b".
 * Every version value, known or not, reaches the default branch and gets the shared V1 codec. It
 * returns null when "b" or "vers" is missing or when reading them throws JSONException, so callers
 * must check for null.
 */
package tv.belsario.sync.codec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a codec based on the version in the message body
 */
public class CodecFactory {

    public static SyncMessageCodec create(JSONObject jsonObject) {
        SyncMessageCodec codec = null;
        try {
            if (jsonObject.has("b")) {
                JSONObject body = jsonObject.getJSONObject("b");
                if (body.has("vers")) {
                    int vers = body.getInt("vers");
                    switch (vers) {
                        // Add other codecs below
                        default:
                            codec = SyncMessageCodecV1.getInstance();
                            break;
                    }
                }
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
        return codec;
    }
}
