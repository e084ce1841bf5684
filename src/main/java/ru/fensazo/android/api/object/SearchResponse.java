/*
 * Gson maps one page of the search answer here. items is that page of hits and count is the total
 * for the query. Item equality uses only type and id, ignoring title, text and issueId.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Result of v1/search: issues and articles whose text matched, the matches wrapped in the
 * requested pre_tag/post_tag.
 */
public class SearchResponse extends FensazoResponse {
    public List<Item> items;
    /**
     * Total hits for the query, not the size of items; FensazoSearchDialog takes it from the first
     * page's answer only.
     */
    public int count;

    public static class Item {
        /**
         * "issue" or "article"; id is an issue id or an article id accordingly.
         */
        public String type;
        public int id;
        /**
         * The issue of an article; the reader and the issue page of an article need it.
         */
        @SerializedName("issue_id")
        public int issueId;
        public String title;
        public String text;

        /**
         * The same issue or article is one result: pages are merged through a set.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Item))
                return false;
            Item other = (Item) o;
            return id == other.id && (type == null ? other.type == null : type.equals(other.type));
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, with a null type counted as 0, so id 5
            // with a null type hashes to 31 * 5 = 155.
            return 31 * id + (type == null ? 0 : type.hashCode());
        }
    }
}
