package device

import telemetry.model.ClientInfo

/**
 * Class to build and provide client information.
 *
 * This class stores a client ID and has the ability to convert
 * this data into a [ClientInfo] object.
 *
 * Usage:
 * ```
 * val clientInfoBuilder = ClientInfoBuilder("client123")
 * val clientInfo = clientInfoBuilder.toClientInfo()
 * ```
 */
class ClientInfoBuilder(private val clientId: String) {
    /**
     * Converts the stored client ID into a [ClientInfo] object.
     *
     * @return [ClientInfo] object containing the client ID
     */
    fun toClientInfo(): ClientInfo {
        // Nothing is validated here; each call builds a new ClientInfo from the same stored ID.
        return ClientInfo(clientId)
    }
}
