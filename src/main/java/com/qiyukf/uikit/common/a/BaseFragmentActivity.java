/*
 * An abstract FragmentActivity base that wraps each content view in a vertical layout topped by an
 * inflated title bar. It then styles that bar from a UICustomization, or from colour strings in
 * a_2.a().d() when a_2.a().e() is true. onCreate fixes class loaders on saved state, requests an
 * orientation and initialises the SDK if needed, all before a subclass calls setContentView.
 * setContentView then builds the container, wires the back button and applies the styling. The
 * titleBar field is assigned only while hasTitleBar() returns true, and the configuration, focus
 * and setup paths check that same flag before touching it.
 */
package com.qiyukf.uikit.common.a;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.qiyukf.module.log.UnicornLog;
import com.qiyukf.nimlib.u.q;
import com.qiyukf.uikit.common.fragment.TFragment;
import com.qiyukf.uikit.common.ui.imageview.HeadImageView;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.n.a_2;
import com.qiyukf.unicorn.o.c_2;
import com.qiyukf.unicorn.o.i;
import com.qiyukf.unicorn.o.n;
import com.qiyukf.unicorn.o.o;
import com.qiyukf.unicorn.o.p;
import com.qiyukf.unicorn.o.y;
import com.qiyukf.unicorn.ui.activity.LeaveMessageActivity;
import com.qiyukf.unicorn.ui.activity.LeaveMsgCustomFieldMenuActivity;

public abstract class BaseFragmentActivity extends FragmentActivity {

	private static final String TAG = "BaseFragmentActivity";

	/**
	 * Root of the inflated title bar; it stays null when hasTitleBar() returns false, and
	 * subclasses such as BlackTitleBarActivity style it directly.
	 */
	protected ViewGroup titleBar;
	/**
	 * Looked up in setupTitleBar; configTitleBarUI changes its image only when it is non-null and
	 * showBackIcon() is true.
	 */
	private ImageView backIcon;

	private boolean destroyed = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, which restores fragment and saved-state data from this
		// same Bundle.
		intercept(this, savedInstanceState);
		super.onCreate(savedInstanceState);

		// The orientation is requested before any layout exists, so the first layout is built for
		// the chosen orientation.
		configOrientation();

		y.a(this);

		// SDK 尚未初始化时先进行初始化
		if (!Unicorn.isInit()) {

			Unicorn.initSdk();

			UnicornLog.i(TAG, "onCreate, !SDKCache.hasServiceInited()");
		}

		UnicornLog.i(TAG, "onCreate, savedInstanceState: " + this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		UnicornLog.i(TAG, "onDestroy");
		destroyed = true;
	}

