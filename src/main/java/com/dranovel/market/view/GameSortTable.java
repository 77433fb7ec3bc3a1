/*
 * Builds a two-column grid of game categories. At the top is a header whose two image buttons open
 * SingleLineActivity for the GAME_TYPE_SINGLE or GAME_TYPE_NETWORK SubAction. Below it are rows of
 * two category cells filled from a list of AppSubType. Each cell shows a fixed icon from gameIcon,
 * the category name and a comma-joined list of its app names, and carries an AppSortMessage as its
 * view tag; onClick forwards that tag to AppSortDetailActivity. Nothing is shown until
 * initTableView gets a non-null list, and each later call rebuilds the whole layout.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.net.AppSortMessage;
import com.dranovel.market.net.AppSubType;
import com.dranovel.market.net.SubAction;
import com.dranovel.market.ui.AppSortDetailActivity;
import com.dranovel.market.ui.SingleLineActivity;

import java.util.Iterator;
import java.util.List;

public class GameSortTable extends LinearLayout implements View.OnClickListener{
	protected Context mContext;
	protected List<AppSubType> mSubType;
	private LayoutInflater mLayoutInflater;
    private AppSortMessage appSortMessage ;
    private ImageView leftGameIcon,rightGameIcon;
    private TextView leftLabelDetail,rightLabelDetail;

	/**
	 * Icons are matched to categories by position, so the icon at index k is shown for
	 * mSubType.get(k). Its twelve entries also cap how many categories are laid out.
	 */
	private int[] gameIcon={
    		R.drawable.puzzle,R.drawable.sports,R.drawable.adventure,R.drawable.shooting,
    		R.drawable.business,R.drawable.chess,R.drawable.network_icon,R.drawable.rpg,
    		R.drawable.social_game,R.drawable.assistant,R.drawable.other_game,R.drawable.child_game,
    }; 
	
	public GameSortTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * A null list is ignored and leaves any previously built views in place.
	 */
	public void initTableView(List<AppSubType> subType) {
		if(subType != null) {
			mSubType = subType;
			//清除以前创建的view
			removeAllViews();	
			//	创建Header并添加ImageView对
			View sortHead =  mLayoutInflater.inflate(R.layout.sort_header, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.MATCH_PARENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT);
			ImageView leftHeadImageView = (ImageView)sortHead.findViewById(R.id.btn_left_icon);
			leftHeadImageView.setImageResource(R.drawable.single_game);
			// Both header buttons build the same intent and differ only in the SubAction id and
			// name. SingleLineActivity receives the SubAction as SUB_ACTION and the list URL as
			// URI.
			leftHeadImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					SubAction subAction = new SubAction();	
					subAction.setId(AppConfig.GAME_TYPE_SINGLE);
					subAction.setName(getContext().getString(R.string.single_alone_game));
			   		Intent it = new Intent(getContext(),SingleLineActivity.class);
					it.putExtra("SUB_ACTION", subAction);
					it.putExtra("URI", AppConfig.URL_APP_BY_SUBACTION);
					getContext().startActivity(it);
				}
			});
			ImageView rightHeadImageView = (ImageView)sortHead.findViewById(R.id.btn_right_icon);
			
			    rightHeadImageView.setImageResource(R.drawable.network_game);
				rightHeadImageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SubAction subAction = new SubAction();	
						subAction.setId(AppConfig.GAME_TYPE_NETWORK);
						subAction.setName(getContext().getString(R.string.network_game));
				   		Intent it = new Intent(getContext(),SingleLineActivity.class);
						it.putExtra("SUB_ACTION", subAction);
						it.putExtra("URI", AppConfig.URL_APP_BY_SUBACTION);
						getContext().startActivity(it);
					}
				});
			addView(sortHead);
			// One builder serves every cell's detail text and is emptied after each use, so one
			// category's app names never spill into the next cell.
			StringBuilder appDetailBuilder = new StringBuilder();
			// Rows run up to ceil(gameIcon.length / 2), which is 6 for 12 icons, and stop early
			// once the left index reaches the list size. Example: with 5 subtypes, the rows cover
			// indices 0-1, 2-3 and 4, and the last row's right cell is left unfilled.
			for (int i = 0; i < (gameIcon.length/2 +gameIcon.length%2) && i*2 < mSubType.size(); i++ ) {
    			LinearLayout pairButton = (LinearLayout) mLayoutInflater.inflate(R.layout.sort_body_item, null);
    			String leftName = mSubType.get(i*2).getName();
				String rightName = null;
				// The right-cell block below tests the same two bounds, so rightName is never null
				// where it is read.
				if(i*2+1 <gameIcon.length && i*2+1 < mSubType.size()) {
					rightName = mSubType.get(i*2 +1 ).getName();
				}
				if(i*2  < gameIcon.length){	
					leftGameIcon = (ImageView) pairButton.findViewById(R.id.btn_left_icon);
					leftGameIcon.setImageResource(gameIcon[i*2]);
					// The game table passes 2 here, where SoftwareSortTable passes 1. The index
					// tells the detail screen which entry of mSubType was chosen.
					appSortMessage = new AppSortMessage(2,mSubType,i*2);
					RelativeLayout game_infor_layout = (RelativeLayout)pairButton.findViewById(R.id.left_sort_infor); 
					game_infor_layout.setTag(appSortMessage);
					game_infor_layout.setOnClickListener(this);
					TextView leftlabel = (TextView) pairButton.findViewById(R.id.btn_left_label);
					// An empty name shows app_no_name and leaves the detail text as the layout
					// defines it.
					if(leftName.length()  == 0) {
						leftlabel.setText(getResources().getString(R.string.app_no_name));
					} else {
						leftlabel.setText(leftName);
						leftLabelDetail = (TextView) pairButton.findViewById(R.id.btn_left_labeldetail);
						List<String> appNameList = mSubType.get(i*2).getAppNames();
						if (appNameList != null) {
							int appCount = 0;
							Iterator<String> appNameIterator = appNameList.iterator();
							// Skips null and empty names and puts commas only between the names it
							// keeps. For example, ["A", "", null, "B"] gives "A,B". If no name is
							// kept, app_no_infor is shown instead.
							while(appNameIterator.hasNext()) {
								String appDetail = appNameIterator.next();
								if(appDetail != null && appDetail.length() != 0) {
									if(appCount != 0 ) {
										appDetailBuilder.append(",");
									}
									appDetailBuilder.append(appDetail);
									appCount++;
								}
							}
							String appDetail = appDetailBuilder.toString();
							if (appDetail.length() != 0  &&  appDetail != null) {
								leftLabelDetail.setText(appDetail);
							} else {								
								leftLabelDetail.setText(getResources().getString(R.string.app_no_infor));
							}
							appDetailBuilder.delete(0, appDetailBuilder.length());
						} else {
							leftLabelDetail.setText(getResources().getString(R.string.app_no_infor));
						}
					}

				}
				// Repeats the left-cell steps for the odd index i*2+1.
				if(i*2+1  < gameIcon.length && i*2+1 < mSubType.size()){	
					rightGameIcon = (ImageView) pairButton.findViewById(R.id.btn_right_icon);
					rightGameIcon.setImageResource(gameIcon[i*2 + 1]);
					appSortMessage = new AppSortMessage(2,mSubType,i*2 + 1);
					RelativeLayout game_infor_layout = (RelativeLayout)pairButton.findViewById(R.id.right_sort_infor); 
					game_infor_layout.setTag(appSortMessage);
					game_infor_layout.setOnClickListener(this);
					TextView rightlabel = (TextView) pairButton.findViewById(R.id.btn_right_label);
					if(rightName.length()  == 0) {
						rightlabel.setText(getResources().getString(R.string.app_no_name));
					} else {
						rightlabel.setText(rightName);
						rightLabelDetail = (TextView) pairButton.findViewById(R.id.btn_right_labeldetail);
						List<String> appNameList = mSubType.get(i*2+ 1).getAppNames();
						if (appNameList != null) {
							int appCount = 0;
							Iterator<String> appNameIterator = appNameList.iterator();
							while(appNameIterator.hasNext()) {
								String appDetail = appNameIterator.next();
								if(appDetail != null && appDetail.length() != 0) {
									if(appCount != 0 ) {
										appDetailBuilder.append(",");
									}
									appDetailBuilder.append(appDetail);
									appCount++;
								}
							}
							String appDetail = appDetailBuilder.toString();
							if (appDetail.length() != 0  &&  appDetail != null) {
								rightLabelDetail.setText(appDetail);
							} else {								
								rightLabelDetail.setText(getResources().getString(R.string.app_no_infor));
							}
							appDetailBuilder.delete(0, appDetailBuilder.length());
						} else {
							rightLabelDetail.setText(getResources().getString(R.string.app_no_infor));
						}
					}
				}
				addView(pairButton, lp);
			}
			invalidate();
		}
	}

	@Override
	public void onClick(View view) {
		// The clicked view's tag carries that cell's own AppSortMessage. The shared field is
		// overwritten during layout and on each click, and it is not what gets sent.
		appSortMessage = (AppSortMessage) view.getTag();
		Intent intent = new Intent(getContext(),AppSortDetailActivity.class);
		intent.putExtra("AppSortMessage",(AppSortMessage) view.getTag());
		getContext().startActivity(intent);
		
	}
	
}
