/*
 * One entry of an image set tagged by size type, with static helpers that pick a URL from a list
 * by type. getProperImage maps screen density to small, medium or high, while getLargeImage always
 * asks for high. Both return an empty string when the list is null or empty, or when no entry has
 * the wanted type.
 */
package ru.fensazo.android.api.object;

import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.FensazoApp;

public class ImageObject {
    public static final String TYPE_HIGH = "h";
    public static final String TYPE_MEDIUM = "m";
    public static final String TYPE_SMALL = "s";

    public String type;
    public String url;
    public String width;
    public String height;

    public static String getProperImage(List<ImageObject> image) {
        String url = "";
        if (image == null || image.size() <= 0) {
            return url;
        }
        DisplayMetrics dm = FensazoApp.getAppContext().getResources().getDisplayMetrics();
        // Below mdpi uses small, above hdpi uses high, and mdpi through hdpi inclusive uses
        // medium. For example, 240 dpi (hdpi) gets medium and 320 dpi gets high.
        if (dm.densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
            url = getImage(image, TYPE_SMALL);
        }
        else if (dm.densityDpi > DisplayMetrics.DENSITY_HIGH) {
            url = getImage(image, TYPE_HIGH);
        }
        else {
            url = getImage(image, TYPE_MEDIUM);
        }

        return url;
    }

    public static String getLargeImage(ArrayList<ImageObject> image) {
        String url = "";
        if (image == null || image.size() <= 0) {
            return url;
        }

        url = getImage(image, TYPE_HIGH);

        return url;
    }

    private static String getImage(List<ImageObject> image, String type) {
        String url = "";
        // The first matching entry wins; each io.type must be non-null.
        for (ImageObject io: image) {
            if (io.type.equals(type)) {
                url = io.url;
                break;
            }
        }
        return url;
    }

    @Override
    public String toString() {
        return "ImageObject(" + url + ")";
    }
}
