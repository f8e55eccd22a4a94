/*
 * Keys that MDM app restrictions use for gateway host, port, user and API key.
 */
package com.fendabex.peltevex.mdm

object MdmConstants {
    val GW_HOST_KEY: String = "GwHostKey"
    val GW_PORT_KEY: String = "GwPortKey"
    val GW_USER_KEY: String = "GwUserKey"
    val GW_API_KEY: String = "GwApiKey"
}
