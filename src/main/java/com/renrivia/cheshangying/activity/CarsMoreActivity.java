/*
 * Shows a paged car list that grows as the user scrolls and reloads from page one on a pull to
 * refresh. The "from" extra picks both the toolbar title and the request: "MHomeTabFragment" asks
 * for hot cars, and "CarMallFragment" adds a brandId from the extras. Every response goes through
 * parseCarList, which replaces the list on an initial load or appends to it on a load-more. It
 * then takes the page counters from the server and posts a handler message that refreshes the
 * adapter and stops both progress indicators. The currentPage, totalPages and isLoading fields tie
 * the scroll listener to the requests it starts.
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
import android.widget.ListView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.CarListWithDividerAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.CarItem;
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
 * 显示更多车辆的界面
 */
public class CarsMoreActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private CarListWithDividerAdapter adapter;
    private List<CarItem> cars = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;

    private String fromPage;
    private Bundle extras;
    private int currentPage = 1;
    /**
     * Zero until the first page is parsed, so the scroll listener cannot ask for page two before
     * page one has arrived.
     */
    private int totalPages;
    /**
     * Read from the server reply but not otherwise used in the code shown.
     */
    private int pageSize;
    private int initialLoadType = 1; //初始加载
    private int loadMoreType = 2; //加载更多
    /**
     * Decides whether loadCars shows and the handler hides the blocking spinner; a pull to refresh
     * sets it false because the swipe indicator already shows progress.
     */
    private boolean showProgress = true;
    private int messageWhat = 100;
    private String brandId;
    /**
     * Set while a load-more request is unanswered, so further scroll callbacks send no other page.
     */
    private boolean isLoading;

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The adapter is created in initView, so in practice this call only notifies it that
            // the shared list changed.
            if (adapter == null) {
                adapter = new CarListWithDividerAdapter(CarsMoreActivity.this, R.layout.item_car, cars);
                listView.setAdapter(adapter);
            }
            else
                adapter.notifyDataSetChanged();
            if (showProgress)
                hideProgress();
            // Ends the swipe animation for a pull-to-refresh load; for other loads it is already
            // off.
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cars_more);
        extras = getIntent().getExtras();
        fromPage = extras.getString("from");
        initView();
        showProgress = true;
        currentPage = 1;
        loadCars(currentPage,initialLoadType);
    }

    public void initView(){
        // A "from" value other than these two leaves the toolbar without setup here.
        if(fromPage.equals("MHomeTabFragment"))
            setupToolbar("热点车辆",true);
        else if(fromPage.equals("CarMallFragment"))
            setupToolbar(extras.getString("title"),true);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new CarListWithDividerAdapter(this, R.layout.item_car, cars);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only when the last item is at least partly in view and the list is not
                // empty.
                if(totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount){
                    // Further requires the last child's bottom to line up with the list's bottom,
                    // so a half-visible final row does not yet load more.
                    if(view.getBottom() == view.getChildAt(view.getChildCount() - 1).getBottom()){
                        // For example, with totalPages 3 and currentPage 1, one bottom scroll asks
                        // for page 2; isLoading then blocks repeat callbacks until parseCarList or
                        // loadFailed clears it.
                        if(currentPage < totalPages && !isLoading){
                            // The field is advanced before the request. The response later
                            // overwrites it with the server's value, or a failure steps it back.
                            currentPage++;
                            isLoading = true;
                            showProgress = true;
                            loadCars(currentPage,loadMoreType);
                        }
                    }
                }
            }
        });
    }

    /**
     * The parameter, not the field, is what is sent as currentPage, so callers pass the page they
     * want.
     */
    public void loadCars(int currentPage, final int loadType){
        if(showProgress)
            showProgress();
        String url = ApiUrls.CAR_LIST_URL;
        if(fromPage.equals("MHomeTabFragment")) {
            OkHttpUtils.post().url(url)
                    .addHeader("token", MyInfoFragment.userToken)
                    .addParams("userId", MyInfoFragment.userId)
                    .addParams("currentPage", currentPage + "")
                    .build()
                    .execute(new ApiResponseCallback(this, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            parseCarList(result, loadType);
                        }
                    }) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            super.onError(call, e, id);
                            // Clears isLoading and rolls back the page step after a transport
                            // error, on top of what ApiResponseCallback already does.
                            loadFailed(loadType);
                        }
                    });
        }
        else if(fromPage.equals("CarMallFragment")){
            // The brand filter is re-read from the extras on every request, so every page of a
            // brand list uses the same brandId.
            brandId = extras.getString("id");
            OkHttpUtils.post().url(url)
                    .addHeader("token", MyInfoFragment.userToken)
                    .addParams("userId", MyInfoFragment.userId)
                    .addParams("currentPage", currentPage + "")
                    .addParams("brandId",brandId)
                    .build()
                    .execute(new ApiResponseCallback(this, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            parseCarList(result, loadType);
                        }
                    }) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            super.onError(call, e, id);
                            loadFailed(loadType);
                        }
                    });
        }
    }

    /**
     * After a request that failed, a failed page is asked for again by the next bottom scroll.
     */
    private void loadFailed(int loadType) {
        isLoading = false;
        // An initial load never advanced the page, so only a load-more is stepped back; for
        // example a failed request for page 3 leaves the field at 2.
        if (loadType == loadMoreType)
            currentPage--;
    }

    private void parseCarList(String result, int loadType){
        // Cleared first, so any reply, even a bad one, re-enables load-more.
        isLoading = false;
        try {
            hideProgress();
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (code == 200) {
                JSONArray carArray = jsonObject.getJSONArray("carList");
                // Cleared only after a 200 reply, so a failed refresh leaves the old rows in
                // place.
                if (loadType == initialLoadType)
                    cars.clear();
                for (int i = 0; i < carArray.length(); i++) {
                    JSONObject object = carArray.getJSONObject(i);
                    // The server price gets "万" appended for display, so "12.5" is shown as
                    // "12.5万".
                    CarItem carItem = new CarItem(object.getInt("id"),object.getString("name"),
                            object.getString("price")+"万",object.getString("img_url"),
                            object.getInt("type"), object.getString("vehiclekey"),object.getString("click_heat"),object.getString("brandid"));
                    cars.add(carItem);
                }
                JSONObject pageResult = jsonObject.getJSONObject("pageResult");
                totalPages = pageResult.getInt("allPages");
                // Replaces the page the scroll listener guessed with the page the server says it
                // returned.
                currentPage = pageResult.getInt("currentPage");
                pageSize = pageResult.getInt("pageSize");
                handler.sendEmptyMessage(messageWhat);
            } else {
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                ToastUtils.show(CarsMoreActivity.this, message);
                // A server error on a load-more undoes the advance made in onScroll, so the same
                // page is asked for again.
                if (loadType == loadMoreType)
                    currentPage--;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The list may already be cleared or partly appended.
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            ToastUtils.show(CarsMoreActivity.this, "网络获取错误");
            if (loadType == loadMoreType)
                currentPage--;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, DetailsWebPageActivity.class);
        // Positions map directly to the cars list because the adapter has no header rows.
        CarItem carItem = cars.get(position);
        intent.putExtra("id", carItem.getId());
        intent.putExtra("brandid",carItem.getBrandid());
        // Passes on the screen this list was opened from, together with the car's id, brand id,
        // name and vehicle key.
        intent.putExtra("from", fromPage);
        intent.putExtra("name",carItem.getName());
        intent.putExtra("key",carItem.getVehiclekey());
        startActivity(intent);

    }

    /**
     * 下拉刷新时调用
     */
    @Override
    public void onRefresh() {
        // Resets to page one, and initialLoadType makes parseCarList replace the whole list rather
        // than append to it.
        currentPage = 1;
        showProgress = false;
        loadCars(currentPage,initialLoadType);
    }
}
