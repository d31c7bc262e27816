/*
 * Lets the user pick a car series: a row of brand logos built from the "data" extra's JSON array
 * sits above a series list for one brand. The first brand's series load at start, and tapping a
 * logo reloads the list for that brand from the familyList endpoint. Each load rebuilds
 * familyItems with a leading 不限品牌 row whose id is empty. Tapping a row posts an IntentAction
 * tagged SelectFamilyActivity, carrying familyId and familyName, on the shared Otto bus from
 * ClientHolder, then closes the screen.
 */
package com.renrivia.cheshangying.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.FamilyAdapter;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.FamilyItem;
import com.renrivia.cheshangying.bean.IntentAction;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ClientHolder;
import com.renrivia.cheshangying.utils.ImageUtils;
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

public class SelectFamilyActivity extends BaseActivity implements View.OnClickListener{
    private LinearLayout brandContainer;//品牌容器
    private ListView familyListView;
    private FamilyAdapter familyAdapter;
    private JSONArray brandsArray;//所有品牌
    /**
     * Replaced on every load; the row click listener reads this field at click time, so it matches
     * the adapter currently shown.
     */
    private List<FamilyItem> familyItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_family);
        initViews();
    }

    public void initViews() {
        setupToolbar("选择车系", true);

        brandContainer = (LinearLayout) findViewById(R.id.lin_brand);
        familyListView = (ListView) findViewById(R.id.rv_family);

        // Runs after the views are found, since it adds children to brandContainer.
        loadBrands();
    }

    public void loadBrands(){
        String data = getIntent().getStringExtra("data");
        try {
            brandsArray = new JSONArray(data);
            for(int i=0;i<brandsArray.length();i++){
                JSONObject obj = brandsArray.getJSONObject(i);
                View brandItemView = createBrandView(obj);
                // createBrandView returns null when a brand lacks "picurl", so every brand object
                // needs it.
                brandContainer.addView(brandItemView);
            }

            //默认加载第一个品牌的所有车系
            loadFamilies(brandsArray.getJSONObject(0).getString("id"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * brand is captured by the click listener, which reads its "id" only when the logo is tapped.
     */
    public View createBrandView(final JSONObject brand) {
        View view = null;
        try {
            String picurl = brand.getString("picurl");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Margins are raw pixels, 10 on each side.
            params.setMargins(10, 10, 10, 10);
            // Inflated without a parent, so the layout params above are set on the view by hand.
            view = LayoutInflater.from(this).inflate(R.layout.item_brand01, null);
            view.setLayoutParams(params);

            ImageView brandIV = (ImageView) view.findViewById(R.id.iv_brand);
            ImageUtils.loadImage(SelectFamilyActivity.this, picurl, brandIV);
            brandIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        loadFamilies(brand.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Each call sends its own request; after quick taps on two logos, whichever reply arrives last
     * decides the list shown.
     */
    public void loadFamilies(String brandId) {
        showProgress();

        OkHttpUtils.post()
                .url(ApiUrls.familyList)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("account", MyInfoFragment.userAccount)
                .addParams("brandId", brandId)
                .build().execute(new ApiResponseCallback(SelectFamilyActivity.this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                // The spinner is hidden before the null check, so it clears even when no body
                // arrives.
                hideProgress();
                if (response != null) {
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        if (code == 200) {
                            // getJSONArray requires "list" to be a JSON array; anything else
                            // throws JSONException and the previous list stays.
                            JSONArray data = jsonObject.getJSONArray("list");
                            // An empty list leaves only the 不限品牌 row, not the previous brand's
                            // series.
                            showFamilies(data);

                        } else {
                            Toast.makeText(SelectFamilyActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    public void showFamilies(JSONArray families) {
        try {
            familyItems = new ArrayList<FamilyItem>();
            familyItems.add(new FamilyItem("", "不限品牌"));//默认显示不限品牌
            for (int i = 0; i < families.length(); i++) {
                // Each element needs "family" and "id"; one missing key aborts the whole load,
                // caught below, and the old adapter stays.
                JSONObject obj = families.getJSONObject(i);

                String name = obj.getString("family");
                String id = obj.getString("id");

                FamilyItem familyItem = new FamilyItem(id, name);
                familyItems.add(familyItem);
            }
            // The fixed first row makes the size at least 1, so a new adapter is set after every
            // successful parse.
            if (familyItems.size() > 0) {
                familyAdapter = new FamilyAdapter(SelectFamilyActivity.this, familyItems);
                familyAdapter.setOnItemClickLitener(new FamilyAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, FamilyItem item) {
                        // Looks the row up in familyItems by position, the same list the adapter
                        // was built from. Picking 不限品牌 posts an empty familyId.
                        String familyId = familyItems.get(position).getId();
                        String familyName = familyItems.get(position).getName();
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("familyId", familyId);
                        params.put("familyName", familyName);
                        IntentAction action = new IntentAction();
                        // callfrom lets subscribers tell this post apart from
                        // SelectStoreActivity's, which uses the same IntentAction type with dealer
                        // fields.
                        action.setCallfrom(SelectFamilyActivity.class.getSimpleName());
                        action.setParams(params);
                        Bus client = ClientHolder.getClient();
                        client.post(action);
                        // Finishes right after posting, so the choice reaches other screens only
                        // through the bus, not through an activity result.
                        SelectFamilyActivity.this.finish();
                    }
                });
                familyListView.setAdapter(familyAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
