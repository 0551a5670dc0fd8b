/*
 * Shows a two-page settings screen: an account page with subscription details, and a settings page
 * whose navigation list swaps one of several panes into a shared content area. Pager scroll
 * callbacks record the current page and build that page's views. Clicking a navigation item
 * inflates its pane and wires that pane's controls. Radio choices go straight into the app
 * settings store, and the password and child-lock panes call the license service. The diagnosis
 * pane runs a five-step network check chained through callbacks and logged in an analytics event,
 * and a license listener, registered only while resumed, refreshes the account page.
 */
package com.prilelix.view;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Constraints;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import b00li.analytics.Grab;
import b00li.analytics.GrabAppUseEvent;
import b00li.analytics.GrabString;
import b00li.listener.IListener;
import b00li.tv.ProductConfig;
import b00li.tv.TVUMLicense;
import b00li.util.EnvironmentTesting;
import b00li.util.InputMethodUtil;
import b00li.util.LocaleManager;
import b00li.util.Logger;
import b00li.util.ViewUtil;
import b00li.widget.GeneralListView;
import b00li.widget.ToggleRadioGroupTableLayout;

import com.prilelix.SGSettings;
import com.prilelix.PrileLixApplication;
import com.prilelix.effect.GravityCompoundDrawable;
import com.prilelix.widget.SettingNavItemWidget;
import com.jalrovio.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {
	/**
	 * Optional hook run each time a diagnosis actually starts, just before the first step; a click
	 * made while a run is in progress returns before reaching it.
	 */
	public Runnable onBeginDiagnose;

	private SGSettings _appSettings;
	private FragmentViewPager _viewPager;
	/**
	 * Index of the pager page last reported by onPageScrolled; -1 until the first scroll callback,
	 * so neither page is built before then.
	 */
	private int _currentPage = -1;
	private List<CustomPagerAdapter.AdapterItem> _tabs;
	private FragmentTabsLayout tbls_content;
	/**
	 * Navigation entries read by the list's data adapter and by the item click handler; positions
	 * in this list match positions in the navigation list.
	 */
	private List<CategoryItem> _categorys;
	private GeneralListView glv_navs;
	/**
	 * Shared host for the settings panes; _setContentView empties it before adding a pane, so it
	 * holds one pane at a time.
	 */
	private ConstraintLayout ctly_content;

	//diagnose tab rg
	private ConstraintLayout ctly_diagnose;
	private TextView tv_internet;
	private TextView tv_server;
	private TextView tv_protocol;
	private TextView tv_auth;
	private TextView tv_result;
	private TextView tv_msg;
	private EnvironmentTesting _envTest;
	/**
	 * Appended to the channel-list host in step 2 and passed as the request path in steps 3 and 4.
	 */
	private String _speedTestPath = "/stone";
	/**
	 * Set by step 3 on HTTP success and read by step 4, which marks the protocol row as passed
	 * only when both transports worked.
	 */
	private boolean _httpTestSuccess = false;
	/**
	 * True from the diagnose click until step 5 ends, or until a step finds no product config;
	 * blocks a second run from starting meanwhile.
	 */
	private boolean _testing = false;

	// app update tab rg
	private ConstraintLayout ctly_update_line1;
	private ConstraintLayout ctly_update_line2;
	private TextView tv_label_current;
	private TextView tv_version;
	private TextView tv_label_new;
	private TextView tv_new_version;
	private TextView tv_notice;
	/**
	 * Reassigned by whichever pane is shown last, as are tv_msg and tv_notice, so these fields
	 * always point into the current pane.
	 */
	private Button tv_btn_ok;

	//system set tab rg
	private Button tv_btn_settings;

	// language tab rg
	private RadioGroup rg_language;
	private RadioButton radio_en;
	private RadioButton radio_jp;

	// reset password tab rg
	private EditText et_oldPwd;
	private EditText et_password;
	private EditText et_password2;

	// child lock rg
	private EditText et_accountPwd;
	private EditText et_childlock_password;
	private EditText et_childlock_password2;

	// decoder select rg
	private RadioGroup rg_decoding;
	private RadioButton radio_hard, radio_soft;
	/**
	 * Analytics event for one diagnosis run: created on the click, filled by each step, finished
	 * and cleared in step 5.
	 */
	private GrabAppUseEvent _dianoseEvent;

	// play opt select rg
	private ToggleRadioGroupTableLayout rgtl;

	/**
	 * Id of the registered license-update listener, or -1 when none is registered; the -1 check
	 * stops a second registration.
	 */
	private int _licenseChangeId = -1;

	@Override
	public void onAttach() {
		super.onAttach();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_appSettings = _appCtx.settings();
		// Created once per fragment and reused for every diagnosis run.
		_envTest = new EnvironmentTesting();
	}

	@Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the framework attaches the returned view
		// itself.
		ConstraintLayout settingCtly = (ConstraintLayout) inflater.inflate(R.layout.settings_fragment_layout, container, false);
		this._initView(settingCtly);
		return settingCtly;
	}

	/**
	 * Rebuilds locale-dependent text after a language change: navigation titles are reloaded from
	 * resources and the pager tabs are replaced so their titles use the new locale.
	 */
	@Override public void onLocalChange() {
		super.onLocalChange();
		this._categorys = this._getNavItemDataSource();
		this.glv_navs.notifyDataChange();

		// Once the list has rebound, the item at the last activated index is activated again so
		// the current selection stays highlighted.
		this.glv_navs.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener() {
			@Override public void onNotifyDataFinish(boolean success) {
				if(glv_navs.getLastActivateIndex() != -1) {
					SettingNavItemWidget itemWidget = (SettingNavItemWidget) glv_navs.getItemView(glv_navs.getLastActivateIndex());
					if(itemWidget != null) {
						itemWidget.activateItem(true);
					}
				}
			}
		});

		CustomPagerAdapter pagerAdapter = (CustomPagerAdapter) this._viewPager.getAdapter();
		if(pagerAdapter != null) {
			pagerAdapter.setTabsItem(this.getSettingTabs());
			pagerAdapter.notifyDataSetChanged();
		}
	}

	private void _initView(ConstraintLayout settingCtly) {
		this._viewPager = (FragmentViewPager)settingCtly.findViewById(R.id.setting_pager);
		// With only two tabs, a limit of 3 keeps both pages attached, so findViewById on the pager
		// can reach views of either page.
		this._viewPager.setOffscreenPageLimit(3);

		this.tbls_content = (FragmentTabsLayout)settingCtly.findViewById(R.id.tbls_settings);

		this._tabs = this.getSettingTabs();
		CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(this._ctx, this._tabs);
		this._viewPager.setAdapter(pagerAdapter);
		this.tbls_content.setupWithViewPager(this._viewPager, true);

		// Page building happens in onPageScrolled, which fires repeatedly during a swipe, so
		// _initTabView runs many times; its steps must stay repeatable.
		this._viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				_currentPage = position;
				_initTabView();

				Logger.log(Log.VERBOSE, "onPageScrolled:"+position);
			}

			@Override
			public void onPageSelected(int position) {
				Logger.log(Log.VERBOSE, "onPageSelected:"+position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Logger.log(Log.VERBOSE, "onPageScrollStateChanged:"+state);
			}
		});
	}

	/**
	 * Order matters: _initTabView treats index 0 as the account page and index 1 as the settings
	 * page.
	 */
	private List<CustomPagerAdapter.AdapterItem> getSettingTabs() {
		List<CustomPagerAdapter.AdapterItem> items = new ArrayList<>();
		CustomPagerAdapter.AdapterItem accountItem = new CustomPagerAdapter.AdapterItem(this.getResources().getString(R.string.fragment_setting_tab_title_account_text), R.layout.settings_account_section);
		CustomPagerAdapter.AdapterItem choiceItem = new CustomPagerAdapter.AdapterItem(this.getResources().getString(R.string.fragment_setting_tab_title_settings_text), R.layout.settings_setup_section);
		items.add(accountItem);
		items.add(choiceItem);
		return items;
	}

	/**
	 * Builds one entry per title from four parallel resource arrays read at the same index; the
	 * title array sets the count, and a missing entry in another array yields -1.
	 */
	private List<CategoryItem> _getNavItemDataSource() {
		List<CategoryItem> categoryItems = new ArrayList<>();
		String[] navItems = this.getResources().getStringArray(R.array.settings_setup_nav_items_text);
		TypedArray navIcons = this.getResources().obtainTypedArray(R.array.settings_setup_nav_item_icon);
		TypedArray activeIcons = this.getResources().obtainTypedArray(R.array.settings_setup_nav_item_activated_icon);
		TypedArray contentArr = this.getResources().obtainTypedArray(R.array.settings_setup_nav_item_content_res);

		// Example: for i = 2 the third title is paired with the third icon, activated icon and
		// content layout.
		for(int i = 0; i < navItems.length; i++) {
			CategoryItem categoryItem = new CategoryItem();
			categoryItem.itemTitle = navItems[i];
			categoryItem.itemIconRes = navIcons.getResourceId(i, -1);
			categoryItem.itemActivatedItemRes = activeIcons.getResourceId(i, -1);
			categoryItem.itemContentRes = contentArr.getResourceId(i, -1);
			categoryItems.add(categoryItem);
		}

		// TypedArrays must be recycled after use; the resource ids have already been copied into
		// the items.
		navIcons.recycle();
		activeIcons.recycle();
		contentArr.recycle();
		return categoryItems;
	}

	/**
	 * Builds the page named by _currentPage; any other value, including the initial -1, does
	 * nothing.
	 */
	private void _initTabView() {
		if (this._currentPage == 0) {
			this._updateLicense(0);
		} else if (this._currentPage == 1) {
			// Searched on the whole pager, which works because both pages stay attached.
			this.glv_navs = (GeneralListView) this._viewPager.findViewById(R.id.glv_navs);
			this.ctly_content = (ConstraintLayout) this._viewPager.findViewById(R.id.ctly_content);

			this.glv_navs.setItemNormalTextColor(R.color.fragment_cem_date_list_item_tv_text_color);
			this.glv_navs.setItemActivateTextColor(R.color.main_channel_list_item_activate_color);

			// Binds the adapter only the first time, since this method runs again on every scroll
			// callback.
			if (!this.glv_navs.isInitialize()) {
				this._initNavCategory();
			}

			// Reloads entries from resources and tells the list to rebind them.
			this.setNavItemDataSource(this._getNavItemDataSource());

			this.glv_navs.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
				@Override public void recyclerviewItemLongClick(View view, int position) {
					SettingNavItemWidget settingNavItemWidget = (SettingNavItemWidget) view;
				}
			});

			this.glv_navs.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
				@Override public boolean recyclerViewItemClicked(View view, int position) {
					// getChildAt returns null for an index out of range, including -1 when nothing
					// was activated yet, so the null check covers the first click.
					SettingNavItemWidget lastActivatedItemView = (SettingNavItemWidget) glv_navs.getChildAt(glv_navs.getLastActivateIndex());
					if(lastActivatedItemView != null) {
						lastActivatedItemView.activateItem(false);
					}

					((SettingNavItemWidget)view).activateItem(true);

					// The clicked position indexes _categorys, since the list and this data source
					// share positions.
					SettingsFragment.CategoryItem item = _categorys.get(position);
					_setContentView(item.itemContentRes);
					return true;
				}
			});
		}
	}

	/**
	 * Writes the choice of the clicked radio button to app settings, and only when the button ends
	 * up checked. Network modes are stored as numbers: auto -1, TCP 0, UDP 1, multicast 2.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();
		switch(view.getId()) {
			case R.id.radio_en:
				if(checked) {
					this._appSettings.putString("app.lang", "en");
				}
				break;
			case R.id.radio_jp:
				if(checked) {
					this._appSettings.putString("app.lang", "ja");
				}
				break;
			case R.id.radio_hard:
				if(checked) {
					this._appSettings.putBoolean("play.hardware", true);
				}
				break;
			case R.id.radio_soft:
				if(checked) {
					this._appSettings.putBoolean("play.hardware", false);
				}
				break;
			case R.id.radio_play_auto:
				if(checked) {
					this._appSettings.putNumber("play.network", -1);
				}
				break;

			case R.id.radio_play_tcp:
				if(checked) {
					this._appSettings.putNumber("play.network", 0);
				}
				break;

			case R.id.radio_play_udp:
				if(checked) {
					this._appSettings.putNumber("play.network", 1);
				}
				break;

			case R.id.radio_play_multicast:
				if(checked) {
					this._appSettings.putNumber("play.network", 2);
				}
				break;

		}
	}

	/**
	 * Replaces the entries and refreshes the list if it has been found; before page 1 is built
	 * glv_navs is null and only the field is updated.
	 */
	private void setNavItemDataSource(List<CategoryItem> categoryItems) {
		this._categorys = categoryItems;

		if(this.glv_navs != null) {
			this.glv_navs.notifyDataChange();
		}
	}

	/**
	 * Wires the decoder pane; the stored flag picks which button starts checked, so true shows
	 * hardware and false or unset shows software.
	 */
	private void initDecodingMethodLayout() {
		this.rg_decoding = (RadioGroup) this.ctly_content.findViewById(R.id.rg_decoding);
		this.radio_hard = (RadioButton) this.ctly_content.findViewById(R.id.radio_hard);
		this.radio_soft = (RadioButton) this.ctly_content.findViewById(R.id.radio_soft);

		this.radio_hard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRadioButtonClicked(v);
			}
		});
		this.radio_soft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRadioButtonClicked(v);
			}
		});

		if(this._appSettings.getBoolean("play.hardware")) {
			this.radio_hard.setChecked(true);
		} else {
			this.radio_soft.setChecked(true);
		}
	}

	/**
	 * Any stored language other than "en" checks the Japanese button.
	 */
	private void initLanguageLayout() {
		this.rg_language = (RadioGroup) this.ctly_content.findViewById(R.id.rg_language);
		String language = this._appSettings.getString("app.lang");
		this.radio_en = (RadioButton) this.ctly_content.findViewById(R.id.radio_en);
		this.radio_jp = (RadioButton) this.ctly_content.findViewById(R.id.radio_jp);

		if(language.equals("en")) {
			this.radio_en.setChecked(true);
		} else {
			this.radio_jp.setChecked(true);
		}

		// The English handler switches the locale before saving the setting, while the Japanese
		// handler saves first; both then reapply density and tell the activity the language
		// changed.
		this.radio_en.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocaleManager.getLanguage(_ctx);
				LocaleManager.setNewLocale(_ctx, "en");
				((PrileLixApplication) getActivity().getApplication()).applyDensity(getActivity());
				onRadioButtonClicked(v);

				_activity.onLanguageChange();
			}
		});

		this.radio_jp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRadioButtonClicked(v);
				LocaleManager.setNewLocale(_ctx, "ja");
				((PrileLixApplication) getActivity().getApplication()).applyDensity(getActivity());

				_activity.onLanguageChange();
			}
		});
	}

	private void initResetPasswordLayout() {
		InputMethodUtil.installFocusIME(this.ctly_content, true);
		this.et_oldPwd = (EditText) this.ctly_content.findViewById(R.id.et_oldPwd);
		this.et_password = (EditText) this.ctly_content.findViewById(R.id.et_password);
		this.et_password2 = (EditText) this.ctly_content.findViewById(R.id.et_password2);
		this.tv_btn_ok = (Button) this.ctly_content.findViewById(R.id.tv_btn_ok);
		this.tv_msg = (TextView) this.ctly_content.findViewById(R.id.tv_msg);

		// Setting bounds on both the wrapped drawable and the wrapper is needed because
		// setCompoundDrawables uses each drawable's bounds as they are.
		Drawable checkedImg = this.getResources().getDrawable(R.drawable.warning);
		GravityCompoundDrawable apd = new GravityCompoundDrawable(checkedImg);

		checkedImg.setBounds(0, 0, checkedImg.getIntrinsicWidth(), checkedImg.getIntrinsicHeight());
		apd.setBounds(0, 0, checkedImg.getIntrinsicWidth(), checkedImg.getIntrinsicHeight());

		this.tv_msg.setCompoundDrawables(apd, null, null, null);
		this.tv_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_changePassword();
			}
		});
	}

	/**
	 * Same setup as the reset-password pane, but OK validates the account password and saves a
	 * child-lock password.
	 */
	private void initChildLockLayout() {
		InputMethodUtil.installFocusIME(this.ctly_content, true);
		this.et_accountPwd = (EditText) this.ctly_content.findViewById(R.id.et_AccountPwd);
		this.et_childlock_password = (EditText) this.ctly_content.findViewById(R.id.et_childlock_password);
		this.et_childlock_password2 = (EditText) this.ctly_content.findViewById(R.id.et_childlock_password2);
		this.tv_btn_ok = (Button) this.ctly_content.findViewById(R.id.tv_btn_ok);
		this.tv_msg = (TextView) this.ctly_content.findViewById(R.id.tv_msg);

		Drawable checkedImg = this.getResources().getDrawable(R.drawable.warning);
		GravityCompoundDrawable apd = new GravityCompoundDrawable(checkedImg);

		checkedImg.setBounds(0, 0, checkedImg.getIntrinsicWidth(), checkedImg.getIntrinsicHeight());
		apd.setBounds(0, 0, checkedImg.getIntrinsicWidth(), checkedImg.getIntrinsicHeight());

		this.tv_msg.setCompoundDrawables(apd, null, null, null);
		this.tv_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_changeChildLockPassword();
			}
		});
	}

	private void initPlayOptLayout() {
		this.rgtl = (ToggleRadioGroupTableLayout) this.ctly_content.findViewById(R.id.rgtl);
		this.rgtl.setOnRadioClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRadioButtonClicked(v);
			}
		});
		// The stored number is passed as a tag, so the layout's radio tags must use the values
		// written in onRadioButtonClicked, for example 1 for UDP.
		int index = (int) _appSettings.getNumber("play.network");
		this.rgtl.checkRadioButtonByTag(index);

		this.tv_notice = (TextView) this.ctly_content.findViewById(R.id.tv_notice);

	}

	/**
	 * Wires the diagnosis pane; the final reset shows the not-yet-checked icon on every result
	 * row.
	 */
	private void initDiagnosisLayout() {
		this.ctly_diagnose = (ConstraintLayout) this.ctly_content.findViewById(R.id.ctly_diagnose);
		this.tv_result = (TextView) this.ctly_content.findViewById(R.id.tv_result);
		this.tv_internet = (TextView) this.ctly_content.findViewById(R.id.tv_internet);
		this.tv_server = (TextView) this.ctly_content.findViewById(R.id.tv_server);
		this.tv_protocol = (TextView) this.ctly_content.findViewById(R.id.tv_protocol);
		this.tv_auth = (TextView) this.ctly_content.findViewById(R.id.tv_auth);
		this.tv_msg = (TextView) this.ctly_content.findViewById(R.id.tv_msg);
		this.tv_btn_ok = (Button) this.ctly_content.findViewById(R.id.tv_btn_ok);

		this.tv_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second click during a run only shows a toast and does not start another chain.
				if (_testing) {
					_appCtx.toast(R.string.setting_diagnose_diagnosing, false);

					return;
				}

				if (SettingsFragment.this.onBeginDiagnose != null) {
					SettingsFragment.this.onBeginDiagnose.run();
				}

				// Order matters: _testing is set and the rows are reset before the event is
				// created and step 1 starts, because step callbacks write into that event.
				_testing = true;
				_resetDiagnoseStatus();
				_dianoseEvent = Grab.getInstance().getAppSession().appUse("diagnose");
				_diagnoseEnvironment(1);
			}
		});

		this._resetDiagnoseStatus();
	}

	private void initVersionUpdateLayout() {
		this.ctly_update_line1 = (ConstraintLayout) this.ctly_content.findViewById(R.id.ctly_update_line1);
		this.tv_label_current = (TextView) this.ctly_content.findViewById(R.id.tv_label_current);
		this.tv_version = (TextView) this.ctly_content.findViewById(R.id.tv_version);

		// Reads the installed version name from the update service.
		this.tv_version.setText(this._appCtx.update().getCurrentVersionName());

		this.ctly_update_line2 = (ConstraintLayout) this.ctly_content.findViewById(R.id.ctly_update_line2);
		this.tv_label_new = (TextView) this.ctly_content.findViewById(R.id.tv_label_new);
		this.tv_new_version = (TextView) this.ctly_content.findViewById(R.id.tv_new_version);
		this.tv_notice = (TextView) this.ctly_content.findViewById(R.id.tv_notice);

		// When no newer app is known, the new-version label repeats the current version and the
		// notice text is left as the layout sets it.
		if (this._appCtx.update().getNewAppInfo() != null) {
			this.tv_new_version.setText(this._appCtx.update().getNewAppInfo().versionName);
			String whatsNewTxt = this._appCtx.update().getNewAppInfo().whatsNew;
			if (whatsNewTxt != null) {
				this.tv_notice.setText(whatsNewTxt);
			}
		} else {
			this.tv_new_version.setText(this._appCtx.update().getCurrentVersionName());
		}

		this.tv_btn_ok = (Button) this.ctly_content.findViewById(R.id.tv_btn_ok);
		this.tv_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 0 means already newest, 2 means a download is in progress; any other
				// value shows the generic update message.
				int result = _appCtx.update().checkAndInstallUpdate();

				if (result == 0) {
					_appCtx.toast(R.string.app_update_current_version_newest, false);
				} else if (result == 2) {
					_appCtx.toast(R.string.app_update_new_version_downloading, true);
				} else {
					_appCtx.toast(R.string.app_update_msg, false);
				}
			}
		});
	}

	private void initSystemSettingsLayout() {
		this.tv_btn_settings = (Button) this.ctly_content.findViewById(R.id.tv_btn_settings);
		tv_notice = (TextView) ctly_content.findViewById(R.id.tv_notice);

		tv_btn_settings.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Opens the platform settings screen; the request code 0 is not read anywhere in
				// this fragment.
				startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
			}
		});
	}

	/**
	 * Swaps the shared content area to the given pane layout and runs that pane's setup. A
	 * negative id, from a missing resource entry read as -1, does nothing; an id without a case is
	 * shown but not wired.
	 */
	private void _setContentView(int contentRes) {
		if(contentRes < 0) {
			return;
		}

		/* ViewGroup -> LayoutParams -> Constraints.LayoutParams(android.support.constraint)
		 * android.support.constraint 中的布局对 LayoutParams 有要求，必须为 Constraints.LayoutParams
		 */
		LayoutInflater inflater = LayoutInflater.from(this._ctx);
		// Inflated without a parent, so the view gets no layout params from the XML; the next line
		// supplies full-size ones.
		ConstraintLayout contentView = (ConstraintLayout)inflater.inflate(contentRes, null);
		contentView.setLayoutParams(new Constraints.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Removes the previous pane first, so only the new pane's views can be found by the setup
		// methods below.
		this.ctly_content.removeAllViews();
		this.ctly_content.addView(contentView);

		switch(contentRes) {
			case R.layout.settings_language_layout:
				this.initLanguageLayout();
				break;
			case R.layout.settings_version_update_layout:
				this.initVersionUpdateLayout();
				break;
			case R.layout.settings_reset_password_layout:
				this.initResetPasswordLayout();
				break;
			case R.layout.settings_childlock_layout:
				this.initChildLockLayout();
				break;
			case R.layout.settings_self_diagnosis_layout:
				this.initDiagnosisLayout();
				break;
			case R.layout.settings_system_setup_layout:
				this.initSystemSettingsLayout();
				break;
			case R.layout.settings_decoding_method_layout:
				this.initDecodingMethodLayout();
				break;
			case R.layout.settings_playing_optimization_layout:
				this.initPlayOptLayout();
				break;
		}
	}

	/**
	 * One navigation entry: title, normal and activated icon ids, and the pane layout shown when
	 * it is clicked.
	 */
	public static class CategoryItem {
		public String itemTitle;
		public int itemIconRes;
		public int itemActivatedItemRes;
		/**
		 * Private, but the enclosing fragment can still read it because this class is nested.
		 */
		private int itemContentRes;

		public CategoryItem() {}

		public CategoryItem(String itemTitle, int itemIconRes, int itemActivatedItemRes, int contentRes) {
			this.itemTitle = itemTitle;
			this.itemIconRes = itemIconRes;
			this.itemActivatedItemRes = itemActivatedItemRes;
			this.itemContentRes = contentRes;
		}
	}

	/**
	 * Clears the HTTP flag, empties the message text and puts the pending icon on all four result
	 * rows; each helper skips a null row.
	 */
	private void _resetDiagnoseStatus() {
		this._httpTestSuccess = false;

		if (this.tv_msg != null) {
			this.tv_msg.setText("");
		}

		this._resetResultIcon(this.tv_internet);
		this._resetResultIcon(this.tv_server);
		this._resetResultIcon(this.tv_protocol);
		this._resetResultIcon(this.tv_auth);
	}

	// Runs the diagnose steps in order; each step starts the next one when it ends
	private void _diagnoseEnvironment(final int step) {
		if (step == 1) {
			// Each step defines its analytics property before starting its check, then the
			// callback sets it to "OK" or to the error text.
			this._dianoseEvent.extra.defineProperty("internet", new GrabString(false));

			this._envTest.checkInternet(new EnvironmentTesting.OnDiagnoseInternetCallBack() {
				@Override
				public void onSuccess() {
					Logger.log(Log.VERBOSE, "Connect internet success");
					_updateResultUI(true, tv_internet);
					_dianoseEvent.extra.setValue("internet", "OK");
					// Both outcomes start the next step, so a failed check does not stop the run;
					// only a missing product config in steps 2 to 4 ends it early.
					_diagnoseEnvironment(step + 1);
				}

				@Override
				public void onFailed(String msg) {
					_updateResultUI(false, tv_internet);
					// The step prefix is formatted with the step number, for example 1, and the
					// step's error text is appended.
					String stepTxt = String.format(_ctx.getResources().getString(R.string.setting_diagnose_step_prefix), String.valueOf(step));
					String contentTxt = stepTxt + _ctx.getResources().getString(R.string.fragment_setting_setup_diagonse_check_internet_error_message);
					_updateMessage(contentTxt);

					_dianoseEvent.extra.setValue("internet", contentTxt);
					_diagnoseEnvironment(step + 1);
				}
			});
		} else if (step == 2) {
			this._dianoseEvent.extra.defineProperty("videoServer", new GrabString(false));

			ProductConfig pconfig = this._appCtx.getProductConfig();

			if (pconfig != null) {
				String hostName = pconfig.getChannelListHost(true);

				// The check URL is the channel-list host followed by _speedTestPath.
				hostName += this._speedTestPath;

				this._envTest.checkServerStatus(hostName, new EnvironmentTesting.OnDiagnoseServerCallBack() {
					@Override
					public void onSuccess() {
						Logger.log(Log.VERBOSE, "Connect server statu success");
						_updateResultUI(true, tv_server);
						_dianoseEvent.extra.setValue("videoServer", "OK");
						_diagnoseEnvironment(step + 1);
					}

					@Override
					public void onFailed(int code, String method, String msg) {
						String stepTxt = String.format(_ctx.getResources().getString(R.string.setting_diagnose_step_prefix), String.valueOf(step));
						stepTxt += String.format(_ctx.getResources().getString(R.string.setting_diagnose_step_2_failed_message), String.valueOf(code), method);
						_updateMessage(stepTxt);
						_updateResultUI(false, tv_server);
						_dianoseEvent.extra.setValue("videoServer", stepTxt);
						_diagnoseEnvironment(step + 1);
					}
				});
			} else {
				// Without a product config the chain stops here: _testing is cleared, but the
				// event is not finished and the later steps do not run.
				this._testing = false;
			}
		} else if (step == 3) {
			ProductConfig pconfig = this._appCtx.getProductConfig();

			if (pconfig != null) {
				this._dianoseEvent.extra.defineProperty("httpSpeed", new GrabString(false));

				String hostName = pconfig.getLivePlayHost(true);
				String stepTxt = String.format(this._ctx.getResources().getString(R.string.setting_diagnose_step_prefix), String.valueOf(step));

				// Success reports a rate in kbps; the message and analytics value both show it,
				// for example 512 becomes "512KBPS".
				this._envTest.readServerHttp(hostName, this._speedTestPath, this._appCtx.p2psManager(), new EnvironmentTesting.OnServerHTTPProtocalCallBack() {
					@Override
					public void onSuccess(byte[] rawData, long kbps) {
						String subContent = String.format(_ctx.getResources().getString(R.string.setting_disgnose_http_speed_test_ok), String.valueOf(kbps));
						_updateMessage(stepTxt + subContent);
						_httpTestSuccess = true;
						_dianoseEvent.extra.setValue("httpSpeed", Long.toString(kbps) + "KBPS");
						_diagnoseEnvironment(step + 1);
					}

					@Override
					public void onFailed(int errCode, String msg) {
						// Error code 401 gets a dedicated message; every other code gets the
						// generic HTTP error text. The analytics value keeps the raw code and
						// message either way.
						if (errCode == 401) {
							String subContent = _ctx.getResources().getString(R.string.setting_diagnose_http_speed_test_manager_not_ready);
							_updateMessage(stepTxt + subContent);
						} else {
							String subContent = _ctx.getResources().getString(R.string.setting_diagnose_http_speed_test_unkown_error);
							_updateMessage(stepTxt + subContent);
						}

						_dianoseEvent.extra.setValue("httpSpeed", "[" + errCode + "], msg=[" + msg + "]");

						_diagnoseEnvironment(step + 1);
					}
				});
			} else {
				this._testing = false;
			}
		} else if (step == 4) {
			ProductConfig pconfig = this._appCtx.getProductConfig();

			if (pconfig != null) {
				this._dianoseEvent.extra.defineProperty("rtmfpSpeed", new GrabString(false));

				// Same live-play host lookup as step 3 but with false, and read over RTMFP instead
				// of HTTP.
				String hostName = pconfig.getLivePlayHost(false);
				this._envTest.readServerRtmfp(hostName, this._speedTestPath, this._appCtx.p2psManager(), new EnvironmentTesting.OnServerHTTPProtocalCallBack() {
					@Override
					public void onSuccess(byte[] rawData, long kbps) {
						String subContent = String.format(_ctx.getResources().getString(R.string.setting_disgnose_rtmfp_speed_test_ok), String.valueOf(kbps));
						_updateMessage(subContent);

						_dianoseEvent.extra.setValue("rtmfpSpeed", Long.toString(kbps) + "KBPS");

						// The next step is started before the protocol icon is updated.
						_diagnoseEnvironment(step + 1);

						// 成功, 且 HTTP 协议也通过
						if (_httpTestSuccess){
							_updateResultUI(true, tv_protocol);
						}
					}

					@Override
					public void onFailed(int errCode, String msg) {
						if (errCode == 401) {
							String subContent = _ctx.getResources().getString(R.string.setting_diagnose_http_speed_test_manager_not_ready);
							_updateMessage(subContent);
						} else {
							String subContent = _ctx.getResources().getString(R.string.setting_diagnose_rtmfp_speed_test_unkown_error);
							_updateMessage(subContent);
						}

						_updateResultUI(false, tv_protocol);

						_dianoseEvent.extra.setValue("rtmfpSpeed", "[" + errCode + "], msg=[" + msg + "]");

						_diagnoseEnvironment(step + 1);
					}
				});
			} else {
				this._testing = false;
			}
		} else if (step == 5) {
			this._dianoseEvent.extra.defineProperty("authServer", new GrabString(false));

			// Uses the first configured license server with "/tvum" appended.
			String authAddr = this._ctx.getResources().getStringArray(R.array.user_license_servers)[0] + "/tvum";

			this._envTest.checkServerStatus(authAddr, new EnvironmentTesting.OnDiagnoseServerCallBack() {
				@Override
				public void onSuccess() {
					_updateResultUI(true, tv_auth);

					_dianoseEvent.extra.setValue("authServer", "OK");

					// Both outcomes end the run here: _testing is cleared, the analytics event is
					// finished and the field is cleared so a new run creates a fresh one.
					_testing = false;

					_dianoseEvent.finish();
					_dianoseEvent = null;
				}

				@Override
				public void onFailed(int code, String method, String msg) {
					_updateResultUI(false, tv_auth);
					String stepTxt = String.format(_ctx.getResources().getString(R.string.setting_diagnose_step_prefix), String.valueOf(step));
					String subContent = String.format(_ctx.getResources().getString(R.string.setting_diagnose_connect_authenticate_error), String.valueOf(code), method);
					_updateMessage(stepTxt + subContent);

					_dianoseEvent.extra.setValue("authServer", stepTxt + subContent);

					_testing = false;

					_dianoseEvent.finish();
					_dianoseEvent = null;
				}
			});
		}
	}

	/**
	 * Picks the pass or fail icon and places it at the start of the row.
	 */
	private void _updateResultUI(boolean isSuccess, TextView textView) {
		Drawable checkedImg = null;

		if(isSuccess) {
			checkedImg = this._ctx.getResources().getDrawable(R.drawable.check_ok);
		} else {
			checkedImg = this._ctx.getResources().getDrawable(R.drawable.check_failed);
		}

		// setCompoundDrawables uses the bounds already on the drawable, so they must be set or the
		// icon is not drawn at a visible size.
		checkedImg.setBounds(0, 0, checkedImg.getMinimumWidth(), checkedImg.getMinimumHeight());

		if(textView != null) {
			textView.setCompoundDrawables(checkedImg, null, null ,null);
		}
	}

	private void _resetResultIcon(TextView textView) {
		Drawable checkedImg = this.getResources().getDrawable(R.drawable.check_before);

		checkedImg.setBounds(0, 0, checkedImg.getMinimumWidth(), checkedImg.getMinimumHeight());

		if(textView != null) {
			textView.setCompoundDrawables(checkedImg, null, null ,null);
		}
	}

	/**
	 * Appends a line to the diagnosis message view; null messages are ignored.
	 */
	private void _updateMessage(String msg) {
		if(msg == null || this.tv_msg.getParent() != this.ctly_diagnose.getParent()) { // another pane's message view
			return;
		}

		String oldMsg = this.tv_msg.getText().toString();
		// Each call adds a newline and a space before the text; starting from "" after a reset,
		// the first message becomes "\n text".
		this.tv_msg.setText(oldMsg + "\n " + msg);
	}

	/**
	 * Checks in order: old password filled, new password filled, both new entries equal; the first
	 * failure shows its message and stops.
	 */
	private void _changePassword() {
		final String oldPwd = this.et_oldPwd.getText().toString();
		if(oldPwd.equals("")) {
			this.tv_msg.setVisibility(View.VISIBLE);
			this.tv_msg.setText(R.string.setting_account_origin_password_require);
			return;
		}

		final String newPwd = this.et_password.getText().toString();
		if(newPwd.equals("")) {
			this.tv_msg.setVisibility(View.VISIBLE);
			this.tv_msg.setText(R.string.setting_account_new_password_require);
			return;
		}

		if(!newPwd.equals(this.et_password2.getText().toString())) {
			this.tv_msg.setVisibility(View.VISIBLE);
			this.tv_msg.setText(R.string.setting_account_new_password_not_matching);
			return;
		}

		this.tv_msg.setVisibility(View.GONE);

		TVUMLicense license = this._appCtx.license();
		TVUMLicense.AccountInfo account = license.getCurrentAccountInfo();

		// Changing the password needs a signed-in account with customer info; otherwise a sign-in
		// toast is shown.
		if (account != null && account.hasCustomerInfo()) {
			license.changePasswordForCid(account.cid, oldPwd, newPwd, new TVUMLicense.IOnAPIResult() {
				@Override
				public void onError(String code, String msg) {
					String str = getResources().getString(R.string.setting_account_reset_password_error_msg);
					tv_msg.setText(String.format(str, msg));
					tv_msg.setVisibility(View.VISIBLE);
				}

				@Override
				public void onSuccess(JSONObject data) {
					// After a successful change the account is logged out.
					_appCtx.license().logout();

					_appCtx.toast(R.string.setting_account_password_change_success, false);

					tv_msg.setVisibility(View.GONE);
					et_oldPwd.setText("");
					et_password.setText("");
					et_password2.setText("");
				}
			});
		} else {
			this._appCtx.toast(R.string.setting_account_reset_password_login_msg, false);
		}
	}

	/**
	 * Only the account password is required; the new child-lock password may be empty, and an
	 * empty pair clears the lock.
	 */
	private void _changeChildLockPassword() {
		String accountPwd = this.et_accountPwd.getText().toString();
		if(accountPwd.equals("")) {
			this.tv_msg.setVisibility(View.VISIBLE);
			this.tv_msg.setText(R.string.fragment_setting_childlock_account_password_incorrect_error);
			return;
		}

		final String newPwd = this.et_childlock_password.getText().toString();

		// Example: "1234" and "1243" fail here and show the mismatch message; two empty fields
		// pass.
		if(!newPwd.equals(this.et_childlock_password2.getText().toString())) {
			this.tv_msg.setVisibility(View.VISIBLE);
			this.tv_msg.setText(R.string.fragment_setting_childlock_password_incorrect_error);
			return;
		}

		this.tv_msg.setVisibility(View.GONE);

		TVUMLicense license = this._appCtx.license();
		TVUMLicense.AccountInfo account = license.getCurrentAccountInfo();

		if (account != null && account.hasCustomerInfo()) {
			// The account password is checked against the license service before the child-lock
			// password is saved.
			license.validatePasswordByCid(account.cid, accountPwd, new TVUMLicense.IOnLogin() {

				@Override
				public void onError(String code, String msg) {
					// Error code "AUTH" means a wrong account password; other codes show the
					// server message in the generic error format.
					if ("AUTH".equals(code)) {
						tv_msg.setText(R.string.fragment_setting_childlock_account_password_incorrect_error);
						tv_msg.setVisibility(View.VISIBLE);
					} else {
						String str = getResources().getString(R.string.setting_account_reset_password_error_msg);
						tv_msg.setText(String.format(str, msg));
						tv_msg.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onLogin(TVUMLicense.AccountInfo account) {
					_appCtx.getChildLock().saveChildLockPassword(newPwd);
					// The toast tells whether the lock was cleared or set, based on the saved
					// value.
					if (newPwd.isEmpty()) {
						_appCtx.toast(R.string.fragment_setting_childlock_clear, false);
					} else {
						_appCtx.toast(R.string.fragment_setting_childlock_ok, false);
					}

					tv_msg.setVisibility(View.GONE);

					et_accountPwd.setText("");
					et_childlock_password.setText("");
					et_childlock_password2.setText("");

				}

			});
		} else {
			this._appCtx.toast(R.string.setting_account_reset_password_login_msg, false);
		}
	}

	/**
	 * Binds the navigation list once: vertical layout, item layout and an adapter that reads
	 * _categorys at call time, so replacing the list and notifying shows new entries.
	 */
	private void _initNavCategory() {
		this.glv_navs.setOrientation(LinearLayoutManager.VERTICAL, -1, 0);
		this.glv_navs.setViewAndData(R.layout.settings_setup_nav_item_layout, new GeneralListView.IDataList() {
			@Override
			public int getCount() {
				// Reports 0 while no entries are loaded, so the list can be bound before data
				// arrives.
				return _categorys != null ? _categorys.size() : 0;
			}

			@Override
			public Object getItem(int pos) {
				return _categorys.get(pos);
			}

			@Override
			public void fillView(View itemView, int position, int viewType) {
				ViewGroup viewGroup = (ViewGroup) itemView;
				SettingsFragment.CategoryItem item = _categorys.get(position);

				// Null entries leave the item view as it was.
				if (item == null) {
					return;
				}

				SettingNavItemWidget settingNavItemWidget = (SettingNavItemWidget) viewGroup;

				settingNavItemWidget.setTitleText(item.itemTitle);
				settingNavItemWidget.setNavIconRes(item.itemIconRes);
				settingNavItemWidget.setNavActivatedIconRes(item.itemActivatedItemRes);
			}
		});
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Shows the signed-in panel with account details or the free panel with a login button.
	 * focusId equal to R.id.tv_btn_ok moves focus to that button; 0 leaves focus alone.
	 */
	private void _updateLicense(int focusId) {
		ConstraintLayout ctlyLic = (ConstraintLayout) this._viewPager.findViewById(R.id.ctly_lic_panel);
		ConstraintLayout ctlyFree = (ConstraintLayout) this._viewPager.findViewById(R.id.ctly_free_panel);

		// Both panels live on the account page; if it is not attached yet there is nothing to
		// update.
		if (ctlyLic == null || ctlyFree == null) {
			return;
		}

		TVUMLicense.AccountInfo account = this._appCtx.license().getCurrentAccountInfo();

		if (account != null && account.hasCustomerInfo()) {
			ctlyLic.setVisibility(View.VISIBLE);
			ctlyFree.setVisibility(View.GONE);

			TextView tv_email = (TextView)this._viewPager.findViewById(R.id.tv_email);
			if (tv_email == null) {
				return;
			}

			TextView tv_startTime = (TextView)this._viewPager.findViewById(R.id.tv_startTime);
			if (tv_startTime == null) {
				return;
			}

			TextView tv_expireTime = (TextView)this._viewPager.findViewById(R.id.tv_expireTime);
			if (tv_expireTime == null) {
				return;
			}

			TextView tv_accountType = (TextView)this._viewPager.findViewById(R.id.tv_accountType);
			if (tv_accountType == null) {
				return;
			}

			Button tv_btn_switch = (Button)this._viewPager.findViewById(R.id.tv_btn_switch);
			if (tv_btn_switch == null) {
				return;
			}

			Button tv_btn_buy = (Button)this._viewPager.findViewById(R.id.tv_btn_buy);
			if (tv_btn_buy == null) {
				return;
			}

			// Logging out then re-running with the login button id shows the free panel and
			// focuses its button.
			tv_btn_switch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_appCtx.license().logout();

					_updateLicense(R.id.tv_btn_ok);
				}
			});

			tv_btn_buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity._showSubscription();
				}
			});

			TVUMLicense.ProductInfo product = account.getCurrentProduct();

			tv_email.setText(account.cid);

			// The resource offset is in seconds and SimpleTimeZone takes milliseconds; for example
			// an offset of 3600 becomes 3,600,000 ms, one hour ahead of UTC.
			Calendar calendar = Calendar.getInstance(new SimpleTimeZone(this.getResources().getInteger(R.integer.app_timezone_offset) * 1000, ""));

			// Times are in seconds; the L suffix keeps the multiplication in long arithmetic.
			calendar.setTimeInMillis(product.createTime * 1000L);
			String createTime = ViewUtil.toTextN(calendar.get(Calendar.YEAR), 4) + ".";
			// Calendar months start at 0, so 1 is added; January prints as 01.
			createTime += ViewUtil.toTextN(calendar.get(Calendar.MONTH) + 1, 2) + ".";
			createTime += ViewUtil.toTextN(calendar.get(Calendar.DATE), 2) + " ";
			createTime += ViewUtil.toTextN(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":";
			createTime += ViewUtil.toTextN(calendar.get(Calendar.MINUTE), 2) + ":";
			createTime += ViewUtil.toTextN(calendar.get(Calendar.SECOND), 2);

			tv_startTime.setText(createTime);

			calendar.setTimeInMillis(product.expireTime * 1000L);

			String expireTime = ViewUtil.toTextN(calendar.get(Calendar.YEAR), 4) + ".";

			expireTime += ViewUtil.toTextN(calendar.get(Calendar.MONTH) + 1, 2) + ".";
			expireTime += ViewUtil.toTextN(calendar.get(Calendar.DATE), 2) + " ";
			expireTime += ViewUtil.toTextN(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":";
			expireTime += ViewUtil.toTextN(calendar.get(Calendar.MINUTE), 2) + ":";
			expireTime += ViewUtil.toTextN(calendar.get(Calendar.SECOND), 2);

			tv_expireTime.setText(expireTime);

			// No time left is checked first, so an expired trial shows as expired rather than
			// trial.
			if (product.leftTime <= 0) {
				tv_accountType.setText(R.string.setting_account_info_expired_type_value);
				tv_accountType.setTextColor(this.getResources().getColor(R.color.expired));
			} else if (product.trial) {
				tv_accountType.setText(R.string.setting_account_info_trail_type_value);
				tv_accountType.setTextColor(this.getResources().getColor(R.color.white));
			} else {
				tv_accountType.setText(R.string.setting_account_info_vip_type_value);
				tv_accountType.setTextColor(this.getResources().getColor(R.color.navigator_widget_catgory_item_text_focus_color));
			}
		} else {
			ctlyLic.setVisibility(View.GONE);
			ctlyFree.setVisibility(View.VISIBLE);

			Button tv_btn_ok = (Button)this._viewPager.findViewById(R.id.tv_btn_ok);

			if (focusId != 0) {
				if (focusId == R.id.tv_btn_ok) {
					tv_btn_ok.requestFocus();
				}
			}

			tv_btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.showRegisterLogin();
				}
			});
		}
	}

	/**
	 * Registers the license listener once and refreshes the account page right away, since the
	 * license may have changed while the fragment was paused.
	 */
	@Override public void onResume() {
		super.onResume();

		if (this._licenseChangeId == -1) {
			this._licenseChangeId = this._appCtx.license().addLicenseUpdateListener(new IListener() {
				@Override
				public void onListen() {
					// License changes refresh only while the account page is the current page.
					if (_currentPage == 0) {
						_updateLicense(0);
					}
				}
			});
		}

		this._updateLicense(0);
	}

	@Override public void onPause() {
		super.onPause();

		// Unregisters while paused and resets the id so onResume registers again.
		if (this._licenseChangeId != -1) {
			this._appCtx.license().removeLicenseUpdateListener(this._licenseChangeId);
			this._licenseChangeId = -1;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Also removes a listener still registered, with the same -1 reset.
		if (this._licenseChangeId != -1) {
			this._appCtx.license().removeLicenseUpdateListener(this._licenseChangeId);
			this._licenseChangeId = -1;
		}
	}

	@Override
	public void onDetach() {
		// Drops the notify-finish listener set in onLocalChange, which refers back to this
		// fragment.
		if(this.glv_navs != null) {
			this.glv_navs.setOnNotifyDataSetChangedFinishListener(null);
		}

		super.onDetach();
	}
}
