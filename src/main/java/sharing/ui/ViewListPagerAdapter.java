/*
 * PagerAdapter over a list of prebuilt views, where each page's key object is the view itself.
 * instantiateItem adds that view and returns it, and destroyItem removes it.
 */
package sharing.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {

    public List<View> pageViews;

    public ViewListPagerAdapter(List<View> pagerViews) {
        this.pageViews= pagerViews;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return pageViews != null ? pageViews.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This identity check works because instantiateItem returns the page view as its key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews.get(position));
        return pageViews.get(position);
    }

}
