/*
 * Checks the failover host list SyHostUtil keeps in preferences. Entries are trimmed of spaces and
 * trailing slashes, the list holds at most four, a failed host moves to the end, and a new host
 * goes second. initHosts writes only when no list is stored yet.
 */
package com.torritor.sy.sdk.core.utils.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SyHostUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hostsFailOverAndTakeNewOnes() {
        // Five entries are given, but only the first four are kept.
        SyHostUtil.initHosts(context, "https://a.example///, https://b.example ,https://c.example,https://d.example,https://e.example");
        assertEquals(Arrays.asList("https://a.example", "https://b.example", "https://c.example", "https://d.example"),
                SyHostUtil.getAllHosts(context));
        assertEquals("https://a.example", SyHostUtil.getHost(context));

        // The failed host is matched despite its trailing slash; it goes to the back, and the next
        // host is returned.
        assertEquals("https://b.example", SyHostUtil.reportFailedAndGetNext(context, "https://a.example/"));
        assertEquals(Arrays.asList("https://b.example", "https://c.example", "https://d.example", "https://a.example"),
                SyHostUtil.getAllHosts(context));

        // The new host takes second place, and the list is cut back to four by dropping the last.
        SyHostUtil.addNewHost(context, " https://n.example/ ");
        assertEquals(Arrays.asList("https://b.example", "https://n.example", "https://c.example", "https://d.example"),
                SyHostUtil.getAllHosts(context));

        SyHostUtil.clearHosts(context);
        assertEquals("", SyHostUtil.getHost(context));
    }

    @Test
    public void initWritesOnlyAnEmptyListAndKnownHostsMoveRatherThanRepeat() {
        // With no list stored, a failure report returns null.
        assertNull(SyHostUtil.reportFailedAndGetNext(context, "https://a.example"));
        SyHostUtil.addNewHost(context, "https://a.example");
        SyHostUtil.initHosts(context, "https://x.example");
        assertEquals(Collections.singletonList("https://a.example"), SyHostUtil.getAllHosts(context));

        SyHostUtil.addNewHost(context, "https://b.example");
        SyHostUtil.addNewHost(context, "https://c.example");
        SyHostUtil.addNewHost(context, "https://b.example");
        SyHostUtil.addNewHost(context, "https://a.example");
        // Known hosts move rather than repeat, so the list ends as a, b, c, and a report for the
        // empty host returns a.
        assertEquals("https://a.example", SyHostUtil.reportFailedAndGetNext(context, ""));
        assertEquals(Arrays.asList("https://a.example", "https://b.example", "https://c.example"), SyHostUtil.getAllHosts(context));
    }

    @Test
    public void theFormatTrimsTrailingSlashesAndDropsBlankEntries() {
        // The /// entry trims to nothing and is dropped like the empty one; /x// keeps its path
        // and becomes /x.
        assertEquals(Arrays.asList("https://a.example/x", "https://b.example"),
                SyHostUtil.getHostListFormat(" https://a.example/x//,, ///, https://b.example/ "));
        assertEquals(Collections.emptyList(), SyHostUtil.getHostListFormat(null));
    }
}
