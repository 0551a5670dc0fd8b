/*
 * Supplies ViewPager pages inflated from layout resources, each paired with a tab title, and
 * removes them again when the pager discards them.
 */
package com.prilelix.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {
    private Context _ctx;
    private List<AdapterItem> _items;

    /**
     * One page: the title returned by getPageTitle and the layout inflated for it.
     */
    public static class AdapterItem {
        private String _title;
        private int _layoutResId;

        public AdapterItem(String title, int layoutResId) {
            _title = title;
            _layoutResId = layoutResId;
        }
    }

    public CustomPagerAdapter(Context ctx, List<AdapterItem> items) {
        _ctx = ctx;
        _items = items;
    }

    public void setTabsItem(List<AdapterItem> items) {
        _items = items;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the inflated views themselves, so an identity comparison matches a page to its
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflating with attachToRoot false and then adding the view explicitly lets it be
        // returned as its own key, while layout params still come from the container.
        View page = LayoutInflater.from(_ctx).inflate(_items.get(position)._layoutResId, container, false);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _items.get(position)._title;
    }
}
