/*
 * Tracks a sync controller's session state and mirrors it into a session object for registered
 * listeners. After initialize attaches a controller, each state change it reports goes through
 * onSyncStateChanged. That method builds a new session on connect or drops it on disconnect, then
 * relays the state to the listeners added so far.
 */
package tv.belsario.screen.api.session.bicast

import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.sync.SyncController
import tv.belsario.utils.Logger

// Session states: 1 = disconnected, 2 = connecting, 3 = connected
class BelsarioBicastSessionManager {
    var session: BelsarioBicastSession? = null
    /**
     * Starts at 1 (disconnected) until initialize copies the controller's state; isConnecting and
     * isConnected read it directly.
     */
    var sessionState: Int = 1
    private var syncController: SyncController? = null
    /**
     * Plain list: adding the same listener twice makes it get notified twice, and removal drops
     * only the first match.
     */
    private val sessionStateListeners: MutableList<SessionStateListener> = ArrayList()
    private val sessionStateChangedHandler: SessionStateListener = SessionStateListener { state -> onSyncStateChanged(state) }

    fun addSessionStateListener(listener: SessionStateListener) {
        SessionEventLogger.log(TAG, null, "ADD-ST-LSTN", "", Logger.TYPE.VERBOSE)
        sessionStateListeners.add(listener)
    }

    fun removeSessionStateListener(listener: SessionStateListener) {
        SessionEventLogger.log(TAG, null, "RMV-ST-LSTN", "", Logger.TYPE.VERBOSE)
        sessionStateListeners.remove(listener)
    }

    val isConnecting: Boolean
        get() = sessionState == 2
    val isConnected: Boolean
        get() = sessionState == 3

    fun initialize(syncController: SyncController) {
        SessionEventLogger.log(TAG, null, "INIT", "", Logger.TYPE.VERBOSE)
        this.syncController = syncController
        // Seeds the state from the controller before listening, so a session that is already
        // connected is built and announced without waiting for a change event.
        sessionState = syncController.getSessionState()
        if (isConnected) onSyncStateChanged(sessionState)
        syncController.addSessionStateListener(sessionStateChangedHandler)
    }

    private fun onSyncStateChanged(newSyncState: Int) {
        sessionState = newSyncState
        // Any other state, such as 2 (connecting), only updates sessionState; the old session
        // stays and no listener is told.
        when (newSyncState) {
        3 -> {
            SessionEventLogger.log(TAG, null, "CNCT-SUCS",
                "syncController = " + syncController, Logger.TYPE.VERBOSE)
            // Without a controller the state still becomes 3, but no session is built and no
            // listener is notified.
            if (syncController != null) {
                // Each connect event replaces any earlier session, so two 3 events in a row build
                // two sessions; listeners notified below already see the new one.
                session = BelsarioBicastSession(
                    syncController!!
                )
                    for (listener in sessionStateListeners) {
                    listener.onSessionStateChanged(3)
                    }
                }
            }
        1 -> {
            SessionEventLogger.log(TAG, null, "DCNT", "", Logger.TYPE.VERBOSE)
            // Cleared before notifying, so listeners reading session on state 1 get null.
            session = null
            for (listener in sessionStateListeners) {
                listener.onSessionStateChanged(1)
            }
        }
        }
    }

    companion object {
        private const val TAG = "VZBSDK_BelsarioBicastSessionManager"
    }
}
