// Stand-in for androidx.activity.result.contract.ActivityResultContracts (shrunk name W.F_2, the
// merged contracts told apart by id): 0 RequestMultiplePermissions (String[] -> Map<String, Boolean>;
// id chosen here, wry's launcher), 1 OpenMultipleDocuments (String[] mime types -> List<Uri>),
// 3 RequestPermission (String -> Boolean), 4 StartActivityForResult (Intent -> c.a_2).
package W;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class F_2 {
    public final int id;

    public F_2(int id) {
        if (id != 0 && id != 1 && id != 3 && id != 4) {
            throw new IllegalArgumentException("unknown contract " + id);
        }
        this.id = id;
    }

    /** True for the contracts answered through requestPermissions. */
    public boolean isPermissionRequest() {
        return id == 0 || id == 3;
    }

    public String[] permissions(Object input) {
        return id == 3 ? new String[] {(String) input} : (String[]) input;
    }

    public Intent createIntent(Context context, Object input) {
        if (id == 4) {
            return (Intent) input;
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, (String[]) input)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .setType("*/*");
    }

    public Object parseResult(int resultCode, Intent data) {
        if (id == 4) {
            return new c.a_2(resultCode, data);
        }
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.getData() != null) {
                uris.add(data.getData());
            }
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        }
        return new ArrayList<>(uris);
    }

    /**
     * Grant results come straight from onRequestPermissionsResult's arrays here, while the real
     * contracts read them from the result intent's extras and give false or an empty map when the
     * result is not RESULT_OK.
     */
    public Object parsePermissionResult(String[] permissions, int[] grantResults) {
        if (id == 3) {
            return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            granted.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return granted;
    }
}
