/*
 * Builds the channel object that callers use: a PubnubConnection for the given channel name
 * wrapped in three extension layers. SenderCheckExtension is the innermost extension and
 * SendDelayExtension the outermost, and each is constructed around the previous one.
 */
package tv.belsario.transport;

import tv.belsario.channel.base.BaseChannel;
import tv.belsario.channel.extension.DuplicateCheckExtension;
import tv.belsario.channel.extension.SendDelayExtension;
import tv.belsario.channel.extension.SenderCheckExtension;
import tv.belsario.pubnub.PubnubConnection;

public class ConnectionFactory {

    // *****************************************************
    //
    // API
    //
    // *****************************************************

    public static BaseChannel createConnection(String channel) {

        // The PubnubConnection is the innermost layer
        BaseChannel connection = new PubnubConnection(channel);

        // Extensions, each one wrapping the previous one
        SenderCheckExtension senderCheckExtension = new SenderCheckExtension(connection);
        // Reordering these constructions changes how the layers nest, and callers only ever
        // receive the last one built.
        DuplicateCheckExtension duplicateCheckExtension = new DuplicateCheckExtension(senderCheckExtension);
        SendDelayExtension sendDelayExtension = new SendDelayExtension(duplicateCheckExtension);

        // The outermost layer
        return sendDelayExtension;
    }
}
