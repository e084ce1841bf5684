/*
 * Maps each URL to a file in a fixed folder under the app's files dir by hashing the URL, and
 * answers whether a file is present and clears the folder. The single enum constant holds no
 * state, so every call works out its paths from the context it is given.
 */
package ru.fensazo.android.db.persistence;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The file cache of downloaded images, pages and per-page PDFs, one file per URL in the app's
 * files folder. DownloadManager writes the files; views and the article WebView read them.
 */
public enum FsCache {
    /**
     * Enum singleton; it holds no fields.
     */
    INSTANCE;

    private static final String FOLDER = "fscache";

    /**
     * True when the file of this URL has been downloaded.
     */
    public boolean inCache(Context context, String url) {
        File file = getFile(context, url);
        // A zero-length file counts as absent, so an empty file is never treated as downloaded.
        return file.isFile() && file.length() > 0;
    }

    /**
     * The file that holds (or will hold) the content of this URL. It may not exist yet.
     */
    public File getFile(Context context, String url) {
        // The name depends only on the URL text, so the same URL always gives the same path.
        return new File(new File(context.getFilesDir(), FOLDER), name(url));
    }

    /**
     * Deletes every cached file.
     */
    public void clear(Context context) {
        // listFiles gives null when the folder does not exist yet, which the next check covers.
        File[] files = new File(context.getFilesDir(), FOLDER).listFiles();
        if (files != null) {
            for (File file : files) {
                // A failed delete is ignored, and the folder itself is kept.
                file.delete();
            }
        }
    }

    /**
     * The file name of a URL: the hex MD5 of the URL, so any URL maps to a valid, fixed-length name.
     */
    private static String name(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(Charset.forName("UTF-8")));
            // The digest is read as an unsigned number and padded to 32 hex digits, so leading
            // zero bytes still appear as "00".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
