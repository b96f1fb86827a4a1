// Stand-in for yuku's IconContextMenu (not served): inflates a menu resource and shows its visible items (icon and title) as an AlertDialog list.
package yuku.iconcontextmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IconContextMenu {
	public interface IconContextItemSelectedListener {
		void onIconContextItemSelected(MenuItem item, Object info);
	}

	private final Context mContext;
	private final Menu mMenu;
	private CharSequence mTitle;
	private Object mInfo;
	private IconContextItemSelectedListener mListener;
	private AlertDialog mDialog;

	public IconContextMenu(Context context, int menuId) {
		mContext = context;
		mMenu = new PopupMenu(context, new View(context)).getMenu();
		new MenuInflater(context).inflate(menuId, mMenu);
	}

	public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
		mListener = listener;
	}

	public void setTitle(CharSequence title) {
		mTitle = title;
	}

	public void setInfo(Object info) {
		mInfo = info;
	}

	/** The live menu: changes made before show() are shown. */
	public Menu getMenu() {
		return mMenu;
	}

	public void show() {
		final List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < mMenu.size(); i++) {
			if (mMenu.getItem(i).isVisible()) {
				items.add(mMenu.getItem(i));
			}
		}
		mDialog = new AlertDialog.Builder(mContext)
				.setTitle(mTitle)
				.setAdapter(new ItemAdapter(items), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mListener != null) {
							mListener.onIconContextItemSelected(items.get(which), mInfo);
						}
					}
				})
				.create();
		mDialog.show();
	}

	/** Closes the dialog; safe when it is not showing. */
	public void cancel() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}

	private final class ItemAdapter extends BaseAdapter {
		private final List<MenuItem> mItems;

		ItemAdapter(List<MenuItem> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public MenuItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mItems.get(position).getItemId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
			int pad = dp(12);
			view.setPadding(pad, pad, pad, pad);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			view.setCompoundDrawablePadding(pad);
			MenuItem item = mItems.get(position);
			view.setText(item.getTitle());
			Drawable icon = item.getIcon();
			if (icon != null) {
				icon.setBounds(0, 0, dp(32), dp(32));
			}
			view.setCompoundDrawables(icon, null, null, null);
			return view;
		}

		private int dp(int value) {
			return Math.round(value * mContext.getResources().getDisplayMetrics().density);
		}
	}
}
