/*
 * Shows a list of car series parsed from the JSON array in the launching intent's "data" extra,
 * and when one is tapped asks the carModelList endpoint for that series' models. The request
 * carries the user token and id held in MyInfoFragment. A code-200 reply opens
 * SelectCarModelActivity with the returned "list" text plus the dealerId and dealerName extras
 * this screen received from SelectStoreActivity. A static instance field lets other screens reach
 * the live screen.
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
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择车型
 */
public class SelectCarTypeActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    /**
     * Points at the most recently created instance, set in onCreate and cleared in its onDestroy,
     * so other screens can reach it.
     */
    public static SelectCarTypeActivity instance;

    private ListView listView;
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the store-picker layout, so it needs the ListView with id listView that initViews
        // looks up.
        setContentView(R.layout.activity_select_store);

        instance = this;


        initViews();
        loadData();
    }

    private void initViews() {
        setupToolbar("选择车系", true);

        listView = (ListView) findViewById(R.id.listView);
    }

    /**
     * A malformed array, or any element lacking one of the seven keys, throws JSONException;
     * setupAdapter is then skipped, so the list stays empty even for elements already parsed.
     */
    private void loadData() {
        try {
            String data = getIntent().getStringExtra("data");
            JSONArray array = new JSONArray(data);

            for(int i=0;i<array.length();i++){
                Map<String, Object> map = new HashMap<String, Object>();
                JSONObject obj = array.getJSONObject(i);
                // get keeps each value's JSON type, so "id" must be a JSON string, because
                // onItemClick casts it to String.
                map.put("picurl", obj.get("picurl"));
                map.put("factoryid", obj.get("factoryid"));
                map.put("brandid", obj.get("brandid"));
                map.put("id", obj.get("id"));
                map.put("family", obj.get("family"));
                map.put("brand", obj.get("brand"));
                map.put("factoryname", obj.get("factoryname"));
                dataList.add(map);
            }

            setupAdapter();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupAdapter(){
        StoreAdapter adapter = new StoreAdapter(SelectCarTypeActivity.this, dataList, SelectCarTypeActivity.class.getSimpleName());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes dataList directly because the adapter was built over that same list.
        loadCarModels((String)dataList.get(position).get("id"));
    }

    public void loadCarModels(String id) {
        showProgress();

        OkHttpUtils.post()
                .addHeader("token", MyInfoFragment.userToken)
                .url(ApiUrls.carModelList)
                .addParams("userId", MyInfoFragment.userId)
                .addParams("id", id)
                .build().execute(new ApiResponseCallback(SelectCarTypeActivity.this, new ResultCallback() {
            @Override
            public void onResult(String response) {
                // Hidden first so the spinner clears on every outcome, including a null response
                // or unparsable JSON.
                hideProgress();
                if (response != null) {
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        if (code == 200) {
                            // "list" is read as text, so an array reaches the next screen as JSON
                            // text, in the same "data" extra form this screen parsed.
                            String data = jsonObject.getString("list");
                            Intent intent = new Intent(SelectCarTypeActivity.this, SelectCarModelActivity.class);
                            intent.putExtra("data", data);
                            // getExtras must be non-null here; SelectStoreActivity puts both
                            // dealerId and dealerName on the intent before starting this screen.
                            intent.putExtra("dealerId", SelectCarTypeActivity.this.getIntent().getExtras().getString("dealerId"));
                            intent.putExtra("dealerName", SelectCarTypeActivity.this.getIntent().getExtras().getString("dealerName"));
                            SelectCarTypeActivity.this.startActivity(intent);
                        } else {
                            Toast.makeText(SelectCarTypeActivity.this, message, Toast.LENGTH_SHORT).show();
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
        // Cleared only if it still points here, so destroying an older screen after a newer one
        // was created keeps the newer reference.
        if (instance == this) {
            instance = null;
        }
    }
}
