package torsara.com.torsara.ui.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import torsara.com.torsara.ui.fragment.abs.FriendsFragment;
import torsara.com.torsara.ui.fragment.abs.MapViewFragment;

/**
 * The map hub's two pages: the map (0) and the friends/chats list (1). Keeps the fragments the
 * pager has instantiated so the activity can reach them by position.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new MapViewFragment();
        }
        return new FriendsFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page's fragment, or null while the pager has not instantiated it.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    /**
     * Tells both pages that the chat has logged in.
     */
    public void notifyChatLogin() {
        Fragment map = getRegisteredFragment(0);
        if (map instanceof MapViewFragment) {
            ((MapViewFragment) map).chatLogin();
        }
        Fragment friends = getRegisteredFragment(1);
        if (friends instanceof FriendsFragment) {
            ((FriendsFragment) friends).chatLogin();
        }
    }
}
