/*
 * Replaces the base title-bar styling with a black background, a white back icon and white title
 * text, ignoring every UICustomization and status-bar setting.
 */
package com.qiyukf.uikit.common.a;

import android.widget.ImageView;
import android.widget.TextView;

import com.qiyukf.unicorn.R;

public abstract class BlackTitleBarActivity extends BaseFragmentActivity {

	@Override
	protected void configTitleBarUI() {
		titleBar.setBackgroundResource(R.drawable.ysf_title_bar_bg_black);

		ImageView backIcon = (ImageView) findViewById(R.id.ysf_title_bar_back_view);
		TextView title = (TextView) findViewById(R.id.ysf_title_bar_title);

		backIcon.setImageResource(R.drawable.ysf_title_bar_back_icon_white);
		title.setTextColor(0xffffffff);
	}
}
