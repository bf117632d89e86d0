/*
 * Stand-in server, APK updates: serves the APK files the build put beside this class on the classpath
 * (server/apk/<name>: update.apk is a newer build of the app, signed as the app under the start) over https.
 *   GET /apk/{name}   the file's bytes (application/vnd.android.package-archive), 404 when there is none
 */
package server;

import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class Apks {
    static void install(StandInServer server) {
        server.rawRoute("GET", "/apk/([A-Za-z0-9._-]+)", (request, path) -> {
            try (InputStream in = Apks.class.getResourceAsStream("apk/" + path.group(1))) {
                if (in == null) {
                    return StandInServer.error(404, "not_found");
                }
                return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().readFrom(in));
            }
        });
    }
}
