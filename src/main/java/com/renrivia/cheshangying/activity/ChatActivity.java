/*
 * Shows the messages of one chat, named by the "id" intent extra, and lets the user post a new
 * one. Loading posts the chat id and the user token from MyInfoFragment to the messages endpoint.
 * The JSON reply is copied into the shared messages list as one map per message. A handler message
 * then binds or refreshes the list adapter and scrolls to the newest item. Sending posts the
 * trimmed input and, on code 200, clears the input and reloads the whole chat.
 */
package com.renrivia.cheshangying.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.renrivia.cheshangying.R;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天页面
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    /**
     * The one list instance given to the adapter; parseMessages empties and refills it on each
     * load, so the adapter only needs notifyDataSetChanged to show new data.
     */
    private List<Map<String, Object>> messages = new ArrayList<>();
    private ChatMessageAdapter adapter;
    /**
     * Read once from the intent and sent as the "id" parameter both when loading and when sending.
     */
    private String chatId;
    private EditText messageInput;
    private Button sendButton;

    /**
     * The only what value the handler reacts to; messages with any other what are ignored.
     */
    private final int updateWhat = 100;
    /**
     * Runs on the thread that created the activity. The first update builds the adapter over
     * messages, and later ones only notify it, so setAdapter is called once.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case updateWhat:
                    if (adapter == null) {
                        adapter = new ChatMessageAdapter(ChatActivity.this, messages);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Jumps to the last row, for example position 2 when three messages are
                    // loaded.
                    listView.setSelection(messages.size() - 1);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // getExtras() must be present and carry "id"; without extras this line throws before any
        // view is set up.
        chatId = getIntent().getExtras().getString("id");

        // Views are bound before loading starts because the handler that shows the result uses
        // listView.
        initViews();
        loadMessages();
    }

    private void initViews() {
        setupToolbar("聊天",true);

        listView = (ListView) findViewById(R.id.lv_message);

        messageInput = (EditText) findViewById(R.id.message_et);
        sendButton = (Button) findViewById(R.id.send_btn);

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked after every edit: the button is enabled only when the text holds a
                // non-blank character, so "   " disables it.
                if (messageInput.getText().toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });
        sendButton.setOnClickListener(this);
    }

    private void loadMessages() {
        String url = ApiUrls.messagesUrl;
        // The wrapped ResultCallback receives the raw response body, which is handed straight to
        // parseMessages.
        OkHttpUtils.post().url(url)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("id", chatId)
                .build()
                .execute(new ApiResponseCallback(ChatActivity.this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        parseMessages(response);
                    }
                }));
    }

    /**
     * Expects an object with int code and string message, plus a "list" array for code 200; a
     * missing field throws JSONException and goes to the catch block.
     */
    private void parseMessages(String response) {
        try {
            messages.clear();	/**清空原来消息，重新加新消息到适配器*/
            JSONObject jObject = new JSONObject(response);
            int code = jObject.getInt("code");
            String message = jObject.getString("message");
            // Only code 200 fills the list. Every answer refreshes it, as it was emptied above; other
            // codes show the server's message.
            if (code == 200) {
                JSONArray array = jObject.getJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                    // readStatus is stored as an Integer and the other seven fields as Strings,
                    // under the keys the adapter reads.
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject object = array.getJSONObject(i);
                    map.put("content", object.getString("content"));
                    map.put("createDate", object.getString("createDate"));
                    map.put("createName", object.getString("createName"));
                    map.put("readStatus", object.getInt("readStatus"));
                    map.put("sendeeName", object.getString("sendeeName"));
                    map.put("title", object.getString("title"));
                    map.put("createCode", object.getString("createCode"));
                    map.put("photo", object.getString("photo"));
                    messages.add(map);
                }
                handler.sendEmptyMessage(updateWhat);
            } else {
                handler.sendEmptyMessage(updateWhat);
                ToastUtils.show(ChatActivity.this, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The list was already cleared, and may be partly refilled by the items parsed before
            // the failure, so the view is still refreshed before the error toast.
            handler.sendEmptyMessage(updateWhat);
            ToastUtils.show(this, "网络获取错误");
        }
    }

    @Override
    public void onClick(View v) {
        // Trimmed again here, so " hi " is sent as "hi".
        String content = messageInput.getText().toString().trim();
        String url = ApiUrls.sendUrl;
        OkHttpUtils.post().url(url)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("id", chatId)
                .addParams("userId",MyInfoFragment.userId)
                .addParams("content",content)
                .build()
                .execute(new ApiResponseCallback(ChatActivity.this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        try{
                            JSONObject jb=new JSONObject(response);
                            int code=jb.getInt("code");
                            String message = jb.getString("message");
                            // Emptying the input also disables the button through the watcher; the
                            // conversation is then fetched again rather than the new message being
                            // added locally.
                            if(code==200){
                                messageInput.setText("");
                                loadMessages();
                            }else{
                                ToastUtils.show(ChatActivity.this, message);
                            }
                        }catch (JSONException e){
                            // A malformed reply is only logged: no toast is shown and the typed
                            // text is kept.
                            e.printStackTrace();
                        }
                    }
                }));
    }
}
