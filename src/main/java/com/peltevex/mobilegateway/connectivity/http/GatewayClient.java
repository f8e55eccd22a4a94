/*
 * Sends named actions to a gateway's HTTP endpoint and turns the XML answers into typed result
 * objects. Each public action method fills a fresh HashMap whose "action" entry names the server
 * operation, adds that action's parameters, and passes the map to makeRequest, sometimes with a
 * document stream. makeRequest adds the version, API key and optional bearer token as headers,
 * writes the parameters as a form-encoded line followed by any binary data, and passes the
 * connection to readResponse. readResponse returns the response body as a string, which the
 * matching XmlResult type's resultFromXmlString parses. The URL, API key, access token and client
 * version are fixed at construction and shared by every request.
 */
package com.peltevex.mobilegateway.connectivity.http;

import com.peltevex.mobilegateway.connectivity.GatewayClientLoginCallback;
import com.peltevex.mobilegateway.connectivity.IGatewayClient;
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
import com.peltevex.mobilegateway.util.IOUtil;
import com.peltevex.utils.LogSanitizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayClient implements IGatewayClient {

  // request parameters
  public static final String ActionParamName = "action";
  public static final String PrinterIdParamName = "printerid";
  public static final String JobTitleParamName = "jobtitle";
  public static final String UserNameParamName = "username";
  public static final String UrlParamName = "url";
  public static final String FileNameParamName = "filename";
  public static final String MimeTypeParamName = "mimetype";
  public static final String BinarySizeParamName = "binarysize";
  public static final String PrintContextParamName = "printcontext";
  /**
   * Besides naming the parameter, this key is one of the two whose values requestParamsToString
   * replaces with a placeholder when building the debug log line.
   */
  private static final String RefreshTokenParamName = "refreshtoken";
  public static final String JobIdParamName = "jobid";
  public static final String ReleaseCodeParamName = "releasecode";
  public static final String PasswordParamName = "password";
  public static final String EmailParamName = "email";
  // output options (parameters)
  public static final String CopiesParamName = "copies";
  public static final String DuplexParamName = "duplex";
  public static final String GreyscaleParamName = "greyscale";
  public static final String PageFromParamName = "pagefrom";
  public static final String PageToParamName = "pageto";

  // actions
  public static final String LogoutMobileAuthenticationAction = "logoutmobileauth";
  public static final String GetServerConfigAction = "getserverconfig";
  private static final String ValidateLoginAction = "login";
  private static final String RefreshTokenForUser = "refreshtokenforuser";
  private static final String TestConnection = "testconnection";
  public static final String ValidateUsernameAction = "validateusername";
  public static final String ValidateUserAction = "validateuser";
  public static final String GetPendingJobsAction = "getpendingjobs";
  public static final String AuthenticateMobileJobAction = "authenticatemobilejob";
  public static final String GetAllPrintersAction = "getallprinters";
  public static final String GetPrintersForMobileAction = "getprintersformobile";
  public static final String GetPrinterAction = "getprinter";
  public static final String GetUserBalanceAction = "getuserbalance";
  public static final String GetUsernameForEmailAction = "getusernameforemail";
  public static final String GetPrintJobsForUsernameAction = "getprintjobsforusername";
  public static final String GetPrintJobsForReleaseCodeAction = "getprintjobsforreleasecode";
  public static final String GetHistoryPrintJobsForUsernameAction = "gethistoryprintjobsforusername";
  public static final String GetHistoryPrintJobsForReleaseCodeAction = "gethistoryprintjobsforreleasecode";
  public static final String DeletePrintJobAction = "deleteprintjob";
  public static final String CreateUserAction = "createuser";
  public static final String GetReleaseConfig2Action = "getreleaseconfig2";
  public static final String PrintDocumentAction = "printdocument";
  public static final String PrintUrlAction = "printurl";
  public static final String PrintJobToPrinterAction = "printjobtoprinter";
  /**
   * The relative component of the url path
   */
  public final String PATH_COMPONENT = "/gateway/";


  /**
   * Chooses the login and username-validation variants: a value starting with "4." takes the 4.x
   * paths. It is also sent as the ClientAppVersion header on every request.
   */
  protected final String clientVersion;
  /**
   * Sent unchanged as the X-Api-Key header on every request.
   */
  protected final String apiKey;
  /**
   * An empty string means no Authorization header is sent; the URL-based constructors always set
   * it to empty.
   */
  protected final String accessToken;
  /**
   * Target of every request; each call to makeRequest opens a new connection to it.
   */
  protected final URL url;
  private final Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * Builds the endpoint from its parts instead of taking a ready URL, and installs the accept-all
   * trust setup only when SSL is on and forcing is requested.
   */
  protected GatewayClient(String host, int port, boolean useSSL, boolean forceAllCertsAsValid, String apiKey, String accessToken, String clientVersion) throws MalformedURLException {
    this.clientVersion = clientVersion;
    String protocol = "http";
    if (useSSL) {
      protocol = "https";
      if (forceAllCertsAsValid) trustAllCerts();
    }
    this.apiKey = apiKey;
    this.accessToken = accessToken;
    // The path is always PATH_COMPONENT, so for example useSSL true, port 8443 and a given host
    // yield an https URL on that host and port with path /gateway/.
    this.url = new URL(protocol, host, port, this.PATH_COMPONENT);
  }

  /**
   * Uses the URL exactly as given, path included. The token is set to empty, so no bearer header
   * is sent.
   */
  public GatewayClient(URL url, boolean forceAllCertsAsValid, String apiKey, String clientVersion) {
    this.apiKey = apiKey;
    this.clientVersion = clientVersion;
    this.accessToken = "";
    this.url = url;
    // The check is an exact comparison with "https", so the trust setup runs only for that
    // protocol and only when forcing is requested.
    if (url.getProtocol().equals("https") && forceAllCertsAsValid) trustAllCerts();
  }

  /**
   * Creates a client for the given url which accepts all certificates when https is used.
   *
   * @param url
   * @param apiKey
   * @param clientVersion
   */
  public GatewayClient(URL url, String apiKey, String clientVersion) {
    // Defaults forceAllCertsAsValid to true.
    this(url, true, apiKey, clientVersion);
  }

  /**
   * Overloaded constructor method which accepts an accessToken
   *
   * @param host
   * @param port
   * @param useSSL
   * @param apiKey
   * @param accessToken
   * @param clientVersion
   * @throws MalformedURLException
   */
  public GatewayClient(String host, int port, boolean useSSL, String apiKey, String accessToken, String clientVersion) throws MalformedURLException {
    // Defaults forceAllCertsAsValid to true and keeps the given access token.
    this(host, port, useSSL, true, apiKey, accessToken, clientVersion);
  }

  public GatewayClient(String host, int port, boolean useSSL, String apiKey, String clientVersion) throws MalformedURLException {
    // Same as the overload above but with an empty access token, so requests carry no
    // Authorization header.
    this(host, port, useSSL, true, apiKey, "", clientVersion);
  }

  /**
   * A convinience method to enforce the acceptance of all TLS certificates on
   * the client.
   */
  private void trustAllCerts() {
    // Both changes below are made through static setters on HttpsURLConnection, so they act as
    // JVM-wide defaults for connections created afterwards, not only for this client's.
    log.debug("Installing all trusting certificate manager.");
    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
      // Returning null rather than an array of issuers is what this manager reports as its
      // accepted issuers.
      public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return null;
      }

      // An empty body throws no CertificateException, so every client chain passes this check.
      public void checkClientTrusted(X509Certificate[] certs, String authType) {
      }

      // Likewise, every server chain passes because nothing is thrown.
      public void checkServerTrusted(X509Certificate[] certs, String authType) {
      }
    }};

    // Install the all-trusting trust manager
    try {
      // Create all-trusting host name verifier
      HostnameVerifier allHostsValid = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
      };
      // Set before the SSL context is created, so it stays in place even if building the context
      // fails below.
      HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);

      SSLContext sc = SSLContext.getInstance("TLS");
      // A null key-manager array means no client certificate is offered; the custom trust manager
      // replaces the default trust checks.
      sc.init(null, trustAllCerts, new java.security.SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (NoSuchAlgorithmException e) {
      // Failures are only logged. The constructor still completes, and connections keep the
      // previous default socket factory.
      log.error("{}", e.getMessage(), e);
    } catch (KeyManagementException e) {
      log.error("{}", e.getMessage(), e);
    }
  }


  /**
   * Logs the user in with validateUser for 4.x clients, otherwise with validateLogin,
   * whose result is also handed to the callback.
   *
   * @throws IOException                when the request failed
   * @throws XmlResultParseException    when the response could not be parsed
   */
  @Override
  public XmlResult genericLogin(String userId, String password, GatewayClientLoginCallback callback) throws IOException, XmlResultParseException {

    // For example, version "4.1" calls validateUser and skips the callback, while "5.0" calls
    // validateLogin and passes its result to the callback before returning it.
    if (clientVersion.startsWith("4.")) {
      return validateUser(userId, password);

    } else {
      XmlResultUserInfo result = validateLogin(userId, password);
      callback.onValidateLoginCallback(result);
      return result;
    }
  }

  @Override
  public XmlResultTokenInfo refreshToken(String refreshToken) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();

    // Uses the refreshtokenforuser action. No username is sent, only the refresh token.
    data.put(ActionParamName, RefreshTokenForUser);
    data.put(RefreshTokenParamName, refreshToken);

    return XmlResultTokenInfo.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultUserInfo validateLogin(String userId, String password) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    // Sends username and password in the request body. The debug log shows the password as a
    // placeholder.
    data.put(ActionParamName, ValidateLoginAction);
    data.put(UserNameParamName, userId);
    data.put(PasswordParamName, password);

    return XmlResultUserInfo.resultFromXmlString(this.makeRequest(data, null));
  }

  /**
   * Validates the user credentials, as used by 4.x clients.
   *
   * @throws IOException                when the request failed
   * @throws XmlResultParseException    when the response could not be parsed
   */
  @Override
  public XmlResult validateUser(String userId, String password) throws IOException, XmlResultParseException {
    // Differs from validateLogin only in the action name and in parsing the answer as a plain
    // XmlResult rather than user info.
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, ValidateUserAction);
    data.put(UserNameParamName, userId);
    data.put(PasswordParamName, password);

    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResult validateUsername(String username) throws IOException, XmlResultParseException {

    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, ValidateUsernameAction);
    data.put(UserNameParamName, username);

    // The request map is built once and shared by both branches. The branches differ only in which
    // result type parses the answer.
    if (clientVersion.startsWith("4.")) {
      return validateUsernameIF4(username, data);
    } else {
      return validateUsernameIF5(username, data);
    }
  }

  /**
   * The username argument is not read here; the request sends what is already in the map.
   */
  private XmlResult validateUsernameIF4(String username, Map<String, String> data) throws IOException, XmlResultParseException {
    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  /**
   * Parses the same request's answer as user info, which the non-4.x servers are expected to
   * return.
   */
  private XmlResultUserInfo validateUsernameIF5(String username, Map<String, String> data) throws IOException, XmlResultParseException {
    return XmlResultUserInfo.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResult balanceForUser(String userId) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetUserBalanceAction);
    data.put(UserNameParamName, userId);

    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResult usernameForEmail(String email) throws IOException, XmlResultParseException {

    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetUsernameForEmailAction);
    data.put(EmailParamName, email);

    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultJobs printJobsForUser(String userId) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetPrintJobsForUsernameAction);
    data.put(UserNameParamName, userId);

    return XmlResultJobs.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultJobs printJobsForReleaseCode(String releaseCode) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetPrintJobsForReleaseCodeAction);
    data.put(ReleaseCodeParamName, releaseCode);

    return XmlResultJobs.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultJobs historyPrintJobsForUser(String userId) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetHistoryPrintJobsForUsernameAction);
    data.put(UserNameParamName, userId);

    return XmlResultJobs.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultJobs historyPrintJobsForReleaseCode(String releaseCode) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetHistoryPrintJobsForReleaseCodeAction);
    data.put(ReleaseCodeParamName, releaseCode);

    return XmlResultJobs.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResult deletePrintJob(String jobId) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, DeletePrintJobAction);
    data.put(JobIdParamName, jobId);

    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultUserInfo createUser() throws IOException, XmlResultParseException {
    // Empty values are skipped by requestParamsToString, so this request carries only the
    // createuser action and no username, password or email.
    return createUser("", "", "");
  }

  @Override
  public XmlResultUserInfo createUser(String userId, String password, String email) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, CreateUserAction);
    data.put(UserNameParamName, userId);
    data.put(PasswordParamName, password);
    data.put(EmailParamName, email);

    return XmlResultUserInfo.resultFromXmlString(this.makeRequest(data, null));

  }

  @Override
  public XmlResultReleaseConfig2 releaseConfiguration2() throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetReleaseConfig2Action);

    return XmlResultReleaseConfig2.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResult testConnection() throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, TestConnection);

    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResult authenticateMobileJob(String username) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, AuthenticateMobileJobAction);
    data.put(UserNameParamName, username);

    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultPendingJobs pendingJobs() throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetPendingJobsAction);

    return XmlResultPendingJobs.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResult printDocument(String filename, String mimeType, int byteSize, InputStream inputStream, String username, String printerId) throws IOException, XmlResultParseException {
    // A freshly constructed PrintOutputOptions is passed on. appendOutputOptions adds only the
    // values that pass its checks.
    PrintOutputOptions options = new PrintOutputOptions();
    return this.printDocument(filename, mimeType, byteSize, inputStream, username, printerId, options);
  }

  @Override
  public XmlResult printDocument(String filename, String mimeType, int byteSize, InputStream inputStream, String username, String printerId, PrintOutputOptions options) throws IOException, XmlResultParseException {

    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, PrintDocumentAction);
    data.put(FileNameParamName, filename);
    data.put(MimeTypeParamName, mimeType);
    // makeRequest reads this entry back to decide how the stream is sent. It must be present
    // whenever a stream is passed, and -1 switches to chunked upload of the whole stream.
    data.put(BinarySizeParamName, String.valueOf(byteSize));
    data.put(UserNameParamName, username);
    data.put(PrinterIdParamName, printerId);

    appendOutputOptions(data, options);

    // This is the only call in the class that passes a stream, which is written after the
    // parameter line.
    return XmlResult.resultFromXmlString(this.makeRequest(data, inputStream));
  }

  @Override
  public XmlResult printUrl(String url, String jobTitle, String username, String printerId) throws IOException, XmlResultParseException {
    PrintOutputOptions options = new PrintOutputOptions();
    return this.printUrl(url, jobTitle, username, printerId, options);
  }

  @Override
  public XmlResult printUrl(String url, String jobTitle, String username, String printerId, PrintOutputOptions options) throws IOException, XmlResultParseException {

    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, PrintUrlAction);
    data.put(UrlParamName, url);
    data.put(JobTitleParamName, jobTitle);
    data.put(UserNameParamName, username);
    data.put(PrinterIdParamName, printerId);

    appendOutputOptions(data, options);

    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  /**
   * Adds only the options that are set: -1 marks an unset number and null marks unset greyscale.
   * For example, copies 2, duplex -1, greyscale null, pagefrom 1, pageto -1 adds copies=2 and
   * pagefrom=1.
   */
  private void appendOutputOptions(Map<String, String> data, PrintOutputOptions options) {

    if (options.getCopies() > -1) {
      data.put(CopiesParamName, options.getCopies().toString());
    }

    if (options.getDuplex() > -1) {
      data.put(DuplexParamName, options.getDuplex().toString());
    }

    if (options.getGreyScale() != null) {
      data.put(GreyscaleParamName, options.getGreyScale().toString());
    }

    if (options.getPageFrom() > -1) {
      data.put(PageFromParamName, options.getPageFrom().toString());
    }

    if (options.getPageTo() > -1) {
      data.put(PageToParamName, options.getPageTo().toString());
    }
  }

  @Override
  public XmlResult printJobToPrinter(String jobId, String printerId) throws IOException, XmlResultParseException {
    PrintOutputOptions options = new PrintOutputOptions();
    return this.printJobToPrinter(jobId, printerId, options);
  }

  @Override
  public XmlResult printJobToPrinter(String jobId, String printerId, PrintOutputOptions options) throws IOException, XmlResultParseException {

    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, PrintJobToPrinterAction);
    data.put(JobIdParamName, jobId);
    data.put(PrinterIdParamName, printerId);

    appendOutputOptions(data, options);

    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultPrinters getAllPrinters() throws IOException, XmlResultParseException {
    // Empty usernames are dropped from the body, so this sends only the action.
    return this.getAllPrinters("");

  }

  @Override
  public XmlResultPrinters getAllPrinters(String username) throws IOException, XmlResultParseException {

    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetAllPrintersAction);
    data.put(UserNameParamName, username);

    return XmlResultPrinters.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultPrinters getPrintersForMobile() throws IOException, XmlResultParseException {
    // As with getAllPrinters, the empty username is omitted from the request.
    return this.getPrintersForMobile("");
  }

  @Override
  public XmlResultPrinters getPrintersForMobile(String username) throws IOException, XmlResultParseException {

    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetPrintersForMobileAction);
    data.put(UserNameParamName, username);

    return XmlResultPrinters.resultFromXmlString(this.makeRequest(data, null));

  }

  @Override
  public XmlResultPrinter printerWithId(String printerId, PrintContext context) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetPrinterAction);
    data.put(PrinterIdParamName, printerId);
    // The context goes over the wire as its contextName() string.
    data.put(PrintContextParamName, context.contextName());

    return XmlResultPrinter.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResult logoutMobileAuth(String username) throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, LogoutMobileAuthenticationAction);
    data.put(UserNameParamName, username);

    return XmlResult.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public XmlResultServerConfig getServerConfig() throws IOException, XmlResultParseException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(ActionParamName, GetServerConfigAction);

    return XmlResultServerConfig.resultFromXmlString(this.makeRequest(data, null));
  }

  @Override
  public String makeRequest(Map<String, String> data, InputStream inputData) throws IOException {

    // A new connection is opened per call. Nothing is pooled or kept between requests on this
    // client.
    HttpURLConnection con = (HttpURLConnection) this.url.openConnection();
    // Only connecting is limited to 5000 ms; no read timeout is set here, so waiting for the
    // response uses the connection's default.
    con.setConnectTimeout(5000);
    con.setDoInput(true);
    // Enabling output makes HttpURLConnection send the request as a POST once the body stream is
    // requested.
    con.setDoOutput(true);
    String version = clientVersion;
    if (version.isEmpty()) {
      log.warn("Unable to retrieve packager implementation version!");
      version = "";
    }
    //set explicitly the client version
    con.addRequestProperty("ClientAppVersion", version);
    //Set the ApiKey
    con.addRequestProperty("X-Api-Key", this.apiKey);

    //set the bearer token if it exists
    if (!this.accessToken.isEmpty()) {
      // Sent only when a non-empty access token was given to the constructor.
      con.addRequestProperty("Authorization", "Bearer " + this.accessToken);
    }

    // binarySize stays -1 and nothing binary is written unless a stream was passed.
    boolean writeBinaryData = false;
    int binarySize = -1;

    if (inputData != null) {
      if (data.containsKey(BinarySizeParamName)) {
        // The size comes back from the map as a string, so a value that is not a number raises
        // NumberFormatException here, before anything is sent.
        binarySize = Integer.parseInt(data.get(BinarySizeParamName));
        log.debug("of size: " + binarySize);
        if (binarySize == -1) {
          // Chunked mode with 1024-byte chunks lets the body go out without a known length. It has
          // to be set before the output stream is opened.
          con.setChunkedStreamingMode(1024);
        }
        writeBinaryData = true;
      } else {
        // Thrown before the connection is used, so a stream without a declared size sends nothing.
        throw new IOException("Binary file size is necessary as request parameter!");
      }
    }

    LogSanitizer sanitizer = new LogSanitizer();
    // Built with filterPassword true, so password and refresh-token values show as placeholders,
    // and then passed through the sanitizer before logging.
    log.debug(sanitizer.sanitize("request params: " + requestParamsToString(data, true)));

    // Opening the output stream connects the connection, so connect failures or the timeout
    // surface here as IOException.
    OutputStream out = con.getOutputStream();
    // The parameter line, ending in CRLF, always comes first. Any binary data follows it directly
    // in the same body.
    out.write(requestParamsToString(data, false).getBytes(Charset.forName("UTF-8")));
    if (writeBinaryData) {
      log.debug("writing binary...");
      // Copy the full content of the input stream of the binary to the output stream of the http request
      if (binarySize == -1) {
        // With no declared size the whole stream is copied.
        IOUtil.copy(inputData, out);
      } else {
        // With a known size, that size is passed to the copy along with the streams.
        IOUtil.copy(inputData, out, binarySize);
      }
    }
    out.flush();
    // The body must be complete and closed before readResponse asks for the status code.
    out.close();

    return readResponse(con);
  }

  /**
   * Reads the answer of a request as one string, its lines joined. A status other than 200
   * throws an IOException.
   */
  public static String readResponse(HttpURLConnection con) throws IOException {
    // Asking for the status waits for the server's answer to the body already sent.
    int responseCode = con.getResponseCode();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      String message = "Received error response code: " + con.getResponseMessage();
      // The static method has no instance logger, so it gets one for the class here.
      LoggerFactory.getLogger(GatewayClient.class).warn(message);
      throw new IOException(message);
    }

    // The body is decoded as UTF-8 no matter what charset the response headers declare.
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
    String inputLine;

    StringBuilder response = new StringBuilder();

    // readLine drops line breaks, so for example a two-line answer "<a>" and "<b>" is returned as
    // "<a><b>".
    while ((inputLine = bufferedReader.readLine()) != null) {
      response.append(inputLine);
    }
    // Closing the reader also closes the connection's input stream.
    bufferedReader.close();

    return response.toString();
  }

  /**
   * Builds the form body line from the map and is also used for logging. The key order follows the
   * HashMap's iteration order, which is not the insertion order.
   */
  public String requestParamsToString(Map<String, String> data, boolean filterPassword) {
    StringBuilder stringBuilder = new StringBuilder();

    int i = 0;
    for (String key : data.keySet()) {
      String value = data.get(key);
      // A null value is treated like an empty one, so the entry is left out rather than sent as
      // "null".
      if (value == null) {
        value = "";
      }

      // Only non-empty values produce a key=value pair; the index counter below still advances for
      // skipped entries.
      if (!value.isEmpty()) {
        try {
          // Only values are URL-encoded as UTF-8, turning "a b" into "a+b" for example; keys are
          // appended as they are.
          value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          log.error(e.getMessage(), e);
        }

        // The value is replaced after encoding, so only the log form changes; with filterPassword
        // false the real encoded value is written.
        if (filterPassword && (key.equals(PasswordParamName) || key.equals(RefreshTokenParamName))) {
          value = "<filtered>";
        }

        stringBuilder.append(String.format("%s=%s", key, value));
        // The separator is decided by map position: an entry gets "&" unless it is the last one in
        // iteration order.
        if (i + 1 < data.size()) stringBuilder.append("&");
      }
      i += 1;
    }
    // Every result ends with CRLF, which separates the parameter line from any binary data written
    // after it.
    stringBuilder.append("\r\n");

    return stringBuilder.toString();
  }
}
