package com.peltevex.mobilegateway.connectivity.request;

/**
 * What a printer is looked up for: submitting a new document or releasing waiting jobs. The
 * context name is sent as the printcontext parameter of the getprinter call.
 */
public enum PrintContext {
	Submit("submit"),
	Release("release");

	private final String contextName;

	PrintContext(String contextName) {
		this.contextName = contextName;
	}

	public String contextName() {
		return contextName;
	}
}
