/*
 * Declares one callback, checkVisibility, with no arguments or result.
 */
package ru.fensazo.android.util;

public interface SelfVisibilityChecker {
	void checkVisibility();
}
