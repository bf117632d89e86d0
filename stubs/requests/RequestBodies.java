// Adapter: the invented name requests.RequestBodies for okhttp3.RequestBody's companion, handing
// on to it: create(content, type) = RequestBody.create(content, type).
package requests;

public final class RequestBodies {
    public static okhttp3.RequestBody create(String content, okhttp3.MediaType type) {
        return okhttp3.RequestBody.create(content, type);
    }
}
