/*
 * Shows the user's messages of type "1", fetched page by page from the message list endpoint with
 * the token and user id held in MyInfoFragment's static fields. onResume and pull-to-refresh ask
 * for page 1 and replace the list, while scrolling to the last row asks for the next page and
 * appends it. Responses are parsed into maps in messageList, which the adapter shares by
 * reference, and a message to uiHandler then redraws the list, the empty-state image and the
 * spinners. The isLoading flag keeps the scroll path to one page request at a time, and a tap
 * opens the chat screen for the row's id.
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
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

public class MessageSentedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ListView listView;
    private boolean showLoading = true;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    /**
     * The adapter holds this same list object, so it is only changed in place with clear and add;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<Map<String, Object>> messageList = new ArrayList<>();
    private MessageListAdapter adapter;
    /**
     * Page numbers start at 1. The value is advanced before a load-more request, reset to 1 on
     * refresh, and overwritten with the server's currentPage after a successful parse.
     */
    private int currentPage = 1;
    /**
     * Set only from pageResult.allPages and starts at 0, so no load-more can fire before a first
     * page has been parsed.
     */
    private int totalPages;//总的页数
    /**
     * Set just before a load-more request and cleared when a response is parsed or the request
     * fails; only the scroll listener checks it.
     */
    private boolean isLoading;//分页请求未返回
    private int pageSize;//每页多少条数据
    /**
     * refreshType and loadMoreType decide whether parseMessages clears the list before adding rows
     * and whether a failure steps currentPage back.
     */
    private int refreshType = 1;//刷新
    private int loadMoreType = 2;//分页加载
    /**
     * The what value of the message sent to uiHandler; handleMessage does not check it.
     */
    private int loadMessageWhat = 100;//获取消息
    private ImageView noDataImage;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment reloads page 1 with the progress view shown.
        showLoading = true;
        currentPage = 1;
        loadMessages(currentPage, refreshType);
    }

    private void initViews(View rootView) {
        noDataImage = (ImageView) rootView.findViewById(R.id.no_data_img);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);
        listView = (ListView) rootView.findViewById(R.id.listView);
        adapter = new MessageListAdapter(getActivity(), messageList, "MessageSentedFragment");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0) {
                    // The next page is asked for only when the last row is reached, its bottom
                    // lines up with the list's bottom, more pages remain and no page request is
                    // pending. For example, with firstVisibleItem 12, visibleItemCount 8,
                    // totalItemCount 20, currentPage 2 and totalPages 3, page 3 is requested.
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && view.getBottom() == view.getChildAt(view.getChildCount() - 1).getBottom() &&
                            (currentPage < totalPages) && !isLoading) {
                        isLoading = true;
                        currentPage += 1;
                        showLoading = true;
                        loadMessages(currentPage, loadMoreType);
                    }
                }
            }
        });
    }

    /**
     * 加载消息
     *
     * @param page
     * @param type
     */
    private void loadMessages(int page, final int type) {
        if (showLoading) {
            showProgress();
        }
        // The token header and the userId param come from MyInfoFragment's static fields.
        PostFormBuilder postBuilder = OkHttpUtils.post().url(ApiUrls.messageListUrl).addHeader("token", MyInfoFragment.userToken);
        // The page number is sent as a string, and the form's type param is fixed to "1".
        postBuilder.addParams("type", "1").addParams("userId", MyInfoFragment.userId).addParams("currentPage", page + "").build().execute(new ApiResponseCallback(getActivity(), new ResultCallback() {
            @Override
            public void onResult(String result) {
                // A null result is skipped, so nothing is parsed and the list stays as it was.
                if (result != null) {
                    parseMessages(result, type);
                }
            }

        }) {
            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
                // A failed page is asked for again by the next bottom scroll.
                isLoading = false;
                // Only a load-more advanced the page before the request, so only it steps back; a
                // failed page 3 turns currentPage back to 2.
                if (type == loadMoreType) {
                    MessageSentedFragment.this.currentPage--;
                }
            }
        });

    }

    private void parseMessages(String results, int type) {
        JSONObject jsonObject;
        try {
            // The progress view is hidden and isLoading is cleared before parsing, so both happen
            // even when the JSON cannot be read.
            hideProgress();
            isLoading = false;
            jsonObject = new JSONObject(results);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (code == 200) {
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                // The list is cleared on refresh only after a code 200 response, so a failed
                // refresh keeps the old rows.
                if (type == refreshType) {
                    messageList.clear();
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each row is a map with the keys createDate, title, readStatus (from the
                    // server's status), id and msgCount; a missing key throws JSONException and
                    // goes to the catch below.
                    Map<String, Object> map = new HashMap<>();
                    JSONObject object = jsonArray.getJSONObject(i);
                    map.put("createDate", object.getString("create_date"));
                    map.put("title", object.getString("title"));
                    map.put("readStatus", object.getInt("status"));
                    map.put("id", object.getString("id"));
                    map.put("msgCount", object.getInt("msgCount"));
                    messageList.add(map);
                }
                // The server's paging values replace the local ones, so its currentPage wins over
                // the number that was requested.
                JSONObject pageObject = jsonObject.getJSONObject("pageResult");
                totalPages = pageObject.getInt("allPages");
                currentPage = pageObject.getInt("currentPage");
                pageSize = pageObject.getInt("pageSize");
                uiHandler.sendEmptyMessage(loadMessageWhat);
            } else {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                ToastUtils.show(getActivity(), message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A load-more that cannot be parsed gives its page back, and the handler message is
            // still sent so the spinners stop and the empty image matches the list.
            if (type == loadMoreType) {
                currentPage -= 1;
            }
            uiHandler.sendEmptyMessage(loadMessageWhat);
            ToastUtils.show(getActivity(), "网络获取错误");
        }

    }

    //消息操作
    private Handler uiHandler = new Handler() {
        // A Handler built with no Looper argument uses the looper of the thread that creates the
        // fragment; every message it gets redraws the same way.
        @Override
        public void handleMessage(Message msg) {
            // The adapter is made in initViews, so the notify branch is the usual one; the null
            // branch only builds a new adapter.
            if (messageList.size() > 0) {
                noDataImage.setVisibility(View.GONE);
                if (adapter == null) {
                    adapter = new MessageListAdapter(getActivity(), messageList, "MessageSentedFragment");
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // An empty list shows the no-data image.
                noDataImage.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
            if (showLoading) {
                hideProgress();
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onRefresh() {
        currentPage = 1;
        // Pull-to-refresh has its own spinner, so the progress view is not shown, and
        // handleMessage then skips hideProgress.
        showLoading = false;
        loadMessages(currentPage, refreshType);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The unread mark is hidden on the tapped row's view at once; readStatus in messageList is
        // not changed, so the next load draws the row from the server's data.
        View itemView = ListViewUtils.getViewAtPosition(i, listView);
        ImageView markImage = (ImageView) itemView.findViewById(R.id.imageview_mark);
        if (markImage.getVisibility() == View.VISIBLE) {
            markImage.setVisibility(View.GONE);
        }
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // Position i is used directly as the index into messageList.
        intent.putExtra("id", messageList.get(i).get("id").toString());
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

}
