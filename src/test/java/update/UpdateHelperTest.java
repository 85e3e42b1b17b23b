/*
 * Checks UpdateHelper's version readers: readPlistVer parses a plist file on disk, and the other
 * readers pull fields out of a JSON text. Each reader has a fallback for bad or incomplete input:
 * -1 for an unparseable plist, 0 for numbers and an empty result for the jar version.
 */
package update;

import com.test.rebuilttool.TestSupport;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpdateHelperTest {

    @Test
    public void readPlistVerThroughPList() throws IOException {
        File plist = new File(TestSupport.TARGET, "test.plist");
        // A plist holding an integer under SKADNETWORKIDKEY; readPlistVer returns that integer,
        // here 7.
        FileUtils.writeStringToFile(plist, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>SKADNETWORKIDKEY</key><integer>7</integer></dict></plist>", StandardCharsets.UTF_8);
        assertEquals(7, UpdateHelper.readPlistVer(plist));

        FileUtils.writeStringToFile(plist, "not a plist", StandardCharsets.UTF_8);
        // The same file overwritten with non-plist text gives -1 instead of an exception.
        assertEquals(-1, UpdateHelper.readPlistVer(plist));
    }

    @Test
    public void versionReadersOnEmptyAndPartialJson() {
        // Empty text counts as no data: each numeric reader gives 0 and the jar version gives "".
        assertEquals(0, UpdateHelper.getAndroidKeywordVersion(""));
        assertEquals(0, UpdateHelper.getiOSKeywordVersion(""));
        assertEquals(0, UpdateHelper.getPlistVersion(""));
        assertEquals("", UpdateHelper.getMainJarVersion(""));

        // Only androidVersion and skAdVersion are present, so getAndroidKeywordVersion reads 3,
        // getPlistVersion reads 5, and the iOS reader falls back to 0.
        String partial = "{\"androidVersion\":3,\"skAdVersion\":5}";
        assertEquals(3, UpdateHelper.getAndroidKeywordVersion(partial));
        assertEquals(0, UpdateHelper.getiOSKeywordVersion(partial));
        assertEquals(5, UpdateHelper.getPlistVersion(partial));
        // The absent jar version is only required to be empty by MTUtils.isEmpty, not equal to "".
        assertTrue(MTUtils.isEmpty(UpdateHelper.getMainJarVersion(partial)));
    }
}
