/*
 * Shows the tablet list of archive days, loaded by a background task from the web service into a
 * list that the adapter shares. Pull-to-refresh reloads it. Tapping a day with recordings hands it
 * to the sub-archive pane and dims this list; archive_flag then tracks how deep navigation has
 * gone, and onBackPressed unwinds it one level per press. displayArchive decides whether a
 * finished load may reveal the list. Every new load cancels the previous task first, and onPause
 * and onDestroy cancel a running one.
 */
package com.garlarex.hm.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.WebServiceHelper;
import com.garlarex.hm.utils.json.Archive;
import com.garlarex.hm.widget.ArchiveListAdapterTablet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("SimpleDateFormat")
public class ArchiveListFragmentTablet extends HMFragment implements
		View.OnKeyListener, AdapterView.OnItemClickListener, HMDashBoardTablet.BackPressListener {

	/**
	 * Backing list handed to the adapter in onCreateView; it is only ever changed in place, so the
	 * adapter keeps seeing the same object.
	 */
	private ArrayList<Archive> mArchiveVideoList = new ArrayList<Archive>();
	private ArchiveListExtractorTask mArchiveListExtractorTask = null;
	private ArchiveListAdapterTablet mArchiveAdapter = null;
	private ProgressBar mProgressBar = null;
	private RelativeLayout mListRoot = null;
	private FrameLayout mFragmentLayout = null;
	/**
	 * True while the day list should be visible; it is false while a day is open in the
	 * sub-archive pane, so a load finishing then does not bring the list back.
	 */
	private boolean displayArchive = false;
	private Typeface ubuntu_m;
	/**
	 * Taken from the activity in onCreate, so the activity must already hold it when this fragment
	 * is created.
	 */
	private SubArchiveListFragmentTablet subArchive;
	/**
	 * The row last opened; a second tap on the same row is ignored until onBackPressed clears it.
	 */
	View selectedItem = null;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView archiveList;
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mArchiveListExtractorTask != null
				&& mArchiveListExtractorTask.getStatus() == AsyncTask.Status.RUNNING) {
			mArchiveListExtractorTask.cancel(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mArchiveListExtractorTask != null
				&& mArchiveListExtractorTask.getStatus() == AsyncTask.Status.RUNNING) {
			mArchiveListExtractorTask.cancel(true);
			// Ends the pull-to-refresh indicator here because the cancelled task will not run
			// onPostExecute to end it.
			mPullToRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires dashboard to be attached; the typeface is reused for the refresh header text in
		// onCreateView.
		ubuntu_m = Typeface.createFromAsset(dashboard.getAssets(),
				"ubuntu_m.ttf");
		subArchive = ((HMDashBoardTablet) dashboard).getSubArchive();
		
	}

	/**
	 * Reveals the progress bar's replacement, the list root, the refresh view and the inner list
	 * only when displayArchive is set.
	 */
	private void showRefreshabaleList() {
		
		if (displayArchive) {
			if (mProgressBar != null)
				mProgressBar.setVisibility(View.GONE);
			mListRoot.setVisibility(View.VISIBLE);
			mPullToRefreshListView.setVisibility(View.VISIBLE);
			archiveList.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Posts the day, the user id and a key with the account credentials and returns the raw
	 * response text.
	 */
	public String getSubArchiveList(String date) {
		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair("archiveDay", date));
		param.add(new BasicNameValuePair("userId", userID));
		param.add(new BasicNameValuePair("magicKey", "MAGIC_KEY_PLACEHOLDER"));
		String res=WebServiceHelper
				.doPostForResultString(
						"https://monitor.example/mobileApp/archiveList.php",
						null, null, dashboard, param, username, password);
		return res;
	}

	/**
	 * Posts only the user id and returns the raw response text without parsing it.
	 */
	public String getArchiveList() {
		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair("userId", userID));
		String res = WebServiceHelper
				.doPostForResultString(
						"https://monitor.example/mobileApp/videoArchive.php",
						null, null, dashboard, param, username, password);
		return res;
	}

	/**
	 * Maps a web-service result code to an alert: fatal, server timeout and no-internet each get
	 * their own message.
	 */
	private void handleResult(int result) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(dashboard);

		switch (result) {
		case HMWebServiceHelper._ERROR_FATAL:
			alertDialog.setTitle(getString(R.string.error_message_header));
			alertDialog.setMessage(getString(R.string.error_json));
			alertDialog.setPositiveButton(getString(R.string.OK), null);
			alertDialog.create().show();
			break;
		case HMWebServiceHelper._ERROR_SERVER_NON_RESPONSIVE:
			alertDialog.setTitle(getString(R.string.http_timeout_alert_title));
			alertDialog.setMessage(getString(R.string.error_get_archives));
			alertDialog.setPositiveButton(getString(R.string.OK), null);
			alertDialog.create().show();
			break;
		case HMWebServiceHelper._ERROR_NO_INTERNET:

			alertDialog.setTitle(getString(R.string.alert_heading));
			alertDialog.setMessage(getString(R.string.error_internet_na));
			alertDialog.setPositiveButton(getString(R.string.OK), null);
			alertDialog.create().show();
			break;
		// Any other code, including success, shows no dialog.
		default:
			break;
		}
	}

	@Override
	protected void startLoader() {
		// Set before loading so the result can reveal the list.
		displayArchive = true;
		if (mArchiveListExtractorTask != null) {
			mArchiveListExtractorTask.cancel(true);
		}
		mArchiveListExtractorTask = new ArchiveListExtractorTask();
		mArchiveListExtractorTask.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the match-parent LinearLayout parameters are set by hand
		// on the next line.
		mFragmentLayout = (FrameLayout) inflater.inflate(
				R.layout.archive_tab_list_tablet, null);
		mFragmentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		mProgressBar = (ProgressBar) mFragmentLayout
				.findViewById(R.id.archive_progressbar);
		mListRoot = (RelativeLayout) mFragmentLayout
				.findViewById(R.id.archive_list_root);

		mPullToRefreshListView=(PullToRefreshListView)mFragmentLayout.findViewById(R.id.refreshablelistview_archive);
		archiveList=mPullToRefreshListView.getRefreshableView();

		// Everything stays hidden until the first load completes and showRefreshabaleList runs.
		mListRoot.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.GONE);
		archiveList.setVisibility(View.GONE);

		mPullToRefreshListView.setOnItemClickListener(this);

		mArchiveAdapter = new ArchiveListAdapterTablet(getSherlockActivity(),
				R.layout.archive_tab_list_items_tablet, mArchiveVideoList);
		mPullToRefreshListView.setAdapter(mArchiveAdapter);
		
		
		((android.widget.TextView) mPullToRefreshListView.findViewById(R.id.pull_to_refresh_text)).setTextColor(
				getResources().getColor(R.color.dash_board_text_color));
		mPullToRefreshListView.getLoadingLayoutProxy().setTextTypeface(ubuntu_m);
		// A pull cancels any running load and starts a new one; onPostExecute ends the refresh
		// indicator.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (mArchiveListExtractorTask != null)
				{
					mArchiveListExtractorTask.cancel(true);
				}

				mArchiveListExtractorTask = new ArchiveListExtractorTask();
				mArchiveListExtractorTask.execute();
				
				
			}
		});

		// back button support

		mFragmentLayout.setOnKeyListener(this);
		((HMDashBoardTablet)getSherlockActivity()).setOnBackPressedListener(this);
	

		return mFragmentLayout;
	}

	/**
	 * Returning true consumes every key event sent to the fragment layout; back handling goes
	 * through onBackPressed instead.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return true;
	}

	private class ArchiveListExtractorTask extends
			AsyncTask<Void, Void, Integer> {
		List<Archive> archives = new ArrayList<Archive>();

		@Override
		protected Integer doInBackground(Void... params) {
			// Starts as the fatal code, so an exception thrown during the fetch still ends in the
			// fatal-error dialog.
			int result = HMWebServiceHelper._ERROR_FATAL;
			try {
				// Falls back to the stored id when none is set yet, and keeps it for later
				// requests.
				userID = (userID == null ? String.valueOf(AppPreferences
						.getUID()) : userID);
				
				Log.e("TAG", "UserId: "+userID);
				result = HMWebServiceHelper.getArchiveList(userID, dashboard, archives);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// after the archive list is received all the progress bars are
			// removed and the list is made visible
			showRefreshabaleList();
			handleResult(result);

			// Merges by Archive equality: an entry that is already present is updated in place
			// with copy, and a new one is appended. For example, stored [A, B] and fetched [B', C]
			// give [A, B updated, C].
			for(Archive a:archives)
			{
				if(!mArchiveVideoList.contains(a))
				{
					mArchiveVideoList
					.add(a);
				}
				else
				{
					Archive aStored=mArchiveVideoList.get(mArchiveVideoList.indexOf(a));
					aStored.copy(a);
				}
			}

			if (mArchiveAdapter != null)
				mArchiveAdapter.notifyDataSetChanged();
			// Always ends the refresh indicator, whether the load came from a pull, startLoader or
			// refresh.
			mPullToRefreshListView.onRefreshComplete();

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mGATracker.sendView("Archive Day");
		// Acts only on clicks from the inner list.
		if(parent.getId() == archiveList.getId()) {
			if (selectedItem != view) {
				// Click positions run one higher than list indices, so position 1 selects the
				// first archive.
				Archive mArchive =  mArchiveVideoList.get(position - 1);
				// Days with no recordings open nothing.
				if(mArchive.getCount() > 0) {		
					displayArchive = false;
					
					// Registered with the activity so that back navigation brings the day list
					// back into view.
					HMDashBoardTablet.OnBackNavigationListener backNav = new HMDashBoardTablet.OnBackNavigationListener() {
						@Override
						public void onBackNavigation() {
							
							mGATracker.sendView("Archive");
							displayArchive = true;
							mProgressBar.setVisibility(View.GONE);
							mListRoot.setVisibility(View.VISIBLE);
							mPullToRefreshListView.setVisibility(View.VISIBLE);
							archiveList.setVisibility(View.VISIBLE);
						
						}
					};
					((HMDashBoardTablet) getSherlockActivity())
				    .addOnBackNavigationListener(backNav);
					
					
					// Marks the row as selected, dims the list and points the adapter at that row
					// before the sub-archive pane loads the day and any playing video is stopped.
					selectedItem = view;
					mListRoot
							.setBackgroundResource(R.drawable.shadow_disabled);
					mArchiveAdapter.setShadowOn(true);
					mArchiveAdapter.setSelectedItemPosition(position - 1);
					mArchiveAdapter.notifyDataSetChanged();

					subArchive.loadArchiveList(mArchive, mArchiveAdapter,this);
					subArchive.clearSelected();
					dashboard.getVideoFragment().stopVideo();
					archive_flag = 1;
				}
			}
		}
	}

	@Override
	public void refresh() {
		if (mArchiveListExtractorTask != null)
			mArchiveListExtractorTask.cancel(true);

		mArchiveListExtractorTask = new ArchiveListExtractorTask();
		mArchiveListExtractorTask.execute();
	}

	/**
	 * Navigation depth: 0 means the day list is shown, 1 means a day is open in the sub-archive
	 * pane, and 2 is set through increaseArchiveFlag.
	 */
	private int archive_flag = 0;

	@Override
	public void onBackPressed() {
		// At depth 0, back only cancels a running load.
		if (archive_flag == 0) {
			if (mArchiveListExtractorTask != null) {
				mArchiveListExtractorTask.cancel(true);
			}
		} else if (archive_flag == 1) {
			// Going from 1 to 0 restores the list, shows the stream pane again, hides the
			// sub-archive pane and clears the selection, shadow and indicator.
			mGATracker.sendView("Archive");
			displayArchive = true;
			mProgressBar.setVisibility(View.GONE);
			mListRoot.setVisibility(View.VISIBLE);
			mPullToRefreshListView.setVisibility(View.VISIBLE);
			archiveList.setVisibility(View.VISIBLE);
			
			dashboard.findViewById(R.id.stream_view_tablet).setVisibility(
					View.VISIBLE);
			dashboard.findViewById(R.id.sub_view_archive_list).setVisibility(
					View.GONE);
			selectedItem = null;
			mArchiveAdapter.clearIndicatorView();
			mListRoot.setBackgroundColor(Color.rgb(244, 244, 244));
			mArchiveAdapter.setShadowOn(false);
			mArchiveAdapter.setSelectedItemPosition(-1);
			mArchiveAdapter.notifyDataSetChanged();
			archive_flag = 0;

		} else if (archive_flag == 2) {
			// Going from 2 to 1 only stops the video, so the open day stays shown.
			dashboard.getVideoFragment().stopVideo();
			archive_flag = 1;
		}
		
	}

	public void increaseArchiveFlag() {
		archive_flag = 2;
	}



	@Override
	public boolean getUpIsEnabled() {
		// Up navigation is offered whenever a day is open, at depth 1 or 2.
		return (archive_flag > 0);
	}
	
	
	/**
	 * Hides the pull-to-refresh text by making it transparent; PullToRefreshViewRestored undoes
	 * this with the dashboard text color.
	 */
	public void PullToRefreshViewReduced()
	{
		((android.widget.TextView) mPullToRefreshListView.findViewById(R.id.pull_to_refresh_text)).setTextColor(Color.TRANSPARENT);
	}
		
	public void PullToRefreshViewRestored()
	{
		((android.widget.TextView) mPullToRefreshListView.findViewById(R.id.pull_to_refresh_text)).setTextColor(
				getResources().getColor(R.color.dash_board_text_color));
	}
	
	/**
	 * Finds the index of the first day matching case-insensitively; if none matches, pos ends
	 * equal to the size. For [d1, d2] and d2, pos is 1.
	 */
	public void removeVideo(String day)
	{
		int pos=0;
		for(Archive a:mArchiveVideoList)
		{
			if(a.getSday().equalsIgnoreCase(day))
			{
				break;
			}
			pos++;
		}
		// The count is decreased locally only when a match was found, and a reload from the server
		// always follows.
		if(mArchiveAdapter!=null && pos<mArchiveVideoList.size())
		{
			mArchiveAdapter.decreaseCount(pos);
			mArchiveAdapter.notifyDataSetChanged();
		}
		refresh();
	}
}
