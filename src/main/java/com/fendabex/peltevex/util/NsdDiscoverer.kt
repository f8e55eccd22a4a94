/*
 * Looks on the local network for one named HTTP service through Android NSD and hands its resolved
 * host, address and port to a subclass. startDiscover starts the browse on a new thread and arms a
 * 5000 ms timer that stops it. onServiceFound keeps only services of the expected type with either
 * accepted name, and it resolves each match. A successful resolve cancels the timer, sets
 * serviceResolved and stops the browse, so the stop callback that follows reports nothing further.
 * When the timeout stops the browse instead, the flag is still unset and the subclass gets
 * onServiceDiscoveryStopped.
 */
package com.fendabex.peltevex.util

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdManager.DiscoveryListener
import android.net.nsd.NsdManager.ResolveListener
import android.net.nsd.NsdServiceInfo
import com.peltevex.utils.LogSanitizer
import com.fendabex.peltevex.factory.WelneTraFactory
import java.util.Timer
import java.util.TimerTask
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class NsdDiscoverer(val context: Context) : DiscoveryListener {
    private val log: Logger = LoggerFactory.getLogger(this.javaClass)
    val SERVICE_TYPE = "_http._tcp."
    val SERVICE_NAME = WelneTraFactory.get().bonjourServiceName
    val ALT_SERVICE_NAME = "PelteVex Gateway"
    /**
     * Null when the system service is unavailable; startDiscover then reports an error and starts
     * nothing.
     */
    private val nsdManager: NsdManager? = (context.getSystemService(Context.NSD_SERVICE) as? NsdManager)
    /**
     * There is one timer per instance. A resolve cancels it, and Timer.schedule throws
     * IllegalStateException on a cancelled timer, so startDiscover can only be run again on an
     * instance that has not yet resolved a service.
     */
    private val timer: Timer
    /**
     * Set once a found service has resolved; the stop that follows then ends only the browse.
     */
    private var serviceResolved = false

    fun startDiscover() {
        log.debug("Start discovery...")
        if (nsdManager === null) {
            log.error("Unable to retrieve NsdManager instance!")
            onServiceDiscoverError("Unable to retrieve NsdManager instance!")
            return
        }
        // The browse starts on its own thread, and its results come back through this object's
        // DiscoveryListener methods.
        Thread { nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this@NsdDiscoverer) }.start()
        // Stop discovery after a fixed timeout
        timer.schedule(object : TimerTask() {
            override fun run() {
                log.debug("Timer fire")
                try {
                    // Stopping leads to onDiscoveryStopped. Exceptions, such as the one thrown
                    // when the browse never started and the listener is not registered, are logged
                    // and dropped.
                    nsdManager.stopServiceDiscovery(this@NsdDiscoverer)
                } catch (ex: Exception) {
                    log.error(ex.message)
                }
            }
        }, 5000)
    }

    protected abstract fun onServiceDiscovered(
        serviceName: String,
        hostName: String,
        ipAddress: String,
        servicePort: Int
    )

    protected abstract fun onServiceDiscoverError(errMsg: String)
    protected abstract fun onServiceDiscoveryStopped()
    override fun onServiceFound(service: NsdServiceInfo?) {
        log.debug(LogSanitizer()
            .sanitize("Service found: " + service?.host + ", " + service?.port + ", " + service?.serviceName + ", " + service?.serviceType))
        // Only the exact type string together with one of the two names qualifies. The safe calls
        // mean a null service fails the test.
        if (service?.serviceType == SERVICE_TYPE && (service?.serviceName == SERVICE_NAME || service?.serviceName == ALT_SERVICE_NAME )) {
            log.debug("Found service we're after, resolve now...")
            nsdManager?.resolveService(
                service,
                object : ResolveListener {
                    // A failed resolve is only logged; the browse keeps running until the timer or
                    // a later resolve stops it.
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        log.warn("Resolve failed!")
                    }

                    override fun onServiceResolved(resolved: NsdServiceInfo?) {
                        log.debug("Service resolved")
                        // Cancelling first keeps the 5 s timeout from stopping discovery after a
                        // result; the browse is stopped here instead, without a stopped callback.
                        timer.cancel()
                        serviceResolved = true
                        try {
                            nsdManager?.stopServiceDiscovery(this@NsdDiscoverer)
                        } catch (ex: Exception) {
                            log.error(ex.message)
                        }
                        // The null check comes after stopping, so a null result still ends
                        // discovery and is reported through onServiceDiscoveryStopped.
                        if (resolved == null) {
                            log.error("NsdServiceInfo null!")
                            onServiceDiscoveryStopped()
                            return
                        }
                        log.debug(LogSanitizer().sanitize("Service info: $resolved"))
                        // SERVICE_NAME is reported even when the match was ALT_SERVICE_NAME.
                        // InetAddress.getHostName may perform a reverse lookup.
                        this@NsdDiscoverer.onServiceDiscovered(
                            SERVICE_NAME,
                            resolved.host.hostName,
                            resolved.host.hostAddress,
                            resolved.port
                        )
                    }
                })
        }
    }

    override fun onServiceLost(service: NsdServiceInfo?) {
        log.debug("Service lost...")
    }

    override fun onDiscoveryStopped(serviceType: String) {
        log.debug(LogSanitizer().sanitize("Discovery stopped: $serviceType"))
        // When serviceResolved is set, the stop came from a resolve that already reported through
        // onServiceDiscovered, so no second callback is made.
        if (!serviceResolved) this.onServiceDiscoveryStopped()
    }

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        log.warn("Start discovery failed...")
        // errorCode is an NsdManager failure code, passed on inside the message text.
        onServiceDiscoverError("Start discovery failed: $errorCode")
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        log.warn("Stop discovery failed!")
        // Asks NsdManager to stop again, and each further failure leads to another attempt.
        nsdManager?.stopServiceDiscovery(this)
    }

    override fun onDiscoveryStarted(serviceType: String) {
        log.debug(LogSanitizer().sanitize("Discovery started: $serviceType"))
    }

    init {
        timer = Timer("Discovery timer")
    }
}
