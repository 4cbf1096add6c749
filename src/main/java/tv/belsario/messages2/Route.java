package tv.belsario.messages2;

import tv.belsario.util.TimeFormatter;

/**
 * Represents a route for a message to another endpoint (device).
 */
public class Route {
    public String source;           // source device id
    public String destination;      // destination device id
    public int port;

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    /**
     * Default constructor
     */
    public Route() {
        source = "?";
        destination = "?";
        // -1 marks the port as unset; "?" marks unknown device ids.
        port = -1;
    }

    // *****************************************************
    //
    // OBJECT OVERRIDES
    //
    // *****************************************************

    @Override
    public String toString() {
        // Fixed widths of 16, 16 and 5 characters keep route columns aligned in logs.
        return String.format("%-16s %-16s %-5s",
                TimeFormatter.truncate(source, 16),
                TimeFormatter.truncate(destination, 16),
                TimeFormatter.truncate(String.valueOf(port), 5)
        );
    }
}
