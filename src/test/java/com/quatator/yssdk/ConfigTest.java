/*
 * Checks how the SDK reads its configuration: values from the properties file in the assets, JSON
 * parameter strings turned into maps, and login provider names turned into LOGINTYPE values.
 */
package com.quatator.yssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quatator.winter.AppTest;
import com.quatator.yssdk.login.LOGINTYPE;
import com.quatator.yssdk.util.SDKUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The SDK's configuration: its properties file, JSON parameters and provider names. */
public class ConfigTest extends AppTest {

    @Test
    public void sdkPropertiesComeFromTheAssets() {
        SDKUtil util = new SDKUtil(RuntimeEnvironment.getApplication());
        assertEquals("1.0.0", util.getSdkPropperty("SDK_VERSION"));
        // A key that is missing from the file gives null rather than an exception.
        assertNull(util.getSdkPropperty("NO_SUCH_KEY"));
    }

    @Test
    public void jsonParametersBecomeAMapAndBadInputAnEmptyOne() {
        Map<String, Object> map = SDKUtil.jsonStrParamToMap("{\"level\":3,\"boss\":{\"hp\":0}}");
        // The number stays an Integer, because assertEquals compares it as a boxed object; the
        // nested object stays a JSONObject and is not turned into a map.
        assertEquals(3, map.get("level"));
        assertTrue(map.get("boss") instanceof JSONObject);
        // Null, empty, an array and truncated JSON all give an empty map instead of an exception.
        for (String bad : new String[] {null, "", "[1,2]", "{\"level\":"}) {
            assertTrue(SDKUtil.jsonStrParamToMap(bad).isEmpty());
        }
    }

    @Test
    public void unknownProviderNameStopsTheConfigurationThere() {
        assertThrows(IllegalArgumentException.class, () -> YSSDK.getInstance().initSDKConfig(
                Arrays.asList("LT_Google", "LT_Nobody", "LT_Facebook"), Collections.emptyList()));
        // The names are read in order: LT_Google is added before LT_Nobody throws, and LT_Facebook
        // is never reached.
        assertEquals(Collections.singletonList(LOGINTYPE.LT_Google), YSSDK.getInstance().LoginTypes);
    }
}