	@Override
	public void onBackPressed() {
		invokeFragmentManagerNoteStateNotSaved();

		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		y.a(this);

		// Acts only when a title bar exists and n.f() holds: landscape goes full screen and pads
		// the bar by n.d() on both sides, while portrait clears the flags and the padding.
		if (hasTitleBar() && n.f()) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				changeFullScreen(this, true);
				titleBar.setPadding(n.d(), 0, n.d(), 0);
			} else {
				changeFullScreen(this, false);
				titleBar.setPadding(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Adds or removes the fullscreen and hide-navigation flags on top of the decor view's current
	 * flags, so unrelated flags already set are kept.
	 */
	public void changeFullScreen(Activity context, boolean fullScreen) {
		View decorView = context.getWindow().getDecorView();

		int uiOptions = decorView.getSystemUiVisibility();
		if (fullScreen) {
			uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

			// On API 28 and later, short-edge cutout mode lets full-screen content extend into a
			// display cutout; leaving full screen restores the default mode.
			if (Build.VERSION.SDK_INT >= 28) {
				WindowManager.LayoutParams lp = context.getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				context.getWindow().setAttributes(lp);
			}
		} else {
			uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
			uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

			if (Build.VERSION.SDK_INT >= 28) {
				WindowManager.LayoutParams lp = context.getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
				context.getWindow().setAttributes(lp);
			}
		}
		decorView.setSystemUiVisibility(uiOptions);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated without a parent, so the XML root's layout attributes are dropped; every
		// overload ends in contentView, which supplies new ones when it wraps the view.
		View view = LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		// The view is wrapped before setupTitleBar runs, because setupTitleBar finds the bar's
		// views by id and they exist only once the wrapped view is attached.
		super.setContentView(contentView(view));
		setupTitleBar();
		setSoftHideKeyBoardTargetVIC(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(contentView(view), params);
		setupTitleBar();
		setSoftHideKeyBoardTargetVIC(this);
	}

	private void setSoftHideKeyBoardTargetVIC(Activity activity) {
		// 屏幕方向跟随传感器时不设置
		if (c_2.b() && getUICustomization().screenOrientation != 2) {
			o.a(activity);
		}
	}

	/**
	 * With a title bar, the view sits below a bar of height ysf_title_bar_height; it gets height 0
	 * and weight 1, so it fills all remaining height. Without a title bar the view is returned
	 * unchanged.
	 */
	private View contentView(View view) {
		if (hasTitleBar()) {
			LinearLayout containerLayout = new LinearLayout(this);
			containerLayout.setOrientation(LinearLayout.VERTICAL);

			// Inflated with the container as parent for its layout params but not attached, then
			// added below with explicit width and height.
			titleBar = (ViewGroup) LayoutInflater.from(this).inflate(titleBarLayout(), containerLayout, false);
			containerLayout.addView(titleBar, ViewGroup.LayoutParams.MATCH_PARENT,
					(int) getResources().getDimension(R.dimen.ysf_title_bar_height));

			view.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					0,
					1));
			containerLayout.addView(view);
			if (c_2.b()) {
				p.a(this, containerLayout, getUICustomization());
			}
			return containerLayout;
		}

		return view;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Only re-enters full screen; when n.b(this) is false, the current flags and padding are
		// left as they are.
		if (hasFocus && hasTitleBar()) {
			if (n.b(this)) {
				// 全屏
				changeFullScreen(this, true);
				titleBar.setPadding(n.d(), 0, n.d(), 0);
			}
		}
	}

	// 返回的布局根节点一定是ViewGroup，否则contentView中的强转会有问题
	private int titleBarLayout() {
		UICustomization customization = getUICustomization();
		// A null customization gives the left-aligned layout unless a subclass overrides
		// forceTitleCenter() to return true.
		if ((customization != null && customization.titleCenter) || forceTitleCenter()) {
			return R.layout.ysf_title_bar_center;
		} else {
			return R.layout.ysf_title_bar;
		}
	}

	/**
	 * 如果不需要统一的标题栏，可以重写 hasTitleBar() 返回 false，然后自己加载 titleBar
	 */
	private void setupTitleBar() {
		if (hasTitleBar()) {
			// Sets the activity's title again so it reaches the bar's title TextView, which exists
			// only now.
			setTitle(getTitle());

			View backBtn = findViewById(R.id.ysf_title_bar_back_area);
			backIcon = (ImageView) findViewById(R.id.ysf_title_bar_back_view);
			if (showBackIcon()) {
				backBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onTitleBarBackPressed();
					}
				});
				// The drawable is tinted in place with SRC_IN, using the same colour that setTitle
				// applies to the title text.
				if (a_2.a().e()) {
					Drawable drawable = backIcon.getDrawable();
					drawable.setColorFilter(Color.parseColor(a_2.a().d().r()), PorterDuff.Mode.SRC_IN);
				}
			} else {
				backIcon.setVisibility(View.GONE);
			}

