package app.jalvonia.android.dev;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void startsWithThePluginAndAnswersDeviceName() throws Exception {
        Host host = Host.start();
        assertNotNull(host.activity.webView);
        String reply = host.handle("{\"cmd\":\"deviceName\",\"args\":{}}");
        assertTrue(reply, reply.startsWith("RESOLVE \"Android ("));
    }
}
