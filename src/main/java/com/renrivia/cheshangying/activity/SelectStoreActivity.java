/*
 * Lists dealer stores parsed from the "data" extra and handles a tap according to the "from"
 * extra. From QuickPushActivity it requests car types for the intent's brandId and opens
 * SelectCarTypeActivity with that list and the chosen dealer's id and name. From
 * FillUserInfoActivity or UserInfoEditActivity it posts the dealer on the shared Otto bus, tagged
 * SelectStoreActivity, then closes itself, the area picker and, on the edit path, the brand
 * picker. Any other from value makes a tap do nothing.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.StoreAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.IntentAction;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ClientHolder;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.squareup.otto.Bus;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择门店
 */
public class SelectStoreActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Most recently created store screen; set in onCreate and cleared in onDestroy only if it
     * still points here.
     */
    public static SelectStoreActivity instance;

    private ListView listView;
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * Read once in onCreate; every caller must supply it, since onItemClick calls equals on it and
     * getExtras must be non-null.
     */
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_store);

        from = SelectStoreActivity.this.getIntent().getExtras().getString("from");

        instance = this;

        initViews();
        loadData();
    }

    private void initViews() {
        setupToolbar("选择门店", true);

        listView = (ListView) findViewById(R.id.listView);
    }

    private void loadData() {
        try {
            String data = getIntent().getStringExtra("data");
            JSONArray array = new JSONArray(data);

            for(int i=0;i<array.length();i++){
                Map<String, Object> map = new HashMap<String, Object>();
                JSONObject obj = array.getJSONObject(i);
                // getString turns numbers into text, so "id" is a String even when the JSON holds
                // a number, as onItemClick's cast needs.
                map.put("city", obj.getString("city"));
                map.put("name", obj.getString("name"));
                map.put("id", obj.getString("id"));
                dataList.add(map);
            }

            setupAdapter();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupAdapter(){
        StoreAdapter adapter = new StoreAdapter(SelectStoreActivity.this, dataList, SelectStoreActivity.class.getSimpleName());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Null when the extra is absent; only the QuickPushActivity path uses it.
        String brandId = SelectStoreActivity.this.getIntent().getExtras().getString("brandId");
        String dealerId = (String)dataList.get(position).get("id");
        String dealerName = (String)dataList.get(position).get("name");

        // Example: from "UserInfoEditActivity" also closes SelectBrandActivity, from
        // "FillUserInfoActivity" leaves it open, and from "QuickPushActivity" closes nothing and
        // moves on to car types.
        if(from.equals("QuickPushActivity")){
            loadCarTypes(brandId, dealerId, dealerName);
        }else if(from.equals("FillUserInfoActivity")
                || from.equals("UserInfoEditActivity")){
            IntentAction action = new IntentAction();
            action.setCallfrom(SelectStoreActivity.class.getSimpleName());
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("dealerId", dealerId);
            params.put("dealerName", dealerName);
            action.setParams(params);
            Bus client = ClientHolder.getClient();
            client.post(action);
            // SelectBrandActivity.instance is only finished on the edit path. An instance is null
            // when its screen was not created in this process (after a restore).
            if(from.equals("UserInfoEditActivity") && SelectBrandActivity.instance != null){
                SelectBrandActivity.instance.finish();
            }
            // Closed on both profile paths whenever it exists.
            if(SelectBrandAreaActivity.instance != null) SelectBrandAreaActivity.instance.finish();
            // Finishes the screen held in instance, which is this one unless another store screen
            // was created after it.
            SelectStoreActivity.instance.finish();
        }

    }

    public void loadCarTypes(final String brandId, final String dealerId, final String dealerName) {
        showProgress();

        // Only userId and brandId are sent; the dealer is not part of the request and is just
        // forwarded.
        OkHttpUtils.post()
                .addHeader("token", MyInfoFragment.userToken)
                .url(ApiUrls.carTypeList)
                .addParams("userId", MyInfoFragment.userId)
                .addParams("brandId", brandId)
                .build().execute(new ApiResponseCallback(SelectStoreActivity.this, new ResultCallback() {
            @Override
            public void onResult(String response) {
                // Hidden before the null check so every reply clears the spinner.
                hideProgress();
                if (response != null) {
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        if (code == 200) {
                            // "list" is forwarded as JSON text in the "data" extra that
                            // SelectCarTypeActivity.loadData parses.
                            String data = jsonObject.getString("list");
                            Intent intent = new Intent(SelectStoreActivity.this, SelectCarTypeActivity.class);
                            intent.putExtra("data", data);
                            intent.putExtra("brandId", brandId);
                            // SelectCarTypeActivity passes dealerId and dealerName on to
                            // SelectCarModelActivity once a series is chosen.
                            intent.putExtra("dealerId", dealerId);
                            intent.putExtra("dealerName", dealerName);
                            SelectStoreActivity.this.startActivity(intent);
                        } else {
                            Toast.makeText(SelectStoreActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a newer screen's reference when an older one is destroyed after it.
        if (instance == this) {
            instance = null;
        }
    }
}
