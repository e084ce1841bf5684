/*
 * Issue list response that also carries the referenced magazines. getMagazineById scans them
 * linearly, returns null when no id matches, and needs magazines to be non-null.
 */
package ru.fensazo.android.api.object;

import android.support.annotation.Nullable;

import java.util.ArrayList;

public class IssuesResponse extends FensazoResponse {
    public ArrayList<IssueObject> items;
    public ArrayList<MagazineObject> magazines;
    public int count;

    @Nullable
    public MagazineObject getMagazineById(int id) {
        for (MagazineObject magazine : magazines) {
            if (magazine.id == id)
                return magazine;
        }

        return null;
    }
}
