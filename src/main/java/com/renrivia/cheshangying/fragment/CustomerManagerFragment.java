/*
 * Shows one status tab of a customer's orders as a paged list, with pull-to-refresh and loading of
 * the next page on reaching the bottom. setStatusType fixes orderStatus before the view is built.
 * onCreateView registers on the ClientHolder bus, builds the list and requests page 1. loadOrders
 * posts the status, userId and page to CUSTOMER_ORDER_LIST, and parseOrderList turns the orderList
 * array into maps in orders, replacing them in refresh mode and appending in load-more mode, then
 * stores the paging numbers. It then posts to messageHandler, which updates the adapter, the
 * empty-state image and the spinners, while isLoading and currentPage are shared between the
 * scroll listener and the network callbacks.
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
import com.renrivia.cheshangying.activity.ImproveOrderInfoActivity;
import com.renrivia.cheshangying.activity.OrderDatailsActivity;
import com.renrivia.cheshangying.adapter.CustomerOrderAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.IntentAction;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ClientHolder;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.squareup.otto.Subscribe;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

/**
 * 客户管理Fragment
 */
public class CustomerManagerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, CustomerOrderAdapter.OnOrderActionListener{
    private View rootView;
    private ListView listView;
    private CustomerOrderAdapter adapter;
    /**
     * Sent to the server and also used to pick the divider style, the row-click behaviour and the
     * adapter's mode; it is set only through setStatusType.
     */
    private int orderStatus;
    /**
     * Copied from the last successful response's pageResult; totalPages stays 0 until then, so the
     * scroll listener asks for no further page before the first load succeeds.
     */
    private int totalPages, pageSize;

    private SwipeRefreshLayout refreshLayout;
    private ImageView noDataImage;
    /**
     * A compile-time constant, which lets messageHandler's switch use it as a case label for the
     * list-loaded message.
     */
    private final int loadWhat = 100;
    /**
     * Backing list shared with the adapter; each row map holds String values except orderStatus
     * and reserveLevel, which are stored as Integers.
     */
    private ArrayList<Map<String, Object>> orders = new ArrayList<>();
    private int currentPage = 1;
    /**
     * refreshMode makes a successful response replace orders; loadMoreMode makes it append to
     * them.
     */
    private int refreshMode = 1;
    private int loadMoreMode = 2;
    /**
     * Whether loadOrders shows the progress dialog: true for the first load and for load-more,
     * false for swipe refresh, where the SwipeRefreshLayout spinner shows progress instead.
     */
    private boolean showProgress = true;
    /**
     * Set when a load-more request starts and cleared when its response or error arrives, so the
     * repeated onScroll calls at the bottom do not request the same page again.
     */
    private boolean isLoading = false;

    /**
     * Maps the tab position to the server's status code, e.g. position 0 gives 2 and position 1
     * gives 3. It must run before onCreateView, because initViews and the first loadOrders read
     * orderStatus.
     */
    public void setStatusType(int pagePosition){
        this.orderStatus = pagePosition+2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registers for otherAction events; paired with the unregister in onDestroyView, so events
        // arrive only while the view exists.
        ClientHolder.getClient().register(this);
        rootView = inflater.inflate(R.layout.frament_customer_manager, container, false);
        initViews(rootView);
        showProgress = true;
        currentPage = 1;
        loadOrders(orderStatus, currentPage, refreshMode);

        return rootView;
    }

    private void initViews(View rootView) {
        noDataImage = (ImageView) rootView.findViewById(R.id.no_data_img);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,android.R.color.holo_orange_light,android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);

        listView = (ListView) rootView.findViewById(R.id.listView);

