// Stand-in for Tinker's TinkerInstaller (hot-patch host library): install, and receive a downloaded patch.
package com.tencent.tinker.lib.tinker;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

import java.io.File;

public class TinkerInstaller {

    private static Class<? extends DefaultTinkerResultService> resultServiceClass;

    /**
     * Remembers the service that receives patch results.
     */
    public static void install(DefaultApplicationLike applicationLike,
                         Class<? extends DefaultTinkerResultService> serviceClass) {
        // The applicationLike is ignored here, while Tinker's install builds its Tinker instance
        // from it.
        resultServiceClass = serviceClass;
    }

    /**
     * A patch cannot be applied here: the file is only checked (present and non-empty), and that
     * outcome goes to the installed result service.
     */
    public static void onReceiveUpgradePatch(Context context, String patchPath) {
        File patch = new File(patchPath);
        PatchResult result = new PatchResult();
        result.isSuccess = patch.isFile() && patch.length() > 0;
        result.rawPatchFilePath = patchPath;
        if (resultServiceClass == null) {
            TinkerLog.e("Tinker.TinkerInstaller", "no result service installed, patch result dropped: " + result);
            return;
        }
        Intent intent = new Intent(context, resultServiceClass);
        intent.putExtra(DefaultTinkerResultService.RESULT_EXTRA, result);
        context.startService(intent);
    }
}
