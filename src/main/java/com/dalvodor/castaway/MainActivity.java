/*
 * Hosts a drawer-driven media browser that swaps one of three source fragments (device gallery,
 * Google+ through Picasa, Facebook) into a single container, and ties the activity's lifecycle to
 * a shared Cast video manager. Each source fragment shows an image page and a video page through
 * SectionsPagerAdapter, whose album grids open detail grids on top of themselves with a back-stack
 * entry. The remote sources first pick or sign in to an account and only then attach the pager,
 * while the calendar view pages through Picasa photos to paint calendar day backgrounds. The
 * static nested fragments reach the activity through the static mActivity set in onCreate, so they
 * rely on onCreate having run. Banner ads are created and driven through their lifecycle only when
 * the app is not the premium version.
 */
package com.dalvodor.castaway;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.auth.FacebookHandle;
import com.androidquery.auth.GoogleHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.zalnevex.ratemyapp.RateMyApp;
import com.zalnevex.ratemyapp.RateMyAppBuilder;
import com.dalvodor.castaway.browser.FacebookAlbumBrowserGridFragment;
import com.dalvodor.castaway.browser.FacebookImageBrowserGridFragment;
import com.dalvodor.castaway.browser.FacebookVideoBrowserGridFragment;
import com.dalvodor.castaway.browser.FacebookVideoTypeBrowserGridFragment;
import com.dalvodor.castaway.browser.ImageBrowserGridFragment;
import com.dalvodor.castaway.browser.ImageProvider;
import com.dalvodor.castaway.browser.PicasaAlbumBrowserGridFragment;
import com.dalvodor.castaway.browser.PicasaImageBrowserGridFragment;
import com.dalvodor.castaway.browser.PicasaVideoBrowserGridFragment;
import com.dalvodor.castaway.browser.VideoBrowserGridFragment;
import com.dalvodor.castaway.settings.CastPreference;
import com.dalvodor.castaway.utils.SafeAsyncTask;
import com.dalvodor.castaway.utils.Utils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

  private static final String TAG = "MainActivity";

  private NavigationDrawerFragment mNavigationDrawerFragment;

  /**
   * Index of the drawer item now shown; -1 means none yet, so the first selection of any position
   * passes the change check in onNavigationDrawerItemSelected.
   */
  private int mCurrentNavigationItem = -1;

  private VideoCastManager mCastManager;
  private IVideoCastConsumer mCastConsumer;
  private MiniController mMini;
  /**
   * Set in onCreateOptionsMenu and read by the delayed first-use check in the cast consumer.
   */
  private MenuItem mediaRouteMenuItem;
  /**
   * Set to the activity in onCreate; the static nested fragments use it for account lookup,
   * dialogs and network calls, since they hold no other reference to this activity.
   */
  private static Activity mActivity;
  
  /**
   * While true, each resume rebuilds the current drawer fragment, and a drawer selection rebuilds
   * even when the position is unchanged.
   */
  private static boolean mRefreshFragments;
	
  /**
   * Tells SectionsPagerAdapter which set of grid fragments to build for its two pages.
   */
  public enum eMediaSource {
    Local,
    GooglePlus,
    Facebook
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Crash reporting is started first, before any of the setup below runs.
    Crashlytics.start(this);
    
    setContentView(R.layout.activity_main);

    mActivity = this;
    
    // The drawer fragment is declared in the layout, so it can only be found after setContentView
    // has inflated it.
    mNavigationDrawerFragment = (NavigationDrawerFragment)
        getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

    // Set up the drawer.
    mNavigationDrawerFragment.setUp(
        R.id.navigation_drawer,
        (DrawerLayout) findViewById(R.id.drawer_layout));
    
    VideoCastManager.checkGooglePlayServices(this);
    mCastManager = CastApplication.getVideoCastManager(this);
    mMini = (MiniController) findViewById(R.id.miniController1);
    // Registers the mini controller with the cast manager; onDestroy removes its listener again.
    mCastManager.addMiniController(mMini);

    // The consumer is registered only between onResume and onPause, so these callbacks reach this
    // activity only while it is in the foreground.
    mCastConsumer = new VideoCastConsumerImpl() {

      @Override
      public void onFailed(int resourceId, int statusCode) {

      }

      @Override
      public void onConnectionSuspended(int cause) {
          Log.d(TAG, "onConnectionSuspended() was called with cause: " + cause);
          Utils.showToast(MainActivity.this, R.string.connection_temp_lost);
      }

      @Override
      public void onConnectivityRecovered() {
          Utils.showToast(MainActivity.this, R.string.connection_recovered);
      }

      @Override
      public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
        // The first-use hint runs at most once: the preference is marked as shown before the
        // delayed check, so later detections skip it even if the icon was hidden when the check
        // ran.
        if (!CastPreference.isFtuShown(MainActivity.this)) {
            CastPreference.setFtuShown(MainActivity.this);
            Log.d(TAG, "Route is visible: " + info);
          // The one-second delay lets the media route button appear after the route is found; the
          // hint is shown only if the menu item is visible when the delay ends.
          new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
              if (mediaRouteMenuItem.isVisible()) {
    							Log.d(TAG, "Cast Icon is visible: " + info.getName());
                showFtu();
              }
            }
          }, 1000);
        }
      }

    };
    
    setupActionBar();
    
    // Tries to resume an earlier cast session when the activity starts.
    mCastManager.reconnectSessionIfPossible(this, false);
    
    // appLaunched is called on each onCreate and the builder sets three launches before the rating
    // prompt; any exception is printed and swallowed so it cannot stop the activity from starting.
    try {
	    RateMyAppBuilder builder = new RateMyAppBuilder();
	    builder.setLaunchesBeforeAlert(3);
	    RateMyApp rateMyApp = builder.build(this);
	    rateMyApp.appLaunched();
    } catch (Exception e) {
    	e.printStackTrace();
    }
	    
  }
  
  /**
   * Rebuilds the container only when the position changes or a refresh was requested, so
   * reselecting the same item keeps the current fragment and its state. Positions 0, 1 and 2 map
   * to the local, Google+ and Facebook fragments and their action bar subtitles.
   */
  @Override
  public void onNavigationDrawerItemSelected(int position) {
	    
    if (position != mCurrentNavigationItem || mRefreshFragments) {

      Fragment fragment = null;
      FragmentManager fragmentManager = getSupportFragmentManager();

      String subTitle = null;

      switch (position) {
      case 0:
        fragment = new LocalMediaFragment();
        subTitle = getString(R.string.title_section_gallery);
        break;
      case 1:
        fragment = new GooglePlusMediaFragment();
        subTitle = getString(R.string.title_section_google_plus);
        break;
      case 2:
        fragment = new FacebookMediaFragment();
        subTitle = getString(R.string.title_section_facebook);
        break;
      }
      
	  // Clears album detail grids and other back-stack entries before swapping the root fragment,
	  // so Back does not return into the previous source. popBackStack is queued rather than
	  // immediate, so the count stays fixed during the loop and one pop is queued per entry: with
	  // two entries, two pops are queued.
	  if (!isFinishing()) {
          for(int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
              fragmentManager.popBackStack();
          }
      }
      
      // commitAllowingStateLoss lets the swap run even after the activity state has been saved, as
      // when a refresh calls this from onResume; such a transaction is not kept if the activity is
      // restored from that saved state.
      fragmentManager.beginTransaction()
      .replace(R.id.container, fragment)
      .commitAllowingStateLoss();

      getSupportActionBar().setSubtitle(subTitle);
      // Recorded only after the swap, so a later refresh in onResume rebuilds this same position.
      mCurrentNavigationItem = position;
      
    }
  }
  
  /**
   * Shows the calendar under the tag "CalendarMediaFragment", which onConfigurationChanged looks
   * up. Drawer position and subtitle are left as they were, so reselecting the current drawer item
   * does not leave the calendar unless a refresh is pending.
   */
  public void showCalendarView() {
	  FragmentManager fragmentManager = getSupportFragmentManager();
	  CalendarMediaFragment fragment = new CalendarMediaFragment(fragmentManager);
    fragmentManager
      .beginTransaction()
      .replace(R.id.container, fragment, "CalendarMediaFragment")
      .commitAllowingStateLoss();
  }
  
  /**
   * Replaces the container with a new Google+ fragment, which runs account selection and
   * authentication again; drawer position and subtitle stay unchanged.
   */
  public void showFolderView() {
	  FragmentManager fragmentManager = getSupportFragmentManager();
	  GooglePlusMediaFragment fragment = new GooglePlusMediaFragment();
    fragmentManager.beginTransaction()
      .replace(R.id.container, fragment)
      .commitAllowingStateLoss();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The calendar and folder actions are consumed here; every other item goes to the base class.
    switch (item.getItemId()) {
    case R.id.action_calendar_view:
      showCalendarView();
      return true;
    case R.id.action_folder_view:
      showFolderView();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void showFtu() {
  }
  
  /**
   * The initial subtitle matches drawer position 0, the device gallery.
   */
  public void setupActionBar() {
    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    getSupportActionBar().setIcon(R.drawable.ic_launcher);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setSubtitle(R.string.title_section_gallery);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

	super.onCreateOptionsMenu(menu);
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    
    // The remove-ads entry is shown only to non-premium users.
    MenuItem removeAds = menu.findItem(R.id.action_remove_ads);
    if (isPremiumVersion(getApplicationContext())) {
    	removeAds.setVisible(false);
    } else {
    	removeAds.setVisible(true);
    }
    
    // Keeps the media route item so the delayed first-use check can read its visibility.
    mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);


    return true;
  }

  /**
   * While a cast device is connected, the volume keys change the receiver volume by 0.05 per press
   * instead of the phone's volume and report the key as handled; every other key, and every key
   * while disconnected, goes to the base class.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;
      if (!mCastManager.isConnected()) {
          handled = super.onKeyDown(keyCode, event);
      } else {
          switch (keyCode) {
              case KeyEvent.KEYCODE_VOLUME_UP:
                  changeVolume(.05d);
                  handled = true;
                  break;
              case KeyEvent.KEYCODE_VOLUME_DOWN:
                  changeVolume(-.05d);
                  handled = true;
                  break;
              default:
                  handled = super.onKeyDown(keyCode, event);
                  break;
          }
      }
      return handled;
  }

  /**
   * Errors from the cast call are logged and passed to Utils.handleException rather than thrown,
   * so a failed volume change does not break key handling.
   */
  private void changeVolume(double volumeIncrement) {
      if (mCastManager != null) {
          try {
              mCastManager.incrementVolume(volumeIncrement);
          } catch (Exception e) {
              Log.e(TAG, "onVolumeChange() Failed to change volume", e);
              Utils.handleException(this, e);
          }
      }
  }
  
  /**
   * The cast manager is fetched again on each resume; registering the consumer and raising the UI
   * counter here pairs with the decrement and removal in onPause.
   */
  @Override
  protected void onResume() {
		
    Log.d(TAG, "onResume() was called");
	
    mCastManager = CastApplication.getVideoCastManager(this);
	
    if (null != mCastManager) {
      mCastManager.addVideoCastConsumer(mCastConsumer);
      mCastManager.incrementUiCounter();
    }
    
    // A pending refresh re-runs the drawer selection for the current position; the flag bypasses
    // the unchanged-position check, so the fragment is rebuilt.
    if (mRefreshFragments) {
    	onNavigationDrawerItemSelected(mCurrentNavigationItem);
    }
    
    super.onResume();
  }
  
  @Override
  protected void onPause() {
    // Undoes the UI counter increment and consumer registration made in onResume.
    mCastManager.decrementUiCounter();
    mCastManager.removeVideoCastConsumer(mCastConsumer);
    super.onPause();
  }
  
  @Override
  protected void onDestroy() {
    // Detaches the mini controller from the cast manager it was registered with in onCreate.
    if (null != mCastManager && null != mMini) {
      mMini.removeOnMiniControllerChangedListener(mCastManager);
    }
    super.onDestroy();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.d(TAG, "onConfigurationChanged() Called");
    super.onConfigurationChanged(newConfig);
    
    Fragment f = getSupportFragmentManager().findFragmentByTag("CalendarMediaFragment");
    if (null != f) {
    }
    
  }
  
  /**
   * Static, so other code can request a rebuild without a reference to the activity; the flag is
   * read by whichever MainActivity next resumes or handles a drawer selection.
   */
  public static void setRefreshFragments(boolean refresh) {
	  mRefreshFragments = refresh;
  }
  
  /**
   * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
   * one of the sections/tabs/pages.
   */
  public static class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Must be set through setMediaSource before the pager asks for a page: getItem switches on it,
     * and a switch on a null enum throws NullPointerException.
     */
    private eMediaSource mMediaSource;
    /**
     * The manager that album clicks use to stack detail grids; it is the one given to the
     * superclass, so detail fragments share it with the pages.
     */
    private FragmentManager mFragmentManager;

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
      mFragmentManager = fm;
    }
    
	public void setMediaSource(eMediaSource mediaSource){
      mMediaSource = mediaSource;
	}
	
    /**
     * Position 0 builds the image grid and any other position the video grid for the chosen
     * source. Remote sources start at an album grid; clicking an album adds a detail grid for that
     * album's ALBUM_URL to the container, with a back-stack entry named "Albums" so Back removes
     * the detail and shows the grid again.
     */
    @Override
    public Fragment getItem(int position) {

      Fragment fragment = null;

      if (position == 0) {
        switch (mMediaSource) {
        case Local: fragment = new ImageBrowserGridFragment(); break;
        case GooglePlus: 
        	final PicasaAlbumBrowserGridFragment fragPicasaAlbum = new PicasaAlbumBrowserGridFragment();
			fragPicasaAlbum.setOnAlbumClickListener(new PicasaAlbumBrowserGridFragment.AlbumClick() {
				
				@Override
				public void albumClick(MediaInfo mediaInfo) {
					PicasaImageBrowserGridFragment picasaImages = new PicasaImageBrowserGridFragment();
					Bundle bundle = new Bundle();
					bundle.putString("ALBUM_URL", mediaInfo.getMetadata().getString("ALBUM_URL"));
					picasaImages.setArguments(bundle);
					
					// The album grid is hidden rather than replaced, so it stays in the manager
					// with its loaded items and reappears when the back-stack entry is popped.
					mFragmentManager
					.beginTransaction()
					.addToBackStack("Albums")
					.hide(fragPicasaAlbum)
					.add(R.id.container, picasaImages, "picasaImages")
					.commit();
				}
			});
				fragment = fragPicasaAlbum;
				break; 
        case Facebook:
        	final FacebookAlbumBrowserGridFragment fragFacebookAlbum = new FacebookAlbumBrowserGridFragment();
			fragFacebookAlbum.setOnAlbumClickListener(new FacebookAlbumBrowserGridFragment.AlbumClick() {
				
				@Override
				public void albumClick(MediaInfo mediaInfo) {
					FacebookImageBrowserGridFragment facebookImages = new FacebookImageBrowserGridFragment();
					Bundle bundle = new Bundle();
					bundle.putString("ALBUM_URL", mediaInfo.getMetadata().getString("ALBUM_URL"));
					facebookImages.setArguments(bundle);
					
					mFragmentManager
					.beginTransaction()
					.addToBackStack("Albums")
					.hide(fragFacebookAlbum)
					.add(R.id.container, facebookImages, "facebookImages")
					.commit();
				}
			});
			  fragment = fragFacebookAlbum;
			  break; 
			}
      } else {
        switch (mMediaSource) {
        case Local: fragment = new VideoBrowserGridFragment(); break;
        case GooglePlus: 
        	// For Google+, the video page starts from the same Picasa album grid as the image
        	// page; only the detail fragment it opens differs.
        	final PicasaAlbumBrowserGridFragment fragPicasaVideos = new PicasaAlbumBrowserGridFragment();
			fragPicasaVideos.setOnAlbumClickListener(new PicasaAlbumBrowserGridFragment.AlbumClick() {
				
				@Override
				public void albumClick(MediaInfo mediaInfo) {
					PicasaVideoBrowserGridFragment picasaVideos = new PicasaVideoBrowserGridFragment();
					Bundle bundle = new Bundle();
					bundle.putString("ALBUM_URL", mediaInfo.getMetadata().getString("ALBUM_URL"));
					picasaVideos.setArguments(bundle);
					
					mFragmentManager
					.beginTransaction()
					.addToBackStack("Albums")
					.hide(fragPicasaVideos)
					.add(R.id.container, picasaVideos, "picasaVideos")
					.commit();
				}
			});
			  fragment = fragPicasaVideos;
			  break; 
        case Facebook: 
        	// Facebook videos start from a video-type grid rather than an album grid; a click
        	// opens a video grid for the chosen entry's ALBUM_URL.
        	final FacebookVideoTypeBrowserGridFragment fragFacebookVideos = new FacebookVideoTypeBrowserGridFragment();
			fragFacebookVideos.setOnAlbumClickListener(new FacebookVideoTypeBrowserGridFragment.AlbumClick() {
				
				@Override
				public void albumClick(MediaInfo mediaInfo) {
					FacebookVideoBrowserGridFragment facebookVideos = new FacebookVideoBrowserGridFragment();
					Bundle bundle = new Bundle();
					bundle.putString("ALBUM_URL", mediaInfo.getMetadata().getString("ALBUM_URL"));
					facebookVideos.setArguments(bundle);
					
					mFragmentManager
					.beginTransaction()
					.addToBackStack("Albums")
					.hide(fragFacebookVideos)
					.add(R.id.container, facebookVideos, "facebookVideos")
					.commit();
				}
			});
			fragment = fragFacebookVideos;
			break;
        }
      }

      return fragment;
    }

    @Override
    public int getCount() {
      // Show 2 total pages.
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Titles match the pages built by getItem: 0 for images, 1 for videos; any other position
      // gets null.
      switch (position) {
        case 0:
          return "IMAGES";
        case 1:
          return "VIDEOS";
      }
      return null;
    }
  }
  
  /**
   * Device source: local images and videos in a two-page pager, with a banner ad for non-premium
   * users.
   */
  public static class LocalMediaFragment extends Fragment {
    
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_main, container, false);

      // Create the adapter that will return a fragment for each of the two
      // pages (images and videos).
      mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
      // The pages live in this fragment's child manager, so they are torn down with it when the
      // drawer replaces the container.
      mSectionsPagerAdapter.setMediaSource(eMediaSource.Local);

      mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
      mViewPager.setAdapter(mSectionsPagerAdapter);
      
      // The ad view exists only in the non-premium case; onResume, onPause and onDestroy repeat
      // the same check before touching it.
      if (!isPremiumVersion(getActivity())) {

	      adView = new AdView(getActivity());
	      adView.setAdUnitId(getString(R.string.admob_id));
	      adView.setAdSize(AdSize.SMART_BANNER);
	
	      LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.admob);
	      layout.addView(adView);

	      AdRequest adRequest = new AdRequest.Builder().build();
	      
	      // An ad load failure is printed and ignored so the pager still shows.
	      try {
	    	  adView.loadAd(adRequest);
	      } catch (Exception e) {
	    	  e.printStackTrace();
	      }
      
      }
      
      return rootView;
    }
    
    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
    }
    
    public void onResume() {
    	super.onResume();
    	if (!isPremiumVersion(getActivity())) {
    		adView.resume();
    	}
    }
    
    public void onPause() {
    	if (!isPremiumVersion(getActivity())) {
    		adView.pause();
    	}
    	super.onPause();
    }
    
    public void onDestroy() {
    	if (!isPremiumVersion(getActivity())) {
    		adView.destroy();
    	}
    	super.onDestroy();
    }
  }

	/**
	 * Calendar view that paints each day with a photo from the user's Picasa account, after a
	 * Google account has been chosen and authenticated.
	 */
	public static class CalendarMediaFragment extends Fragment {
	
	    private CaldroidFragment mCaldroidFragment;
	    private FragmentManager mFragmentManager;
	
	    public CalendarMediaFragment() {
	    }
	    
	    /**
	     * showCalendarView hands in the activity's fragment manager here. The CaldroidFragment
	     * transaction below needs a manager; after a restore, which uses the no-argument
	     * constructor, onCreateView takes this fragment's own child manager.
	     */
	    public CalendarMediaFragment(FragmentManager fm) {
	    	mFragmentManager = fm;
	    }
	
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	      
	    	View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
	
	        if (!BaseActivity.isPremiumVersion(getActivity())) {
	
	            adView = new AdView(getActivity());
	            adView.setAdUnitId(getString(R.string.admob_id));
	            adView.setAdSize(AdSize.SMART_BANNER);
	
	            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.admob);
	            layout.addView(adView);
	
	            AdRequest adRequest = new AdRequest.Builder().build();
	
	            adView.loadAd(adRequest);
	
	        }
	    	
	        // Hosted in calendarLayout; its day backgrounds are filled in later, page by page, by
	        // PicasaAsyncTask.
	        mCaldroidFragment = new CaldroidFragment();
	        mCaldroidFragment.setCaldroidListener(new CaldroidListener() {
	
	            @Override
	            public void onSelectDate(Date date, View view) 
	            {
	            }
	
	            @Override
	            public void onChangeMonth(int month, int year) 
	            {
		            DateTime d = DateTime.forDateOnly(year, month, 1);
	            }
	
	        });
	        
	      if (mFragmentManager == null) {
	    	  mFragmentManager = getChildFragmentManager();
	      }
	      FragmentTransaction t = mFragmentManager.beginTransaction();
	      t.replace(R.id.calendarLayout, mCaldroidFragment);
	      t.commit();
	      
	      // Account selection starts as soon as the view is built, so each new calendar view asks
	      // again when the device has more than one Google account.
	      checkGoogleAuth();
	      
	      return rootView;
	    }
	    
	    private AdView adView;
	    
	    public void onResume() {
	    	super.onResume();
	        if (!isPremiumVersion(getActivity())) {
	    		adView.resume();
	    	}
	    }
	
	    public void onPause() {
	        if (!isPremiumVersion(getActivity())) {
	    		adView.pause();
	    	}
	    	super.onPause();
	    }
	
	    public void onDestroy() {
	        if (!isPremiumVersion(getActivity())) {
	    		adView.destroy();
	    	}
	    	super.onDestroy();
	    }
	    
	    /**
	     * With several Google accounts, a list dialog that cannot be cancelled makes the user pick
	     * one; with exactly one, it is used directly; with none, nothing is loaded. The dialog is
	     * skipped once the activity is finishing.
	     */
	    private void checkGoogleAuth() {
	  		
	  		Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");
	  		
	  		if (accounts.length > 1) {
	  			
	  			final String[] names = new String[accounts.length];
	  		    for (int i = 0; i < names.length; i++) {
	  		        names[i] = accounts[i].name;
	  		    }
	  		    
	  			final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	  			builder.setCancelable(false);
	  			builder.setTitle("Select Account")
	  			.setItems(names, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				        	   		   performAuthentication(names[which]);
				           }
				    });
	  			
	  			if (!getActivity().isFinishing()) {
	  				builder.show();
	  			}
	  			
	  		} else if (accounts.length == 1) {
	           	performAuthentication(accounts[0].name);
	  		}
	  		
	  	}
	  	
	  	/**
	  	 * Authenticates the account with a feed request limited to one result before the real
	  	 * paging starts; true is returned at once, since the outcome arrives later in the
	  	 * callback.
	  	 */
	  	@SuppressWarnings("deprecation")
		private boolean performAuthentication(final String accountName) {
	  		
	  		AQuery aq = new AQuery(mActivity);
	  		
	  		GoogleHandle handle = new GoogleHandle(mActivity, "g.lh2", accountName);
	  		String url = Utils.getPicasaBaseUrl(mActivity) + "data/feed/api/user/default?alt=json&max-results=1";
	  		
	  		aq.auth(handle).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){

	  			public void callback(String url, JSONObject object, AjaxStatus status) {
	  				// Only an answered request starts paging the user's photos from index 1 and
	  				// keeps the account.
	  				if (status.getCode() != 200) return;
	  				new PicasaAsyncTask(Utils.getPicasaBaseUrl(mActivity) + "data/feed/api/user/default?alt=json", 1).execute();
	  				CastApplication.setPicasaAuthAccount(accountName);
	  			}
	  		});
	  		
	  		return true;
	  		
	  	}
	
		/**
		 * Loads one page of the user's Picasa photos as date-to-image-URL pairs and sets them as
		 * calendar backgrounds. Each non-empty page starts the task for the following page.
		 */
		private class PicasaAsyncTask extends SafeAsyncTask<Map<Date, String>> {
			
			/**
			 * The feed URL without paging; each follow-up task reuses it with a new start index.
			 */
			private String mAlbumUrl;
			/**
			 * Index of the first item this task loads; the first task uses 1.
			 */
			private int mStartIndex;
			
			public PicasaAsyncTask(String albumUrl, int startIndex) {
				mAlbumUrl = albumUrl;
				mStartIndex = startIndex;
			}
			
			@Override
			protected void onPreExecute() throws Exception {
				super.onPreExecute();
				
				
			}
			
			@Override
			public Map<Date,String> call() throws Exception {
				// Delegates fetching one page and mapping photos to dates to ImageProvider, using
				// the fragment's current activity.
				return new ImageProvider().buildPicasaCalendarImages(getActivity(), mAlbumUrl, mStartIndex);
			}
		
			@Override
			protected void onSuccess(Map<Date, String> newItems) throws Exception {
				super.onSuccess(newItems);
				
				Log.i("SUCCESS",newItems.size()+"");
				
				// Setup thumbnails
				for (Date d: newItems.keySet()) {
					// Each date gets the image URL mapped to it; dates are map keys, so one page
					// sets at most one image per day.
					mCaldroidFragment.setBackgroundResourceForDate(newItems.get(d), d);
					Log.i("IMAGE_URL", newItems.get(d));
				}
				// The calendar is redrawn once per page, after all of that page's backgrounds are
				// set.
				mCaldroidFragment.refreshView();
				
				// Load the next page of images; an empty page was the last one
				if (newItems.size() > 0) {
					// Example: the first page starts at 1, the second at 1 + PAGE_SIZE_CALENDAR,
					// the third at 1 + 2 × PAGE_SIZE_CALENDAR, and so on until a page comes back
					// empty.
					new PicasaAsyncTask(mAlbumUrl, mStartIndex + ImageProvider.PAGE_SIZE_CALENDAR).execute();
				}
			}
			
			@Override
			protected void onFinally() throws RuntimeException {
				super.onFinally();
				
			}

		}
  
	}

  /**
   * Google+ source: after account selection and authentication, shows the Picasa image and video
   * pages; until then the pager has no adapter.
   */
  public static class GooglePlusMediaFragment extends Fragment {
    
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_main, container, false);

      // The adapter is set once authentication has completed.
      mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
      
      if (!isPremiumVersion(getActivity())) {

	      adView = new AdView(getActivity());
	      adView.setAdUnitId(getString(R.string.admob_id));
	      adView.setAdSize(AdSize.SMART_BANNER);
	
	      LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.admob);
	      layout.addView(adView);

	      AdRequest adRequest = new AdRequest.Builder().build();
	
	      adView.loadAd(adRequest);
      
      }
      
      // Runs after mViewPager is found, because the authentication callback sets its adapter.
      checkGoogleAuth();
      
      return rootView;
    }
    
    private AdView adView;
    
    public void onResume() {
    	super.onResume();
        if (!isPremiumVersion(getActivity())) {
    		adView.resume();
    	}
    }

    public void onPause() {
        if (!isPremiumVersion(getActivity())) {
    		adView.pause();
    	}
    	super.onPause();
    }

    public void onDestroy() {
        if (!isPremiumVersion(getActivity())) {
    		adView.destroy();
    	}
    	super.onDestroy();
    }
    
    /**
     * Same account rule as the calendar: a picker for several accounts, direct use of a single
     * one, and nothing for none.
     */
    private void checkGoogleAuth() {
  		
  		Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");
  		
  		if (accounts.length > 1) {
  			
  			final String[] names = new String[accounts.length];
  		    for (int i = 0; i < names.length; i++) {
  		        names[i] = accounts[i].name;
  		    }
  		    
  			final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
  			builder.setCancelable(false);
  			builder.setTitle("Select Account")
  			.setItems(names, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   		   performAuthentication(names[which]);
			           }
			    });
  			
  			if (!getActivity().isFinishing()) {
  				builder.show();
  			}
  			
  		} else if (accounts.length == 1) {
           	performAuthentication(accounts[0].name);
  		}
  		
  	}
  	
  	/**
  	 * Authenticates with a one-result Picasa feed request; true is returned at once, before the
  	 * callback runs.
  	 */
  	@SuppressWarnings("deprecation")
	private boolean performAuthentication(final String accountName) {
  		
  		AQuery aq = new AQuery(mActivity);
  		
  		GoogleHandle handle = new GoogleHandle(mActivity, "g.lh2", accountName);
  		String url = Utils.getPicasaBaseUrl(mActivity) + "data/feed/api/user/default?alt=json&max-results=1";
  		
  		aq.auth(handle).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){

  			public void callback(String url, JSONObject object, AjaxStatus status) {
  				// Only an answered request fills the pager and keeps the account. It uses
  				// getFragmentManager(), so the pages and the album detail fragments they open live
  				// in the activity's manager, where the drawer's back-stack popping clears them.
  				if (status.getCode() != 200) return;
  				mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
  			      mSectionsPagerAdapter.setMediaSource(eMediaSource.GooglePlus);

  			      mViewPager.setAdapter(mSectionsPagerAdapter);
  				CastApplication.setPicasaAuthAccount(accountName);
  			}
  		});
  		
  		return true;
  		
  	}

  }

  /**
   * Facebook source: signs in through the Facebook handle, asking for photo and video permissions,
   * then shows the album and video-type pages.
   */
  public static class FacebookMediaFragment extends Fragment {
    
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_main, container, false);

      // The adapter is set once authentication has completed.
      mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
      
      if (!isPremiumVersion(getActivity())) {

	      adView = new AdView(getActivity());
	      adView.setAdUnitId(getString(R.string.admob_id));
	      adView.setAdSize(AdSize.SMART_BANNER);
	
	      LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.admob);
	      layout.addView(adView);

	      AdRequest adRequest = new AdRequest.Builder().build();
	
	      adView.loadAd(adRequest);
      
      }
      
      // Runs after mViewPager is found, because the sign-in callback sets its adapter.
      checkFacebookAuth();
    
      return rootView;
    }

    private AdView adView;
    
    public void onResume() {
    	super.onResume();
        if (!isPremiumVersion(getActivity())) {
    		adView.resume();
    	}
    }

    public void onPause() {
        if (!isPremiumVersion(getActivity())) {
    		adView.pause();
    	}
    	super.onPause();
    }

    public void onDestroy() {
        if (!isPremiumVersion(getActivity())) {
    		adView.destroy();
    	}
    	super.onDestroy();
    }
    
  	/**
  	 * The albums request carries the Facebook sign-in; its result object is not read, and the
  	 * callback then builds the pager in the activity's fragment manager, as the Google+ fragment
  	 * does.
  	 */
  	private void checkFacebookAuth() {
  		AQuery aq = new AQuery(mActivity);
  		FacebookHandle handle = new FacebookHandle(mActivity, "YOUR_FACEBOOK_APP_ID", "user_photos, user_videos");
  		String url = Utils.getGraphBaseUrl(mActivity) + "me?fields=albums";
  		
  		aq.auth(handle).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
  			
  			public void callback(String url, JSONObject object, AjaxStatus status) {
  				// getFragmentManager() puts the pages and the album detail grids they open in the
  				// activity's manager, where drawer navigation pops their back-stack entries.
  				mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
  			      mSectionsPagerAdapter.setMediaSource(eMediaSource.Facebook);

  			      mViewPager.setAdapter(mSectionsPagerAdapter);
  			}
  		});
  	}

  }
}
