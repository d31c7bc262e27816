/*
 * Acts as the splash screen: it starts MainService, copies the bundled region database from assets
 * into the app's databases folder on a worker thread, sets up the API URLs and push, and re-sends
 * the push alias for a saved, logged-in account. initView fades the background in, and when the
 * fade ends navigateNext opens either the login screen or the main screen. The choice depends on
 * isLoggedIn, which onCreate reads before the animation can finish. The database copy runs
 * alongside the animation and nothing waits for it.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.service.MainService;
import com.renrivia.cheshangying.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadingActivity extends AppCompatActivity {
    private RelativeLayout loadingBgLayout;
    private AlphaAnimation fadeAnimation;
    /**
     * Read once in onCreate from the "isLogin" preference, and later consulted by navigateNext to
     * pick the next screen.
     */
    private boolean isLoggedIn;

    public static String REGION_DB_FILE = "sys_region.db";
    /**
     * Compared against the "dbversion" preference, so raising it forces a fresh copy on the next
     * launch. For example, a stored 1 against a DB_VERSION of 2 deletes and recopies the file.
     */
    public static int DB_VERSION = 1;

    private String versionName;
    private int versionCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent sevice = new Intent();
        sevice.setClass(LoadingActivity.this, MainService.class);
        startService(sevice);

        // initView calls requestWindowFeature before setContentView; Android requires that order
        // or it throws.
        initView();

        // Asset I/O runs off the main thread, concurrently with the fade animation.
        new Thread() {
            @Override
            public void run() {
                copyDatabase(REGION_DB_FILE);
            }
        }.start();

        ApiUrls.init(1);

        JPushInterface.init(getApplicationContext());

        String account = PreferenceUtils.getString(LoadingActivity.this, "account");
        isLoggedIn = PreferenceUtils.getBoolean(LoadingActivity.this, "isLogin", false);

        // The alias is re-sent only when a saved account is non-empty and the isLogin flag is also
        // true.
        if (account != null && !account.isEmpty()) {
            if (isLoggedIn) {
                String alias = PreferenceUtils.getString(LoadingActivity.this, "alias");
                JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, null);
            }
        }
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_loading);
        loadingBgLayout = (RelativeLayout) findViewById(R.id.loading_bg_layout);
        // Fades from almost transparent (0.01) to opaque over 1000 ms. Because fillAfter is false,
        // the final alpha is not held after the animation ends.
        fadeAnimation = new AlphaAnimation(0.01f, 1.0f);
        fadeAnimation.setDuration(1000);
        fadeAnimation.setFillAfter(false);
        loadingBgLayout.setAnimation(fadeAnimation);
        fadeAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeAnimation = null;
                loadingBgLayout = null;

                // Adds one more second after the one-second fade, so the splash shows for about
                // two seconds before navigation.
                SystemClock.sleep(1000);
                navigateNext();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void navigateNext() {
        // 获取当前apk版本
        PackageManager pm = getPackageManager();

        // If the package lookup fails, versionName stays null and versionCode stays 0; navigation
        // still continues.
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = getSharedPreferences("APP_TAG", MODE_PRIVATE);
        String appFirst = prefs.getString("FIRST", "0");

        // When not logged in, go to login. Otherwise open MainActivity on tab 0; the zoom
        // transition is applied after finish().
        if (!isLoggedIn) {
            Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else if (isLoggedIn) {
            Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
            intent.putExtra("tabTag", 0);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.screen_zoom_in, R.anim.screen_zoom_out);
        }
    }

    /**
     * 如果数据库不存在或版本过旧，则从assets中拷贝一份到databases目录下去。
     */
    private void copyDatabase(String filename) {
        try {

            InputStream myInput;
            // The parent of getDatabasePath is the databases directory; it is created if missing
            // so the FileOutputStream below can open the file.
            File file = getDatabasePath(filename).getParentFile();
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
            File dbf = new File(file, filename);
            AssetManager mAssetManager = this.getAssets();
            myInput = mAssetManager.open(filename);
            // A missing or zero-length file is copied fresh in 1024-byte chunks until read returns
            // -1, and DB_VERSION is then recorded.
            if (!dbf.exists() || (dbf.length() <= 0)) {
                FileOutputStream myOutput = new FileOutputStream(dbf);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) != -1) {
                    myOutput.write(buffer, 0, length);
                }
                myInput.close();
                myOutput.close();
                PreferenceUtils.putInt(this, "dbversion", DB_VERSION);
            } else {
                // Defaults to 0, so an existing file with no recorded version counts as outdated
                // and is replaced.
                int version = PreferenceUtils.getInt(this, "dbversion", 0);
                if (version < DB_VERSION) {
                    dbf.delete();
                    FileOutputStream myOutput = new FileOutputStream(dbf);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) != -1) {
                        myOutput.write(buffer, 0, length);
                    }
                    myInput.close();
                    myOutput.close();
                    PreferenceUtils.putInt(this, "dbversion", DB_VERSION);
                } else {
                    myInput.close();
                }
            }
        } catch (IOException e) {
            // An IOException, such as a missing asset, is only printed; "dbversion" is not updated
            // if the copy fails before putInt.
            e.printStackTrace();
        }
    }
}
