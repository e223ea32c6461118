/*
 * Checks how BusinessHostUtil merges the latest per-service hosts with defaults keyed by ReqServer
 * and stores the result. Keys come back in lower case, a blank latest value falls back to the
 * default, and entries with no default are kept. A save with nothing non-blank to write leaves the
 * stored map unchanged.
 */
package com.torritor.sy.sdk.core.utils.host;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torritor.sy.sdk.core.SyGlobalUtils;
import com.torritor.sy.sdk.core.factory.UtilFactory;
import com.torritor.sy.sdk.core.http.ReqServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BusinessHostUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private UtilFactory util;

    @Before
    public void setUp() {
        SyGlobalUtils.init(context);
        util = SyGlobalUtils.syUtil();
    }

    @Test
    public void theMergedMapIsSavedAndReadBackBothWays() {
        Map<ReqServer, String> defaults = new EnumMap<>(ReqServer.class);
        defaults.put(ReqServer.API, "https://api.default");
        defaults.put(ReqServer.PAY, "https://pay.default");
        defaults.put(ReqServer.LOG, "https://log.default");
        Map<String, String> latest = new HashMap<>();
        latest.put("Api", "https://api.new");
        latest.put("PAY", "");
        latest.put("Extra", "https://extra.new");
        // Api and PAY differ in case from the enum names; PAY is blank, and Extra has no default.
        BusinessHostUtil.saveBusinessHost(latest, defaults, util);

        Map<String, String> expected = new HashMap<>();
        expected.put("api", "https://api.new");
        expected.put("pay", "https://pay.default");
        expected.put("log", "https://log.default");
        expected.put("extra", "https://extra.new");
        assertEquals(expected, BusinessHostUtil.getBusinessHost(util));
        // Reading through the factory or through a plain Context gives the same map.
        assertEquals(expected, BusinessHostUtil.getBusinessHost(context));
    }

    @Test
    public void nothingToSaveKeepsTheStoredMap() {
        assertEquals(Collections.emptyMap(), BusinessHostUtil.getBusinessHost(context));
        // With null defaults the latest map alone is saved; a null latest map, and then a
        // blank-only map over empty defaults, change nothing.
        BusinessHostUtil.saveBusinessHost(Collections.singletonMap("api", "https://api.new"), null, util);
        BusinessHostUtil.saveBusinessHost(null, null, util);
        BusinessHostUtil.saveBusinessHost(Collections.singletonMap("api", ""), Collections.emptyMap(), util);
        assertEquals(Collections.singletonMap("api", "https://api.new"), BusinessHostUtil.getBusinessHost(util));
    }
}
