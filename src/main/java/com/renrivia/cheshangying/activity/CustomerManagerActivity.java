/*
 * Shows potential-customer orders in four tabs, each titled with its count. Each load posts an
 * order status, the user id and page 1 with the token to the order-count endpoint. A code 200
 * reply rebuilds the four titles in tabTitles, and the handler then creates the pager adapter and
 * links the tab bar on first use, or only notifies it afterwards. Selecting page n reloads the
 * counts with status n + 2, from 2 for the first tab to 5 for the fourth.
 */
package com.renrivia.cheshangying.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.CustomerFragmentPagerAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 潜客管理页面
 */
public class CustomerManagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CustomerFragmentPagerAdapter pagerAdapter;
    /**
     * The same list instance is handed to the pager adapter, so refilling it and notifying is
     * enough to change the titles shown.
     */
    private ArrayList<String> tabTitles = new ArrayList<>();

    /**
     * Status sent with the next load; starts at 2, the value for the first tab.
     */
    private int orderStatus = 2;

    private final int updateWhat = 100;
    /**
     * Creating the adapter only on the first update makes setupWithViewPager run once; later count
     * changes only notify the adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case updateWhat:
                    if (pagerAdapter == null) {
                        pagerAdapter = new CustomerFragmentPagerAdapter(getSupportFragmentManager(), tabTitles);
                        viewPager.setAdapter(pagerAdapter);
                        tabLayout.setupWithViewPager(viewPager);
                    } else {
                        pagerAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_manager);

        initViews();

        // No tabs exist until this first reply arrives with code 200.
        loadOrderCounts(orderStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {

        setupToolbar("潜客管理", true);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Lets onPageSelected reload the counts whenever the user changes tab.
        viewPager.setOnPageChangeListener(CustomerManagerActivity.this);
    }

    /**
     * 获取订单数目
     */
    private void loadOrderCounts(int status) {
        String url = ApiUrls.orderCountUrl;
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("orderStatus", "" + status)
                .addParams("userId", MyInfoFragment.userId)
                .addParams("currentPage", "1")
                .build()
                .execute(new ApiResponseCallback(
                        CustomerManagerActivity.this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        // A null body is skipped, so the tabs keep their previous titles.
                        if (response != null) {
                            parseOrderCounts(response);
                        }
                    }
                }));
    }

    private void parseOrderCounts(String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            int code = jObject.getInt("code");
            String message = jObject.getString("message");
            if (code == 200) {
                // getString also accepts numeric values, so a count of 7 yields the title 待处理(7).
                String pendingCount = jObject.getString("pendingCount");
                String retainCount = jObject.getString("retainCount");
                String dealCount = jObject.getString("dealCount");
                String failCount = jObject.getString("failCount");
                // Titles are cleared only once all four counts are read, so each good response
                // rebuilds all four tabs and a failed one keeps them as they are.
                tabTitles.clear();	//先清空数据再添加
                tabTitles.add("待处理" + "(" + pendingCount + ")");
                tabTitles.add("留存订单" + "(" + retainCount + ")");
                tabTitles.add("已成交" + "(" + dealCount + ")");
                tabTitles.add("已失败" + "(" + failCount + ")");

                // Message.obtain takes a message from the system pool instead of allocating a new
                // one.
                Message msg = Message.obtain();
                msg.what = updateWhat;
                handler.sendMessage(msg);
            } else {
                ToastUtils.show(CustomerManagerActivity.this, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.show(CustomerManagerActivity.this, "网络获取错误");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The titles and the adapter reference are dropped together when the activity ends.
        tabTitles.clear();
        pagerAdapter = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the third tab (position 2) sends status 4. The reply still refreshes all four
        // titles, not only the selected one.
        orderStatus = position + 2;
        loadOrderCounts(orderStatus);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
