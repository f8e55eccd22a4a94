package com.fendabex.peltevex.mdm

/**
 * Managed settings read by Restrictions and applied by IAppConfigApply. Each value is null until
 * set. gateway holds the host first and the port second.
 */
class MdmSettings {
    var gateway: Pair<String, Int>? = null
    var user: String? = null
    var apiKey: String? = null
}
