/*
 * Builds a binary file of NUL-separated text runs and checks how AscStrings extracts them:
 * stringsToDir writes the kept runs one per line to a file under the given folder and returns that
 * file's path, and getVerionsList groups runs around version-like strings. The second test checks
 * that a missing input ends in FileNotFoundException.
 */
package ralsaRo;

import com.test.rebuilttool.TestSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ralsaRo.beans.IpaVersionBean;

import static org.junit.Assert.assertEquals;

public class AscStringsTest {
    private final File dir = new File(TestSupport.TARGET, "test-strings");

    @Test
    public void stringsToDirWritesRunsAndVersionLines() throws IOException {
        List<String> runs = Arrays.asList("1.0.1", "aaa", "bbb", "2.0", "ccc", "ddd", "eee", "fff", "ggg", "hhh",
                "zzz.q", "4007xx", "iii", "jjj", "kkk", "lll", "mmm", "nnn");
        File bin = new File(dir, "app.bin");
        // ISO-8859-1 keeps each char as one byte; the leading two-char run "ab" is expected to be
        // dropped, since the assertion below compares the output to the runs without it.
        FileUtils.writeStringToFile(bin, "ab\0" + String.join("\0", runs) + "\n", StandardCharsets.ISO_8859_1);
        AscStrings ascStrings = new AscStrings();
        ascStrings.open(bin.getPath());

        String out = ascStrings.stringsToDir(new File(dir, "out").getPath());

        assertEquals(runs, FileUtils.readLines(new File(out), StandardCharsets.UTF_8));
        List<IpaVersionBean> versions = ascStrings.getVerionsList();
        assertEquals(2, versions.size());
        // Worked case: "1.0.1" starts an entry whose line is each following run prefixed by "__",
        // up to "ggg"; "2.0" falls inside that entry instead of starting a new one, and "hhh" is
        // left out.
        assertEquals("__1.0.1__aaa__bbb__2.0__ccc__ddd__eee__fff__ggg", versions.get(0).getLine().toString());
        // Version-like runs inside one entry are listed together, here "1.0.1" and "2.0".
        assertEquals(Arrays.asList("1.0.1", "2.0"), versions.get(0).getVersionStr());
        // "zzz.q" starts no entry but "4007xx" does, and its line stops at "mmm", leaving "nnn"
        // out.
        assertEquals("__4007xx__iii__jjj__kkk__lll__mmm", versions.get(1).getLine().toString());
    }

    @Test(expected = FileNotFoundException.class)
    public void stringsToDirOfMissingFileFails() throws IOException {
        AscStrings ascStrings = new AscStrings();
        ascStrings.open(new File(dir, "nothere.bin").getPath());
        ascStrings.stringsToDir(new File(dir, "out").getPath());
    }
}
