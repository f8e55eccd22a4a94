package com.fendabex.peltevex.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.EditText;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.factory.WelneTraFactory;
import com.fendabex.peltevex.util.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

/**
 * Robolectric's NsdManager stands in for the device's service discovery; the test announces (or
 * not) the gateway through the listener the app registers there.
 */
public class DiscoverTest extends AppTestBase {
    private NsdManager nsd;
    private MainActivity main;

    /** The DNS fallback's SRV queries go to a closed port of this machine's loopback: refused. */
    @Before
    public void refuseDnsOnLoopback() throws Exception {
        int closedPort;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        SimpleResolver resolver = new SimpleResolver(InetAddress.getLoopbackAddress());
        resolver.setPort(closedPort);
        resolver.setTimeout(Duration.ofSeconds(1));
        Lookup.setDefaultResolver(resolver);
        nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        main = startMain().get();
    }

    @After
    public void restoreDns() {
        Lookup.refreshDefault();
    }

    private NsdManager.DiscoveryListener clickDiscover() {
        main.findViewById(R.id.discoverButton).performClick();
        waitFor("the browse", () -> shadowOf(nsd).getDiscoveryListeners("_http._tcp.") != null);
        return shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0);
    }

    @Test
    public void announcedGatewayFillsHostField() throws Exception {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(WelneTraFactory.get().getBonjourServiceName());
        service.setServiceType("_http._tcp.");
        clickDiscover().onServiceFound(service);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setHost(InetAddress.getByName("localhost"));
        resolved.setPort(gateway.port());
        shadowOf(nsd).getResolveListeners(service).get(0).onServiceResolved(resolved);

        EditText host = main.findViewById(R.id.gatewayHostTextField);
        waitFor("the host field", () -> host.getText().toString().equals("localhost:" + gateway.port()));
        assertEquals("localhost", Statics.getPrefsGatewayHost(prefs));
        assertEquals(gateway.port(), Statics.getPrefsGatewayPort(prefs));
        // The browse ends with the gateway found, without the not-found fallback
        assertNull(shadowOf(nsd).getDiscoveryListeners("_http._tcp."));
        assertEquals(0, notFoundAlerts());
    }

    @Test
    public void browseThatCannotStartFallsBackToDns() {
        NsdManager.DiscoveryListener browse = clickDiscover();
        // The device drops a browse it could not start, and tells its listener
        ShadowNsdManager.reset();
        browse.onStartDiscoveryFailed("_http._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        waitFor("the not-found alert", () -> notFoundAlerts() == 1);
    }

    @Test
    public void nothingAnnouncedFallsBackToDnsAndAlertsOnce() {
        NsdManager.DiscoveryListener browse = clickDiscover();
        long stopped = System.currentTimeMillis();
        // The device ends the browse with nothing found, on its own thread.
        new Thread(() -> nsd.stopServiceDiscovery(browse)).start();
        waitFor("the not-found alert", () -> notFoundAlerts() == 1);
        // The fallback's own 6 s timer must not alert a second time.
        waitFor("the fallback's timer", () -> System.currentTimeMillis() - stopped > 7000);
        assertEquals(1, notFoundAlerts());
    }

    private long notFoundAlerts() {
        String notFound = app.getString(R.string.info_gw_discover_nok);
        return ShadowDialog.getShownDialogs().stream()
            .filter(d -> d instanceof AlertDialog && notFound.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
            .count();
    }
}
