/*
 * One name and value, as in a header or a URL query, with helpers that split a query into pairs,
 * look a value up by name and join pairs back into a URL-encoded query.
 */
package com.calrorel.net;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class NameValuePair implements Serializable
{
    private static final String UTF_8 = "UTF-8";

    public final String name;
    public final String value;

    public NameValuePair( String name, String value ) {
        this.name = name;
        this.value = value;
    }

    /**
     * Splits the query of a URL, or a bare query, into decoded pairs in their order.
     */
    public static List<NameValuePair> getPairs( String query ) {
        List<NameValuePair> pairs = new ArrayList<>();
        int start = query.indexOf( '?' );
        if ( start >= 0 ) {
            query = query.substring( start + 1 );
        }
        for ( String part : query.split( "&" ) ) {
            if ( part.isEmpty() ) {
                continue;
            }
            int equals = part.indexOf( '=' );
            String name = equals < 0 ? part : part.substring( 0, equals );
            String value = equals < 0 ? "" : part.substring( equals + 1 );
            pairs.add( new NameValuePair( decode( name ), decode( value ) ) );
        }
        return pairs;
    }

    /**
     * The value of the first pair with this name, or null.
     */
    public static String getValue( List<NameValuePair> pairs, String name ) {
        for ( NameValuePair pair : pairs ) {
            if ( pair.name.equals( name ) ) {
                return pair.value;
            }
        }
        return null;
    }

    public static boolean hasValue( List<NameValuePair> pairs, String name ) {
        return getValue( pairs, name ) != null;
    }

    public static String toQueryString( List<NameValuePair> pairs ) {
        StringBuilder query = new StringBuilder();
        for ( NameValuePair pair : pairs ) {
            if ( query.length() > 0 ) {
                query.append( '&' );
            }
            query.append( encode( pair.name ) ).append( '=' ).append( encode( pair.value ) );
        }
        return query.toString();
    }

    private static String encode( String value ) {
        try {
            return URLEncoder.encode( value == null ? "" : value, UTF_8 );
        } catch ( UnsupportedEncodingException e ) {
            throw new IllegalStateException( e );
        }
    }

    private static String decode( String value ) {
        try {
            return URLDecoder.decode( value, UTF_8 );
        } catch ( UnsupportedEncodingException e ) {
            throw new IllegalStateException( e );
        }
    }
}
