/*
 * A channel's publish, subscribe and encryption keys, with conversion to and from a flat JSON
 * object under three fixed key names. JSON errors are printed and swallowed in both directions
 * rather than thrown, so callers always get a result back.
 */
package tv.belsario.config;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelConfig implements Serializable
{
    public static final String KEY_PUB = "pub_key";
    public static final String KEY_SUB = "sub_key";
    public static final String KEY_ENCRYPTION = "encryption_key";

    public String pubKey;
    public String subKey;
    public String encryptionKey;

    public ChannelConfig() {}

    public ChannelConfig(String pubKey, String subKey, String encryptionKey)
    {
        this.pubKey = pubKey;
        this.subKey = subKey;
        this.encryptionKey = encryptionKey;
    }

    /**
     * org.json drops a key whose value is null, so a field left null is absent from the output
     * string.
     */
    public static String toJson(ChannelConfig config)
    {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_PUB, config.pubKey);
            json.put(KEY_SUB, config.subKey);
            json.put(KEY_ENCRYPTION, config.encryptionKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Each key is read in order, and a missing key or bad JSON stops the reads; earlier fields
     * keep their values and later ones stay null, with no exception to the caller.
     */
    public static ChannelConfig fromJson(String jsonString)
    {
        ChannelConfig channelConfig = new ChannelConfig();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            channelConfig.pubKey = jsonObject.getString(KEY_PUB);
            channelConfig.subKey = jsonObject.getString(KEY_SUB);
            channelConfig.encryptionKey = jsonObject.getString(KEY_ENCRYPTION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelConfig;
    }

    /**
     * True only when all three keys are null or empty; one non-empty key makes the config
     * non-empty.
     */
    public boolean isEmpty()
    {
        return (pubKey == null || pubKey.isEmpty()) && (subKey == null || subKey.isEmpty()) && (encryptionKey == null || encryptionKey.isEmpty());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ChannelConfig{");
        sb.append("mPubKey='").append(pubKey).append('\'');
        sb.append(", mSubKey='").append(subKey).append('\'');
        sb.append(", mEncryptionKey='").append(encryptionKey).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
