/*
 * Shows a two-level archive in one frame layout: a pull-to-refresh list of archive days and, after
 * a day with a nonzero count is tapped, a pull-to-refresh list of that day's videos. AsyncTasks
 * post form parameters to web endpoints and merge the results into the backing lists the adapters
 * hold, updating known entries in place with copy. archive_flag and the
 * displayArchive/displaySubArchive booleans track which level is shown. Back press and the
 * dashboard back-navigation listener both return to the day list, cancel a running video load and
 * clear the video list. Long-pressing a video opens an icon menu for save, favourite, share or
 * delete, and each reply is parsed with Gson and reported in an alert dialog.
 */
package com.garlarex.hm.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.garlarex.hm.app.HMDashBoardPhone.BackPressListener;
import com.garlarex.hm.app.HMDashBoardPhone.OnBackNavigationListener;
import com.garlarex.hm.app.HMDashBoardPhone.OnPageSelectedListener;
import com.garlarex.hm.utils.CommonUtils.SubArchiveListItemType;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.WebServiceHelper;
import com.garlarex.hm.utils.json.Archive;
import com.garlarex.hm.utils.json.Video;
import com.garlarex.hm.utils.json.VideoList;
import com.garlarex.hm.utils.json.VideoStatus;
import com.garlarex.hm.widget.ArchiveListAdapter;
import com.garlarex.hm.widget.NewSubArchiveListAdapter;

import io.vov.vitamio.activity.VideoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import yuku.iconcontextmenu.IconContextMenu;
import yuku.iconcontextmenu.IconContextMenu.IconContextItemSelectedListener;

/**
 * Archive list screen fragment
 */
