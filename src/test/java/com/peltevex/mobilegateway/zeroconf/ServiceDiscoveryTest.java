package com.peltevex.mobilegateway.zeroconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.junit.After;
import org.junit.Test;

/**
 * Multicast DNS on the loopback address of this machine: a JmDNS instance of the test announces the
 * service, the library's ServiceDiscovery looks for it.
 */
public class ServiceDiscoveryTest {

  private static final String TYPE = "_http._tcp.local.";

  private final InetAddress address = InetAddress.getLoopbackAddress();
  private final List<String> reports = new CopyOnWriteArrayList<>();
  private final CountDownLatch reported = new CountDownLatch(1);
  private JmDNS announcer;

  private final ServiceDiscoveryDelegate delegate = new ServiceDiscoveryDelegate() {
    public void serviceDiscovered(ServiceDiscovery source, String queryDomain, String serviceName, String hostName, String domain, int port) {
      reports.add("found " + queryDomain + " " + serviceName + " " + domain + ":" + port);
      reported.countDown();
    }

    public void serviceDiscoveryStopped(ServiceDiscovery source) {
      reports.add("stopped");
      reported.countDown();
    }
  };

  @After
  public void closeAnnouncer() throws Exception {
    if (announcer != null) announcer.close();
  }

  @Test
  public void findsTheNamedServiceAnnouncedOnThisMachineOnce() throws Exception {
    announcer = JmDNS.create(address, "gateway-host");
    // Another service of the same type must not be taken for the named one
    announcer.registerService(ServiceInfo.create(TYPE, "Other Service", 8080, ""));
    announcer.registerService(ServiceInfo.create(TYPE, "Test Gateway", 9444, ""));
    awaitAnnounced("Test Gateway");

    new ServiceDiscovery(delegate).discover(3000, address, "Test Gateway");

    assertTrue("nothing reported", reported.await(10, TimeUnit.SECONDS));
    // Past the timeout: the closed discovery reports nothing more
    Thread.sleep(3500);
    assertEquals(List.of("found " + TYPE + " Test Gateway " + address.getHostAddress() + ":9444"), reports);
  }

  @Test
  public void reportsStoppedWhenNoSuchServiceIsThere() throws Exception {
    new ServiceDiscovery(delegate).discover(1000, address, "Absent Gateway");

    assertTrue("nothing reported", reported.await(10, TimeUnit.SECONDS));
    assertEquals(List.of("stopped"), reports);
  }

  /** The announcer hears its own announcement once its probing is over (a few seconds). */
  private void awaitAnnounced(String name) throws InterruptedException {
    CountDownLatch announced = new CountDownLatch(1);
    announcer.addServiceListener(TYPE, new ServiceListener() {
      public void serviceAdded(ServiceEvent event) {
      }

      public void serviceRemoved(ServiceEvent event) {
      }

      public void serviceResolved(ServiceEvent event) {
        if (event.getName().equals(name)) announced.countDown();
      }
    });
    assertTrue("multicast announcement not heard", announced.await(15, TimeUnit.SECONDS));
  }
}
