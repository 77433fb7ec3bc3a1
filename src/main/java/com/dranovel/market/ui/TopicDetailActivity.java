/*
 * Shows the apps of one topic, given as a SubAction in the launching intent, as a list under a
 * header holding the topic image and description. onResume creates the image cache and either
 * fetches the topic's apps through HttpMgr.post or rebinds the list already held; the response
 * callback appends to listData and switches among the loading, loaded and error views. Scroll
 * callbacks fade the title bar from transparent to opaque as the header scrolls away and swap
 * white and dark icons, but force the opaque dark style on mobile data in no-image mode.
 * titleTextColor carries the scroll-derived title color to the back button's touch listener, and
 * onPause detaches download callbacks.
 */
package com.dranovel.market.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.BaseActivity;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.SubAction;
import com.dranovel.market.net.req.GetAppFromActivity;
import com.dranovel.market.net.resp.RespAppFromActivity;
import com.dranovel.market.settings.MarketSettingInfo;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.ui.adapter.SingleLineAdapter;
import com.dranovel.market.view.DelProDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;
import com.viewinject.annotation.event.OnScroll;
import com.viewinject.annotation.event.OnScrollStateChanged;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题详情界面
 *
 */
@ContentView(R.layout.topic_detail_activity)
public class TopicDetailActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.progress_view)
	private View progressView;
	@ViewInject(R.id.list)
	private ListView listView;
	@ViewInject(R.id.refresh_view)
	private View refreshView;
	@ViewInject(R.id.refresh)
	private ImageView refreshBtn;
	private ImageView topicIconBackWhite;
	private ImageView searchWhite;
	/**
	 * Last title color chosen by the scroll handlers or the load-failure path; the back button's
	 * touch listener restores it on ACTION_UP after showing the pressed color.
	 */
	private int titleTextColor;
	private DelProDialog delProDialog;
	private View titleBackground;
	private View mOfflineHint;

	private SubAction subAction;

	private LinearLayout header;
	private ImageView headerImg;
	private TextView headerTv;

	private Context mContext;

	// 每页展示的数量
	private static final int LOAD_NUMBER_PER_PAGE = Integer.MAX_VALUE;

	private AsyncImageCache asyncImageCache;

	private SingleLineAdapter listAdapter;

	/**
	 * Backs both the adapter and the item click mapping; the shown code only ever appends to it,
	 * in onSuccess, so its size doubles as the offset for the next request.
	 */
	private List<AppInfo> listData = new ArrayList<AppInfo>();

	/**
	 * Set in the request's onStart and cleared when a response or failure is handled, so
	 * loadByPage ignores calls while a request is in flight.
	 */
	private boolean isLoading = false;

	private LinearLayout topicBackView;
	private ImageView topicIconBack;
	private TextView topicTitle;
	private ImageView searchView;
	/**
	 * Starting value only; scroll() recomputes it as the header image height minus the title bar
	 * height before each use.
	 */
	private int headerHeight = AppConfig.screenWidth / 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		mContext = this;
		Intent it = getIntent();
		// The topic is required: its id drives the request and its name, description and image
		// fill the title and header, so a missing extra ends the activity at once.
		subAction = (SubAction) it.getSerializableExtra("SUB_ACTION");
		if (subAction == null) {
			throw new RuntimeException("sub action can not be null");
		}

		titleBackground = findViewById(R.id.topic_bg);
		topicBackView = (LinearLayout) findViewById(R.id.topic_BackImageView);
		topicIconBack = (ImageView) findViewById(R.id.topic_icon_back);
		topicIconBackWhite = (ImageView) findViewById(R.id.icon_back_white);
		searchView = (ImageView) findViewById(R.id.topic_search);
		searchWhite = (ImageView) findViewById(R.id.search_white);
		topicTitle = (TextView) findViewById(R.id.topictitle);
		topicTitle.setText(subAction.getName());
		topicTitle.setTextColor(getResources().getColor(
				R.color.actionbar_title_color));
		topicBackView.setOnClickListener(this);
		searchView.setOnClickListener(this);
		searchWhite.setOnClickListener(this);

		header = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.topic_detail_header, null, false);
		headerImg = (ImageView) header.findViewById(R.id.iv);
		headerTv = (TextView) header.findViewById(R.id.headertv);
		headerTv.setText(subAction.getDesc());
		headerTv.setVisibility(View.VISIBLE);
		mOfflineHint = header.findViewById(R.id.offline_hint);
		// The offline hint inside the header opens the system settings screen.
		mOfflineHint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}
		});

		// Guards against adding the header a second time, which would shift every item position by
		// one more row.
		if (listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(header);
		}
		delProDialog = new DelProDialog(mContext, R.string.app_loading,
				progressView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions count header rows, so with one header position 1 maps to listData[0];
				// the header itself (position 0) and any index past the data are ignored.
				int ViewsCount = listView.getHeaderViewsCount();
				if ((position - ViewsCount) < 0
						|| (position - ViewsCount) >= listData.size()) {
					return;
				}
				AppInfo info = listData.get(position - ViewsCount);
				Intent intent = new Intent(mContext, AppDetailActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("AppInfo", info);
				intent.putExtras(b);
				mContext.startActivity(intent);
			}

		});
		// Returns false so the touch is not consumed and the click still reaches onClick, which
		// finishes the activity; this listener only swaps the pressed and normal look.
		topicBackView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					topicTitle.setTextColor(getResources().getColor(
							R.color.actionbar_title_pressed_color));
					topicIconBack.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.icon_back_pressed));
					topicIconBackWhite.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.icon_back_pressed));
					break;
				case MotionEvent.ACTION_UP:
					// On release the title gets the fixed color in no-image mode on mobile data,
					// otherwise the color the scroll handlers last stored.
					if (HttpMgr.isCurrentNetWorkMobileData(TopicDetailActivity.this)
							&& MarketSettingInfo.getInstance().isNoneImageMode()) {
						topicTitle.setTextColor(getResources().getColor(
								R.color.actionbar_title_color));
					} else {
						topicTitle.setTextColor(titleTextColor);
					}
					topicIconBack.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.icon_back));
					topicIconBackWhite.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.icon_back_white));

					break;
				}
				return false;
			};
		});
	}

	@OnClick(R.id.refresh)
	public void refreshData(View view) {
		// Manual retry from the error view: fetch when nothing is loaded, otherwise just show the
		// existing list.
		if (listData == null || listData.size() == 0) {
			loading();
		} else {
			loaded();
		}
	}

	public void setBackgroundAlpha(float f) {
		// Maps a fraction in 0..1 to a drawable alpha in 0..255; for example 0.5 gives (int)127.5
		// = 127.
		int alpha = (int) (f * 255);
		titleBackground.getBackground().setAlpha(alpha);
		titleBackground.invalidate();
	}

	@OnScroll(R.id.list)
	public void scroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.list) {
			// The fade applies only while the header row is the first visible item.
			if (firstVisibleItem == 0) {
				View firstChildItem = view.getChildAt(0);
				if (firstChildItem != null) {
					// Pixels the header has scrolled up; 0 when it sits fully at the top.
					int y = -firstChildItem.getTop();
					headerHeight = headerImg.getHeight() - titleBackground.getHeight();
					Log.i("gchk", y + "" + "   " + headerHeight);
					// Example: header image 400px and title bar 100px give headerHeight 300; y =
					// 150 gives f = 0.5, aplha = 127, hex "7f", so the title color becomes #7f7f7f
					// and the bar is half opaque. At y = 0 the title is #ffffff, at y = 300 it is
					// #000000.
					if (y <= headerHeight && y >= 0) {
						float f = (float) y / headerHeight;
						int aplha = (int) ((1 - f) * 255);
						String color = Integer.toString(aplha, 16);
						// A single hex digit is padded to two per channel, so aplha 5 ("5")
						// becomes "050505"; two digits are repeated three times, so "7f" becomes
						// "7f7f7f".
						if (color.length() < 2) {
							color = 0 + color + 0 + color + 0
									+ Integer.toString(aplha, 16);
						} else {
							color += "" + color + color;
						}
						topicTitle.setAlpha(1);
						setBackgroundAlpha(f);
						searchWhite.setVisibility(View.VISIBLE);
						topicIconBackWhite.setVisibility(View.VISIBLE);
						topicIconBackWhite.setAlpha(1 - f);
						searchWhite.setAlpha(1 - f);
						topicTitle.setTextColor(Color.parseColor("#" + color));
						topicIconBackWhite.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.icon_back_white));
						titleTextColor = Color.parseColor("#" + color);
						
						// No-image mode on mobile data overrides the fade: dark icons stay visible
						// and the bar is fully opaque.
						if (HttpMgr.isCurrentNetWorkMobileData(TopicDetailActivity.this)
								&& MarketSettingInfo.getInstance().isNoneImageMode()) {
							topicTitle.setTextColor(getResources().getColor(
									R.color.actionbar_title_color));
							topicIconBack.setVisibility(View.VISIBLE);
							topicIconBackWhite.setVisibility(View.GONE);
							searchView.setVisibility(View.VISIBLE);
							searchWhite.setVisibility(View.GONE);
							setBackgroundAlpha(1);
						}
					} else {
						// Header scrolled beyond the fade range: opaque bar, dark back icon and
						// title, white icons hidden.
						searchWhite.setVisibility(View.GONE);
						topicIconBackWhite.setVisibility(View.GONE);
						setBackgroundAlpha(1);
						topicIconBack.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.icon_back));
						topicTitle.setTextColor(getResources().getColor(
								R.color.actionbar_title_color));
						titleTextColor = topicTitle.getCurrentTextColor();
					}

				}
			} else if (firstVisibleItem > 0) {
				// The header row is off screen, so the bar stays in its fully opaque dark style.
				searchWhite.setVisibility(View.GONE);
				topicIconBackWhite.setVisibility(View.GONE);
				setBackgroundAlpha(1);
				topicTitle.setTextColor(getResources().getColor(
						R.color.actionbar_title_color));
				topicIconBack.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_back));
				titleTextColor = topicTitle.getCurrentTextColor();

			} else {
				searchWhite.setVisibility(View.GONE);
				topicIconBackWhite.setVisibility(View.GONE);
				setBackgroundAlpha(1);
				topicTitle.setBackgroundColor(R.drawable.app_title_text_bg);
				topicTitle.setBackgroundResource(0);
				topicIconBack.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_back));

				titleTextColor = topicTitle.getCurrentTextColor();
			}
		}
	}

	@OnScrollStateChanged(R.id.list)
	public void scrollStateChanged(AbsListView view, int scrollState) {
		// Only a fling updates the title bar here; idle and touch-scroll leave it to scroll().
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			if (view.getId() == R.id.list) {
				View firstChildItem = view.getChildAt(0);
				if (firstChildItem != null) {
					int y = -firstChildItem.getTop();
					// The header is taken to be at rest at the top when the first child has not
					// moved and matches the header's height; the bar then becomes fully
					// transparent.
					if (y == 0
							&& firstChildItem.getHeight() == header.getHeight()) {
						setBackgroundAlpha(0);
						
						if (HttpMgr.isCurrentNetWorkMobileData(TopicDetailActivity.this)
								&& MarketSettingInfo.getInstance().isNoneImageMode()) {
							topicTitle.setTextColor(getResources().getColor(
									R.color.actionbar_title_color));
							topicIconBack.setVisibility(View.VISIBLE);
							topicIconBackWhite.setVisibility(View.GONE);
							searchView.setVisibility(View.VISIBLE);
							searchWhite.setVisibility(View.GONE);
							setBackgroundAlpha(1);
						}
					} else {
						// Otherwise a fresh title_bar_bg drawable replaces the bar background, so
						// later setBackgroundAlpha calls act on that new drawable, and the dark
						// search icon and back icon are restored.
						titleBackground
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.title_bar_bg));
						searchView
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.search));
						searchWhite.setVisibility(View.GONE);
						topicIconBackWhite.setVisibility(View.GONE);
						topicTitle.setTextColor(getResources().getColor(
								R.color.actionbar_title_color));
						topicIconBack
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.icon_back));
						titleTextColor = topicTitle.getCurrentTextColor();
					}

				}
			}
			break;
		}
	}

	@Override
	public void onPause() {
		// Relies on onResume having assigned the cache; image loading is stopped while the screen
		// is not visible.
		asyncImageCache.stop();
		super.onPause();
		// detach download callbacks from this screen
		for (DownloadInfo info : DownloadManager.getInstance()
				.getDownloadingList()) {
			DownloadHandler handler = info.getHandler();
			if (handler != null) {
				DownloadCallBack callBack = handler.getCallBack();
				// Only ManagerCallBack carries base and cancel callbacks to clear; the tag is
				// cleared on every callback found.
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack mcCallBack = (DownloadManager.ManagerCallBack) callBack;
					if (mcCallBack.getBaseCallBack() != null) {
						mcCallBack.setBaseCallBack(null);
					}
					if (mcCallBack.getCancelCallBack() != null) {
						mcCallBack.setCancelCallBack(null);
					}
				}
				callBack.setTag(null);
			}
		}
		// Same detaching for downloads already in the finished list.
		for (DownloadInfo info : DownloadManager.getInstance()
				.getDownloadedList()) {
			DownloadHandler handler = info.getHandler();
			if (handler != null) {
				DownloadCallBack callBack = handler.getCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack mcCallBack = (DownloadManager.ManagerCallBack) callBack;
					if (mcCallBack.getBaseCallBack() != null) {
						mcCallBack.setBaseCallBack(null);
					}
					if (mcCallBack.getCancelCallBack() != null) {
						mcCallBack.setCancelCallBack(null);
					}
				}
				callBack.setTag(null);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (asyncImageCache != null) {
			asyncImageCache.stop();
			// Clearing the field also makes any late onSuccess skip its work, since it checks the
			// cache for null first.
			asyncImageCache = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recreated on every resume because onPause stopped the previous one.
		asyncImageCache = AsyncImageCache.from(TopicDetailActivity.this);
		// The first resume fetches; later resumes redisplay data already held without a new
		// request.
		if (listData == null || listData.size() == 0) {
			loading();
		} else {
			loaded();
		}
		refreshOfflineHint();
	}

	/**
	 * Hides the list, shows the spinner and starts the request; the callback later calls loaded()
	 * or loadError().
	 */
	private void loading() {
		listView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		delProDialog.setLayoutVisibility(View.VISIBLE);
		refreshView.setVisibility(View.GONE);

		loadByPage();
	}

	private void loaded() {
		listView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
		delProDialog.setLayoutVisibility(View.GONE);
		refreshView.setVisibility(View.GONE);
		// Adapter and header image are set up only on the first successful load; later calls just
		// notify the adapter with the same list.
		if (listAdapter == null) {
			listAdapter = new SingleLineAdapter(this, listData, asyncImageCache);
			listView.setAdapter(listAdapter);
			asyncImageCache.displayImage(true, headerImg, R.drawable.item_default_logo, new AsyncImageCache.NetworkImageGenerator(
					subAction.getImgUrl(), subAction.getImgUrl()), false);
		} else {
			listAdapter.notifyDataSetChanged(listData);
		}
	}

	private void loadError() {
		// With no data the progress area stays up showing the refresh button instead of the
		// spinner; with data the list stays visible and the failure is silent.
		if (listData == null || listData.size() == 0) {
			listView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			delProDialog.setLayoutVisibility(View.GONE);
			refreshView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
			delProDialog.setLayoutVisibility(View.GONE);
			refreshView.setVisibility(View.GONE);
		}
	}

	private void loadByPage() {
		if (isLoading) {
			return;
		}
		GetAppFromActivity req = new GetAppFromActivity();
		// Offset equals the count already loaded (0 on first load); with LOAD_NUMBER_PER_PAGE at
		// Integer.MAX_VALUE one request asks for every remaining app.
		req.setStart(listData.size());
		req.setNumber(LOAD_NUMBER_PER_PAGE);
		req.setSubId(subAction.getId());
		HttpMgr.post(AppConfig.URL_APP_BY_SUBACTION, req, new IResponseCallBack() {

			@Override
			public void onStart() {
				isLoading = true;
			}

			@Override
			public void onSuccess(final String rspStr) {
				// The cache is null after onDestroy, so a response arriving after the screen is
				// destroyed is dropped.
				if (asyncImageCache != null) {
					RespAppFromActivity resp = null;
					try {
						resp = new Gson().fromJson(rspStr, RespAppFromActivity.class);
					} catch (JsonSyntaxException e) {
						// 返回的不是JSON（如错误页），按加载失败处理
					}
					// A body that is not JSON (caught above), a null parse result or a missing app
					// list all go to the error view.
					if (resp != null && resp.getAppLst() != null) {
						listData.addAll(resp.getAppLst());
						loaded();
					} else {
						loadError();
					}
					isLoading = false;
					refreshOfflineHint();
				}
			}

			@Override
			public void onFailure(final String error) {
				// Besides the error view, a failure resets the title bar to the dark style and
				// stores that color for the touch listener.
				loadError();
				searchWhite.setVisibility(View.GONE);
				topicIconBackWhite.setVisibility(View.GONE);
				topicTitle.setTextColor(getResources().getColor(
						R.color.actionbar_title_color));
				titleTextColor = topicTitle.getCurrentTextColor();
				isLoading = false;
				refreshOfflineHint();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back container finishes the screen; both the dark and white search icons open the
		// same search screen.
		case R.id.topic_BackImageView:
			finish();
			break;
		case R.id.topic_search:
			// 搜索界面跳转
			Intent intent = new Intent(this, SearchListView.class);
			startActivity(intent);
			break;
		case R.id.search_white:
			Intent it = new Intent(this, SearchListView.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	@Override
	public void showOfflineHint(boolean isShow) {
		// Mirrors the base class's offline state onto the hint inside the list header, skipping it
		// until onCreate has bound the view.
		super.showOfflineHint(isShow);
		if (mOfflineHint != null) {
			if (isShow) {
				mOfflineHint.setVisibility(View.VISIBLE);
			} else {
				mOfflineHint.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean isDataLoaded() {
		// True once at least one app has been loaded.
		return !(listData == null || listData.isEmpty());
	}

	interface CurrentNetWorkState {
		void currentNetWorkState();
	}

	/**
	 * On mobile data in no-image mode, switches to the dark title and icons, matching the scroll
	 * branches; unlike them it leaves the bar's alpha unchanged.
	 */
	CurrentNetWorkState currentNetWorkState = new CurrentNetWorkState() {
		@Override
		public void currentNetWorkState() {
			if (HttpMgr
					.isCurrentNetWorkMobileData(TopicDetailActivity.this)) {
				if (MarketSettingInfo.getInstance().isNoneImageMode()) {
					topicTitle.setTextColor(getResources().getColor(
							R.color.actionbar_title_color));
					topicIconBack.setVisibility(View.VISIBLE);
					topicIconBackWhite.setVisibility(View.GONE);
					searchView.setVisibility(View.VISIBLE);
					searchWhite.setVisibility(View.GONE);
				}
			}
		}
	};

}
