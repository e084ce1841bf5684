package ru.fensazo.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.SelfVisibilityChecker;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.view.ArticlesAndIssuesLayout;
import ru.fensazo.android.view.BookmarksLayout;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.DownloadedListLayout;

public final class MyShelfFragment extends BaseFragment {

	/**
	 * It is int value of "History" ordinal position in array of pages of My Shelf.
	 */
	public static final int HISTORY_TAB = 0;
	/**
	 * It is int value of "Favorites" ordinal position in array of pages of My Shelf.
	 */
	public static final int FAVORITE_TAB = 1;
	/**
	 * It is int value of "Bookmarks" ordinal position in array of pages of My Shelf.
	 */
	public static final int BOOKMARKS_TAB = 2;
	/**
	 * It is int value of "Downloads" ordinal position in array of pages of My Shelf.
	 */
	public static final int DOWNLOADS_TAB = 3;
	/**
	 * It contains counter of tab, which described by the current positions of {@link TabsAdapter}.
	 */
	public static int selectedTab = 0;
	private final LoadHandler loadHandler;
	/**
	 * It is called by a page layout when it finished loading, to check the visibility of that page.
	 */
	private LoadingInterface loadingCallback;
	@BindView(R.id.content_frame_layout)
	FrameLayout contentLayout;
	@BindView(R.id.tabs_recycler_view)
	RecyclerView tabsRecyclerView;
	@BindView(R.id.content_view_pager)
	ViewPager contentViewPager;
	@BindView(R.id.toolbar)
	Toolbar toolbar;
	TabsAdapter tabsAdapter;
	ShelfContentPagerAdapter pagerAdapter;
	/**
	 * It represent History page content in Tab Layout of current Fragment.
	 */
	ArticlesAndIssuesLayout historyLayout;
	/**
	 * It represent Favorites page content in Tab Layout of current Fragment.
	 */
	ArticlesAndIssuesLayout favoritesLayout;
	/**
	 * It represent Bookmarks page content in Tab Layout of current Fragment.
	 */
	BookmarksLayout bookmarksLayout;
	/**
	 * It represent Downloads page content in Tab Layout of current Fragment.
	 */
	DownloadedListLayout downloadedLayout;
	boolean inGridMode;
	/**
	 * It is elements of downloaded issues grid/list in My Shelf toolbar.
	 */
	MenuItem gridModeItem;
	/**
	 * It shows deletion confirmation dialog, of downloaded issues.
	 */
	AlertDialog deleteDialog;
	/**
	 * It is the action bar of the host activity. It shows the drawer opener.
	 */
	ActionBar actionBar;
	/**
	 * It is listener for reactions to downloads list scrolling.
	 */
	ToolbarScrollListener toolbarScrollListener;

	{
		// The method reference evaluates getAnalyticsStrategy() once, when the fragment is
		// constructed. The 4 equals the number of pages, and each page calls loadingStarted when
		// it is instantiated.
		loadHandler = new LoadHandler(this, 4, getAnalyticsStrategy()::shelfLoaded);
		// This callback casts the finished view, so every page layout given it must implement
		// SelfVisibilityChecker.
		loadingCallback = MyShelfFragment::checkViewVisibility;
	}

	private String[] messages;

