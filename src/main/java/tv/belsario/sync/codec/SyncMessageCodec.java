/*
 * Contract for converting between AbstractMessage objects and their JSON wire form.
 */
package tv.belsario.sync.codec;

import org.json.JSONObject;

import tv.belsario.messages2.AbstractMessage;

/**
 * All codecs implement this interface
 */
public interface SyncMessageCodec {

    JSONObject encode(AbstractMessage msg);

    AbstractMessage decode(JSONObject jsonObject);

}
