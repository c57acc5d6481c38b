/*
 * Finds the address this device has on its network: the first address of an interface that is up
 * and not the loopback, IPv4 or IPv6 as asked, or an empty string when there is none.
 */
package com.calrorel.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils
{
    public static String getIPAddress( final Context context, final boolean useIPv4 ) {
        try {
            for ( NetworkInterface networkInterface : Collections.list( NetworkInterface.getNetworkInterfaces() ) ) {
                if ( !networkInterface.isUp() || networkInterface.isLoopback() ) {
                    continue;
                }
                for ( InetAddress address : Collections.list( networkInterface.getInetAddresses() ) ) {
                    if ( useIPv4 == ( address instanceof Inet4Address ) ) {
                        String host = address.getHostAddress();
                        // IPv6 addresses may carry a zone such as "%eth0" after the address.
                        int zone = host.indexOf( '%' );
                        return zone < 0 ? host : host.substring( 0, zone );
                    }
                }
            }
        } catch ( SocketException e ) {
            e.printStackTrace();
        }
        return "";
    }
}
