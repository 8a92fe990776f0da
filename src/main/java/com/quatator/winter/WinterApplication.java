package com.quatator.winter;

import android.app.Application;

import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.quatator.yssdk.YSSDK;

/**
 * The manifest's application. It hands itself to YSSDK, which initSDK needs, and configures the
 * customer-service SDK, whose options UnityPlayerActivity reads back through options().
 */
public class WinterApplication extends Application {

    private YSFOptions options;

    @Override
    public void onCreate() {
        super.onCreate();

        YSSDK.getInstance().setApplication(this);

        // 配置客服SDK
        Unicorn.config(this, options());
    }

    public YSFOptions options() {
        if (options == null) {
            options = new YSFOptions();
            // 客服SDK的权限申请由QiyuRequestPermissionEvent处理
            options.requestPermissionEvent = new QiyuRequestPermissionEvent(getApplicationContext());
        }
        return options;
    }
}
