/*
 * Holds the service endpoints known by name, each with the URL requests for it are sent to.
 */
package com.calrorel.net;

import java.util.HashMap;
import java.util.Map;

public class EndpointManager
{
    private static final EndpointManager INSTANCE = new EndpointManager();

    private final Map<String, EndpointDefinition> mEndpoints = new HashMap<>();

    public static EndpointManager get() {
        return INSTANCE;
    }

    public synchronized void addEndpoint( EndpointDefinition endpoint ) {
        mEndpoints.put( endpoint.getName(), endpoint );
    }

    /**
     * The endpoint with this name, or null when none has been added.
     */
    public synchronized EndpointDefinition getEndpointByName( String name ) {
        return mEndpoints.get( name );
    }

    public static class EndpointDefinition
    {
        private final String mName;
        private final String mRedirect;

        public EndpointDefinition( String name, String redirect ) {
            mName = name;
            mRedirect = redirect;
        }

        public String getName() {
            return mName;
        }

        public String getRedirect() {
            return mRedirect;
        }
    }
}
