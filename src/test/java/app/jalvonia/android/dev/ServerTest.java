package app.jalvonia.android.dev;

import java.io.File;

import launcher.Host;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import server.StandInServer;

/** Runs the stand-in server for a test class; the app's HTTP clients are built once a run, so its trust is set first. */
public abstract class ServerTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = new File("target/standin");
        server = StandInServer.start(dir, 443);
        StandInServer.trust(dir);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.web.shutdown();
    }

    /** A page call as the start dispatches it. */
    static String call(Host host, String cmd, JSONObject args) throws Exception {
        return host.handle(new JSONObject().put("cmd", cmd).put("args", args).toString());
    }

    /** Command arguments from name, value pairs. */
    static JSONObject args(Object... pairs) throws Exception {
        JSONObject args = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        return args;
    }
}
