package com.fendabex.peltevex.oem;

/**
 * Branding names and feature flags of the build. WelneTraFactory hands out the implementation.
 */
public interface IWelneTra
{
  /**
   * The name the gateway is advertised under for service discovery.
   */
  String getBonjourServiceName();

  String getServerName();

  boolean isQuickIdEnabled();
}
