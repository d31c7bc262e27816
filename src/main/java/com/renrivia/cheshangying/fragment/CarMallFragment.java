/*
 * Shows a car catalogue that switches between two modes: brand groups when no filter is set, and a
 * filtered, paged car list once a brand, price or level is chosen. initViews starts two requests,
 * one for the price and level options and one for the brand groups. Choices from the drawer grids,
 * the custom price box or the brand picker set minPrice, maxPrice, carType or familyId and call
 * reloadCars. reloadCars decides which endpoint to query from those four strings.
 * handleCarResponse turns either kind of response into sections in carContainer. A scroll listener
 * requests further pages, and the currentPage, totalPages and isLoading fields coordinate that
 * paging.
 */
package com.renrivia.cheshangying.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.activity.CarsMoreActivity;
import com.renrivia.cheshangying.activity.DetailsWebPageActivity;
import com.renrivia.cheshangying.activity.SelectVehicleActivity;
import com.renrivia.cheshangying.adapter.CarListWithDividerAdapter;
import com.renrivia.cheshangying.adapter.FilterAdapter2;
import com.renrivia.cheshangying.adapter.FilterAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.CarItem;
import com.renrivia.cheshangying.bean.IntentAction;
import com.renrivia.cheshangying.bean.SelectLevelBean;
import com.renrivia.cheshangying.bean.SelectPriceBean;
import com.renrivia.cheshangying.utils.ClientHolder;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ListViewUtils;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.JsonArrayUtils;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.renrivia.cheshangying.widget.MyGridView;
import com.renrivia.cheshangying.widget.NoScrollListView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarMallFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private View rootView;
    private Context context;
    private LinearLayout carContainer, priceHead, rightDrawerPanel;
    private ImageView backButton, noDataImage;
    private RelativeLayout brandRow, priceRow, levelRow;
    private TextView brandTag, priceTag, levelTag, filterTitle, confirmButton, moreText;
    private EditText minPriceEdit, maxPriceEdit;
    private DrawerLayout drawerLayout;
    private SwipeRefreshLayout refreshLayout;
    private NestedScrollView scrollView;
    private MyGridView priceGrid, levelGrid;
    /**
     * Last arrays parsed from the server: the two option dictionaries and the brand groups.
     */
    private JSONArray priceArray, levelArray, brandList;
    /**
     * An empty string means no price bound, and both values are sent unchanged as request
     * parameters. "0" as maxPrice is shown as an open upper bound.
     */
    private String minPrice = "", maxPrice = "";
    private int totalPages, pageSize;    //总页数，每页条数
    private boolean showLoading = true;   //控制加载提示框
    private List<String> typeList = Arrays.asList("3", "4");
    /**
     * Empty means no brand filter. It is set only by otherAction when the brand picker reports a
     * choice.
     */
    private String familyId = "";  //品牌ID
    private String placeholder = "";
    /**
     * Level name taken from the level grid. Empty means no level filter.
     */
    private String carType = "";
    /**
     * Request kinds passed to handleCarResponse so it knows which JSON shape to read: 0 for brand
     * groups, 1 for the filtered list.
     */
    private int brandRequestType = 0;
    private int carListType = 1;
    private ArrayList<SelectPriceBean> priceList = new ArrayList<>();  //用来存放下拉价格数据
    private ArrayList<SelectLevelBean> levelList = new ArrayList<>();  //用来存放下拉类别数据

    /**
     * Overwritten with the server's value after every list response. The scroll listener raises it
     * before a load-more, and a failure lowers it again.
     */
    private int currentPage = 1;     //当前页
    /**
     * addMode values: reloadType clears carContainer before adding the first page, while
     * loadMoreType appends the page as a new section.
     */
    private int reloadType = 1;      //重新加载模式
    private int loadMoreType = 2;    //加载更多
    /**
     * Set while a load-more request is unanswered, so further bottom events send no other page.
     */
    private boolean isLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_car_mall, container, false);
        context = getContext();
        // Registering makes otherAction receive IntentAction events posted by the brand picker.
        // onDestroy undoes it.
        ClientHolder.getClient().register(this);
        initViews();
        return rootView;
    }

    /**
     * Binds every view and click listener, then fires both startup requests. Because no filter is
     * set yet, the car list starts out in brand-group mode.
     */
    public void initViews() {
        this.noDataImage = (ImageView) rootView.findViewById(R.id.no_data_img);
        this.drawerLayout = (DrawerLayout) rootView.findViewById(R.id.main_dl);
        this.refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        //设置下拉进度的主题颜色
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        this.scrollView = (NestedScrollView) rootView.findViewById(R.id.nestedScrollView);
        refreshLayout.setOnRefreshListener(this);  //触发刷新监听器
        this.carContainer = (LinearLayout) rootView.findViewById(R.id.lin_car_container);
        this.priceHead = (LinearLayout) rootView.findViewById(R.id.lin_price_head);
        this.backButton = (ImageView) rootView.findViewById(R.id.iv_backpage);
        backButton.setOnClickListener(this);
        this.brandRow = (RelativeLayout) rootView.findViewById(R.id.rel_brand);
        this.priceRow = (RelativeLayout) rootView.findViewById(R.id.rel_price);
        this.levelRow = (RelativeLayout) rootView.findViewById(R.id.rel_level);
        this.filterTitle = (TextView) rootView.findViewById(R.id.tv_filter_title);
        this.confirmButton = (TextView) rootView.findViewById(R.id.tv_wancheng);  //按价格筛选确定键
        confirmButton.setOnClickListener(this);
        priceRow.setOnClickListener(this);
        brandRow.setOnClickListener(this);
        levelRow.setOnClickListener(this);
        this.minPriceEdit = (EditText) rootView.findViewById(R.id.edt_min_price);
        this.maxPriceEdit = (EditText) rootView.findViewById(R.id.edt_max_price);
        this.rightDrawerPanel = (LinearLayout) rootView.findViewById(R.id.lin_right);
        this.priceGrid = (MyGridView) rootView.findViewById(R.id.gv_category02);
        this.levelGrid = (MyGridView) rootView.findViewById(R.id.gv_category03);
        this.brandTag = (TextView) rootView.findViewById(R.id.tv_tag01);
        this.priceTag = (TextView) rootView.findViewById(R.id.tv_tag02);
        this.levelTag = (TextView) rootView.findViewById(R.id.tv_tag03);
        // With showLoading true, each startup request opens the progress dialog.
        this.showLoading = true;
        loadFilterDicts();  //载入筛选项目数据
        loadBrands();  //载入品牌数据

    }

    /**
     * 载入品牌数据
     */
    public void loadBrands() {
        if (showLoading) {
            showProgress();
        }
        // Sends the token header and userId. A 200 code hands the JSON to handleCarResponse as the
        // brand kind; the -1 addMode is ignored for that kind. Otherwise the server message is
        // toasted.
        OkHttpUtils.post().addHeader("token", MyInfoFragment.userToken).url(ApiUrls.BRAND_CAR_LIST_URL).addParams("userId", MyInfoFragment.userId).build().execute(new ApiResponseCallback(getContext(), new ResultCallback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject responseSet = new JSONObject(response);
                    int code = responseSet.getInt("code");
                    String message = responseSet.getString("message");
                    if (code == 200) {
                        handleCarResponse(responseSet, brandRequestType, -1);
                    } else {
                        ToastUtils.show(getActivity(), message);
                    }
                    // Runs for success and for a server error alike, so both the dialog and a
                    // pull-to-refresh spinner end.
                    hideProgress();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false); //隐藏刷新的进度
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body also ends both indicators before the error toast.
                    hideProgress();
                    refreshLayout.setRefreshing(false);
                    ToastUtils.show(getActivity(), "网络获取错误");
                }
            }
        }));
    }

    /**
     * 载入筛选项目数据
     */
    public void loadFilterDicts() {
        if (showLoading) {
            showProgress();
        }
        String typeText = typeList.toString().substring(1, typeList.toString().length() - 1);  //字符串"3, 4"
        // The "4,9" types ask for the two dictionaries that fillFilters reads as dict4 and dict9.
        // The dialog is hidden before parsing, and a parse failure is only printed.
        OkHttpUtils.post().addHeader("token", MyInfoFragment.userToken).url(ApiUrls.DICTS_URL).addParams("types", "4,9").build().execute(new ApiResponseCallback(getContext(), new ResultCallback() {
            @Override
            public void onResult(String response) {
                try {
                    hideProgress();
                    JSONObject responseSet = new JSONObject(response);
                    int code = responseSet.getInt("code");
                    JSONObject data = responseSet.getJSONObject("dicts");
                    fillFilters(data);  // 填充页面元素
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }


    /**
     * Rebuilds both option lists from scratch, so a pull-to-refresh does not duplicate entries. It
     * then attaches fresh adapters and click handlers to the two grids.
     */
    public void fillFilters(JSONObject data) {
        try {
            levelArray = data.getJSONArray("dict9");
            priceArray = data.getJSONArray("dict4");

            priceList.clear();
            levelList.clear();
            // Each list starts with a "no filter" entry. The price entry "-1,-1" has equal halves,
            // so the price handler clears both bounds. The level entry has an empty name, so the
            // level handler clears carType.
            priceList.add(new SelectPriceBean(1, "-1,-1", 0, "0"));
            levelList.add(new SelectLevelBean(1, "", 0, "0"));
            for (int i = 0; i < priceArray.length(); i++) {
                JSONObject priceObject = priceArray.getJSONObject(i);
                priceList.add(new SelectPriceBean(priceObject.getInt("level"), priceObject.getString("name"), priceObject.getInt("parent_code"), priceObject.getString("id")));
            }

            for (int i = 0; i < levelArray.length(); i++) {
                JSONObject levelObject = levelArray.getJSONObject(i);
                levelList.add(new SelectLevelBean(levelObject.getInt("level"), levelObject.getString("name"), levelObject.getInt("parent_code"), levelObject.getString("id")));
            }

            FilterAdapter filterAdapter = new FilterAdapter(context, priceList, 4);  //价格类型
            priceGrid.setAdapter(filterAdapter);
            filterAdapter.setOnItemClickLitener(new FilterAdapter.OnFilterClickListener() {
                @Override
                public void onFilterClick(View view, int position) {
                    // Price names hold "min,max". For example, "10,15" sets 10 and 15 and shows
                    // "10-15万". "30,0" shows "30万以上". "-1,-1" clears both and shows "价格". A name
                    // without exactly two parts leaves the previous bounds in place.
                    String[] priceTextArray = priceList.get(position).getName().split(",");  //分割最低价与最高价
                    if (priceTextArray.length == 2) {
                        if (priceTextArray[0].equals(priceTextArray[1])) {
                            minPrice = "";
                            maxPrice = "";
                        } else {
                            minPrice = priceTextArray[0];  //赋值价格变量
                            maxPrice = priceTextArray[1];
                        }
                    }
                    if (minPrice.isEmpty() && maxPrice.isEmpty()) {
                        priceTag.setText("价格");
                    } else if (maxPrice.equals("0")) {
                        priceTag.setText(minPrice + "万以上");   //防止0万-0万
                    } else {
                        priceTag.setText(minPrice + "-" + maxPrice + "万");
                    }
                    showLoading = true;
                    // Always restarts from page 1. If this choice left every filter empty,
                    // reloadCars falls back to the brand groups.
                    reloadCars(1, reloadType);  //以只读取第一页刷新为开始
                    drawerLayout.closeDrawer(rightDrawerPanel);       //选择完成后收起窗口
                }
            });

            FilterAdapter2 filterAdapter2 = new FilterAdapter2(context, levelList, 3);  //级别类型
            levelGrid.setAdapter(filterAdapter2);
            filterAdapter2.setOnItemClickLitener(new FilterAdapter2.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Taking the first entry empties carType, which resets the tag to "级别" and may
                    // switch back to brand mode.
                    carType = levelList.get(position).getName();
                    if (carType.length() == 0) {
                        levelTag.setText("级别");
                    } else {
                        levelTag.setText(carType);
                    }
                    showLoading = true;
                    reloadCars(1, reloadType);  //以只读取第一页刷新为开始
                    drawerLayout.closeDrawer(rightDrawerPanel);       //选择完成后收起窗口
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 载入汽车数据
     */
    private void loadCars(int currentPage, int addMode) {
        // Queries the filtered list with every current filter value and the requested page. The
        // parameter currentPage shadows the field of the same name, so the field is only changed
        // through CarMallFragment.this.
        String carListURL = ApiUrls.CAR_LIST_URL;

        if (showLoading) {
            showProgress();
        }

        OkHttpUtils.post().url(carListURL).addHeader("token", MyInfoFragment.userToken).addParams("familyId", familyId).addParams("minPrice", minPrice).addParams("maxPrice", maxPrice).addParams("carType", carType).addParams("userId", MyInfoFragment.userId).addParams("currentPage", currentPage + "").build().execute(new ApiResponseCallback(getActivity(), new ResultCallback() {
            @Override
            public void onResult(String response) {
                // Cleared as soon as any response arrives, so the next bottom scroll may ask for
                // another page.
                isLoading = false;
                try {
                    if (response != null) {
                        JSONObject responseSet = new JSONObject(response);
                        int code = responseSet.getInt("code");
                        String message = responseSet.getString("message");
                        if (code == 200) {
                            // A 200 response appends the page or replaces the list, depending on
                            // addMode.
                            handleCarResponse(responseSet, carListType, addMode);
                        } else {
                            ToastUtils.show(getActivity(), message);
                            if (addMode == loadMoreType) {
                                // Undoes the increment made by the scroll listener, so the same
                                // page is requested again on the next bottom scroll.
                                CarMallFragment.this.currentPage--;  //失败的页下次重新加载
                            }
                        }
                        hideProgress();
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false); //隐藏刷新的进度
                        }
                    }
                } catch (JSONException e) {
                    // Unparseable JSON is treated like a network failure.
                    e.printStackTrace();
                    loadFailed(addMode);
                    ToastUtils.show(getActivity(), "网络获取错误");
                }
            }
        }) {
            // Transport failures reach this override instead of onResult. The flag and the page
            // counter must be reset here as well, or paging would stay blocked.
            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
                isLoading = false;
                loadFailed(addMode);
            }
        });
    }

    /**
     * Hides the progress and the refresh spinner after a failed load; a failed page is asked for
     * again by the next bottom scroll.
     */
    private void loadFailed(int addMode) {
        // Only a load-more raised the counter before sending. A reload of page 1 has nothing to
        // undo.
        if (addMode == loadMoreType) {
            currentPage--;
        }
        hideProgress();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rel_brand:
                // Opens the brand picker. Its choice comes back through otherAction, whose only
                // handled case matches the "from" value passed here.
                Intent intent = new Intent(getActivity(), SelectVehicleActivity.class);
                intent.putExtra("from", "CarMallFragment");
                startActivity(intent);
                break;
            case R.id.rel_price:
                filterTitle.setText("价格");
                // The custom min/max inputs belong only to the price drawer, so the level drawer
                // hides them.
                priceHead.setVisibility(View.VISIBLE);
                showFilterDrawer(4);      // price 4, level 3
                break;
            case R.id.rel_level:
                filterTitle.setText("级别");
                priceHead.setVisibility(View.GONE);
                showFilterDrawer(3);
                break;
            case R.id.iv_backpage:
                drawerLayout.closeDrawer(rightDrawerPanel);
                break;
            case R.id.tv_wancheng:
                // Both boxes must be filled. They are compared as integers: min 20 with max 10 is
                // rejected, while min 10 with max 20 shows "10-20万". The stored strings are the
                // text as typed, not the parsed numbers.
                if (maxPriceEdit.getText().length() > 0 && minPriceEdit.getText().length() > 0) {
                    if (Integer.parseInt(minPriceEdit.getText().toString()) > Integer.parseInt(maxPriceEdit.getText().toString())) {
                        Toast.makeText(context, "请填写正确的价格区间", Toast.LENGTH_SHORT).show();
                    } else {
                        maxPrice = maxPriceEdit.getText().toString();   //赋值范围变量
                        minPrice = minPriceEdit.getText().toString();
                        priceTag.setText(minPrice + "-" + maxPrice + "万");
                        showLoading = true;
                        reloadCars(1, reloadType);
                        drawerLayout.closeDrawer(rightDrawerPanel);
                    }

                } else {
                    Toast.makeText(context, "请填写自定义价格区间", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 3 shows the level grid and 4 the price grid, each hiding the other. Any other value only
     * opens the drawer with the grids as they were.
     */
    public void showFilterDrawer(int drawerType) {
        switch (drawerType) {
            case 3://level
                priceGrid.setVisibility(View.GONE);
                levelGrid.setVisibility(View.VISIBLE);
                break;
            case 4://price
                levelGrid.setVisibility(View.GONE);
                priceGrid.setVisibility(View.VISIBLE);
                break;
        }
        drawerLayout.openDrawer(rightDrawerPanel);
    }

    /**
     * requestType is the request kind (0 for brand groups, 1 for the filtered list). addMode only
     * matters for kind 1.
     */
    public void handleCarResponse(JSONObject responseSet, int requestType, int addMode) {
        try {
            //如果为品牌，刷新后，删除品牌列表，准备重新载入
            if (requestType == brandRequestType) {   //case 0,刷新品牌
                // A brand response always replaces everything. A list response clears only on
                // reloadType, so load-more pages stack as extra sections under the earlier ones.
                carContainer.removeAllViews();
            } else if (requestType == carListType && addMode == reloadType) {  //case 1,重新加载第一页，删除旧数据
                carContainer.removeAllViews();
            }
            if (requestType == brandRequestType) {
                if (responseSet.has("brandList")) {
                    brandList = responseSet.getJSONArray("brandList");
                    // The image depends only on how many brands there are. If every brand has an
                    // empty car array, no section is added and the image stays hidden.
                    if (brandList.length() > 0) {
                        noDataImage.setVisibility(View.GONE);
                        for (int i = 0; i < brandList.length(); i++) {
                            JSONObject brandObject = brandList.getJSONObject(i);
                            String title = brandObject.getString("name");
                            String id = brandObject.getString("id");
                            JSONArray cars = brandObject.getJSONArray("brandCarList");
                            if (cars.length() > 4) {
                                // A brand's array is passed through JsonArrayUtils.limit with 4
                                // when it has more than four cars. The "more" link in that section
                                // opens the full set.
                                cars = JsonArrayUtils.limit(cars, 4);
                            }
                            // Brands with no cars get no section at all.
                            if (cars.length() > 0) {
                                carContainer.addView(createBrandSection(title, id, cars));  //创建UI
                            }
                        }
                    } else {
                        noDataImage.setVisibility(View.VISIBLE);
                    }
                }
            } else if (requestType == carListType) {
                JSONArray cars = responseSet.getJSONArray("carList");
                JSONObject pageResult = responseSet.getJSONObject("pageResult");
                // These server values replace the local paging state. For example, allPages 3 and
                // currentPage 2 allow exactly one more load-more.
                totalPages = pageResult.getInt("allPages");
                currentPage = pageResult.getInt("currentPage");
                pageSize = pageResult.getInt("pageSize");
                if (cars.length() > 0) {
                    noDataImage.setVisibility(View.GONE);
                    // The empty title marks the filtered-list section. It hides the header and is
                    // the only kind of section whose scroll listener pages.
                    carContainer.addView(createBrandSection("", "", cars));  //创建UI
                } else {
                    noDataImage.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates one card holding a header with a title and a "more" link, plus a non-scrolling list
     * of cars. It also installs the scroll listener, which makes the most recently built section
     * decide paging.
     */
    private View createBrandSection(String title, String id, final JSONArray cars) {
        LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.cell_car_mall, null);
        view.setLayoutParams(layoutParms);

        RelativeLayout headLayout = (RelativeLayout) view.findViewById(R.id.rel_cell_mall);
        if (title.length() > 0) {
            headLayout.setVisibility(View.VISIBLE);
        } else {
            headLayout.setVisibility(View.GONE);
        }

        TextView brandText = (TextView) view.findViewById(R.id.tv_title);
        brandText.setText(title);

        // This field is reassigned for every section. Each click listener still carries the title
        // and id of the section it was made for.
        moreText = (TextView) view.findViewById(R.id.tv_more);  //more
        NoScrollListView carsListView = (NoScrollListView) view.findViewById(R.id.listView);

        CarListWithDividerAdapter adapter = new CarListWithDividerAdapter(context, R.layout.item_car, parseCarItems(cars));
        carsListView.setAdapter(adapter);
        // The list is given its full height, so the outer NestedScrollView does all the scrolling
        // and can detect the bottom.
        ListViewUtils.setListViewHeightBasedOnChildren(carsListView);  //获取完整高度填充，避免局部滚动
        this.moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CarsMoreActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("from", "CarMallFragment");
                bundle.putString("title", title);
                bundle.putString("id", id);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });
        carsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The row index is used against the raw JSON array, which matches the
                    // adapter's order when every element was parsed by parseCarItems.
                    JSONObject car = cars.getJSONObject(i);
                    Intent intent = new Intent(context, DetailsWebPageActivity.class);
                    intent.putExtra("from", "cardetail");
                    intent.putExtra("id", car.getInt("id"));
                    intent.putExtra("brandid", car.getString("brandid"));
                    intent.putExtra("name", car.getString("name"));
                    intent.putExtra("key", car.getString("vehiclekey"));
                    context.startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //检测SCROLLVIEW是否到底部，如果到底部，继续加载下一页内容
        this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (title.length() == 0) {
                    // The bottom is reached when scrollY equals content height minus viewport
                    // height. For example, a 3000 px child in a 1200 px view reaches bottom at
                    // 1800.
                    if (scrollY == (scrollView.getChildAt(0).getHeight() - scrollView.getHeight())) {
                        // With totalPages 3 and currentPage 3 nothing is sent. isLoading blocks
                        // repeated bottom events until the pending response arrives.
                        if (currentPage < totalPages && !isLoading) {
                            // The counter is raised before the request, and isLoading keeps further
                            // bottom events from sending another page while this one loads.
                            // The response then overwrites currentPage with the server's value,
                            // or a failure steps it back.
                            currentPage++;
                            isLoading = true;
                            showLoading = true;
                            reloadCars(currentPage, loadMoreType);
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * 解析汽车数据，生成汽车实体列表
     */

    public List<CarItem> parseCarItems(JSONArray cars) {
        // The list is created before the loop, so a bad element returns the cars parsed before it
        // rather than null.
        List<CarItem> carList = null;

        try {
            carList = new ArrayList<>();

            for (int i = 0; i < cars.length(); i++) {
                JSONObject car = cars.getJSONObject(i);
                // The price is shown with the 万 unit appended to the server string.
                carList.add(new CarItem(car.getInt("id"), car.getString("name"), car.getString("price") + "万", car.getString("img_url"), car.getInt("type"), car.getString("vehiclekey"), car.getString("click_heat"), car.getString("brandid")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return carList;
    }

    /**
     * 下拉刷新执行
     */
    @Override
    public void onRefresh() {
        // The swipe spinner is the only indicator here, so the dialog is suppressed. Options and
        // cars are both reloaded from page 1.
        showLoading = false;
        loadFilterDicts();
        reloadCars(1, reloadType);
    }

    /**
     * 与品牌选择页面数据交换
     */
    @Subscribe
    public void otherAction(IntentAction intentAction) {
        // Receives the brand picker's choice. Only the "CarMallFragment" caller is handled, and
        // other callers are ignored.
        String callfrom = intentAction.getCallfrom();
        Map<String, Object> map = intentAction.getParams();
        switch (callfrom) {
            case "CarMallFragment":
                // An empty familyId means the picker cleared the brand, so the tag returns to "品牌"
                // and the list may fall back to brand groups.
                familyId = (String) map.get("familyId");
                if (familyId.isEmpty()) {
                    brandTag.setText("品牌");
                } else {
                    brandTag.setText((CharSequence) map.get("familyName"));
                }
                showLoading = true;
                reloadCars(1, reloadType);  //以只读取第一页刷新为开始
                break;
        }
    }


    /**
     * 通过条件判断从哪里读取数据
     */
    private void reloadCars(int currentPage, int addMode) {
        // The brand groups are fetched only when all four filter strings are empty, and then
        // currentPage and addMode are not used. For example, a minPrice of "10" alone routes to
        // the filtered list.
        if (minPrice.isEmpty() && maxPrice.isEmpty() && familyId.isEmpty() && carType.isEmpty()) {
            loadBrands();    //刷新品牌信息
        } else {
            loadCars(currentPage, addMode);  //刷新汽车满足条件项目
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreateView, so events stop reaching this fragment once
        // it is destroyed.
        ClientHolder.getClient().unregister(this);
    }

}