@SuppressLint("SimpleDateFormat")
public class ArchiveListFragment extends HMFragment implements OnKeyListener,
		OnItemClickListener, OnItemLongClickListener,
		OnPageSelectedListener, BackPressListener,
		IconContextItemSelectedListener {

	/**
	 * Day list inside mPullToRefreshListView; its id is compared with the event's parent id in the
	 * click handlers to choose a branch.
	 */
	private ListView archiveList;
	/**
	 * Video list for the selected day, inside mPullToRefreshSubListView.
	 */
	private ListView subArchiveList;
	private PullToRefreshListView mPullToRefreshListView;
	private PullToRefreshListView mPullToRefreshSubListView;
	private ProgressBar mProgressBar;
	/**
	 * sday of the tapped day; the video list's pull-to-refresh reloads this same day.
	 */
	private String selectedDate;
	private Typeface ubuntu_m;
	/**
	 * Backing list handed to mArchiveAdapter; it is only added to or updated in place, never
	 * reassigned, so the adapter always sees the same instance.
	 */
	private ArrayList<Archive> mArchiveVideoList = new ArrayList<Archive>();
	/**
	 * Backing list handed to mNewSubArchiveAdapter; cleared whenever the screen goes back to the
	 * day list.
	 */
	private ArrayList<Video> mSubArchiveVideoList = new ArrayList<Video>();
	/**
	 * Static, so it is shared by every instance of this fragment; onCreateView replaces it each
	 * time the view is built.
	 */
	private static ArchiveListAdapter mArchiveAdapter;
	private static NewSubArchiveListAdapter mNewSubArchiveAdapter;
	/**
	 * Running tasks are kept in fields so a new request can cancel the previous one, and so
	 * onDestroy and onBackPressed can stop them.
	 */
	private ArchiveListExtractorTask mArchiveListExtractorTask = null;
	private SubArchiveListExtractorTask mSubArchiveListExtractorTask = null;
	private DeleteSubArchiveListItemTask mDeleteSubArchiveListItemTask = null;
	private BeenPlayedUpdateTask mBeenPlayedUpdateTask = null;
	private SubArchiveListItemTask mSubArchiveListItemTask = null;
	private FrameLayout mFragmentLayout = null;
	/**
	 * Which list a finished load should make visible; exactly one is set true by startLoader,
	 * onItemClick and the back handlers.
	 */
	private boolean displayArchive = false;
	private boolean displaySubArchive = false;
	DisplayImageOptions options;
	/**
	 * True until the first onResume, which only clears it; every later resume reloads the day
	 * list.
	 */
	boolean bAppStart = true;
	/**
	 * 0 while the day list is shown, 1 while a day's videos are shown; the click, long-click and
	 * back handlers branch on it.
	 */
	private int archive_flag = 0;
	private boolean delete_flag = false;
	/**
	 * Index in mArchiveVideoList of the opened day, used to lower that day's count after a video
	 * is deleted.
	 */
	private int archiveSelected;
	/**
	 * Icon menus are kept in fields so onIconContextItemSelected can close the one that sent the
	 * choice.
	 */
	private IconContextMenu itemClick;
	private IconContextMenu deleteClick;
	private IconContextMenu shareClick;

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the two list loaders are cancelled, and only while RUNNING; cancel(true) may
		// interrupt the background thread, and onPostExecute then does not run.
		if(mArchiveListExtractorTask!=null && mArchiveListExtractorTask.getStatus()==AsyncTask.Status.RUNNING){
	   		mArchiveListExtractorTask.cancel(true);  
	    }
		if(mSubArchiveListExtractorTask!=null && mSubArchiveListExtractorTask.getStatus()==AsyncTask.Status.RUNNING){
	   		mSubArchiveListExtractorTask.cancel(true);
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here lets onPageSelected reload the days when the dashboard switches pages.
		dashboard.addOnPageSelectedListener(this);
		// This typeface is applied to the pull-to-refresh labels of both lists in onCreateView.
		ubuntu_m = Typeface.createFromAsset(dashboard.getAssets(), "ubuntu_m.ttf");
		
		 // Image options passed to the video adapter: one gray placeholder for loading, empty URIs
		 // and failures, with memory and disk caching.
		 options = new DisplayImageOptions.Builder()
         .showImageOnLoading(getActivity().getResources().getDrawable(R.color.played_gray))
         .showImageForEmptyUri(getActivity().getResources().getDrawable(R.color.played_gray))
         .showImageOnFail(getActivity().getResources().getDrawable(R.color.played_gray))
         .cacheInMemory(true)
         .cacheOnDisc(true)
         .considerExifParams(true)
         .build();

	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume skips loading and only clears the flag; later resumes cancel any day
		// load in progress and start a fresh one.
		if (!bAppStart) {
			if (mArchiveListExtractorTask != null) {
				mArchiveListExtractorTask.cancel(true);
			}
			mArchiveListExtractorTask = new ArchiveListExtractorTask();
			mArchiveListExtractorTask.execute();
		} else
			bAppStart = false;
	}

	private void showRefreshabaleList() {
		// The day list is revealed only while the day level is active, so a late day-list result
		// cannot overlay an open video list.
		if (displayArchive) {
			if (mProgressBar!=null)
				mProgressBar.setVisibility(View.GONE);
			mPullToRefreshListView.setVisibility(View.VISIBLE);
			archiveList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Get the sub archive list  api call
	 * @param day
	 * @return
	 */
	public String getSubArchiveList(String day) {
		Log.d("TAG", " getSubArchiveList");
		// Posts the day, user id and key with the stored credentials and returns the raw body;
		// handleResultOfSubListing tells the helper's error marker strings apart from JSON. It
		// runs on SubArchiveListExtractorTask's background thread.
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs
				.add(new BasicNameValuePair("archiveDay", day));
		nameValuePairs
		.add(new BasicNameValuePair("userId", userID));
		nameValuePairs
		.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		return WebServiceHelper.doPostForResultString(
				"https://monitor.example/mobileApp/archiveList.php", null,
				null, dashboard, nameValuePairs, username, password);
	}

	/**
	 * Get the archive list api call
	 * @return
	 */
	public String getArchiveList() {
		// Posts only the user id and returns the raw reply string without parsing it.
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs
		.add(new BasicNameValuePair("userId", userID));
		return WebServiceHelper.doPostForResultString(
				"https://monitor.example/mobileApp/videoArchive.php", null,
				null, dashboard, nameValuePairs, username, password);
	}

	/**
	 * delete sub archive api call
	 */
	private String deleteSubArchiveItem(Video v) {
		// The server gets both the video id and its archiveRandId. Both
		// DeleteSubArchiveListItemTask and the DELETE case of SubArchiveListItemTask call this.
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("videoId",v.getId()));
		nameValuePairs.add(new BasicNameValuePair("archiveRandId",v.getArchiveRandId()));
		nameValuePairs.add(new BasicNameValuePair("userId", userID));
		nameValuePairs.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		
		return WebServiceHelper.doPostForResultString(
				"https://monitor.example/mobileApp/deleteVideo.php", null,
				null, dashboard, nameValuePairs, username, password);
	}
	

	/**
	 * Reports that a video was played; BeenPlayedUpdateTask calls it when playback starts.
	 */
	private String updateBeenPlayed(Video v) {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("videoId",v.getId()));
		nameValuePairs.add(new BasicNameValuePair("userId", userID));
		nameValuePairs.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		return WebServiceHelper.doPostForResultString(
				"https://monitor.example/mobileApp/updateBeenPlayed.php", null,
				null, dashboard, nameValuePairs, username, password);
	}

	private void handleResultOfSubItemDelete(Video deleteVideo,String result) {
		// Hides the progress bar that was shown when the delete was confirmed.
		mProgressBar.setVisibility(View.GONE);
		Builder builder = new AlertDialog.Builder(dashboard);
		// The web helper returns marker strings instead of throwing, so those are checked before
		// any JSON parsing is tried.
		if (result.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else if(result.trim().equals("")||result.equalsIgnoreCase("com.garlarex.hm.err.http.timeout")) {
			builder.setTitle(getString(R.string.http_timeout_alert_title));
			builder.setMessage(getString(R.string.error_delete_video));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		}else {
			try {
				Gson gson = new Gson();
				VideoStatus status = gson.fromJson(result,VideoStatus.class);
				// Only a status of "1" removes the video locally; any other value leaves the list
				// as it was and shows the delete error.
				if(status.getStatus().equalsIgnoreCase("1")){
					deleteVideoFromTheList(deleteVideo);
				}else{
					builder.setTitle(getString(R.string.alert_heading));
					builder.setMessage(getString(R.string.error_delete_video));
					builder.setPositiveButton(getString(R.string.OK), null);
					builder.create().show();
				}
			} catch (Exception e) {
				builder.setTitle(getString(R.string.error_message_header));
				builder.setMessage(getString(R.string.error_json));
				builder.setPositiveButton(getString(R.string.OK), null);
				builder.create().show();
			}
		}
	}

	private void deleteVideoFromTheList(Video deleteVideo) {
		// remove relies on Video.equals to find the entry that matches the deleted video.
		mSubArchiveVideoList.remove(deleteVideo);
		mNewSubArchiveAdapter.setDeleteFlagOff();
		mNewSubArchiveAdapter.notifyDataSetChanged();
		// Keeps the open day's count in step with its video list, using the index saved when the
		// day was tapped.
		mArchiveAdapter.decreaseCount(archiveSelected);
		mArchiveAdapter.notifyDataSetChanged();
	}

	/**
	 * Handle the result of sub archive list
	 * 
	 * @param result
	 */
	private void handleResultOfSubListing(String result) {
		mProgressBar.setVisibility(View.GONE);
		// Ends the pull animation whether the load came from a pull or from a tap on a day.
		mPullToRefreshSubListView.onRefreshComplete();
		// The video list is made visible before any dialog, so an error still leaves the (possibly
		// empty) list on screen.
		if (displaySubArchive) {
			mPullToRefreshSubListView.setVisibility(View.VISIBLE);
			subArchiveList.setVisibility(View.VISIBLE);
		}
		Builder builder = new AlertDialog.Builder(dashboard);
		if (result.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else if(result.trim().equals("")||result.equalsIgnoreCase("com.garlarex.hm.err.http.timeout")) {
			builder.setTitle(getString(R.string.http_timeout_alert_title));
			builder.setMessage(getString(R.string.error_get_archives));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else {
			
			// The reply is a bare JSON array, so it is wrapped under a "video" key to parse as a
			// VideoList; for example [{...}] becomes {"video":[{...}]}.
			result = "{\"video\":"+result+"}";
			List<Video> videos = new ArrayList<Video>();
			try {
				Gson gson = new Gson();
				VideoList videoList = gson.fromJson(result, VideoList.class);
				videos.addAll(videoList.getVideoList());
				
			} catch (Exception e) {
				builder.setTitle(getString(R.string.error_message_header));
				builder.setMessage(getString(R.string.error_json));
				builder.setPositiveButton(getString(R.string.OK), null);
				builder.create().show();
			}
			
			//check whether new or old
			//if old update the stored item, if new append it to the list and notify the adapter
			for(Video v: videos){
				// Matching uses Video.equals: new videos are appended, and known ones are updated
				// in place with copy so the adapter keeps its existing references.
				if(!mSubArchiveVideoList.contains(v)){
					mSubArchiveVideoList.add(v);
					if(mNewSubArchiveAdapter!=null){
						mNewSubArchiveAdapter.notifyDataSetChanged();
					}
				}else{
					Video vStored= mSubArchiveVideoList.get(mSubArchiveVideoList.indexOf(v));
					vStored.copy(v);
				}
			}
			ListView list = mPullToRefreshSubListView.getRefreshableView();
			// Scrolls back to the first row after each load.
			list.setSelection(0);
			mPullToRefreshSubListView.onRefreshComplete();
		}
	}

	/**
	 * Maps the status code from HMWebServiceHelper to a dialog; codes not listed, such as success,
	 * show nothing.
	 */
	private void handleResult(int result) {
		Builder builder = new AlertDialog.Builder(dashboard);
		switch (result) {
		case HMWebServiceHelper._ERROR_NO_INTERNET:
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
			break;
		case HMWebServiceHelper._ERROR_SERVER_NON_RESPONSIVE:
			builder.setTitle(getString(R.string.http_timeout_alert_title));
			builder.setMessage(getString(R.string.error_get_archives));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
			break;
		case HMWebServiceHelper._ERROR_FATAL:
			builder.setTitle(getString(R.string.error_message_header));
			builder.setMessage(getString(R.string.error_json));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
			break;
		}
	}

	@Override
	protected void startLoader() {
		// Switches to the day level before reloading, so showRefreshabaleList will reveal the day
		// list.
		displayArchive = true;
		displaySubArchive = false;
		if (mArchiveListExtractorTask != null) {
			mArchiveListExtractorTask.cancel(true);
		}
		mArchiveListExtractorTask = new ArchiveListExtractorTask();
		mArchiveListExtractorTask.execute();
	}

	//load the listview and adpater and set listener to listview items
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are built only when this fragment's content is "archive".
		if (mContent.equalsIgnoreCase("archive")) {
			mFragmentLayout = (FrameLayout) inflater.inflate(R.layout.archive_tab_list, null);
			mFragmentLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mProgressBar = (ProgressBar)mFragmentLayout.findViewById(R.id.archive_progressbar);
			mPullToRefreshListView = (PullToRefreshListView) mFragmentLayout.findViewById(R.id.refreshablelistview_archive);
			archiveList = mPullToRefreshListView.getRefreshableView();

			// Both lists start hidden; the day list appears when the first day load finishes, and
			// the video list when a day is opened.
			mPullToRefreshListView.setVisibility(View.GONE);
			archiveList.setVisibility(View.GONE);
			this.mPullToRefreshListView.setOnItemClickListener(this);
			// The adapter wraps mArchiveVideoList directly, so notifyDataSetChanged after a merge
			// is enough to show new or changed days.
			mArchiveAdapter = new ArchiveListAdapter(getSherlockActivity(), R.layout.archive_tab_list_items,mArchiveVideoList);
			mPullToRefreshListView.setAdapter(mArchiveAdapter);
			
			//pull to refresh defaults
			((TextView) mPullToRefreshListView.findViewById(R.id.pull_to_refresh_text)).setTextColor(getResources().getColor(R.color.dash_board_text_color));
			mPullToRefreshListView.getLoadingLayoutProxy().setTextTypeface(ubuntu_m);
			
			// A pull on the day list cancels any day load still running before it starts a new
			// one.
			mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					if (mArchiveListExtractorTask != null) {
						mArchiveListExtractorTask.cancel(true);
					}
					mArchiveListExtractorTask = new ArchiveListExtractorTask();
					mArchiveListExtractorTask.execute();
				}
			});
			mPullToRefreshSubListView = (PullToRefreshListView) mFragmentLayout.findViewById(R.id.refreshablelistview_subarchive);
			mPullToRefreshSubListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// A pull on the video list reloads the day stored in selectedDate.
					mSubArchiveListExtractorTask = new SubArchiveListExtractorTask();
					mSubArchiveListExtractorTask.execute(selectedDate);
				}
			});
			((TextView) mPullToRefreshSubListView.findViewById(R.id.pull_to_refresh_text)).setTextColor(getResources().getColor(R.color.dash_board_text_color));
			mPullToRefreshSubListView.getLoadingLayoutProxy().setTextTypeface(ubuntu_m);
			subArchiveList = mPullToRefreshSubListView.getRefreshableView();
			mPullToRefreshSubListView.setVisibility(View.GONE);
			subArchiveList.setVisibility(View.GONE);
			this.mPullToRefreshSubListView.setOnItemClickListener(this);
			// The long-click listener goes on the inner ListView, because onItemLongClick reads
			// the AdapterView it is given.
			this.mPullToRefreshSubListView.getRefreshableView().setOnItemLongClickListener(this);
			registerForContextMenu(mPullToRefreshSubListView);
			// Image loading for thumbnails uses the shared imageLoader and the options built in
			// onCreate.
			mNewSubArchiveAdapter = new NewSubArchiveListAdapter(getSherlockActivity(), R.layout.new_archive_tab_sublist_items,mSubArchiveVideoList,imageLoader,options);
			mPullToRefreshSubListView.setAdapter(mNewSubArchiveAdapter);
		} 
		// The same layout also receives key events through onKey, and the dashboard routes back
		// presses to onBackPressed.
		mFragmentLayout.setOnKeyListener(this);
		((HMDashBoardPhone) getSherlockActivity()).setOnBackPressedListener(this);
		return mFragmentLayout;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning true consumes every key event that reaches the layout.
		return true;
	}

	// list item onclick for archive and subarchive listview
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mGATracker.sendView("Archive Day");
		// if archive day click
		if (parent.getId() == archiveList.getId() && archive_flag==0) {
			final Archive archive = mArchiveVideoList.get(position-1);
			// if count is zero not request for the sub items list  not clickable
			if(archive.getCount()>0){
				((HMDashBoardPhone) getSherlockActivity()).setCustomTitle(archive.getDay());
				displayArchive = false;
				displaySubArchive = true;
				mPullToRefreshListView.setVisibility(View.GONE);
				archiveList.setVisibility(View.GONE);
				// Clears any highlight left from the last day before the new videos load.
				mNewSubArchiveAdapter.setHighlightedItemPosition(-1, false);
				mProgressBar.setVisibility(View.VISIBLE);
				((HMDashBoardPhone) getSherlockActivity()).addOnBackNavigationListener(new OnBackNavigationListener() {
					@Override
					public void onBackNavigation() {
						mGATracker.sendView("Archive");
						displaySubArchive = false;
						displayArchive = true;
						mPullToRefreshSubListView.setVisibility(View.GONE);
						subArchiveList.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.GONE);
						mPullToRefreshListView.setVisibility(View.VISIBLE);
						archiveList.setVisibility(View.VISIBLE);
						
						if (mSubArchiveListExtractorTask!=null && 
								mSubArchiveListExtractorTask.getStatus()==AsyncTask.Status.RUNNING){
							mSubArchiveListExtractorTask.cancel(true);
						}
						
						mSubArchiveVideoList.clear();
						mNewSubArchiveAdapter.notifyDataSetChanged();
						archive_flag = 0;
					}
				});
				// The day is saved so a pull on the video list can reload it, and the index is
				// saved so a delete can lower its count.
				selectedDate = archive.getSday();
				archiveSelected = position-1;
				mSubArchiveListExtractorTask = new SubArchiveListExtractorTask();
				mSubArchiveListExtractorTask.execute(selectedDate);
				// The flag is set once the load has started, so later taps take the video branch
				// below.
				archive_flag= 1;
			}
		} else if(parent.getId()==archiveList.getId()&&archive_flag==1){
			// At the video level, taps index mSubArchiveVideoList with the same one-row offset.
			Video v = mSubArchiveVideoList.get(position-1);
			playSubArchiveItem(v,position);
		}
	}
	
	private void playSubArchiveItem(Video v, int position) {
		
		// Highlights the tapped row, using the same position-1 index as the list.
		mNewSubArchiveAdapter.setHighlightedItemPosition(position-1, false);
		mNewSubArchiveAdapter.notifyDataSetChanged();
		
		// A video without a stream URL only shows a dialog; it is neither played nor marked as
		// played.
		if(v.getCameraStream() == null){
			Builder builder = new AlertDialog.Builder(dashboard);
			builder.setTitle("Oops");
			builder.setMessage("Failed to fetch video url. Please refresh.");
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		}else{
			// The been-played update runs alongside the start of playback and does not wait for
			// it.
			mBeenPlayedUpdateTask = new BeenPlayedUpdateTask();
			mBeenPlayedUpdateTask.execute(v);

			
			// Below API level 11 playback goes to VideoActivity with a Uri extra, started through
			// the dashboard with request code 1; otherwise StreamVideo gets the URL as a string.
			if(VERSION.SDK_INT<11){
				Intent i  = new Intent(dashboard, VideoActivity.class);
				i.putExtra(Intent.EXTRA_STREAM, Uri.parse(v.getCameraStream()));
				i.putExtra("user", username);
				dashboard.startActivityForResult(i, 1);
			}else{
				Intent i  = new Intent(dashboard, StreamVideo.class);
				i.putExtra("streamURLParam",v.getCameraStream());
				i.putExtra("uname",username);
				startActivity(i);
			}
		}	
	}
	

	@Override
	public void onPageSelected(int position) {
		// Reloads the days when the selected page's content differs from this fragment's content.
		if (!HMDashBoardPhone.CONTENT[position]
				.equalsIgnoreCase(this.mContent)) {
			this.refresh();
		}
	}

	@Override
	public void refresh() {
			// Cancels any day load in progress and starts a fresh one, the same as a pull on the
			// day list.
			if (mArchiveListExtractorTask != null) {
				mArchiveListExtractorTask.cancel(true);
			}
			mArchiveListExtractorTask = new ArchiveListExtractorTask();
			mArchiveListExtractorTask.execute();
	}

	// archive list extraction task
	private class ArchiveListExtractorTask extends
			AsyncTask<Void, Void, Integer> {
		
		/**
		 * Filled on the background thread by the helper, then read on the UI thread in
		 * onPostExecute after the task finishes.
		 */
		List<Archive> archives = new ArrayList<Archive>();
		@Override
		protected Integer doInBackground(Void... params) {
			int status = 0;
			try {
				// The helper fills archives and returns a status code that handleResult maps to a
				// dialog.
				status = HMWebServiceHelper.getArchiveList(userID,dashboard, archives);
			} catch (Exception e) {
				// Any exception becomes _ERROR_FATAL, which shows the JSON error dialog.
				status = HMWebServiceHelper._ERROR_FATAL;
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The list is revealed before any error dialog, and whatever days arrived are merged
			// even when a status code reported an error.
			showRefreshabaleList();
			handleResult(result);
			// Same merge rule as for videos: new days are appended, and known ones (found by
			// equals) are updated in place with copy.
			for(Archive a: archives){
				if(!mArchiveVideoList.contains(a)){
					mArchiveVideoList.add(a);
				}else{
					Archive aStored= mArchiveVideoList.get(mArchiveVideoList.indexOf(a));
					aStored.copy(a);
				}
			}
			if(mArchiveAdapter!=null){
				mArchiveAdapter.notifyDataSetChanged();
			}
			mPullToRefreshListView.onRefreshComplete();
		}
	}

	// sub archive list extraction
	private class SubArchiveListExtractorTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Starts as "" so a failed request reaches the timeout branch of
			// handleResultOfSubListing instead of passing null.
			String result = "";
			try {
				result = getSubArchiveList(params[0]);
			} catch (Exception e) {

			}

			return result;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			handleResultOfSubListing(jsonString);
		}

		@Override
		protected void onCancelled(String result) {

		}

	}

	/**
	 * delete sub archive item task
	 */
	private class DeleteSubArchiveListItemTask extends
			AsyncTask<Video, Void, String> {
		private ProgressDialog progressDialog;
		private Context mContext;
		private Video deleteVideo;
		
		/**
		 * Must be called before execute, because onPreExecute uses mContext to show the progress
		 * dialog.
		 */
		protected void setContext(Context context) {
			this.mContext = context;
		}
		
		@Override
		protected String doInBackground(Video... params) {

			String result = "";
			try {
				// Saved on the background thread before the request, so onPostExecute knows which
				// video to remove.
				deleteVideo = params[0];
				result = deleteSubArchiveItem(params[0]);
			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Shows a non-cancelable wait dialog that covers the whole delete request.
			progressDialog = ProgressDialog
					.show(mContext,
							getResources().getString(
									R.string.info_message_wait), getResources()
									.getString(R.string.deleting), true);
			
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed before the result is handled, so any error alert appears on its
			// own.
			progressDialog.dismiss();
			handleResultOfSubItemDelete(deleteVideo,result);
		}
	}

	// beenplayed update task
		private class BeenPlayedUpdateTask extends
				AsyncTask<Video, Void, String> {
			
			private Video selectVod = null;
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Video... params) {
				selectVod = params[0]; 
				// selectVod is kept so onPostExecute can find the same video in the adapter.
				return updateBeenPlayed(params[0]);
			}
			
			@Override
			protected void onPostExecute(String result) {
				try {
					Log.e("TAG", result);
					// Marks the adapter's matching entry as played so its row redraws; any
					// exception is only printed and the list is left as it was.
					int pos = mNewSubArchiveAdapter.getPosition(selectVod);
					Video v = mNewSubArchiveAdapter.getItem(pos);
					v.setBeenPlayed("1");
					mNewSubArchiveAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		
		
		
		private class SubArchiveListItemTask extends
			AsyncTask<Video, Void, String> {
		private ProgressDialog progressDialog;
		private Context mContext;
		/**
		 * The type and context must both be set before execute; onPreExecute reads them to build
		 * the wait dialog, and doInBackground picks the request by type.
		 */
		private SubArchiveListItemType type;
		private Video videoSelected;
		
		protected void setType(SubArchiveListItemType type) {
			this.type = type;
		}
		
		protected void setContext(Context context) {
			this.mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog
					.show(mContext,
							getResources().getString(
									R.string.info_message_wait), getLoadingMessage(type), true);
			
		}
		
		@Override
		protected String doInBackground(Video... params) {
			String result = null;
			videoSelected  = params[0];
			// Each type sends a different request, and all three return the raw reply string.
			switch(type){
			case SAVE:
				result = saveSubArchiveItem(params[0]);
				break;
			case FAV:
				result = favouriteSubArchiveItem(params[0]);
				break;
			case DELETE:
				result = deleteSubArchiveItem(params[0]);
				break;
			}
			return result;
		}
		
		

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// A null result skips all handling once the dialog has closed.
			if(result!=null){
				Log.e("TAG", "SubArchiveListItemTask Result : "+ result);
				handleResultOfSubItem(videoSelected,result,type);
			}
		}
		}

		/**
		 * Picks the wait text for an action; any type that is not listed falls back to the
		 * "applying" text.
		 */
		private String getLoadingMessage(SubArchiveListItemType type) {
			String applyMsg = null;
			switch(type){
			case SAVE:
				applyMsg =  getResources().getString(R.string.saving);
				break;
			case FAV:
				applyMsg = getResources().getString(R.string.applying);
				break;
			case DELETE:
				applyMsg =  getResources().getString(R.string.deleting);
				break;
			default:
				applyMsg = getResources().getString(R.string.applying);
				break;
			}
			return applyMsg;
		}

		
		private String favouriteSubArchiveItem(Video v) {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("videoId",v.getId()));
			nameValuePairs.add(new BasicNameValuePair("userId", userID));
			nameValuePairs.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
			// Requests the opposite of the current flag: null or "0" sends "1", and any other
			// value, such as "1", sends "0".
			String bFav = "1";
			if(v.isFavourite()!=null && !v.isFavourite().equalsIgnoreCase("0")){
				bFav = "0";
			}else{
				bFav="1";
			}
			
			nameValuePairs.add(new BasicNameValuePair("isFavourite",bFav));
			return WebServiceHelper.doPostForResultString(
					"https://monitor.example/mobileApp/updateFavouriteClips.php", null,
					null, dashboard, nameValuePairs, username, password);
		}
		
		private String saveSubArchiveItem(Video v) {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("videoId",v.getId()));
			nameValuePairs.add(new BasicNameValuePair("userId", userID));
			nameValuePairs.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
			String isSave = "1";
			// Same toggle rule as for favourites: null or "0" sends "1", and any other value sends
			// "0".
			if(v.isClipSave()!=null && !v.isClipSave().equalsIgnoreCase("0")){
				isSave = "0";
			}else{
				isSave="1";
			}
			
			nameValuePairs.add(new BasicNameValuePair("isClipSave",isSave));
			return WebServiceHelper.doPostForResultString(
					"https://monitor.example/mobileApp/updateClipSave.php", null,
					null, dashboard, nameValuePairs, username, password);
		}
		
		private void handleResultOfSubItem(Video selectedVideo, String result, SubArchiveListItemType type) {
			// Same error handling as handleResultOfSubItemDelete, plus a success branch for each
			// action type.
			mProgressBar.setVisibility(View.GONE);
			Builder builder = new AlertDialog.Builder(dashboard);
			if (result
					.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
				builder.setTitle(getString(R.string.alert_heading));
				builder.setMessage(getString(R.string.error_internet_na));
				builder.setPositiveButton(getString(R.string.OK), null);
				builder.create().show();
			} else if (result.trim().equals("") || result.equalsIgnoreCase("com.garlarex.hm.err.http.timeout")) {
				builder.setTitle(getString(R.string.http_timeout_alert_title));
				builder.setMessage(getString(R.string.error_delete_video));
				builder.setPositiveButton(getString(R.string.OK), null);
				builder.create().show();
			} else {
				try {
					Gson gson = new Gson();
					VideoStatus status = gson.fromJson(result, VideoStatus.class);
					// On success the local flag is flipped with the same test that built the
					// request, so the list matches what the server was asked to set.
					if (status.getStatus().equalsIgnoreCase("1")) {

						switch(type){
						case SAVE:
							if(selectedVideo.isClipSave()!=null && !selectedVideo.isClipSave().equalsIgnoreCase("0")){
								selectedVideo.setPermanent("0");
								builder.setMessage(getString(R.string.save_off));
							}else{
								selectedVideo.setPermanent("1");
								builder.setMessage(getString(R.string.save_on));
							}
							builder.setPositiveButton(getString(R.string.OK), null);
							builder.create().show();
							mNewSubArchiveAdapter.notifyDataSetChanged();
							break;
						case FAV:
							if(selectedVideo.isFavourite()!=null && !selectedVideo.isFavourite().equalsIgnoreCase("0")){
								selectedVideo.setFavourite("0");
								builder.setMessage(getString(R.string.fav_off));
							}else{
								selectedVideo.setFavourite("1");
								builder.setMessage(getString(R.string.fav_on));
							}
							builder.setPositiveButton(getString(R.string.OK), null);
							builder.create().show();
							mNewSubArchiveAdapter.notifyDataSetChanged();
							break;
						case DELETE:
							// A successful delete takes the same local path as
							// DeleteSubArchiveListItemTask: remove the video and lower the day
							// count.
							deleteVideoFromTheList(selectedVideo);
							break;
						}

					} else {
						// On a status other than "1", the error message is chosen by action type.
						builder.setTitle(getString(R.string.alert_heading));
						switch(type){
						case SAVE:
							builder.setMessage(getString(R.string.error_save_video));
							break;
						case FAV:
							builder.setMessage(getString(R.string.error_favourite_video));
							break;
						case DELETE:
							builder.setMessage(getString(R.string.error_delete_video));
							break;
						}
						
						builder.setPositiveButton(getString(R.string.OK), null);
						builder.create().show();
					}
				} catch (Exception e) {
					builder.setTitle(getString(R.string.error_message_header));
					builder.setMessage(getString(R.string.error_json));
					builder.setPositiveButton(getString(R.string.OK), null);
					builder.create().show();
				}
			}
		}

		@Override
		public void onBackPressed() {
			// At the day level, back only cancels the loaders and any delete task; this handler
			// changes no views there.
			if (archive_flag == 0) {
				if (mArchiveListExtractorTask != null) {
					mArchiveListExtractorTask.cancel(true);
				}
				if (mSubArchiveListExtractorTask != null) {
					mSubArchiveListExtractorTask.cancel(true);
				}
				if(mDeleteSubArchiveListItemTask!=null){
					mDeleteSubArchiveListItemTask.cancel(true);
				}
			}else if (archive_flag ==1){
				mGATracker.sendView("Archive");
				displaySubArchive = false;
				displayArchive = true;
				mPullToRefreshSubListView.setVisibility(View.GONE);
				subArchiveList.setVisibility(View.GONE);
				mNewSubArchiveAdapter.setHighlightedItemPosition(-1, false);
				mProgressBar.setVisibility(View.GONE);
				mPullToRefreshListView.setVisibility(View.VISIBLE);
				archiveList.setVisibility(View.VISIBLE);
				
				if (mSubArchiveListExtractorTask!=null && 
						mSubArchiveListExtractorTask.getStatus()==AsyncTask.Status.RUNNING){
					mSubArchiveListExtractorTask.cancel(true);
				}
				
				mSubArchiveVideoList.clear();
				mNewSubArchiveAdapter.notifyDataSetChanged();
				archive_flag = 0;
			}
		}

		@SuppressLint("NewApi")
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean bConsumed = false;
			// Only long-presses at the video level are handled; returning false lets other
			// handlers process the rest.
			if(parent.getId()==archiveList.getId() && archive_flag==1){
				Video video = mSubArchiveVideoList.get(position-1);
				int duration = Integer.valueOf(video.getAllowedVideoDuration());
				itemClick = new IconContextMenu(dashboard, R.menu.sub_archive_item_menu);
				itemClick.setOnIconContextItemSelectedListener(this);
				itemClick.setTitle("Options");
				// The menu carries the list index as an Integer, which onIconContextItemSelected
				// reads back to find the video.
				itemClick.setInfo(position-1);
				// Above the duration limit the save item stays at index 0 and favourite at index
				// 1; otherwise save is removed and favourite moves to index 0. The _off icons are
				// used when the flag is already "1".
				if(isPlusAccount(duration)){
					if(video.isClipSave()!=null && video!=null && video.isClipSave().equalsIgnoreCase("1")){
						itemClick.getMenu().getItem(0).setIcon(R.drawable.save_off);
					}else{
						itemClick.getMenu().getItem(0).setIcon(R.drawable.save_on);
					}
					if(video.isFavourite()!=null && video!=null && video.isFavourite().equalsIgnoreCase("1")){
						itemClick.getMenu().getItem(1).setIcon(R.drawable.fav_off);
					}else{
						itemClick.getMenu().getItem(1).setIcon(R.drawable.fav_on);
					}
				}else{
					itemClick.getMenu().removeItem(R.id.saveVideo);
					if(video.isFavourite()!=null && video!=null && video.isFavourite().equalsIgnoreCase("1")){
						itemClick.getMenu().getItem(0).setIcon(R.drawable.fav_off);
					}else{
						itemClick.getMenu().getItem(0).setIcon(R.drawable.fav_on);
					}
				}
				itemClick.show();
				bConsumed = true;
			}
			return bConsumed;
		}

		private boolean isPlusAccount(int duration) {
			// For example, a duration of 8 returns true and 7 returns false.
			return duration>7;
		}

		@Override
		public void onIconContextItemSelected(MenuItem item, Object info) {
			// The info object depends on which menu sent the choice: an Integer index from the
			// item menu, a Video from the share menu and the delete menu.
			switch (item.getItemId()) {
			case R.id.delete_yes:
				deleteClick.cancel();
				mProgressBar.setVisibility(View.VISIBLE);
				startDeleteVideoTask((Video)info);
				break;
			case R.id.delete_no:
				deleteClick.cancel();
				break;
			case R.id.facebook_share:
				shareClick.cancel();
				dashboard.facebookShare((Video)info);
				break;
			case R.id.saveVideo:
				// The duration check is repeated here; at or below 7, or null, an upgrade message
				// is shown instead of saving.
				Video video = mSubArchiveVideoList.get((Integer)info);
				if(video!=null){
					if(video.getAllowedVideoDuration()!=null && Integer.valueOf(video.getAllowedVideoDuration())>7){
						saveClipsAddOrDelete(video);
					}else{
						upgradeToPlusMessage(dashboard, getResources().getString(R.string.plus_clipsave_title));
					}
				}
				break;
			case R.id.favVideo:
				Video video1 = mSubArchiveVideoList.get((Integer)info);
				if(video1!=null){
					archiveItemClick(video1,SubArchiveListItemType.FAV);
				}
				break;
			case R.id.shareVideo:
				// Closes the item menu before opening the share or delete prompt that follows.
				itemClick.cancel();
				shareDialog(mSubArchiveVideoList.get((Integer)info));
				break;
			case R.id.delete:
				itemClick.cancel();
				deleteDialog(mSubArchiveVideoList.get((Integer)info));
				break;
			}
		}

		private void saveClipsAddOrDelete(final Video v) {
			// Turning save off asks for confirmation first; turning it on sends the request at
			// once.
			if(v.isClipSave()!=null && !v.isClipSave().equalsIgnoreCase("0")){
				new AlertDialog.Builder(dashboard)
			    .setTitle(R.string.save)
			    .setMessage(R.string.save_clip_delete_msg)
			    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			            dialog.dismiss();
			            archiveItemClick(v,SubArchiveListItemType.SAVE);
			        }
			     })
			    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			            dialog.dismiss();
			        }
			     })
			     .show();
			}else{
				archiveItemClick(v,SubArchiveListItemType.SAVE);
			}
		}

		private void startDeleteVideoTask(Video v) {
			Log.e("TAG", "start delete task");
			// Any earlier delete task not yet cancelled is cancelled before a new one replaces it
			// in the field.
			if(mDeleteSubArchiveListItemTask!=null && !mDeleteSubArchiveListItemTask.isCancelled()){
				mDeleteSubArchiveListItemTask.cancel(true);
			}
			mDeleteSubArchiveListItemTask= new DeleteSubArchiveListItemTask();
			// The context is set before execute because onPreExecute needs it for the wait dialog.
			mDeleteSubArchiveListItemTask.setContext(dashboard);
			mDeleteSubArchiveListItemTask.execute(v);
		}

		private void shareDialog(Video video) {
			shareClick = new IconContextMenu(dashboard, R.menu.share_menu);
			shareClick.setOnIconContextItemSelectedListener(this);
			shareClick.setTitle("Share To...");
			// The share menu carries the Video itself, which the facebook_share case casts back.
			shareClick.setInfo(video);
			shareClick.show();
		}
		
		private void deleteDialog(final Video video) {

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.hm_logo)
			.setMessage(R.string.save_clip_delete_msg_new)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Shows the progress bar, which handleResultOfSubItemDelete hides again when
					// the reply arrives.
					mProgressBar.setVisibility(View.VISIBLE);
					startDeleteVideoTask(video);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}
			}).create();

			dialog.show();
		}
		
		
		private void archiveItemClick(Video v,SubArchiveListItemType type) {
			Log.e("TAG", "archive item click task");
			// Cancels a previous action task that has not been cancelled yet, so the field always
			// holds the newest one.
			if(mSubArchiveListItemTask!=null && !mSubArchiveListItemTask.isCancelled()){
				mSubArchiveListItemTask.cancel(true);
			}
			mSubArchiveListItemTask= new SubArchiveListItemTask();
			// Context and type must be set before execute, because onPreExecute and doInBackground
			// read them.
			mSubArchiveListItemTask.setContext(dashboard);
			mSubArchiveListItemTask.setType(type);
			mSubArchiveListItemTask.execute(v);
		}
		
}
