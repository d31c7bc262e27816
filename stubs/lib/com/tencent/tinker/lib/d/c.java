// Stand-in for Tinker's TinkerInstaller (hot-patch host library): install, and receive a downloaded patch.
package com.tencent.tinker.lib.d;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.lib.e.a;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

import java.io.File;

public class c {

    private static Class<? extends DefaultTinkerResultService> resultServiceClass;

    /**
     * Remembers the service that receives patch results.
     */
    public static void a(DefaultApplicationLike applicationLike,
                         Class<? extends DefaultTinkerResultService> serviceClass) {
        resultServiceClass = serviceClass;
    }

    /**
     * A patch cannot be applied here: the file is only checked (present and non-empty), and that
     * outcome goes to the installed result service.
     */
    public static void a(Context context, String patchPath) {
        File patch = new File(patchPath);
        com.tencent.tinker.lib.service.a result = new com.tencent.tinker.lib.service.a();
        result.isSuccess = patch.isFile() && patch.length() > 0;
        result.rawPatchFilePath = patchPath;
        if (resultServiceClass == null) {
            a.a("Tinker.TinkerInstaller", "no result service installed, patch result dropped: " + result);
            return;
        }
        Intent intent = new Intent(context, resultServiceClass);
        intent.putExtra(DefaultTinkerResultService.RESULT_EXTRA, result);
        context.startService(intent);
    }
}
