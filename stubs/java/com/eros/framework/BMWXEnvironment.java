// Stand-in for the Eros framework (not served): what the framework keeps of the running app, and
// where the page bundle's local copy lies on the device.
package com.eros.framework;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class BMWXEnvironment {
    public static Context mApplicationContext;

    /**
     * Resolves bmlocal://path to a file URL of that path in the bundle's local copy, which lies in
     * the app's files dir under "bundle" (bmlocal://assets/a.png is files/bundle/assets/a.png).
     */
    public static String loadBmLocal(Context context, Uri uri) {
        File bundle = new File(context.getFilesDir(), "bundle");
        return Uri.fromFile(new File(bundle, uri.getAuthority() + uri.getPath())).toString();
    }
}
