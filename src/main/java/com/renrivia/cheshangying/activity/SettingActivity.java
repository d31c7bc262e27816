/*
 * Settings screen that shows the current cache size and routes each row to its action. The rows
 * lead to a password change, two DetailsWebPageActivity pages chosen by a "flag" extra, cache
 * clearing, or logout. Logout resets the in-memory and stored login state before sending the user
 * to LoginActivity.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.AppManager;
import com.renrivia.cheshangying.utils.CacheUtils;
import com.renrivia.cheshangying.utils.PreferenceUtils;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout modifyPwdLayout,aboutUsLayout,partnerLayout,clearCacheLayout;
    private TextView cacheSizeText;
    private Button exitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        setupToolbar("设置", true);
        aboutUsLayout= (RelativeLayout) findViewById(R.id.about_us_rl);
        modifyPwdLayout = (RelativeLayout) findViewById(R.id.modify_pwd_rl);
        partnerLayout= (RelativeLayout) findViewById(R.id.what_is_partner_rl);
        clearCacheLayout=(RelativeLayout)findViewById(R.id.clear_cache_rl);
        cacheSizeText=(TextView)findViewById(R.id.cache_size_tv);
        exitButton = (Button) findViewById(R.id.exit_btn);
        // The size is read once when the screen opens and read again after each clear.
        cacheSizeText.setText(CacheUtils.getCacheSize(getApplicationContext()));
        aboutUsLayout.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        modifyPwdLayout.setOnClickListener(this);
        partnerLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_btn:
                // The static flag and the stored "isLogin" value are set to false together, so the
                // current session and the next launch agree.
                MyInfoFragment.isLoggedIn =false;
                //保存数据到本地，用来判断是否已经登陆过
                PreferenceUtils.putBoolean(this,"isLogin",MyInfoFragment.isLoggedIn);
                // The login screen is started first, and then AppManager closes the activities it
                // tracks.
                Intent intent_login=new Intent(this, LoginActivity.class);
                startActivity(intent_login);
                AppManager.getInstance().finishAllActivities();
                break;
            case R.id.modify_pwd_rl:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
            case R.id.about_us_rl:
                Intent aboutUsIntent=new Intent(this, DetailsWebPageActivity.class);
                aboutUsIntent.putExtra("from","SettingActivity");
                // Both pages open the same web activity, and "flag" picks which one: "1" here, "2"
                // for the partner row.
                aboutUsIntent.putExtra("flag","1");
                startActivity(aboutUsIntent);
                break;
            case R.id.what_is_partner_rl:
                Intent partnerIntent=new Intent(this, DetailsWebPageActivity.class);
                partnerIntent.putExtra("from","SettingActivity");
                partnerIntent.putExtra("flag","2");
                startActivity(partnerIntent);
                break;
            case R.id.clear_cache_rl:
                CacheUtils.clearCache(getApplicationContext());
                // Recomputing after clearing shows the size that remains rather than assuming
                // zero.
                cacheSizeText.setText(CacheUtils.getCacheSize(getApplicationContext()));
                break;
        }
    }
}
