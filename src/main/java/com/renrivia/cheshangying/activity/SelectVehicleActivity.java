/*
 * Lets the user pick a car brand, then a family under that brand, then a vehicle. Each stage is
 * filled from a POST request whose JSON reply is used only when its "code" is 200. The "from"
 * extra chooses the brand and family URLs and decides what a final pick does. From CarMallFragment
 * a family pick posts an IntentAction on the ClientHolder client and closes; from
 * CarComparisonActivity a vehicle pick does the same; from MainActivity a vehicle pick opens
 * DetailsWebPageActivity. The brand RecyclerView is wrapped by an adapter that adds header rows,
 * and indexDataList holds the hot-brand header bean followed by the sorted brands, so the IndexBar
 * and SuspensionDecoration read one shared list. Families and vehicles appear in a container whose
 * two recyclers swap visibility.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.HeaderRecyclerAndFooterWrapperAdapter;
import com.renrivia.cheshangying.adapter.HotBrandAdapter;
import com.renrivia.cheshangying.adapter.SelectAllFamilyAdapter;
import com.renrivia.cheshangying.adapter.SelectBrandAdapter;
import com.renrivia.cheshangying.adapter.SelectVehicleAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.BrandHeaderBean;
import com.renrivia.cheshangying.bean.BrandItem;
import com.renrivia.cheshangying.bean.FamilyItem;
import com.renrivia.cheshangying.bean.HotBrandItem;
import com.renrivia.cheshangying.bean.IntentAction;
import com.renrivia.cheshangying.bean.SelectItemBean;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ClientHolder;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ViewHolder;
import com.renrivia.cheshangying.widget.DividerItemDecoration;
import com.renrivia.cheshangying.widget.MyGridView;
import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;
import com.mcxtzhang.indexlib.IndexBar.widget.IndexBar;
import com.mcxtzhang.indexlib.suspension.SuspensionDecoration;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectVehicleActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView brandRecycler;
    private SelectBrandAdapter selectBrandAdapter;
    private HeaderRecyclerAndFooterWrapperAdapter headerWrapperAdapter;
    private SelectAllFamilyAdapter familyAdapter;
    private SuspensionDecoration suspensionDecoration;
    private IndexBar indexBar;
    private TextView sideBarHint, unlimitedBrandText;
    private MyGridView hotBrandGrid;
    private HotBrandAdapter hotBrandAdapter;
    private List<BaseIndexPinyinBean> indexDataList = new ArrayList<>(); //存入右侧索引列表和头部列表的总集合
    /**
     * Holds the single hot-brand header bean. Its size is subtracted from the wrapper's header
     * count, because that header is already an indexed entry in indexDataList.
     */
    private List<BrandHeaderBean> headerBeans = new ArrayList<>();
    private List<BrandItem> brandItems = new ArrayList<>();
    /**
     * One list object is shared by the header bean, every HotBrandAdapter built in
     * bindHeaderViewHolder and loadHotBrands. It is cleared and refilled in place, so all holders
     * see new data without being reassigned.
     */
    private ArrayList<HotBrandItem> hotBrands = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    /**
     * brandName is set when a brand or hot brand is tapped and titles the family tab. brandId is
     * the brand last requested in loadFamilies. familyId is the family last tapped.
     */
    private String brandName, familyId, brandId;
    private RelativeLayout brandTabLayout, familyTabLayout;
    private LinearLayout containerLayout;
    private TextView familyTextView, vehicleTextView;
    /**
     * Both lists are rebuilt from scratch on each successful reply, together with the adapter that
     * shows them.
     */
    private List<FamilyItem> familyItems;
    private List<SelectItemBean> vehicleItems;
    private RecyclerView familyRecycler, vehicleRecycler;
    private SelectVehicleAdapter vehicleAdapter;
    /**
     * Read from the "from" extra in initViews. It picks the request URLs, whether the no-brand
     * header exists, and what a family or vehicle pick does.
     */
    private String fromSource = "";
    private String brandListUrl, familyListUrl; //请求地址


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vehicle);
        // Registration is paired with the unregister call in onDestroy.
        ClientHolder.getClient().register(this);
        initViews();
    }

    public void initViews() {
        // Only the three caller names tested below set brandListUrl and familyListUrl, which
        // loadBrands and loadFamilies then use.
        fromSource = getIntent().getStringExtra("from");
        if (fromSource.equals("CarMallFragment")) {
            brandListUrl = ApiUrls.CAR_MALL_BRAND_URL;
            familyListUrl = ApiUrls.CAR_MALL_FAMILY_URL;
        } else if (fromSource.equals("MainActivity") || fromSource.equals("CarComparisonActivity")) {
            brandListUrl = ApiUrls.BRAND_URL;
            familyListUrl = ApiUrls.FAMILY_URL;
        }
        sideBarHint = (TextView) findViewById(R.id.tvSideBarHint);
        familyTextView = (TextView) findViewById(R.id.tv_famils);
        vehicleTextView = (TextView) findViewById(R.id.tv_vehicles);
        containerLayout = (LinearLayout) findViewById(R.id.lin_container);
        brandTabLayout = (RelativeLayout) findViewById(R.id.rel_brand);
        familyTabLayout = (RelativeLayout) findViewById(R.id.rel_brand01);
        familyTabLayout.setOnClickListener(this);
        brandTabLayout.setOnClickListener(this);

        // The header bean goes into indexDataList before any brand, so the index bar lists its "热"
        // tag ahead of the letters that parseBrands appends later.
        headerBeans.add(new BrandHeaderBean(hotBrands, "热门品牌", "热"));
        indexDataList.addAll(headerBeans); //往索引列表里添加头部列表
        brandRecycler = (RecyclerView) findViewById(R.id.rv_brand);
        familyRecycler = (RecyclerView) findViewById(R.id.rv_famil);
        vehicleRecycler = (RecyclerView) findViewById(R.id.rv_vehicle);
        indexBar = (IndexBar) findViewById(R.id.indexBar);
        layoutManager = new LinearLayoutManager(this);
        brandRecycler.setLayoutManager(layoutManager);
        familyRecycler.setLayoutManager(new LinearLayoutManager(this));
        vehicleRecycler.setLayoutManager(new LinearLayoutManager(this));

        //设置中间大布局
        selectBrandAdapter = new SelectBrandAdapter(this, brandItems);
        // A brand tap records the name shown later on the family tab and then requests that
        // brand's families.
        selectBrandAdapter.setOnItemClickLitener(new SelectBrandAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, BrandItem item) {
                brandName = item.getName();
                loadFamilies(item.getId());
            }
        });
        //增加头部热门列表
        headerWrapperAdapter = new HeaderRecyclerAndFooterWrapperAdapter(selectBrandAdapter) {
            @Override
            protected void bindHeaderViewHolder(ViewHolder holder, int headPosition, int layoutId, Object bean) {
                switch (layoutId) {
                    case R.layout.head_hot_brand:
                        hotBrandGrid = (MyGridView) holder.findView(R.id.gv_brand_hot);
                        // Every bind builds a fresh HotBrandAdapter over the shared hotBrands
                        // list. That is why loadHotBrands only has to notify the wrapper.
                        hotBrandAdapter = new HotBrandAdapter(SelectVehicleActivity.this, R.layout.item_hot_brand, hotBrands);
                        hotBrandGrid.setAdapter(hotBrandAdapter);
                        hotBrandGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                HotBrandItem hbItem = hotBrands.get(pos);
                                brandName = hbItem.getName();
                                // Hot brand ids are ints, so they are turned into text to match
                                // the String id that loadFamilies posts.
                                loadFamilies(hbItem.getId() + "");
                            }
                        });
                        break;
                    // The no-brand row reuses the item_family layout. A click on its content view
                    // is handled by onClick under R.id.content.
                    case R.layout.item_family:
                        unlimitedBrandText = (TextView) holder.findView(R.id.tvName);
                        LinearLayout content = (LinearLayout) holder.findView(R.id.content);
                        unlimitedBrandText.setText("不限品牌");
                        content.setOnClickListener(SelectVehicleActivity.this);
                        break;

                }
            }
        };
        // Only the car-mall flow gets the no-brand row, at header position 0. The hot-brand grid
        // is always registered at position 1.
        if (fromSource.equals("CarMallFragment")) {
            setupToolbar("选择车系", true);
            headerWrapperAdapter.setHeaderAt(0, R.layout.item_family, "不限品牌");
        } else {
            setupToolbar("选择车型", true);
        }
        headerWrapperAdapter.setHeaderAt(1, R.layout.head_hot_brand, hotBrands);
        brandRecycler.setAdapter(headerWrapperAdapter);
        //自定义分割线
        suspensionDecoration = new SuspensionDecoration(this, indexDataList);
        //如果add两个，那么按照先后顺序，依次渲染。
        suspensionDecoration.setColorTitleBg(Color.parseColor("#f0eff3")); //设置背景
        suspensionDecoration.setColorTitleFont(Color.parseColor("#000000")); //设置索引字体颜色
        // Only headers that are not indexed entries are passed as plain header views. With two
        // headers set, this gives 2 - 1 = 1.
        suspensionDecoration.setHeaderViewCount(headerWrapperAdapter.headerCount() - headerBeans.size()); //设置 header数量
        brandRecycler.addItemDecoration(suspensionDecoration);
        brandRecycler.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // A pressed letter is shown in sideBarHint. The shared layout manager lets the bar scroll
        // the brand list, and the header count is the same one the decoration uses.
        indexBar.setmPressedShowTextView(sideBarHint)
                .setNeedRealIndex(true)
                .setmLayoutManager(layoutManager)
                .setHeaderViewCount(headerWrapperAdapter.headerCount() - headerBeans.size());//设置 header 总数
        // Both requests start at once, and each writes its own list. Either reply may arrive
        // first, because brands refresh through the wrapper and hot brands through a header
        // rebind.
        loadBrands();
        loadHotBrands();
    }

    //加载热门品牌
    public void loadHotBrands() {
        // A non-200 code shows the server message. An empty "list" leaves the earlier hot brands
        // shown. A parse error is only printed.
        showProgress();
        OkHttpUtils.post().url(ApiUrls.HOT_BRAND_URL).addHeader("token",
                MyInfoFragment.userToken).build().execute(new ApiResponseCallback(this, new ResultCallback() {
            @Override
            public void onResult(String response) {
                hideProgress();
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int code = jsonObj.getInt("code");
                        if (code == 200) {
                            JSONArray jArr = jsonObj.getJSONArray("list");
                            if (jArr.length() > 0) {
                                //清除前面的热门品牌
                                hotBrands.clear();
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject jObj = jArr.getJSONObject(i);
                                    // Here the id is read as an int, while the brand, family and
                                    // vehicle lists read their ids as strings.
                                    HotBrandItem item = new HotBrandItem(jObj.getInt("id"), jObj.getString("picurl"), jObj.getString("name"));
                                    hotBrands.add(item);
                                }
                                // Rebinding the header gives its grid the new hot brands, also when the reply
                                // comes before the header was first bound (hotBrandAdapter still null).
                                headerWrapperAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(SelectVehicleActivity.this, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    public void loadFamilies(String brandId) {
        showProgress();
        // The field is set before the request, so it holds the last requested brand even when the
        // reply fails.
        this.brandId = brandId;
        OkHttpUtils.post().url(familyListUrl).addParams("brandId", this.brandId).addHeader("token",
                MyInfoFragment.userToken).build().execute(new ApiResponseCallback(this, new ResultCallback() {
            @Override
            public void onResult(String response) {
                hideProgress();
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int code = jsonObj.getInt("code");
                        // "message" is read before the code is checked, so a reply without it
                        // lands in the catch even when the code is 200.
                        String msg = jsonObj.getString("message");
                        if (code == 200) {
                            JSONArray jArr = jsonObj.getJSONArray("list");
                            // An empty family list leaves the current family view as it was.
                            if (jArr.length() > 0) {
                                showFamilies(jArr);
                            }
                        } else {
                            Toast.makeText(SelectVehicleActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    public void loadVehicles(FamilyItem item) {
        showProgress();
        // The family id is posted as "id". Unlike loadFamilies, an empty list is still passed on,
        // and showVehicles then changes nothing on screen.
        OkHttpUtils.post().url(ApiUrls.VEHICLE_URL).addHeader("token", MyInfoFragment.userToken)
                .addParams("id", item.getId()).build().execute(new ApiResponseCallback(this, new ResultCallback() {
            @Override
            public void onResult(String response) {
                hideProgress();
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int code = jsonObj.getInt("code");
                        String msg = jsonObj.getString("message");
                        if (code == 200) {
                            JSONArray jArr = jsonObj.getJSONArray("list");
                            showVehicles(jArr);
                        } else {
                            Toast.makeText(SelectVehicleActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * Receives the "list" value as raw JSON text, as loadBrands reads it with getString. The catch
     * takes any Exception, so a bad entry stops the loop before the sort and the refresh run.
     */
    public void parseBrands(String list) {
        try {
            JSONArray jArr = new JSONArray(list);
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                String itemName = jObj.getString("name");
                String itemId = jObj.getString("id");
                BrandItem item = new BrandItem(itemName, itemId);
                brandItems.add(item);
            }
            // Ordering happens before the same list goes to the adapter and to indexDataList, so
            // rows, index letters and floating titles line up.
            indexBar.getDataHelper().sortSourceDatas(brandItems);
            selectBrandAdapter.setBrands(brandItems);
            headerWrapperAdapter.notifyDataSetChanged();
            // Brands are appended after the header bean already in indexDataList, keeping the "热"
            // entry first. The index bar and the decoration are then given the merged list.
            indexDataList.addAll(brandItems);
            indexBar.setmSourceDatas(indexDataList).invalidate();
            suspensionDecoration.setmDatas(indexDataList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFamilies(JSONArray jArr) {
        try {
            // A new list and a new adapter are built per reply, so an earlier brand's families are
            // never mixed in.
            familyItems = new ArrayList<FamilyItem>();

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject item = jArr.getJSONObject(i);
                String familyName = item.getString("family");
                // This local brandName is scoped to the loop body. The tab text set after the loop
                // therefore uses the field set by the brand tap, not "factoryname".
                String brandName = item.getString("factoryname");
                String familyId = item.getString("id");

                familyItems.add(new FamilyItem(familyId, brandName, familyName));
            }
            if (familyItems.size() > 0) {
                // The container opens on the family stage. The brand tab, which closes the
                // container, is shown, and the family tab stays hidden until vehicles load.
                containerLayout.setVisibility(View.VISIBLE);
                brandTabLayout.setVisibility(View.VISIBLE);
                familyTabLayout.setVisibility(View.GONE);
                familyTextView.setText(brandName);
                familyAdapter = new SelectAllFamilyAdapter(familyItems, R.layout.item_all_brand);
                familyAdapter.setOnItemClickLitener(new SelectAllFamilyAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, FamilyItem item) {
                        vehicleTextView.setText(item.getName());
                        familyId = item.getId() + "";
                        // In the car-mall flow a family is the final pick. Its id and name are
                        // posted to the listener and the screen closes without loading vehicles.
                        if (fromSource.equals("CarMallFragment")) {
                            IntentAction intent = new IntentAction();
                            intent.setCallfrom(fromSource);
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("familyId", familyId);
                            params.put("familyName",item.getName());
                            intent.setParams(params);
                            ClientHolder.getClient().post(intent);
                            finish();
                        } else {
                            loadVehicles(item);
                        }
                    }
                });
                // The family recycler is brought forward in case the vehicle list from an earlier
                // family was showing.
                vehicleRecycler.setVisibility(View.GONE);
                familyRecycler.setVisibility(View.VISIBLE);
                familyRecycler.setAdapter(familyAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "makeyear" is read both as text and with getInt, so a non-numeric year throws and, like any
     * missing key, discards the whole list. The desc string joins salesdesc and price with a
     * space; for example, "A" and "10" give "A 10".
     */
    public void showVehicles(JSONArray jArr) {
        try {
            vehicleItems = new ArrayList<SelectItemBean>();
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject item = jArr.getJSONObject(i);
                String desc = item.getString("salesdesc") + " " + item.getString("price");
                String year = item.getString("makeyear");
                vehicleItems.add(new SelectItemBean(year, item.getString("vehiclekey"), item.getString("brandname"),
                        item.getString("vehilename"), desc, item.getInt("makeyear"),
                        item.getString("price"), item.getString("salesdesc")));
            }
            if (vehicleItems.size() > 0) {
                // Showing the family tab lets onClick under R.id.rel_brand01 switch back from
                // vehicles to families.
                familyTabLayout.setVisibility(View.VISIBLE);
                vehicleAdapter = new SelectVehicleAdapter(vehicleItems, R.layout.item_all_brand);
                vehicleAdapter.setOnItemClickLitener(new SelectVehicleAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, SelectItemBean item) {
                        // A car-mall flow never reaches vehicle picks, because its family pick
                        // already finished the activity.
                        if (fromSource.equals("MainActivity")) {
                            // Guards the click position against the current list size, for example
                            // position 4 in a 5-item list passes as 4 <= 4.
                            if (position <= vehicleItems.size() - 1) {
                                String vehicleKey = item.getVehiclekey() + "";
                                Intent intent = new Intent(SelectVehicleActivity.this, DetailsWebPageActivity.class);
                                intent.putExtra("key", item.getVehiclekey());
                                intent.putExtra("name", item.getDesc());
                                intent.putExtra("from", "SelectVehicleActivity");
                                startActivity(intent);
                            }
                        } else if (fromSource.equals("CarComparisonActivity")) {
                            IntentAction intent = new IntentAction();
                            intent.setCallfrom(fromSource);
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("key", item.getVehiclekey());
                            params.put("brandname", item.getName());
                            params.put("vehilename", item.getVehilename());
                            params.put("salesdesc", item.getSalesdesc());
                            intent.setParams(params);
                            ClientHolder.getClient().post(intent);
                            finish();
                        }
                    }
                });
                familyRecycler.setVisibility(View.GONE);
                vehicleRecycler.setVisibility(View.VISIBLE);
                vehicleRecycler.setAdapter(vehicleAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_brand:
                // Hiding the container returns to the brand list and leaves the loaded families
                // and vehicles in memory.
                containerLayout.setVisibility(View.GONE);
                break;
            case R.id.rel_brand01:
                // Goes back from the vehicle list to the family list of the same brand, without a
                // new request.
                familyRecycler.setVisibility(View.VISIBLE);
                vehicleRecycler.setVisibility(View.GONE);
                break;
            case R.id.content:
                // The no-brand row posts an empty familyId with the label "品牌" and closes, so the
                // receiver can treat it as no filter.
                IntentAction intent = new IntentAction();
                intent.setCallfrom(fromSource);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("familyId", "");
                params.put("familyName", "品牌");
                intent.setParams(params);
                ClientHolder.getClient().post(intent);
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before super ends the registration made in onCreate.
        ClientHolder.getClient().unregister(this);
        super.onDestroy();
    }

    public void loadBrands() {
        showProgress();
        OkHttpUtils.post().url(brandListUrl).addHeader("token",
                MyInfoFragment.userToken).build().execute(new ApiResponseCallback(this, new ResultCallback() {
            @Override
            public void onResult(String response) {
                hideProgress();
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int code = jsonObj.getInt("code");
                        String msg = jsonObj.getString("message");
                        if (code == 200) {
                            // "list" is passed on as text, and parseBrands parses it again as a
                            // JSONArray.
                            parseBrands(jsonObj.getString("list"));
                        } else {
                            Toast.makeText(SelectVehicleActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }
}
