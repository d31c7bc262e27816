// Stand-in for Luban under its obfuscated name: a(Context) with, a(File) load, a(int) ignoreBy, a(b) listener, a() launch.
package top.zibin.luban;

import android.content.Context;

import java.io.File;

public class a {

    private final Luban luban;

    private a(Context context) {
        luban = Luban.with(context);
    }

    public static a a(Context context) {
        return new a(context);
    }

    public a a(File file) {
        luban.load(file);
        return this;
    }

    public a a(int ignoreSizeKb) {
        luban.ignoreBy(ignoreSizeKb);
        return this;
    }

    public a a(final b listener) {
        luban.setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
                listener.a();
            }

            @Override
            public void onSuccess(File file) {
                listener.a(file);
            }

            @Override
            public void onError(Throwable e) {
                listener.a(e);
            }
        });
        return this;
    }

    public void a() {
        luban.launch();
    }
}
