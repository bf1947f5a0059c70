/*
 * Serves a fixed array of pre-built views as ViewPager pages, one page per element. Each view also
 * serves as its own page key, and views are attached on instantiate and detached on destroy but
 * never recreated.
 */
package com.torvetor.calendar;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;


public class CalendarViewAdapter<V extends View> extends PagerAdapter
{
    private V[] views;

    public CalendarViewAdapter(V [] views)
    {
        this.views = views;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ((ViewPager) container).addView(views[position], 0);
        // Returning the view itself as the page key is what lets isViewFromObject match pages by
        // identity.
        return views[position];
    }

    public V[] getViews()
    {
        return views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ((ViewPager) container).removeView(views[position]);
    }

    @Override
    public int getCount()
    {
        return views.length;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
        return arg0 == (View) arg1;
    }
}
