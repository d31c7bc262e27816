/*
 * Walks the user through province, city and county lists read from the region database, then
 * returns the three chosen names to the caller. The three ListViews share one layout and one click
 * listener, and only one is visible at a time. Each tap queries RegionDbUtils for the next level
 * by the tapped row's id and swaps which list is visible. The toolbar's back button steps up one
 * level and closes the screen only from the province list. The final tap sets RESULT_OK with
 * extras province, city and county, then finishes.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.CityNameAdapter;
import com.renrivia.cheshangying.utils.RegionDbUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 选择城市
 */
public class SelectCityActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    private ListView provinceListView;
    private ListView cityListView;
    private ListView countyListView;

    /**
     * Replaced at each level, while each ListView keeps its own adapter, so going back shows the
     * earlier list unchanged.
     */
    private CityNameAdapter adapter;
    private File db;
    private List<Map<String, Object>> provinces;
    private List<Map<String, Object>> citys;
    private List<Map<String, Object>> countys;

    /**
     * Set as each level is tapped; a later pick overwrites only its own level, so backing up and
     * choosing another city keeps the province.
     */
    private String selectedProvince = "";
    private String selectedCity = "";
    private String selectedCounty = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        initViews();
        initData();
    }

    private void initViews() {
        setupToolbar("选择地区", true);

        provinceListView = (ListView) findViewById(R.id.province_listView);
        cityListView = (ListView) findViewById(R.id.city_listView);
        countyListView = (ListView) findViewById(R.id.county_listView);
    }


    @Override
    public void setupToolbar(String title , Boolean isShowBackBtn) {
        // Assumes toolbar_title_tv exists whenever the toolbar does.
        View mToolbar = findViewById(R.id.toolbar);
        TextView toolbar_title_tv = (TextView) findViewById(R.id.toolbar_title_tv);
        if (mToolbar != null) {
            Toolbar toolbar = (Toolbar) mToolbar;
            //取消默认标题显示
            toolbar.setTitle("");
            toolbar_title_tv.setText(title);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isShowBackBtn);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run province, city, county, and because onItemClick leaves
                    // exactly one list visible, the first visible one decides. Example: on the
                    // county list, back shows the city list again.
                    if(provinceListView.getVisibility() == View.VISIBLE){
                        SelectCityActivity.this.finish();
                    }else if(cityListView.getVisibility() == View.VISIBLE){
                        provinceListView.setVisibility(View.VISIBLE);
                        cityListView.setVisibility(View.GONE);
                        countyListView.setVisibility(View.GONE);
                    }else if(countyListView.getVisibility() == View.VISIBLE){
                        provinceListView.setVisibility(View.GONE);
                        cityListView.setVisibility(View.VISIBLE);
                        countyListView.setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    private void initData() {
        // The region database is read from the app's databases directory, where LoadingActivity
        // copies it. It must already exist there before this screen opens.
        db = getDatabasePath(LoadingActivity.REGION_DB_FILE);
        provinces = RegionDbUtils.getProvinces(db);
        adapter = new CityNameAdapter(this, provinces);
        provinceListView.setAdapter(adapter);
        provinceListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // All three lists share this listener, so the parent's identity tells which level was
        // tapped.
        if(parent == provinceListView){
            selectedProvince = (String)provinces.get(position).get("name");
            // The casts need "name" and "id" in each row to be Strings.
            citys = RegionDbUtils.getCities((String)provinces.get(position).get("id"), db);
            adapter = new CityNameAdapter(SelectCityActivity.this, citys);
            cityListView.setAdapter(adapter);
            // Registered again on each new adapter, but it is the same listener object, so repeats
            // have no extra effect.
            cityListView.setOnItemClickListener(this);
            provinceListView.setVisibility(View.GONE);
            cityListView.setVisibility(View.VISIBLE);
            countyListView.setVisibility(View.GONE);
        }else if(parent == cityListView){
            selectedCity = (String)citys.get(position).get("name");
            countys = RegionDbUtils.getCounties((String)citys.get(position).get("id"), db);
            adapter = new CityNameAdapter(SelectCityActivity.this, countys);
            countyListView.setAdapter(adapter);
            countyListView.setOnItemClickListener(this);

            provinceListView.setVisibility(View.GONE);
            cityListView.setVisibility(View.GONE);
            countyListView.setVisibility(View.VISIBLE);
        }else if(parent == countyListView){
            // selectedProvince and selectedCity were set by the earlier taps, since the county
            // list is reachable only through them.
            selectedCounty = (String)countys.get(position).get("name");

            Intent intent = new Intent();
            intent.putExtra("province", selectedProvince);
            intent.putExtra("city", selectedCity);
            intent.putExtra("county", selectedCounty);
            // The result is set before finish so the caller receives it.
            SelectCityActivity.this.setResult(RESULT_OK, intent);
            SelectCityActivity.this.finish();

        }
    }
}
