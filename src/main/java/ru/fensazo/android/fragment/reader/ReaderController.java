/*
 * Drives a magazine issue reader screen: it parses the issue from the fragment arguments and opens
 * a statistics session. It then downloads the full issue and builds three adapters: the page
 * pager, the thumbnail strip and the table of contents. Bookmarks are merged from preferences and
 * the server, and the reader opens either a requested article or the saved page. The pager runs in
 * page mode, with one item per page or spread, or in article mode, where an item index is a
 * position in articleStarts and points to the page or spread that starts an article. On landscape
 * tablets pages are paired into spreads, and pageToSpread and spreadToPage convert between the two
 * numberings. Page-view entries build up in pendingStatistics and go to the server from a handler
 * loop every 30 seconds and once more in onStop.
 */
package ru.fensazo.android.fragment.reader;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.download.FullIssue;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.StatisticIssueOpenResponse;
import ru.fensazo.android.api.object.StatisticIssueResponse;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

public final class ReaderController {
	/**
	 * Parsed in loadIssue; inside the download callback the parameter named issue shadows it,
	 * which is why that code writes ReaderController.this.issue.
	 */
	IssueObject issue;
	MagazineObject magazine;
	ReaderAdapter readerAdapter;
	@Nullable PreviewsAdapter previewsAdapter;
	TocAdapter tocAdapter;
	/**
	 * Page numbers (not spread indices) that are bookmarked; stays null until the download
	 * callback fills it, so readers check for null.
	 */
	Set<Integer> bookmarks;
	/**
	 * Cached toolbar states recomputed by updateIcons; isFavourite is only refreshed while in
	 * article mode and is otherwise left as it was.
	 */
	private boolean isBookmarked;
	private boolean isFavourite;
	private boolean articleMode;
	/**
	 * Set in onStart; its value when ReaderAdapter is built decides whether the pages array holds
	 * single pages or spreads, so every later page/spread conversion must agree with it.
	 */
	private boolean landTablet;
	/**
	 * Page number of the page shown, set by showPage; on a landscape tablet it is the left page of
	 * the spread, as produced by spreadToPage.
	 */
	int currentPage;
	/** The page number shown: in article mode the page the article starts on. */
	private int pageNumber;

	/**
	 * loadingStarted is called in loadIssue and loadingFinished once in each branch that completes
	 * the bookmark step after the download.
	 */
	final LoadHandler loadHandler = new LoadHandler(this, 1, getAnalytics()::readerIssueLoaded);
	final ReaderFragment fragment, readerFragment;
	/**
	 * Id of the article loadArticle is fetching, or -1; getItem shows the page image for this id
	 * instead of starting another article fragment download.
	 */
	private int pendingArticleId = -1;
	/**
	 * Entries recorded by logPageView and not yet sent; unsentStatistics holds the batch currently
	 * in flight so it can be sent again if that request fails.
	 */
	private List<String> pendingStatistics = new ArrayList<>();
	private List<String> unsentStatistics = new ArrayList<>();
	/**
	 * Zero means no page is being timed yet, so the first logPageView call only starts the clock.
	 */
	private long pageStartTime = 0;
	private long pageViewCount = 0;
	private String sessionId;
	private Handler handler = new Handler();
	/**
	 * Static, so it is shared by every reader instance; the updater sends even an empty batch once
	 * 300000 ms (five minutes) have passed since the last successful update.
	 */
	private static long lastStatisticTime = 0;

	/**
	 * Both fields refer to the same fragment instance.
	 */
	ReaderController(ReaderFragment fragment) {
		this.fragment = fragment;
		readerFragment = fragment;
	}

