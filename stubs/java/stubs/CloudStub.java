// Stand-in for the cloud Quick ID lookup: HTTPS POST to /cloudapi/ with the form
// "action=getquickid&quickid=<code>", answered from the Quick ID codes of StubData with
// <result><gatewayhost>..</gatewayhost><gatewayport>..</gatewayport><logo>BASE64 PNG</logo></result>
// or <error><msg>Unknown Quick ID</msg><code>404</code></error>.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

public class CloudStub extends StubServer {

    public static final int DEFAULT_PORT = 9446;

    public CloudStub(StubData data) {
        super(data);
    }

    @Override
    protected String path() {
        return "/cloudapi/";
    }

    @Override
    protected void handle(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, String> p = parseForm(exchange.getRequestURI().getRawQuery());
        p.putAll(parseForm(new String(body, StandardCharsets.UTF_8).trim()));
        String action = p.getOrDefault("action", "");
        if (!action.equals("getquickid")) {
            sendXml(exchange, error("Unknown action: " + action, 400));
            return;
        }
        StubData.QuickId quickId = data.quickIds.get(p.getOrDefault("quickid", "").trim());
        if (quickId == null) {
            sendXml(exchange, error("Unknown Quick ID", 404));
            return;
        }
        String logo = Base64.getEncoder().encodeToString(Files.readAllBytes(data.folder.resolve(quickId.logoFile)));
        sendXml(exchange, "<result><gatewayhost>" + xml(quickId.host) + "</gatewayhost><gatewayport>" + quickId.port
                + "</gatewayport><logo>" + logo + "</logo></result>");
    }
}
