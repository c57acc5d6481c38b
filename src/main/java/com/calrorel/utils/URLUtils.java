/*
 * Turns URL strings into local file paths and other URL forms. urlToLocalFile runs a fixed chain:
 * nulls become empty strings, the rewrite path and the http or https scheme are removed, and
 * resolvePath puts the result under the app's files directory. resolvePath also turns any query
 * into a Base64 suffix and rejects paths whose canonical form leaves that directory.
 * removeFilenameFromURL depends on getFileNameFromURL, which relies on URLUtil.guessFileName, and
 * the other helpers each work on their own.
 */
package com.calrorel.utils;

import android.content.Context;
import android.util.Base64;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class URLUtils {


    /**
     * Produces a file string relative to the local working disk.
     *
     * @param context local application context.
     * @param urlString the remote url you want to relate to the a local file disk file location.
     * @param rewritePath the path you wish to rewrite in the urlString.
     * @return the local file path.
     */
    public static String urlToLocalFile(Context context, String urlString, String rewritePath) {
        urlString = (urlString == null) ? "" : urlString;
        rewritePath = (rewritePath == null) ? "" : rewritePath;
        // replaceFirst reads rewritePath as a regular expression, so characters such as '.' match
        // as patterns. With an empty rewritePath the pattern matches only the empty string and
        // nothing is removed.
        urlString = urlString.replaceFirst("(?:)" + rewritePath, "");
        urlString = (containsSchemes(urlString)) ? stripSchemes(urlString) : urlString;
        return resolvePath(context, urlString);
    }

    private static String stripSchemes(String urlString) {
        if(urlString.contains("http://")) {
            urlString = urlString.replaceFirst("(?i)http://", "");
        }
        if(urlString.contains("https://")) {
            urlString = urlString.replaceFirst("(?:)https://", "");
        }
        return urlString;
    }

    private static boolean containsSchemes(String urlString) {
        return urlString.contains("://");
    }

    private static String resolvePath(Context context, String urlString) {
        String rootPath = context.getFilesDir().getPath();
        String path = urlString;
        if(rootPath != null) {
            path = rootPath + "/" + urlString; // place the path under the app's files directory.
        }
            /* if the path contains a query, the query portion is Base64 encoded and appended
               as a file extension via ".", e.g. "image.jpg?t=200&h=50" becomes "image.jpg.<Base64 of query>". */
        if (path.contains("?")) {
            // The split is at the first '?', so later '?' characters become part of the encoded
            // query.
            int startOfQuery = path.indexOf("?", 0);
            String preQuery = path.substring(0, startOfQuery);
            String postQuery = path.substring(startOfQuery + 1);
            // The URL-safe alphabet wraps lines and ends with a newline, so the next line removes
            // those newlines. It emits '_' in place of '/', so the suffix never acts as a path
            // separator. getBytes uses the platform default charset.
            path = preQuery + "." + Base64.encodeToString(postQuery.getBytes(), Base64.URL_SAFE);
            path = path.replaceAll("\n", "");
        }
        // The check runs after encoding and on canonical paths, so "../" segments are resolved
        // first. For example "a/../../x" resolves above the root and throws.
        if (rootPath != null && !isWithinDirectory(rootPath, path)) {
            throw new IllegalArgumentException("Path resolves outside of the files directory: " + urlString);
        }
        return path;
    }

    private static boolean isWithinDirectory(String rootPath, String path) {
        try {
            String base = new File(rootPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Requiring the separator after the base stops a sibling such as "/data/files2/x" from
            // passing for base "/data/files".
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be made canonical counts as outside, which makes resolvePath
            // throw.
            return false;
        }
    }




    /**
     * Takes in a URL as a string and removes the filename. Trailing delimiter
     * of '/' is retained.
     *
     * @throws MalformedURLException
     */
    public static String removeFilenameFromURL(String myUrl) throws MalformedURLException {
        URL url = new URL(myUrl);
        int port = url.getPort();

        StringBuilder sb = new StringBuilder();
        // User info, query and fragment are not copied.
        sb.append(url.getProtocol() + "://" + url.getHost());

        // getPort returns -1 when the URL names no port, so only an explicit port is added.
        if(port > 0) {
            sb.append(":" + Integer.toString(port) + url.getPath());
        } else {
            sb.append(url.getPath());
        }

        String newUrlString = sb.toString();
        String fileName = getFileNameFromURL(newUrlString, false);
        if (fileName != null && !fileName.isEmpty() && newUrlString.endsWith(fileName)) {
            // Only the last path segment is removed, not other occurrences of the name.
            newUrlString = newUrlString.substring(0, newUrlString.length() - fileName.length());
        }

        return newUrlString;
    }

    public static String getFileName(String url) {
        String fileName;
        int slashIndex = url.lastIndexOf("/");
        int qIndex = url.lastIndexOf("?");
        if(qIndex > slashIndex) {
            fileName = url.substring(slashIndex + 1, qIndex);
        } else {
            fileName = url.substring(slashIndex + 1);
        }

        if(fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }

        return fileName;
    }

    /**
     * This method takes in a String url to a
     * file and returns the name of the file.
     * Note:  guessFileName is unreliable at best.
     * Currently uses URLUtil.guessFileName
     * @return the name of the file provided. (including extension if extensionTrimmed = false)
     */
    public static String getFileNameFromURL(String myUrl, boolean extensionTrimmed) {
        String desiredFileName = null;
        // An invalid URL gives null.
        if(URLUtil.isValidUrl(myUrl)) {
            String fileNameWithExtension = URLUtil.guessFileName(myUrl, null, null);
            desiredFileName = fileNameWithExtension;
            if(extensionTrimmed && fileNameWithExtension != null && !fileNameWithExtension.isEmpty()) {
                String[] f = fileNameWithExtension.split("\\.");
                if (f != null & f.length > 1) {
                    // Keeps only the text before the first dot, so "photo.v2.jpg" gives "photo".
                    // getFileName instead drops only the last extension.
                    desiredFileName = f[0];
                }
            }
        }
        return desiredFileName;
    }


    /**
     * Removes all double slashes "//" except those following a "protocol" e.g. http://www.google.net
     * would not match.
     *
     * @param input          a string With <i>possible </i> "//".
     */
    public static String removeDoubleSlashes(String input) {
        // The lookbehind skips "//" right after ':'. One pass replaces non-overlapping pairs, so
        // "a///b" becomes "a//b".
        return input.replaceAll("(?<!:)//", "/");
    }



    public static String getWithoutQueryAndHash(String input) {
        String returnString = input;

        try {
            URI prevUri = new URI(input);
            // The multi-argument constructor rebuilds the URI from the decoded path and quotes it
            // again, so an escape such as %2F comes back as a literal '/'.
            URI newURI = new URI(prevUri.getScheme(),
                    prevUri.getUserInfo(), prevUri.getHost(), prevUri.getPort(),
                    prevUri.getPath(), null, null);

            returnString = newURI.toString();

        } catch (Exception e) {
            // On any failure, including a null input, the original input is returned unchanged.
            e.printStackTrace();
        }


        return returnString;
    }


    /**
     * Takes in a URL as a string and removes the hash parameter (#).
     * @throws MalformedURLException
     */
    public static String removeHashFromURL(String urlString) throws MalformedURLException {
        // Unlike getWithoutQueryAndHash, this keeps the query; user info and fragment are dropped.
        StringBuilder sbNormalized = new StringBuilder();
        try {
            URL myUrl = new URL(urlString);
            sbNormalized.append(myUrl.getProtocol());
            sbNormalized.append("://");
            sbNormalized.append(myUrl.getHost());
            int port = myUrl.getPort();
            if (port > 0) {
                sbNormalized.append(":");
                sbNormalized.append(String.valueOf(port));
            }
            sbNormalized.append(myUrl.getPath());

            String query = myUrl.getQuery();
            if (query != null) {
                sbNormalized.append("?");
                sbNormalized.append(query);
            }
            return sbNormalized.toString();
        }catch (MalformedURLException e) {
            e.printStackTrace();
            // The exception is printed and rethrown, so callers still see it.
            throw e;
        }
    }
}
