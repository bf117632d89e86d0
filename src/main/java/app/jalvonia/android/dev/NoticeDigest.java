/*
 * Supplier that hands NoticeBatch's show call the preview already carried by a Notice.
 */
package app.jalvonia.android.dev;

import kotlin.jvm.internal.Lambda;

final class NoticeDigest extends Lambda implements F1.a_2 {
    public final Notice notice;

    public NoticeDigest(Notice notice) {
        super(0);
        this.notice = notice;
    }

    @Override
    public final Object a() {
        return notice.preview;
    }
}