	void loadIssue() {
		// The issue arrives as a JSON string argument and Gson maps it onto IssueObject.
		issue = new Gson().fromJson(getFragmentArguments().getString("issue"), IssueObject.class);

		// Runs before any adapter exists, so hasArticle is false and only the bookmark and
		// favourite icons in their off state are shown.
		updateIcons();

		loadHandler.loadingStarted();
		showLoading();
		Debug.info("reader load content");

		// Opens a statistics session; on success the session id is kept and the statistics loop is
		// started 30 s later, with removeCallbacks first so that a second success does not start a
		// second loop.
		FensazoApi.getApi().statisticIssueOpen(issue.id,
				FensazoTokenObject.getCurToken(), "2", "com.example.reader.android",
				"1.8.6", 329)
				.enqueue(new ResponseCallback<StatisticIssueOpenResponse>() {
					@Override
					public void onSuccess(StatisticIssueOpenResponse response) {
						Debug.info("Reader session id: " + response.session);
						sessionId = response.session;
						handler.removeCallbacks(statisticsUpdater);
						handler.postDelayed(statisticsUpdater, 30000);
					}

					@Override
					public void onError(int code, String error) {
						Debug.error("Start reader session error: " + error);
					}
				});

		DownloadManager.enqueueIssueDownload(issue.id, readerFragment, new DownloadManager.Callback<FullIssue>() {
			// Runs once the full issue is available and builds the whole reader from it, in order:
			// TOC, pages, previews, bookmarks, then the starting position.
			@Override
			public void onSuccess(FullIssue issue) {
				magazine = issue.issue.magazine;
				// With an empty TOC setupToc receives null, and an empty adapter is put in its
				// place afterwards so that later lookups through tocAdapter have a list to search.
				if (issue.toc.items.size() != 0) {
					tocAdapter = new TocAdapter(issue.toc);
				}
				fragment.setupToc(tocAdapter);

				readerAdapter = new ReaderAdapter(readerFragment.getFragmentManager(), issue);
				fragment.setupPages(readerAdapter);

				// One preview per page image thumbnail, so a preview position equals a page
				// number.
				previewsAdapter = new PreviewsAdapter(readerFragment.previews, issue.issue.getThumbs());
				fragment.setupPreviews(previewsAdapter);

				if (tocAdapter == null) tocAdapter = new TocAdapter();

				hideLoading();

				// Bookmarks are kept in preferences under "bookmarks" plus the issue id; malformed
				// JSON is only logged, and the finally block guarantees a non-null set either way.
				try {
					/* Try read bookmarks from preferences */
					bookmarks = SharedPreferencesAPI.getObject("bookmarks" + ReaderController.this.issue.id, SetOfInts.intSetType);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} finally {
					if (bookmarks == null)
						bookmarks = new HashSet<>();
				}

				// When online and signed in, the server's bookmarked pages are merged into the
				// local set and saved back. Both the success and the error path refresh the icons
				// and previews and end the load measurement.
				if (Connectivity.isConnected()) {
					if (FensazoProfileObject.skipAuth) {
						updateIcons();
						previewsAdapter.notifyDataSetChanged();
						loadHandler.loadingFinished();
					} else {
						FensazoApi.getApi().getBookmarkedPages(ReaderController.this.issue.id, FensazoTokenObject.getInstance().getToken())
								.enqueue(new FragmentResponseCallback<Set<Integer>>(readerFragment) {
									@Override
									public void onSuccess(Set<Integer> issuePages) {
										bookmarks.addAll(issuePages);
										SharedPreferencesAPI.saveObject("bookmarks" + ReaderController.this.issue.id, bookmarks);
										updateIcons();
										previewsAdapter.notifyDataSetChanged();
										loadHandler.loadingFinished();
									}

									@Override
									public void onError(int code, String message) {
										updateIcons();
										previewsAdapter.notifyDataSetChanged();
										loadHandler.loadingFinished();
									}
								});
					}
					getAnalytics().readerOpenOnline(ReaderController.this.issue.id);
				} else {
					updateIcons();
					getAnalytics().readerOpenOffline(ReaderController.this.issue.id);
					loadHandler.loadingFinished();
				}

				// A requested article opens on the spread of its first page and then switches into
				// article mode. The argument is cleared afterwards so that recreating the fragment
				// goes to the saved page instead.
				Integer articleId = getIntegerArgument("articleId");
				if (articleId != null) {
					int page0 = tocAdapter.findArticle(articleId).pages[0];
					Log.e("page0", Integer.toString(page0));
					Log.e("articleId", Integer.toString(articleId));
					readerFragment.pager.setCurrentItem(pageToSpread(page0));
					Log.e("count", Integer.toString(readerFragment.pager.getAdapter().getCount()));
					toggleArticleMode();
					getFragmentArguments().putParcelable("articleId", null);
				} else {
					// The saved value is a page number; on a landscape tablet it is turned into a
					// spread index, for example saved page 5 gives spread 3.
					int newPage = pageToSpread(SharedPreferencesAPI.getInt("issue" + ReaderController.this.issue.id + "page", 0));
					// A reader recreated in article mode opens the article of the saved page.
					if (articleMode) newPage = readerAdapter.articleStarts.indexOf(readerAdapter.firstIndexOfArticle(newPage));
					readerFragment.pager.setCurrentItem(newPage);
					Log.e("wtf", Integer.toString(newPage));
					// Called directly so that currentPage, pageNumber, the page indicator and the
					// preview selection match the restored position.
					onPageSelected(newPage);
					// The visible range of the strip is read now, and the scroll is posted 500 ms
					// later.
					int previewPosition = currentPage;
					int firstVisibleItemPosition = ((LinearLayoutManager) readerFragment.previews.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
					int lastVisibleItemPosition = ((LinearLayoutManager) readerFragment.previews.getLayoutManager()).findLastCompletelyVisibleItemPosition();
					readerFragment.previews.postDelayed(() -> scrollPreviewsTo(previewPosition, lastVisibleItemPosition, firstVisibleItemPosition), 500);
				}
			}

			// Offsets the target by half the number of fully visible items so that the page lands
			// near the middle of the strip, for example items 0 to 6 visible and page 10 scrolls
			// to 13.
			final void scrollPreviewsTo(int newPage, int lastVisibleItemPosition, int firstVisibleItemPosition) {
				readerFragment.previews.scrollToPosition(newPage + (lastVisibleItemPosition - firstVisibleItemPosition) / 2);
			}

			@Override
			public void onError(Throwable error) {
				hideLoading();
				// A 403 wrapped in an ExecutionException closes the reader and sets the flag for
				// the subscription dialog; any other error goes through the generic failure
				// handler.
				if (error instanceof ExecutionException && "403".equals(error.getCause().getMessage())) {
					readerFragment.getActivity().finish();
					FensazoApp.showSubscriptionDialog = true;
				} else {
					FragmentResponseCallback.fail(new Exception(), readerFragment);
				}
			}
		});
	}

	public void onSaveInstanceState(Bundle bundle) {
		savePageState();
	}

	/**
	 * pageNumber is stored, which in article mode is the article's first page, so the reader
	 * reopens at the start of that article.
	 */
	private void savePageState() {
		if (issue != null) {
			SharedPreferencesAPI.saveInt("issue" + issue.id + "page", pageNumber);
		}
	}

	public void onStart() {
		landTablet = AndroidUtils.isLandTablet();
	}

	/**
	 * Stops the update loop and closes the timing of the current page, which adds its entry to
	 * pendingStatistics, then sends everything pending with the session close request.
	 */
	public void onStop() {
		savePageState();
		handler.removeCallbacks(statisticsUpdater);
		logPageView();
		if (sessionId != null) {
			FensazoApi.getApi().statisticIssueClose(sessionId, pendingStatistics, FensazoTokenObject.getCurToken())
					.enqueue(new ResponseCallback<StatisticIssueResponse>() {
						@Override
						public void onSuccess(StatisticIssueResponse response) {
							Debug.info("Update statistic close success");
							unsentStatistics.clear();
						}

						@Override
						public void onError(int code, String error) {
							Debug.error("Error on update close statistic");
						}
					});
		}
	}

	public boolean isInArticleMode() {
		return articleMode;
	}

	public void setInArticleMode(boolean articleMode) {
		this.articleMode = articleMode;
	}

	/**
	 * position is a pager index, which is an index into articleStarts in article mode. logPageView
	 * runs before pageNumber changes, so the entry it writes is for the page being left. Example
	 * in article mode: articleStarts [0,1,4] and position 2 give pageNumber = spreadToPage(4).
	 */
	public void onPageSelected(int position) {
		int page = spreadToPage(position);
		logPageView();
		pageNumber = spreadToPage(articleMode ? readerAdapter.articleStarts.get(position) : position);
		Debug.info("Reader go to page: " + page);
		showPage(page);
	}

	/**
	 * Entries have the form r<count>,<page>,<seconds>,<articleId>,<1 if article mode else 0>, or
	 * r<count>,<page>,<seconds>,,0 for a page without an article. Once the adapter exists, each
	 * call also bumps the counter and restarts the clock.
	 */
	private void logPageView() {
		if (readerAdapter != null) {
			if (pageStartTime > 0) {
				long pageEndTime = System.currentTimeMillis();

				// pageNumber is a page number, so it is converted back to the array index that
				// getPage expects.
				ReaderAdapter.Page page = readerAdapter.getPage(pageToSpread(pageNumber));

				if (page != null) {
					StringBuilder statistic = new StringBuilder();
					statistic.append("r").append(pageViewCount).append(",").append(pageNumber).append(",");
					statistic.append((pageEndTime - pageStartTime) / 1000f).append(",");
					if (page.articleId > 0) {
						readerAdapter.getPage(currentPage);
						statistic.append(page.articleId).append(",").append(isInArticleMode() ? 1 : 0);
					} else {
						statistic.append(",").append(0);
					}
					pendingStatistics.add(statistic.toString());
					// Adds a second entry for the right-hand page of a spread when in page mode on
					// a landscape tablet. It is skipped on the cover at index 0 and when the next
					// index is out of range.
					if (!articleMode && landTablet && currentPage != 0 && currentPage < readerAdapter.getCount() - 1
							&& readerAdapter.getPage(currentPage + 1) != null) {
						statistic = new StringBuilder();
						statistic.append("r").append(pageViewCount).append(",").append(currentPage + 1).append(",");
						statistic.append((float) ((pageEndTime - pageStartTime) / 1000)).append(",");
						if (page.articleId > 0) {
							readerAdapter.getPage(currentPage);
							statistic.append(page.articleId).append(",").append(isInArticleMode() ? 1 : 0);
						} else {
							statistic.append(",").append(0);
						}
						pendingStatistics.add(statistic.toString());
					}
				}
			}
			pageViewCount += 1;
			pageStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Gson needs the full generic type Set<Integer> to read the stored set, and the TypeToken
	 * subclass captures it despite erasure.
	 */
	static class SetOfInts extends TypeToken<Set<Integer>> {
		final static Type intSetType = new SetOfInts().getType();
	}

	/**
	 * The indicator counts page images, not spreads, for example position 4 of a 40-page issue
	 * shows "5 / 40".
	 */
	private void showPage(int position) {
		currentPage = position;
		updateIcons();
		readerFragment.indicator.setText(String.format(Locale.getDefault(), "%d / %d", position + 1, readerAdapter.pageCount));
		if (previewsAdapter != null) previewsAdapter.selectPreview(position);
	}

	/**
	 * The steps that read adapters may throw before the issue is loaded. Exceptions are only
	 * logged so that the toolbar still updates. On a landscape tablet a spread counts as
	 * bookmarked if either of its pages is; the cover spread has page 0 only.
	 */
	protected void updateIcons() {
		boolean hasArticle = hasArticle();

		try {
			if (articleMode && hasArticle) {
				// In article mode the bookmark belongs to the first page of the current article,
				// so the article's start spread is converted back to a page number.
				isBookmarked = bookmarks != null && bookmarks.contains(spreadToPage(readerAdapter.articleStarts.get(pageToSpread(currentPage))));
			} else {
				isBookmarked = bookmarks != null && bookmarks.contains(currentPage);
				if (landTablet && currentPage != 0) {
					isBookmarked |= bookmarks != null && bookmarks.contains(currentPage + 1);
				}
			}
			if (articleMode && hasArticle) {
				// Favourite state comes from the in_favorite flag of the matching TOC article.
				int articleId = readerAdapter.pages[readerAdapter.articleStarts.get(pageToSpread(currentPage))].articleId;

				isFavourite = isArticleFavourite(articleId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Icons only show their on state while connected.
		readerFragment.bookmark.setIcon(isBookmarked && Connectivity.isConnected() ? R.drawable.bookmark_on : R.drawable.bookmark);
		readerFragment.articleMode.setVisibility(readerFragment.toolbarsVisible &&
				(articleMode || hasArticle) ? View.VISIBLE : View.GONE);
		readerFragment.articleMode.setSelected(articleMode);
		Drawable icon = readerFragment.articleMode.getDrawable();
		// mutate gives this drawable its own state, so the colour filter does not tint other views
		// that share the same drawable resource.
		icon.mutate();
		icon.setColorFilter(readerFragment.getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);

		readerFragment.favourite.setVisible(articleMode && hasArticle);
		readerFragment.favourite.setIcon(isFavourite && Connectivity.isConnected() ? R.drawable.fav_white_reader : R.drawable.unfav_white_reader);
	}

	/**
	 * Entering article mode maps the current page or spread to its article's index in
	 * articleStarts; leaving maps the article index back to its start spread. The flag flips first
	 * because getCount and getItem read it during notifyDataSetChanged. Example with articleStarts
	 * [0,1,4,7]: spread 5 of the article starting at 4 becomes item 2, and item 2 later becomes
	 * spread 4.
	 */
	void toggleArticleMode() {
		articleMode = !articleMode;

		if (articleMode) {
			int currentItem = readerFragment.pager.getCurrentItem();

			readerAdapter.loadArticleOfPage(currentItem);
			readerAdapter.notifyDataSetChanged();

			readerFragment.pager.setCurrentItem(readerAdapter.articleStarts.indexOf(readerAdapter.firstIndexOfArticle(currentItem)));
			getAnalytics().readerModeArticle(issue.id);
		} else {
			readerAdapter.notifyDataSetChanged();
			readerFragment.pager.setCurrentItem(readerAdapter.articleStarts.get(readerFragment.pager.getCurrentItem()));
			readerFragment.toolbar.setTranslationY(0);
			getAnalytics().readerModeIssue(issue.id);
		}
		updateIcons();
		fragment.updateToolbars();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.favourite:
				// Without a signed-in profile the login dialog opens instead.
				if (FensazoProfileObject.skipAuth) {
					MainActivity.openLoginDialog(readerFragment.getActivity());
					return true;
				}
				if (!Connectivity.isConnected()) {
					IssueFragment.openNoConnectionDialog(fragment);
					updateIcons();
					return true;
				}

				ApiInterface api = FensazoApi.getApi();
				FragmentResponseCallback callback =
						new FragmentResponseCallback<Integer>(readerFragment) {
							@Override
							public void onSuccess(Integer id) {
								// isFavourite flips only when the server call succeeds, while the
								// local TOC flag below changes at once.
								isFavourite = !isFavourite;
								updateIcons();
							}
						};
				String token = FensazoTokenObject.getInstance().getToken();

				// The article is identified by the page that starts the current article.
				int articleId = readerAdapter.pages[readerAdapter.articleStarts.get(pageToSpread(currentPage))].articleId;

				if (isFavourite) {
					api.unfavorArticle(articleId, token)
							.enqueue(callback);
					setArticleFavourite(articleId, false);
				} else {
					api.favorArticle(articleId, token)
							.enqueue(callback);
					setArticleFavourite(articleId, true);
				}

				return true;
			case R.id.bookmark:
				api = FensazoApi.getApi();
				if (FensazoProfileObject.skipAuth) {
					MainActivity.openLoginDialog(readerFragment.getActivity());
				} else {
					if (!Connectivity.isConnected()) {
						IssueFragment.openNoConnectionDialog(fragment);
						updateIcons();
						return true;
					}
					// The local set changes before the request is sent, and a spread adds or
					// removes both of its pages except on the cover. The icon itself flips only in
					// the success callback, and only while the fragment is still added.
					if (isBookmarked) {
						if (articleMode) {
							int articleStart = spreadToPage(readerAdapter.articleStarts.get(pageToSpread(currentPage)));
							bookmarks.remove(articleStart);
						} else {
							bookmarks.remove(currentPage);
							if (landTablet && currentPage != 0)
								bookmarks.remove(currentPage + 1);
						}
					} else if (articleMode) {
						int articleStart = spreadToPage(readerAdapter.articleStarts.get(pageToSpread(currentPage)));
						bookmarks.add(articleStart);
					} else {
						bookmarks.add(currentPage);
						if (landTablet && currentPage != 0)
							bookmarks.add(currentPage + 1);
					}
					SharedPreferencesAPI.saveObject("bookmarks" + issue.id, bookmarks);
					callback = new FragmentResponseCallback<Object>(readerFragment) {
						@Override
						public void onSuccess(Object data) {
							if (fragment.isAdded()) {
								isBookmarked = !isBookmarked;
								updateIcons();
								if (previewsAdapter != null) previewsAdapter.notifyDataSetChanged();
							}
						}
					};
					token = FensazoTokenObject.getInstance().getToken();
					// isBookmarked still holds the state from before the tap, because it flips
					// only in the callback, so this picks the same add or remove as the local
					// update above.
					if (isBookmarked) {
						if (articleMode) {
							int articleStart = spreadToPage(readerAdapter.articleStarts.get(pageToSpread(currentPage)));
							api.removeBookmark(issue.id, joinIds(new int[]{articleStart}), token)
									.enqueue(callback);
						} else if (landTablet && currentPage != 0) {
							api.removeBookmark(issue.id, joinIds(new int[]{currentPage, currentPage + 1}), token)
									.enqueue(callback);
						} else {
							api.removeBookmark(issue.id, joinIds(new int[]{currentPage}), token)
									.enqueue(callback);
						}
					} else if (articleMode) {
						int articleStart = spreadToPage(readerAdapter.articleStarts.get(pageToSpread(currentPage)));
						api.addBookmark(issue.id, joinIds(new int[]{articleStart}), token)
								.enqueue(callback);
					} else if (landTablet && currentPage != 0) {
						api.addBookmark(issue.id, joinIds(new int[]{currentPage, currentPage + 1}), token)
								.enqueue(callback);
					} else {
						api.addBookmark(issue.id, joinIds(new int[]{currentPage}), token)
								.enqueue(callback);
					}
				}
				return true;

			default:
				return false;
		}
	}

	/**
	 * Arrays.toString gives "[3, 4]", and dropping the brackets sends "3, 4"; a single id becomes
	 * "3".
	 */
	private String joinIds(int[] ids) {
		return Arrays.toString(ids).replace("[", "").replace("]", "");
	}

	/**
	 * Sets the in_favorite flag on the matching TOC article and saves the downloaded issue again
	 * with this TOC list; if saving throws, updateIssue is tried. An id not found in the TOC
	 * changes nothing.
	 */
	private void setArticleFavourite(int articleId, boolean isFavourite) {
		ArticleObject foundArticle = null;
		for (ArticleObject article : tocAdapter.articles) {
			if (article.id == articleId) {
				foundArticle = article;
				break;
			}
		}

		if (foundArticle != null) {
			foundArticle.in_favorite = isFavourite ? 1 : 0;
			DownloadManager.enqueueIssueDownload(issue.id, readerFragment, new DownloadManager.Callback<FullIssue>() {
				@Override
				public void onSuccess(FullIssue issue) {
					issue.toc.items = tocAdapter.articles;
					try {
						DownloadManager.saveIssue(issue.issue, issue.toc);
					} catch (Exception e) {
						e.printStackTrace();
						DownloadManager.updateIssue(issue.issue, issue.toc);
					}
				}

				@Override
				public void onError(Throwable error) {

				}
			});
		}
	}

	/**
	 * False when the article is not in the TOC.
	 */
	private boolean isArticleFavourite(int articleId) {
		for (ArticleObject article : tocAdapter.articles) {
			if (article.id == articleId) {
				return article.in_favorite == 1;
			}
		}
		return false;
	}

	/**
	 * True when the pager item at the current spread is an article fragment, or a page fragment
	 * that reports an article; any other item is cast to ReaderPageFragment.
	 */
	public boolean hasArticle() {
		if (readerAdapter != null) {
			Fragment fragment = readerAdapter.getItem(pageToSpread(currentPage));
			return fragment instanceof ReaderArticleFragment
					|| ((ReaderPageFragment) fragment).hasArticle();
		}
		return false;
	}

	/**
	 * Page 0, the cover, is alone; after it pages pair up, so pages 1 and 2 give spread 1 and
	 * pages 3 and 4 give spread 2.
	 */
	final int pageToSpread(int page) {
		if (landTablet) {
			page = page != 0 ? (page + 1) / 2 : 0;
		}
		return page;
	}

	/**
	 * Gives the left page of a spread, for example spread 2 gives page 3 and spread 0 gives page
	 * 0.
	 */
	private int spreadToPage(int newPosition) {
		if (landTablet) {
			newPosition = newPosition != 0 ? newPosition * 2 - 1 : 0;
		}
		return newPosition;
	}

	final Bundle getFragmentArguments() {
		return readerFragment.getArguments();
	}

	/**
	 * Returns null when there are no arguments or the key is absent.
	 */
	private Integer getIntegerArgument(String name) {
		Bundle bundle = getFragmentArguments();
		return bundle != null ? (Integer) bundle.get(name) : null;
	}

	final AnalyticsStrategy getAnalytics() {
		return FensazoApp.getAnalyticsStrategy();
	}

	private void showLoading() {
		fragment.showProgress();
	}

	final void hideLoading() {
		fragment.hideProgress();
	}

	/**
	 * The articles list is the same list object as the TOC items, and setArticleFavourite writes
	 * it back into the saved issue.
	 */
	class TocAdapter extends ClickableRecyclerAdapter<ReaderFragment.TocHolder> {
		final ArrayList<ArticleObject> articles;

		TocAdapter(ArticlesResponse toc) {
			articles = toc.items;
		}

		TocAdapter() {
			articles = new ArrayList<>();
		}

		@Override
		public ReaderFragment.TocHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = readerFragment.getLayoutInflater(null).inflate(R.layout.item_toc, parent, false);
			return new ReaderFragment.TocHolder(this, view);
		}

		@Override
		public void onBindViewHolder(ReaderFragment.TocHolder holder, int position) {
			holder.bindArticle(articles.get(position));
		}

		@Override
		public void onItemClick(ReaderFragment.TocHolder holder) {
			// Articles open only while online or when the issue is saved locally.
			if (Connectivity.isConnected() ||
					DownloadManager.isIssueSaved(issue.id, true)) {
				int spottedAt = readerFragment.tocList.getChildAdapterPosition(holder.itemView);
				ArticleObject item = articles.get(spottedAt);
				if (item.pages.length == 0) {
					Log.wtf("ReaderController", "TocAdapter: no pages in TOC item " + spottedAt);
					return;
				}
				// Turns on article mode and refreshes the pages here; the pager position is set
				// below.
				if (!articleMode) {
					articleMode = true;
					readerAdapter.notifyDataSetChanged();
				}
				updateIcons();
				fragment.updateToolbars();
				// articleStarts holds page or spread indices, so the article's first page is
				// converted to a spread before it is looked up.
				int currentPageSpread = pageToSpread(item.pages[0]);
				readerFragment.pager.setCurrentItem(readerAdapter.articleStarts.indexOf(currentPageSpread));
				readerAdapter.loadArticleOfPage(currentPageSpread);
				readerFragment.leftDrawer.closeDrawer(GravityCompat.START);
			}
		}

		@Override
		public boolean onLongItemClick(ReaderFragment.TocHolder holder) {
			onItemClick(holder);
			return false;
		}

		@Override
		public int getItemCount() {
			return articles.size();
		}

		ArticleObject findArticle(int articleId) {
			for (ArticleObject article : articles)
				if (article.id == articleId) return article;
			return null;
		}
	}

	/**
	 * Shows one thumbnail per page; bookmarks use page numbers too, so a position is checked
	 * against the set directly.
	 */
	class PreviewsAdapter extends ClickableRecyclerAdapter<ReaderFragment.PreviewHolder> {
		private final String urls[];
		private final RecyclerView recyclerView;
		private int selectedIndex;

		PreviewsAdapter(RecyclerView recyclerView, List<ImageObject> thumbs) {
			this.urls = new String[thumbs.size()];
			for (int i=0; i<urls.length; i++)
				urls[i] = thumbs.get(i).url;

			this.recyclerView = recyclerView;
		}

		@Override
		public ReaderFragment.PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = readerFragment.getLayoutInflater(null).inflate(R.layout.item_preview, parent, false);
			return readerFragment.new PreviewHolder(this, view);
		}

		@Override
		public void onBindViewHolder(ReaderFragment.PreviewHolder holder, int position) {
			holder.bindPreview(urls[position], bookmarks != null && bookmarks.contains(position));
			// Holders bound later pick up the highlight from selectedIndex.
			if (position == selectedIndex) holder.setPreviewActivated(true);
		}

		@Override
		public int getItemCount() {
			return urls.length;
		}

		@Override
		public void onItemClick(ReaderFragment.PreviewHolder holder) {
			// A preview position is a page number, so it is converted to a spread for the pager.
			readerFragment.pager.setCurrentItem(pageToSpread(recyclerView.getChildLayoutPosition(holder.itemView)));
		}

		@Override
		public boolean onLongItemClick(ReaderFragment.PreviewHolder holder) {
			onItemClick(holder);
			return false;
		}

		/**
		 * Moves the highlight between holders that are bound, then scrolls the strip half a
		 * visible range past the page, toward the side it lies on. Example with items 0 to 6
		 * visible: page 10 targets 13 and page 1 targets 1. The result is capped at the item
		 * count, and any exception falls back to scrolling to the page itself.
		 */
		void selectPreview(int page) {
			ReaderFragment.PreviewHolder oldPreviewHolder =
					(ReaderFragment.PreviewHolder) recyclerView.findViewHolderForAdapterPosition(selectedIndex);
			if (oldPreviewHolder != null) oldPreviewHolder.setPreviewActivated(false);
			ReaderFragment.PreviewHolder newPreviewHolder =
					(ReaderFragment.PreviewHolder) recyclerView.findViewHolderForAdapterPosition(page);
			if (newPreviewHolder != null) newPreviewHolder.setPreviewActivated(true);
			selectedIndex = page;
			ReaderFragment.VariableScrollSpeedLinearLayoutManager manager = (ReaderFragment.VariableScrollSpeedLinearLayoutManager)(readerFragment.previews.getLayoutManager());
			int firstVisibleItemPosition = manager.findFirstCompletelyVisibleItemPosition();
			int lastVisibleItemPosition = manager.findLastCompletelyVisibleItemPosition();
			manager.scrollToPositionWithOffset(0, 0);
			try {
				int middleItemPosition = (firstVisibleItemPosition + lastVisibleItemPosition) / 2;
				int direction = page < middleItemPosition ? -1 : 1;
				int targetPosition = Math.min(direction * Math.min(page, lastVisibleItemPosition - firstVisibleItemPosition) / 2 + page, readerFragment.previews.getAdapter().getItemCount());
				recyclerView.smoothScrollToPosition(targetPosition);
			} catch (Exception e) {
				e.printStackTrace();
				recyclerView.smoothScrollToPosition(page);
			}
		}

		@Override
		public void onViewRecycled(ReaderFragment.PreviewHolder holder) {
			holder.reset();
		}
	}

	/**
	 * pages holds one entry per page on phones or one per spread on landscape tablets, while
	 * pageCount is always the number of page images.
	 */
	class ReaderAdapter extends FragmentStatePagerAdapter {
		final Page[] pages;
		final int pageCount;
		ArrayList<Integer> articleStarts;

		Handler handler = new Handler();
		/**
		 * Polls every 400 ms until the article loader in DownloadManager is empty, then refreshes
		 * the pages and hides the indicator; it stops once the fragment has no activity.
		 */
		Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (readerFragment.getActivity() != null && DownloadManager.isArticlesLoaderEmpty()) {
					notifyDataSetChanged();
					hideLoading();
				} else if (readerFragment.getActivity() == null) {
					hideLoading();
				} else {
					handler.postDelayed(refreshRunnable, 400);
				}
			}
		};

		ReaderAdapter(FragmentManager fm, FullIssue issue) {
			super(fm);

			final List<ImageObject> pageImages = issue.issue.getImages(true);
			final List<ImageObject> pageBorderImages = issue.issue.getImages(false);
			final List<ImageObject> pageThumbs = issue.issue.getThumbs();
			final ArticlesResponse toc = issue.toc;

			pageCount = pageImages.size();
			pages = landTablet ? buildSpreadPages(pageImages, pageThumbs, toc) : buildPages(pageImages, pageThumbs, pageBorderImages, toc);

			articleStarts = new ArrayList<>();

			// A new start is recorded whenever the article id changes. Pages without an article
			// (id 0) leave lastArticleId alone, so each one becomes its own entry. Example: ids
			// [0,5,5,0,7] give starts [0,1,3,4].
			int lastArticleId = -1;
			for (int i = 0; i < pages.length; i++) {
				if (pages[i].articleId != lastArticleId) {
					if (pages[i].articleId != 0) {
						lastArticleId = pages[i].articleId;
					}
					articleStarts.add(i);
				}
			}
		}

		private Page[] buildPages(List<ImageObject> pageImages, List<ImageObject> pageThumbs, List<ImageObject> pageBorderImages, ArticlesResponse toc) {
			Page[] pages = new Page[pageImages.size()];
			for (int i = 0; i < pages.length; i++) {
				final Page page = new Page();
				page.imageUrl = pageImages.get(i).url;
				page.thumbUrl = pageThumbs.get(i).url;
				// Ratio is height over width, taken from the border images' string sizes, for
				// example 1200 and 800 give 1.5.
				page.aspectRatio = (float)Integer.parseInt(pageBorderImages.get(i).height)/Integer.parseInt(pageBorderImages.get(i).width);
				pages[i] = page;
			}

			// Pages listed by more than one article keep the id of the last such article.
			for (ArticleObject article : toc.items) {
				for (int page : article.pages) {
					pages[page].articleId = article.id;
				}
			}
			return pages;
		}

		/**
		 * The cover counts as one spread and the rest pair up. Example: 5 pages give 3 spreads (0,
		 * 1-2, 3-4), and 6 pages give 4, the last holding only page 5.
		 */
		private int countSpreads(int pagesCount) {
			int lastIndex = pagesCount - 1;
			return (lastIndex % 2 == 1 ? lastIndex + 1 : lastIndex) / 2 + 1;
		}

		private Page[] buildSpreadPages(List<ImageObject> pages, List<ImageObject> pageThumbs, ArticlesResponse toc) {
			final Page[] spreads = new Page[countSpreads(pages.size())];
			// The cover spread gets only its image, with no thumbnail or aspect ratio.
			Page singlePage = new Page();
			singlePage.imageUrl = pages.get(0).url;
			spreads[0] = singlePage;
			for (int i = 1; i < spreads.length; i++) {
				final TwoPages page = new TwoPages();
				page.imageUrl = pages.get(i*2 - 1).url;
				page.thumbUrl = pageThumbs.get(i*2 - 1).url;
				// The right page is set only when it exists, so a last spread with one page has a
				// left image only.
				if (i*2 < pages.size()) {
					page.rightImageUrl = pages.get(i*2).url;
					page.rightThumbUrl = pageThumbs.get(i*2).url;
				}
				spreads[i] = page;
			}
			// pageToSpread converts here only because landTablet is true whenever this builder is
			// used.
			for (ArticleObject article : toc.items) {
				for (int page : article.pages) {
					spreads[pageToSpread(page)].articleId = article.id;
				}
			}
			return spreads;
		}

		/**
		 * In article mode the position is an index into articleStarts, and an index out of range
		 * falls back to article id -1. A cached article gives an article fragment. A positive id
		 * that is not being fetched gives an article fragment told whether it is the visible item.
		 * Anything else shows the page image.
		 */
		@Override
		public Fragment getItem(int limitedPosition) {
			int position = limitedPosition;
			final Fragment fragment;
			if (articleMode) {
				int articleId;
				try {
					position = articleStarts.get(limitedPosition);
					articleId = pages[position].articleId;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					articleId = -1;
				}
				ArticleObject article = DownloadManager.getArticleIfCached(articleId);
				if (article != null) {
					fragment = ReaderArticleFragment.obtain(article, issue, magazine);
				} else if (pendingArticleId != articleId && articleId > 0) {
					boolean immediate = indexOfArticle(articleId) == readerFragment.pager.getCurrentItem();
					fragment = ReaderArticleFragment.obtain(immediate, articleId, issue, magazine);
				} else {
					Page page = pages[position];
					String rightImageUrl = page instanceof TwoPages ? ((TwoPages) page).rightImageUrl : null;
					fragment = ReaderPageFragment.obtain(page.imageUrl, page.articleId, rightImageUrl, true, page.thumbUrl, page.aspectRatio);
				}
			} else {
				Page page = pages[position];
				String rightImageUrl = page instanceof TwoPages ? ((TwoPages) page).rightImageUrl : null;
				// Only the fragment for the pager's current item is built with the true flag.
				fragment = position == readerFragment.pager.getCurrentItem() ?
						ReaderPageFragment.obtain(page.imageUrl, page.articleId, rightImageUrl, true, page.thumbUrl, page.aspectRatio) :
						ReaderPageFragment.obtain(page.imageUrl, page.articleId, rightImageUrl, false, page.thumbUrl, page.aspectRatio);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return articleMode ? articleStarts.size() : pages.length;
		}

		/**
		 * Returning POSITION_NONE makes the pager rebuild every fragment on notifyDataSetChanged,
		 * which a mode switch needs because each position then shows different content.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		void loadArticleOfPage(int page) {
			loadArticle(pages[page].articleId);
		}

		/**
		 * Returns the lowest index with the same article id, or start itself for a page without an
		 * article. Example: ids [0,5,5,0] and start 2 give 1.
		 */
		int firstIndexOfArticle(int start) {
			int articleId = pages[start].articleId;
			if (articleId != 0) {
				for (int i = 0; i < pages.length; i++) {
					if (pages[i].articleId == articleId) {
						start = i;
						break;
					}
				}
			}
			return start;
		}

		/**
		 * Returns 0 when no page carries the id.
		 */
		int indexOfArticle(int articleId) {
			for (int i = 0; i < pages.length; i++)
				if (pages[i].articleId == articleId) return i;
			return 0;
		}

		public Page getPage(int position) {
			return (position >= 0 && position < pages.length) ? pages[position] : null;
		}

		/**
		 * Marks the article as pending and downloads it unless DownloadManager already has it.
		 * Success switches to article mode, records a read event and clears the pending id. The
		 * pages refresh at once when no other article load is running, otherwise through
		 * refreshRunnable.
		 */
		void loadArticle(final int articleId) {
			showLoading();
			pendingArticleId = articleId;
			if (!DownloadManager.hasArticle(articleId)) {
				DownloadManager.loadArticle(articleId);
				DownloadManager.enqueueArticleDownload(
						indexOfArticle(articleId) == readerFragment.pager.getCurrentItem(), articleId, readerFragment, new DownloadManager.Callback<ArticleObject>() {
							@Override
							public void onSuccess(ArticleObject article) {
								articleMode = true;
								updateIcons();
								DownloadManager.loadArticleComplete(articleId);
								Log.d("ApiRequest", "end openArticleById " + articleId);
								if (readerFragment.getActivity() != null && DownloadManager.isArticlesLoaderEmpty()) {
									notifyDataSetChanged();
									hideLoading();
								} else {
									handler.postDelayed(refreshRunnable, 400);
								}
								FensazoApi.getApi().eventArticleRead(articleId, FensazoTokenObject.getCurToken())
										.enqueue(new EmptyCallback<>());
								pendingArticleId = -1;
								if (readerFragment.getActivity() == null) {
									hideLoading();
								}
							}

							@Override
							public void onError(Throwable error) {
								DownloadManager.loadArticleComplete(articleId);
								Log.d("ApiRequest", "error openArticleById " + articleId);
								if (readerFragment.getActivity() != null && DownloadManager.isArticlesLoaderEmpty()) {
									notifyDataSetChanged();
									hideLoading();
								}
								if (readerFragment.getActivity() == null) {
									hideLoading();
								}
								FragmentResponseCallback.fail(new Exception(), readerFragment);
							}
						});
			} else {
				// A page is loading this article already: the pages refresh and the indicator
				// hides once the loads are done.
				handler.postDelayed(refreshRunnable, 400);
			}
		}

		public class Page {
			boolean isPlaceholder = false;
			int articleId = 0;
			String imageUrl;
			String thumbUrl;
			float aspectRatio;
		}

		public class TwoPages extends Page {
			boolean rightPageLoaded = false;
			String rightImageUrl;
			String rightThumbUrl;
		}
	}

	/**
	 * Runs every 30 s: it sends when there are pending entries, or when five minutes have passed
	 * since the last success. Each path posts the next run once, so a single loop continues until
	 * onStop removes it.
	 */
	private Runnable statisticsUpdater = new Runnable() {
		@Override
		public void run() {
			long curTime = System.currentTimeMillis();
			// Nothing is sent before a session id exists; the loop just waits for the next run.
			if (sessionId != null && pendingStatistics != null && (!pendingStatistics.isEmpty() || (curTime - lastStatisticTime >= 300000))) {
				// The entries sent move from pending to unsent until the server takes them; a
				// failed update sends them again with the next one.
				pendingStatistics.addAll(unsentStatistics);
				unsentStatistics.clear();
				unsentStatistics.addAll(pendingStatistics);
				pendingStatistics.clear();
				FensazoApi.getApi().statisticIssueUpdate(sessionId, unsentStatistics, FensazoTokenObject.getCurToken())
						.enqueue(new ResponseCallback<StatisticIssueResponse>() {
							@Override
							public void onSuccess(StatisticIssueResponse response) {
								Debug.info("Update statistic success");
								unsentStatistics.clear();
								lastStatisticTime = System.currentTimeMillis();
								handler.postDelayed(statisticsUpdater, 30000);
							}

							@Override
							public void onError(int code, String error) {
								Debug.error("Error on update statistic");
								handler.postDelayed(statisticsUpdater, 30000);
							}
						});
			} else {
				handler.postDelayed(statisticsUpdater, 30000);
			}
		}
	};
}
