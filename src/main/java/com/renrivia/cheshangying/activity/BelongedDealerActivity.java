/*
 * Shows the dealer the signed-in user belongs to. It posts the user id with the session token and
 * turns the reply's single "result" object into a map of name, id and address. That map is
 * appended to the list the RecyclerView adapter reads. The list is refreshed through a main-thread
 * Handler message rather than from inside the network callback.
 */
package com.renrivia.cheshangying.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.BelongedDealerRecyclerAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.renrivia.cheshangying.widget.DividerItemDecoration;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所属经销商界面
 */
public class BelongedDealerActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private BelongedDealerRecyclerAdapter adapter;
    /**
     * Backing list shared with the adapter by reference, so adding to it and notifying is enough
     * to show new rows.
     */
    private List<Map<String, Object>> dealers = new ArrayList<>();

    /**
     * Message code the handler reacts to; other codes are ignored by its switch.
     */
    private final int refreshMessage = 100;

    /**
     * Created as a field of the activity, so this Handler is bound to the main thread's looper and
     * its handleMessage may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case refreshMessage:
                    // The adapter is normally already set by initView, so this message usually
                    // just notifies it of the appended row.
                    if (adapter == null) {
                        adapter = new BelongedDealerRecyclerAdapter(BelongedDealerActivity.this, dealers);
                        recyclerView.setAdapter(adapter);
                    }
                    else
                        adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belonged_dealer);
        initView();
        loadDealers();
    }

    private void initView() {
        setupToolbar("所属经销商", true);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Created over the still-empty list so the RecyclerView has an adapter before the network
        // reply arrives.
        adapter = new BelongedDealerRecyclerAdapter(BelongedDealerActivity.this, dealers);
        recyclerView.setAdapter(adapter);
    }

    private void loadDealers() {
        String url = ApiUrls.BELONGED_DEALER_URL;
        showProgress();
        // The id is sent as "id" together with the token header; both are read from static fields
        // of MyInfoFragment and must already be set.
        OkHttpUtils.post().url(url)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("id", MyInfoFragment.userId)
                .build()
                .execute(new ApiResponseCallback(BelongedDealerActivity.this, new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (result != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                String message = jsonObject.getString("message");
                                // The spinner is hidden before the code is checked, so both the
                                // success and the server-error branches leave it hidden.
                                hideProgress();
                                if (code == 200) {
                                    JSONObject dealer = jsonObject.getJSONObject("result");
                                    Map<String, Object> dealers_map = new HashMap<String, Object>();
                                    dealers_map.put("name", dealer.getString("name"));
                                    dealers_map.put("id", dealer.getString("id"));
                                    dealers_map.put("address", dealer.getString("address"));
                                    // Exactly one dealer is added per successful reply, and the
                                    // list is never cleared, since loadDealers runs only once from
                                    // onCreate.
                                    dealers.add(dealers_map);
                                    handler.sendEmptyMessage(refreshMessage);
                                } else {
                                    // A non-200 reply shows the server's own message text.
                                    ToastUtils.show(BelongedDealerActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // A reply or dealer lacking a field is reported, and the list
                                // keeps its previous contents.
                                e.printStackTrace();
                                hideProgress();
                                ToastUtils.show(BelongedDealerActivity.this, "网络获取错误");
                            }
                        }
                    }
                }));
    }
}
