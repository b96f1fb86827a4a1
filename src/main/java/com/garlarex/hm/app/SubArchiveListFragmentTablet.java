/*
 * Shows the videos recorded on one archive day in a pull-to-refresh grid on a tablet dashboard,
 * and lets the user play, favourite, save, share or delete each one. loadArchiveList or
 * showArchive sets selectedDate and starts SubArchiveListExtractorTask, which posts to the list
 * service off the main thread. handleResultOfSubListing then merges the parsed videos into
 * mSubArchiveVideoList, the list the grid adapter renders. A long press opens an icon menu; its
 * selections start AsyncTasks whose results return to handleResultOfSubItem or
 * handleResultOfSubItemDelete, which edit the shared list and refresh both this grid and the day
 * list. Playback narrows the dashboard panes through layout weights, and videoEnded widens them
 * again.
 */
package com.garlarex.hm.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.garlarex.hm.app.HMDashBoardTablet.OnBackNavigationListener;
import com.garlarex.hm.utils.CommonUtils.SubArchiveListItemType;
import com.garlarex.hm.utils.WebServiceHelper;
import com.garlarex.hm.utils.json.Archive;
import com.garlarex.hm.utils.json.Video;
import com.garlarex.hm.utils.json.VideoList;
import com.garlarex.hm.utils.json.VideoStatus;
import com.garlarex.hm.widget.ArchiveListAdapterTablet;
import com.garlarex.hm.widget.NewSubArchiveListAdapterTablet;

import io.vov.vitamio.activity.VideoActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import yuku.iconcontextmenu.IconContextMenu;
import yuku.iconcontextmenu.IconContextMenu.IconContextItemSelectedListener;

/**
 * Applies to the whole class, covering the pattern-only SimpleDateFormat built in
 * playSubArchiveItem.
 */
