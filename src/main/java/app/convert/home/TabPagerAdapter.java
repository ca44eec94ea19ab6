package app.convert.home;

import b.l.d.e0;
import b.l.d.j0;
import b.l.d.m;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends j0 {
    /**
     * Page count comes from titles alone, so add each fragment and its title together.
     */
    public final List<m> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(e0 manager, int behavior) {
        super(manager, behavior);
    }

    // Number of pages, one per title
    @Override
    public int a() {
        return this.titles.size();
    }
}
