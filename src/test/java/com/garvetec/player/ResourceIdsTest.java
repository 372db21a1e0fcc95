/*
 * Guards the checked-in R.java, which is the R the code compiles against: the ids aapt assigns
 * to src/main/res during the build (target/aapt/gen) must be exactly the same, type by type.
 */
package com.garvetec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ResourceIdsTest {
    private static final Pattern TOKEN =
            Pattern.compile("class\\s+(\\w+)|int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)");

    /** "type.name" → id of every constant in an R.java. */
    static TreeMap<String, String> ids(File f) throws Exception {
        TreeMap<String, String> m = new TreeMap<>();
        String type = "";
        Matcher t = TOKEN.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        while (t.find()) {
            if (t.group(1) != null) type = t.group(1);
            else m.put(type + "." + t.group(2), t.group(3).toLowerCase());
        }
        return m;
    }

    @Test public void aaptIdsMatchCheckedInR() throws Exception {
        // aapt writes R.java flat into -J or into the package's folders, depending on its version.
        File gen = new File("target/aapt/gen/com/garvetec/player/R.java");
        if (!gen.exists()) gen = new File("target/aapt/gen/R.java");
        TreeMap<String, String> checkedIn = ids(new File("src/main/java/com/garvetec/player/R.java"));
        assertTrue(checkedIn.size() > 100);
        assertEquals(checkedIn, ids(gen));
    }
}
