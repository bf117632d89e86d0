// Adapter: the invented name media.MediaTypes for okhttp3.MediaType's companion, handing on to
// it: parse(s) = MediaType.get(s).
package media;

public final class MediaTypes {
    public static okhttp3.MediaType parse(String mediaType) {
        return okhttp3.MediaType.get(mediaType);
    }
}
