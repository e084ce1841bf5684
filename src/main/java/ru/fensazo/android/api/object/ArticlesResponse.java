/*
 * Article list response that also carries the referenced magazines and issues, with linear lookups
 * by id that return null when nothing matches.
 */
package ru.fensazo.android.api.object;

import android.support.annotation.Nullable;

import java.util.ArrayList;

public class ArticlesResponse extends FensazoResponse {
    public ArrayList<ArticleObject> items;
    public ArrayList<MagazineObject> magazines;
    public ArrayList<IssueObject> issues;
    public int count;

    @Nullable
    public IssueObject getIssueById(String id) {
        for (IssueObject issue : issues) {
            if (issue.id == Integer.parseInt(id))
                return issue;
        }

        return null;
    }

    @Nullable
    public MagazineObject getMagazineById(int id) {
        for (MagazineObject magazine : magazines) {
            if (magazine.id == id)
                return magazine;
        }

        return null;
    }

    @Nullable
    public ArticleObject getArticleById(int id) {
        for (ArticleObject article : items) {
            if (article.id == id)
                return article;
        }

        return null;
    }
}
