/*
 * Edits one field of the user's profile. The "title" extra both labels the toolbar and selects
 * which server field is written. The save menu action trims the input, rejects empty values and
 * badly formed phone numbers, and posts the single field with the user id and token. On a 200
 * reply the new value goes back to the caller as the "result" extra with RESULT_OK and the screen
 * closes.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.JsonArrayUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

/**
 * 修改用户信息界面
 */
public class ChangeUserInfoActivity extends BaseActivity {
    private EditText inputField;
    /**
     * Must be one of the four exact titles checked in save; any other title makes save do nothing.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_info);
        title = getIntent().getStringExtra("title");
        initView();
    }

    private void initView() {
        setupToolbar(title, true);
        inputField = (EditText) findViewById(R.id.edit_info);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                save();
                break;
        }
        // The menu event is still passed to the base class after a save is started.
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String value = inputField.getText().toString().trim();
        if (title.equals("更改姓名")) {
            updateUserField("name", value, "请输入您的姓名");
        } else if (title.equals("更改手机")) {
            // The phone number is sent under the server field name "iphone".
            updateUserField("iphone", value, "请输入您的手机号码");
        } else if (title.equals("更改微信")) {
            updateUserField("wechat", value, "请输入您的微信号码");
        } else if (title.equals("更改地址")) {
            updateUserField("address", value, "请输入您的地址");
        }
    }

    private void updateUserField(final String field, final String value, String message) {
        // Input is trimmed first, so spaces alone count as empty and only the field's prompt is
        // shown.
        if (value.length() > 0) {
            // Only the phone field is format-checked; a failing number stops before any request or
            // spinner starts.
            if (field.equals("iphone")) {
                if (!JsonArrayUtils.isPhoneNumber(value)) {
                    ToastUtils.show(this, "请输入正确的电话号码");
                    return;
                }
            }
            showProgress();
            String url = ApiUrls.UPDATE_USER_INFO_URL;
            OkHttpUtils.post().url(url)
                    .addHeader("token", MyInfoFragment.userToken)
                    .addParams("id", MyInfoFragment.userId)
                    .addParams(field, value)
                    .build()
                    .execute(new ApiResponseCallback(ChangeUserInfoActivity.this, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            if (result != null) {
                                // The reply code comes from checkResponse; on any code other than
                                // 200 the screen stays open with the entered text.
                                int code = checkResponse(result);
                                if (code == 200) {
                                    Intent intent = new Intent();
                                    // The caller receives the trimmed value that was sent, not a
                                    // value read back from the server.
                                    intent.putExtra("result", value);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        }
                    }));
        } else {
            ToastUtils.show(this, message);
        }
    }
}
