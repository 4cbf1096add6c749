/*
 * Exposes the current member devices and lets one presence callback be set or removed.
 */
package tv.belsario.screen.api.session.common

import tv.belsario.screen.api.session.model.device.BelsarioDevice

interface BelsarioMemberPresenceClient {
    fun setPresenceCallback(presenceCallback: IPresenceCallback)
    fun removePresenceCallback()
    val members: List<BelsarioDevice>
}
