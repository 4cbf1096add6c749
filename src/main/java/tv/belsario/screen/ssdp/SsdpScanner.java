/*
 * Runs SSDP discovery on a shared SsdpSocket using three background tasks. One task sends a search
 * for each target every round, one receives unicast replies, and one receives multicast
 * announcements. Each parsed ScreenDevice goes to fetchServiceInfo, which downloads its
 * description and, on success, passes it to every registered ScanListener. startScan opens the
 * socket and submits whichever tasks are not running. stopScan clears the flags, cancels the tasks
 * and closes the socket, which unblocks the receivers.
 */
package tv.belsario.screen.ssdp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.BelsarioError;
import tv.belsario.net.http.TaskRunner;

public class SsdpScanner {

    private static final String TAG = SsdpScanner.class.getSimpleName();
    private static final String PERFORMANCE_TAG = "SSDPPerformance";
    /**
     * This is the pause after each round of searches, so a full round also includes the time spent
     * sending.
     */
    private static final long SCAN_INTERVAL_MS = 100L;

    SsdpSocket                socket;
    /**
     * The sender sets this at the start of each round, and the receivers subtract it to log how
     * long after the latest search a reply arrived. Before the first round it is -1.
     */
    private long              lastSearchTime       = -1L;
    // Set when a task is submitted, so a second startScan starts no duplicate; a task that ends
    // clears its flag only while its socket is still the scanner's
    private volatile boolean  sendingActive        = false;
    private volatile boolean  multicastActive      = false;
    private volatile boolean  unicastActive        = false;
    // Controls whether the multicast receiver is started
    private boolean           enabled              = true;
    private Future<?>         sendFuture;
    private Future<?>         multicastFuture;
    private Future<?>         unicastFuture;

    private ArrayList<String>              searchTargets;
    /**
     * A copy-on-write set lets a listener remove itself while notifyListeners is iterating, as the
     * registry's scan listener does.
     */
    private CopyOnWriteArraySet<ScanListener> listeners;

    public interface ScanListener {
        void onDeviceFound(ScreenDevice device);
    }

    public SsdpScanner() {
        searchTargets = new ArrayList<String>();
        listeners = new CopyOnWriteArraySet<ScanListener>();
    }

    public void addSearchTarget() {
        // Each call adds another DIAL entry and duplicates are kept, so calling it twice sends two
        // identical searches every round.
        searchTargets.add(SsdpSocket.SEARCH_DIAL);
    }

    public void startScan() {
        Logger.info(TAG, "Starting scan");

        // The socket is reused while the field holds one. If opening fails, the method returns
        // before any task is submitted.
        if (null == socket) {
            socket = new SsdpSocket();
            try{
                socket.open();
            }
            catch (Exception e) {
                Logger.error(TAG, "Failed SSDPSocket init " + e.toString());
                return;
            }
        }

        // Each flag is set before its task is submitted, so calling startScan again while tasks
        // run submits no duplicates.
        if (!multicastActive && enabled){
            multicastActive = true;
            multicastFuture = TaskRunner.submit(new MulticastReceiver());
        }

        if(!unicastActive){
            unicastActive = true;
            unicastFuture = TaskRunner.submit(new UnicastReceiver());
        }

        if (!sendingActive){
            sendingActive = true;
            sendFuture = TaskRunner.submit(new SearchSender());
        }
    }

    public void stopScan() {
        Logger.info(TAG, "Stopping scan");

        // Stop sending and receiving tasks
        sendingActive = false;
        multicastActive = false;
        unicastActive = false;

        // Cancel and interrupt tasks
        if (null != sendFuture) {
            sendFuture.cancel(true);
        }
        if (null != multicastFuture) {
            multicastFuture.cancel(true);
        }
        if (null != unicastFuture) {
            unicastFuture.cancel(true);
        }

        // Setting the field to null lets the next startScan open a new socket. Old tasks still
        // hold the closed one; on exit they see it differs from the field and leave the new tasks'
        // flags alone.
        if (null != socket) {
            socket.close();
            socket = null;
        }
    }

    public void addListener(ScanListener l){
        listeners.add(l);
    }

    public void removeListener(ScanListener l){
        listeners.remove(l);
    }

    private void notifyListeners(ScreenDevice service) {
        for (ScanListener l : listeners){
            l.onDeviceFound(service);
        }
    }

