/*
 * Declares the operations of a gateway client: one raw request method that returns the response as
 * a string, and typed calls for users, server configuration, printers, print jobs and URL
 * printing. Each typed call returns XmlResult or one of its specialised result types, and may
 * throw IOException or XmlResultParseException. Several calls come in overloaded pairs, where one
 * form adds a username or a PrintOutputOptions argument.
 */
package com.peltevex.mobilegateway.connectivity;

import com.peltevex.mobilegateway.connectivity.request.PrintContext;
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;
import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultJobs;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultPendingJobs;
import com.peltevex.mobilegateway.connectivity.result.XmlResultPrinter;
import com.peltevex.mobilegateway.connectivity.result.XmlResultPrinters;
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2;
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig;
import com.peltevex.mobilegateway.connectivity.result.XmlResultTokenInfo;
import com.peltevex.mobilegateway.connectivity.result.XmlResultUserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface IGatewayClient {
    /**
     * Untyped entry point: takes query parameters as name-value pairs plus an input stream for a
     * request body, and returns the response as a plain string, leaving any parsing to the caller.
     */
    String makeRequest(Map<String, String> query, InputStream data) throws IOException;

    XmlResult usernameForEmail(String email)  throws IOException, XmlResultParseException;
    XmlResult validateUser(String username, String password)  throws IOException, XmlResultParseException;
    XmlResult validateUsername(String username) throws IOException, XmlResultParseException;
    XmlResult balanceForUser(String username)  throws IOException, XmlResultParseException;
    XmlResult authenticateMobileJob(String username)  throws IOException, XmlResultParseException;
    XmlResult logoutMobileAuth(String username)  throws IOException, XmlResultParseException;

    XmlResultServerConfig getServerConfig()  throws IOException, XmlResultParseException;
    XmlResultReleaseConfig2 releaseConfiguration2()  throws IOException, XmlResultParseException;
    XmlResult testConnection() throws IOException, XmlResultParseException;

    XmlResultPrinters getAllPrinters(String username)  throws IOException, XmlResultParseException;
    /**
     * Overload of getAllPrinters(String) without a username; how its result differs is left to the
     * implementation.
     */
    XmlResultPrinters getAllPrinters()  throws IOException, XmlResultParseException;
    XmlResultPrinters getPrintersForMobile(String username)  throws IOException, XmlResultParseException;
    XmlResultPrinters getPrintersForMobile()  throws IOException, XmlResultParseException;
    /**
     * Looks up a single printer by its id, with a PrintContext passed alongside, and yields one
     * XmlResultPrinter instead of the XmlResultPrinters returned by the listing calls.
     */
    XmlResultPrinter printerWithId(String printerId, PrintContext printerContext)  throws IOException, XmlResultParseException;

    XmlResultUserInfo validateLogin(String username, String password)  throws IOException, XmlResultParseException;
    XmlResultTokenInfo refreshToken(String refreshToken) throws IOException, XmlResultParseException;

    XmlResultUserInfo createUser()  throws IOException, XmlResultParseException;
    XmlResultUserInfo createUser(String username, String password, String email)  throws IOException, XmlResultParseException;
    /**
     * Unlike validateLogin, which returns its XmlResultUserInfo directly, this takes a
     * GatewayClientLoginCallback whose onValidateLoginCallback accepts that type, and itself
     * returns a plain XmlResult.
     */
    XmlResult genericLogin(String user, String pass, GatewayClientLoginCallback callback)  throws IOException, XmlResultParseException;

    /**
     * byteSize is an int, so the declared size can be at most 2,147,483,647 bytes, roughly 2 GiB;
     * the content itself is read from inputStream.
     */
    XmlResult printDocument(String filename, String mimeType, int byteSize, InputStream inputStream, String username, String printerId)  throws IOException, XmlResultParseException;
    /**
     * Same upload with a PrintOutputOptions argument added; the six-argument form above omits it.
     */
    XmlResult printDocument(String filename, String mimeType, int byteSize, InputStream inputStream, String username, String printerId, PrintOutputOptions printOptions)  throws IOException, XmlResultParseException;

    XmlResultJobs printJobsForUser(String userid)  throws IOException, XmlResultParseException;
    /**
     * Jobs can be listed by user id or by release code, and each lookup has a matching history
     * variant below.
     */
    XmlResultJobs printJobsForReleaseCode(String releaseCode)  throws IOException, XmlResultParseException;
    XmlResultJobs historyPrintJobsForUser(String userid)  throws IOException, XmlResultParseException;
    XmlResultJobs historyPrintJobsForReleaseCode(String releaseCode)  throws IOException, XmlResultParseException;
    XmlResult printJobToPrinter(String jobId, String printerId)  throws IOException, XmlResultParseException;
    /**
     * Adds PrintOutputOptions to the job-to-printer call, mirroring the option-taking overloads of
     * printDocument and printUrl.
     */
    XmlResult printJobToPrinter(String jobId, String printerId, PrintOutputOptions printOptions)  throws IOException, XmlResultParseException;
    XmlResultPendingJobs pendingJobs()  throws IOException, XmlResultParseException;
    XmlResult deletePrintJob(String jobId)  throws IOException, XmlResultParseException;

    /**
     * Prints content named by a URL rather than an uploaded stream, with an overload below that
     * takes PrintOutputOptions.
     */
    XmlResult printUrl(String url, String jobTitle, String username, String printerId)  throws IOException, XmlResultParseException;
    XmlResult printUrl(String url, String jobTitle, String username, String printerId, PrintOutputOptions printOptions)  throws IOException, XmlResultParseException;
}
