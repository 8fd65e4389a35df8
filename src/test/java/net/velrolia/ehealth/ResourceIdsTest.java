/*
 * Reads the R.java that aapt generated under target/aapt-r and checks that every int field in it
 * has the same value in the compiled R class. The regex matches either a class header, which sets
 * the current inner type, or an int assignment, which is checked by reflection on R$type.
 */
package net.velrolia.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Every resource that aapt compiles keeps the id that the first commit's R gives it. */
public class ResourceIdsTest {
    @Test
    public void aaptIdsMatchTheFirstCommitR() throws Exception {
        String generated = new String(Files.readAllBytes(Paths.get("target/aapt-r/R.java")), "UTF-8");
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x[0-9a-f]+);").matcher(generated);
        String type = null;
        int count = 0;
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
                continue;
            }
            Class<?> cls = Class.forName("net.velrolia.ehealth.R$" + type);
            // Parsing as a long and then casting keeps an id at or above 0x80000000 from
            // overflowing parseInt.
            assertEquals(type + "." + m.group(2), (int) Long.parseLong(m.group(3).substring(2), 16),
                    cls.getField(m.group(2)).getInt(null));
            count++;
        }
        // Fails if fewer than 101 ids were matched, so a changed file format cannot pass by
        // matching nothing.
        assertTrue(count > 100);
    }
}
