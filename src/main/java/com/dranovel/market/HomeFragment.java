/*
 * Hosts the home screen: a ViewPager of four BaseView pages (RecommendView, SoftView, GameView,
 * MgrView, in that order) tied to a PagerSlidingTabStrip, a search bar that rotates hot keywords,
 * a drawer toggle image and a share dialog. Page lifecycle is passed on by hand. The fragment's
 * onResume and onPause reach only the visible page, onPageSelected pauses the previous page and
 * resumes the new one, and onDestroy destroys every page in the list. The static prevIndex records
 * the last selected page, and setCurrentViewPause and setCurrentViewResume act on it. The strip is
 * static so the static setUpdateAppsNum can badge it without an instance.
 */
package com.dranovel.market;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovel.market.account.AccountManager;
import com.dranovel.market.account.User;
import com.dranovel.market.share.ShareOnSinaWeiBo;
import com.dranovel.market.share.ShareOnWX;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.ui.BaseView;
import com.dranovel.market.ui.GameView;
import com.dranovel.market.ui.MgrView;
import com.dranovel.market.ui.RecommendView;
import com.dranovel.market.ui.SearchListView;
import com.dranovel.market.ui.SoftView;
import com.dranovel.market.updateapp.UpdateUtils;
import com.dranovel.market.view.AnimTextView;
import com.dranovel.market.view.PagerSlidingTabStrip;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements ViewPager.OnPageChangeListener{
    @ViewInject(R.id.viewpager)
    private ViewPager viewPager;
	/**
	 * Static so setUpdateAppsNum can reach it; it holds only the strip of the most recently
	 * inflated view, or null after onDestroyView.
	 */
	@ViewInject(R.id.tabs)
	private static PagerSlidingTabStrip pageSlider;
    /**
     * List order is tab order: index 0 is RecommendView and index 3 is MgrView, matching
     * getPageTitle and the positions given to onPageSelected.
     */
    private List<BaseView> listViews = new ArrayList<BaseView>();
    private static HomeFragment mInstance = null;

    private Dialog customDialog;
    /**
     * Index of the page last selected; onPageSelected uses it to know which page to pause.
     */
    static int prevIndex = 0;
    
    @ViewInject(R.id.title_search_parent)
    private View mSearchParent;
    //home.xml:上级左侧菜单
    @ViewInject(R.id.sidesImageView)
    private ImageView sidesImageView;
	/**
	 * Unlocks before toggling, because onPageSelected locks the drawer closed on every tab except
	 * the first.
	 */
	@OnClick(R.id.sidesImageView)
	public void sidesImageView(View v) {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setDrawerLockModeToUnlock();
			((MainActivity) getActivity()).toggle();
		}
	}
	
	@OnClick(R.id.title_search_parent)
	public void enterSearch(View v){
		Intent it = new Intent(mContext, SearchListView.class);
		startActivity(it);
	}
	
    private Context mContext;
    
    @ViewInject(R.id.hot_key)
    private AnimTextView mhotkey;
    public static List<String> hotLists;
    private Handler mHotKeyHandler;
    /**
     * Index into hotLists of the keyword on screen; the handler advances it and wraps it back to
     * 0.
     */
    private int sHotKeyCount = 0;
    /**
     * Delay in milliseconds between keyword changes.
     */
    public static final int HOTKEY_UPDATE_TIME = 2000;
    private TextView mShareToWXTimeline;
    private TextView mShareToWXSession;
    private TextView mShareToSinaWeibo;
    
    private Button btnCancel;

    /**
     * Returns one shared instance created on the first call; because that same object can be
     * attached again, onCreate clears listViews before adding the pages.
     */
    public static HomeFragment getInstance() {
        if (mInstance == null) {
            mInstance = new HomeFragment();
        }
        
        return mInstance;
    }

	public HomeFragment() {
		// The Handler binds to the looper of the thread that builds the fragment; each message
		// shows the next keyword and posts another, so the loop runs until removeMessages(0) in
		// onPause or onDestroy.
		mHotKeyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Wraps at the last entry: with the two keywords set in onCreateView, the index
				// goes 0, 1, 0, 1.
				if (sHotKeyCount >= hotLists.size() - 1) {
					sHotKeyCount = 0;
				} else {
					sHotKeyCount = sHotKeyCount + 1;
				}
				if (mhotkey != null) {
					mhotkey.next();
					try {
						mhotkey.setText(hotLists.get(sHotKeyCount).toString());
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}

					// Reposts only while the text view exists; if mhotkey is null the cycle stops
					// until onResume starts it again.
					mHotKeyHandler.sendEmptyMessageDelayed(0, HOTKEY_UPDATE_TIME);
				}
			}
		};
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for the search intent and the account lookup.
        mContext = getActivity().getApplicationContext();

        // Clearing first keeps exactly four pages when the shared instance is created again.
        if (listViews.size() > 0) {
            listViews.clear();
        }

        listViews.add(new RecommendView(getActivity()));
        listViews.add(new SoftView(getActivity()));
        listViews.add(new GameView(getActivity()));
        listViews.add(new MgrView(getActivity(), this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.home, container, false);
    	// Injection fills viewPager, pageSlider, mhotkey and the other @ViewInject fields and
    	// binds the @OnClick methods; every later line here depends on it.
    	ViewUtils.inject(this, rootView);

        pageSlider.setTextColorStateListResource(R.drawable.app_tab_strip_text_bg);
        pageSlider.setSelectedTextColorResource(R.color.tab_Selected_text_color);
        pageSlider.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
        pageSlider.setHintTextColorResource(R.color.tab_Hint_text_color);
        pageSlider.setHintTextSize(getResources().getDimensionPixelSize(R.dimen.tab_hint_text_size));
        pageSlider.setHintTextOffset(getResources().getDimensionPixelSize(R.dimen.tab_hint_text_Offset));
        pageSlider.setIndicatorColorResource(R.color.tab_Selected_text_color);
        pageSlider.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
        // The update badge starts hidden; setUpdateAppsNum turns it on when the count is positive.
        pageSlider.setTabPagerSlidingUIMode(false);
        pageSlider.setOnPageChangeListener(this);

        // The adapter reads listViews, so onCreate must have filled it before this view is built.
        viewPager.setAdapter(new PagerAdapterEx());
        viewPager.setCurrentItem(0);
        // A reused fragment's new pager starts at tab 0, so the static index starts there too.
        prevIndex = 0;
        viewPager.setOnPageChangeListener(this); 
        
        // The strip is bound after the adapter is set, so it can take the page titles from it.
        pageSlider.setViewPager(viewPager);
        
        //TODO 这里需要设置--> 不用每次new
        hotLists = new ArrayList<String>();
        hotLists.add("360");
        hotLists.add("qq");
        // Shows the first keyword at once; the first tick, posted in onResume, moves to index 1.
        mhotkey.setText(hotLists.get(0).toString());
        
        return rootView;
    }

    /**
     * Does nothing when no view exists. For 3 the hint text becomes "3" and the badge mode turns
     * on; 0 or a negative count turns it off.
     */
    public static void setUpdateAppsNum(int actualAppsNum){
        if (pageSlider == null) {
            return;
        }
        
    	if (actualAppsNum > 0) {
    	    pageSlider.setHintTextString(String.valueOf(actualAppsNum));    		
            pageSlider.setTabPagerSlidingUIMode(true);
		} else {
		    pageSlider.setTabPagerSlidingUIMode(false);
		}
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Removing pending messages first keeps only one keyword loop alive, so the interval stays
		// 2000 ms after repeated resumes.
		mHotKeyHandler.removeMessages(0);
		mHotKeyHandler.sendEmptyMessageDelayed(0, HOTKEY_UPDATE_TIME);

		// Only the visible page is resumed here; the other pages are resumed when they are
		// selected.
		listViews.get(viewPager.getCurrentItem()).onResume();
		
	     // If an update list is loaded, UpdateUtils recomputes the count; if not, the badge is
	     // cleared here.
	     if(null != UpdateUtils.mUpdateAppsinfolist){
	        	UpdateUtils.setActualUpdateAppsinfo();
	     } else {
	    	 setUpdateAppsNum(0);
	     }
		// The portrait is reloaded on every resume, so a change of account shows when the screen
		// returns.
		refreshSidesImageView();
	}

    @Override
    public void onPause() {
        // Pauses the page on screen and stops the keyword loop, so no ticks run while the fragment
        // is hidden.
        listViews.get(viewPager.getCurrentItem()).onPause();
        mHotKeyHandler.removeMessages(0);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The static strip would keep the destroyed view tree and its activity alive.
        pageSlider = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Each page is destroyed only here, because the pages live in the shared list across view
        // recreation.
        for (BaseView view : listViews) {
            view.onDestroy();  
        }
        mHotKeyHandler.removeMessages(0);
        super.onDestroy();
    }

	/**
	 * The drawer is unlocked on tab 0 and locked closed elsewhere. Example: moving from tab 0 to
	 * tab 2 locks the drawer, pauses page 0, resumes page 2 and sets prevIndex to 2; selecting the
	 * same tab again resumes it without a pause.
	 */
	public void onPageSelected(int position) {
		if (position == 0) {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).setDrawerLockModeToUnlock();
			}
		} else {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).setDrawerLockModeToLockClose();
			}
		}
		
		if(prevIndex != position){
			listViews.get(prevIndex).onPause();
		}
		
		listViews.get(position).onResume();
		prevIndex = position;
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	public void onPageScrollStateChanged(int arg0) {
		
	}

	//左侧图片更新
    void refreshSidesImageView(){
    	// The portrait loads only when a user is signed in and the URL is neither null nor the
    	// literal string "null"; otherwise the default toggle icon is shown.
    	User user = AccountManager.getInstance(mContext).getAuthentorUserInfo();
    	AsyncImageCache asycLoadImage = AsyncImageCache.from(getActivity());
        if (user != null && user.getPortraitURL() != null && !user.getPortraitURL().equals("null") && sidesImageView != null) {                                  
            asycLoadImage.displayPortraitImage(true, false, sidesImageView, R.drawable.side_toggle, 0, 0,
                    new AsyncImageCache.NetworkImageGenerator(user.getPortraitURL(), user.getPortraitURL()), false, false, true);
        } else if (sidesImageView != null) {
            sidesImageView.setImageResource(R.drawable.side_toggle);
        }
    }
    
    //切换tab
	public void switchToItem(int index) {
		// Animates to the page, then binds the strip to the pager again.
		if (viewPager != null) {
			viewPager.setCurrentItem(index, true);
			
			if(pageSlider != null){
				pageSlider.setViewPager(viewPager);
			}
		}
	}

    /**
     * The pages are the views held by the BaseView objects in listViews. The same view object is
     * added, returned as the page key and removed, so isViewFromObject can compare by identity.
     */
    public class PagerAdapterEx extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int pos) {
            // Maps each position to the label of the page built at that index in onCreate.
            int id = 0;
            switch (pos) {
                case 0:
                    id = R.string.recomend;
                    break;
                case 1:
                    id = R.string.soft;
                    break;
                case 2:
                    id = R.string.game;
                    break;
                case 3:
                    id = R.string.mgr;
                default:
                    break;
            
            }
            return getString(id);
        }

        public int getCount() {
            return listViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is detached; the BaseView keeps it, and instantiateItem adds the same
            // view back later.
            container.removeView(listViews.get(position).getView());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listViews.get(position).getView());
            return listViews.get(position).getView();
        }

    }
    
    public void setShare(){
    	// Builds a new dialog on each call; each share target sends and then dismisses it.
    	customDialog = new Dialog(getActivity(), R.style.customdialog);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.share_notification, null);
		
		//取消按钮
		btnCancel = (Button)view.findViewById(R.id.btnShareCancel);
		//微信分享
		mShareToWXTimeline = (TextView) view.findViewById(R.id.share_to_wx_timeline);
		mShareToWXTimeline.setOnClickListener(new View.OnClickListener() {
			
			// Both ShareOnWX options send the same icon, link and app name and differ only in the
			// last argument: 1 here, 0 for the session option.
			@Override
			public void onClick(View v) {
				//启动微信分享
				ShareOnWX.SendToWX(getActivity(),
				  null,   
		          R.drawable.ic_launcher,
				  AppConfig.APP_DOWN_URI,
				  getString(R.string.app_name),
				  1);
				customDialog.dismiss();
			}
		});
		//微信会话
		mShareToWXSession = (TextView) view.findViewById(R.id.share_to_wx_session);
		mShareToWXSession.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//启动微信分享
				ShareOnWX.SendToWX(getActivity(),
				  null,   
		          R.drawable.ic_launcher,
				  AppConfig.APP_DOWN_URI,
				  getString(R.string.app_name),
				  0);
				customDialog.dismiss();
			}
		});
		//微博
		mShareToSinaWeibo = (TextView) view.findViewById(R.id.share_to_sina_weibo);
		mShareToSinaWeibo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareOnSinaWeiBo.SendToWeiBo(getActivity(),
				  null,   
		          R.drawable.ic_launcher,
				  AppConfig.APP_DOWN_URI,
				  getString(R.string.app_name));
				
				customDialog.dismiss();
			}
		});
		
		customDialog.setContentView(view);
		Window dialogWindow = customDialog.getWindow();
		WindowManager m = getActivity().getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// 80% of the display width, for example 864 px on a display 1080 px wide.
		p.width = (int) (d.getWidth() * 0.8);
		dialogWindow.setAttributes(p);
		// Cancelable, so the back key closes the dialog as well as the cancel button does.
		customDialog.setCancelable(true);
		customDialog.show();
		
		//取消按钮监听
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
    	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Every result, whatever its requestCode, is passed on to ShareOnSinaWeiBo after the
    	// superclass has handled it.
    	super.onActivityResult(requestCode, resultCode, data);
    	//sso 授权回调
    	ShareOnSinaWeiBo.onSsoHandlerResult(requestCode, resultCode, data);
    }
    /**
     * Uses the pager's current item rather than prevIndex to pick the page that shows the offline
     * hint.
     */
    public void showNetworkState(){
    	if(listViews!=null){
    		BaseView bv =listViews.get(viewPager.getCurrentItem());
    		if(bv!=null){
    			bv.showOfflineHintInView();
    		}
    	}
    }
    
    /**
     * prevIndex follows the last selected page, so this disables the page on screen;
     * setCurrentViewResume undoes it on the same page.
     */
    public void setCurrentViewPause(){
    	listViews.get(prevIndex).disableView();
    }
    
    public void setCurrentViewResume(){
    	listViews.get(prevIndex).enableView();
    }
    
}
