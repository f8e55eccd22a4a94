package com.fendabex.peltevex.util;

import static org.junit.Assert.assertEquals;

import com.fendabex.peltevex.AppTestBase;

import java.lang.reflect.Field;

import org.junit.Test;

public class ReleaseCodeQueueTest extends AppTestBase {

  @Test
  public void codesSurviveTheRoundTripThroughPrefs() throws Exception {
    forgetQueue();
    // Nothing stored yet: an empty queue, which MyJobsFragment takes as no codes
    assertEquals(0, Statics.getReleaseCodeQueue(app).size());

    for (String code : new String[] {"482913", "100200", "300400"}) {
      Statics.getReleaseCodeQueue(app).pushReleaseCode(code);
      Statics.syncReleaseCodesQueue(app);
    }
    assertEquals("482913,100200,300400", prefs.getString(Statics.PREFS_RELEASECODES, null));

    // A new process reads the queue back from prefs
    forgetQueue();
    ReleaseCodeQueue queue = Statics.getReleaseCodeQueue(prefs);
    assertEquals(3, queue.size());
    assertEquals("482913,100200,300400", queue.releaseCodesAsCommaSeparatedString());
  }

  /** Statics caches the queue once per process. */
  private static void forgetQueue() throws Exception {
    Field field = Statics.class.getDeclaredField("releaseCodeQueue");
    field.setAccessible(true);
    field.set(null, null);
  }
}
