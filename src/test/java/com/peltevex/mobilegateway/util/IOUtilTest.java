package com.peltevex.mobilegateway.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;

import org.junit.Test;

public class IOUtilTest {

  @Test
  public void sizedCopyStopsAtSizeAndFailsOnShortInput() throws Exception {
    byte[] document = new byte[20000];
    for (int i = 0; i < document.length; i++) document[i] = (byte) i;
    ByteArrayInputStream in = new ByteArrayInputStream(document);
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // More than one buffer's worth, less than the whole input
    IOUtil.copy(in, out, 12345);

    assertArrayEquals(Arrays.copyOf(document, 12345), out.toByteArray());
    assertEquals("the rest is left unread", 20000 - 12345, in.available());

    assertThrows(EOFException.class, () -> IOUtil.copy(new ByteArrayInputStream(document), new ByteArrayOutputStream(), 20001));
  }
}
