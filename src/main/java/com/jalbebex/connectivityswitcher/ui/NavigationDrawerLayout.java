/*
 * Drawer layout that lists navigation entries in a side panel and shows the chosen entry either as
 * a fragment swapped into a container view or as a newly started activity. setupDrawer must run
 * first, because it wires the list, its adapter, the click listener and the toolbar toggle that
 * every later call relies on. addItem and addSeparator append entries to two parallel lists, the
 * adapter's and mNavItems, so a clicked row position indexes both. A headset-connected flag, set
 * from outside, greys out device-only entries and blocks clicking or selecting them.
 */
package com.jalbebex.connectivityswitcher.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbebex.connectivityswitcher.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NavigationDrawerLayout extends DrawerLayout {
	public static final String TAG = NavigationDrawerLayout.class.getSimpleName();

	public enum ItemType {
		Item,
		Separator
	}

	/**
	 * One drawer entry: either a page with a title, a page title and a fragment or activity
	 * target, or a bare separator row.
	 */
	public static class Item {
		private ItemType mType;
		private int mId;
		private String mTitle;
		private String mPageTitle;
		private boolean mRequiresConnectedDevice;
		private Class<? extends Fragment> mFragment;
		private Class<? extends Activity> mActivity;

		public Item(int id, String title, String pageTitle, boolean requiresConnectedDevice, boolean showsFirmwareUpgradeBadge, Class<? extends Fragment> fragment) {
			this(id, title, pageTitle, requiresConnectedDevice, showsFirmwareUpgradeBadge, fragment, null);
		}

		/**
		 * A null activity means the fragment is shown inside the drawer's container. A non-null
		 * activity is started instead, and the fragment, if set, only adds the id extra.
		 */
		public Item(int id, String title, String pageTitle, boolean requiresConnectedDevice, boolean showsFirmwareUpgradeBadge, Class<? extends Fragment> fragment, Class<? extends Activity> activity) {
			mType = ItemType.Item;
			mId = id;
			mTitle = title;
			mPageTitle = pageTitle;
			mRequiresConnectedDevice = requiresConnectedDevice;
			mFragment = fragment;
			mActivity = activity;
		}

		/**
		 * Separator constructor: the id is -1, titles and targets stay null, and
		 * requiresConnectedDevice stays false.
		 */
		public Item(ItemType type) {
			mType = type;
			mId = -1;
		}

		public ItemType getType() {
			return mType;
		}

		public int getId() {
			return mId;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getPageTitle() {
			return mPageTitle;
		}

		public boolean requiresConnectedDevice() {
			return mRequiresConnectedDevice;
		}

		public Class<? extends Fragment> getFragment() {
			return mFragment;
		}

		public Class<? extends Activity> getActivity() {
			return mActivity;
		}
	}

	/**
	 * When set, item clicks are delayed through it. When null, they select immediately.
	 */
	private Handler mHandler = null;
	/**
	 * Gates device-only items: it is read by clicks, by selectItem and when drawing rows.
	 */
	private boolean mHeadsetConnected = false;
	private DrawerAdapter mAdapter;
	private View mDrawerView;
	private ActionBarDrawerToggle mDrawerToggle;
	private Toolbar mToolbar;
	private ListView mListView;
	private int mDrawerContainerResource;
	private Item mSelectedItem;
	/**
	 * Holds the same items in the same order as the adapter, since addItem appends to both. Click
	 * positions index this list.
	 */
	private ArrayList<Item> mNavItems;

	public NavigationDrawerLayout(Context context) {
		super(context);
	}

	public NavigationDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigationDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public ActionBarDrawerToggle getToggle() {
		return mDrawerToggle;
	}

	/**
	 * Must be called before any other method, as the adapter, list, toolbar and toggle are only
	 * created here. The adapter gets its own empty list, which addItem fills alongside mNavItems.
	 */
	public void setupDrawer(final View drawerView, Toolbar drawerToolbar, final int drawerContainerResource) {
		mNavItems = new ArrayList<Item>();
		mToolbar = drawerToolbar;
		mDrawerContainerResource = drawerContainerResource;
		mAdapter = new DrawerAdapter(getActivity(), new ArrayList<Item>());
		mDrawerView = drawerView;

		mListView = (ListView) mDrawerView.findViewById(R.id.navigation_drawer_list);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
				onItemClicked(position);
			}
		});

		// Forwarding 0 instead of the real offset keeps the toggle icon in its closed shape while
		// the drawer slides.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), this, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, 0);
			}
		};

		setDrawerListener(mDrawerToggle);

		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	/**
	 * Separators, and device-only items while no headset is connected, ignore clicks, and the
	 * drawer stays open. With a handler, selection waits 300 ms so the drawer can close first;
	 * without one it happens at once.
	 */
	private void onItemClicked(final int position) {
		Item item = mNavItems.get(position);
		if (item.getType() == ItemType.Separator || (item.requiresConnectedDevice() && !isHeadsetConnected())) {
			return;
		}

		closeDrawers();

		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					selectItem(mNavItems.get(position));
				}
			}, 300);
		} else {
			selectItem(mNavItems.get(position));
		}
	}

	public void syncState() {
		mDrawerToggle.syncState();
	}

	public void refresh() {
		syncState();

		// The adapter is re-notified and the list invalidated so rows repaint with the current
		// selection and headset state.
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		mListView.invalidateViews();
	}

	public void setHeadsetConnected(boolean connected) {
		mHeadsetConnected = connected;
		// Rows are redrawn so device-only entries switch between dimmed and normal text.
		mAdapter.notifyDataSetChanged();
	}

	private boolean isHeadsetConnected() { return mHeadsetConnected; }

	public void addItem(Item item) {
		mAdapter.add(item);
		mNavItems.add(item);
	}

	public void addSeparator() {
		Item item = new Item(ItemType.Separator);
		addItem(item);
	}

	/**
	 * Casts the layout's context, so the layout must be inflated with a FragmentActivity.
	 * setupDrawer further requires an AppCompatActivity.
	 */
	private FragmentActivity getActivity() {
		return (FragmentActivity)getContext();
	}

	private class DrawerAdapter extends ArrayAdapter<Item> {
		public DrawerAdapter(Context context, List<Item> objects) {
			super(context, R.layout.drawer_nav_item, objects);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Item item = getItem(position);
			View v;
			LayoutInflater li = LayoutInflater.from(getContext());

			if (item.getType() == ItemType.Separator) {
				v = li.inflate(R.layout.drawer_nav_separator, null);
			} else {
				v = li.inflate(R.layout.drawer_nav_item, null);
				TextView txtTitle = (TextView) v.findViewById(R.id.text);
				txtTitle.setText(item.getTitle());

				// The selected item gets the regular text colour. The dimming below runs
				// afterwards, so it wins when the selected item needs a device that is not
				// connected.
				if (getSelectedItemId() == item.getId()) {
					txtTitle.setTextColor(getResources().getColor(R.color.text));
				}

				if (item.requiresConnectedDevice() && !isHeadsetConnected()) {
					txtTitle.setTextColor(getResources().getColor(R.color.text_lightest));
					txtTitle.setBackgroundResource(android.R.color.transparent);
				}
			}

			return v;
		}
	}

	public boolean isDrawerOpen() {
		return isDrawerOpen(mDrawerView);
	}

	public int getSelectedItemId() {
		return mSelectedItem == null ? -1 : mSelectedItem.getId();
	}

	/**
	 * Re-selecting the current id does nothing, so its page is not rebuilt. Otherwise the first
	 * item with that id is chosen, and an unknown id is only logged. With item 1 selected,
	 * selectItem(1) returns at once and selectItem(2) opens item 2.
	 */
	public void selectItem(int id) {
		if (mSelectedItem == null || mSelectedItem.getId() != id) {
			for (Item item : mNavItems) {
				if (item.getId() == id) {
					selectItem(item);
					return;
				}
			}

			Log.e(TAG, "Could not find an item with ID " + id);
		}
	}

	private void selectItem(Item item) {
		// Device-only items are refused silently while no headset is connected, and the previous
		// selection stays.
		if (item.requiresConnectedDevice() && !isHeadsetConnected()) {
			return;
		}

		mSelectedItem = item;
		mListView.setItemChecked(mAdapter.getPosition(item), true);

		if (item.getActivity() != null) {
			Intent intent = new Intent(getContext(), item.getActivity());
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Activity items that also name a fragment pass their own id as an extra.
			if (item.getFragment() != null) intent.putExtra(" fragment", item.getId());
			getActivity().startActivity(intent);
		} else {
			mToolbar.setTitle(item.getPageTitle());
			getActivity().setTitle(item.getPageTitle());

			// Any exception while creating the fragment or committing the replacement is logged.
			// The method then returns without closing the drawer, although mSelectedItem has
			// already changed.
			try {
				Fragment fragment = item.getFragment().newInstance();
				FragmentManager fragmentManager = getActivity().getFragmentManager();
				fragmentManager.beginTransaction().replace(mDrawerContainerResource, fragment).commit();
			} catch (Exception e) {
				Log.e(TAG, "Failed to instantiate fragment.", e);
				return;
			}
		}

		closeDrawer(Gravity.START);
	}
}
