/*
 * Gson-mapped article record whose getImageUrl chooses which picture to show.
 */
package ru.fensazo.android.api.object;

import java.util.ArrayList;

public class ArticleObject {
    public int id;
    public IssueObject issue;
    public MagazineObject magazine;
    public String issue_id;

    public int[] pages;
    public String content;
    public String title;
    public String description;
    public ArrayList<ImageObject> cover;
    public ArrayList<ImageObject> image;
    public int in_favorite;
    public int free;

    /**
     * Prefers the density-matched entry of image, then the first image's URL when no type matches.
     * It falls back to the high-resolution cover when image is null or an empty list.
     */
    public String getImageUrl() {
        if (image != null) {
            if(!ImageObject.getProperImage(image).equals("")) {
                return ImageObject.getProperImage(image);
            }
            else {
                if (image.size() > 0) {
                    return image.get(0).url;
                }
            }
        }
        return ImageObject.getLargeImage(cover);
    }
}
