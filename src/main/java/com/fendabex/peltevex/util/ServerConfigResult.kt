/*
 * Wraps the outcome of a server-config lookup and converts it into an Android Message whose arg1
 * holds Statics.SUCCESS or Statics.ERROR.
 */
package com.fendabex.peltevex.util

import android.os.Message
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig
import net.openid.appauth.AuthorizationServiceConfiguration

interface ServerConfigResult {
    fun getAsMessage(): Message

    data class Success(
        val serverConfig: XmlResultServerConfig,
        val authorizationServiceConfiguration: AuthorizationServiceConfiguration?) : ServerConfigResult {

        override fun getAsMessage(): Message {
            // Only arg1 is set; neither the server config nor the authorization configuration goes
            // into the message.
            val msg = Message.obtain()
            msg.arg1 = Statics.SUCCESS
            return msg
        }
    }

    data class Error(val errorMessage: String) : ServerConfigResult {

        override fun getAsMessage(): Message {
            val msg = Message.obtain()
            msg.arg1 = Statics.ERROR
            // The error text travels in obj.
            msg.obj = errorMessage
            return msg
        }
    }

}
