/*
 * Serves a fixed list of ready-made views as ViewPager pages. Each page's view is its own key
 * object: it is added to the container on demand and removed when dropped, so isViewFromObject is
 * a plain identity test.
 */
package tabs;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class TabPagerAdapter extends PagerAdapter {
    private final List<TabPage> pages;

    public TabPagerAdapter(List<TabPage> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages.get(position).getView();
        // The view must have no parent here; destroyItem removes it before it can be added again.
        container.addView(view);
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
}
