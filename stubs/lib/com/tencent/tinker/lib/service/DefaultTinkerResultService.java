// Stand-in for Tinker's DefaultTinkerResultService (hot-patch host library): receives a patch result.
package com.tencent.tinker.lib.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Started by TinkerInstaller with the PatchResult in the extra RESULT_EXTRA; hands it to onPatchResult.
 */
public class DefaultTinkerResultService extends IntentService {

    public static final String RESULT_EXTRA = "tinker_patch_result";

    public DefaultTinkerResultService() {
        super("DefaultTinkerResultService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onPatchResult(intent == null ? null : (PatchResult) intent.getSerializableExtra(RESULT_EXTRA));
    }

    /**
     * The patch result; by default the raw patch file is deleted after a success.
     */
    public void onPatchResult(PatchResult result) {
        // Nothing is killed here, neither the patch service process nor, when checkIfNeedKill
        // holds, the app process, unlike Tinker's own onPatchResult.
        if (result != null && result.isSuccess) {
            deleteRawPatchFile(new File(result.rawPatchFilePath));
        }
    }

    /**
     * Deletes the downloaded raw patch file.
     */
    public void deleteRawPatchFile(File rawPatchFile) {
        if (rawPatchFile.isFile()) {
            rawPatchFile.delete();
        }
    }

    /**
     * Whether the process must restart to use the patch: never here, since nothing is loaded.
     */
    public boolean checkIfNeedKill(PatchResult result) {
        // Always false in this stub; Tinker's own returns true when the patched version differs
        // from the one loaded, and the process is then killed.
        return false;
    }
}
