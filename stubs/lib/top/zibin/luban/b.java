// Stand-in for Luban's OnCompressListener under its obfuscated name: a() start, a(File) success, a(Throwable) error.
package top.zibin.luban;

import java.io.File;

public interface b {

    void a();

    void a(File file);

    void a(Throwable e);
}
