/*
 * Answer with no fields of its own beyond those of FensazoResponse.
 */
package ru.fensazo.android.api.object;

public class StatisticIssueResponse extends FensazoResponse {
}
