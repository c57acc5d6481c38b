/*
 * Converts version strings to numbers and compares them. getVersionNumberFromString joins the
 * digits by dropping the dots, while versionCompare drops any leading text and any suffix that
 * follows the digits and dots, and then compares the dot-separated parts as numbers, returning -1, 0 or 1.
 */
package com.calrorel.utils;

import java.text.NumberFormat;
import java.text.ParseException;

public class VersionUtils {

    public static int getVersionNumberFromString(String version_string) {
        int version_number = 0;
        if(version_string != null && !version_string.isEmpty()) {
            // "1.2.10" becomes 1210 and "1.10.0" becomes 1100, so the result reflects digit order,
            // not version order. A parse failure leaves 0.
            String removedDotsVersion = version_string.replace(".", "");
            try {
                version_number = NumberFormat.getInstance().parse(removedDotsVersion).intValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return version_number;
    }
    
    /**
     * Compares two Version String objects.  The only non-digits allowed are '.' characters
     */
    public static Integer versionCompare(String uncleanString1, String uncleanString2) {

    	String cleanString1 = cleanVersionString(uncleanString1);
    	String cleanString2 = cleanVersionString(uncleanString2);
    	
		String[] vals1 = cleanString1.split("\\.");
	    String[] vals2 = cleanString2.split("\\.");
	    int i = 0;
	    // set index to first non-equal ordinal or length of shortest version string
	    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
	    {
	      i++;
	    }
	    // compare first non-equal ordinal number
	    Integer result = null;
	    if (i < vals1.length && i < vals2.length)
	    {
	        // An empty part, such as from "1..2" or an input with no digits, makes Integer.valueOf
	        // throw NumberFormatException.
	        int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
	        result = Integer.signum(diff);
	    }
	    else
	    {
	    	// When one version is a prefix of the other, the longer one is greater, so "1.2"
	    	// against "1.2.0" gives -1.
	    	result = Integer.signum(vals1.length - vals2.length);
	    }

	    return result;
    }

	private static String cleanVersionString(String uncleanString) {
		// Leading text such as "v" is dropped, and so is everything from the first other
		// character on, so "1.2-rc1" gives "1.2".
		return uncleanString.replaceAll("^[^0-9]*|[^0-9.].*$", "");
	}
}
