/*
 * Decodes bitmaps from app resources, input streams, contact photos and files, and resolves
 * strings of the form "@type/name" to resource identifiers, strings and colors. The sampled
 * decoders share a two-pass pattern: a bounds-only decode fills the Options with the image size,
 * calculateInSampleSize turns that into a subsampling factor, and a second decode produces the
 * smaller bitmap, so each source must be read twice. The string helpers all go through
 * getAsResourceIdentifier, and CompositeResourceName applies the same parsing to a value holding a
 * resource part and a braced path.
 */
package com.calrorel.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResourcesUtil {

    /**
     * Prefix that marks a resource reference; it is also used as a split separator, which works
     * because "@" has no special meaning in a regex.
     */
    private static final String resource_id_prefix = "@";

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth,
                                            int reqHeight,
                                            boolean prefer_bigger) {
        // density scale is computed but not applied; raw height and width of image are used
        float scale = ((float) options.inTargetDensity) / ((float) options.inDensity);
        scale = 1.0f;

        int logicalHeight = (int) ( options.outHeight * scale );
        int logicalWidth  = (int) ( options.outWidth  * scale );

        int inSampleSize = 1;

        // Sampling starts only when the image exceeds the request in either dimension; otherwise 1
        // keeps full size.
        if (logicalHeight > reqHeight || logicalWidth > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) logicalHeight / (float) reqHeight);
            // Ratios are rounded, not floored: a 1000x500 image asked for 200x200 gives height
            // ratio round(2.5) = 3 and width ratio 5, so 3 with prefer_bigger and 5 without.
            final int widthRatio  = Math.round((float) logicalWidth  / (float) reqWidth);

            // When prefer_bigger, choose the smallest ratio as inSampleSize value, so
            // the final image keeps at least one dimension near the requested size;
            // otherwise choose the largest ratio.
            if (prefer_bigger) {
                inSampleSize = heightRatio <  widthRatio ? heightRatio : widthRatio;
            } else {
                inSampleSize = heightRatio >  widthRatio ? heightRatio : widthRatio;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeBitmapFromResource(Resources res,
                                                        int resId) {
        return BitmapFactory.decodeResource(res, resId);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                        int resId,
                                                        int reqWidth,
                                                        int reqHeight,
                                                        boolean prefer_bigger) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, prefer_bigger);

        options.inJustDecodeBounds = false;

        Bitmap decoded = BitmapFactory.decodeResource(res, resId, options);

        // The result is always exactly reqWidth by reqHeight; the decoded image is drawn fitted
        // and centered inside it, and the remaining area stays transparent.
        Bitmap r = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(r);

        Rect sourceRect = BitmapUtils.getSizeRectFor(decoded);
        Rect targetRect = BitmapUtils.getSizeRectFor(r);
        // A copy of sourceRect is passed because fitRectInside resizes its target in place, and
        // sourceRect is still needed as the source area for drawBitmap.
        Rect finalRect  =  RectUtils.centerRectOver(targetRect, RectUtils.fitRectInside(targetRect, new Rect(sourceRect), true));

        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(decoded,sourceRect,finalRect,p);

        // r is a newly created bitmap, so the decoded one is recycled once its pixels have been
        // drawn.
        if(!r.equals(decoded)) {
            decoded.recycle();
        }

        return r;
    }

    /**
     * Decodes the given input stream to a bitmap that fits within the given size. This
     * preserves the source aspect ratio of the image represented by the stream.
     *
     * @param stream the stream to read the image from.
     * @param reqWidth the requested width of the returned bitmap.
     * @param reqHeight the requested height of the returned bitmap.
     * @return the decoded bitmap, or {@code null} if an error occurs.
     */
    public static Bitmap decodeSampledBitmapFromInputStream(InputStream stream,
                                                            int reqWidth,
                                                            int reqHeight,
                                                            boolean prefer_bigger) {
        Bitmap bitmap = null;

        if (stream != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // A stream without mark support is buffered, and the mark has no read limit, so the
            // bounds pass can always be rewound.
            if (!stream.markSupported()) {
                stream = new BufferedInputStream(stream);
            }
            stream.mark(Integer.MAX_VALUE);

            BitmapFactory.decodeStream(stream, null, options);

            try {
                // A failed reset is only logged, and the full decode then reads from wherever the
                // bounds pass stopped.
                stream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, prefer_bigger);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }

        // The stream is not closed on any path; the caller keeps ownership of it.
        return bitmap;
    }

    /**
     * Decodes the contact photo for the given URI to a bitmap that fits inside
     * the given size.
     *
     * @param context the context.
     * @param contactUri the contact URI.
     * @param preferHighRes {@code true} if high resolution is preferred for the contact photo.
     * @param reqWidth the requested width of the returned bitmap.
     * @param reqHeight the requested height of the returned bitmap.
     * @return the decoded bitmap, or {@code null} if an error occurs.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)

    public static Bitmap decodeSampledBitmapFromContact(Context context,
                                                        Uri contactUri,
                                                        boolean preferHighRes,
                                                        int reqWidth,
                                                        int reqHeight,
                                                        boolean prefer_bigger) {
        Bitmap bitmap = null;

        // A null stream means the contact has no photo, and null is returned.
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), contactUri, preferHighRes);

        if (stream != null) {
            // Decode just the bounds
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            try {
                // Contact photo streams are closed after the bounds pass and opened again for the
                // full decode rather than marked and reset.
                stream.close();
            } catch (IOException e) { /* no-op */ }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, prefer_bigger);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            stream = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri, preferHighRes);

            // The second open can still return null, in which case null is returned.
            if (stream != null) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);

                try {
                    stream.close();
                } catch (IOException e) { /* no-op */ }
            }
        }

        return bitmap;
    }

    public static Bitmap decodeSampledBitmapFromInputStream(InputStream stream) {
        // No options are given, so the image is decoded at full size.
        return BitmapFactory.decodeStream(stream, null, null);
    }

    /**
     * Decodes the file at the given path to a bitmap sampled down towards the given size.
     *
     * @param filePath the path of the image file.
     * @param reqWidth the requested width of the returned bitmap.
     * @param reqHeight the requested height of the returned bitmap.
     * @return the decoded bitmap, or {@code null} if an error occurs.
     */
    public static Bitmap decodeSampledBitmapFromUri(String filePath,
                                                    int reqWidth,
                                                    int reqHeight,
                                                    boolean prefer_bigger)
            throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The path is read twice, once for bounds and once for pixels; when the file cannot be
        // decoded the second call returns null.
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, prefer_bigger);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static int getDrawableIdentifier(Context context, String drawableName) {
        // mipmap is searched before drawable, so a name present in both resolves to the mipmap.
        int r = context.getResources().getIdentifier(drawableName, "mipmap", context.getPackageName());

        if (r <= 0) {
            r = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        }

        // getIdentifier gives 0 when nothing is found; any non-positive result is normalized to 0.
        if (r <= 0) {
            r = 0;
        }

        return r;
    }

    public static int getAsResourceIdentifier(Context context, String name) {
        int r = -1;
        // Names without the "@" prefix or without "/" give -1. "@string/title" splits on "@" into
        // "" and "string/title", then on "/" into type "string" and name "title".
        if (name.startsWith(resource_id_prefix) && name.contains("/")) {
            String[] res_split = name.split(resource_id_prefix)[1].split("/");
            String resname = res_split[1];
            String restype = res_split[0];

            r =  context.getResources().getIdentifier(resname, restype,context.getPackageName());
        }
        return r;
    }

    /*
    body could have tokens to be replaced
    string of type: @string/mes_dm_offline_title
    for example:

    formats string formats:
    keystring<newstring>
    keystring
     */
    public static String checkStringForResourceReference(Context context, String name) {
        if (context == null) {
            // A context is required even for null or blank names.
            throw new NullPointerException("Given context cannot be null");
        }

        String s = name;

        if (name == null) {
            s = null;
        } else if (StringUtils.isBlank(name)) {
            s = "";
        } else {
            String displayName = name;

            // A fallback in angle brackets may follow the reference: "@string/title<Hello>" yields
            // reference "@string/title" and fallback "Hello", returned when the reference does not
            // resolve. Without brackets an unresolved name comes back unchanged.
            if (name.contains("<")) {
                String[] splitName = name.split("\\<");
                if (splitName.length > 1) {
                    displayName = splitName[0];
                    s = splitName[1].split("\\>")[0];
                }
            }

            int res = getAsResourceIdentifier(context, displayName);

            // Only a positive identifier counts as found: -1 means no prefix and 0 means no such
            // resource.
            if (res > 0) {
                s = context.getResources().getString(res);
            }
        }

        return s;
    }

    public static String checkStringForColorStringReference(Context context, String name) {
        if (context == null) {
            throw new NullPointerException("Given context cannot be null");
        }

        String s = name;

        if (name == null) {
            s = null;
        } else if (StringUtils.isBlank(name)) {
            s = "";
        } else {
            String displayName = name;

            // Same scheme as the string version but with braces: "@color/accent{#FF0000}" falls
            // back to "#FF0000".
            if (name.contains("{")) {
                String[] splitName = name.split("\\{");
                if (splitName.length > 1) {
                    displayName = splitName[0];
                    s = splitName[1].split("\\}")[0];
                }
            }

            int res = getAsResourceIdentifier(context, displayName);

            if (res > 0) {
                // Eight lowercase digits with leading zeros kept, so 0xFF112233 becomes
                // "#ff112233" and 0x00112233 becomes "#00112233".
                s = String.format("#%08x", context.getResources().getColor(res));
            }
        }

        return s;
    }

    public static CompositeResourceName parseCompositeResourceName(Context context, String value) {

        return new CompositeResourceName(context, value);
    }

    public static int checkStringForColorReference(Context context, String name) {

        if (name != null) {
            int res = getAsResourceIdentifier(context, name);

            if (res > 0) {
                return context.getResources().getColor(res);
            }
        }

        // Reached for a null name or an unresolved reference.
        return -1;
    }

    public static class CompositeResourceName {

        //references the whole raw value
        public String rawValue;

        // If string does not have a composite resource pattern, endPathValue
        // equals raw value
        public String resourceName;
        public String endPathValue;

        /**
         * Stays -1 until a resource part is found and looked up.
         */
        public int resourceId = -1;

        public CompositeResourceName(Context context, String value) {
            init(context, value);
        }

        private void init(Context context, String value) {
            rawValue = value;

            // A value without "@" is taken whole as the path part, with no lookup; a null value
            // throws here.
            if (!value.contains(resource_id_prefix)) {
                endPathValue = value;
            } else {

                // When "@" appears but no "{", neither resourceName nor endPathValue is assigned.
                if (value.contains("{")) {
                    String[] splitName = value.split("\\{");
                    if (splitName.length > 1) {
                        // "@color/accent{icons/home.png}" splits on "{" into "@color/accent" and
                        // "icons/home.png}"; the text after "@" is re-prefixed to give
                        // resourceName "@color/accent", and endPathValue becomes "icons/home.png".
                        resourceName = resource_id_prefix + splitName[0].split("\\@")[1];
                        endPathValue = splitName[1].split("\\}")[0];
                    }
                }

                if (!StringUtils.isBlank(resourceName)) {
                    // resourceName is parsed by getAsResourceIdentifier, giving the identifier, or
                    // 0 when no such resource exists.
                    resourceId = getAsResourceIdentifier(context, resourceName);
                }
            }

        }
    }
}
