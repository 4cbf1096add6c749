/*
 * Runs HTTP GET, PUT, DELETE and POST calls through a lazily created singleton that holds two
 * Apache HttpClient instances: one with a 40-second read timeout and one with a 5-second read
 * timeout. Each request method wraps its work in a Runnable handed to TaskRunner.submit and
 * returns that Future. The runnable executes the request, reads the status and headers, and lets
 * the caller's ResponseCallback turn the entity into bytes. It then hands either onResponseSuccess
 * or onResponseFailure to TaskRunner.post. A result counts as success only when no exception was
 * caught and the status is below 300. Static counters give ids to queued GET, PUT and POST
 * requests and track GET and PUT load, and all POST variants share one HttpContext.
 */
package tv.belsario.net.http;

import android.net.Uri;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import tv.belsario.util.Logger;

/**
 * Callers reach this class only through getInstance, because the constructor is private.
 */
public class HttpRequestQueue {

    private static final String TAG = HttpRequestQueue.class.getSimpleName();
    /**
     * These tags split the log into queue, execute, response and load lines, so one request can be
     * followed by its bracketed id across them.
     */
    private static final String QUEUE_TAG = "BelsarioHTTPQueue";
    private static final String REQUEST_TAG = "BelsarioHTTPRequest";
    private static final String RESPONSE_TAG = "BelsarioHTTPResponse";
    private static final String LOAD_TAG = "BelsarioHTTPLoad";

    /**
     * Static and shared by GET, PUT and POST, so ids rise 0, 1, 2… across all three kinds in the
     * order the calls are made, not the order they run.
     */
    private static int requestCounter = 0;

    /**
     * Goes up when a GET or PUT is queued and down when its runnable finishes, so it counts both
     * waiting and running requests of those two kinds.
     */
    private static int activeConnections = 0;

    /**
     * Null until the first getInstance call, which fills it in; every later call returns the same
     * object.
     */
    public static HttpRequestQueue instance;

    /**
     * Used by get, put, delete and every POST variant, with a 5-second connect timeout and a
     * 40-second read timeout.
     */
    private DefaultHttpClient client;

    /**
     * Only getWithShortTimeout uses it; a server that connects but sends nothing for 5 seconds
     * fails there instead of after 40.
     */
    private DefaultHttpClient shortTimeoutClient;

    /**
     * A single context passed to every POST variant's execute call, so one HttpContext object is
     * reused across those requests; GET, PUT and DELETE execute without it.
     */
    private HttpContext context;

    private HttpRequestQueue()
    {
        // Values are milliseconds: a connection attempt fails after 5000, and a read waiting on
        // the socket fails after the second value.
        client = createClient(5000, 40000);
        shortTimeoutClient = createClient(5000, 5000);
        context = new BasicHttpContext();
    }

    /**
     * Creates the instance on first use by checking the static field for null, then returns the
     * stored object on every call.
     */
    public static HttpRequestQueue getInstance() {


        if ( null == HttpRequestQueue.instance ) {
            HttpRequestQueue.instance = new HttpRequestQueue();
        }
        return HttpRequestQueue.instance;

    }

    /**
     * Builds a client whose connect and socket timeouts come from the arguments, using HTTP/1.1
     * and plain or SSL sockets on the default ports 80 and 443.
     */
    private DefaultHttpClient createClient(int connectTimeout, int socketTimeout)
    {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // Sets the client's default content charset parameter; the form and string entities built
        // below name UTF-8 themselves.
        HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");

        // Registers schemes for both HTTP and HTTPS
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A thread-safe connection manager lets one client run requests from several submitted
        // runnables at the same time.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, registry);

        DefaultHttpClient httpClient = new DefaultHttpClient(manager, httpParams);

        return httpClient;
    }

    /**
     * Same path as getWithShortTimeout, but with the 40-second read timeout.
     */
    public Future<?> get(final String url, final ResponseCallback callback) {
        return executeGet(client, url, callback);
    }

    /**
     * Use for calls that should give up quickly; only the read timeout differs from get.
     */
    public Future<?> getWithShortTimeout(final String url, final ResponseCallback callback) {
        return executeGet(shortTimeoutClient, url, callback);
    }

