/*
 * Callback that receives each presence change as one PresenceEventResult.
 */
package tv.belsario.screen.api.session.common

import tv.belsario.screen.api.session.model.presence.PresenceEventResult

interface IPresenceCallback {
    fun onPresenceChanged(presence: PresenceEventResult)
}
