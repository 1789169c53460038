/*
 * Checks ProtocolSdk parsing against a fixed protocol file, and checks that a scheduled reload
 * brings in a newly listed code.
 */
package uml.tech.bigdata.sdkconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.hutool.core.io.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProtocolSdkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parseKeepsPositionsAndListedCodes() {
        // Reads stubs/protocol.json relative to the working directory. The daily midnight cron
        // keeps a reload out of the test, and the expected map shows that this file lists 2601 to
        // 2603 but not 9999.
        ProtocolSdk sdk = new ProtocolSdk(new File("stubs/protocol.json").toURI().toString(), "0 0 0 * * *");
        // TreeMap orders keys as strings, so the numeric codes come before did and the params
        // entries.
        assertEquals("{2601=1, 2602=116.397, 2603=39.916, did=DEV001, params0=#, params1=1, params2=DEV001, "
                        + "params3=CAN, params4=2601:1,2602:116.397,2603:39.916,9999:7}",
                sdk.parseProtocolString("#$1$DEV001$CAN$2601:1,2602:116.397,2603:39.916,9999:7").toString());
    }

    @Test
    public void reloadPicksUpAddedCode() throws Exception {
        File definition = folder.newFile("protocol.json");
        FileUtil.writeUtf8String("{\"2601\":\"status\"}", definition);
        // This cron fires every second. The file at first lists only 2601, so 2602 is dropped
        // until a reload.
        ProtocolSdk sdk = new ProtocolSdk(definition.toURI().toString(), "* * * * * *");
        String message = "#$1$DEV001$CAN$2601:1,2602:116.397";
        assertFalse(sdk.parseProtocolString(message).containsKey("2602"));
        FileUtil.writeUtf8String("{\"2601\":\"status\",\"2602\":\"lon\"}", definition);
        // Polls up to 50 times, 100 ms apart (about 5 seconds), for a scheduled reload to pick up
        // the rewritten file.
        for (int i = 0; i < 50 && !sdk.parseProtocolString(message).containsKey("2602"); i++) {
            Thread.sleep(100);
        }
        assertEquals("116.397", sdk.parseProtocolString(message).get("2602"));
    }
}
