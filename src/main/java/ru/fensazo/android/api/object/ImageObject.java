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

    /**
     * Density buckets: below 160 dpi uses small, above 240 dpi uses high, and 160–240 uses medium.
     * If the wanted size is missing, it returns "" rather than trying other sizes.
     */
    public static String getProperImage(List<ImageObject> image) {
        String typeName = "";
        if (image == null || image.size() <= 0) {
            return typeName;
        }
        DisplayMetrics dm = FensazoApp.getAppContext().getResources().getDisplayMetrics();
        if (dm.densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
            typeName = getImage(image, TYPE_SMALL);
        }
        else if (dm.densityDpi > DisplayMetrics.DENSITY_HIGH) {
            typeName = getImage(image, TYPE_HIGH);
        }
        else {
            typeName = getImage(image, TYPE_MEDIUM);
        }

        return typeName;
    }

    /**
     * Returns "" when the list is empty or has no high-resolution entry.
     */
    public static String getLargeImage(ArrayList<ImageObject> image) {
        String typeName = "";
        if (image == null || image.size() <= 0) {
            return typeName;
        }

        typeName = getImage(image, TYPE_HIGH);

        return typeName;
    }

    /**
     * The first entry of the requested type wins. Every entry's type must be non-null.
     */
    private static String getImage(List<ImageObject> image, String type) {
        String typeName = "";
        for (ImageObject io: image) {
            if (io.type.equals(type)) {
                typeName = io.url;
                break;
            }
        }
        return typeName;
    }

    @Override
    public String toString() {
        return "ImageObject(" + url + ")";
    }
}
