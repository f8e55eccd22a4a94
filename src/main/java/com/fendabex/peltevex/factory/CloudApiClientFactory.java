package com.fendabex.peltevex.factory;

import com.fendabex.peltevex.cloudapi.CloudApiClient;

/**
 * Creates cloud API clients for the url in the string resource cloud_api_url.
 */
public class CloudApiClientFactory {

    /**
     * Needs ResourceManagerFactory.init to have been called, because the url is read from the
     * app's resources.
     */
    public static CloudApiClient newClient() {
        return new CloudApiClient(ResourceManagerFactory.get().getCloudApiUrl());
    }
}