	public MyShelfFragment() {
	}

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_shelf;
	}

	@Override
	public void internetRefresh() {
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getBaseActivity().setSupportActionBar(toolbar);
		actionBar = getBaseActivity().getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable indicator = getResources().getDrawable(R.drawable.ic_burger);
		indicator.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
		actionBar.setHomeAsUpIndicator(indicator);

		getBaseActivity().setToolbarTitle(R.string.my_shelf);

		String[] tabs = getResources().getStringArray(R.array.my_shelf_tabs);
		// The order must match the tab constants and layoutIds, because onPageSelected indexes
		// this array by page position.
		String[] analyticsHits = {"SeenRecently", "Favorites", "Bookmarks", "Downloads"};
		messages = getResources().getStringArray(R.array.my_shelf_messages);

		pagerAdapter = new ShelfContentPagerAdapter(getContext());
		tabsAdapter = new TabsAdapter();
		tabsAdapter.setTabs(tabs);

		contentViewPager.setAdapter(pagerAdapter);
		contentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// The guard stops a repeat analytics hit and a feedback loop: selectTab sets
				// selectedTab before setCurrentItem fires this callback again.
				if (MyShelfFragment.selectedTab != position) {
					MyShelfFragment.selectedTab = position;
					tabsRecyclerView.scrollToPosition(MyShelfFragment.selectedTab);
					// Posting lets the RecyclerView lay out after scrollToPosition, so the holder
					// lookup can find the tab. If it still cannot, onTabClicked gets null and
					// ignores it.
					tabsRecyclerView.postDelayed(this::refreshTabHolder, 0);
					FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_myshelfscreen, analyticsHits[position]);
				}
			}

			final void refreshTabHolder() {
				tabsAdapter.onTabClicked((TabHolder) tabsRecyclerView.findViewHolderForAdapterPosition(MyShelfFragment.selectedTab));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		tabsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		tabsRecyclerView.setAdapter(tabsAdapter);

		toolbarScrollListener = new ToolbarScrollListener((View) tabsRecyclerView.getParent());
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Connectivity.isConnected()) {
			update(true);
		}

		tabsRecyclerView.scrollToPosition(MyShelfFragment.selectedTab);
		// This has the same deferred lookup as in onPageSelected. It restores the highlight from
		// the static selectedTab after the fragment is recreated.
		tabsRecyclerView.postDelayed(this::updateTabHighlight, 0);
	}

	final void updateTabHighlight() {
		tabsAdapter.onTabClicked((TabHolder) tabsRecyclerView.findViewHolderForAdapterPosition(MyShelfFragment.selectedTab));
	}

	/**
	 * This method update sub-layouts which correspond to pages in My shelf layout.
	 *
	 * @param forceUpdate parameter to indicate whether we should force update all pages in My shelf layout
	 *                    or keep some ones unmodified.
	 */
	public void update(boolean forceUpdate) {
		// Pages whose layout is null (not instantiated) are skipped. A non-forced update leaves
		// the currently selected page untouched.
		loadHandler.loadingStarted();
		//update all pages in case of forced update
		//otherwise update only the pages which are not selected
		if ((forceUpdate || MyShelfFragment.selectedTab != HISTORY_TAB) && historyLayout != null) {
			historyLayout.clear();
			historyLayout.loadAsHistory(loadHandler);
		}

		if ((forceUpdate || MyShelfFragment.selectedTab != FAVORITE_TAB) && favoritesLayout != null) {
			favoritesLayout.clear();
			favoritesLayout.loadAsFavorites(loadHandler);
		}

		if ((forceUpdate || MyShelfFragment.selectedTab != BOOKMARKS_TAB) && bookmarksLayout != null) {
			bookmarksLayout.update();

		}
	}

	/**
	 * This method set selected tab number to a specific number.
	 *
	 * @param tab int value of current tab number
	 */
	public void setSelectedTab(int tab) {
		MyShelfFragment.selectedTab = tab;
	}

	/**
	 * It is method, which provide switching actions between tabs.
	 *
	 * @param targetTab specific tab index to switch on.
	 */
	private void selectTab(int targetTab) {

		// The index wraps into 0..3, for example 5 becomes 1. A negative index stays negative.
		targetTab %= 4;

		MyShelfFragment.selectedTab = targetTab;

		// The pager is moved only on a real change, which keeps onPageSelected from firing for the
		// same page.
		if (MyShelfFragment.selectedTab != contentViewPager.getCurrentItem()) {
			contentViewPager.setCurrentItem(MyShelfFragment.selectedTab, true);
		}

		if (gridModeItem != null) {
			gridModeItem.setVisible(MyShelfFragment.selectedTab == DOWNLOADS_TAB);
		}

		// toolbarScrollListener is created in onViewCreated, so this needs the view to exist.
		toolbarScrollListener.resetScroll();
	}

	/**
	 * Toolbar inflater.
	 *
	 * @param menu    menu to fill.
	 * @param inflater object that inflates the XML file corresponding to a Java Object.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_shelf, menu);

		gridModeItem = menu.findItem(R.id.grid_mode);
		// Visibility is set here as well as in selectTab, because the menu may be created after a
		// tab was already chosen.
		gridModeItem.setVisible(MyShelfFragment.selectedTab == DOWNLOADS_TAB);

		// tint all option icons
		for (int i = 0; i < menu.size(); i++) {
			Drawable drawable = menu.getItem(i).getIcon();
			if (drawable != null) {
				// mutate() keeps the tint from spreading to other users of the same drawable
				// resource.
				drawable.mutate();
				drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handle clicks on menu items.
	 *
	 * @param item current item.
	 * @return boolean result.
	 */
	@SuppressWarnings("WeakerAccess")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// if search performed
		if (FensazoSearchDialog.onOptionsItemSelected(this, item)) {
			return true;
		}

		switch (item.getItemId()) {
			case android.R.id.home:
				((MainActivity) getActivity()).toggleDrawer();
				break;
			case R.id.grid_mode:
				downloadedLayout.switchMode();
				// The mode is read back from the layout so that a re-instantiated Downloads page
				// can restore it in setupDownloadsTab.
				inGridMode = downloadedLayout.isInGridMode();
				item.setIcon(inGridMode ? R.drawable.ic_grid_on : R.drawable.ic_grid);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This method shows dialog view to confirm action to delete downloaded issue from device.
	 *
	 * @param issue {@link IssueObject} value to delete from device.
	 */
	private void showDeleteConfirmation(final IssueObject issue) {
		// A second request while a dialog is showing is ignored, so dialogs never stack.
		if (deleteDialog == null || !deleteDialog.isShowing()) {
			AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(getActivity());
			// set title and buttons
			deleteDialogBuilder.setMessage(getString(R.string.deletion_alert_message))
					.setIcon(R.mipmap.ic_launcher)
					.setPositiveButton(getString(R.string.delete), (dialog, id) -> deleteIssue(issue, dialog, id))
					.setNegativeButton(getString(R.string.cancel), MyShelfFragment::cancelDialog);

			deleteDialog = deleteDialogBuilder.create();
			deleteDialog.show();
		}
	}

	/**
	 * This method confirms dialog with issue deletion.
	 */
	private void deleteIssue(final IssueObject issue, DialogInterface dialog, int id) {
		// The files are deleted first, then the row is removed and the dialog closed, and the
		// analytics event is sent last.
		DownloadManager.deleteIssue(issue.id);
		downloadedLayout.removeIssue(issue);
		dialog.cancel();
		getAnalyticsStrategy().issueRemove(issue.id);
	}

	/**
	 * This method cancels dialog with issue deletion.
	 */
	static void cancelDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	/**
	 * This method is called when a page finished loading and initiates its visibility check.
	 *
	 * @param view the page layout which finished loading.
	 */
	private static void checkViewVisibility(View view) {
		((SelfVisibilityChecker) view).checkVisibility();
	}

	/**
	 * This method initiates update of History tab view.
	 */
	private void setupHistoryTab() {
		// This is only called from instantiateItem, right after historyLayout is assigned.
		loadHandler.loadingStarted();
		historyLayout.setLoadCallback(loadingCallback);
		historyLayout.clear();
		historyLayout.loadAsHistory(loadHandler);
		historyLayout.checkVisibility();
	}

	/**
	 * This method initiates update of Favorites tab view.
	 */
	private void setupFavoritesTab() {
		loadHandler.loadingStarted();
		if (favoritesLayout != null) {
			favoritesLayout.setLoadCallback(loadingCallback);
			favoritesLayout.clear();
			favoritesLayout.loadAsFavorites(loadHandler);
			favoritesLayout.checkVisibility();
		}
	}

	/**
	 * This method initiates Bookmarks tab view.
	 */
	private void setupBookmarksTab() {
		loadHandler.loadingStarted();
		if (bookmarksLayout != null) {
			bookmarksLayout.setHostFragment(this);
			bookmarksLayout.setLoadCallback(loadingCallback);
			bookmarksLayout.update();
			// The visibility check runs 100 ms after update() rather than immediately.
			bookmarksLayout.postDelayed(this::checkBookmarksVisibility, 100);
		}
	}

	/**
	 * Checks visibility of the Bookmarks page; posted with a delay.
	 */
	final void checkBookmarksVisibility() {
		bookmarksLayout.checkVisibility();
	}

	/**
	 * This method chooses will be list mode or grid mode for issues in downloads tab.
	 */
	private void setupDownloadsTab() {
		loadHandler.loadingStarted();
		if (downloadedLayout != null) {
			// A freshly inflated layout is switched once to match the remembered grid mode.
			if (inGridMode) {
				downloadedLayout.switchMode();
			}
			downloadedLayout.addCustomScrollListener(toolbarScrollListener);
			downloadedLayout.setItemDeletionListener(this::showDeleteConfirmation);
		}

		if (downloadedLayout != null) {
			downloadedLayout.checkVisibility();
		}

	}

	class ShelfContentPagerAdapter extends PagerAdapter {
		Context context;
		LayoutInflater inflater;
		/**
		 * The order must match the tab constants, which instantiateItem and destroyItem switch on.
		 */
		List<Integer> layoutIds = new ArrayList<>(
				Arrays.asList(
						R.layout.shelf_history_layout,
						R.layout.shelf_favourites_layout,
						R.layout.shelf_bookmark_layout,
						R.layout.shelf_downloaded_layout
				)
		);
		List<ViewGroup> pageViews;

		public ShelfContentPagerAdapter(Context context) {
			this.context = context;
			pageViews = new ArrayList<>(layoutIds.size());
			for (int i = 0; i < layoutIds.size(); i++) {
				pageViews.add(null);
			}
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return layoutIds.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Because of POSITION_NONE, notifyDataSetChanged (used by internetRefresh) destroys
			// and re-creates every page. That reloads its content and re-picks the connection
			// message.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = inflater.inflate(layoutIds.get(position), container, false);

			CustomTextView messageView = ButterKnife.findById(view, R.id.my_shelf_message);
			// The message is chosen when the page is created. It changes only when the page is
			// re-instantiated.
			messageView.setText(
					Connectivity.isConnected() ?
							messages[position] :
							getResources().getString(R.string.no_connection)
			);

			switch (position) {
				case HISTORY_TAB:
					historyLayout = ButterKnife.findById(view, R.id.page_layout);
					setupHistoryTab();
					break;
				case FAVORITE_TAB:
					favoritesLayout = ButterKnife.findById(view, R.id.page_layout);
					setupFavoritesTab();
					break;
				case BOOKMARKS_TAB:
					bookmarksLayout = ButterKnife.findById(view, R.id.page_layout);
					setupBookmarksTab();
					break;
				case DOWNLOADS_TAB:
					downloadedLayout = ButterKnife.findById(view, R.id.page_layout);
					setupDownloadsTab();
					break;
			}

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			// References are cleared so that update() and the setup methods skip pages the pager
			// has dropped.
			switch (position) {
				case (HISTORY_TAB):
					historyLayout = null;
					break;
				case (BOOKMARKS_TAB):
					bookmarksLayout = null;
					break;
				case (DOWNLOADS_TAB):
					downloadedLayout = null;
					break;
				case (FAVORITE_TAB):
					favoritesLayout = null;
					break;
			}
			container.removeView(view);
		}
	}

	class TabsAdapter extends ClickableRecyclerAdapter {
		List<TabItem> tabItems;

		private TabsAdapter() {
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			bindTabHolder((TabHolder) vh, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createTabHolder(parent, viewType);
		}

		@Override
		public void onItemClick(RecyclerView.ViewHolder viewHolder) {
			onTabClicked((TabHolder) viewHolder);
		}

		@Override
		public boolean onLongItemClick(RecyclerView.ViewHolder viewHolder) {
			return onTabLongClicked((TabHolder) viewHolder);
		}

		TabHolder createTabHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_header_category, parent, false);
			return new TabHolder(v);
		}

		void bindTabHolder(TabHolder holder, int position) {
			// The position wraps modulo 4, so positions beyond the list reuse the first four
			// items.
			int index = position % 4;
			holder.bind(tabItems.get(index), this);
		}

		void setTabs(String[] tabs) {
			tabItems = new ArrayList<>();
			for (String tab : tabs) {
				tabItems.add(new TabItem(tab));
			}
			// The first tab starts highlighted. An empty tabs array makes this call throw.
			tabItems.get(0).selected = true;
		}

		@Override
		public int getItemCount() {
			return tabItems.size();
		}

		void onTabClicked(TabHolder holder) {
			if (holder != null) {
				if (!holder.item.selected) {
					// Tabs that are already selected are not re-selected, which avoids a redundant
					// pager move.
					selectTab(holder.getAdapterPosition());
				}

				// All items are cleared and rebound before the clicked holder is marked, so only
				// one tab stays highlighted.
				for (int i = 0; i < tabItems.size(); i++) {
					tabItems.get(i).selected = false;
					notifyItemChanged(i);
				}

				// indexOf compares by identity, since TabItem does not override equals. It returns
				// -1 if the holder still carries an item from a replaced list.
				int index = tabItems.indexOf(holder.item);
				if (index != -1) {
					holder.setSelected();
					// This centers the tab. With a width of 1000 and a tab at left 700 that is 200
					// wide, the center is at 800, so the list scrolls by 300.
					int listCenter = tabsRecyclerView.getWidth() / 2;
					int tabCenter = holder.itemView.getLeft() + holder.itemView.getWidth() / 2;
					tabsRecyclerView.smoothScrollBy(tabCenter - listCenter, 0);
				}
			}
		}

		boolean onTabLongClicked(TabHolder holder) {
			onTabClicked(holder);
			// The long click behaves like a click but returns false.
			return false;
		}
	}

	class TabHolder extends RecyclerView.ViewHolder {
		TabItem item;
		CustomTextView titleView;
		/**
		 * This is assigned in bind. Clicks are routed through the adapter from the last bind.
		 */
		ClickableRecyclerAdapter<TabHolder> tabsAdapter;

		public TabHolder(View itemView) {
			super(itemView);
			titleView = (CustomTextView) itemView.findViewById(R.id.category_text_view);
			itemView.setOnClickListener(this::handleClick);
		}

		private void handleClick(View v) {
			tabsAdapter.onItemClick(this);
		}

		public void bind(TabItem item, ClickableRecyclerAdapter<TabHolder> tabsAdapter) {
			this.item = item;
			this.tabsAdapter = tabsAdapter;
			titleView.setText(item.title);
			if (item.selected) {
				setSelected();
			} else {
				setUnselected();
			}
		}

		public void setUnselected() {
			item.selected = false;
			// getActivity() requires the fragment to be attached while holders are bound.
			titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.transparent_white_text));
		}

		public void setSelected() {
			item.selected = true;
			titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_text));
		}
	}

	class TabItem {
		boolean selected = false;
		String title;

		public TabItem(String title) {
			this.title = title;
		}
	}

	public interface LoadingInterface {
		void finishedLoading(View item);
	}
}
