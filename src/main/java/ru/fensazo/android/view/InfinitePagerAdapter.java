/*
 * Base pager adapter that lets a short list of pages scroll without end. With more than one real
 * item it reports 10000 pages and maps each page to its number modulo the real count, then asks
 * the subclass for that item's layout and binding. Each page view is inflated fresh, added to the
 * container and used as its own key, so destroyItem only has to remove it.
 */
package ru.fensazo.android.view;

import android.support.annotation.LayoutRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class InfinitePagerAdapter extends PagerAdapter {
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int count = getActualCount();
        // Guards the modulo against zero. For example, with 3 items, page 7 becomes item 1.
        if (count > 0) {
            position %= count;
        }

        View view = LayoutInflater.from(container.getContext()).inflate(getLayout(position), null);
        // A NullPointerException from bind is printed; the view is then not added to the container
        // but is still returned.
        try {
            bind(view, position);
            container.addView(view);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        int documentCount = getActualCount();
        // One item gives one page and no wrapping; no items give zero pages.
        return documentCount > 1 ? 10000 : documentCount;
    }

    public int getActualPos(ViewPager viewPager) {
        return getActualPos(viewPager.getCurrentItem());
    }

    public int getActualPos(int position) {
        int actualCount = getActualCount();
        // Uses the same mapping as instantiateItem, and returns 0 for an empty list.
        return actualCount == 0 ? 0 : position % actualCount;
    }


    protected abstract void bind(View view, int position);

    public abstract int getActualCount();

    @LayoutRes
    protected abstract int getLayout(int position);
}
