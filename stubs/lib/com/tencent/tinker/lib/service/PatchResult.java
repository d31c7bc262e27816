// Stand-in for Tinker's PatchResult (hot-patch host library): the outcome of a patch attempt.
package com.tencent.tinker.lib.service;

import java.io.Serializable;

/**
 * Holds only isSuccess and rawPatchFilePath; Tinker's PatchResult also carries timing, version and
 * error fields.
 */
public class PatchResult implements Serializable {

    public boolean isSuccess;
    public String rawPatchFilePath;

    @Override
    public String toString() {
        return "PatchResult{isSuccess=" + isSuccess + ", rawPatchFilePath=" + rawPatchFilePath + "}";
    }
}
