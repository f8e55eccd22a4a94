/*
 * Finds a service through DNS SRV records by walking up the domain of the device's own hostname.
 * discover takes the first IPv4 address on wlan0 or eth0 and resolves its canonical name. It drops
 * the first label, then queries "_discovermobile._tcp." plus each shorter suffix until a record
 * answers. A timer and the search race on notifySent, so each instance reports once, through
 * serviceDiscovered or serviceNotDiscovered. The lookups block the thread that calls discover.
 */
package com.fendabex.peltevex.util

import org.slf4j.LoggerFactory
import org.xbill.DNS.Lookup
import org.xbill.DNS.SRVRecord
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

abstract class DnsDiscoverer {
    abstract fun serviceDiscovered(hostname: String, port: Int)
    abstract fun serviceNotDiscovered()

    companion object {
        private val log = LoggerFactory.getLogger(DnsDiscoverer::class.java)

        // Interface names match case-insensitively; the first IPv4 address in enumeration order
        // wins, and null means neither interface has one.
        fun retrieveLocalHostAddress(): InetAddress? {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                log.debug("NI: ${iface.name}")
                if (iface.name.equals("wlan0", true) || iface.name.equals("eth0", true)) {
                    val inetAddrs = iface.inetAddresses
                    while (inetAddrs.hasMoreElements()) {
                        val iA = inetAddrs.nextElement()
                        if (iA is Inet4Address) {
                            log.debug("InetA: ${iA.canonicalHostName}")
                            log.debug("InetA: ${iA.hostAddress}")
                            return iA
                        }
                    }
                }
            }

            return null
        }

        @Throws(SocketException::class)
        fun dumpNetworkInterfaces() {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                log.debug("NI: ${iface.name}")
                val inetAddrs = iface.inetAddresses
                while (inetAddrs.hasMoreElements()) {
                    val iA = inetAddrs.nextElement()
                    log.debug("\tInetA canhostname: ${iA.canonicalHostName}")
                    log.debug("\tInetA hostaddress: ${iA.hostAddress}")
                }
            }
        }
    }

    private val instanceLog = LoggerFactory.getLogger(javaClass)

    /**
     * Never reset, so an instance sends at most one notification across all discover calls.
     */
    private val notifySent = AtomicBoolean(false)

    fun discover() {
        var serviceFound = false
        val host: String? = retrieveLocalHostAddress()?.canonicalHostName
        if (host == null) {
            instanceLog.warn("Unable to determine hostname!")
            serviceNotDiscovered()
            return
        }

        instanceLog.debug("Have host: $host")

        val hostComps = host.split(Regex("\\."))
        // At least three labels are needed, because the first is dropped and the loop needs two
        // left; for example "host.lan" is rejected here.
        if (hostComps.size <= 2) {
            instanceLog.warn("not enough domain components!")
            serviceNotDiscovered()
            return
        }

        instanceLog.debug("Domain comps:$hostComps")

        var remaining = hostComps.drop(1)
        instanceLog.debug("remaining domain comps:$remaining")

        // After 6000 ms the timer reports failure if the search has not answered yet; it still
        // fires after a success, but the flag blocks a second callback.
        Timer("DnsDiscoverer timer").schedule(object : TimerTask() {
            override fun run() {
                if (notifySent.compareAndSet(false, true))
                    serviceNotDiscovered()
            }
        }, getTimeOut())

        // For "pc1.office.example.com" this tries "_discovermobile._tcp.office.example.com", then
        // "_discovermobile._tcp.example.com", and stops before the single label "com".
        while (remaining.size > 1) {
            val srvName = getBaseServiceName() + remaining.joinToString(".")
            instanceLog.debug("trying for service: $srvName")
            val data = queryService(srvName)
            if (data != null) {
                serviceFound = true
                if (notifySent.compareAndSet(false, true))
                    serviceDiscovered(data.first,
                        data.second)
                break
            }
            remaining = remaining.drop(1)
        }

        // Also reached when every suffix fails before the timeout; whichever of this path and the
        // timer claims the flag first sends the one notification.
        if (!serviceFound) {
            if (notifySent.compareAndSet(false, true))
                serviceNotDiscovered()
        }
    }

    /**
     * Takes records[0] as returned, without ordering by priority or weight; toString(true) drops
     * the trailing dot from the target.
     */
    private fun queryService(srvName: String): Pair<String, Int>? {
        instanceLog.debug("querying for: $srvName")
        var data: Pair<String, Int>? = null
        try {
            val lookup = newDnsLookup(srvName)
            val records = lookup.run()
            if (records != null) {
                if (records.isNotEmpty()) {
                    val rec = records[0] as SRVRecord
                    instanceLog.debug("Found host:" + rec.target)
                    instanceLog.debug("Port: " + rec.port)
                    data = Pair(rec.target.toString(true), rec.port)
                }
            } else {
                instanceLog.debug("No records found.")
            }
        } catch (e: Exception) {
            instanceLog.error(e.message)
        }
        return data
    }

    fun getBaseServiceName(): String {
        return "_discovermobile._tcp."
    }

    fun getTimeOut(): Long {
        return 6000L
    }

    @Throws(TextParseException::class)
    fun newDnsLookup(srvName: String): Lookup {
        return Lookup(srvName, Type.SRV)
    }
}