			configTitleBarUI();
		}
	}

	@Override
	public void setTitle(int titleId) {
		String text = getString(titleId);
		setTitle(text);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

		// Before setContentView, or with no title bar, this lookup returns null and only the
		// window title changes.
		TextView titleTv = (TextView) findViewById(R.id.ysf_title_bar_title);
		if (titleTv != null) {
			titleTv.setText(title);
			if (a_2.a().e()) {
				titleTv.setTextColor(Color.parseColor(a_2.a().d().r()));
			}
		}
	}

	/**
	 * 设置客服的头像
	 */
	public void setAvatar(Bitmap avatar, String alias, boolean isStaffAvatar) {
		// The avatar block replaces the title text only when isShowTitleAvatar() is true and both
		// the layout and the image view are found; a null or empty alias hides the alias label.
		TextView titleTv = findViewById(R.id.ysf_title_bar_title);
		if (isShowTitleAvatar()) {
			LinearLayout avatarLayout = findViewById(R.id.ysf_ll_title_bar_avatar);
			TextView avatarTextTv = findViewById(R.id.ysf_tv_title_bar_avatar);
			HeadImageView headImageView = findViewById(R.id.ysf_iv_title_bar_avatar);
			if (avatarLayout != null && headImageView != null) {
				avatarLayout.setVisibility(View.VISIBLE);
				if (getUICustomization() != null) {
					headImageView.setShape(getUICustomization().avatarShape);
				}
				if (avatarTextTv != null) {
					if (!TextUtils.isEmpty(alias)) {
						avatarTextTv.setVisibility(View.VISIBLE);
						avatarTextTv.setText(alias);
						if (a_2.a().e()) {
							avatarTextTv.setTextColor(Color.parseColor(a_2.a().d().r()));
						}
					} else {
						avatarTextTv.setVisibility(View.GONE);
					}
				}

				headImageView.setImageBitmap(avatar);
				if (titleTv != null) {
					titleTv.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * When a_2.a().e() is true and d().t() is false, the result is d().m() == 1. When t() is true,
	 * it needs d().b() == 1 and is then false only for c() == 1 with d() == 0; for example b=1,
	 * c=1, d=2 gives true. When e() is false, the UICustomization flag decides.
	 */
	protected boolean isShowTitleAvatar() {

		if (a_2.a().e()) {
			if (!a_2.a().d().t()) {
				return a_2.a().d().m() == 1;
			} else {
				if (a_2.a().d().b() == 1) {
					return a_2.a().d().c() != 1 || a_2.a().d().d() != 0;
				}
				return false;
			}
		} else {
			if (getUICustomization() != null) {
				return getUICustomization().isShowTitleAvatar;
			}
			return false;
		}

	}

	/**
	 * Also returns 0 before the first layout pass, since getHeight() is 0 until the bar is
	 * measured.
	 */
	protected int getTitleBarHeight() {
		if (titleBar != null && titleBar.getVisibility() == View.VISIBLE) {
			return titleBar.getHeight();
		}

		return 0;
	}

	protected TextView addTextMenu(int resId) {
		return addTextMenu(getString(resId));
	}

	/**
	 * A dark bar gets the light text selector and a light bar gets the dark one.
	 */
	protected TextView addTextMenu(String text) {
		TextView actionMenu = (TextView) LayoutInflater.from(this).inflate(R.layout.ysf_action_bar_right_text_menu, null);
		if (isDarkStyle()) {
			actionMenu.setTextColor(getResources().getColorStateList(R.color.ysf_title_bar_text_color_light_selector));
		} else {
			actionMenu.setTextColor(getResources().getColorStateList(R.color.ysf_title_bar_text_color_dark_selector));
		}
		actionMenu.setText(text);
		addViewMenu(actionMenu);

		return actionMenu;
	}

	protected View addViewMenu(int resId) {
		return addViewMenu(LayoutInflater.from(this).inflate(resId, null));
	}

	/**
	 * Without a title bar the actions layout is absent, so the view is returned but never
	 * attached.
	 */
	protected View addViewMenu(View view) {
		LinearLayout actionLayout = findViewById(R.id.ysf_title_bar_actions_layout);
		if (actionLayout != null) {
			actionLayout.addView(view);
		}

		return view;
	}

	/**
	 * 按 UICustomization.screenOrientation 设置屏幕方向：1 为横屏，2 为跟随传感器，其余为竖屏
	 */
	private void configOrientation() {
		UICustomization customization = getUICustomization();
		// A null customization forces portrait, even for the two leave-message activities that
		// otherwise keep their own orientation.
		if (customization == null) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}
		if (this instanceof LeaveMessageActivity || this instanceof LeaveMsgCustomFieldMenuActivity){
			return;
		}

		if (customization.screenOrientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (customization.screenOrientation == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	protected void configTitleBarUI() {
		UICustomization customization = getUICustomization();
		if (customization == null) {
			return;
		}
		// Background priority is a positive resource id, then a non-zero colour, then the a_2
		// colour; if none applies, the bar keeps its layout background.
		if (customization.titleBackgroundResId > 0) {
			titleBar.setBackgroundResource(customization.titleBackgroundResId);
		} else if (customization.titleBackgroundColor != 0) {
			titleBar.setBackgroundColor(customization.titleBackgroundColor);
		} else if (a_2.a().e()) {
			titleBar.setBackgroundColor(Color.parseColor(a_2.a().d().q()));
		}

		// 状态栏颜色
		if (customization.statusBarColor != 0) {
			p.b(this, customization.statusBarColor);
		} else {
			if (a_2.a().e()) {
				p.b(this, Color.parseColor(a_2.a().d().q()));
				p.a(this, Color.parseColor(a_2.a().d().p().e()));
			} else {
				p.b(this, getResources().getColor(R.color.ysf_white));
			}
		}

		if (showBackIcon() && backIcon != null && customization.titleBackBtnIconResId != 0) {
			backIcon.setImageResource(customization.titleBackBtnIconResId);
		}
		// The dark style overrides the back icon set just above, including a custom
		// titleBackBtnIconResId, and makes the title white.
		if (isDarkStyle()) {
			ImageView backIcon = (ImageView) findViewById(R.id.ysf_title_bar_back_view);
			TextView title = (TextView) findViewById(R.id.ysf_title_bar_title);

			backIcon.setImageResource(R.drawable.ysf_title_bar_back_icon_white);
			title.setTextColor(0xffffffff);
		}
	}

	// 如果子类重写了此方法，一定要返回自定义的有效值
	protected UICustomization getUICustomization() {
		// Never returns null here: before init, or when c_2.g() or its uiCustomization is null,
		// each call builds a new default instance, so changes made to it are not kept.
		if (!Unicorn.isInit()) {
			return new UICustomization();
		}
		if (com.qiyukf.unicorn.c_2.g() != null && com.qiyukf.unicorn.c_2.g().uiCustomization != null) {
			return com.qiyukf.unicorn.c_2.g().uiCustomization;
		}

		return new UICustomization();
	}

	// 标题栏是否为深色样式
	private boolean isDarkStyle() {
		UICustomization customization = getUICustomization();
		// titleBarStyle 1 marks the dark style; any other value, or a null customization, counts
		// as light.
		return customization != null && customization.titleBarStyle == 1;
	}

	// 子类标题栏不需要默认标题栏时，调用该方法去掉默认标题栏
	protected boolean hasTitleBar() {
		return true;
	}

	// titlebar 是否需要显示返回按钮图标
	protected boolean showBackIcon() {
		return true;
	}

	// 如果需要子类的标题总是使用titlebar_center布局(即居中)
	// 标题栏返回按钮左对齐的情况下，可以调用
	protected boolean forceTitleCenter() {
		return false;
	}

	/**
	 * title bar 左侧返回按钮被点击
	 * 如需修改返回点击事件的逻辑，可以重写该方法
	 */
	protected void onTitleBarBackPressed() {
		onBackPressed();
	}

	/**
	 * commitAllowingStateLoss lets the replace go through after state has been saved, at the cost
	 * of losing it on restore; any exception is only logged.
	 */
	protected void replaceFragment(int containerViewId, TFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(containerViewId, fragment);
		try {
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			UnicornLog.e(TAG, "replaceFragment is error", e);
		}
	}

	/**
	 * 判断当前Activity是否已经标记为“被销毁”状态。&nbsp;<b>如果是，
	 * 所有可能改变Activity状态的操作都应避免。</b>
	 *
	 * @return true表示当前Activity已被销毁；false表示尚未被销毁，可放心执行相关操作。
	 */
	protected boolean isDestroyedCompatible() {
		return isDestroyedCompatible17();
	}

	/**
	 * 等效于 Activity.isDestroyed()
	 */
	private boolean isDestroyedCompatible17() {
		return super.isDestroyed();
	}

	/**
	 * 通知FragmentManager当前状态未保存。
	 */
	private void invokeFragmentManagerNoteStateNotSaved() {
		q.a(getSupportFragmentManager(), "noteStateNotSaved", null);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The framework handles the result first, then i.a receives the same arguments.
		i.a(this, requestCode, permissions, grantResults);
	}

	/**
	 * Acts only on API 28 and 29 with non-null saved state. It sets the activity's class loader on
	 * the Bundle and on every Bundle value under the androidx saved-state registry key, so their
	 * parcelled objects can be read with the app's classes.
	 */
	private void intercept(Context context, Bundle intent) {
		if (context != null && intent != null) {
			if (Build.VERSION.SDK_INT != 29 && Build.VERSION.SDK_INT != 28) {
				return;
			}
			intent.setClassLoader(context.getClassLoader());
			Bundle bundle = intent.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
			if (bundle != null) {
				for (String key : bundle.keySet()) {
					Object obj = bundle.get(key);
					if (obj instanceof Bundle) {
						((Bundle) obj).setClassLoader(context.getClassLoader());
					}
				}
			}
		}
	}
}
