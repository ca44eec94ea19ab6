/*
 * Pager adapter backed by two parallel public lists, fragments and titles, that callers fill in
 * matching order. The page count comes from titles alone.
 */
package app.convert.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager manager, int behavior) {
        super(manager, behavior);
    }

    // Number of pages, one per title
    @Override
    public int getCount() {
        // Each title needs a fragment at the same index, otherwise getItem throws
        // IndexOutOfBoundsException for the extra positions.
        return this.titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }
}
