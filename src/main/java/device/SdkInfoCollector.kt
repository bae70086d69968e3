/*
 * Returns a new StcModel built from fixed values on every call.
 */
package device

import telemetry.model.StcModel

/**
 * The SDK's own format and version, sent as the stc part of every event.
 */
class SdkInfoCollector {
    fun collect(): StcModel {
        return StcModel(1, "android", "1.0.1")
    }
}
