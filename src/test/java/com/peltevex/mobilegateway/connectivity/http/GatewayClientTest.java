/*
 * Uses the GatewayClient that GatewayClientFactory builds from prefs filled by storeGateway,
 * without any activity. In the first test, an unauthed client logs in and its callback writes the
 * tokens to prefs. An authed client built afterwards from the same prefs then lists the user's
 * jobs. The second test shows refused answers coming back as XmlResult errors with a message and a
 * code. The last test parses an answer string directly.
 */
package com.peltevex.mobilegateway.connectivity.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.factory.GatewayClientFactory;
import com.fendabex.peltevex.util.Statics;
import com.peltevex.mobilegateway.connectivity.IGatewayClient;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;
import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultJobs;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The GatewayClient the app's factory builds from the stored settings, against the gateway stand-in.
 */
public class GatewayClientTest extends AppTestBase {

  @Test
  public void logsInThenListsTheUsersJobs() throws Exception {
    storeGateway();
    IGatewayClient unauthed = GatewayClientFactory.createUnauthedClient(prefs);
    // The version pref already reads 5.0.0 before any request below is made.
    assertEquals("5.0.0", Statics.getPrefsGatewayVersion(prefs));

    // The callback keeps the tokens as the app's ValidateLogin does
    XmlResult login = unauthed.genericLogin("alice", "alice-pass", result -> {
      try {
        Statics.applyUserTokenInfo(prefs, result);
      } catch (XmlResultParseException e) {
        throw new AssertionError(e);
      }
    });
    // The error message is the assertion text, so a refused login shows the gateway's reason.
    assertFalse(login.getErrorMessage(), login.isError());

    // Built only after the callback has stored the tokens, from the same prefs, so its requests
    // carry them.
    XmlResultJobs jobs = GatewayClientFactory.createAuthedClient(prefs, null).printJobsForUser("alice");

    List<String> read = new ArrayList<>();
    // Each job becomes "id name pages", so one list comparison checks the order and all three
    // fields.
    for (PrintJob job : jobs.getJobs()) read.add(job.getId() + " " + job.getName() + " " + job.getPages());
    assertEquals(List.of("1001 Quarterly report.pdf 3", "1002 Team photo.jpg 1"), read);
  }

  @Test
  public void errorAnswersSurfaceTheirMessage() throws Exception {
    storeGateway();
    IGatewayClient unauthed = GatewayClientFactory.createUnauthedClient(prefs);

    XmlResult login = unauthed.genericLogin("alice", "wrong", result -> { });
    assertTrue(login.isError());
    // Both the message and the code of the error are read back from the answer.
    assertEquals("Wrong password", login.getErrorMessage());
    assertEquals(401, login.getErrorCode());

    // Without a token the print mode's login is asked for: an error, and no jobs
    XmlResultJobs jobs = unauthed.printJobsForUser("alice");
    assertTrue(jobs.isError());
    assertEquals("Missing token", jobs.getErrorMessage());
    // An error answer still gives an empty job list, not null.
    assertTrue(jobs.getJobs().isEmpty());
  }

  /**
   * An answer holding only a status element is neither a result nor an error, so it does not count
   * as success.
   */
  @Test
  public void anAnswerWithNeitherResultNorErrorIsNoSuccess() throws Exception {
    // Read as the client reads every answer
    assertFalse(XmlResult.resultFromXmlString("<status>success</status>").isSuccess());
  }
}
