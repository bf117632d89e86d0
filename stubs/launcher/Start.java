/*
 * The start: runs the stand-in server on 127.0.0.1:443, then the app under Robolectric (the Android host) through
 * Session, which reads the page's calls from standard input, one JSON object a line, and prints each reply.
 */
package launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import server.StandInServer;

public final class Start {
    public static void main(String[] args) throws Exception {
        File dir = new File("target/standin");
        StandInServer server = StandInServer.start(dir, 443);
        StandInServer.trust(dir);
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        server.web.shutdown();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {ShadowTransferDigest.class, ShadowOs.class, ShadowApkDataSource.class, ShadowSigningInfo.class})
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public static final class Session {
        @Test
        public void run() throws Exception {
            Host host = Host.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) {
                    continue;
                }
                String out;
                try {
                    out = host.handle(line);
                } catch (Exception e) {
                    out = "ERROR " + e;
                }
                if (out != null) {
                    System.out.println(out);
                    System.out.flush();
                }
            }
        }
    }
}
