/*
 * Shows a swipeable gallery of the device's local images, built by ImageProvider, and casts the
 * selected image through the cast manager. Selecting a page cancels any pending cast and schedules
 * one 500 ms later on a Timer thread, which casts only if that page is still shown. Premium users
 * can rotate the cast image in 90-degree steps from the menu; others get a purchase dialog, and
 * non-premium users also see a banner ad. The cast consumer is added in onResume and removed in
 * onPause; connecting casts the starting image and losing the connection closes the screen.
 */
package com.dalvodor.castaway;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.dalvodor.castaway.browser.ImageProvider;
import com.dalvodor.castaway.utils.DialogHelper;
import com.dalvodor.castaway.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageViewActivity extends BaseActivity  {

	SectionsPagerAdapter mSectionsPagerAdapter;	
	/**
	 * Filled in onCreate before the adapter is created, because the adapter and castImage both
	 * index into it.
	 */
	private List<MediaInfo> mMediaInfo = null; 
	private Uri _imageUri;
	private Timer mTimer = null;
	/**
	 * Running rotation in degrees for the current image: each menu tap adds or subtracts 90, and
	 * casting a newly selected page resets it to 0. Example: two right taps then one left give 90.
	 */
	private int mCurrentRotation = 0;
	private VideoCastManager mCastManager;
	private VideoCastConsumerImpl mCastConsumer;
	private ImageTimerTask mTimerTask;
	private ViewPager mViewPager;
    private AdView adView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_view);        
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        if (!isPremiumVersion(getApplicationContext())) {   
	        // Display a banner ad sized to the screen.
	        adView = new AdView(getApplicationContext());
	        adView.setAdUnitId(getString(R.string.admob_id));
	        adView.setAdSize(AdSize.SMART_BANNER);
	        LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
	        layout.addView(adView);
	
	        // Initiate a generic request to load it with an ad
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
        }        
        
        mCastManager = CastApplication.getVideoCastManager(this);   		
		setupCastListener();		
        		
        int startingPosition = getIntent().getIntExtra("IMAGE_STARTING_POS", 0);
        
        // Built before the optional cast below, since castImage reads this list.
        mMediaInfo = new ImageProvider().buildLocalMedia(getApplicationContext());
    			
	    // With a session already up, the starting image is cast at once; otherwise
	    // onApplicationConnected casts it when a receiver connects.
	    if(mCastManager.isConnected())
	    	castImage(startingPosition, 0);
	    
        // -- Image gallery stuff
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Set before the listener is attached, so opening at the starting image schedules no timer
        // cast.
        mViewPager.setCurrentItem(startingPosition);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) { }

            @Override
            public void onPageSelected(int position) {
            	// Debounce: swiping through several pages within 500 ms leaves only the last
            	// page's task scheduled.
            	if(mTimerTask != null)
    				mTimerTask.cancel();
            
            	mTimerTask = new ImageTimerTask(position);
            	
    			if (mTimer != null) {
    				mTimer.cancel();
    			}   	
    			
    			// A fresh Timer is needed because a cancelled java.util.Timer accepts no further
    			// tasks.
    			mTimer = new Timer();   
    			mTimer.schedule(mTimerTask, 500);   
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
   }
    
	private void setupCastListener() {
		mCastConsumer = new VideoCastConsumerImpl() {
			
			@Override
			public void onConnectionSuspended(int cause) {
				Utils.showToast(ImageViewActivity.this, R.string.connection_temp_lost);
			}
			
			@Override
			public void onConnectivityRecovered() {
				Utils.showToast(ImageViewActivity.this, R.string.connection_recovered);
			}

			@Override
			public void onRemoteMediaPlayerMetadataUpdated() {}

			@Override
			public void onFailed(int resourceId, int statusCode) {}

			@Override
			public void onApplicationConnected(ApplicationMetadata appMetadata,
					String sessionId, boolean wasLaunched) {	
				// Re-reads the intent extra, so a reconnect casts the image the viewer was opened
				// on, not the page now shown.
				int startingPosition = getIntent().getIntExtra("IMAGE_STARTING_POS", 0);
				
				castImage(startingPosition, 0);
			}
			
			@Override
			public void onApplicationDisconnected(int errorCode) { finish(); }
			@Override
			public void onDisconnected() { finish(); }
		};
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        
    	getMenuInflater().inflate(R.menu.image_view, menu);
   	
    	mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
    	
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
    	// True is returned for every item, so all selections count as handled.
    	if(item.getItemId() == android.R.id.home) {
    		finish();
    	}
    	else if(item.getItemId() == R.id.action_rotate_left) {
            if (isPremiumVersion(getApplicationContext())) {
                // The angle is not wrapped, so four left taps give -360; the current page is
                // recast with the new total.
                mCurrentRotation -= 90;
                castImage(mViewPager.getCurrentItem(), mCurrentRotation);
            } else {
                DialogHelper.showPurchasePremiumDialog(this);
            }
    	}
    	else if(item.getItemId() == R.id.action_rotate_right) {
            if (isPremiumVersion(getApplicationContext())) {
                mCurrentRotation += 90;
                castImage(mViewPager.getCurrentItem(), mCurrentRotation);
            } else {
                DialogHelper.showPurchasePremiumDialog(this);
            }
    	}
    	
    	return true;
    }
    

    @Override
	protected void onResume() {
		// Paired with onPause: the consumer is added and the UI counter raised here, then removed
		// and lowered there, keeping both balanced.
		mCastManager = CastApplication.getVideoCastManager(this);			
        mCastManager.addVideoCastConsumer(mCastConsumer);
        mCastManager.incrementUiCounter();
        
		super.onResume();

		if (!isPremiumVersion(getApplicationContext())) {
			adView.resume();
		}
	}

	@Override
    protected void onPause() {	
		if (!isPremiumVersion(getApplicationContext())) {
			adView.pause();
		}
        
        super.onPause();
        
        mCastManager.removeVideoCastConsumer(mCastConsumer);
        mCastManager.decrementUiCounter(); 
    }
    
    @Override
    public void onDestroy() {
		if (!isPremiumVersion(getApplicationContext())) {
			adView.destroy();
		}
		// A pending cast must not run after the viewer is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
        
    	super.onDestroy();
    }
    
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
	    public SectionsPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	
	    @Override
	    public Fragment getItem(int i) {
	        Fragment fragment = new ImageViewFragment();
	        // Each page shows the image at the MEDIA_PATH metadata string of the matching
	        // MediaInfo, passed to the fragment as its imageUri argument.
	        Uri imageUri = Uri.parse(mMediaInfo.get(i).getMetadata().getString("MEDIA_PATH"));
	
	        Bundle args = new Bundle();
	        args.putString("imageUri", imageUri.toString());
	        fragment.setArguments(args);
	        
	        return fragment;
	    }
	
	    @Override
	    public int getCount() {
	    	return mMediaInfo.size();
	    }
	}
	
	/**
	 * Loads the image at position onto the receiver with the given rotation; exceptions from
	 * loadMedia are only printed.
	 */
	private void castImage(int position, int rotation) {
		MediaInfo mediaInfo = mMediaInfo.get(position);
		
		// Cast the image to the chromecast
		CastApplication.setFileToServe(new File(getExternalCacheDir(), "temp.png").getPath());
		
		try {
			mCastManager.loadMedia(mediaInfo, rotation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the Timer's thread 500 ms after a page was selected; position is that page's index.
	 */
	class ImageTimerTask extends TimerTask {
		int position;
		
		public ImageTimerTask(int position) {
			this.position = position;
		}
		
		@Override
		public void run() {
 			// Acts only if the user stayed on this page; a later swipe would have changed the
 			// current item and scheduled its own task.
 			if(position == mViewPager.getCurrentItem()) {
				// A newly selected image is cast unrotated, discarding any rotation applied to the
				// previous one.
				mCurrentRotation = 0;
				
				castImage(position, mCurrentRotation);
			}
		}
	}
}
