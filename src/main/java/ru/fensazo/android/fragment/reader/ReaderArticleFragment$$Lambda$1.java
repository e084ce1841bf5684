/*
 * Adapts an AnalyticsStrategy to LoadHandler.VoidFunctionOfLong, so that each long passed to
 * invoke is forwarded to that strategy's readerArticleLoaded.
 */
package ru.fensazo.android.fragment.reader;

import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

final class ReaderArticleFragment$$Lambda$1 implements LoadHandler.VoidFunctionOfLong {
    private final AnalyticsStrategy arg$1;

    private ReaderArticleFragment$$Lambda$1(AnalyticsStrategy analyticsStrategy) {
        this.arg$1 = analyticsStrategy;
    }

    /**
     * Returns a new wrapper each call, bound to the given strategy for its whole life.
     */
    public static LoadHandler.VoidFunctionOfLong lambdaFactory$(AnalyticsStrategy analyticsStrategy) {
        return new ReaderArticleFragment$$Lambda$1(analyticsStrategy);
    }

    @Override
    public void invoke(long j) {
        this.arg$1.readerArticleLoaded(j);
    }
}
