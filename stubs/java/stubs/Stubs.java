// Starts the three stand-in servers (gateway, OAuth provider, cloud Quick ID lookup) on one shared
// StubData read from the data file, until the process is ended.
// Usage: java -cp target/stubs stubs.Stubs [gateway port] [data file]
//        (defaults 9444 and stubs/stub-data.properties; OAuth on 7400, cloud lookup on 9446)
package stubs;

import java.nio.file.Paths;

public class Stubs {

    public static void main(String[] args) throws Exception {
        int gatewayPort = args.length > 0 ? Integer.parseInt(args[0]) : GatewayStub.DEFAULT_PORT;
        StubData data = args.length > 1 ? StubData.load(Paths.get(args[1])) : StubData.load();
        new GatewayStub(data).start(gatewayPort);
        new OAuthStub(data).start(OAuthStub.DEFAULT_PORT);
        new CloudStub(data).start(CloudStub.DEFAULT_PORT);
        System.out.println("Gateway stand-in:  https://" + data.bind + ":" + gatewayPort + "/gateway/");
        System.out.println("OAuth stand-in:    https://" + data.bind + ":" + OAuthStub.DEFAULT_PORT + "/oauth/v1");
        System.out.println("Quick ID stand-in: https://" + data.bind + ":" + CloudStub.DEFAULT_PORT + "/cloudapi/");
    }
}