        // Status 2 lists have no divider; every other status uses divider_bg.
        if(orderStatus==2){
            listView.setDivider(null);
        }else{
            listView.setDivider(getResources().getDrawable(R.drawable.divider_bg));
        }
        adapter = new CustomerOrderAdapter(getActivity(), orders, orderStatus);
        listView.setAdapter(adapter);
        adapter.setOnOrderActionListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(totalItemCount>0){
                    // Fires only when the last item is among the visible ones and the last visible
                    // child's getBottom equals the list's getBottom.
                    if(firstVisibleItem + visibleItemCount == totalItemCount && view.getBottom() == view.getChildAt(view.getChildCount()-1).getBottom()){
                        // Example: totalPages 3 and currentPage 1 request page 2 and set
                        // currentPage to 2; once currentPage is 3, nothing more is requested.
                        if(currentPage<totalPages && !isLoading){
                            isLoading = true;
                            currentPage++;
                            showProgress = true;
                            loadOrders(orderStatus, currentPage, loadMoreMode);
                        }
                    }
                }
            }
        });
    }

    /**
     * The currentPage parameter shadows the field; the field is what onError rolls back.
     */
    private void loadOrders(int orderStatus, final int currentPage, final int mode){
        if(showProgress)showProgress();

        OkHttpUtils.post().url(ApiUrls.CUSTOMER_ORDER_LIST)
                .addHeader("token",MyInfoFragment.userToken)
                .addParams("orderStatus", orderStatus+"")
                .addParams("userId", MyInfoFragment.userId)
                .addParams("currentPage", currentPage+"")
                .build().execute(new ApiResponseCallback(getContext(), new ResultCallback() {
            @Override
            public void onResult(final String response) {
                // Cleared before parsing, whether or not a body came back, so the next bottom
                // scroll may load again.
                isLoading = false;
                if(response!=null){
                    parseOrderList(response, mode);
                }
            }
        }) {
            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
                // A failed page is asked for again by the next bottom scroll.
                isLoading = false;
                // Only a failed load-more undoes the scroll listener's increment, e.g. a failed
                // page 2 puts currentPage back to 1; a refresh has already set it to 1.
                if (mode == loadMoreMode) {
                    CustomerManagerFragment.this.currentPage--;
                }
            }
        });
    }

    private void parseOrderList(final String response, final int mode) {
        try {
            // Hidden before anything is parsed, so the dialog closes on every outcome, including
            // the error code and JSON failure branches.
            hideProgress();
            JSONObject dataJson = new JSONObject(response);
            final int code = dataJson.getInt("code");
            String msg = dataJson.getString("message");

            if(code==200){ //成功
                JSONArray data = dataJson.getJSONArray("orderList");
                // Old rows are dropped only once a response succeeds, so a failed refresh keeps
                // the current list.
                if(mode==refreshMode){
                    orders.clear();
                }
                for(int i=0;i<data.length();i++){
                    Map<String, Object> map = new HashMap<>();
                    // getString and getInt throw JSONException on a missing field, which ends the
                    // loop in the catch below; rows added before that stay in orders.
                    JSONObject object = data.getJSONObject(i);
                    map.put("buyPrice", object.getString("buyPrice"));
                    map.put("cardNo", object.getString("cardNo"));
                    map.put("createDate", object.getString("createDate"));
                    map.put("customerName", object.getString("customerName"));
                    map.put("customerRemark", object.getString("customerRemark"));
                    map.put("goodsImgUrl", object.getString("goodsImgUrl"));
                    map.put("goodsName", object.getString("goodsName"));
                    map.put("goodsNum", object.getString("goodsNum"));
                    map.put("id", object.getString("id"));
                    map.put("intentCarType", object.getString("intentCarType"));
                    map.put("intentDate", object.getString("intentDate"));
                    map.put("intentPrice", object.getString("intentPrice"));
                    map.put("iphone", object.getString("iphone"));
                    map.put("orderCode", object.getString("orderCode"));
                    map.put("orderIntegral", object.getString("orderIntegral"));
                    map.put("orderStatus", object.getInt("orderStatus"));
                    map.put("remark", object.getString("remark"));
                    map.put("reserveLevel", object.getInt("reserveLevel"));
                    orders.add(map);
                }
                JSONObject pageResult = dataJson.getJSONObject("pageResult");
                 // The server's page number overrides the one the scroll listener incremented.
                 totalPages = pageResult.getInt("allPages");
                currentPage = pageResult.getInt("currentPage");
                 pageSize = pageResult.getInt("pageSize");
                // The UI update goes through messageHandler, so it runs as a later message on the
                // handler's looper rather than inside this callback.
                Message m = Message.obtain();
                m.what = loadWhat;
                messageHandler.sendMessage(m);
            }else{
                // A non-200 code leaves orders and the paging numbers unchanged and only stops the
                // swipe spinner.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // 出错了，显示错误信息
                ToastUtils.show(getActivity(), msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Notifies the adapter so the list matches any rows added before the failing entry.
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            ToastUtils.show(getActivity(), "网络获取错误");
        }
    }

    /**
     * Made with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case loadWhat:
                    // The empty-state image shows only when no rows remain after the update, e.g.
                    // after a refresh that returns an empty orderList.
                    if(orders.size()>0){
                        noDataImage.setVisibility(View.GONE);
                        // adapter is already created in initViews, so this branch creates one only
                        // if that has not happened.
                        if (adapter == null) {
                            adapter = new CustomerOrderAdapter(getActivity(), orders, orderStatus);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        adapter.notifyDataSetChanged();
                        noDataImage.setVisibility(View.VISIBLE);
                    }

                    // Hides the dialog only when this load asked for it; a swipe refresh stops its
                    // own spinner just below.
                    if(showProgress) hideProgress();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getId()==R.id.listView){
            // Only status-2 rows open details, and only when their reserveLevel is 2; any other
            // tap does nothing.
            if(orderStatus==2){
                // Unboxes the Integer that parseOrderList stored with getInt.
                int reserveLevel = (int) orders.get(position).get("reserveLevel");
                if(reserveLevel==2){
                    Intent intent = new Intent(getActivity(), OrderDatailsActivity.class);
                    intent.putExtra("id", (String) orders.get(position).get("id"));
                    startActivity(intent);
                }
            }

        }
    }

    @Override
    public void onOrderAction(CustomerOrderAdapter adapter, View view, int position) {
        Intent intent = new Intent(getActivity(), ImproveOrderInfoActivity.class);
        // Passes orderStatus, not the tab position; for example, tab 0 sends 2.
        intent.putExtra("viewPaygerPosition", orderStatus);
        intent.putExtra("id", (String) orders.get(position).get("id"));
        startActivity(intent);
    }

    /** ImproveOrderInfoActivity saved a change: reload the list. */
    @Subscribe
    public void otherAction(IntentAction action) {
        // Events from any other sender are ignored.
        if ("ImproveOrderInfoActivity".equals(action.getCallfrom())) {
            onRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ClientHolder.getClient().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Starts again from page 1 without the dialog; on success, refresh mode replaces orders
        // with the new page.
        currentPage = 1;
        showProgress = false;
        loadOrders(orderStatus, currentPage, refreshMode);
    }
}
