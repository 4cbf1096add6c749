/*
 * Turns a binary response into SAX events. On success it parses the body with the handler given at
 * construction, so any results collect in that handler, then calls handleSuccess. If parsing
 * throws, it calls handleFailure instead. Transport failures skip parsing and go straight to
 * handleFailure.
 */
package tv.belsario.net.http;

import org.apache.http.Header;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses a successful response body with the given SAX handler before handleSuccess runs; a body
 * that does not parse goes to handleFailure.
 */
public abstract class XmlResponseHandler<T extends DefaultHandler> extends BinaryResponseHandler {

    private final T handler;

    public XmlResponseHandler(T handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // A null body is parsed as empty input, which a SAX parser rejects, so it ends in
            // handleFailure.
            factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(
                    null == binaryData ? new byte[0] : binaryData)), handler);
        } catch (Exception e) {
            // Any exception, including a parser setup error, is reported as the failure cause with
            // the original status code and headers.
            handleFailure(statusCode, headers, e);
            return;
        }
        handleSuccess(statusCode, headers);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        handleFailure(statusCode, headers, error);
    }

    public abstract void handleSuccess(int statusCode, Header[] headers);

    public abstract void handleFailure(int statusCode, Header[] headers, Throwable error);
}
