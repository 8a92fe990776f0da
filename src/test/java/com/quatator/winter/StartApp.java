package com.quatator.winter;

import android.net.Uri;

import com.quatator.yssdk.R;

import errorlog.ErrorLogServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README), not a test: the error-log server stand-in at sdk_error_report_url, then
 * the app launched as Android launches it, for a few seconds in which the SDKs answer. With
 * -Drobolectric.logging=stdout the log goes to standard output; what the game receives is under the
 * tag Unity. pom.xml keeps it out of the test run.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.sdk_error_report_url);
        ErrorLogServer server = new ErrorLogServer(Uri.parse(url).getPort(), System.out);
        try {
            startApp();
            for (int i = 0; i < 50; i++) {
                idle();
                Thread.sleep(100);
            }
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
