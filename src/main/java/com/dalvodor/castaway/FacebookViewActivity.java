/*
 * Shows a swipeable gallery of Facebook album images, supplied beforehand through the static
 * setMediaInfoList, and casts the selected image to a Cast receiver. Selecting a page cancels any
 * pending cast and schedules one 500 ms later on a Timer thread. That cast runs only if the page
 * is still current. When the user nears the end of the loaded list, the task fetches the album's
 * next page and appends it. Non-premium users get a banner ad, and each cast first checks a view
 * limit held by CastApplication. The cast consumer is registered in onResume and removed in
 * onPause; connecting casts the starting image and disconnecting closes the screen.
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
import android.widget.Toast;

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

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FacebookViewActivity extends BaseActivity  {

	private VideoCastManager mCastManager;
	private VideoCastConsumerImpl mCastConsumer;
	
	SectionsPagerAdapter mSectionsPagerAdapter;	
	/**
	 * Static, so the list handed to setMediaInfoList before the activity starts is the one the
	 * pager and castImage read; null makes getCount report an empty gallery.
	 */
	private static List<MediaInfo> mMediaInfo = null; 
	private Uri _imageUri;
	private Timer mTimer = null;
	private int mCurrentRotation = 0;
	/**
	 * The most recently scheduled task, kept so the next page selection can cancel it before it
	 * fires.
	 */
	private ImageTimerTask mTimerTask;
	/**
	 * Url of the next album page to fetch. It starts as the ALBUM_URL extra, moves to the
	 * NEXT_PAGE metadata of each fetched batch's last item, and becomes null when that item has
	 * none.
	 */
	private String mAlbumUrl;
	private ViewPager mViewPager;
    /**
     * Only created for non-premium users; every lifecycle method repeats the premium check before
     * touching it.
     */
    private AdView adView;
    
	public static void setMediaInfoList(List<MediaInfo> list) {
		mMediaInfo = list;
	}
	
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
        
        // -- ChromeCast object
        mCastManager = CastApplication.getVideoCastManager(this);		
		// The consumer is only built here; onResume is what registers it with the cast manager.
		setupCastListener();	

        // Get the intent extras
		int startingPosition = getIntent().getIntExtra("IMAGE_STARTING_POS", 0);
		mAlbumUrl = getIntent().getStringExtra("ALBUM_URL");
	
		// With a session already up, the tapped image is cast at once; otherwise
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
            public void onPageScrolled(int i, float v, int i2) {}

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
				Utils.showToast(FacebookViewActivity.this, R.string.connection_temp_lost);
			}
			
			@Override
			public void onConnectivityRecovered() {
				Utils.showToast(FacebookViewActivity.this, R.string.connection_recovered);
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
        
    	getMenuInflater().inflate(R.menu.picasa_view, menu);
   	
    	mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
    	
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
    	// Up closes the viewer; true is returned for every item, so all selections count as
    	// handled.
    	if(item.getItemId() == android.R.id.home) {
    		finish();
    	}
    	
    	return true;
    }
    

    @Override
	protected void onResume() {
		// Paired with onPause: the consumer is added and the UI counter raised here, then removed
		// and lowered there, keeping both balanced across pause and resume.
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
	    	return mMediaInfo!=null ? mMediaInfo.size() : 0;
		}
	}

	/**
	 * Casts the image at position with the given rotation through loadPicasa, unless a non-premium
	 * user is over the view limit, in which case the purchase dialog is shown instead. Exceptions
	 * from the load are only printed, and the view count is raised after the load attempt in both
	 * premium and non-premium paths.
	 */
	private void castImage(int position, int rotation) {
		boolean mPremiumVersion = isPremiumVersion(this);
		
		if(mMediaInfo != null) {
			if(!mPremiumVersion) {
				if(mPremiumVersion || CastApplication.isFacebookImageViewLimitExceeded()) {
					// Posted to the UI thread because ImageTimerTask calls castImage from the
					// Timer's background thread.
					runOnUiThread(new Runnable() {
					   public void run() {
				           DialogHelper.showSocialPurchasePremiumDialog(FacebookViewActivity.this);
					   }
					});				
				}
				else {
					// Load the media file
					MediaInfo mediaInfo = mMediaInfo.get(position);
					
					try {
						mCastManager.loadPicasa(mediaInfo, rotation);
					} catch (Exception e) {
						e.printStackTrace();
					}
				
					CastApplication.incrementFacebookImageViewCount();
				}
		    } else {
		    	// Premium users skip the limit check, but their casts still raise the view count.
		    	MediaInfo mediaInfo = mMediaInfo.get(position);
		    	
				try {
					mCastManager.loadPicasa(mediaInfo, rotation);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				CastApplication.incrementFacebookImageViewCount();
		    }
		}
		else
			Toast.makeText(getApplicationContext(), "Unable to cast media", Toast.LENGTH_SHORT).show();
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
				// Each newly shown image is cast unrotated.
				mCurrentRotation = 0;
				
				castImage(position, mCurrentRotation);
				
				// Near the end of the list, fetch the next page of the album. One task fetches at a
				// time, so the next task goes on from the page this one moved mAlbumUrl to.
				synchronized (FacebookViewActivity.this) {
					// Example: with 25 images loaded, 25 - 10 = 15, so positions 16 to 24 trigger
					// a fetch of mAlbumUrl.
					if(position > mMediaInfo.size() - 10) {
						// The fetch runs here on the timer thread, not the UI thread.
						final List<MediaInfo> result = new ImageProvider().buildFacebookImages(FacebookViewActivity.this, mAlbumUrl);
						
						// A null result changes neither mAlbumUrl nor the list; an empty one keeps
						// mAlbumUrl but still posts the append and notify.
						if(result != null) {
							if(result.size() > 0) {
								if(result.get(result.size()-1).getMetadata().containsKey("NEXT_PAGE")) {
									mAlbumUrl = result.get(result.size()-1).getMetadata().getString("NEXT_PAGE");
								}
								else
									mAlbumUrl = null;
							}
							
							// The list grows on the UI thread, where the pager reads it, right
							// before the adapter is notified.
							runOnUiThread(new Runnable() {
								public void run() {
									mMediaInfo.addAll(result);
									mSectionsPagerAdapter.notifyDataSetChanged();
								}							
							});
						}
					}
				}
			}
		}
	}
}
