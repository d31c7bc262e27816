/*
 * Changes the signed-in user's password. save, invoked with the clicked view, reads the old, new
 * and confirmation fields, validates them and posts them along with the session token and phone
 * number held as static fields on MyInfoFragment. On a 200 reply, the new password run through
 * PreferenceUtils.sha256 replaces the stored value both in MyInfoFragment.password and in
 * preferences under "pwd", and the screen closes. Any other code shows the server's message.
 */
package com.renrivia.cheshangying.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.PreferenceUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity {

    private LinearLayout pwdLayout;
    private EditText oldPwdEdit, newPwdEdit, confirmPwdEdit;
    /**
     * Overwritten by each save call with the trimmed old-password text.
     */
    private String oldPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        initViews();
    }

    private void initViews(){
        setupToolbar("修改密码", true);
        oldPwdEdit = (EditText) findViewById(R.id.pwd_et);
        newPwdEdit = (EditText) findViewById(R.id.new_pwd1_et);
        confirmPwdEdit = (EditText) findViewById(R.id.new_pwd2_et);
        pwdLayout = (LinearLayout) findViewById(R.id.pwd_et_ll);

    }

    public void save(View view){
        // When MyInfoFragment reports no login, save does nothing and shows no message.
        if (MyInfoFragment.isLoggedIn){
            oldPassword = oldPwdEdit.getText().toString().trim();
            final String newPassword = newPwdEdit.getText().toString().trim();
            String confirmPassword = confirmPwdEdit.getText().toString().trim();

            // Checks run in order: an empty old password, then both new fields empty, then
            // equality. If only one new field is empty the two differ, so new "abc" with an empty
            // confirmation lands in the mismatch branch.
            if (oldPassword.length() == 0){
                Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
            } else if (newPassword.length() == 0 && confirmPassword.length() == 0){
                Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
            } else if (newPassword.equals(confirmPassword)){

                // checkNetwork gates the request; when it returns false, no progress is shown and
                // nothing is sent.
                if (checkNetwork()) {
                    showProgress();
                    String changePasswordUrl = ApiUrls.changePasswordUrl;

                    // Sends the trimmed values, and since this branch required equality,
                    // repeatPassword always equals password here.
                    OkHttpUtils.post().url(changePasswordUrl)
                            .addHeader("token", MyInfoFragment.userToken)
                            .addParams("iphone", MyInfoFragment.userPhone)
                            .addParams("oldPassword", oldPassword)
                            .addParams("password", newPassword)
                            .addParams("repeatPassword", confirmPassword)
                            .build().execute(new ApiResponseCallback(this, new ResultCallback() {
                        @Override
                        public void onResult(String jsonData) {
                            if (jsonData != null){
                                try {
                                    JSONObject object = new JSONObject(jsonData);
                                    int code = object.getInt("code");
                                    String message = object.getString("message");
                                    hideProgress();
                                    // Only code 200 counts as success. What gets stored is the
                                    // sha256 result, not the typed text.
                                    if (code == 200){
                                        MyInfoFragment.password = PreferenceUtils.sha256(newPassword);
                                        PreferenceUtils.saveValue(ModifyPasswordActivity.this, "pwd", MyInfoFragment.password);
                                        finish();
                                    } else {
                                        ToastUtils.show(ModifyPasswordActivity.this, message);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    hideProgress();
                                    ToastUtils.show(ModifyPasswordActivity.this, "网络获取错误");
                                }
                            }
                        }
                    }));
                }

            } else{
                Toast.makeText(this, "请输入相同新密码", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
