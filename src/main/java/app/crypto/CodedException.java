/*
 * Exception that carries an ErrorCatalog code and an optional message; the code defaults to
 * ErrorCatalog.Q and the message to empty text, so the single-argument constructors fill only one
 * of them.
 */
package app.crypto;

public class CodedException extends Exception {

    private String message = "";
    private ErrorCatalog code = ErrorCatalog.Q;

    public CodedException(String message) {
        this.message = message;
    }

    public CodedException(ErrorCatalog code) {
        this.code = code;
    }


    public CodedException(ErrorCatalog code, String message) {
        this.message = message;
        this.code = code;
    }

    @Override
    public String toString() {
        // The message is appended after " . " only when it is non-empty, so the code-only
        // constructor yields just the code's text.
        String ret = code.toString();
        if (message.length() > 0) {
            ret += " . " + message;
        }
        return ret;
    }

    public ErrorCatalog getCode() {
        return this.code;
    }


}
