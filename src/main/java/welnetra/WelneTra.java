package welnetra;

import com.fendabex.peltevex.oem.IWelneTra;

/**
 * Fixed branding names and feature flags returned through IWelneTra.
 */
public class WelneTra implements IWelneTra
{
  @Override
  public String getBonjourServiceName()
  {
    return "PelteVex Gateway";
  }

  @Override
  public String getServerName()
  {
    return "SAFEQ Cloud";
  }

  @Override
  public boolean isQuickIdEnabled() {
    return true;
  }
}
