/*
 * Shows a paged grid of goods fetched with saleType 2, with pull-to-refresh and loading of the
 * next page on bottom scroll, and opens a detail page for the tapped item. onCreate reads the
 * "from" extra, which picks the toolbar title and is forwarded to the detail screen. loadGoods
 * posts the page request. parseGoods builds GoodsItem objects into goodsList, clearing it first on
 * a refresh, stores the paging values and signals handler, which refreshes the adapter and stops
 * the progress indicators. currentPage, allPages and isLoading are shared by the scroll listener
 * and the callbacks so that at most one load-more request runs at a time.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.GoodsListAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.GoodsItem;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

/**
 * 积分兑换中更多商品
 */
public class IntegrationGoodsMoreActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private GridView gridView;
    private GoodsListAdapter goodsAdapter;
    /**
     * The caller's name from the "from" extra. The toolbar title is set only when it equals
     * "IntegrationMallActivity", and the value is forwarded unchanged with every item click.
     */
    private String from;
    private Bundle extras;
    /**
     * The grid adapter is given this same list object; parseGoods only clears and appends to it.
     */
    private List<GoodsItem> goodsList = new ArrayList<>();
    /**
     * 1-based page number. It is raised before a load-more request, lowered again on failure, and
     * replaced by the server's value after each successful parse.
     */
    private int currentPage = 1;
    private int refreshPageFlag = 1;
    private int loadMorePageFlag = 2;
    private boolean showProgress = true;
    /**
     * Set before a load-more and cleared in both callbacks, so scrolling at the bottom cannot send
     * a second request while one is in flight.
     */
    private boolean isLoading;
    /**
     * Stays 0 until the first successful reply, which keeps the scroll listener from requesting
     * more pages before then.
     */
    private int allPages;
    private int pageSize;
    private final int MESSAGE_LOADED = 100;
    /**
     * Handles every message the same way without checking what; MESSAGE_LOADED is the only message
     * sent to it.
     */
    private Handler handler = new Handler() {
        //2.重写接收到消息的操作
        @Override
        public void handleMessage(Message msg) {
            //new 一个 adapter

            if (goodsAdapter == null) {
                // initView has already created the adapter, so normally only the notify branch
                // below runs.
                goodsAdapter = new GoodsListAdapter(IntegrationGoodsMoreActivity.this, R.layout.item_goods, goodsList);
                gridView.setAdapter(goodsAdapter);
            } else {
                goodsAdapter.notifyDataSetChanged();
            }
            if (showProgress) {
                hideProgress();
            }
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration_goods_more);
        extras = getIntent().getExtras();
        from = extras.getString("from");
        initView();
        showProgress = true;
        currentPage = 1;
        loadGoods(currentPage, refreshPageFlag);
    }

    public void initView() {
        // from must be non-null here, because equals is called on it. Any other value leaves the
        // toolbar without a title.
        if (from.equals("IntegrationMallActivity")) {
            setupToolbar("热门兑换", true);
        }
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        //设置刷新监听
        swipeRefreshLayout.setOnRefreshListener(this);
        gridView = (GridView) findViewById(R.id.gv_promotions);
        // Set up front on the empty list, so the handler normally only needs to notify it.
        goodsAdapter = new GoodsListAdapter(this, R.layout.item_goods, goodsList);
        gridView.setAdapter(goodsAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more when the last item is in view and its bottom lines up with the grid's
                // bottom. totalItemCount > 0 ensures there is a last child to read. No request is
                // made once currentPage reaches allPages, nor while a page is on its way.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && view.getBottom() == view.getChildAt(view.getChildCount() - 1).getBottom() && currentPage < allPages && !isLoading) {
                    // The page is advanced before the request is sent. showProgress is set so a
                    // load-more shows the dialog even after a swipe refresh turned it off.
                    currentPage = currentPage + 1;
                    showProgress = true;
                    isLoading = true;
                    loadGoods(currentPage, loadMorePageFlag);
                }
            }
        });
    }

    /**
     * saleType is always "2". The currentPage parameter shadows the field, which is why onError
     * names the field through the outer instance.
     */
    public void loadGoods(final int currentPage, final int flag) {
        if (showProgress) {
            showProgress();
        }
        //发送请求
        String url = ApiUrls.GOODS_LIST;
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("saleType", "2")
                .addParams("currentPage", currentPage + "")
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String json) {
                        // Cleared before parsing, so even a reply that fails to parse lets another
                        // bottom scroll request again.
                        isLoading = false;
                        if (json != null) {
                            parseGoods(json, flag);
                        }
                    }
                }) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                        // A failed page is asked for again by the next bottom scroll.
                        isLoading = false;
                        // Only a load-more has already advanced currentPage. Example: page 3
                        // fails, currentPage drops back to 2, and the next bottom scroll asks for
                        // page 3 again.
                        if (flag == loadMorePageFlag) {
                            IntegrationGoodsMoreActivity.this.currentPage--;
                        }
                    }
                });
    }

    /**
     * A missing key or wrong type throws JSONException, which is only printed; no handler message
     * is sent on that path.
     */
    private void parseGoods(String json, int flag) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (code == 200) {
                // A refresh replaces the grid's contents; a load-more appends to them.
                if (flag == refreshPageFlag) {
                    goodsList.clear();
                }
                JSONArray jsonArray = jsonObject.getJSONArray("goodsList");
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject goodsItem = jsonArray.getJSONObject(index);
                    // The fifth constructor argument is always 0 here.
                    GoodsItem item = new GoodsItem(goodsItem.getInt("id"), goodsItem.getString("name"),
                            goodsItem.getInt("price"), goodsItem.getString("img_url"), 0, goodsItem.getInt("perfectType"));
                    goodsList.add(item);
                }

                // The server's paging values replace the local ones and decide whether the scroll
                // listener may ask for another page.
                JSONObject pageResultOjb = jsonObject.getJSONObject("pageResult");
                allPages = pageResultOjb.getInt("allPages");
                currentPage = pageResultOjb.getInt("currentPage");
                pageSize = pageResultOjb.getInt("pageSize");

                handler.sendEmptyMessage(MESSAGE_LOADED);
            } else {
                // The handler is skipped on a non-200 code, so the dialog and spinner are cleared
                // here before the server's message is shown.
                hideProgress();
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(IntegrationGoodsMoreActivity.this, DetailsWebPageActivity.class);
        // position indexes goodsList directly, the same list the grid adapter was built on.
        GoodsItem item = goodsList.get(position);
        intent.putExtra("id", item.getId());
        intent.putExtra("from", from);
        intent.putExtra("name", item.getName());
        intent.putExtra("price", item.getPrice());
        intent.putExtra("img_url", item.getImg_url());
        intent.putExtra("perfectType", item.getPerfectType());
        // Goods details are opened with flag "3", the same value IntegrationMallActivity sends for
        // its item clicks; its two header rows send "1" and "2".
        intent.putExtra("flag", "3");
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Starts again from page 1 without the dialog; refreshPageFlag makes parseGoods clear the
        // list first.
        currentPage = 1;
        showProgress = false;
        loadGoods(currentPage, refreshPageFlag);
    }
}
