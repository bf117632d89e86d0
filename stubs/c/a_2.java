// Stand-in for androidx.activity.result.ActivityResult (shrunk name c.a_2): i_2 is the result code,
// j the returned data.
package c;

import android.content.Intent;

public final class a_2 {
    public final int i_2;
    public final Intent j;

    public a_2(int resultCode, Intent data) {
        this.i_2 = resultCode;
        this.j = data;
    }

    @Override
    public String toString() {
        return "ActivityResult{resultCode=" + i_2 + ", data=" + j + "}";
    }
}
