package com.peltevex.mobilegateway.connectivity.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2.ReleaseConfig2;
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig.LoginCreateMethod;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class XmlResultServerConfigTest {

  private interface Flag {
    boolean read(XmlResultServerConfig config) throws XmlResultParseException;
  }

  private static final Map<String, Flag> FLAGS = new LinkedHashMap<>();

  static {
    FLAGS.put("mdmallowed", XmlResultServerConfig::isMdmAllowed);
    FLAGS.put("mobileshowquickid", XmlResultServerConfig::isMobileShowQuickId);
    FLAGS.put("logincreateenabled", XmlResultServerConfig::isLoginCreateEnabled);
    FLAGS.put("mobileshowbalance", XmlResultServerConfig::isMobileShowBalance);
    FLAGS.put("mobileshowhistory", XmlResultServerConfig::isMobileShowHistory);
    FLAGS.put("mobileshowrelease", XmlResultServerConfig::isMobileShowRelease);
    FLAGS.put("mobileenableqr", XmlResultServerConfig::isMobileEnableQr);
  }

  private static XmlResultServerConfig answer(String tags) throws XmlResultParseException {
    return XmlResultServerConfig.resultFromXmlString("<result><serverconfig>" + tags + "</serverconfig></result>");
  }

  @Test
  public void eachFlagReadsItsOwnTag() throws Exception {
    for (String on : FLAGS.keySet()) {
      StringBuilder tags = new StringBuilder();
      for (String tag : FLAGS.keySet()) {
        tags.append('<').append(tag).append('>').append(tag.equals(on)).append("</").append(tag).append('>');
      }
      XmlResultServerConfig config = answer(tags.toString());
      for (Map.Entry<String, Flag> flag : FLAGS.entrySet()) {
        assertEquals(on + " on, reading " + flag.getKey(), flag.getKey().equals(on), flag.getValue().read(config));
      }
    }
  }

  @Test
  public void missingTagsReadAsOffOrAbsent() throws Exception {
    // The empty document Settings starts with
    XmlResultServerConfig config = new XmlResultServerConfig("<serverconfig></serverconfig>");
    for (Map.Entry<String, Flag> flag : FLAGS.entrySet()) {
      assertFalse(flag.getKey(), flag.getValue().read(config));
    }
    assertEquals("", config.getValueForTag("mdmsso"));
    assertNull(config.getPrintMode());
    assertNull(config.isLoginCreateMethod());
  }

  @Test
  public void printModeAndLoginCreateMethodReadTheirValues() throws Exception {
    for (ReleaseConfig2 mode : ReleaseConfig2.values()) {
      assertEquals(mode, answer("<mdmsso>true</mdmsso><printmode>" + mode.name() + "</printmode>").getPrintMode());
    }
    for (LoginCreateMethod method : LoginCreateMethod.values()) {
      assertEquals(method, answer("<logincreatemethod>" + method.name() + "</logincreatemethod>").isLoginCreateMethod());
    }
    assertEquals("true", answer("<mdmsso>true</mdmsso>").getValueForTag("mdmsso"));
    assertThrows(XmlResultParseException.class, () -> answer("<printmode>Nonsense</printmode>").getPrintMode());
  }
}
