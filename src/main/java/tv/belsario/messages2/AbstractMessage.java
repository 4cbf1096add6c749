/*
 * Holds the header every message carries (route, type, namespace, action, single param and detail)
 * and renders it as one fixed-width log line in toString. The constructor fills placeholders ('?'
 * for type, namespace and action, 'NONE' for param, and a fresh Route), so toString has strings to
 * print before any setter runs. Subclasses set the header by writing these protected fields in
 * their own constructors.
 */
package tv.belsario.messages2;

import tv.belsario.util.TimeFormatter;

/**
 * Abstract message.
 */
public abstract class AbstractMessage implements RemoteMessage {

    protected Route route;
    protected String type;          // req (request), rsp (response), ...
    protected String namespace;     // video, ...
    protected String action;        // any action word
    /**
     * 'NONE' is the value toString treats as no parameter, and null is treated the same way.
     */
    protected String param;         // single parameter
    /**
     * The constructor leaves this null, and toString prints it only on 'rsp' messages, so an unset
     * detail prints as '(null)'.
     */
    protected String detail;

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    /**
     * Default constructor
     */
    public AbstractMessage() {
        route = new Route();
        type = "?";
        namespace = "?";
        action = "?";
        param = "NONE";
    }

    // *****************************************************
    //
    // GETTERS/SETTTERS
    //
    // *****************************************************

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public void setParam(String param) {
        this.param = param;
    }

    @Override
    public String getDetail() {
        return detail;
    }

    @Override
    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public Route getRoute() {
        return route;
    }

    @Override
    public void setRoute(Route route) {
        // Stores the reference without copying, so later edits to the Route's public fields show
        // up in this message.
        this.route = route;
    }

    // *****************************************************
    //
    // OBJECT OVERRIDES
    //
    // *****************************************************

    @Override
    public String toString() {

        String action;
        String type;

        // %-4s left-justifies to at least four characters, so 'req' becomes 'req ' and types line
        // up in the log.
        type = String.format("%-4s", TimeFormatter.truncate(this.type, 4));
        action = String.format("%-8s", TimeFormatter.truncate(this.action, 8));
        String result = String.format("%s %s", route, action + " " + type);
        // For a 'rsp' with detail 'ok', the padded type gives '...rsp (ok)'.
        if ("rsp".equals(this.type)) {
            result = String.format("%s(%s)", result, detail);
        }
        // BaseCommand's default namespace 'video' is left out, while AbstractMessage's own '?'
        // shows as ' ns=?'.
        if (!"video".equals(namespace)) {
            result = String.format("%s ns=%s", result, namespace);
        }
        // For example, SeekCommand(30000) has param '30000', which adds ' param=30000'.
        if (null != param && !"NONE".equals(param)) {

            result = String.format("%s param=%s", result, param);
        }

        return result;
    }
}
