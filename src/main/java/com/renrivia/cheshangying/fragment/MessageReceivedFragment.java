/*
 * Shows the received messages as a paged list with pull-to-refresh, loading of the next page at
 * the bottom, and a tap that opens the chat. onCreateView builds the views and asks for page 1.
 * loadMessages posts type 2, userId and the page to messageListUrl, and parseMessages turns the
 * list array into maps in messages, replacing them on refresh and appending on load-more. After
 * parsing, messageHandler updates the adapter, the empty-state image and the spinners.
 * currentPage, totalPages and isLoading are shared by the scroll listener and the network
 * callbacks.
 */
package com.renrivia.cheshangying.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.activity.ChatActivity;
import com.renrivia.cheshangying.adapter.MessageListAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ListViewUtils;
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

import okhttp3.Call;

/**
 * 消息接收Fragment
 */
public class MessageReceivedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private View rootView;
    private ListView listView;
    private int totalPages, pageSize;
    private MessageListAdapter messageAdapter;
    private SwipeRefreshLayout refreshLayout;
    private ImageView noDataImage;

    /**
     * Shared with messageAdapter; each map holds String createDate, title and id, and Integer
     * readStatus and msgCount.
     */
    private List<Map<String, Object>> messages = new ArrayList<>();
    private int currentPage = 1;
    private int refreshMode = 1;
    private int loadMoreMode = 2;
    private boolean showProgress = true;
    /**
     * Set when a load-more starts; cleared in parseMessages and in onError.
     */
    private boolean isLoading;
    /**
     * Sent as the what of every handler message; handleMessage does not check it.
     */
    private int loadedWhat = 100;

    /**
     * Bound to the looper of the thread that constructs the fragment; every message, whatever its
     * what, runs the list update below.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(messages.size()>0){
                noDataImage.setVisibility(View.GONE);
                if (messageAdapter == null) {
                    messageAdapter = new MessageListAdapter(getActivity(), messages, "MessageReceivedFragment");
                    listView.setAdapter(messageAdapter);
                } else {
                    messageAdapter.notifyDataSetChanged();
                }
            }else{
                // The no-data image shows when the list is empty after the update, e.g. after a
                // refresh that returns an empty list.
                noDataImage.setVisibility(View.VISIBLE);
                messageAdapter.notifyDataSetChanged();
            }

            // Only a load that showed the dialog hides it here; swipe refresh stops its spinner on
            // the next line.
            if(showProgress) hideProgress();
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            super.handleMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        initViews(rootView);
        // The first load shows the dialog and starts from page 1.
        showProgress = true;
        currentPage = 1;
        loadMessages(currentPage, refreshMode);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View rootView){
        noDataImage = (ImageView) rootView.findViewById(R.id.no_data_img);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,android.R.color.holo_orange_light,android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // The adapter is created here, so handleMessage normally takes the notifyDataSetChanged
        // branch.
        messageAdapter = new MessageListAdapter(getActivity(), messages, "MessageReceivedFragment");
        listView.setAdapter(messageAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0) {
                    // Example: currentPage 1 and totalPages 2 request page 2 once; onScroll keeps
                    // firing, but isLoading blocks a repeat until the reply.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && view.getBottom() == view.getChildAt(view.getChildCount() - 1).getBottom()) {
                        // totalPages stays 0 until the first successful response, so no further
                        // page is requested before then; none while one is on its way.
                        if(currentPage<totalPages && !isLoading){
                            isLoading = true;
                            currentPage++;
                            showProgress = true;
                            loadMessages(currentPage, loadMoreMode);
                        }
                    }
                }
            }
        });
    }

    private void loadMessages(int currentPage, final int mode) {
        if(showProgress)showProgress();

        // type is fixed at 2 for this list.
        OkHttpUtils.post().url(ApiUrls.messageListUrl)
                .addHeader("token",MyInfoFragment.userToken)
                .addParams("type","2")
                .addParams("userId", MyInfoFragment.userId)
                .addParams("currentPage", currentPage+"")
                .build().execute(new ApiResponseCallback(getContext(), new ResultCallback() {
            @Override
            public void onResult(final String response) {
                // A null response leaves the list untouched.
                if(response!=null){
                    parseMessages(response, mode);
                }
            }
        }) {
            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
                // A failed page is asked for again by the next bottom scroll.
                isLoading = false;
                // Only load-more rolls back, e.g. a failed page 3 puts currentPage back to 2.
                if (mode == loadMoreMode) {
                    MessageReceivedFragment.this.currentPage--;
                }
            }
        });
    }

    private void parseMessages(final String response, final int mode) {
        try {
            // Both run before any parsing, so the dialog closes and loading can resume whatever
            // the outcome.
            hideProgress();
            isLoading = false;
        JSONObject dataJson = new JSONObject(response);
        final int code = dataJson.getInt("code");
        String msg = dataJson.getString("message");

        if(code==200){ //成功
            JSONArray data = dataJson.getJSONArray("list");
            // Old messages are dropped only on a successful refresh; an error code keeps them.
            if(mode==refreshMode){
                messages.clear();
            }
            for(int i=0;i<data.length();i++){
                Map<String, Object> map = new HashMap<>();
                JSONObject object = data.getJSONObject(i);
                map.put("createDate", object.getString("create_date"));
                map.put("title", object.getString("title"));
                // The server's status field is stored under readStatus.
                map.put("readStatus", object.getInt("status"));
                map.put("id", object.getString("id"));
                map.put("msgCount", object.getInt("msgCount"));
                messages.add(map);
            }
            JSONObject pageResult = dataJson.getJSONObject("pageResult");
             totalPages = pageResult.getInt("allPages");
            // The server's page number replaces the one the scroll listener incremented.
            currentPage = pageResult.getInt("currentPage");
             pageSize = pageResult.getInt("pageSize");
            messageHandler.sendEmptyMessage(loadedWhat);
        }else{
            // 出错了，显示错误信息
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            ToastUtils.show(getActivity(), msg);
        }
    } catch (JSONException e) {
        e.printStackTrace();
        // A load-more whose reply cannot be parsed undoes its increment, and the handler message
        // still runs so the spinners stop.
        if(mode==loadMoreMode){
            currentPage--;
        }
        messageHandler.sendEmptyMessage(loadedWhat);
        ToastUtils.show(getActivity(), "网络获取错误");
    }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hides the unread mark on the view that ListViewUtils returns for the tapped position,
        // without changing readStatus in messages.
        ImageView mark = (ImageView) ListViewUtils.getViewAtPosition(position, listView).findViewById(R.id.imageview_mark);
        if(mark.getVisibility()==View.VISIBLE){
            mark.setVisibility(View.GONE);
        }
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // id is stored as a String and passed on to ChatActivity.
        intent.putExtra("id",messages.get(position).get("id").toString());
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false reports the long press as not handled.
        return false;
    }

    @Override
    public void onRefresh() {
        // Page 1 again with no dialog; the swipe spinner shows progress instead.
        this.currentPage = 1;
        this.showProgress = false;
        loadMessages(currentPage, refreshMode);
    }
}
