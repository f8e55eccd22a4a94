package com.peltevex.mobilegateway.zeroconf;

/**
 * Receives the outcome of ServiceDiscovery.discover, on the discovery's own thread: either one
 * serviceDiscovered or one serviceDiscoveryStopped.
 */
public interface ServiceDiscoveryDelegate {

  /**
   * @param source      the discovery that found the service
   * @param serviceType the service type that was queried, e.g. "_http._tcp.local."
   * @param serviceName the name of the service found
   * @param hostName    the server (host) name the service announces
   * @param ipAddress   the first IPv4 address of the service, or "" when it has none
   * @param port        the port of the service
   */
  void serviceDiscovered(ServiceDiscovery source, String serviceType, String serviceName, String hostName, String ipAddress, int port);

  /**
   * Called when the timeout passed without a matching service.
   */
  void serviceDiscoveryStopped(ServiceDiscovery source);
}
