/*
 * Lets the user pick one recipient from a list and returns its id and name to the caller. The list
 * starts with a fixed default entry whose id is "0", and loadRecipient then appends the single
 * recipient object the server returns. Tapping a row marks it checked and records its id and name.
 * The confirm button returns them with RESULT_OK, but only after a row has been tapped.
 */
package com.renrivia.cheshangying.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.RecipientsAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收人
 */
public class RecipientsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView recipientListView;
    private Button confirmBtn;
    private RecipientsAdapter recipientAdapter;
    /**
     * The default entry is added before the adapter is built, so it always sits at position 0.
     */
    private List<Map<String, Object>> recipients = new ArrayList<>();
    /**
     * Both stay empty until a row is tapped; onClick treats an empty id as nothing chosen.
     */
    private String sendeeId = "",sendeeName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipients);
        // Runs before initViews, so the first adapter already shows the default entry.
        addDefaultRecipient();
        initViews();
        loadRecipient();
    }

    private void addDefaultRecipient() {
        Map<String, Object> recipient = new HashMap<>();
        recipient.put("name", "示例汽车公司");
        recipient.put("id", "0");
        recipients.add(recipient);
    }

    private void initViews() {
        setupToolbar("接收人", true);
        recipientListView = (ListView) findViewById(R.id.listView);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);

        recipientAdapter = new RecipientsAdapter(this, recipients);
        recipientListView.setAdapter(recipientAdapter);
        recipientListView.setOnItemClickListener(this);

        confirmBtn.setOnClickListener(this);
    }

    //加载接收人
    private void loadRecipient() {
        String url = ApiUrls.RECIPIENT_URL;
        showProgress();
        OkHttpUtils.post().url(url).addHeader("token", MyInfoFragment.userToken)
                .addParams("id", MyInfoFragment.userId)
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        if (response == null) {
                            return;
                        }
                        try {
                            JSONObject res = new JSONObject(response);
                            int code = res.getInt("code");
                            String msg = res.getString("message");
                            // Progress is hidden only after the response parses. On a JSON error,
                            // the catch block hides it and shows a network error toast instead.
                            hideProgress();
                            if (code == 200) {
                                // Only one recipient object is read from "result", and it is
                                // appended after the default entry.
                                JSONObject jb = res.getJSONObject("result");
                                Map<String, Object> map = new HashMap<>();
                                map.put("name", jb.getString("name"));
                                map.put("id", jb.getString("id"));
                                map.put("address", jb.getString("address"));
                                recipients.add(map);
                                // The list refresh goes through uiHandler message 100 instead of
                                // touching the adapter here.
                                uiHandler.sendEmptyMessage(100);
                            } else {
                                ToastUtils.show(RecipientsActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgress();
                            ToastUtils.show(RecipientsActivity.this, "网络获取错误");
                        }
                    }
                }));
    }


    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // initViews has normally set the adapter already, so this usually just
                    // notifies it of the appended entry.
                    if (recipientAdapter == null) {
                        recipientAdapter = new RecipientsAdapter(RecipientsActivity.this, recipients);
                        recipientListView.setAdapter(recipientAdapter);
                    } else {
                        recipientAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The checked mark lives in the adapter, while the chosen id and name are kept here for
        // onClick; a later tap replaces both.
        recipientAdapter.setCheckedPosition(position);
        sendeeId = (String) recipients.get(position).get("id");
        sendeeName = (String) recipients.get(position).get("name");
    }

    private final int selectCode = 100;

    @Override
    public void onClick(View v) {
        // The default entry's id "0" is non-empty, so choosing it is accepted just like a server
        // entry.
        if (sendeeId.length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("sendeeId", sendeeId);
            intent.putExtra("sendeeName",sendeeName);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            ToastUtils.show(this, "请选择接收人");
        }
    }
}
