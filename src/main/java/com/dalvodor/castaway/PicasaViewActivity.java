/*
 * Shows a swipeable pager of images taken from a shared static MediaInfo list and sends the
 * selected image to the connected cast receiver. The list is handed in through setMediaInfoList
 * before launch, and the pager adapter reads it for both its page count and each page's image URL.
 * Each page selection cancels the previous timer and schedules an ImageTimerTask half a second
 * later. That task casts the image only if the user is still on that page, and near the end of the
 * list it fetches the next page of images and appends them on the UI thread. Cast callbacks are
 * registered in onResume and removed in onPause, and losing the receiver closes the activity.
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

public class PicasaViewActivity extends BaseActivity {    
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    private VideoCastManager mCastManager;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * Registered with the cast manager in onResume and removed in onPause, so its callbacks reach
     * this activity only while it is in the foreground.
     */
    private VideoCastConsumerImpl mCastConsumer;
    
    private Uri _imageUri;
    private AdView adView;
    
    /**
     * Static so a browser screen can fill it before starting this activity. The pager adapter,
     * castImage and the timer task all share it, and each fetched page is appended to it in place.
     */
    private static List<MediaInfo> mMediaInfo = null;
    /**
     * Start index passed to buildPicasaImages, defaulting to 1 from the intent. It is advanced by
     * PAGE_SIZE after each fetch, so the next request continues after the page just fetched.
     */
    private int mStartIndex;
    private String mAlbumUrl;
    /**
     * Only the latest selection keeps a live task and timer; onPageSelected cancels the older ones
     * before replacing them.
     */
    private ImageTimerTask mTimerTask;
    private Timer mTimer = null;
    /**
     * Reset to 0 by the timer task before each cast and passed to loadPicasa as the rotation.
     */
    private int mCurrentRotation = 0;
    
    /**
     * Must be called before this activity starts. With a null list the pager shows no pages, and
     * castImage shows a toast instead of casting.
     */
    public static void setMediaInfoList(List<MediaInfo> mediaInfo) {
        mMediaInfo = mediaInfo;
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The ad view is only built for non-premium users. onResume, onPause and onDestroy repeat
        // the same check before touching adView.
        if(!isPremiumVersion(getApplicationContext())){
            // Create the adView.
            adView = new AdView(getApplicationContext());
            adView.setAdUnitId(getString(R.string.admob_id));
            adView.setAdSize(AdSize.SMART_BANNER);
            
            // Add the adView to the ad container layout.
            LinearLayout layout = (LinearLayout) findViewById(R.id.admob);    
            layout.addView(adView);
            
          // Initiate a generic request to load it with an ad.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);   
        }        
                
        // configure Cast device
        mCastManager = CastApplication.getVideoCastManager(this);
        // Only builds the consumer; it is registered with the manager later, in onResume.
        setupCastListener();
       
        // Index in the shared list of the image that was tapped; it is also the pager's initial
        // page.
        int startingPosition = getIntent().getIntExtra("IMAGE_STARTING_POS", 0);
        mStartIndex = getIntent().getIntExtra("PICASA_QUERY_START_INDEX", 1);
        mAlbumUrl = getIntent().getStringExtra("ALBUM_URL");
        
        // If a receiver is already connected, the tapped image is cast at once; otherwise
        // onApplicationConnected casts it when a connection arrives.
        if (mCastManager.isConnected()) {
            castImage(startingPosition, 0);
        }

        // Create the adapter that will return a fragment for each image.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The page is set before the listener is attached, so the initial page does not schedule a
        // timer task.
        mViewPager.setCurrentItem(startingPosition);
        
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int offsetPosition, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {   
                
                if (mTimerTask != null)
                    mTimerTask.cancel();
                
                // Debounce: quick swipes cancel the pending task and timer, so only a page that
                // stays selected for 500 ms is cast. For example, swiping from page 3 to 4 to 5
                // within half a second leaves only the task for page 5.
                mTimerTask = new ImageTimerTask(position);                                
                
                if (mTimer != null)
                    mTimer.cancel();
                
                mTimer = new Timer();
                mTimer.schedule(mTimerTask, 500);                                          
            }

            @Override
            public void onPageScrollStateChanged(int state) { 
            }            
        });
    }

    private void setupCastListener() {
        // Connecting casts the starting image, and either kind of disconnect closes the viewer.
        // Suspension and recovery only show toasts.
        mCastConsumer = new VideoCastConsumerImpl() {

            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata,
                    String sessionId, boolean wasLaunched) {
                // cast the image at the starting position
                int startingPosition = getIntent().getIntExtra("IMAGE_STARTING_POS", 0);                
                castImage(startingPosition, 0);
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                finish();
            }

            @Override
            public void onDisconnected() {
                finish();
            }

            @Override
            public void onRemoteMediaPlayerMetadataUpdated() {
            }

            @Override
            public void onFailed(int resourceId, int statusCode) {
  
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Utils.showToast(PicasaViewActivity.this,
                        R.string.connection_temp_lost);
            }

            @Override
            public void onConnectivityRecovered() {
                Utils.showToast(PicasaViewActivity.this,
                        R.string.connection_recovered);
            }

        };
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.picasa_view, menu);
        // Adds the cast route button to this menu item, so a receiver can be picked from this
        // screen.
        mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up navigation just closes this activity. Every item is reported as handled because the
        // method returns true.
        case android.R.id.home:
            finish();
            break;
        }
        return true;
    }
    
    @Override
    protected void onResume() {        
        // The manager is fetched again on each resume before the consumer is added.
        // incrementUiCounter here is paired with decrementUiCounter in onPause.
        mCastManager = CastApplication.getVideoCastManager(this);
        mCastManager.addVideoCastConsumer(mCastConsumer);
        mCastManager.incrementUiCounter();
        super.onResume();
        if(!isPremiumVersion(getApplicationContext())){
            adView.resume();
        }        
    }

    @Override
    protected void onPause() {
        if(!isPremiumVersion(getApplicationContext())){
            adView.pause();
        } 
        
        super.onPause();
        mCastManager.removeVideoCastConsumer(mCastConsumer);
        mCastManager.decrementUiCounter();
    }
	
	@Override
    public void onDestroy() {
	    if(!isPremiumVersion(getApplicationContext())){
	        adView.destroy();  
        }         
	    // A pending cast or fetch must not run after the viewer is gone.
	    if (mTimer != null) {
	        mTimer.cancel();
	    }
    	super.onDestroy();    	
    }    
	
	 /**
	  * Casts the image at position with the given rotation when the list is set and the user is
	  * premium or under the free view limit; otherwise it shows the purchase dialog or a toast.
	  * The view count is increased after the try block, so it grows even if loadPicasa throws,
	  * because the exception is only printed. This method runs both on the UI thread and from the
	  * timer thread, which is why the dialog is posted through runOnUiThread.
	  */
	 private void castImage(int position, int rotation) {
	        boolean isPremium = isPremiumVersion(this);
	        
	        if (mMediaInfo != null ) {                       
	            // For premium users the limit is never checked. Non-premium users are blocked once
	            // isPicasaImageViewLimitExceeded returns true.
	            if (isPremium || (!isPremium && !CastApplication.isPicasaImageViewLimitExceeded()))
	            {
	                
	                MediaInfo photo = mMediaInfo.get(position);
	                
	                try {
	                    mCastManager.loadPicasa(photo, rotation);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }	 
	                CastApplication.incrementPicasaImageViewCount();
	            } else {
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {                        
	                        DialogHelper.showSocialPurchasePremiumDialog(PicasaViewActivity.this);
	                    }
	                });
	            }
	        } else {
	            Toast.makeText(getApplicationContext(), "Unable to cast media", Toast.LENGTH_SHORT).show();
	        }
	 }
	
	/**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ImageViewFragment();            
            // Each page gets a new ImageViewFragment whose only argument is the item's MEDIA_PATH
            // metadata string, parsed as a Uri and turned back into a string.
            Uri imageUri = Uri.parse(mMediaInfo.get(position).getMetadata().getString("MEDIA_PATH"));            
            
            Bundle args = new Bundle();
            args.putString("imageUri", imageUri.toString());   
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Zero pages when no list has been set.
            return mMediaInfo != null ? mMediaInfo.size() : 0;
        }
    }

	/**
	 * Runs on the Timer's own thread, 500 ms after a page is selected.
	 */
	class ImageTimerTask extends TimerTask {
	    int position;
	    public ImageTimerTask(int position) {
	        this.position = position;	        
        }
	    


        public void run() {            
            int currentViewItemPosition = mViewPager.getCurrentItem();            
            // If the pager has moved to another page since scheduling, the task does nothing, so
            // neither a cast nor a fetch happens for a page the user has left.
            if (position == currentViewItemPosition ) {
                // Rotation is reset so each newly settled page is cast unrotated.
                mCurrentRotation = 0;                
                castImage(position, mCurrentRotation);
                
                // More images are fetched once the selection is within the last ten. With 100
                // items, position 91 triggers a fetch (91 > 90). One task fetches at a time, so
                // the next task asks for the page after this one.
                synchronized (PicasaViewActivity.this) {
                    if (position > mMediaInfo.size() - 10) {
                        // Fetches the page of images starting at mStartIndex from the album URL
                        // passed in the intent, while still holding the activity lock.
                        final List<MediaInfo> result = new ImageProvider().buildPicasaImages(PicasaViewActivity.this, mAlbumUrl, mStartIndex);      
                        // Advanced under the lock before the list grows on the UI thread, so a
                        // task that is waiting requests the following page.
                        mStartIndex += ImageProvider.PAGE_SIZE;
                        
                        // The list grows on the UI thread, where the pager reads it, right before
                        // the adapter is notified.
                        runOnUiThread(new Runnable() {
                            @Override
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
