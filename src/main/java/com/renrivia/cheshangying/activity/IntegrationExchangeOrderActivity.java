/*
 * Shows the user's points-exchange orders in a paged RecyclerView, with pull-to-refresh, loading
 * of the next page on bottom scroll, and a button that marks an order finished. loadOrders posts
 * the page request with the token and user id held by MyInfoFragment. parseOrders turns the reply
 * into maps in orderList, clearing the list first on a refresh, and stores the server's paging
 * values. It then posts MESSAGE_LOADED to handler, which switches the no-data image, refreshes the
 * adapter and stops both progress indicators. currentPage, allPages and isLoading are shared by
 * the scroll listener and the request callbacks so that at most one load-more request runs at a
 * time.
 */
package com.renrivia.cheshangying.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.IntegrationExchangeOrderAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

/**
 * 积分兑换订单
 */
public class IntegrationExchangeOrderActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, IntegrationExchangeOrderAdapter.OnItemClickListener {

    /**
     * One map per order, keyed by the JSON field names. This same list object is handed to the
     * adapter and is only cleared and appended to, never reassigned.
     */
    private ArrayList<Map<String, Object>> orderList = new ArrayList<>();
    private RecyclerView recyclerView;
    private IntegrationExchangeOrderAdapter orderAdapter;
    /**
     * Stays 0 until the first successful reply, so the scroll listener cannot start a load-more
     * before page 1 has arrived, because currentPage 1 < 0 is false.
     */
    private int allPages;
    private int pageSize;
    private final int MESSAGE_LOADED = 100;
    /**
     * 1-based page number. It is raised before a load-more request, lowered again if that request
     * fails, and overwritten by the server's currentPage after each successful parse.
     */
    private int currentPage = 1;
    /**
     * parseOrders compares the flag with this one to decide whether to clear the list; any other
     * value appends.
     */
    private int refreshPageFlag = 1;
    /**
     * Marks load-more requests, so parseOrders appends their rows and a failed request rolls
     * currentPage back.
     */
    private int loadMorePageFlag = 2;
    /**
     * Decides whether loadOrders shows the progress dialog. onRefresh turns it off, so a
     * pull-to-refresh shows only the swipe spinner.
     */
    private boolean showProgress = true;
    /**
     * Set by the scroll listener before a load-more and cleared in both the result and error
     * callbacks, so repeated onScrolled calls at the bottom don't request the same page twice.
     */
    private boolean isLoading;
    private ImageView noDataImg;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; view updates after a parse run here.
     */
    private Handler handler = new Handler() {
        //2.重写接收到消息的操作
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_LOADED:
                    // With at least one order, an adapter is created only if none exists;
                    // otherwise the existing one is told to redraw.
                    if (orderList.size() > 0) {
                        noDataImg.setVisibility(View.GONE);
                        if (orderAdapter == null) {
                            orderAdapter = new IntegrationExchangeOrderAdapter(IntegrationExchangeOrderActivity.this, orderList);
                            recyclerView.setAdapter(orderAdapter);
                        } else {
                            orderAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // An empty reply shows the no-data image, and the adapter is still
                        // notified so that rows removed by the clear disappear.
                        noDataImg.setVisibility(View.VISIBLE);
                        orderAdapter.notifyDataSetChanged();
                    }
                    if (showProgress) {
                        hideProgress();
                    }
                    // Ends the swipe spinner whether or not this load came from a pull-to-refresh.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration_ex_order);
        initView();
        showProgress = true;
        currentPage = 1;
        // Asks for the first page with refreshPageFlag, so any existing rows are replaced.
        loadOrders(currentPage, refreshPageFlag);
    }

    /**
     * The currentPage parameter shadows the field, which is why onError names the field through
     * the outer instance. flag is passed unchanged to parseOrders and to the error handler.
     */
    private void loadOrders(final int currentPage, final int flag) {
        if (showProgress) {
            showProgress();
        }
        //发送请求
        String url = ApiUrls.INTEGRAL_ORDER_LIST;
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("userId", MyInfoFragment.userId)
                .addParams("currentPage", currentPage + "")
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String json) {
                        // Cleared before parsing, so even a reply that fails to parse lets the
                        // scroll listener request again.
                        isLoading = false;
                        if (json != null) {
                            parseOrders(json, flag);
                        }
                    }
                }) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                        // A failed page is asked for again by the next bottom scroll.
                        isLoading = false;
                        // Only a load-more has already advanced currentPage, so only it is rolled
                        // back. Example: page 2 fails, currentPage returns to 1, and the next
                        // bottom scroll asks for page 2 again.
                        if (flag == loadMorePageFlag) {
                            IntegrationExchangeOrderActivity.this.currentPage--;
                        }
                    }
                });
    }

    private void initView() {
        setupToolbar("积分兑换订单", true);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        //设置刷新监听
        swipeRefreshLayout.setOnRefreshListener(this);
        noDataImg = (ImageView) findViewById(R.id.no_data_img);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        //设置RecyclerView的布局
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //设置RecyclerView的动画
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Built up front on the empty list, so the click listener can be attached now and the
        // handler's empty-list branch always has an adapter to notify.
        orderAdapter = new IntegrationExchangeOrderAdapter(this, orderList);

        recyclerView.setAdapter(orderAdapter);

        orderAdapter.setOnItemClickLitener(this);

        //处理滑动到列表底部的问题
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the bottom has been reached.
                if (!recyclerView.canScrollVertically(1)) {
                    // With allPages 3 and currentPage 1, this requests page 2; once currentPage
                    // reaches allPages, or while a page is on its way, no more requests are made.
                    if (orderList.size() > 1 && currentPage < allPages && !isLoading) {
                        // The page is advanced before the request is sent. showProgress is set so
                        // a load-more shows the dialog even after a swipe refresh turned it off.
                        currentPage = currentPage + 1;
                        showProgress = true;
                        isLoading = true;
                        loadOrders(currentPage, loadMorePageFlag);
                    }
                }
            }
        });
    }

    /**
     * Reads code, message, list and pageResult. A missing key or wrong type throws JSONException,
     * which is only printed; parsing stops there and no handler message is sent.
     */
    private void parseOrders(String json, int flag) {
        // Hides the dialog before the result code is read, so both success and failure paths start
        // with it dismissed.
        hideProgress();
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (code == 200) {
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                // A refresh replaces the rows; a load-more appends to those already shown.
                if (flag == refreshPageFlag) {
                    orderList.clear();
                }
                for (int index = 0; index < jsonArray.length(); index++) {
                    Map<String, Object> orderItem = new HashMap<>();
                    JSONObject jsonObj = jsonArray.getJSONObject(index);
                    orderItem.put("createDate", jsonObj.getString("createDate"));
                    orderItem.put("address", jsonObj.getString("address"));
                    orderItem.put("goodsImgUrl", jsonObj.getString("goodsImgUrl"));
                    orderItem.put("goodsName", jsonObj.getString("goodsName"));
                    orderItem.put("goodsNum", jsonObj.getString("goodsNum"));
                    orderItem.put("goodsPrice", jsonObj.getString("goodsPrice"));
                    orderItem.put("id", jsonObj.getString("id"));
                    orderItem.put("iphone", jsonObj.getString("iphone"));
                    orderItem.put("memberId", jsonObj.getString("memberId"));
                    orderItem.put("memberName", jsonObj.getString("memberName"));
                    orderItem.put("memberRemark", jsonObj.getString("memberRemark"));
                    // orderStatus is stored as an Integer while the other fields are Strings;
                    // onItemClick later overwrites it with 2.
                    orderItem.put("orderStatus", jsonObj.getInt("orderStatus"));
                    orderList.add(orderItem);
                }

                // The server's paging values replace the local ones. Example: allPages 3 and
                // currentPage 2 allow exactly one more bottom-scroll request, for page 3.
                JSONObject pageResult = jsonObject.getJSONObject("pageResult");
                allPages = pageResult.getInt("allPages");
                currentPage = pageResult.getInt("currentPage");
                pageSize = pageResult.getInt("pageSize");

                Message handlerMsg = Message.obtain();
                handlerMsg.what = MESSAGE_LOADED;
                handler.sendMessage(handlerMsg);
            } else {
                // On a non-200 code the handler is not posted, so the spinner is stopped here and
                // the server's message is shown as a toast.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                ToastUtils.show(this, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(View view, final int position) {
        // Acts only when the tapped view is this row's finish button; any other click in the row
        // does nothing.
        if (view == recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.order_finish_btn)) {
            String url = ApiUrls.FINISH_INTEGRAL_ORDER;
            // parseOrders stored id with getString, so this String cast matches.
            String id = (String) orderList.get(position).get("id");
            showProgress();
            OkHttpUtils.post()
                    .url(url)
                    .addHeader("token", MyInfoFragment.userToken)
                    .addParams("id", id)
                    .build()
                    .execute(new ApiResponseCallback(this, new ResultCallback() {
                        @Override
                        public void onResult(String json) {
                            if (json != null) {
                                int code = checkResponse(json);
                                if (code == 200) {
                                    // Updates the row in place to status 2 instead of reloading
                                    // the list. position is the one captured when the button was
                                    // tapped.
                                    orderList.get(position).put("orderStatus", 2);
                                    orderAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }));
        }
    }

    @Override
    public void onRefresh() {
        // Starts again from page 1 without the dialog; refreshPageFlag makes parseOrders clear the
        // list first.
        currentPage = 1;
        showProgress = false;
        loadOrders(currentPage, refreshPageFlag);
    }
}
