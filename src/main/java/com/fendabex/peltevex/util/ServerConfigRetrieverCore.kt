/*
 * Performs the server-config request and the OAuth metadata lookup, then turns the outcome into an
 * Android Message. retrieveServerConfig reports a ServerConfigResult through a callback. The
 * public entry point stores a successful result in Settings before forwarding it, so listeners
 * woken by the Message already see the new configuration.
 */
package com.fendabex.peltevex.util

import android.os.Message
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.activity.ICommonUnauthed
import org.slf4j.LoggerFactory

object ServerConfigRetrieverCore {
  private val log = LoggerFactory.getLogger(javaClass)
  fun retrieveServerConfigAndSetItAndBuildMessage(
    common: ICommonUnauthed,
    callback: (Message) -> Unit
  ) {
    retrieveServerConfig(common) { result ->
      if (result is ServerConfigResult.Success) {
        Settings.get().setServerConfig(result.serverConfig, result.authorizationServiceConfiguration)
      }
      callback(result.getAsMessage())
    }
  }

  private fun retrieveServerConfig(
    common: ICommonUnauthed,
    callback: (ServerConfigResult) -> Unit
  ) {
    try {
      log.debug("calling getServerConfig...")

      val client = common.newUnauthedGatewayClient()
      val xmlServerConfig = client.serverConfig

      log.debug("calling getServerConfig...done")

      if (xmlServerConfig.isError) {
        log.error("Got error from api call: {}", xmlServerConfig.errorMessage)
        callback(ServerConfigResult.Error(xmlServerConfig.errorMessage))
      } else {
        log.debug("Api call success, settings: {}", xmlServerConfig.resultString)

        val gatewayHost = Statics.getPrefsGatewayHost(common.prefs)

        // This lookup is reached only after a non-error config and decides between three outcomes.
        // An error means the server is treated as lacking OAuth, and the config still succeeds
        // with null metadata. Present metadata is attached to the success. If neither metadata nor
        // an error is present, the result is an Error.
        fetchMetadata(gatewayHost, true) { metadata, err ->
          callback(
            when {
              err != null -> {
                log.info(
                  "Error fetching metadata of OAuth provider, we'll assume that the " +
                    "server is not OAuth capable and fall back to username+password auth",
                  err
                )
                ServerConfigResult.Success(xmlServerConfig, null)
              }
              metadata != null -> {
                log.debug("Metadata fetched successfully.")
                ServerConfigResult.Success(xmlServerConfig, metadata)
              }
              else -> {
                log.error("AppAuth is broken")
                ServerConfigResult.Error("AppAuth is broken")
              }
            }
          )
        }
      }
    } catch (e: Exception) {
      // Any exception from building the client or calling it becomes an Error, with a fixed text
      // when the exception has no message.
      log.debug("Error when retrieving server config", e)
      callback(ServerConfigResult.Error(e.message ?: "Unknown error"))
    }
  }
}
