/*
 * Runs a gateway zeroconf lookup for a SettingsFragment, which also serves as the discovery
 * delegate that receives the found service. It acquires the multicast lock first, then searches
 * from the device's Wi-Fi address for the fragment's service name. If the lookup throws or the
 * address does not resolve, it builds a discover failure message with the exception text and gives
 * it to the fragment's result callback.
 */
package com.fendabex.peltevex.fragment.main;

import android.os.Message;

import com.fendabex.peltevex.util.Statics;
import com.peltevex.mobilegateway.zeroconf.ServiceDiscovery;
import com.peltevex.mobilegateway.zeroconf.ServiceDiscoveryException;

import java.net.InetAddress;
import java.net.UnknownHostException;

class ServiceDiscoveryRunnable implements Runnable {

	final SettingsFragment fragment;

	ServiceDiscoveryRunnable(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		
		try {
			fragment.setUpMulticastProcessing();
			// Results arrive through the fragment's serviceDiscovered and serviceDiscoveryStopped
			// callbacks, not through a return value.
			new ServiceDiscovery(fragment).discover(
					6000,
					InetAddress.getByName(fragment.retrieveDeviceWiFiIpAddress()), 
					fragment.getMobileGatewayServiceName()
			);
			fragment.log.debug(
					"returned from discover call"
			);
		} catch (ServiceDiscoveryException e) {
			fragment.log.error(e.getMessage(), e);
			// Builds a discover failure result.
			Message message = new Message();
			// discover action
			message.arg2 = fragment.actionDiscover;
			message.arg1 = Statics.ERROR;
			message.obj = e.getMessage();
			// The message is built here so the fragment's generic failure branch shows the
			// exception text in an alert.
			fragment.actionFinishedHandler.handleMessage(message);
		} catch (UnknownHostException e) {
			fragment.log.error(e.getMessage(), e);
			Message message = new Message();
			// discover action
			message.arg2 = fragment.actionDiscover;
			message.arg1 = Statics.ERROR;
			message.obj = e.getMessage();
			fragment.actionFinishedHandler.handleMessage(message);
		} 
	}	    		
}
