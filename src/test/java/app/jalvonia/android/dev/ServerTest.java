package app.jalvonia.android.dev;

import java.io.File;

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
}
