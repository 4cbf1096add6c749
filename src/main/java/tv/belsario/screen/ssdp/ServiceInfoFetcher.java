/*
 * Downloads a device description over HTTP and completes a ScreenDevice from it. fetch wraps the
 * device and URL in a ServiceInfoTask carrying a retry count. The task's doExecute issues a
 * short-timeout GET with a DeviceDescriptionParser as the XML handler. That parser writes into the
 * same ScreenDevice the success path then inspects: DIAL entries lacking both manufacturer and
 * model name are reported as failures, and all others go to the listener's onSuccess.
 */
package tv.belsario.screen.ssdp;

import org.apache.http.Header;

import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.RetryableCommand;
import tv.belsario.util.BelsarioError;
import tv.belsario.net.http.HttpRequestQueue;
import tv.belsario.net.http.XmlResponseHandler;

/**
 * @class ServiceInfoFetcher
 *
 * @description Fetch Service instance info given SSDP discovery result
 * 
 */
public class ServiceInfoFetcher {

    public static final String TAG = ServiceInfoFetcher.class.getSimpleName();

    /**
     * This value is passed to setRetries on every task this fetcher creates.
     */
    private final int retries = 2;

    public ServiceInfoFetcher() {
    }

    public void fetch(String url, ScreenDevice device, ResponseListener<ScreenDevice> responseListener) {
        // A new task is made for each call, so every fetch keeps its own device and URL.
        new ServiceInfoTask(device, url).setRetries(retries).execute(responseListener);
    }

    private class ServiceInfoTask extends RetryableCommand<ScreenDevice> {

        private ScreenDevice serviceInstance;
        private String url;

        public ServiceInfoTask(ScreenDevice service, String url) {
            this.serviceInstance = service;
            this.url = url;
        }

        @Override
        protected void doExecute(final ResponseListener<ScreenDevice> responseListener) {
            final long startTime = System.currentTimeMillis();
            // The parser is given serviceInstance itself, so the fields it fills are the ones
            // handleSuccess checks.
            DeviceDescriptionParser handler = new DeviceDescriptionParser(serviceInstance);
            HttpRequestQueue.getInstance().getWithShortTimeout(url, new XmlResponseHandler<DeviceDescriptionParser>(handler) {
                @Override
                public void handleSuccess(int statusCode, Header[] headers) {
                    long endTime = System.currentTimeMillis();
                    long duration = endTime - startTime;

                    // A DIAL reply whose manufacturer and modelName are both still UNKNOWN_VALUE
                    // counts as failed. If either one was filled, for example only modelName, the
                    // device is accepted.
                    if (serviceInstance.serviceType.equalsIgnoreCase(SsdpSocket.SEARCH_DIAL) &&
                            serviceInstance.manufacturer.equalsIgnoreCase(ScreenDevice.UNKNOWN_VALUE) &&
                            serviceInstance.modelName.equalsIgnoreCase(ScreenDevice.UNKNOWN_VALUE)) {
                        responseListener.onFailure(
                                BelsarioError.create("COMMAND_FAILED", "Incomplete DIAL service"));
                    }
                    else {
                        if (serviceInstance.serviceType.equalsIgnoreCase(SsdpSocket.SEARCH_DIAL)) {
                            // Only DIAL services take applicationUrl from the response headers.
                            // With several Application-URL headers the last one wins; with none,
                            // the field stays UNKNOWN_VALUE.
                            for (Header header : headers) {
                                if (header.getName().equalsIgnoreCase(SsdpSocket.HEADER_APPLICATION_URL)) {
                                    // Grab the URL from the Application-URL header
                                    serviceInstance.applicationUrl = header.getValue();
                                }
                            }
                            Logger.debug(ServiceInfoTask.this.tag, "Found DIAL service");
                            Logger.debug(ServiceInfoTask.this.tag, serviceInstance.toString());
                        }
                        responseListener.onSuccess(serviceInstance);
                    }
                }

                @Override
                public void handleFailure(int statusCode, Header[] headers, Throwable error) {
                    // A null error keeps this default message. The duration, URL and status are
                    // logged before the failure goes to the listener.
                    String errMsg = "Unknown error getting SSDP service info";
                    if (null != error) {
                        errMsg = error.getLocalizedMessage();
                    }
                    long endTime = System.currentTimeMillis();
                    long duration = endTime - startTime;
                    Logger.debug(ServiceInfoTask.this.tag, "onFailure in " + duration + " mServiceInstance:" + serviceInstance.toString());
                    Logger.debug(ServiceInfoTask.this.tag, "FAILED get to URL=" + url + " with status=" + statusCode +
                            " and error=" + errMsg + " mServiceInstance:" + serviceInstance.toString());
                    responseListener.onFailure(
                            BelsarioError.create("COMMAND_FAILED", errMsg));
                }

            });
        }
    }
}
