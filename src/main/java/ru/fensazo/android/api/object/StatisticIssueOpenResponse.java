/*
 * Answer that opens the reading statistics of an issue; its one field is the session.
 */
package ru.fensazo.android.api.object;

public class StatisticIssueOpenResponse extends FensazoResponse {
    /**
     * Reading session id, sent back with every statistic.issue-update and statistic.issue-close.
     */
    public String session;
}
