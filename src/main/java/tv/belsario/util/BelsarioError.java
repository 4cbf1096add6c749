/*
 * Defines an unchecked error that carries a string code, taken from the constants below, alongside
 * its message. Because it extends Error rather than Exception, catch (Exception) blocks do not
 * catch it. The factories build instances: create takes an explicit code and fromMessage uses
 * UNKNOWN.
 */
package tv.belsario.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsarioError extends Error {

    public static final String SCREEN_EXIT_WITH_OLLEH = "SCREEN_EXIT_WITH_OLLEH";

    // Marks strings that hold one of the error codes of this class
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceRetention {}

    public static final String GENERIC_ERROR = "GENERIC_ERROR";

    public static final String UNKNOWN = "UNKNOWN";

    public static final String ABSTRACT_METHOD_NOT_IMPLEMENTED = "ABSTRACT_METHOD_NOT_IMPLEMENTED";

    public static final String WEB_SOCKET_ERROR = "WEB_SOCKET_ERROR";

    public static final String APP_NOT_RUNNING = "APP_NOT_RUNNING";
    public static final String JSON_ERROR = "JSON_ERROR";
    public static final String COMMAND_FAILED = "COMMAND_FAILED";
    public static final String BAD_ARGS = "BAD_ARGS";
    public static final String EXCEEDED_TIMEOUT = "EXCEEDED_TIMEOUT";

    /**
     * The constructor always assigns this, so the UNKNOWN initializer is replaced by whatever code
     * is passed, null included.
     */
    @SourceRetention
    private String code = UNKNOWN;

    public static BelsarioError create(@SourceRetention String code, String message){
        return new BelsarioError(code, message);
    }

    public static BelsarioError fromMessage(String message) {
        return new BelsarioError(UNKNOWN, message);
    }

    /**
     * Protected, so outside this package and its subclasses only the factories build instances.
     */
    protected BelsarioError(@SourceRetention String code, String message) {
        super(message);

        this.code = code;
    }


    @SourceRetention
    public String getCode() {
        return code;
    }

}
