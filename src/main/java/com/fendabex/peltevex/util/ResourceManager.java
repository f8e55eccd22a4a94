package com.fendabex.peltevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.cloudapi.result.XmlCloudApiResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps what a Quick ID lookup gave: the gateway host and port (until they are synced into the
 * prefs) and the logo, which is kept as a file in the app's files dir so it survives restarts.
 */
public class ResourceManager
{
  private static final String LOGO_FILE_NAME = "logo.png";

  private final Context context;

  private String gatewayHost = "";
  private int gatewayPort;

  public ResourceManager(Context context)
  {
    this.context = context;
  }

  public String getCloudApiUrl()
  {
    return context.getString(R.string.cloud_api_url);
  }

  public void storeQuickIdResult(XmlCloudApiResult result) throws XmlResultParseException
  {
    gatewayHost = result.getGatewayHost();
    gatewayPort = result.getGatewayPort();
  }

  /**
   * An answer without a logo leaves the kept logo as it is.
   */
  public void storeQuickIdImageFromResult(XmlCloudApiResult result) throws XmlResultParseException, IOException
  {
    String logo = result.getLogo();
    if (logo.isEmpty())
    {
      return;
    }

    byte[] logoBytes = Base64.decode(logo, Base64.DEFAULT);
    FileOutputStream out = new FileOutputStream(getLogoFile());
    try
    {
      out.write(logoBytes);
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Writes the kept gateway host and port into the prefs the app reads them from.
   */
  public void syncWithSharedPrefs()
  {
    SharedPreferences.Editor editor = Statics.getPrefs(context).edit();
    editor.putString(Statics.PREFS_GATEWAY_HOST, gatewayHost);
    editor.putInt(Statics.PREFS_GATEWAY_PORT, gatewayPort);
    editor.apply();
  }

  public String getGatewayHost()
  {
    return gatewayHost;
  }

  public int getGatewayPort()
  {
    return gatewayPort;
  }

  /**
   * The logo kept from a Quick ID lookup, or the app's own logo when none was kept.
   */
  public Bitmap getLogoImage()
  {
    File logoFile = getLogoFile();
    if (logoFile.exists())
    {
      return BitmapFactory.decodeFile(logoFile.getAbsolutePath());
    }
    return BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
  }

  private File getLogoFile()
  {
    return new File(context.getFilesDir(), LOGO_FILE_NAME);
  }
}
