/*
 * Lists training articles in a RecyclerView and opens the tapped one in DetailsWebPageActivity.
 * onCreateView builds the adapter around the fragment's own items list and then starts loadItems.
 * The response handler refills that same list and notifies the adapter, so the adapter and the
 * loader share one list object. The tab number sent to the server comes from getTab, which the
 * subclasses override, so all three sub-tabs share this loading and click code.
 */
package com.renrivia.cheshangying.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.activity.DetailsWebPageActivity;
import com.renrivia.cheshangying.adapter.TrainListAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 培训 · 行业资讯: the training articles the server lists for this sub-tab; a tap opens the article's page.
 * TrainFragment2 and TrainFragment3 are the other two sub-tabs and differ only in their tab number.
 */
public class TrainFragment1 extends Fragment {
    /**
     * Shared by reference with the adapter. It is cleared and refilled in place, never replaced,
     * because the adapter would otherwise keep showing the old list.
     */
    private final List<Map<String, Object>> items = new ArrayList<>();
    private TrainListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_train_list, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TrainListAdapter(getActivity(), items);
        adapter.setOnItemClikListener(new TrainListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Map<String, Object> item = items.get(position);
                // A row without a url does nothing on tap. A url extra makes
                // DetailsWebPageActivity load that address directly, so the from extra does not
                // pick the page there.
                if (item.get("url") != null) {
                    Intent intent = new Intent(getActivity(), DetailsWebPageActivity.class);
                    intent.putExtra("url", (String) item.get("url"));
                    intent.putExtra("name", (String) item.get("title"));
                    intent.putExtra("from", "TrainFragment");
                    startActivity(intent);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Each new view starts a fresh load; the clear on success keeps repeated loads from
        // stacking duplicate rows.
        loadItems();
        return rootView;
    }

    /**
     * The sub-tab whose list the server sends.
     */
    protected int getTab() {
        return 1;
    }

    private void loadItems() {
        // Sends tab as a form parameter: "1" here, "2" in TrainFragment2 and "3" in
        // TrainFragment3.
        OkHttpUtils.post().url(ApiUrls.TRAIN_LIST_URL)
                .addParams("tab", String.valueOf(getTab()))
                .build()
                .execute(new ApiResponseCallback(getActivity(), new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only code 200 replaces the list; any other code shows the server's
                            // message and leaves the current rows in place.
                            if (jsonObject.getInt("code") == 200) {
                                JSONArray list = jsonObject.getJSONArray("result");
                                items.clear();
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject train = list.getJSONObject(i);
                                    Map<String, Object> item = new HashMap<>();
                                    item.put("title", train.getString("title"));
                                    item.put("img_url", train.getString("img_url"));
                                    // getString throws when a field is absent, which jumps
                                    // straight to the catch below. The remaining rows are then not
                                    // read and notifyDataSetChanged is not reached.
                                    item.put("url", train.getString("url"));
                                    items.add(item);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                ToastUtils.show(getActivity(), jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }
}
