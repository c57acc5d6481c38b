/*
 * Reads files packaged in the app's assets through the Context's AssetManager. The methods open a
 * stream, test whether an asset exists, list a folder, load a whole asset as bytes, text or a
 * Bundle, and collect every file path under a folder recursively. read is the core: readString and
 * readBundle build on its byte array. IOExceptions are printed and turned into null or false
 * results instead of being thrown.
 */
package com.calrorel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Utility methods for reading assets.
 * <p/>
 * Allows for the reading of files in assets/.
 *
 */
public class AssetUtils
{
    /**
	 * Open a stream on a given file that should be in 'assets'.
     *
	 * @param context A reference to the essential parts of your application's enviornment
     * @param pathToFile The path to the file contained within the assets/ subfolder
     * @return The stream on the file. If the operation fails the return value will be null.
     */
	public static InputStream getFileInputStream(final Context context, final String pathToFile) {
    	
    	InputStream is = null;
    	
    	// The caller owns the returned stream and has to close it.
    	AssetManager assetMan = context.getAssets();
    	
    	try {
			is = assetMan.open( pathToFile );
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return is;
	}

	
    /**
	 * Checks if a given asset exists
     *
	 * @param context A reference to the essential parts of your application's enviornment
     * @param pathToFile The path to the file contained within the assets/ subfolder
     * @return <code>boolean</code> True if the asset exists. False if it doesn't.
     */
	public static boolean exists(final Context context, final String pathToFile) {
		
		boolean result = false;
		
        try {
        	// Opening the asset is the existence test: a missing asset throws IOException, which
        	// leaves result false. The opened stream is closed straight away.
        	context.getAssets().open( pathToFile ).close();
        	
        	result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
		
        return result;
	}

	
    /**
	 * Lists the assets at a given path
     *
	 * @param context A reference to the essential parts of your application's enviornment
     * @param pathToFile The path within the assets/ subfolder
     * @return <code>String[]</code> The names of the assets at the path. Null if listing fails.
     */
	public static String[] getFilenames(final Context context, final String pathToFile) {
		
		String[] result = null;
		
        try {
        	result = context.getAssets().list(pathToFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
		
        return result;
	}

	
    /**
	 * Open a stream on a given asset then read from it and return the data.
     *
	 * @param context A reference to the essential parts of your application's enviornment
     * @param pathToFile The path to the file contained within the assets/ subfolder
     * @return The data read from the file. If the operation fails the return value will be null.
     */
	public static byte[] read(final Context context, final String pathToFile) {
    	
    	// A 1 KB chunk buffer is reused for every read, and the output stream starts at 2 KB and
    	// grows as needed.
    	byte[] data = new byte[1024];
    	
    	AssetManager assetMan = context.getAssets();
    	
    	try {
			InputStream is = assetMan.open( pathToFile );
    	
	    	ByteArrayOutputStream bytestream = new ByteArrayOutputStream( 2048 );
	    	int n = 0;
	    	
	    	try {
				// read returns -1 at end of stream, and only n bytes are copied each time; a
				// 2500-byte asset arrives as 1024, 1024 and 452.
				while ( (n = is.read( data ) ) != -1 ) {
					bytestream.write( data, 0, n );
				}
				
				return bytestream.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	// Null is returned when either opening or reading fails.
    	return null;
	}

	
    /**
	 * Open a stream on a given asset then read from it, create a String object from the data, and return it.
     *
	 * @param context A reference to the essential parts of your application's enviornment
     * @param pathToFile The path to the file contained within the assets/ subfolder
     * @return The data read from the file and cast as a String.
     */
	public static String readString(final Context context, final String pathToFile) {
    	// The bytes are decoded with the platform default charset; when read fails and returns
    	// null, null is returned.
    	byte[] data = read( context, pathToFile );
    	return data == null ? null : new String( data );
	}


	/**
	 *  Read a stored Bundle from a given asset.
	 *
	 * @param context A reference to the essential parts of your application's enviornment
	 * @param pathToFile The path to the file contained within the assets/ subfolder
	 * @return The read Bundle.
	 */
	@SuppressLint("ParcelClassLoader")
	public static Bundle readBundle( final Context context, final String pathToFile ) {
		
	    // copy to a byte array
	    byte [] data = read( context, pathToFile );
	    if (data == null) {
	        return null;
	    }

	    // copy to a parcel
	    Parcel parcel = Parcel.obtain();
	    // The asset must hold a raw Parcel dump of a Bundle; unmarshall copies those bytes into
	    // the parcel.
	    parcel.unmarshall( data, 0, data.length);
	    // After unmarshall the position is at the end, so it is reset to 0 for readBundle to read
	    // from the start.
	    parcel.setDataPosition( 0);

	    // get the bundle out of the parcel
	    final Bundle result = parcel.readBundle();
	    // The parcel goes back to the pool once the Bundle has been read out of it.
	    parcel.recycle();
	    
	    return result;
	}
	
	/**
	 * Add files/folders at 'path' of the asset folder to the end of the input List.
	 * Subdirectories are walked recursively and only the paths of files are added.
	 * 
	 * @param context A reference to the essential parts of your application's enviornment
	 * @param widgetNames The list the paths are added to
	 * @param path The path within the assets/ subfolder to start from
	 * @return the given list
	 */
	public static List<String> addWidgetAssetPathsToList(final Context context, final List<String> widgetNames, final String path) {
		
		try {
			
			final String[] asset_widgets = context.getAssets().list(path);
	        // list returns an empty array for a plain file, so a file ends up in the else branch
	        // as a leaf; an empty folder lands there too.
	        if (asset_widgets.length > 0) {

	        	for(int i=0; i<asset_widgets.length; i++) {
	        		
	        		// Child paths are joined with "/", and each child is walked in turn, so files
	        		// are added depth-first in listing order.
	        		String inner_path = path + "/" + asset_widgets[i];
	        		addWidgetAssetPathsToList(context, widgetNames, inner_path);
	        	}
	        }
	        else {
	        	// Only leaf paths are added; folders that have entries never appear in the list
	        	// themselves.
	        	widgetNames.add( path );
	        }
	        
		} catch (Exception e) {
			// Any exception is printed, and the list is returned with whatever paths were added
			// before the failure.
			e.printStackTrace();
		}
		return widgetNames;
	}
}
