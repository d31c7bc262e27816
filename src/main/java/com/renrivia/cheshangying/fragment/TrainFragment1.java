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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 培训 · 行业资讯: a fixed list of training articles; a tap opens the article's page. TrainFragment2 and
 * TrainFragment3 are the other two sub-tabs and differ only in their items.
 */
public class TrainFragment1 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_train_list, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final List<Map<String, Object>> items = createItems();
        TrainListAdapter adapter = new TrainListAdapter(getActivity(), items);
        adapter.setOnItemClikListener(new TrainListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Map<String, Object> item = items.get(position);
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
        return rootView;
    }

    protected List<Map<String, Object>> createItems() {
        return items(1, "汽车行业月度资讯", "新能源汽车政策解读", "二手车市场动态");
    }

    /**
     * Items of sub-tab {@code tab}: each has a title, an image url (empty: the adapter's placeholder) and its page.
     */
    protected static List<Map<String, Object>> items(int tab, String... titles) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("title", titles[i]);
            item.put("img_url", "");
            item.put("url", ApiUrls.PAGE_URL + "train?tab=" + tab + "&id=" + (i + 1));
            items.add(item);
        }
        return items;
    }
}
