/*
 * Shows the points mall: the user's points balance, two header rows that open
 * DetailsWebPageActivity, and a "热门兑换" section holding at most four goods. Each onResume reloads
 * page 1 of the saleType 2 goods list and the balance, so both are fresh whenever the screen comes
 * back. parseGoods fills goodsList with maps. showGoodsSections then rebuilds goodsContainer with
 * one inflated section whose GridView shows the first four items as GoodsItem objects. A tapped
 * grid position is looked up in firstFourGoods, and the section header opens
 * IntegrationGoodsMoreActivity for the full paged list.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分商城
 */
public class IntegrationMallActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout myIntegrationLayout;
    private RelativeLayout carLayout;
    private LinearLayout goodsContainer;
    /**
     * A subList view backed by goodsList, not a copy. After goodsList is cleared or appended to,
     * this view can be used again only once showGoodsSections has recreated it.
     */
    private List<Map<String, Object>> firstFourGoods;
    private JSONArray goodsArray;
    private ImageView noDataImg;
    private TextView integralText;
    /**
     * Maps with name, price, img_url, perfectType and id. price, perfectType and id are stored as
     * Integers, and later readers cast them back.
     */
    private List<Map<String, Object>> goodsList = new ArrayList<>();
    /**
     * Starts false, but onResume sets it to true before each load, so the dialog shows on resume
     * but not on pull-to-refresh.
     */
    private boolean showProgress = false;
    /**
     * Every loadGoods call here uses page 1: onResume and onRefresh both reset this value, and
     * nothing advances it.
     */
    private int currentPage = 1;
    private int refreshPageFlag = 1;
    private int defaultPageFlag = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration_mall);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate fetches the goods and balance on first display and
        // again every time the activity returns to the foreground.
        showProgress = true;
        currentPage = 1;
        loadGoods(currentPage, refreshPageFlag);
        loadIntegral(); // 加载积分
    }

    private void initView() {
        setupToolbar("积分商城", true);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        myIntegrationLayout = (RelativeLayout) findViewById(R.id.integration_my_rl);
        integralText = (TextView) findViewById(R.id.integration_my_tv);
        carLayout = (RelativeLayout) findViewById(R.id.integration_car_rl);
        goodsContainer = (LinearLayout) findViewById(R.id.lin_goods_container);
        noDataImg = (ImageView) findViewById(R.id.no_data_img);

        //设置刷新监听
        swipeRefreshLayout.setOnRefreshListener(this);
        carLayout.setOnClickListener(this);
        myIntegrationLayout.setOnClickListener(this);
    }

    private void loadIntegral() {
        //发送请求
        String url = ApiUrls.USER_INTEGRAL;
        // The token is sent both as a header and as a form parameter.
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("userId", MyInfoFragment.userId)
                .addParams("token", MyInfoFragment.userToken)
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if (code == 200) {
                                JSONObject resultObj = jsonObject.getJSONObject("result");
                                // Read as a String, so the balance is shown exactly as the server
                                // returns it.
                                String integral = resultObj.getString("integral");
                                // Only a 200 reply changes the balance text; any other code shows
                                // the message and leaves the previous value.
                                integralText.setText(integral);
                            } else {
                                ToastUtils.show(IntegrationMallActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Uses the same endpoint and saleType as IntegrationGoodsMoreActivity but only ever requests
     * the first page; that screen does the full paging.
     */
    private void loadGoods(final int currentPage, final int flag) {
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
                        if (json != null) {
                            parseGoods(json, flag);
                        }
                    }
                }));
    }

    private void parseGoods(String json, int flag) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            // The spinner is stopped before the code is checked, so both the success and the
            // failure path end the swipe.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (code == 200) {
                // Only page 1 is requested with refreshPageFlag, so each successful reply rebuilds
                // the list from scratch.
                if (flag == refreshPageFlag) {
                    goodsList.clear();
                }
                goodsArray = jsonObject.getJSONArray("goodsList");
                for (int index = 0; index < goodsArray.length(); index++) {
                    Map<String, Object> item = new HashMap<>();
                    JSONObject jsonObj = goodsArray.getJSONObject(index);
                    item.put("name", jsonObj.getString("name"));
                    item.put("price", jsonObj.getInt("price"));
                    item.put("img_url", jsonObj.getString("img_url"));
                    item.put("perfectType", jsonObj.getInt("perfectType"));
                    item.put("id", jsonObj.getInt("id"));
                    goodsList.add(item);
                }

                // An empty page shows the no-data image and takes away any previously built
                // section.
                if (goodsList.size() > 0) {
                    noDataImg.setVisibility(View.GONE);
                    showGoodsSections(goodsList);
                } else {
                    noDataImg.setVisibility(View.VISIBLE);
                    // Removing the section also removes the grid that onItemClick reads, so
                    // firstFourGoods is not used while the list is empty.
                    goodsContainer.removeAllViews();
                }
                hideProgress();
            } else {
                hideProgress();
                ToastUtils.show(this, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the container first, so repeated resumes and refreshes don't stack duplicate
     * sections.
     */
    private void showGoodsSections(List<Map<String, Object>> goodsList) {
        goodsContainer.removeAllViews();
        // 最多显示前四个商品
        firstFourGoods = goodsList.subList(0, Math.min(4, goodsList.size()));
        if (firstFourGoods.size() > 0) {
            goodsContainer.addView(buildGoodsSection("热门兑换", firstFourGoods));
        }
    }

    /**
     * 创建商品section
     *
     * @param title  行标题
     * @param items  行数据列表
     * @return section view
     */
    private View buildGoodsSection(String title, List<Map<String, Object>> items) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inflated without a parent, so the root's XML layout parameters are not applied; the next
        // line sets match-width, wrap-height parameters explicitly.
        View normalSection = LayoutInflater.from(this).inflate(R.layout.cell_good_mall, null);
        normalSection.setLayoutParams(params);
        TextView txtTitle = (TextView) normalSection.findViewById(R.id.tv_title);
        txtTitle.setText(title);
        TextView txtMore = (TextView) normalSection.findViewById(R.id.tv_more);
        RelativeLayout relativeLayout = (RelativeLayout) normalSection.findViewById(R.id.rel_cell_mall);
        GridView grid = (GridView) normalSection.findViewById(R.id.gv_goods);
        // A new adapter is built on each rebuild, from GoodsItem objects converted in the same
        // order as the maps, so grid positions match firstFourGoods.
        GoodsListAdapter adapter = new GoodsListAdapter(this, R.layout.item_goods, convertToGoodsItems(items));
        grid.setAdapter(adapter);
        // A tap on the section header goes to onClick's rel_cell_mall case, which opens the full
        // goods list.
        relativeLayout.setOnClickListener(this);
        grid.setOnItemClickListener(this);
        return normalSection;
    }

    /**
     * 把活动商品信息转换为GoodsItem
     *
     * @param items 活动商品信息
     * @return GoodsItems
     */
    public List<GoodsItem> convertToGoodsItems(List<Map<String, Object>> items) {
        // If a key is missing or has another type, the cast or unboxing throws and is only
        // printed. The items converted so far are still returned, so the grid may show fewer
        // entries.
        List<GoodsItem> goodsItems = null;
        try {
            goodsItems = new ArrayList<>();
            for (int index = 0; index < items.size(); index++) {
                Map<String, Object> map = items.get(index);
                int id = (Integer) map.get("id");
                String name = (String) map.get("name");
                int price = (Integer) map.get("price");
                String img_url = (String) map.get("img_url");
                int perfectType = (Integer) map.get("perfectType");
                GoodsItem item = new GoodsItem(id, name, price, img_url, 0, perfectType);
                goodsItems.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return goodsItems;
    }

    @Override
    public void onRefresh() {
        // Refreshes only the goods; the balance is reloaded by onResume, not here.
        showProgress = false;
        currentPage = 1;
        loadGoods(currentPage, refreshPageFlag);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Both header rows open the same detail screen; only the flag differs, "1" for this
            // row and "2" for the other.
            case R.id.integration_my_rl:
                intent = new Intent(IntegrationMallActivity.this, DetailsWebPageActivity.class);
                intent.putExtra("from", "IntegrationMallActivity");
                intent.putExtra("flag", "1");
                startActivity(intent);
                break;
            case R.id.integration_car_rl:
                intent = new Intent(IntegrationMallActivity.this, DetailsWebPageActivity.class);
                intent.putExtra("from", "IntegrationMallActivity");
                intent.putExtra("flag", "2");
                startActivity(intent);
                break;
            case R.id.rel_cell_mall:
                intent = new Intent(IntegrationMallActivity.this, IntegrationGoodsMoreActivity.class);
                Bundle bundle = new Bundle();
                // IntegrationGoodsMoreActivity reads this value through getExtras and sets its
                // "热门兑换" title only for this exact string.
                bundle.putString("from", "IntegrationMallActivity");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(IntegrationMallActivity.this, DetailsWebPageActivity.class);
        // position refers to the grid built from the first four goods, so it indexes
        // firstFourGoods and not goodsList.
        intent.putExtra("id", (Integer) firstFourGoods.get(position).get("id"));
        intent.putExtra("from", "IntegrationMallActivity");
        intent.putExtra("img_url", (String) firstFourGoods.get(position).get("img_url"));
        intent.putExtra("price", (Integer) firstFourGoods.get(position).get("price"));
        intent.putExtra("name", (String) firstFourGoods.get(position).get("name"));
        intent.putExtra("perfectType", (Integer) firstFourGoods.get(position).get("perfectType"));
        // Flag "3" is the same value IntegrationGoodsMoreActivity sends when it opens a goods
        // detail.
        intent.putExtra("flag", "3");
        startActivity(intent);
    }
}
