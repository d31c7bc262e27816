/*
 * Builds the home tab: a banner carousel, a grid of cars and two shortcut rows. initViews binds
 * the views, creates carItems and starts loadHomeData, which swipe refresh also calls, and the
 * response goes to parseHomeData. A 200 response rebuilds bannerItems and refills carItems from
 * carList. showCarList then attaches a new CarListAdapter and showBanners loads the image URLs,
 * while any other code shows the server's message. The click listeners read bannerItems and
 * carItems at tap time, so they follow the latest successful load.
 */
package com.renrivia.cheshangying.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.activity.CarsMoreActivity;
import com.renrivia.cheshangying.activity.DetailsWebPageActivity;
import com.renrivia.cheshangying.activity.QuickPushActivity;
import com.renrivia.cheshangying.adapter.CarListAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.BannerItem;
import com.renrivia.cheshangying.bean.CarItem;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.JsonArrayUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.widget.FlyBanner;
import com.renrivia.cheshangying.widget.MyGridView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * maintabFragment 首页
 */
public class MHomeTabFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private View rootView;
    private TextView promotionTitle;
    private MyGridView promotionGrid;
    private FlyBanner banner;
    /**
     * Replaced by a new list on each successful load; the banner click listener reads this field
     * when tapped.
     */
    private List<BannerItem> bannerItems;
    /**
     * Created once in initViews and cleared and refilled on each load, so the grid click listener
     * indexes the current items.
     */
    private List<CarItem> carItems;
    private CarListAdapter carAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Captured in onCreateView from getContext and used for the adapter, the error toast and
     * starting the car detail screen.
     */
    private Context context;
    private RelativeLayout modelsLayout, quickPushLayout;
    private JSONArray carListJson;
    private ImageView noDataImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_home, container, false);
        // Stored before initViews, because the load it starts and the grid click handler use it.
        context = getContext();
        initViews();
        return rootView;
    }

    public void initViews(){
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeContainer);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,android.R.color.holo_orange_light,android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);

        banner = (FlyBanner) rootView.findViewById(R.id.flybanner);
        promotionTitle = (TextView) rootView.findViewById(R.id.tv_promotions);
        promotionGrid = (MyGridView) rootView.findViewById(R.id.gv_promotions);
        modelsLayout = (RelativeLayout) rootView.findViewById(R.id.rel_models);
        quickPushLayout = (RelativeLayout) rootView.findViewById(R.id.quick_push_rl);
        noDataImage = (ImageView) rootView.findViewById(R.id.no_data_img);

        quickPushLayout.setOnClickListener(this);
        modelsLayout.setOnClickListener(this);

        // Must exist before loadHomeData, since parseHomeData clears it rather than creating it.
        carItems = new ArrayList<>();

        // The first load starts as soon as the views are bound, with no progress dialog.
        loadHomeData();

    }

    public void loadHomeData(){
        // Sends the user's token and userId to HOME_DATA; the reply reaches parseHomeData through
        // the ResultCallback.
        OkHttpUtils.post()
                .addHeader("token",MyInfoFragment.userToken)
                .addParams("userId",MyInfoFragment.userId)
                .url(ApiUrls.HOME_DATA)
                .build()
                .execute(new ApiResponseCallback(getContext(), new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        // The spinner stops before parsing, so it also stops for an error code or
                        // JSON that cannot be parsed.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        parseHomeData(response);

                    }
        }));
    }

    public void showCarList(){
        // An empty car list shows the no-data image and leaves the grid's adapter and click
        // listener as they were.
        if(carItems.size()>0){
            noDataImage.setVisibility(View.GONE);
            // A new adapter is built on each successful load instead of notifying the old one.
            carAdapter = new CarListAdapter(context, R.layout.item_goods, carItems);
            promotionGrid.setAdapter(carAdapter);

            promotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(context, DetailsWebPageActivity.class);
                    // position indexes carItems directly, the same list the adapter was built
                    // from.
                    CarItem carItem = carItems.get(position);
                    intent.putExtra("name", carItem.getName());
                    intent.putExtra("id", carItem.getId());
                    intent.putExtra("brandid", carItem.getBrandid());
                    intent.putExtra("key", carItem.getVehiclekey());
                    intent.putExtra("from", "cardetail");
                    context.startActivity(intent);
                }
            });
        }else{
            noDataImage.setVisibility(View.VISIBLE);
        }

    }

    private void parseHomeData(String response){
        try {
            JSONObject dataJson = new JSONObject(response);
            // code and message are read before the branch; if either is missing, the JSONException
            // skips the whole update.
            int code = dataJson.getInt("code");
            String errorMessage = dataJson.getString("message");
            if (code == 200) { //成功
                // banner 信息解析
                JSONArray dataList = dataJson.getJSONArray("bannerList");
                // A new list on each load; each entry needs img_url and request_url, or the
                // JSONException ends the parse.
                bannerItems = new ArrayList<>();
                for (int i=0;i<dataList.length();i++){
                    JSONObject object = dataList.getJSONObject(i);
                    BannerItem item = new BannerItem(
                            object.getString("img_url"),
                            object.getString("request_url"),
                            0);
                    bannerItems.add(item);
                }

                // carListJson keeps the full carList. carItems is built only from the array that
                // JsonArrayUtils.limit returns for 8.
                carListJson = dataJson.getJSONArray("carList");

                JSONArray array8 = JsonArrayUtils.limit(carListJson, 8);
                // Cleared only after carList has been read and limited, so a response without
                // carList keeps the previous cars.
                carItems.clear();
                for(int j=0;j<array8.length();j++){
                    // Each car needs all eight fields; price gets 万 appended, e.g. "12.5" is shown
                    // as "12.5万".
                    JSONObject object = array8.getJSONObject(j);
                    //促销车辆信息解析
                    CarItem carItem = new CarItem(
                            object.getInt("id"),
                            object.getString("name"),
                            object.getString("price") +"万",
                            object.getString("img_url"),
                            object.getInt("type"),
                            object.getString("vehiclekey"),
                            object.getString("click_heat"),
                            object.getString("brandid"));
                    carItems.add(carItem);
                }
                // 显示车辆列表
                showCarList();
                // banner 显示
                showBanners();
            } else {
                // 出错了，显示错误信息
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A parse failure is only logged, with no message to the user.
            e.printStackTrace();
        }
    }

    private void showBanners(){
        // URLs are collected in bannerItems order, so a banner position maps to the same index in
        // bannerItems.
        List<String> urls = new ArrayList<>();
        for (int i=0;i<bannerItems.size();i++){
            urls.add(bannerItems.get(i).getPicPath());
        }
        // An empty bannerList empties the banner too, so a tap never reads a banner item that is
        // gone.
        banner.setImagesUrl(urls);
        // The listener is set again on each load and reads bannerItems when tapped.
        banner.setOnItemClickListener(new FlyBanner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                String url = bannerItems.get(position).getUrl();

                // A URL of two or more characters opens it in DetailsWebPageActivity; an empty or
                // one-character value opens QuickPushActivity instead.
                if(url.length()>1){
                    Intent intent = new Intent(getActivity(), DetailsWebPageActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("from", "banner");
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(getActivity(), QuickPushActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The same QuickPushActivity also opens from a banner whose URL is too short.
            case R.id.quick_push_rl:
                Intent intent = new Intent(getActivity(), QuickPushActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_models:
                Intent intent2 = new Intent(getActivity(), CarsMoreActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("from", "MHomeTabFragment");
                intent2.putExtras(bundle);
                startActivity(intent2);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Reloads banners and cars together; the spinner is stopped in loadHomeData's callback.
        loadHomeData();
    }
}
