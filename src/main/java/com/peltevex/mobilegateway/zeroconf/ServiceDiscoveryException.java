package com.peltevex.mobilegateway.zeroconf;

/**
 * Thrown when the discovery service cannot be created or closed.
 */
public class ServiceDiscoveryException extends Exception {

  public ServiceDiscoveryException(String message, Throwable cause) {
    super(message, cause);
  }
}
