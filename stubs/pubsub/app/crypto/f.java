/*
 * STAND-IN for the pub/sub client's callback (see s.java). Each event has an empty default:
 * a(channel, Object) a message or a publish result, a(channel, x) an error, c connect,
 * d reconnect, e disconnect.
 */
package app.crypto;

public abstract class f {

    public void a(String channel, Object message) {
    }

    public void a(String channel, x error) {
    }

    public void c(String channel, Object message) {
    }

    public void d(String channel, Object message) {
    }

    public void e(String channel, Object message) {
    }
}