    /**
     * Shared body of both GET methods; the httpClient argument is the only thing that differs
     * between them, so changes to GET handling belong here.
     */
    private Future<?> executeGet(final DefaultHttpClient httpClient, final String url, final ResponseCallback callback) {

        // Taken and incremented on the calling thread, so the id exists before the request runs
        // and ties the QUEUE, EXECUTE and SUCCESS or FAILED lines together.
        final int requestId = requestCounter++;
        Logger.debug(QUEUE_TAG, String.format( "[%d] GET QUEUE URL = %s", requestId, url));

        activeConnections++;
        Logger.debug(LOAD_TAG, "Active HTTP Connections = " + activeConnections);

        // Measured before submission, so the elapsed time in the result log includes time spent
        // waiting in TaskRunner as well as network time.
        final long requestStart = System.currentTimeMillis();

        // The returned Future belongs to this outer runnable, so it completes once the callback
        // has been posted, not once the callback has run.
        return TaskRunner.submit(new Runnable() {
            @Override
            public void run() {

                Throwable error = null;
                // Keeps -1 when execute throws, so onResponseFailure then gets statusCode -1 with
                // null headers and body.
                int statusCode = -1;
                byte[] responseBody = null;
                Header[] headers = null;

                HttpResponse response = null;
                HttpGet request = new HttpGet(url);

                try {
                    Logger.debug(REQUEST_TAG, String.format("[%d] GET EXECUTE URL = %s", requestId, url));
                    // Any exception from execute, such as a timeout or unknown host, is kept in
                    // error rather than thrown, so the failure callback still gets posted.
                    response = httpClient.execute(request);
                } catch (Exception e) {
                    error = e;
                    Logger.error(TAG, "Got client exception on HTTP GET " + url + "error = " + e.toString());
                }

                // Status and headers are read only when execute returned normally.
                if (null == error && null != response) {
                    statusCode = response.getStatusLine().getStatusCode();
                    headers = response.getAllHeaders();
                    HttpEntity entity = response.getEntity();
                    try {
                        // The callback decides how the body is read. If it throws, status and
                        // headers stay set, so the failure callback sees the real status with a
                        // null body.
                        responseBody = callback.processEntity(entity);
                    } catch (Exception e) {
                        error = e;
                        Logger.error(TAG, "Got process exception on HTTP GET = " + e.toString());
                        Logger.error(TAG, "Statuscode= " + statusCode);
                    }
                }

                // Final copies for use within the callback runnables below.

                final Throwable error_final = error;
                final int statusCode_final = statusCode;
                final byte[] responseBody_final = responseBody;
                final Header[] headers_final = headers;

                // Decremented before either callback is posted, so the load count drops even if
                // the callback itself is slow.
                activeConnections--;
                Logger.debug(LOAD_TAG, "Active HTTP Connections = " + activeConnections);

                // For example, 204 with no exception posts success, while 404 posts failure; a
                // caught exception always means failure, even with status -1.
                if (null == error_final && statusCode_final < 300) {
                    long requestEnd = System.currentTimeMillis();
                    Logger.debug(RESPONSE_TAG, String.format("[%d %d] GET SUCCESS URL = %s",
                            requestId, (requestEnd - requestStart), url));

                    // The callback is not invoked on this runnable's thread; it is handed to
                    // TaskRunner.post with final copies of the results.
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseSuccess(statusCode_final, headers_final,
                                    responseBody_final);
                        }
                    });
                }
                else {
                    long requestEnd = System.currentTimeMillis();
                    Logger.debug(RESPONSE_TAG, String.format("[%d %d] GET FAILED URL = %s | Exception=%s statuscode=%d",
                            requestId, (requestEnd - requestStart), url,
                            (error_final == null) ? "null" : error_final.toString(),
                            statusCode_final));

                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reached with a null error only when the status was 300 or more, so
                            // the callback always receives a non-null Throwable.
                            Throwable e_local = (error_final != null) ? error_final : new Throwable("Error Unknown");
                            callback.onResponseFailure(statusCode_final, headers_final,
                                    responseBody_final, e_local);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a PUT with no body, always through the long-timeout client, and otherwise follows the
     * same id, load-count and callback steps as executeGet.
     */
    public Future<?> put(final String url,
                         final ResponseCallback callback) {

        final int requestId = requestCounter++;
        Logger.debug(QUEUE_TAG, String.format("[%d] PUT QUEUE URL = %s", requestId, url));

        activeConnections++;
        Logger.debug(LOAD_TAG, "Active HTTP Connections = " + activeConnections);

        final long requestStart = System.currentTimeMillis();

        return TaskRunner.submit(new Runnable() {

            @Override
            public void run() {

                Throwable error = null;
                int statusCode = -1;
                byte[] responseBody = null;
                Header[] headers = null;

                HttpResponse response = null;
                HttpPut request = new HttpPut(url);

                try {
                    Logger.debug(REQUEST_TAG, String.format("[%d] PUT EXECUTE URL = %s", requestId, url));
                    // Unlike executeGet, there is no client argument, so PUT cannot use the short
                    // timeout.
                    response = client.execute(request);
                } catch (Exception e) {
                    error = e;
                    Logger.error(TAG, "Got client exception on HTTP PUT " + url + "error = " + e.toString());
                }

                if (null == error && null != response) {
                    statusCode = response.getStatusLine().getStatusCode();
                    headers = response.getAllHeaders();
                    HttpEntity entity = response.getEntity();
                    try {
                        responseBody = callback.processEntity(entity);
                    } catch (Exception e) {
                        error = e;
                        Logger.error(TAG, "Got process exception on HTTP PUT = " + e.toString());
                        Logger.error(TAG, "Statuscode= " + statusCode);
                    }
                }

                // Final copies for use within the callback runnables below.

                final Throwable error_final = error;
                final int statusCode_final = statusCode;
                final byte[] responseBody_final = responseBody;
                final Header[] headers_final = headers;

                activeConnections--;
                Logger.debug(LOAD_TAG, "Active HTTP Connections = " + activeConnections);

                if (null == error_final && statusCode_final < 300) {
                    long requestEnd = System.currentTimeMillis();
                    Logger.debug(RESPONSE_TAG, String.format("[%d %d] PUT SUCCESS URL = %s",
                            requestId, (requestEnd - requestStart), url));

                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseSuccess(statusCode_final, headers_final,
                                    responseBody_final);
                        }
                    });
                }
                else {
                    long requestEnd = System.currentTimeMillis();
                    Logger.debug(RESPONSE_TAG, String.format("[%d %d] PUT FAILED URL = %s | Exception=%s statuscode=%d",
                            requestId, (requestEnd - requestStart), url,
                            (error_final == null) ? "null" : error_final.toString(),
                            statusCode_final));

                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            Throwable e_local = (error_final != null) ? error_final : new Throwable("Error Unknown");
                            callback.onResponseFailure(statusCode_final, headers_final,
                                    responseBody_final, e_local);
                        }
                    });
                }
            }
        });
    }

    /**
     * DELETE takes no request id, writes no queue or timing lines and leaves activeConnections
     * unchanged; only the execute and callback logic matches GET.
     */
    public Future<?> delete(final String url,
                            final ResponseCallback callback) {

        return TaskRunner.submit(new Runnable() {

            @Override
            public void run() {

                Exception error = null;
                int statusCode = -1;
                byte[] responseBody = null;
                Header[] headers = null;

                HttpResponse response = null;
                HttpDelete request = new HttpDelete(url);

                try {
                    response = client.execute(request);
                } catch (Exception e) {
                    error = e;
                    Logger.error(TAG, "Got client exception on HTTP DELETE = " + e.toString());
                }
                // As in GET, a response is read only when execute did not throw, and processEntity
                // failures keep the status already read.
                if (null == error && null != response) {
                    statusCode = response.getStatusLine().getStatusCode();
                    headers = response.getAllHeaders();
                    HttpEntity entity = response.getEntity();
                    try {
                        responseBody = callback.processEntity(entity);
                    } catch (Exception e) {
                        error = e;
                        Logger.error(TAG, "Got process exception on HTTP DELETE = " + e.toString());
                        Logger.error(TAG, "Statuscode= " + statusCode);
                    }
                }

                // Final copies for use within the callback runnables below.

                final Exception error_final = error;
                final int statusCode_final = statusCode;
                final byte[] responseBody_final = responseBody;
                final Header[] headers_final = headers;

                if (null == error_final && statusCode_final < 300) {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseSuccess(statusCode_final, headers_final,
                                    responseBody_final);
                        }
                    });
                }
                else {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null error here means a status of 300 or more, so "Error Unknown"
                            // is substituted before the callback runs.
                            Throwable e_local = (error_final != null) ? error_final : new Throwable("Error Unknown");
                            callback.onResponseFailure(statusCode_final, headers_final,
                                    responseBody_final, e_local);
                        }
                    });
                }
            }
        });
    }

    /**
     * Execute HTTP POST operation in background.
     *
     * @param urlIn
     *            URL endpoint on server
     * @param params
     *            Key-value pairs of parameter as a Map
     * @param callback
     *            The callback to process response
     */
    public Future<?> post(final String urlIn, final Map<String, String> params,
                          final ResponseCallback callback) {

        // Start time and id are taken on the calling thread, so, as with GET, the logged elapsed
        // time includes queue wait.
        final long requestStart = System.currentTimeMillis();
        final int requestId = requestCounter++;
        Logger.debug(QUEUE_TAG, String.format("[%d] POST QUEUE URL = %s", requestId, urlIn));

        return TaskRunner.submit(new Runnable() {

            @Override
            public void run() {

                Throwable error = null;
                int statusCode = -1;
                byte[] responseBody = null;
                Header[] headers = null;

                HttpResponse response = null;

                String url = appendParams(urlIn, params);
                HttpPost request = new HttpPost(url);

                // setting accept headers
                request.setHeader("Accept",
                        "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
                // Declares a form-encoded body to match what createFormEntity builds.
                request.setHeader("Content-Type", "application/x-www-form-urlencoded");

                try {
                    Logger.debug(REQUEST_TAG, String.format("[%d] POST EXECUTE URL = %s", requestId, url));
                    // Built inside the try; when params are null or empty createFormEntity returns
                    // null and the POST carries no body.
                    request.setEntity(createFormEntity(params));
                    // Runs with the shared context, unlike GET, PUT and DELETE.
                    response = client.execute(request, context);
                } catch (Exception e) {
                    error = e;
                }
                if (null == error && null != response) {
                    statusCode = response.getStatusLine().getStatusCode();
                    headers = response.getAllHeaders();
                    HttpEntity entity = response.getEntity();
                    try {
                        responseBody = callback.processEntity(entity);
                    } catch (Exception e) {
                        error = e;
                    }
                }

                // Final copies for use within the callback runnables below.

                final Throwable error_final = error;
                // Created on every run but passed only when no exception occurred and the status
                // was 300 or more, giving the callback a fixed message in that case.
                final Exception error_final_notsuccess = new Exception("HTTP Status > 300");
                final int statusCode_final = statusCode;
                final byte[] responseBody_final = responseBody;
                final Header[] headers_final = headers;

                // Success uses the same rule as GET: no caught exception and a status below 300,
                // such as 200 or 201.
                if (null == error_final && statusCode_final < 300) {
                    Logger.debug(TAG, "Sending success rsp for URL=" + url);

                    long requestEnd = System.currentTimeMillis();
                    Logger.debug(RESPONSE_TAG, String.format("[%d %d] POST SUCCESS URL = %s",
                            requestId, (requestEnd - requestStart), url));

                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseSuccess(statusCode_final, headers_final,
                                    responseBody_final);
                        }
                    });
                }
                else {
                    Logger.debug(TAG, "Sending failure rsp for URL=" + urlIn);
                    Logger.debug(TAG, "Exception =" + ((error_final == null) ? "null" : error_final.toString()) + "StatusCode = " + statusCode_final);

                    long requestEnd = System.currentTimeMillis();
                    Logger.debug(RESPONSE_TAG, String.format("[%d %d] POST FAILED URL = %s | Exception=%s statuscode=%d",
                            requestId, (requestEnd - requestStart), url,
                            (error_final == null) ? "null" : error_final.toString(),
                            statusCode_final));

                    // With no exception the failure is a status of 300 or more, so the fixed
                    // status exception is passed; otherwise the caught exception is passed.
                    if (null == error_final) {
                        TaskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponseFailure(statusCode_final, headers_final,
                                        responseBody_final, error_final_notsuccess);
                            }
                        });
                    }
                    else {
                        TaskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                Throwable e_local = (error_final != null) ? error_final : new Throwable("Error Unknown");
                                callback.onResponseFailure(statusCode_final, headers_final,
                                        responseBody_final, e_local);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * POSTs the params as a form-encoded body to the URL as given (no query string appended), with
     * no request id, timing or load logging.
     */
    public Future<?> postPlainText(final String url,
                                   final Map<String, String> params, final ResponseCallback callback) {

        return TaskRunner.submit(new Runnable() {

            @Override
            public void run() {

                Exception error = null;
                int statusCode = -1;
                byte[] responseBody = null;
                Header[] headers = null;

                HttpResponse response = null;
                HttpPost request = new HttpPost(url);
                // This header is set on the request while the entity itself comes from
                // createFormEntity.
                request.setHeader("Content-Type", "text/plain");

                try {
                    // Null or empty params give a null entity, so the request is sent without a
                    // body.
                    request.setEntity(createFormEntity(params));
                    // Shares the POST context with the other POST variants.
                    response = client.execute(request, context);

                } catch (Exception e) {
                    error = e;
                }
                if (null == error && null != response) {
                    statusCode = response.getStatusLine().getStatusCode();
                    headers = response.getAllHeaders();
                    HttpEntity entity = response.getEntity();
                    try {
                        responseBody = callback.processEntity(entity);
                    } catch (Exception e) {
                        error = e;
                    }
                }

                // Final copies for use within the callback runnables below.

                final Exception error_final = error;
                // Used only in the branch where no exception occurred but the status was 300 or
                // more.
                final Exception error_final_notsuccess = new Exception("HTTP Status > 300");
                final int statusCode_final = statusCode;
                final byte[] responseBody_final = responseBody;
                final Header[] headers_final = headers;

                // Three outcomes: success below 300, the fixed status exception when nothing was
                // thrown, or the caught exception.
                if (null == error_final && statusCode_final < 300) {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseSuccess(statusCode_final, headers_final,
                                    responseBody_final);
                        }
                    });
                }
                else if (null == error_final) {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseFailure(statusCode_final, headers_final,
                                    responseBody_final, error_final_notsuccess);
                        }
                    });
                }
                else {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            Throwable e_local = (error_final != null) ? error_final : new Throwable("Error Unknown");
                            callback.onResponseFailure(statusCode_final, headers_final,
                                    responseBody_final, e_local);
                        }
                    });
                }
            }
        });

    }

    /**
     * Sends a JSON object as the POST body. The caller's headers map is applied on top of the
     * default Content-Type, and the response headers are kept separately in headers_resp so they
     * don't clash with that parameter.
     */
    public Future<?> postJson(final String url,
                              final Map<String, String> headers, final JSONObject data, final ResponseCallback callback) {

        return TaskRunner.submit(new Runnable() {

            @Override
            public void run() {

                Exception error = null;
                int statusCode = -1;
                byte[] responseBody = null;
                Header[] headers_resp = null;

                HttpResponse response = null;
                HttpPost request = new HttpPost(url);
                // Set before the caller's headers, so a "Content-Type" key in the map replaces it
                // because setHeader overwrites by name.
                request.setHeader("Content-Type", "application/json");

                // A null map is allowed and adds no headers; map entries are applied in the map's
                // iteration order.
                if (null != headers) {
                    for (String key : headers.keySet()) {
                        String value = headers.get(key);
                        request.setHeader(key, value);
                    }
                }

                Logger.debug(TAG, "url ="+url);
                Logger.debug(TAG, "params="+data.toString());
                // Logs the final request headers after the caller's map has been applied, which
                // shows exactly what will be sent.
                Header[] hArray = request.getAllHeaders();
                for (int i = 0; i < hArray.length; i++) {
                    Header h = hArray[i];
                    Logger.debug(TAG, h.getName() + ": " + h.getValue());
                }
                try {
                    Logger.debug(TAG, "Line 1");
                    // The JSON text is sent as UTF-8, so any text survives as sent.
                    request.setEntity(new StringEntity(data.toString(), "UTF-8"));
                    Logger.debug(TAG, "Line 2");
                    // Uses the shared POST context and the long-timeout client.
                    response = client.execute(request, context);
                    Logger.debug(TAG, "After execute httpPost");
                } catch (Exception e) {
                    error = e;
                    Logger.debug(TAG, "Exception message="+e.getMessage()+" string="+e.toString());
                }

                if (null == error && null != response) {
                    Logger.debug(TAG, "Response =" + response.toString());
                    statusCode = response.getStatusLine().getStatusCode();
                    headers_resp = response.getAllHeaders();
                    HttpEntity entity = response.getEntity();
                    try {
                        responseBody = callback.processEntity(entity);
                    } catch (Exception e) {
                        error = e;
                    }
                }

                // Final copies for use within the callback runnables below.

                final Exception error_final = error;
                // Passed only when execute and processEntity both completed but the status was 300
                // or more.
                final Exception error_final_notsuccess = new Exception("HTTP Status > 300");
                final int statusCode_final = statusCode;
                final byte[] responseBody_final = responseBody;
                final Header[] headers_final = headers_resp;
                Logger.debug(TAG, "status ="+statusCode_final);
                if (null == error_final && statusCode_final < 300) {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseSuccess(statusCode_final, headers_final,
                                    responseBody_final);
                        }
                    });
                }
                else if (null == error_final) {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseFailure(statusCode_final, headers_final,
                                    responseBody_final, error_final_notsuccess);
                        }
                    });
                }
                else {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            Throwable e_local = (error_final != null) ? error_final : new Throwable("Error Unknown");
                            callback.onResponseFailure(statusCode_final, headers_final,
                                    responseBody_final, e_local);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as postJson, but the body is the given string sent as is, with a text/xml default
     * Content-Type.
     */
    public Future<?> postXml(final String url,
                              final Map<String, String> headers, final String data, final ResponseCallback callback) {

        return TaskRunner.submit(new Runnable() {

            @Override
            public void run() {

                Exception error = null;
                int statusCode = -1;
                byte[] responseBody = null;
                Header[] headers_resp = null;

                HttpResponse response = null;
                HttpPost request = new HttpPost(url);
                // The caller's headers map, applied next, can replace this by using the same name.
                request.setHeader("Content-Type", "text/xml");

                // A null map is allowed; each entry is set with setHeader, so repeated names end
                // up with one value.
                if (null != headers) {
                    for (String key : headers.keySet()) {
                        String value = headers.get(key);
                        request.setHeader(key, value);
                    }
                }

                Logger.debug(TAG, "url ="+url);
                Header[] hArray = request.getAllHeaders();
                for (int i = 0; i < hArray.length; i++) {
                    Header h = hArray[i];
                    Logger.debug(TAG, h.getName() + ": " + h.getValue());
                }
                try {
                    // Inside the try, so an encoding failure reaches onResponseFailure. Sent as
                    // UTF-8, so any text survives as sent.
                    request.setEntity(new StringEntity(data, "UTF-8"));
                    response = client.execute(request, context);
                    Logger.debug(TAG, "After execute httpPost");
                } catch (Exception e) {
                    error = e;
                    Logger.debug(TAG, "Exception message="+e.getMessage()+" string="+e.toString());
                }

                if (null == error && null != response) {
                    Logger.debug(TAG, "Response =" + response.toString());
                    statusCode = response.getStatusLine().getStatusCode();
                    headers_resp = response.getAllHeaders();
                    HttpEntity entity = response.getEntity();
                    try {
                        responseBody = callback.processEntity(entity);
                    } catch (Exception e) {
                        error = e;
                    }
                }

                // Final copies for use within the callback runnables below.

                final Exception error_final = error;
                // As in the other POST variants, this message goes to the callback only for a
                // status of 300 or more with no exception.
                final Exception error_final_notsuccess = new Exception("HTTP Status > 300");
                final int statusCode_final = statusCode;
                final byte[] responseBody_final = responseBody;
                final Header[] headers_final = headers_resp;
                Logger.debug(TAG, "status ="+statusCode_final);
                if (null == error_final && statusCode_final < 300) {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseSuccess(statusCode_final, headers_final,
                                    responseBody_final);
                        }
                    });
                }
                else if (null == error_final) {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseFailure(statusCode_final, headers_final,
                                    responseBody_final, error_final_notsuccess);
                        }
                    });
                }
                else {
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            Throwable e_local = (error_final != null) ? error_final : new Throwable("Error Unknown");
                            callback.onResponseFailure(statusCode_final, headers_final,
                                    responseBody_final, e_local);
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns the map into a UTF-8 x-www-form-urlencoded entity, with one pair per map entry in the
     * map's iteration order.
     */
    public HttpEntity createFormEntity(Map<String, String> params) {

        // Null and empty maps both give null, which the callers pass to setEntity so no body is
        // sent.
        if (null == params || params.isEmpty())
            return null;

        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        for (Entry<String, String> entry : params.entrySet()) {
            Logger.verbose(TAG, String.format("Adding param: %s=%s", entry.getKey(), entry.getValue()));
            paramsList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        UrlEncodedFormEntity formEntity;
        try {
            // Naming UTF-8 makes non-Latin characters percent-encode as UTF-8 bytes; for example,
            // a space becomes "+" in the body.
            formEntity = new UrlEncodedFormEntity(paramsList, "UTF-8");
            return formEntity;
        }

        catch (Exception e) {
        }
        // Reached only when building the entity threw, so callers get the same null as for an
        // empty map and send no body.
        return null;

    }

    /**
     * Returns the URL unchanged when the URL or params are null or params are empty; otherwise it
     * adds every entry as a query pair.
     */
    private String appendParams(String url, Map<String, String> params)
    {
        // Checks for a null URL before creating the StringBuilder.
        if (null == url || null == params || params.isEmpty())
            return url;

        StringBuilder result = new StringBuilder(url);

        int i = 0;
        for (Entry<String, String> entry : params.entrySet()) {
            // The first entry gets "?" and every later one "&". For example, {a: "1", b: "2&3"}
            // appended to "/x" gives "/x?a=1&b=2%263".
            String separator = (i++ == 0) ? "?" : "&";
            // Keys and values are URL encoded, so spaces and '&' keep the URL well formed.
            result.append(String.format("%s%s=%s", separator, Uri.encode(entry.getKey()),
                    Uri.encode(entry.getValue())));
        }

        // A URL that already has a query string still gets "?" before the first added pair.
        return result.toString();
    }

    /**
     * Socket factory backed by a TLS context that uses the platform's default trust managers.
     */
    private class TlsSocketFactory extends SSLSocketFactory {

        /**
         * Created in the constructor; both createSocket overrides get their sockets from its
         * socket factory.
         */
        SSLContext sslContext;

        /**
         * The truststore goes to the parent class, while the sockets themselves come from the
         * separate TLS context built here.
         */
        public TlsSocketFactory(KeyStore truststore) throws java.security.GeneralSecurityException {

            super(truststore);

            try {
                sslContext = SSLContext.getInstance("TLS");

                // Null key managers, trust managers and random source make the JSSE use its
                // default providers for each.
                sslContext.init(null, null, null);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            try {
                // Layers TLS over an existing connected socket for the given host and port;
                // autoClose decides whether closing the TLS socket also closes the underlying one.
                return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        @Override
        public Socket createSocket() throws IOException {
            try {
                // Returns an unconnected socket from the TLS context's factory.
                return sslContext.getSocketFactory().createSocket();
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * This should only be used to fool the compiler to not force a signature in throws clause.
         */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            // The unchecked cast lets a checked exception leave without being declared, and
            // callers write "throw rethrow(t)" so the compiler sees the method end.
            throw (T) t;
        }
    }
}