@SuppressLint("SimpleDateFormat")
public class SubArchiveListFragmentTablet extends HMFragment implements
		OnKeyListener, OnItemLongClickListener, OnItemClickListener,
		IconContextItemSelectedListener {

	/**
	 * Backing list handed to the grid adapter in onCreateView, so every edit here must be followed
	 * by notifyDataSetChanged to show up. It is cleared when a new day loads and on back
	 * navigation.
	 */
	private ArrayList<Video> mSubArchiveVideoList = new ArrayList<Video>();
	/**
	 * Adapter of the day list in the neighbouring pane, set by loadArchiveList; playback toggles
	 * its counts and deletion refreshes it.
	 */
	private static ArchiveListAdapterTablet mArchiveAdapter;
	/**
	 * Created in onCreateView over mSubArchiveVideoList.
	 */
	private static NewSubArchiveListAdapterTablet  mNewSubArchiveAdapter;
	private ProgressBar mProgressBar;
	private GridView subArchiveList;
	/**
	 * Grid cell that is currently playing; clicking the same cell again stops playback. videoEnded
	 * resets it to null.
	 */
	private View selectedView;
	/**
	 * The task fields are kept so that a running task can be cancelled before it is replaced or
	 * when the fragment goes away.
	 */
	private SubArchiveListExtractorTask mSubArchiveListExtractorTask = null;
	private DeleteSubArchiveListItemTask mDeleteSubArchiveListItemTask = null;
	private BeenPlayedUpdateTask mBeenPlayedUpdateTask = null;
	private SubArchiveListItemTask mSubArchiveListItemTask = null;
	private FrameLayout mFragmentLayout = null;
	/**
	 * Day-list fragment supplied by loadArchiveList; used for pane resizing during playback and
	 * for updating its count after a deletion.
	 */
	private ArchiveListFragmentTablet archiveListFragment;
	private boolean delete_flag = false;
	private Typeface ubuntu_m;
	/**
	 * Options menu rebuilt on every long press; its info is the grid position as an Integer.
	 */
	private IconContextMenu itemClick;
	private PullToRefreshGridView mPullToRefreshSubGridView;
	/**
	 * shareClick carries the Video itself as its info, not a position, so the handler casts it
	 * differently.
	 */
	private IconContextMenu deleteClick, shareClick;
	/**
	 * Day string in yyyy-MM-dd form. It is sent as archiveDay, parsed for the play event and used
	 * as the key when the day list drops a video.
	 */
	private String selectedDate;
	/**
	 * Built in onCreate and passed to the grid adapter for thumbnail loading.
	 */
	DisplayImageOptions options;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption stops the fetch from delivering its result to views after
		// the fragment is destroyed.
		if (mSubArchiveListExtractorTask != null
				&& mSubArchiveListExtractorTask.getStatus() == Status.RUNNING) {
			mSubArchiveListExtractorTask.cancel(true);
		}
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded here because onCreate runs before onCreateView, where the typeface is applied to
		// the pull-to-refresh loading text.
		ubuntu_m = Typeface.createFromAsset(dashboard.getAssets(),
				"ubuntu_m.ttf");

		// Display image options
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_load)
				.showImageForEmptyUri(R.drawable.ic_load)
				.showImageOnFail(R.drawable.ic_load).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();
	}

	/**
	 * Picks the progress dialog text for an item action. The applying string is the default, so
	 * FAV and any type not listed share it.
	 */
	private String getLoadingMessage(SubArchiveListItemType type) {
		String loadingMessage = getResources().getString(R.string.applying);
		switch (type) {
		case SAVE:
			loadingMessage = getResources().getString(R.string.saving);
			break;
		case FAV:
			loadingMessage = getResources().getString(R.string.applying);
			break;
		case DELETE:
			loadingMessage = getResources().getString(R.string.deleting);
			break;
		}
		return loadingMessage;
	}

	/**
	 * Runs on the main thread from SubArchiveListItemTask. It first checks the sentinel strings
	 * for no connection, and for a blank or timeout reply, which gets the timeout title with the
	 * delete error whatever the type. Otherwise it parses a VideoStatus, where status "1" means
	 * success. On success SAVE and FAV flip the local flag the same way the request did. For
	 * example, a favourite of "1" sent "0", so the video becomes "0" and the fav_off message
	 * shows. A null or "0" flag becomes "1".
	 */
	private void handleResultOfSubItem(Video selectedVideo, String result,
			SubArchiveListItemType type) {
		mProgressBar.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(dashboard);
		Gson gson = null;
		if (result.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else if (result.trim().equals("")
				|| result.equalsIgnoreCase("com.garlarex.hm.err.http.timeout")) {
			builder.setTitle(getString(R.string.http_timeout_alert_title));
			builder.setMessage(getString(R.string.error_delete_video));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else {
			try {
				gson = new Gson();
				VideoStatus videoStatus = gson.fromJson(result,
						VideoStatus.class);
				// Any status other than "1" falls to the per-type error message. Any exception
				// while parsing or handling falls to the JSON error in the catch block.
				if (videoStatus.getStatus().equalsIgnoreCase("1")) {
					switch (type) {
					case SAVE:
						if (selectedVideo.isClipSave() != null
								&& !selectedVideo.isClipSave().equalsIgnoreCase(
										"0")) {
							selectedVideo.setPermanent("0");
							builder.setMessage(getString(R.string.save_off));
						} else {
							selectedVideo.setPermanent("1");
							builder.setMessage(getString(R.string.save_on));
						}
						builder.setPositiveButton(getString(R.string.OK), null);
						builder.create().show();
						// The grid redraws so the changed flag shows on the cell.
						mNewSubArchiveAdapter.notifyDataSetChanged();
						break;
					case FAV:
						if (selectedVideo.isFavourite() != null
								&& !selectedVideo.isFavourite().equalsIgnoreCase(
										"0")) {
							selectedVideo.setFavourite("0");
							builder.setMessage(getString(R.string.fav_off));
						} else {
							selectedVideo.setFavourite("1");
							builder.setMessage(getString(R.string.fav_on));
						}
						builder.setPositiveButton(getString(R.string.OK), null);
						builder.create().show();
						mNewSubArchiveAdapter.notifyDataSetChanged();
						break;
					case DELETE:
						// Success on delete shows no dialog; the video simply leaves both lists.
						deleteVideoFromTheList(selectedVideo);
						break;
					}
				} else {
					builder.setTitle(getString(R.string.alert_heading));
					switch (type) {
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

	/**
	 * Runs on a background thread from BeenPlayedUpdateTask. It posts the video id, the inherited
	 * user id and a fixed key, and returns the raw reply string for the caller to read.
	 */
	private String updateBeenPlayed(Video v) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String serviceUrl = "https://monitor.camvendor.example/mobileApp/updateBeenPlayed.php";
		params.add(new BasicNameValuePair("videoId", v.getId()));
		params.add(new BasicNameValuePair("userId", userID));
		params.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));

		String serviceResponse = WebServiceHelper.doPostForResultString(
				serviceUrl, null, null, dashboard, params, username, password);
		return serviceResponse;
	}

	/**
	 * Deletion also needs the video's archiveRandId. Both DeleteSubArchiveListItemTask and the
	 * DELETE case of SubArchiveListItemTask call this.
	 */
	private String deleteSubArchiveItem(Video v) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String serviceUrl = "https://monitor.camvendor.example/mobileApp/deleteVideo.php";
		params.add(new BasicNameValuePair("videoId", v.getId()));
		params.add(new BasicNameValuePair("archiveRandId", v.getArchiveRandId()));
		params.add(new BasicNameValuePair("userId", userID));
		params.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		String serviceResponse = WebServiceHelper.doPostForResultString(
				serviceUrl, null, null, dashboard, params, username, password);
		return serviceResponse;
	}

	/**
	 * Sends the opposite of the current favourite flag. A non-null flag other than "0" sends "0";
	 * null or "0" sends "1". handleResultOfSubItem applies the same flip locally on success.
	 */
	private String favouriteSubArchiveItem(Video v) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String serviceUrl = "https://monitor.camvendor.example/mobileApp/updateFavouriteClips.php";
		params.add(new BasicNameValuePair("videoId", v.getId()));
		params.add(new BasicNameValuePair("userId", userID));
		params.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		String isFavourite = null;
		if (v.isFavourite() != null
				&& !v.isFavourite().equalsIgnoreCase("0")) {
			isFavourite = "0";
		} else {
			isFavourite = "1";
		}
		params.add(new BasicNameValuePair("isFavourite", isFavourite));

		String serviceResponse = WebServiceHelper.doPostForResultString(
				serviceUrl, null, null, dashboard, params, username, password);
		return serviceResponse;
	}

	/**
	 * Same inversion as favouriteSubArchiveItem, applied to isClipSave and sent as isClipSave.
	 */
	private String saveSubArchiveItem(Video v) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String serviceUrl = "https://monitor.camvendor.example/mobileApp/updateClipSave.php";
		params.add(new BasicNameValuePair("videoId", v.getId()));
		params.add(new BasicNameValuePair("userId", userID));
		params.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));
		String isSave = null;
		if (v.isClipSave() != null
				&& !v.isClipSave().equalsIgnoreCase("0")) {
			isSave = "0";
		} else {
			isSave = "1";
		}
		params.add(new BasicNameValuePair("isClipSave", isSave));
		String serviceResponse = WebServiceHelper.doPostForResultString(
				serviceUrl, null, null, dashboard, params, username, password);
		return serviceResponse;
	}

	/**
	 * Fetches the videos of one day, with date as archiveDay. It blocks, so it runs only inside
	 * SubArchiveListExtractorTask.
	 */
	public String getSubArchiveList(String date) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String serviceUrl = "https://monitor.camvendor.example/mobileApp/archiveList.php";
		params.add(new BasicNameValuePair("archiveDay", date));
		params.add(new BasicNameValuePair("userId", userID));
		params.add(new BasicNameValuePair("magicKey", "YOUR_MAGIC_KEY"));

		String serviceResponse = WebServiceHelper.doPostForResultString(
				serviceUrl, null, null, dashboard, params, username, password);
		return serviceResponse;
	}

	/**
	 * Posts only the user id, without the key the other calls send, and returns the raw reply.
	 */
	public String getArchiveList() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String serviceUrl = "https://monitor.camvendor.example/mobileApp/videoArchive.php";

		params.add(new BasicNameValuePair("userId", userID));

		String serviceResponse = WebServiceHelper.doPostForResultString(
				serviceUrl, null, null, dashboard, params, username, password);
		return serviceResponse;
	}

	/**
	 * Result handler for DeleteSubArchiveListItemTask. It uses the same sentinel checks as
	 * handleResultOfSubItem, but with a single delete error message for every failure.
	 */
	private void handleResultOfSubItemDelete(Video deleteVideo, String result) {
		mProgressBar.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(dashboard);
		if (result.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else if (result.trim().equals("")
				|| result.equalsIgnoreCase("com.garlarex.hm.err.http.timeout")) {
			builder.setTitle(getString(R.string.http_timeout_alert_title));
			builder.setMessage(getString(R.string.error_delete_video));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else {
			try {
				Gson gson = new Gson();
				VideoStatus videoStatus = gson.fromJson(result,
						VideoStatus.class);
				if (videoStatus.getStatus().equalsIgnoreCase("1")) {
					// Remove the video if the deletion is successful
					deleteVideoFromTheList(deleteVideo);
				} else {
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

	/**
	 * list.remove and the day-list update rely on Video equality. archiveListFragment and
	 * mArchiveAdapter come from loadArchiveList, so a day must have been opened that way before a
	 * delete can finish.
	 */
	private void deleteVideoFromTheList(Video deleteVideo) {
		mSubArchiveVideoList.remove(deleteVideo);
		mNewSubArchiveAdapter.setDeleteFlagOff();
		mNewSubArchiveAdapter.notifyDataSetChanged();
		archiveListFragment.removeVideo(selectedDate);
		mArchiveAdapter.notifyDataSetChanged();
	}

	/**
	 * The grid is made visible and the refresh spinner stopped before the reply is examined, so
	 * every outcome ends the loading state.
	 */
	private void handleResultOfSubListing(String result) {
		mProgressBar.setVisibility(View.GONE);
		mPullToRefreshSubGridView.onRefreshComplete();
		mPullToRefreshSubGridView.setVisibility(View.VISIBLE);
		subArchiveList.setVisibility(View.VISIBLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(dashboard);
		if (result.equalsIgnoreCase("com.garlarex.hm.err.no_internet")) {
			builder.setTitle(getString(R.string.alert_heading));
			builder.setMessage(getString(R.string.error_internet_na));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else if (result.trim().equals("")
				|| result.equalsIgnoreCase("com.garlarex.hm.err.http.timeout")) {
			builder.setTitle(getString(R.string.http_timeout_alert_title));
			builder.setMessage(getString(R.string.error_get_archives));
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else {
			// The service returns a bare array; wrap it so it maps onto VideoList
			String jsonString = "{\"video\":" + result + "}";
			List<Video> videos = new ArrayList<Video>();
			try {
				Gson gson = new Gson();
				VideoList videoList = gson.fromJson(jsonString,
						VideoList.class);
				videos.addAll(videoList.getVideoList());
			} catch (Exception e) {
				builder.setTitle(getString(R.string.error_message_header));
				builder.setMessage(getString(R.string.error_json));
				builder.setPositiveButton(getString(R.string.OK), null);
				builder.create().show();
			}
			// Merges by Video equality. Known videos are updated in place through copy so their
			// grid positions stay stable, and new ones are appended; entries the server no longer
			// returns stay in the list. For example, a stored [A, B] and a reply [B', C] give [A,
			// B updated from B', C]. After a parse failure, videos is empty and nothing changes.
			for (Video v : videos) {
				if (!mSubArchiveVideoList.contains(v)) {
					mSubArchiveVideoList.add(v);
				} else {
					Video vStored = mSubArchiveVideoList.get(mSubArchiveVideoList
							.indexOf(v));
					vStored.copy(v);
				}
			}
			if (mNewSubArchiveAdapter != null) 
				mNewSubArchiveAdapter.notifyDataSetChanged();
			
			mPullToRefreshSubGridView.onRefreshComplete();
			
		}

	}

	/**
	 * Intentionally empty; loading starts from showArchive or loadArchiveList instead.
	 */
	@Override
	protected void startLoader() {

	}

	/**
	 * The grid stays hidden until the first listing result arrives. The item click listener sits
	 * on the pull-to-refresh wrapper and the long click listener on the inner GridView, and both
	 * handlers compare the parent's id against subArchiveList.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentLayout = (FrameLayout) inflater.inflate(
				R.layout.new_archive_tab_sublist_tablet, null);
		mFragmentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mProgressBar = (ProgressBar) mFragmentLayout.findViewById(R.id.archive_progressbar);
		mPullToRefreshSubGridView = (PullToRefreshGridView) mFragmentLayout.findViewById(R.id.refreshablelistview_subarchive);
		// A pull reloads the day in selectedDate. The merge in handleResultOfSubListing keeps
		// existing cells in place.
		mPullToRefreshSubGridView.setOnRefreshListener(new OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				mSubArchiveListExtractorTask = new SubArchiveListExtractorTask();
				mSubArchiveListExtractorTask.execute(selectedDate);
	
			}
		});
		((android.widget.TextView) mPullToRefreshSubGridView.findViewById(R.id.pull_to_refresh_text)).setTextColor(getResources().getColor(R.color.dash_board_text_color));
		mPullToRefreshSubGridView.getLoadingLayoutProxy().setTextTypeface(ubuntu_m);
		subArchiveList =  mPullToRefreshSubGridView.getRefreshableView();
		mPullToRefreshSubGridView.setVisibility(View.GONE);
		subArchiveList.setVisibility(View.GONE);
		mPullToRefreshSubGridView.setOnItemClickListener(this);
		mPullToRefreshSubGridView.getRefreshableView().setOnItemLongClickListener(this);
		registerForContextMenu(mPullToRefreshSubGridView);

		mNewSubArchiveAdapter = new NewSubArchiveListAdapterTablet(
				getSherlockActivity(), R.layout.new_archive_grid_sublist_items_tablet,
				mSubArchiveVideoList, imageLoader, options);
		mPullToRefreshSubGridView.setAdapter(mNewSubArchiveAdapter);
		mFragmentLayout.setOnKeyListener(this);
		return mFragmentLayout;
	}

	/**
	 * Returns true, consuming every key event delivered to the root layout.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		return true;
	}

	/**
	 * Triggers a extraction task to fetch a list of sub archive items with
	 * respect to the given date.
	 * 
	 * @param date
	 * 
	 */
	public void showArchive(String date) {
		// Hides the live stream pane and shows the sub-list pane with its spinner before the fetch
		// starts.
		getSherlockActivity().findViewById(R.id.stream_view_tablet)
				.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		getSherlockActivity().findViewById(R.id.sub_view_archive_list)
				.setVisibility(View.VISIBLE);
		mGATracker.sendView("Archive Day");
		((HMDashBoardTablet) getSherlockActivity())
				.addOnBackNavigationListener(new OnBackNavigationListener() {

					@Override
					public void onBackNavigation() {
						mGATracker.sendView("Archive");
						mPullToRefreshSubGridView.setVisibility(View.GONE);
						subArchiveList.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.GONE);
						if (mSubArchiveListExtractorTask != null
								&& mSubArchiveListExtractorTask.getStatus() == Status.RUNNING) {
							mSubArchiveListExtractorTask.cancel(true);
						}
						mSubArchiveVideoList.clear();
						mNewSubArchiveAdapter.notifyDataSetChanged();
					}
				});

		// Set before the task starts, so later pulls to refresh and the play event use this same
		// day.
		selectedDate = date;
		mSubArchiveListExtractorTask = new SubArchiveListExtractorTask();
		mSubArchiveListExtractorTask.execute(selectedDate);
	}

	/**
	 * Main entry from the day list. It stores the day adapter and fragment that playback and
	 * deletion later use.
	 */
	public void loadArchiveList(Archive archive, ArchiveListAdapterTablet adapter, ArchiveListFragmentTablet archiveList) {
		mArchiveAdapter = adapter;
		getSherlockActivity().findViewById(R.id.sub_view_archive_list).setVisibility(View.VISIBLE);
		getSherlockActivity().findViewById(R.id.stream_view_tablet).setVisibility(View.GONE);
		selectedDate = archive.getSday();
		mProgressBar.setVisibility(View.VISIBLE);
		// Cleared before fetching because the merge only adds and updates; without this the
		// previous day's videos would remain mixed in.
		mSubArchiveVideoList.clear();
		mNewSubArchiveAdapter.notifyDataSetChanged();
		mSubArchiveListExtractorTask = new SubArchiveListExtractorTask();
		mSubArchiveListExtractorTask.execute(selectedDate);
		subArchiveList.setVisibility(View.GONE);
		// Assigned after the task starts, which still works because onPostExecute runs later on
		// this same main thread.
		archiveListFragment = archiveList;
	}

	/**
	 * The first click on a cell plays it, and a click on another cell while one plays switches to
	 * it. Clicking the playing cell again stops the video, restores the layout through videoEnded
	 * and clears the highlight, with -1 meaning no item.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//Play an archive 
		if (parent.getId() == subArchiveList.getId() && selectedView != view) {
			Video v = mSubArchiveVideoList.get(position);
			selectedView = view;
			if (v != null) 
				Log.e("TAG", "Video Url: " + v.getVideoPath() + " position: " + String.valueOf(position));
			else
				Log.e("TAG", "Video Null");
			playSubArchiveItem(v, position);
		}
		else if (selectedView == view) {
			StreamVideoFragmentTablet fragment = dashboard.getVideoFragment();
			fragment.stopVideo();
			videoEnded();
			mNewSubArchiveAdapter.setHighlightedItemPosition(-1, false);
			mNewSubArchiveAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Narrows the day list to weight 0.13 and the sub list to 0.22 to make room for the stream
	 * pane; videoEnded sets them back to 0.33 and 0.67.
	 */
	private void playSubArchiveItem(Video v, int position) {
		
		LinearLayout.LayoutParams params = (LayoutParams) dashboard.findViewById(R.id.archive_list_tablet).getLayoutParams();
		params.weight = (float) 0.13;
		dashboard.findViewById(R.id.archive_list_tablet).setLayoutParams(params);
		
		LinearLayout.LayoutParams params_sub = (LayoutParams) dashboard.findViewById(R.id.sub_view_archive_list).getLayoutParams();
		params_sub.weight = (float) 0.22;
		dashboard.findViewById(R.id.sub_view_archive_list).setLayoutParams(params_sub);
		mArchiveAdapter.setShowCount(false);
		mArchiveAdapter.notifyDataSetChanged();
		dashboard.findViewById(R.id.stream_view_tablet).setVisibility(View.VISIBLE);
		dashboard.getVideoFragment().clearVideoView();
		// The event label is today's day of month minus the selected day of month. For example,
		// today 15 and a selected day of 12 gives "3". If parsing fails, cur_cal still holds today
		// and the label is "0".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cur_cal = Calendar.getInstance();
		Date selectedDateTime;
		int today = cur_cal.get(Calendar.DAY_OF_MONTH);
		try {
			selectedDateTime = sdf.parse(selectedDate);
			cur_cal = Calendar.getInstance();
			cur_cal.setTime(selectedDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		int select_day = cur_cal.get(Calendar.DAY_OF_MONTH);
		mGATracker.sendEvent(
				"Plays Archive",
				String.valueOf((today - select_day)),
				username, null);

		// A null stream URL stops here with an alert. Otherwise the been-played update runs in the
		// background while playback starts.
		if (v.getCameraStream() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(dashboard);
			builder.setTitle("Oops");
			builder.setMessage("Failed to fetch video url. Please refresh.");
			builder.setPositiveButton(getString(R.string.OK), null);
			builder.create().show();
		} else {
			mBeenPlayedUpdateTask = new BeenPlayedUpdateTask();
			mBeenPlayedUpdateTask.execute(v);
			// Before API 11 a separate VideoActivity plays the stream Uri, with its result going
			// to the dashboard under REQUEST_VIDEO_PLAYER. Newer devices use the embedded video
			// fragment.
			if (android.os.Build.VERSION.SDK_INT < 11) {
				Intent startVideo = new Intent(dashboard,
						VideoActivity.class);
				startVideo.putExtra(Intent.EXTRA_STREAM,
						Uri.parse(v.getCameraStream()));
				startVideo.putExtra("user", username);
				dashboard.startActivityForResult(startVideo,
						HMDashBoardTablet.REQUEST_VIDEO_PLAYER);
			} else {
				runVideoFragment(v);
			}
		}
	}

	/**
	 * Intentionally empty; reloading happens through pull to refresh.
	 */
	@Override
	public void refresh() {
		
		
	}
	
	/**
	 * Posts the play mark and then sets beenPlayed to "1" on the adapter's copy, found by
	 * equality. This happens whatever the reply says; any exception is printed and ignored,
	 * leaving the flag unchanged.
	 */
	private class BeenPlayedUpdateTask extends AsyncTask<Video, Void, String> {
		private Video selectVod = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Video... params) {
			selectVod = params[0];
			return updateBeenPlayed(selectVod);
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				Log.e("TAG",result);
				int pos = mNewSubArchiveAdapter.getPosition(selectVod);
				mNewSubArchiveAdapter.getItem(pos).setBeenPlayed("1");
				mNewSubArchiveAdapter.notifyDataSetChanged();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * setContext must be called before execute, because onPreExecute shows its blocking progress
	 * dialog in that context.
	 */
	private class DeleteSubArchiveListItemTask extends
			AsyncTask<Video, Void, String> {
		private Context mContext;
		private Video deleteVideo;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(mContext, getResources()
					.getString(R.string.info_message_wait), getResources()
					.getString(R.string.deleting), true);
		}

		protected void setContext(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(Video... params) {
			// Starts as empty so that a failed request reaches the handler as a blank reply and
			// shows the timeout dialog.
			String result = "";
			try {
				deleteVideo = params[0];
				result = deleteSubArchiveItem(params[0]);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			handleResultOfSubItemDelete(deleteVideo, result);

		}
	}
	/**
	 * Background fetch of one day's list. Any exception yields "", which handleResultOfSubListing
	 * treats like a timeout.
	 */
	private class SubArchiveListExtractorTask extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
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
	}

	
	/**
	 * setType and setContext must both be called before execute. The type chooses the dialog text,
	 * the service to call and how handleResultOfSubItem reads the reply.
	 */
	private class SubArchiveListItemTask extends
			AsyncTask<Video, Void, String> {
		private SubArchiveListItemType type;
		private Video videoSelected;

		protected void setType(SubArchiveListItemType type){
			this.type=type;
		}

		private Context mContext;
		private ProgressDialog progressDialog;

		protected void setContext(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(mContext, getResources()
					.getString(R.string.info_message_wait), getLoadingMessage(type), true);
		}

		@Override
		protected String doInBackground(Video... params) {
			String result = null;
			videoSelected = params[0];
			switch (type) {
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
			// A null reply only dismisses the dialog; the spinner and the list are left as they
			// were.
			if (result != null) {
				Log.e("TAG", "SubArchiveListItemTask Result : " + result);
				handleResultOfSubItem(videoSelected, result, type);
			}
		}

	}

	/**
	 * Passes the stream URL, a non-live flag and the user name in an Intent to the dashboard's
	 * video fragment, along with this fragment. It also makes the day list enter its reduced
	 * playback layout.
	 */
	private void runVideoFragment(Video video) {
		StreamVideoFragmentTablet fragment = ((HMDashBoardTablet) dashboard)
				.getVideoFragment();
		Intent i = new Intent();
		i.putExtra("streamURLParam", video.getCameraStream());
		i.putExtra("isLive", false);
		i.putExtra("uname", username);
		archiveListFragment.increaseArchiveFlag();
		archiveListFragment.PullToRefreshViewReduced();
		fragment.beginVideo(i, video, this);
	}
	
	/**
	 * Undoes the playback layout from playSubArchiveItem. It clears selectedView so the next click
	 * plays again, brings back the day-list counts and restores the 0.33/0.67 pane weights.
	 */
	public void videoEnded() {
		selectedView = null;
		mArchiveAdapter.setShowCount(true);
		mArchiveAdapter.notifyDataSetChanged();
		archiveListFragment.PullToRefreshViewRestored();
		dashboard.findViewById(R.id.stream_view_tablet).setVisibility(View.GONE);
		LinearLayout.LayoutParams params = (LayoutParams) dashboard.findViewById(R.id.archive_list_tablet).getLayoutParams();
		params.weight = (float) 0.33;
		dashboard.findViewById(R.id.archive_list_tablet).setLayoutParams(params);
		LinearLayout.LayoutParams params_sub = (LayoutParams) dashboard.findViewById(R.id.sub_view_archive_list).getLayoutParams();
		params_sub.weight = (float) 0.67;
		dashboard.findViewById(R.id.sub_view_archive_list).setLayoutParams(params_sub);
	}

	/**
	 * Shared callback for the options and share menus. The options menu gives an Integer position
	 * as info, while the share and delete menus give the Video.
	 */
	@Override
	public void onIconContextItemSelected(MenuItem item, Object info) {
		switch(item.getItemId()) {
		case R.id.shareVideo :
			itemClick.cancel();
			shareDialog(mSubArchiveVideoList.get((Integer)info));
			break;
		case R.id.delete :
			itemClick.cancel();
			deleteDialog(mSubArchiveVideoList.get((Integer)info));
			break;
		case R.id.saveVideo :
			Video v2 = mSubArchiveVideoList.get((Integer)info);
			if (v2 != null) {
				// Saving needs an allowed duration above 7, the same threshold as isPlusAccount.
				// Otherwise the upgrade prompt is shown.
				if (v2.getAllowedVideoDuration() != null
						&& Integer.valueOf(v2.getAllowedVideoDuration()) > 7)
					saveClipsAddOrDelete(v2);
				else 
					upgradeToPlusMessage(dashboard, getResources().getString(R.string.plus_clipsave_title));
			}
			break;
		case R.id.favVideo :
			Video v1 = mSubArchiveVideoList.get((Integer)info);
			if (v1 != null)
				archiveItemClick(v1, SubArchiveListItemType.FAV);
			break;
		case R.id.delete_yes :
			deleteClick.cancel();
			// The spinner shows here and is hidden again by handleResultOfSubItemDelete.
			mProgressBar.setVisibility(View.VISIBLE);
			startDeleteVideoTask((Video)info);
			break;
		case R.id.delete_no :
			deleteClick.cancel();
			break;
		case R.id.facebook_share :
			shareClick.cancel();
			dashboard.facebookShare((Video)info);
			break;
		}
		
	}
	
	/**
	 * Unsaving an already saved clip first asks for confirmation, while saving an unsaved clip
	 * goes straight to the request. Both paths send the inverted flag through a SAVE task.
	 */
	private void saveClipsAddOrDelete(final Video v) {
		if (v.isClipSave() != null
				&& !v.isClipSave().equalsIgnoreCase("0")) {
			new AlertDialog.Builder(dashboard)
			.setCancelable(false)
			.setInverseBackgroundForced(false)
			.setMessage(R.string.save_clip_delete_msg)
			.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						archiveItemClick(v, SubArchiveListItemType.SAVE);
					}
			})
			.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {
			archiveItemClick(v, SubArchiveListItemType.SAVE);
		}
	}

	/**
	 * Cancels a previous delete task that has not been cancelled yet, then runs a new one with the
	 * dashboard as its dialog context.
	 */
	private void startDeleteVideoTask(Video v) {
		Log.e("TAG", "start delete task");
		if (mDeleteSubArchiveListItemTask != null
				&& !mDeleteSubArchiveListItemTask.isCancelled()) {
			mDeleteSubArchiveListItemTask.cancel(true);
		}
		mDeleteSubArchiveListItemTask = new DeleteSubArchiveListItemTask();
		mDeleteSubArchiveListItemTask.setContext(dashboard);
		mDeleteSubArchiveListItemTask.execute(v);
	}
	
	/**
	 * Same replace-then-run pattern as archiveItemClick, with the type fixed to FAV.
	 */
	private void startFavouriteVideoTask(Video v) {
		Log.e("TAG", "start favourite task");
		if (mSubArchiveListItemTask != null
				&& !mSubArchiveListItemTask.isCancelled()) {
			mSubArchiveListItemTask.cancel(true);
		}
		mSubArchiveListItemTask = new SubArchiveListItemTask();
		mSubArchiveListItemTask.setContext(dashboard);
		mSubArchiveListItemTask.setType(SubArchiveListItemType.FAV);
		mSubArchiveListItemTask.execute(v);
	}
	
	/**
	 * Same replace-then-run pattern as archiveItemClick, with the type fixed to SAVE.
	 */
	private void startSaveVideoTask(Video v) {
		Log.e("TAG", "start save task");
		if (mSubArchiveListItemTask != null
				&& !mSubArchiveListItemTask.isCancelled()) {
			mSubArchiveListItemTask.cancel(true);
		}
		mSubArchiveListItemTask = new SubArchiveListItemTask();
		mSubArchiveListItemTask.setContext(dashboard);
		mSubArchiveListItemTask.setType(SubArchiveListItemType.SAVE);
		mSubArchiveListItemTask.execute(v);
	}
	
	/**
	 * SubArchiveListItemTask runs one action at a time; a pending one is cancelled before the new
	 * one starts.
	 */
	private void archiveItemClick(Video v, SubArchiveListItemType type) {
		Log.e("TAG", "archive item click task");
		if (mSubArchiveListItemTask != null
				&& !mSubArchiveListItemTask.isCancelled()) {
			mSubArchiveListItemTask.cancel(true);
		}
		mSubArchiveListItemTask = new SubArchiveListItemTask();
		mSubArchiveListItemTask.setContext(dashboard);
		mSubArchiveListItemTask.setType(type);
		mSubArchiveListItemTask.execute(v);
	}
	
	/**
	 * Builds a fresh options menu for the pressed cell with its position as info. Icons show the
	 * action a tap would take, such as save_off for a clip that is already saved. It returns true
	 * only when the press came from the grid.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		boolean showMenu = false;
		if (parent.getId() == subArchiveList.getId()) {
			Video video = mSubArchiveVideoList.get(position);
			showMenu = true;
			// Accounts with an allowed duration above 7 show the save item at menu index 0 and
			// favourite at index 1. Other accounts have save removed, so favourite moves to index
			// 0.
			int acl = Integer.valueOf(video.getAllowedVideoDuration());
			itemClick = new IconContextMenu(dashboard, R.menu.sub_archive_item_menu);
			itemClick.setOnIconContextItemSelectedListener(this);
			itemClick.setTitle("Options");
			itemClick.setInfo(position);
			if (isPlusAccount(acl)) {
				if (video.isClipSave() != null && video != null && video.isClipSave().equalsIgnoreCase(
							"1"))
					itemClick.getMenu().getItem(0).setIcon(R.drawable.save_off);
				else 
					itemClick.getMenu().getItem(0).setIcon(R.drawable.save_on);
				if (video.isFavourite() != null && video != null && video.isFavourite().equalsIgnoreCase("1"))
					itemClick.getMenu().getItem(1).setIcon(R.drawable.fav_off);
				else 
					itemClick.getMenu().getItem(1).setIcon(R.drawable.fav_on);
			} else {
				itemClick.getMenu().removeItem(R.id.saveVideo);
				if (video.isFavourite() != null && video != null && video.isFavourite().equalsIgnoreCase("1"))
					itemClick.getMenu().getItem(0).setIcon(R.drawable.fav_off);
				else 
					itemClick.getMenu().getItem(0).setIcon(R.drawable.fav_on);
			}
			itemClick.show();
		}
		return showMenu;
	}
	
	/**
	 * Plus-account check on the allowed duration: 7 gives false and 8 gives true.
	 */
	private boolean isPlusAccount(int acl) {
		return acl > 7;
	}

	/**
	 * -1 clears the selected cell; the redraw removes the highlight.
	 */
	public void clearSelected() {
		mNewSubArchiveAdapter.setSelectedItemPosition(-1);
		mNewSubArchiveAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * The Video itself is the menu info, so the facebook_share case can cast it directly.
	 */
	private void shareDialog(final Video video) {
		shareClick = new IconContextMenu(dashboard, R.menu.share_menu);
		shareClick.setOnIconContextItemSelectedListener(this);
		shareClick.setTitle("Share To...");
		shareClick.setInfo(video);
		shareClick.show();
	}
	
	/**
	 * Confirmation before deletion. OK shows the spinner and starts the delete task; Cancel only
	 * lets the dialog dismiss itself.
	 */
	private void deleteDialog(final Video video) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.hm_logo)
		.setMessage(R.string.save_clip_delete_msg_new)
		.setPositiveButton(R.string.OK,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					mProgressBar.setVisibility(View.VISIBLE);
					startDeleteVideoTask(video);
				}
		})
		.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					
				}
		}).create();
		dialog.show();
	}

}
