/*
 * Looks for one named zeroconf service with JmDNS and reports the outcome through a delegate. Each
 * full discover call creates its own JmDNS instance bound to the given address, a timer and a
 * shared AtomicBoolean. The first event to claim that flag, either a matching resolution or the
 * timeout, sends the single callback and then closes that instance. The shorter overloads fill in
 * defaults: the local host, a 2000 ms timeout and the type returned by getDefaultServiceType.
 */
package com.peltevex.mobilegateway.zeroconf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing zeroconf (service discovery) functionality.
 *
 */
public class ServiceDiscovery {

  private Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Receives serviceDiscovered or serviceDiscoveryStopped, at most once per discover call.
   */
  private ServiceDiscoveryDelegate delegate;

  /**
   * Replaced on every discover call, so close acts on the most recent instance. Each discovery
   * closes its own instance when it ends.
   */
  private JmDNS jmDns = null;

  public ServiceDiscovery(ServiceDiscoveryDelegate delegate) throws ServiceDiscoveryException {
    this.delegate = delegate;
  }

  public void discover(String serviceName) throws ServiceDiscoveryException, UnknownHostException {
    // InetAddress.getLocalHost may throw UnknownHostException before any discovery starts.
    discover(InetAddress.getLocalHost(), serviceName, getDefaultServiceType());
  }

  public void discover(InetAddress ipAddress, String serviceName) throws ServiceDiscoveryException {
    discover(ipAddress, serviceName, getDefaultServiceType());
  }

  public void discover(int timeout, InetAddress ipAddress, String serviceName) throws ServiceDiscoveryException {
    discover(timeout, ipAddress, serviceName, getDefaultServiceType());
  }

  public void discover(InetAddress ipAddress, String serviceName, String serviceType) throws ServiceDiscoveryException {
    // The default timeout is 2000 ms.
    discover(2000, ipAddress, serviceName, serviceType);
  }

  public void discover(int timeout, InetAddress ipAddress, String serviceName, String serviceType) throws ServiceDiscoveryException {
    log.debug("Discovering services...");
    final Timer closeTimer = new Timer("DiscoveryTimer");
    // Set by the first of resolution and timeout, so only that one reports and closes.
    final AtomicBoolean finished = new AtomicBoolean();
    final JmDNS dns;

    try {
      log.debug("Creating JmDns...");
      // The local copy is what the listener and timer close. A later discover call replaces jmDns
      // but not this instance.
      dns = jmDns = JmDNS.create(ipAddress);
    } catch (IOException e) {
      log.error(e.getMessage());
      throw new ServiceDiscoveryException("Unable to create discovery service!", e);
    }

    final ServiceListener listener = new ServiceListener() {

      public void serviceAdded(ServiceEvent event) {
        log.debug(String.format("Service added: %s, type: %s", event.getName(), event.getType()));

        // For a matching name and type, this requests the service info. The result is only logged,
        // and reporting happens in serviceResolved.
        if (event.getName().equals(serviceName) && event.getType().equals(serviceType)) {

          log.debug("trying to retrieve service info...");
          ServiceInfo info = event.getDNS().getServiceInfo(event.getType(), event.getName());

          if (info != null) {
            log.debug("trying to retrieve service info...done");
          }

        }

      }

      public void serviceRemoved(ServiceEvent event) {
      }

      public void serviceResolved(ServiceEvent event) {
        log.debug(String.format("Service resolved: %s, type: %s", event.getName(), event.getType()));

        // Stays empty when the service has no IPv4 address. Otherwise the first IPv4 address is
        // used.
        String ipAddress = "";

        if (event.getInfo().getInet4Addresses() != null && event.getInfo().getInet4Addresses().length > 0) {
          ipAddress = event.getInfo().getInet4Addresses()[0].getHostAddress();
        }

        // Events for other names or types are ignored. compareAndSet lets only the first of
        // resolution and timeout report.
        if (event.getName().equals(serviceName) && event.getType().equals(serviceType) && finished.compareAndSet(false, true)) {
          delegate.serviceDiscovered(ServiceDiscovery.this, event.getType(), event.getName(), event.getInfo().getServer(), ipAddress, event.getInfo().getPort());
          // Cancelling the timer prevents the stopped callback, and the listener is removed before
          // the instance closes.
          closeTimer.cancel();
          dns.removeServiceListener(serviceType, this);
          try {
            dns.close();
          } catch (IOException e) {
            log.error(e.getMessage());
          }
        }
      }

    };

    dns.addServiceListener(serviceType, listener);

    closeTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // If resolution already claimed the flag, the timeout does nothing.
        if (!finished.compareAndSet(false, true)) return;
        log.debug("timeout reached, stopping discovery!");
        delegate.serviceDiscoveryStopped(ServiceDiscovery.this);
        dns.removeServiceListener(serviceType, listener);
        try {
          dns.close();
        } catch (IOException e) {
          log.error(e.getMessage());
        }
      }
    }, timeout);

  }

  /**
   * Does nothing when discover has never been called. An IOException is rethrown as
   * ServiceDiscoveryException.
   */
  public void close() throws ServiceDiscoveryException {
    if (jmDns != null) {
      log.debug("Closing JmDns...");
      try {
        jmDns.close();
        log.debug("Closing JmDns...done");
      } catch (IOException e) {
        log.error(e.getMessage());
        throw new ServiceDiscoveryException("Unable to close service discovery!", e);
      }
    }
  }

  /**
   * Subclasses can override this to change the type used by the overloads that take no type.
   */
  protected String getDefaultServiceType() {
    return "_http._tcp.local.";
  }

}
