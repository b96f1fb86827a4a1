/*
 * Tablet dashboard activity that uses action-bar tabs instead of a pager, with one lazily created
 * fragment per tab. Each tab's listener adds, attaches or detaches its fragment, records it as
 * currentFragment, highlights the tab and sends an analytics screen view. Video and sub-archive
 * fragments register through the setters so other code can reach them through the getters.
 * Full-screen mode is handed to currentFragment while the action bar is hidden. Back presses
 * either step out of a sub-level, as the back-press listener decides, or leave the activity.
 */
package com.garlarex.hm.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;

import io.vov.vitamio.activity.VideoActivity;

public class HMDashBoardTablet extends HMDashBoard {


	/**
	 * Screen names sent to the analytics tracker by the tab listeners and by onPause.
	 */
	public static final String IN_BACKGROUND_NOT_BELOW_VIDEO_VIEW = "Background";
    public static final String LIVE_CAM_SCREEN = "Home View";
    public static final String ARCHIVE_SCREEN = "Archive";
    public static final String ARCHIVE_DAY_SCREEN = "Archive Day";


	private Resources resources;	
	/**
	 * Registered fragments, each null until its setter is called.
	 */
	private StreamVideoFragmentTablet currentVideoFragment = null;
	private HMVLCStreamVideoFragmentTablet currentVLCVideoFragment = null;
	private SubArchiveListFragmentTablet subArchiveList = null;
	/**
	 * Fragment of the selected tab, set on every tab selection and used for full-screen switching.
	 */
	private HMVideoContainerFragment currentFragment = null;
	private BackPressListener mBackPressListener;
	/**
	 * True while a sub-level is open, so back steps out of it instead of leaving the activity.
	 */
	private boolean upIsEnabled=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        //  Parse the intent
        parseIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_tablet);
        mGAInstance = GoogleAnalytics.getInstance(this);
        mGATracker = mGAInstance.getTracker("UA-XXXXXXXX-X");

		resources = getResources();
		createActionBar();
	}
	
	
	private void createActionBar() {

		// Loaded from assets and applied to both tab labels below.
		Typeface ubuntu_m = Typeface.createFromAsset(getAssets(), "ubuntu_m.ttf");
		
		// Get the actionbar from the action bar provider.
		actionBar = getSupportActionBar();
		//set the app_icon.
		actionBar.setIcon(R.drawable.app_icon_actionbar);
		actionBar.setBackgroundDrawable(resources
				.getDrawable(R.color.bg_dashboard_menu));

		
		// This is to ensure our custom view is shown
		actionBar.setDisplayShowCustomEnabled(true);

		// This is to ensure the default title isnt shown
		actionBar.setDisplayShowTitleEnabled(false);
		// Tab navigation mode is set before the tabs are added; from then on the tab listeners
		// drive all fragment switching.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


		// Do a quick job of inflating both our views.
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout homeTabLayout = (RelativeLayout) inflator.inflate(R.layout.dashboard_tabs_home, null);
        RelativeLayout archiveTabLayout = (RelativeLayout) inflator.inflate(R.layout.dashboard_tabs_archive, null);
        
        ActionBar.Tab homeTab = actionBar.newTab();
        // Each tab gets its own tag and screen name: "home" reports LIVE_CAM_SCREEN and "archive"
        // reports ARCHIVE_SCREEN.
        homeTab.setTabListener(new DashboardTabListener<HomeViewFragment>(this,
                "home", HomeViewFragment.class, LIVE_CAM_SCREEN));

        ((TextView) homeTabLayout.findViewById(R.id.text_view_home_tab))
                .setTypeface(ubuntu_m);
        ((TextView) homeTabLayout.findViewById(R.id.text_view_home_tab))
                .setTextSize(18.0F);

        
        ActionBar.Tab archiveTab = actionBar.newTab();
        archiveTab.setTabListener(new DashboardTabListener<ArchiveViewFragment>(this,
                "archive", ArchiveViewFragment.class, ARCHIVE_SCREEN));


        ((TextView) archiveTabLayout.findViewById(R.id.text_view_archive_tab))
                .setTypeface(ubuntu_m);
        ((TextView) archiveTabLayout.findViewById(R.id.text_view_archive_tab))
                .setTextSize(18.0F);


        // The tab listener reads these custom views back to recolor the tab, so every tab needs a
        // RelativeLayout custom view.
        homeTab.setCustomView(homeTabLayout);
        archiveTab.setCustomView(archiveTabLayout);

		actionBar.addTab(homeTab);
		actionBar.addTab(archiveTab);


	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	/**
	 * Tab listener that owns one fragment of class T. The fragment is created once and afterwards
	 * only detached and reattached, so its instance survives tab switches.
	 */
	private class DashboardTabListener<T extends Fragment> implements ActionBar.TabListener {
        private Fragment mFragment;
        private final Activity mActivity;
        private final String mTag;
        private final Class<T> mClass;
        private final String viewTracker;

        public DashboardTabListener(Activity activity, String tag, Class<T> clz, String trackerString) {
            mActivity = activity;
            mTag = tag;
            mClass = clz;
            viewTracker=trackerString;
        }
        

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Selecting any tab closes the introduction, leaves any sub-level and clears the
			// camera marked as playing before the new fragment is shown.
			closeIntroduction(null);
			upIsEnabled=false;
			cameraList.clearCurrentPlaying();
			// Check if the fragment is already initialized
			if (mFragment == null) {
				// If not, instantiate and add it to the activity
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
				// The first selection adds a new instance into the activity's content view under
				// the tab's tag; later selections only reattach it.
				ft.add(android.R.id.content, mFragment, mTag);
			} else {
				// If it exists, simply attach it in order to show it
				ft.attach(mFragment);
			}
			mGATracker.sendView(viewTracker);
			// The cast requires every tab fragment class to extend HMVideoContainerFragment.
			currentFragment = (HMVideoContainerFragment) mFragment;
			RelativeLayout tabLayout = (RelativeLayout) tab.getCustomView();
			tabLayout.setBackgroundColor(getResources().getColor(R.color.bg_tab_selected));
		}

        /**
         * Detaching keeps the fragment for reuse; nothing is recolored if the tab was never
         * selected.
         */
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment != null) {
                ft.detach(mFragment);
                RelativeLayout tabLayout = (RelativeLayout) tab.getCustomView();
                tabLayout.setBackgroundColor(getResources().getColor(R.color.bg_tab_unselected));

            }
        }

        /**
         * Reselecting a tab leaves the shown fragment as it is.
         */
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
	
	@Override
	public void setVLCVideoFragment(HMVLCStreamVideoFragmentTablet sv) {
		this.currentVLCVideoFragment = sv;
	}
	
	@Override
	public void setVideoFragment(StreamVideoFragmentTablet sv) {
		this.currentVideoFragment = sv;
	}
	
	public void setSubArchive(SubArchiveListFragmentTablet sub) {
		this.subArchiveList = sub;
	}
	
	@Override
	public StreamVideoFragmentTablet getVideoFragment() {
		return currentVideoFragment;
	}
	
	@Override
	public HMVLCStreamVideoFragmentTablet getVLCVideoFragment() {
		return currentVLCVideoFragment;
	}
	
	public SubArchiveListFragmentTablet getSubArchive() {
		return subArchiveList;
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

	@Override
	protected void onPause() {
		super.onPause();
		String className = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningTasks(1).get(0).topActivity.getClassName();
		// Sends the background view unless the task's top activity is a video screen, so opening
		// the player is not reported as leaving the app.
		if (!className.contains(StreamVideoFragmentTablet.class.getName())
				&& !className.contains(VideoActivity.class.getName())) {
			mGATracker.sendView(IN_BACKGROUND_NOT_BELOW_VIDEO_VIEW);
		}
	}
	
	interface BackPressListener {
		/* callbacks whenever a back key is pressed */
		void onBackPressed();
		/**
		 * Tells the activity after onBackPressed whether a sub-level is still open.
		 */
		boolean getUpIsEnabled();
	}


	interface OnBackNavigationListener {
		void onBackNavigation();
    }

	/**
	 * Only enables back handling; the listener passed in is not stored.
	 */
	public void addOnBackNavigationListener(
			OnBackNavigationListener mBackNavigationListener) {
		upIsEnabled=true;
	}
	
	public void setOnBackPressedListener(BackPressListener backPressListener) {
		this.mBackPressListener = backPressListener;
	}

	@Override
	public void onBackPressed() {
		// Example: in a nested view the listener handles back and reports true, so up stays
		// enabled and the next press goes to the listener again. Reporting false makes the
		// following press leave the activity. Without a listener, a single press clears up
		// handling.
		if (upIsEnabled) {
				if (mBackPressListener!=null) {
					mBackPressListener.onBackPressed();
					upIsEnabled= mBackPressListener.getUpIsEnabled();
				}else{
					upIsEnabled=false;
				}
			onClick(null);
		} else {
			super.onBackPressed();

			// The login redirect happens only when both stored credentials are absent.
			if (!AppPreferences.contains("uname")
					&& !AppPreferences.contains("password")) {
				/* redirect to login page */
				AndroidUtils.launchActivity(LoginActivity.class, HMDashBoardTablet.this, null);
                finish();
			}
		}
	}
	
	 private GoogleAnalytics mGAInstance;
	 private Tracker mGATracker;


	    /**
	     * Lets other code report a screen view through this activity's tracker.
	     */
	    public void trackerSendView(String appString) {
	        mGATracker.sendView(appString);
	    }
	    public static final int REQUEST_VIDEO_PLAYER=1;
	    public static final int VIDEO_PLAYER_RETURN_ARCHIVE=2;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case VIDEO_PLAYER_RETURN_ARCHIVE:
			// A missing playbackTimer extra defaults to 0 and is treated like a zero timer: the
			// video fragment will not start playing when it next loads.
			if (resultCode==RESULT_OK) {
				int playBackTimer=data.getIntExtra("playbackTimer", 0);
				if (playBackTimer==0) {
					currentVideoFragment.setStartPlayingOnLoad(false);
					
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void fullScreenVideo() {
		// Needs a selected tab, since currentFragment stays null until the first tab selection.
		currentFragment.fullScreenVideoFragment();
		actionBar.hide();
	}
	
	@Override
	public void removeFullScreenVideo() {
		currentFragment.removeFullScreenVideoFragment();
		actionBar.show();
	}
	
}
