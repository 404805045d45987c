/*
 * Builds the drawer's list of three sections and forwards each pick to the host activity, which
 * must implement NavigationDrawerCallbacks. onCreateView fills the list. setUp is called by the
 * host once the views exist; it binds the fragment to the DrawerLayout, installs the action-bar
 * toggle and selects the first section. Row clicks and setUp both go through selectItem, which
 * checks the row, closes the drawer and reports the position.
 */
package com.dalvodor.castaway;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The navigation drawer: Gallery, Google+ and Facebook. Picking a row tells the activity and
 * closes the drawer; the home button opens and closes it.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Positions are list indices: 0, 1 and 2 for the three rows built in onCreateView.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Set in onAttach and cleared in onDetach, so picks made while detached are not reported.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected would not receive the home button, which the toggle
        // handles.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // The array order fixes the position reported for each section, so reordering it changes
        // what each position means to the activity.
        NavigationDrawerItem[] items = {
                new NavigationDrawerItem(R.drawable.ic_drawer_gallery, getString(R.string.title_section_gallery)),
                new NavigationDrawerItem(R.drawable.ic_drawer_google_plus, getString(R.string.title_section_google_plus)),
                new NavigationDrawerItem(R.drawable.ic_drawer_facebook, getString(R.string.title_section_facebook)) };
        // Layout id 0 is passed because getView inflates drawer_list_item itself rather than using
        // ArrayAdapter's default view.
        mDrawerListView.setAdapter(new ArrayAdapter<NavigationDrawerItem>(getActivity(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, and the icon and text are set each time, so a reused
                // row never keeps another item's content.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
                }
                NavigationDrawerItem item = getItem(position);
                ((ImageView) convertView.findViewById(R.id.drawerIcon)).setImageResource(item.getDrawableId());
                ((TextView) convertView.findViewById(R.id.drawerText)).setText(item.getText());
                return convertView;
            }
        });
        return mDrawerListView;
    }

    /**
     * Needs onCreateView to have run first. fragmentId must name a view in the activity, because
     * that view is what the drawer closes on each pick.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Makes the toggle's icon match whether the drawer is open right now.
        mDrawerToggle.syncState();
        // Reports position 0 at once so the activity shows the first section. The report happens
        // only if onAttach has already set the callback.
        selectItem(0);
    }

    private void selectItem(int position) {
        // Each null check lets selectItem run before the view or setUp exists, skipping just that
        // step.
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mDrawerToggle is set only in setUp, so this method and onOptionsItemSelected require
        // setUp to have run.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button and opens or closes the drawer. Other items go on to
        // the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
