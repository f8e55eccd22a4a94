package com.fendabex.peltevex.cloudapi;

import android.net.Uri;

import com.peltevex.mobilegateway.connectivity.http.GatewayClient;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.fendabex.peltevex.cloudapi.result.XmlCloudApiResult;
import com.fendabex.peltevex.util.InsecureConnectionBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the cloud API, which maps a Quick ID code to a gateway. Every call is one HTTPS POST
 * with form-encoded parameters to the cloud API url; every certificate is accepted, as with the
 * gateway.
 */
public class CloudApiClient {
    private Logger log = LoggerFactory.getLogger(this.getClass());

    private final String url;

    public CloudApiClient(String url) {
        this.url = url;
    }

    /**
     * Looks up the gateway host, port and logo for a Quick ID code.
     */
    public XmlCloudApiResult getQuickId(String quickId) throws IOException, XmlResultParseException {
        String data = "action=getquickid&quickid=" + URLEncoder.encode(quickId, "UTF-8");
        return new XmlCloudApiResult(makeRequest(data));
    }

    private String makeRequest(String data) throws IOException {
        log.debug("cloud api request to {}: action=getquickid", url);
        // Throws IllegalArgumentException for an http url: only https is permitted.
        HttpURLConnection con = InsecureConnectionBuilder.INSTANCE.openConnection(Uri.parse(url));
        con.setRequestMethod("POST");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        OutputStream out = con.getOutputStream();
        out.write(data.getBytes(Charset.forName("UTF-8")));
        out.flush();
        out.close();

        return GatewayClient.readResponse(con);
    }
}
