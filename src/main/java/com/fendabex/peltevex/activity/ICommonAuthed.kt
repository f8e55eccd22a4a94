package com.fendabex.peltevex.activity

import com.peltevex.mobilegateway.connectivity.IGatewayClient
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import java.io.IOException

/**
 * Adds an authenticated client to the unauthed contract; it throws on I/O or parse failure.
 */
interface ICommonAuthed:ICommonUnauthed {
    @Throws(IOException::class, XmlResultParseException::class)
    fun newAuthedGatewayClient():IGatewayClient
}
