/*
 * Holds one device's identity and model details; toString prints only the friendly name, type and
 * id, leaving the model and manufacturer fields out.
 */
package tv.belsario.screen.api.session.model.device

data class BelsarioDevice(
        val deviceId: String,
        val friendlyName: String,
        val modelName: String,
        val modelNumber: String?,
        val manufacturer: String?,
        val deviceType: BelsarioDeviceType?
) {
    override fun toString(): String {
        return "(friendlyName='$friendlyName', deviceType=$deviceType, deviceId='$deviceId')"
    }
}