    public void fetchServiceInfo(ScreenDevice service) {
        // parseResponse leaves location as "NONE" when the message had no LOCATION header, and
        // then there is nothing to fetch.
        if ( service.location.equalsIgnoreCase("NONE")) {
            // No LOCATION header was found in the SSDP message
            Logger.debug(PERFORMANCE_TAG, "Service URL is NONE "+ service.toString());
            return;
        }

        Logger.debug(PERFORMANCE_TAG, "---------- REQUEST Instance dump----------");
        final long timestamp = System.currentTimeMillis();
        Logger.debug(PERFORMANCE_TAG, "Timestamp = " + timestamp);
        Logger.debug(PERFORMANCE_TAG, service.toString());
        Logger.debug(PERFORMANCE_TAG, "---------- REQUEST Instance dump----------");

        // Each found service starts its own description fetch. Listeners are called only from
        // onSuccess, so a failed fetch produces no callback.
        new ServiceInfoFetcher().fetch(service.location, service, new ResponseListener<ScreenDevice>() {
            @Override
            public void onSuccess(ScreenDevice service) {

                final long successTimestamp = System.currentTimeMillis();
                Logger.debug(PERFORMANCE_TAG, "---------- SUCCESS Instance dump----------");
                Logger.debug(PERFORMANCE_TAG, "Timestamp = " + successTimestamp);
                Logger.debug(PERFORMANCE_TAG, service.toString());
                Logger.debug(PERFORMANCE_TAG, "----------SUCCESS Instance dump----------");

                notifyListeners(service);
            }

            @Override
            public void onFailure(BelsarioError error) {
                String message = "";
                if (null != error) {
                    message = error.getMessage();
                }
                Logger.info(TAG, "cmdGetServiceInfo failed! " + message);
            }
        });
    }

    class UnicastReceiver implements Runnable {
        /**
         * The socket is captured when the task is created, so the task keeps using the socket it
         * started with even after stopScan clears the field.
         */
        private final SsdpSocket socket = SsdpScanner.this.socket;

        @Override
        public void run() {
            while(unicastActive) {
                try {
                    ScreenDevice service = socket.receiveUnicast();
                    if(null != service) {
                        // The time is measured from the start of the sender's latest round; a
                        // reply received 40 ms after that round began logs 40.
                        final long discoveryTime = System.currentTimeMillis() - lastSearchTime;
                        Logger.debug(TAG, "SSDP unicast response time=" + Long.toString(discoveryTime) + " for URL=" + service.location);

                        // Unicast callbacks contain no service info and must be retrieved separately
                        // This is done asynchronously and may cause onDeviceFound to be called after loop is paused
                        fetchServiceInfo(new ScreenDevice(service));
                    }
                } catch (IOException e) {
                    // Socket was most likely closed
                    Logger.info(TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }
            // Only a task whose socket is still the current one clears the flag, so a task left
            // over from a closed socket cannot mark a newer receiver as stopped.
            if (socket == SsdpScanner.this.socket) {
                unicastActive = false;
            }
        }
    }

    class MulticastReceiver implements Runnable {
        private final SsdpSocket socket = SsdpScanner.this.socket;

        @Override
        public void run() {
            while(multicastActive) {
                try {
                    // This call blocks until a datagram arrives. A null result, such as an
                    // M-SEARCH, an empty packet or an unsupported type, is skipped and the loop
                    // waits again.
                    ScreenDevice service = socket.receiveMulticast();
                    if( null != service) {
                        final long discoveryTime = System.currentTimeMillis() - lastSearchTime;
                        Logger.debug(TAG, "SSDP multicast response time=" + Long.toString(discoveryTime) + " for URL=" + service.location);

                        // Multicast NOTIFY callbacks contain no service info and must be retrieved separately
                        // This is done asynchronously and may cause onDeviceFound to be called asynchronously
                        fetchServiceInfo(service);
                    }
                } catch (IOException e) {
                    // Socket was most likely closed
                    Logger.info(TAG, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }
            // Local flag to maintain a known, consistent state of the thread
            if (socket == SsdpScanner.this.socket) {
                multicastActive = false;
            }
        }
    }

    /** the search messages are repeated indefinitely on a timer */
    class SearchSender implements Runnable {
        private final SsdpSocket socket = SsdpScanner.this.socket;

        @Override
        public void run() {
            int round = 0;
            while(sendingActive) {
                try {
                    // round counts from 1 and is used only in the log.
                    ++round;
                    Logger.info(TAG, "----------------------------------");
                    Logger.info(TAG, "SSDP Scan Round = " + round);
                    Logger.info(TAG, "----------------------------------");
                    lastSearchTime = System.currentTimeMillis();

                    // Every target is sent once per round from the unicast socket, so the replies
                    // reach UnicastReceiver.
                    for (String searchTarget : searchTargets) {
                        socket.sendSearch(searchTarget);
                    }

                    Thread.sleep(SCAN_INTERVAL_MS);

                } catch (InterruptedException e1) {
                    Logger.info(TAG, "SendSSDPTask sleep failed");
                    // An interrupt, such as the one from stopScan's cancel(true), ends the loop
                    // during the pause.
                    break;
                } catch (IOException e) {
                    // Socket was most likely closed
                    Logger.info(TAG, "SendSSDPTask IOException");
                    break;
                }
            }
            // Local flag to maintain a known, consistent state of the thread
            if (socket == SsdpScanner.this.socket) {
                sendingActive = false;
            }
        }
    }
}
