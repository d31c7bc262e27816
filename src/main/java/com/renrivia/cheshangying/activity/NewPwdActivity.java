/*
 * Sets a new password during a reset. The phone number arrives as the "phone_number" intent extra,
 * and the confirm button posts it with the two typed passwords to the reset endpoint without a
 * token. Validation is nested so only the first failing check is reported. A 200 response opens
 * LoginActivity and closes this screen.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.NetworkUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

public class NewPwdActivity extends BaseActivity implements View.OnClickListener {
    private EditText newPwdEdit, confirmPwdEdit;
    private Button confirmBtn;

    private String phoneNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_pwd);

        // Read once in onCreate; a missing extra leaves this null.
        phoneNumber = getIntent().getStringExtra("phone_number");
        initViews();
    }

    private void initViews(){
        setupToolbar("新密码", true);
        newPwdEdit = (EditText) findViewById(R.id.user_pwd_et);
        confirmPwdEdit = (EditText) findViewById(R.id.user_pwd_confirm_et);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);

        confirmBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Both fields are trimmed, so input of only spaces counts as empty.
        String newPwd = newPwdEdit.getText().toString().trim();
        String confirmPwd = confirmPwdEdit.getText().toString().trim();

        String resetPasswordUrl = ApiUrls.resetPasswordUrl;

        if (newPwd.length() > 0) {
            if (confirmPwd.length() > 0) {
                if (newPwd.equals(confirmPwd)) {

                    // Checked only after all local validation passes, so an input mistake is
                    // reported even when offline.
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        showProgress();

                        OkHttpUtils.post().url(resetPasswordUrl)
                                .addParams("iphone", phoneNumber)
                                .addParams("password", newPwd)
                                .addParams("repeatPassword", confirmPwd)
                                .build().execute(new ApiResponseCallback(this, new ResultCallback() {
                            @Override
                            public void onResult(String jsonData) {
                                if (jsonData != null){
                                    // checkResponse reduces the reply to its status code, and any
                                    // code other than 200 keeps the user on this screen.
                                    int code = checkResponse(jsonData);
                                    if (code == 200){
                                        Intent intent = new Intent(NewPwdActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }
                        }));

                    } else {
                        // No request is made here; NetworkUtils decides whether an error is shown.
                        NetworkUtils.showNetworkErrorIfNeeded(this);
                    }

                } else {
                    ToastUtils.show(this, "两次输入的密码必须相同");
                }
            } else {
                ToastUtils.show(this, "请输入确认密码");
            }
        } else {
            ToastUtils.show(this, "请输入新密码");
        }

    }
}
