// Stand-in for androidx.activity.result.ActivityResultCallback (shrunk name c.b_2): a(result) is
// onActivityResult(result).
package c;

public interface b_2 {
    void a(Object result);
}
