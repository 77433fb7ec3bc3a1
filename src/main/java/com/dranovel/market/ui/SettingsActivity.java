/*
 * Shows the app's settings screen and applies each choice. It covers checkbox prefers, two
 * single-choice dialogs (maximum parallel downloads and the action after a download), a cache
 * wipe, a self-update check and an account exit button. init looks up every view and wires its
 * listener once, then reads the shared preferences file to fill the summaries. Both dialogs save
 * through one editor kept in a field and share one set of radio-button fields, so
 * initSingleChoiceDialog must run before a caller sets their text and listeners. The self-update
 * check, the cache wipe and its progress dialog keep state across callbacks in fields that
 * onDestroy tears down.
 */
package com.dranovel.market.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.account.AccountManager;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.req.GetUpdateSelf;
import com.dranovel.market.net.resp.RespUpdateSelf;
import com.dranovel.market.settings.CheckBoxPrefer;
import com.dranovel.market.settings.CheckVersionPrefer;
import com.dranovel.market.settings.DialogPrefer;
import com.dranovel.market.settings.ListPrefer;
import com.dranovel.market.settings.Prefer;
import com.dranovel.market.settings.PreferManager;
import com.dranovel.market.settings.PrefersContainer;
import com.dranovel.market.tools.CustomSimpleDiloag;
import com.dranovel.market.tools.FileUtils;
import com.dranovel.market.tools.T;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.updateself.SelfUpdateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity extends Activity implements Prefer.OnPreferChangeListener, Prefer.OnPreferClickListener, View.OnClickListener {

	/**
	 * Guards the self-update request so a second tap while one is in flight only shows a hint
	 * toast; both network callbacks clear it again.
	 */
	private boolean isCheckingVersion = false;
	
	CheckBoxPrefer mWifiDownloadOnly;
	CheckBoxPrefer mAutoDownload;
	CheckBoxPrefer mNoImageMode;
	ListPrefer mMaxDownloadTaskNum;
	ListPrefer mInstallPath;
	DialogPrefer mCleanPreference;
	CheckVersionPrefer mUpdatePreference;
	Prefer mAbout;
	ListPrefer mOperationAfterDownload;
	Button mExitBtn;

	private RadioButton singleChoiceFirst;
	private RadioButton singleChoiceSecond;
	private RadioButton singleChoiceThird;
	private RadioGroup choiceRadioGroup;
	private Button btnPositive;
	private Button btnNegative;
	private View divideLine;
	
	/**
	 * Labels loaded from string resources; the same strings are stored as the preference value and
	 * parsed with Integer.valueOf when saved, so each must hold a plain integer.
	 */
	private String downSumBiggest;
	private String downSumleast;
	private String downSum;
	
	/**
	 * Opened in init on the file named after the package plus "_preferences", the name Android
	 * uses for default shared preferences, so default-preference readers see the same values.
	 */
	SharedPreferences preference = null;
	/**
	 * Value the open single-choice dialog will save: set from the stored preference when the
	 * dialog opens, then from the radio group as the user changes the selection.
	 */
	private String choiceValue;
	
	PrefersContainer mContainer;
	PreferManager mManager;
	
	private Dialog singleChoiceDialog;
	/**
	 * One editor shared by init and both dialogs; values put in init are written out by the next
	 * commit from either dialog's positive button.
	 */
	SharedPreferences.Editor editor;

	private TextView singleChoiceTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 隐藏标题栏 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		init();
		new TitleSimpleView(this,  R.string.settting_bar_text);
	}

	private void init() {

		// The manager is registered on the container before the prefers inside it are looked up
		// and wired below.
		mContainer = (PrefersContainer) findViewById(R.id.prefers_container);
		mManager = new PreferManager(this);
		mContainer.registerManager(mManager);
		mWifiDownloadOnly = (CheckBoxPrefer) findViewById(R.id.download_only_in_wifi);
		mWifiDownloadOnly.setOnPreferChangeListener(this);

		mAutoDownload = (CheckBoxPrefer) findViewById(R.id.auto_download_in_wifi);
		mAutoDownload.setOnPreferChangeListener(this);

		mNoImageMode = (CheckBoxPrefer) findViewById(R.id.none_image_mode);

		mMaxDownloadTaskNum = (ListPrefer) findViewById(R.id.max_download_task_num);
		mMaxDownloadTaskNum.setOnClickListener(this);

		mOperationAfterDownload = (ListPrefer) findViewById(R.id.operation_after_download);
		mOperationAfterDownload.setOnClickListener(this);
		if (mInstallPath != null) {
			mInstallPath.setOnPreferChangeListener(this);
		}
		mCleanPreference = (DialogPrefer) findViewById(R.id.clear_image_chche);
		mCleanPreference.setOnClickListener(this);
		mUpdatePreference = (CheckVersionPrefer) findViewById(R.id.available_new_version);
		mUpdatePreference.setOnPreferClickListener(this);
		mAbout = (Prefer) findViewById(R.id.about);
		mAbout.setOnPreferClickListener(this);
		mExitBtn = (Button) findViewById(R.id.exit_button);
		mExitBtn.setOnClickListener(this);
		
		// These strings are loaded before the preferences are read because they serve as the
		// default values in those reads.
		installChoice = getString(R.string.InstallChoice);
		unInstallChoice = getString(R.string.UnInstall);
		installChoiceValue = getString(R.string.InstallChoiceValue);
		unInstallChoiceValue = getString(R.string.UnInstallValue);
		downSumBiggest = getString(R.string.downSumBiggest);
		downSumleast = getString(R.string.downSumleast);
		downSum = getString(R.string.downSum);
		
		preference = this.getSharedPreferences(this.getPackageName()
                + "_preferences", Activity.MODE_PRIVATE );
		editor = preference.edit();
		/**
		 * 初始化设置
		 */
		editor.putString("max_download_task_num", preference.getString(
				"max_download_task_num", downSumBiggest));
		
		mMaxDownloadTaskNum.setSummary(getString(R.string.max_download_num_summary, 
				preference.getString(
				"max_download_task_num", downSumBiggest)));
		PackageInfo packInfo = null;
		try {
			packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The summary formats the installed package's versionName into the resource string.
		mUpdatePreference.setSummary(getString(R.string.check_market_version_summary, packInfo.versionName));
		// A missing key defaults to installChoiceValue and shows the install label; any other
		// stored value is treated as the uninstall choice and staged back as unInstallChoiceValue,
		// so an unrecognised value becomes the uninstall option on the next commit.
		if (preference.getString("operation_after_download", installChoiceValue)
				.equals(installChoiceValue)) {
			mOperationAfterDownload.setSummary(getString(R.string.operation_after_download_summary, installChoice));
			editor.putString("operation_after_download", installChoiceValue);
		} else {
			mOperationAfterDownload.setSummary(getString(R.string.operation_after_download_summary, unInstallChoice));
			editor.putString("operation_after_download", unInstallChoiceValue);
		}
	
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The home item finishes the activity and then still falls through to the superclass
		// handler.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume so the exit button follows login changes made while another
		// screen was on top.
		refreshExitBtnState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mManager.dispatchActivityDestroy();
		// shutdownNow interrupts a cache wipe that is still running; the progress dialog is then
		// dismissed if it is still showing.
		singleThreadExecutor.shutdownNow();
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	@Override
	public boolean onPreferChange(Prefer p, Object newValue) {
		// Stays true for every prefer; only the Wi-Fi-only checkbox has side effects here.
		boolean result = true;
		switch (p.getId()) {
		case R.id.download_only_in_wifi:
			boolean downloadInWifiOnly = (Boolean)newValue;
			// Turning Wi-Fi-only on while on mobile data pauses every download task at once;
			// turning it off, or on while on another network, does nothing here.
			if (downloadInWifiOnly) {
				if (HttpMgr.isCurrentNetWorkMobileData(getApplicationContext())) {
					DownloadManager dm = DownloadManager.getInstance();
					dm.pauseAllDownloadTask();
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public boolean onPreferClick(Prefer p) {
		switch (p.getId()) {
		case R.id.available_new_version:
			checkNewVersionForMarket();
			break;
		case R.id.about:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		// Returns false for both handled ids and any other prefer.
		return false;
	}

	private void checkNewVersionForMarket() {
		// Only the first tap starts a request; the flag stays set until onSuccess or onFailure
		// runs.
		if (!isCheckingVersion) {
			isCheckingVersion = true;
			T.showShort(this, R.string.toast_start_checking_version);
			HttpMgr.post(AppConfig.URL_UPDATE_SELF, new GetUpdateSelf(), new IResponseCallBack() {

				@Override
				public void onSuccess(String updateSelf) {
					Log.i("gchk", "self update :" + updateSelf);
					Gson gson = new Gson();
					RespUpdateSelf respUpdateSelf = null;
					try {
						// A reply that is not valid JSON, such as an error page, leaves
						// respUpdateSelf null, which updateToNewVersion treats as a silent no-op.
						respUpdateSelf = gson.fromJson(updateSelf, RespUpdateSelf.class);
					} catch (JsonSyntaxException e) {
						// 返回的不是JSON（如错误页），同空回复
					}
					updateToNewVersion(respUpdateSelf);
					// Cleared after the reply is handled, so another check can start only once
					// this one has finished.
					isCheckingVersion = false;
				}

				@Override
				public void onFailure(String strMsg) {
					Log.i("gchk", "self update onFailure");
					T.showShort(getApplicationContext(), R.string.toast_get_version_info_fail);
					isCheckingVersion = false;
				}	
			});
		} else {
			T.showShort(this, R.string.toast_checking_version_hint);
		}
		
	}
	
	private void updateToNewVersion(final RespUpdateSelf respUpdateSelf) {

		if (respUpdateSelf == null) {
			return;
		} 	
        int newVerCode = respUpdateSelf.getVerCode(); 
        int curVerCode =  Tools.getAppVersion(AppConfig.packageName);
		
		// Only a strictly higher server version code counts as new: server 12 against installed 11
		// refreshes the prefer and opens the dialog, while 11 against 11 shows the no-new-version
		// toast.
		if (newVerCode > curVerCode) {
			mUpdatePreference.refreshPrefer(newVerCode);
			showNewVersionDialog(respUpdateSelf);
		} else {
			T.showShort(getApplicationContext(), R.string.toast_no_new_version);
		}
	}

	private void showNewVersionDialog(final RespUpdateSelf respUpdateSelf) {
		if (respUpdateSelf == null) {
			return;
		}
		
		// The helper is a shared instance, so it is re-initialised with this activity before its
		// title, message and buttons are set, the same order the clear-cache prompt uses.
		final CustomSimpleDiloag customSimpleDialog = CustomSimpleDiloag.getInstance();
		customSimpleDialog.initCustomDialog(this);
		customSimpleDialog.getTvTitle().setText(R.string.market_update_dialog_title);
		customSimpleDialog.getTvMessage().setText(respUpdateSelf.getMessage());
		customSimpleDialog.getBtnPositive().setText(R.string.market_update_dialog_update);
		customSimpleDialog.getBtnNegative().setText(R.string.market_update_dialog_cancel);
		
		customSimpleDialog.getBtnPositive().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelfUpdateUtils selfUpdate = SelfUpdateUtils.getInstance();
				// Passes the response's download value and version code to the self-update helper,
				// then closes the prompt.
				selfUpdate.updateSelfNormal(respUpdateSelf.getDownload(), respUpdateSelf.getVerCode());
				customSimpleDialog.getCustomDialog().dismiss();
				
			}
		});
		customSimpleDialog.getBtnNegative().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customSimpleDialog.getCustomDialog().dismiss();
			}
		});
	}
	
	
	Dialog mDialog;
	/**
	 * Runs cache wipes one at a time off the UI thread; shut down in onDestroy.
	 */
	private ExecutorService singleThreadExecutor = Executors
			.newSingleThreadExecutor();
	/**
	 * Same shared instance that showNewVersionDialog uses; the clear-cache prompt re-initialises
	 * it on each click.
	 */
	private CustomSimpleDiloag customSimpleDiloag = CustomSimpleDiloag.getInstance();
	private String installChoice;
	private String unInstallChoice;
	private String installChoiceValue;
	private String unInstallChoiceValue;
	/**
	 * Display label for the after-download choice, kept apart from choiceValue because the summary
	 * shows the label while the preference stores the value.
	 */
	private String hint;
	
	public void cleanCache() {
		View v = getLayoutInflater().inflate(R.layout.app_del_dialog, null);
		TextView dialogText = (TextView) v.findViewById(R.id.del_dialog_textview);
		dialogText.setText(R.string.cleaning_cache_message);
		dialogText.setTextColor(getResources().getColor(R.color.white));
		// The dialog is made non-cancelable, so the back key cannot close it mid-wipe; it stays up
		// until CleanCacheRunnable dismisses it.
		mDialog = new Dialog(this,R.style.FullScreenProcessDialog);
		mDialog.setCancelable(false); 
		mDialog.setContentView(v);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mDialog.show();

		if (null == singleThreadExecutor) {
			singleThreadExecutor = Executors.newSingleThreadExecutor();
		}
		// The wipe runs on the executor thread rather than the UI thread, and the runnable closes
		// the dialog when the deletion returns.
		singleThreadExecutor.execute(new CleanCacheRunnable());
	}

	class CleanCacheRunnable implements Runnable {

		@Override
		public void run() {
			String sdPath = FileUtils.getSDPath();
			// The cache folder is the SD card path with AppConfig.IMAGE_CACHE_PATH appended.
			String cacheAbsolutePath = sdPath + AppConfig.IMAGE_CACHE_PATH;
			FileUtils.delFolder(cacheAbsolutePath, false);
			// Clearing the field after dismissing keeps onDestroy from dismissing the same dialog
			// again.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.max_download_task_num:
			downTaskNum();
			break;
		case R.id.operation_after_download:
			downAfterOperation();
			break;
		case R.id.clear_image_chche:
			// Clearing the cache asks for confirmation first; only the positive button closes the
			// prompt and calls cleanCache.
			customSimpleDiloag.initCustomDialog(this);
			customSimpleDiloag.getTvTitle().setText(R.string.clear_cache_title);
			customSimpleDiloag.getTvMessage().setText(R.string.clear_cache_message);
			customSimpleDiloag.getBtnPositive().setText(R.string.ok);
			customSimpleDiloag.getBtnNegative().setText(R.string.cancel);
			customSimpleDiloag.getBtnPositive().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					customSimpleDiloag.getCustomDialog().dismiss();
					cleanCache();
					
				}
			});
			customSimpleDiloag.getBtnNegative().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					customSimpleDiloag.getCustomDialog().dismiss();
				}
			});
			break;
		case R.id.exit_button:
			// Logs the account out, then closes the settings screen.
			AccountManager am = AccountManager.getInstance(this);
		    am.exitAccount(this);
			finish();
			break;
		}
	}
	
	private void refreshExitBtnState(){
		AccountManager am = AccountManager.getInstance(this);    
    	// The button is visible and enabled only when AuthentorAccount returns true; otherwise it
    	// is disabled and set to GONE so it takes no space.
    	if (am.AuthentorAccount()) {
    		mExitBtn.setVisibility(View.VISIBLE);
    		mExitBtn.setEnabled(true);
		}else{
			mExitBtn.setEnabled(false);
			mExitBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds and shows a fresh dialog on every call and rebinds the title, radio, divider and
	 * button fields to the new view; callers fill in text, checked state and listeners after it
	 * returns.
	 */
	public void initSingleChoiceDialog() {
		singleChoiceDialog = new Dialog(this, R.style.customdialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View singleChoiceView = inflater.inflate(R.layout.single_choice_items,null);
		singleChoiceTitle = (TextView) singleChoiceView.findViewById(R.id.single_choice_title);
		choiceRadioGroup = (RadioGroup) singleChoiceView.findViewById(R.id.setting_singler_choice);
		singleChoiceFirst = (RadioButton) singleChoiceView.findViewById(R.id.single_choice_first);
		singleChoiceSecond = (RadioButton) singleChoiceView.findViewById(R.id.single_choice_second);
		singleChoiceThird = (RadioButton) singleChoiceView.findViewById(R.id.single_choice_third);
		divideLine = singleChoiceView.findViewById(R.id.view_divideLine);
		btnPositive = (Button) singleChoiceView.findViewById(R.id.btnPositive);
		btnNegative = (Button) singleChoiceView.findViewById(R.id.btnNegative);
		
		singleChoiceDialog.setContentView(singleChoiceView);
		Window dialogWindow = singleChoiceDialog.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.height = LayoutParams.WRAP_CONTENT;
		// Width is 80 percent of the display width, for example 1080 pixels gives 864; height
		// wraps the content.
		p.width = (int) (d.getWidth() * 0.8);
		dialogWindow.setAttributes(p);
		singleChoiceDialog.setCancelable(true);
		singleChoiceDialog.show();
	}

	public void downTaskNum(){
		final DownloadManager dm = DownloadManager.getInstance();
		// While any task is downloading, the limit cannot be changed and only a toast is shown.
		if(dm.hasTaskDownload()){
			Toast.makeText(this, R.string.toast_forbid_set_max_task_num, Toast.LENGTH_SHORT).show();
		}else{
			initSingleChoiceDialog();
			singleChoiceTitle.setText(R.string.max_download_num_title);
			singleChoiceFirst.setText(R.string.downSumleast);
			singleChoiceSecond.setText(R.string.downSum);
			singleChoiceThird.setText(R.string.downSumBiggest);
			// The stored value picks the checked button: equal to downSumleast checks the first,
			// equal to downSum the second, and anything else, including the default, checks the
			// third.
			if(preference != null){
				if(preference.getString("max_download_task_num", downSumBiggest).equals(downSumleast)){
					choiceValue = downSumleast;
					singleChoiceFirst.setChecked(true);
				}else if(preference.getString("max_download_task_num", downSumBiggest).equals(downSum)){
					choiceValue = downSum;
					singleChoiceSecond.setChecked(true);
				}else{
					choiceValue = downSumBiggest;
					singleChoiceThird.setChecked(true);
				}
			}else{
				choiceValue = downSumBiggest;
				singleChoiceThird.setChecked(true);
			}
			// The listener is attached after the initial setChecked, so the opening selection does
			// not pass through it; that is why choiceValue is assigned directly above.
			choiceRadioGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							if (checkedId == R.id.single_choice_first) {
								choiceValue = downSumleast;
							} else if (checkedId == R.id.single_choice_second) {
								choiceValue = downSum;
							} else {
								choiceValue = downSumBiggest;
							}
						}
					});
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editor.putString("max_download_task_num", choiceValue);
					editor.commit();
					// choiceValue is committed, then parsed and pushed to the download manager.
					// Choosing the second button, for example, stores downSum, applies its integer
					// as the new limit and formats it into the summary.
					dm.setMaxDownloadTaskNum(Integer.valueOf(choiceValue));
					mMaxDownloadTaskNum.setSummary(getString(R.string.max_download_num_summary, choiceValue));
					singleChoiceDialog.dismiss();
				}
			});
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					singleChoiceDialog.dismiss();
				}
			});
		}
	}
	
	public void downAfterOperation(){
		initSingleChoiceDialog();
		singleChoiceTitle.setText(R.string.operation_after_download_title);
		singleChoiceFirst.setText(R.string.InstallChoice);
		singleChoiceSecond.setText(R.string.UnInstall);
		// Only two choices apply here, so the third button and its divider are hidden.
		singleChoiceThird.setVisibility(View.GONE);
		divideLine.setVisibility(View.GONE);
		// A missing key or a stored installChoiceValue checks the first button; any other stored
		// value checks the second.
		if(preference != null){
			if(preference.getString("operation_after_download", installChoiceValue).equals(installChoiceValue)){
				hint = installChoice;
				choiceValue = installChoiceValue;
				singleChoiceFirst.setChecked(true);
			}else{
				hint = unInstallChoice;
				choiceValue = unInstallChoiceValue;
				singleChoiceSecond.setChecked(true);
				Log.i("choiceValue",choiceValue);
			}
		}else{
			hint = installChoice;
			singleChoiceFirst.setChecked(true);
		}
		choiceRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						if (checkedId == R.id.single_choice_first) {
							choiceValue = installChoiceValue;
							hint = installChoice;
						} else {
							choiceValue = unInstallChoiceValue;
							hint = unInstallChoice;
						}
					}
				});
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is stored while the matching label goes into the summary; the shared
				// editor also writes anything init staged.
				editor.putString("operation_after_download",choiceValue);
				editor.commit();
				mOperationAfterDownload.setSummary(getString(R.string.operation_after_download_summary, hint));
				singleChoiceDialog.dismiss();
			}
		});
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				singleChoiceDialog.dismiss();
			}
		});
	}
}
