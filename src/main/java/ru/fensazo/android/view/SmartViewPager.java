/*
 * Adds nothing to ViewPager; having only the Context constructor, it can be created in code but
 * not inflated from XML.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The pager of the article carousel (ArticlesPagerLayout), created in code.
 */
public class SmartViewPager extends ViewPager {

    public SmartViewPager(Context context) {
        super(context);
    }
}
