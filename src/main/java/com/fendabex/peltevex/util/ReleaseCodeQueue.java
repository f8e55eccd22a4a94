package com.fendabex.peltevex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The release codes of documents printed in release-code mode, oldest first. Statics keeps one
 * queue per process and stores it in prefs as toString() gives it; copyFromString reads that form
 * back. Pushes come from the UI thread while job lists are read on worker threads, hence the
 * synchronized methods.
 */
public class ReleaseCodeQueue
{
  private static final String SEPARATOR = ",";

  private final List<String> releaseCodes = new ArrayList<String>();

  public synchronized void pushReleaseCode(String releaseCode)
  {
    releaseCodes.add(releaseCode);
  }

  public synchronized int size()
  {
    return releaseCodes.size();
  }

  /**
   * For example "1234,5678"; empty when the queue is.
   */
  public synchronized String releaseCodesAsCommaSeparatedString()
  {
    StringBuilder result = new StringBuilder();
    for (String releaseCode : releaseCodes)
    {
      if (result.length() > 0) result.append(SEPARATOR);
      result.append(releaseCode);
    }
    return result.toString();
  }

  /**
   * Replaces the queue's codes with those of a string made by toString. An empty string gives an
   * empty queue.
   */
  public synchronized void copyFromString(String queueString)
  {
    releaseCodes.clear();
    for (String releaseCode : queueString.split(SEPARATOR))
    {
      if (!releaseCode.isEmpty()) releaseCodes.add(releaseCode);
    }
  }

  /**
   * The form Statics stores in prefs: the comma-separated codes.
   */
  @Override
  public String toString()
  {
    return releaseCodesAsCommaSeparatedString();
  }
}
