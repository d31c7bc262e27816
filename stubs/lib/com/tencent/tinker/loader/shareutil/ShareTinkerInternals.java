// Stand-in for Tinker's ShareTinkerInternals (hot-patch host library): only the VM check.
package com.tencent.tinker.loader.shareutil;

public class ShareTinkerInternals {

    /**
     * Whether the VM is ART (version 2 or later).
     */
    public static boolean isVmArt() {
        String version = System.getProperty("java.vm.version");
        return version != null && version.startsWith("2");
    }
}
