/*
 * Pairs a downloaded issue package with its table of contents so both reach the reader together.
 * The two final fields are set once in the constructor and never changed here.
 */
package ru.fensazo.android.api.download;

import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.IssueResponseEx;

/**
 * What the reader needs to open an issue: the issue package (pages, thumbnails, per-page PDFs and
 * the magazine) and its table of contents. Handed over by DownloadManager.enqueueIssueDownload.
 */
public class FullIssue {
    public final IssueResponseEx issue;
    public final ArticlesResponse toc;

    public FullIssue(IssueResponseEx issue, ArticlesResponse toc) {
        this.issue = issue;
        this.toc = toc;
    }
}
