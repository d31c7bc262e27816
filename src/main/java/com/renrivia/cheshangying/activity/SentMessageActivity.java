/*
 * Composes and sends a message. The recipient comes back from RecipientsActivity through
 * onActivityResult, the title and content are typed, and sending posts them with the user's token
 * and id. validateInput runs before any request and stops at the first failing check, showing one
 * toast. The screen closes only when checkResponse reports code 200.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.zhy.http.okhttp.OkHttpUtils;

/**
 * 发消息界面
 */
public class SentMessageActivity extends BaseActivity implements View.OnClickListener {

    private EditText recipientsEdit, titleEdit, contentEdit;
    private LinearLayout recipientsLayout;
    private Button sendButton;
    /**
     * Both start empty and are filled only by a result from RecipientsActivity. validateInput
     * rejects sending while either is empty.
     */
    private String sendeeId = "", sendeeName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_message);
        initViews();
    }

    private void initViews() {
        setupToolbar("发消息", true);
        recipientsEdit = (EditText) findViewById(R.id.recipients_et);
        recipientsLayout = (LinearLayout) findViewById(R.id.recipients_ll);
        titleEdit = (EditText) findViewById(R.id.title_et);
        contentEdit = (EditText) findViewById(R.id.content_et);
        sendButton = (Button) findViewById(R.id.sent_btn);
        recipientsLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recipients_ll:
                // Request code 100 must match the check in onActivityResult, or the picked
                // recipient is ignored.
                startActivityForResult(new Intent(this, RecipientsActivity.class), 100);
                break;
            case R.id.sent_btn:
                sendMessage();
                break;
        }
    }

    private void sendMessage() {
        // Trimming makes a title or content of only spaces count as empty in validateInput.
        String titleString = titleEdit.getText().toString().trim();
        String contentString = contentEdit.getText().toString().trim();
        if (validateInput(titleString, contentString)) {
            showProgress();
            String url = ApiUrls.SEND_MESSAGE_URL;
            OkHttpUtils.post().url(url).addHeader("token", MyInfoFragment.userToken).addParams("userId", MyInfoFragment.userId).addParams("title", titleString).addParams("content", contentString).addParams("sendeeId", sendeeId).addParams("sendeeName", sendeeName).build().execute(new ApiResponseCallback(this, new ResultCallback() {
                @Override
                public void onResult(String response) {
                    // Any code other than 200 keeps the screen open with the typed text intact.
                    int code = checkResponse(response);
                    if (code == 200) {
                        finish();
                    }
                }
            }));
        }
    }

    private boolean validateInput(String title, String content) {
        String promptMessageString = "";
        boolean result = true;
        // The login check comes first, so a logged-out user sees only "请先登录" even when other
        // fields are also empty.
        if (MyInfoFragment.userId.length() == 0) {
            promptMessageString = "请先登录";
            result = false;
        } else if (sendeeName.length() == 0) {
            promptMessageString = "请选择收件人";
            result = false;
        } else if (sendeeId.length() == 0) {
            promptMessageString = "请选择收件人";
            result = false;
        } else if (title.length() == 0) {
            promptMessageString = "请输入标题";
            result = false;
        } else if (content.length() == 0) {
            promptMessageString = "请输入内容";
            result = false;
        }
        if (promptMessageString.length() > 0) {
            Toast.makeText(this, promptMessageString, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the recipient screen is left without a result, and then the current
        // recipient is kept.
        if (data != null && resultCode == RESULT_OK && requestCode == 100) {
            Bundle extras = data.getExtras();
            sendeeId = extras.getString("sendeeId");
            sendeeName = extras.getString("sendeeName");
            // Only the name is shown in the field, while the id is kept for the request.
            recipientsEdit.setText(sendeeName);
        }
    }
}
