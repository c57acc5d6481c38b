/*
 * Blank checks for strings: a string is blank when it is null, empty or only whitespace.
 */
package com.calrorel.utils;

public class StringUtils
{
    public static boolean isBlank( final CharSequence value ) {
        if ( value == null ) {
            return true;
        }
        for ( int i = 0; i < value.length(); i++ ) {
            if ( !Character.isWhitespace( value.charAt( i ) ) ) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank( final CharSequence value ) {
        return !isBlank( value );
    }
}
