/*
 * STAND-IN for the pub/sub client's error (see s.java); a() gives its message.
 */
package app.crypto;

public class x {

    private final String message;

    public x(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
