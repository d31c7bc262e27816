/*
 * Collects a customer's purchase intent (name, phone, price range, car type, purchase time,
 * address and chosen car models) and posts it to the quick-push endpoint. onCreate registers on
 * the event bus and loads the option arrays. initViews wires each clickable view to onClick, then
 * fetches the price dictionary that fills the drawer's price grid. Car type and purchase time come
 * from action sheets. Car models arrive as otherAction events after loadBrandList opens the brand
 * picker, and refreshCarList redraws them. submitOrder validates the form, posts it and finishes
 * on code 200.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.BrandIconAdapter;
import com.renrivia.cheshangying.adapter.CarModelAdapter;
import com.renrivia.cheshangying.adapter.FilterAdapter;
import com.renrivia.cheshangying.bean.IntentAction;
import com.renrivia.cheshangying.bean.SelectPriceBean;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.CarJsonUtils;
import com.renrivia.cheshangying.utils.ClientHolder;
import com.renrivia.cheshangying.utils.KeyboardUtils;
import com.renrivia.cheshangying.utils.ListViewUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.widget.ActionSheet;
import com.renrivia.cheshangying.widget.NoScrollListView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速推车
 */
public class QuickPushActivity extends BaseActivity implements View.OnClickListener, ActionSheet.ActionSheetListener {
    private EditText userNameEt, userPhoneEt, minPriceEt, maxPriceEt, addressEt;
    private TextView priceRangeTv, carTypeTv, buyCarTimeTv, clauseCarTv, finishTv;
    private RelativeLayout priceRangeLayout, carTypeLayout, buyCarTimeLayout;
    private CheckBox checkBox;
    private Button commitBtn;
    private ImageView backupImg, addImageButton;
    /**
     * Option labels for the two action sheets; the tapped label itself is stored in intentCarType
     * or intentDate and sent to the server as is.
     */
    private String[] buyCarTimeOptions, carTypeOptions;
    //侧滑定义
    private DrawerLayout drawerLayout;
    private LinearLayout rightLayout;
    private GridView priceGridView;
    private JSONArray dictArray;        //字典
    /**
     * Both stay empty until an action sheet choice is made, and validateForm rejects the form
     * while either is empty.
     */
    private String intentDate = "", intentCarType = "";
    /**
     * These bounds are only used to build the price label text. An empty pair means no limit, and
     * a maxPrice of "0" means no upper bound.
     */
    private String minPrice = "", maxPrice = "";
    /**
     * Its first entry is always the no-limit option added by parsePriceDicts, so grid positions
     * line up with list positions.
     */
    private ArrayList<SelectPriceBean> priceBeans = new ArrayList<>();
    /**
     * One map per chosen model, taken from an otherAction event; each map holds its "picurl" and a
     * "num" count kept as a string.
     */
    private ArrayList<Map<String, Object>> selectedCars = new ArrayList<>();
    private GridView picGridView;
    private BrandIconAdapter picAdapter;
    private View divider;
    private NoScrollListView carListView;
    private CarModelAdapter carAdapter;
    /**
     * Distinct picture urls of the chosen models for the icon grid. Several models can share one
     * url, so a delete drops a url only once no remaining model uses it.
     */
    private ArrayList<String> picUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_push);
        // Paired with unregister in onDestroy; while registered, otherAction receives the model
        // choices.
        ClientHolder.getClient().register(this);
        KeyboardUtils.setAdjustResizeMode(this);
        // Both option arrays are loaded before any sheet can open, because onOtherButtonClick indexes
        // them by the tapped position.
        buyCarTimeOptions = getResources().getStringArray(R.array.buy_car_time_array);
        carTypeOptions = getResources().getStringArray(R.array.car_type);
        initViews();
    }

    private void initViews() {
        setupToolbar("推荐购车", true);
        userNameEt = (EditText) findViewById(R.id.user_name_et);
        userPhoneEt = (EditText) findViewById(R.id.user_phone_et);
        priceRangeTv = (TextView) findViewById(R.id.price_range_tv);
        carTypeTv = (TextView) findViewById(R.id.car_type_tv);
        buyCarTimeTv = (TextView) findViewById(R.id.buy_car_time_tv);
        priceRangeLayout = (RelativeLayout) findViewById(R.id.price_range_rl);
        carTypeLayout = (RelativeLayout) findViewById(R.id.car_type_rl);
        buyCarTimeLayout = (RelativeLayout) findViewById(R.id.buy_car_time_rl);
        checkBox = (CheckBox) findViewById(R.id.checkbox_btn);
        clauseCarTv = (TextView) findViewById(R.id.clause_car_tv);
        commitBtn = (Button) findViewById(R.id.commit_btn);
        //侧滑
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        rightLayout = (LinearLayout) findViewById(R.id.right_ll);
        backupImg = (ImageView) findViewById(R.id.backup_img);
        finishTv = (TextView) findViewById(R.id.finish_tv);
        minPriceEt = (EditText) findViewById(R.id.min_price_et);
        maxPriceEt = (EditText) findViewById(R.id.max_price_et);
        priceGridView = (GridView) findViewById(R.id.price_gridview);
        addressEt = (EditText) findViewById(R.id.customer_adress_et);
        divider = findViewById(R.id.view_line);
        addImageButton = (ImageView) findViewById(R.id.img_add);
        picGridView = (GridView) findViewById(R.id.gridview);
        carListView = (NoScrollListView) findViewById(R.id.listView);

        priceRangeLayout.setOnClickListener(this);
        carTypeLayout.setOnClickListener(this);
        buyCarTimeLayout.setOnClickListener(this);
        commitBtn.setOnClickListener(this);
        backupImg.setOnClickListener(this);
        finishTv.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        clauseCarTv.setOnClickListener(this);

        // The dictionary loads only after every view is bound, since parsePriceDicts sets an
        // adapter on priceGridView.
        loadDicts();
    }

    private void loadDicts() {
        // Requests dictionary type "4". Only a code of 200 leads to parsing the "dicts" object,
        // and JSON errors are only logged, which leaves the price grid without an adapter.
        OkHttpUtils.post().addHeader("token", MyInfoFragment.userToken)
                .url(ApiUrls.DICTS_URL).addParams("types", "4")
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                parsePriceDicts(jsonObject.getJSONObject("dicts"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    //解析字典数据
    public void parsePriceDicts(JSONObject jo) {
        try {
            dictArray = jo.getJSONArray("dict4");
            // The list is rebuilt from scratch, so a repeat call doesn't duplicate entries.
            priceBeans.clear();
            // A no-limit option whose name "-1,-1" splits into two equal halves, which the click
            // handler turns into the "不限价格" label.
            priceBeans.add(new SelectPriceBean(1, "-1,-1", 0, "0"));
            for (int i = 0; i < dictArray.length(); i++) {
                JSONObject jsonObject = dictArray.getJSONObject(i);
                priceBeans.add(new SelectPriceBean(jsonObject.getInt("level"),
                        jsonObject.getString("name"),
                        jsonObject.getInt("parent_code"),
                        jsonObject.getString("id")));
            }
            FilterAdapter filterAdapter = new FilterAdapter(this, priceBeans, 4);
            priceGridView.setAdapter(filterAdapter);
            filterAdapter.setOnItemClickLitener(new FilterAdapter.OnFilterClickListener() {
                @Override
                public void onFilterClick(View view, int position) {
                    // Names are "min,max" pairs. "10,20" sets 10 and 20 and shows "10-20万". "50,0"
                    // shows "50万以上" because max is "0". Equal halves such as "-1,-1" clear both
                    // bounds. A name that doesn't split into exactly two parts keeps the previous
                    // bounds, and the label is rebuilt from them.
                    String[] prices = priceBeans.get(position).getName().split(",");
                    if (prices.length == 2) {
                        if (prices[0].equals(prices[1])) {
                            minPrice = "";
                            maxPrice = "";
                        } else {
                            minPrice = prices[0];
                            maxPrice = prices[1];
                        }
                    }
                    if (minPrice.isEmpty() && maxPrice.isEmpty()) {
                        priceRangeTv.setText("不限价格");
                    } else if (maxPrice.equals("0")) {
                        priceRangeTv.setText(minPrice + "万以上");
                    } else {
                        priceRangeTv.setText(minPrice + "-" + maxPrice + "万");
                    }
                    // A preset applies at once and closes the drawer; the custom fields in the
                    // drawer are left as they were.
                    drawerLayout.closeDrawer(rightLayout);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clause_car_tv:
                Intent intent = new Intent(this, DetailsWebPageActivity.class);
                intent.putExtra("from", "QuickPushActivity");
                startActivity(intent);
                break;
            case R.id.commit_btn:
                submitOrder();
                break;
            case R.id.price_range_rl:
                KeyboardUtils.hideKeyboard(this);
                drawerLayout.openDrawer(rightLayout);
                break;
            case R.id.car_type_rl:
                //设置ios7风格
                setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(this, getSupportFragmentManager())
                        .setOtherButtonTitles(carTypeOptions)
                        .setCancelButtonTitle("取消")
                        .setTag("1")
                        .setCancelableOnTouchOutside(true)
                        .setListener(this).show();
                setTheme(R.style.ActionSheetStyleiOS7);
                break;
            case R.id.buy_car_time_rl:
                //设置ios7风格
                setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(this, getSupportFragmentManager())
                        .setOtherButtonTitles(buyCarTimeOptions)
                        .setCancelButtonTitle("取消")
                        .setTag("2")
                        .setCancelableOnTouchOutside(true)
                        .setListener(this).show();
                setTheme(R.style.ActionSheetStyleiOS7);
                break;
            case R.id.img_add:
                // The brand picker opens only while fewer than three models are chosen;
                // refreshCarList also hides and disables this button at exactly three.
                if (selectedCars.size() < 3) {
                    loadBrandList();
                }
                break;
            case R.id.backup_img:
                drawerLayout.closeDrawer(rightLayout);
                break;
            case R.id.finish_tv:
                // A custom range needs both bounds, compared as integers. Min 30 with max 20 is
                // rejected and keeps the drawer open and the old bounds. Min 10 with max 10 shows
                // "10万". Min 10 with max 20 shows "10-20万".
                if (maxPriceEt.getText().length() > 0 && minPriceEt.getText().length() > 0) {
                    if (Integer.parseInt(minPriceEt.getText().toString()) > Integer.parseInt(maxPriceEt.getText().toString())) {
                        Toast.makeText(this, "请填写正确的价格区间", Toast.LENGTH_SHORT).show();
                    } else {
                        maxPrice = maxPriceEt.getText().toString();
                        minPrice = minPriceEt.getText().toString();
                        if (maxPrice.equals(minPrice)) {
                            priceRangeTv.setText(minPrice + "万");
                        } else {
                            priceRangeTv.setText(minPrice + "-" + maxPrice + "万");
                        }
                        drawerLayout.closeDrawer(rightLayout);
                    }
                } else {
                    Toast.makeText(this, "请填写自定义价格区间", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    //加载品牌
    public void loadBrandList() {
        showProgress();
        OkHttpUtils.post().addHeader("token", MyInfoFragment.userToken)
                .url(ApiUrls.BRAND_LIST_URL).addParams("userId", MyInfoFragment.userId)
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        // Progress is hidden as the callback starts, before the null check, so a
                        // null response still clears it.
                        hideProgress();
                        if (response == null) return;
                        try {
                            JSONObject jo = new JSONObject(response);
                            int code = jo.getInt("code");
                            String msg = jo.getString("message");
                            if (code == 200) {
                                // The brand list is passed on as its raw JSON string. Chosen
                                // models come back later through otherAction events, not as an
                                // activity result.
                                String brandList = jo.getString("list");
                                Intent intent = new Intent(QuickPushActivity.this, SelectBrandActivity.class);
                                intent.putExtra("data", brandList);
                                intent.putExtra("from", "QuickPushActivity");
                                startActivity(intent);
                            } else {
                                Toast.makeText(QuickPushActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    @Subscribe
    public void otherAction(IntentAction action) {
        // Only events whose callfrom is "SelectCarModelActivity" are handled; other events on the
        // bus are ignored.
        if (action.getCallfrom().equals("SelectCarModelActivity")) {
            Map<String, Object> map = action.getParams();
            // Each newly added model starts at a count of one, which onAddClick and onCutClick
            // then change.
            map.put("num", "1");
            String url = (String) map.get("picurl");
            // A url is stored once, so two models of one brand show a single icon. The model map
            // itself is appended every time, even if an equal one is already listed.
            if (!picUrls.contains(url)) {
                picUrls.add(url);
            }
            selectedCars.add(map);
            refreshCarList();
        }
    }

    private void refreshCarList() {
        // The divider is shown only while at least one model is chosen.
        if (selectedCars.size() > 0) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
        if (selectedCars.size() == 3) {
            addImageButton.setVisibility(View.INVISIBLE);
            addImageButton.setEnabled(false);
        } else {
            addImageButton.setVisibility(View.VISIBLE);
            addImageButton.setEnabled(true);
        }
        // Adapters are created on the first refresh and only notified afterwards; the car
        // adapter's action listener is set only in that first pass.
        if (picAdapter == null) {
            picAdapter = new BrandIconAdapter(this, picUrls);
            picGridView.setAdapter(picAdapter);
        } else {
            picAdapter.notifyDataSetChanged();
        }
        if (carAdapter == null) {
            carAdapter = new CarModelAdapter(this, selectedCars);
            carListView.setAdapter(carAdapter);
            carAdapter.setActionListener(new CarModelAdapter.OnCarModelActionListener() {
                @Override
                public void onDeleteClick(CarModelAdapter adapter, View view, int position) {
                    // Example: two chosen models share picurl A. Deleting one still finds A in
                    // use, so the icon stays; deleting the second removes A from picUrls. The map
                    // is removed before the scan so it doesn't match itself.
                    boolean noUsed = true;
                    String url = (String) selectedCars.get(position).get("picurl");
                    selectedCars.remove(position);
                    for (int i = 0; i < selectedCars.size(); i++) {
                        String picUrl = (String) selectedCars.get(i).get("picurl");
                        if (picUrl.equals(url)) {
                            noUsed = false;
                            break;
                        }
                    }
                    if (noUsed) {
                        picUrls.remove(url);
                    }
                    refreshCarList();
                }

                @Override
                public void onAddClick(CarModelAdapter adapter, View view, int position) {
                    // The count is read from the row's displayed text, then written to both the
                    // map's "num" and the text, keeping the two in step.
                    View itemView = ListViewUtils.getViewAtPosition(position, carListView);
                    TextView numberText = (TextView) itemView.findViewById(R.id.goods_order_number);
                    String numberString = numberText.getText().toString();
                    int currentNumber = Integer.parseInt(numberString);
                    int newNumber = currentNumber + 1;
                    Map<String, Object> map = selectedCars.get(position);
                    map.put("num", "" + newNumber);
                    numberText.setText("" + newNumber);
                }

                @Override
                public void onCutClick(CarModelAdapter adapter, View view, int position) {
                    View itemView = ListViewUtils.getViewAtPosition(position, carListView);
                    TextView numberText = (TextView) itemView.findViewById(R.id.goods_order_number);
                    String numberString = numberText.getText().toString();
                    int currentNumber = Integer.parseInt(numberString);
                    // Counts never drop below one; only the delete action removes a model.
                    if (currentNumber > 1) {
                        int newNumber = currentNumber - 1;
                        Map<String, Object> map = selectedCars.get(position);
                        map.put("num", "" + newNumber);
                        numberText.setText("" + newNumber);
                    }
                }
            });
        } else {
            carAdapter.notifyDataSetChanged();
        }
    }

    private void submitOrder() {
        String name = userNameEt.getText().toString().trim();
        String mobile = userPhoneEt.getText().toString().trim();
        // The price range is sent as the label text shown in priceRangeTv, such as "10-20万",
        // rather than as minPrice and maxPrice.
        String intentPrice = priceRangeTv.getText().toString().trim();
        String address = addressEt.getText().toString().trim();
        String carArr = "";
        // Chosen models are optional; with none, carArr is sent as an empty string.
        if (selectedCars.size() > 0) {
            carArr = CarJsonUtils.toJson(selectedCars);
        }
        if (validateForm(name, mobile, intentPrice)) {
            // Progress is shown only after validation passes, so a rejected form never starts a
            // request.
            showProgress();
            String url = ApiUrls.QUICK_PUSH_URL;
            OkHttpUtils.post()
                    .url(url)
                    .addHeader("token", MyInfoFragment.userToken)
                    .addParams("userId", MyInfoFragment.userId)
                    .addParams("name", name)
                    .addParams("iphone", mobile)
                    .addParams("intentPrice", intentPrice)
                    .addParams("intentCarType", intentCarType)
                    .addParams("intentDate", intentDate)
                    .addParams("address",address)
                    .addParams("carArr",carArr)
                    .build()
                    .execute(new ApiResponseCallback(this, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            // Only code 200 closes the screen; any other code leaves the form
                            // filled in for another attempt.
                            int code = checkResponse(result);
                            if (code == 200) {
                                finish();
                            }
                        }
                    }));
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so at most one toast appears:
     * login, name, phone, price label, car type, purchase time, then the terms checkbox.
     */
    private boolean validateForm(String name, String mobile, String intentPrice) {
        boolean status = true;
        String notice = "";
        String userId = MyInfoFragment.userId;
        // An empty static userId is treated as not logged in, and that check comes before any
        // field check.
        if (userId.length() == 0) {
            notice = "请先登录";
            status = false;
        } else if (name.length() == 0) {
            notice = "请输入客户姓名";
            status = false;
        } else if (mobile.length() == 0) {
            notice = "请输入客户手机";
            status = false;
        } else if (intentPrice.length() == 0) {
            notice = "请选择购车价格区间";
            status = false;
        } else if (intentCarType.length() == 0) {
            notice = "请选择购车类型";
            status = false;
        } else if (intentDate.length() == 0) {
            notice = "请选择预计购车时间";
            status = false;
        } else if (!checkBox.isChecked()) {
            notice = "请选择车辆预约条款";
            status = false;
        }

        if (notice.length() > 0) {
            Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
        }

        return status;
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int pos) {
        // pos indexes the option array that was given to the sheet with the same tag, so the
        // stored value is the option's label text.
        if (actionSheet.getTag().equals("1")) {
            intentCarType = carTypeOptions[pos];
            carTypeTv.setText(intentCarType);
        } else if (actionSheet.getTag().equals("2")) {
            intentDate = buyCarTimeOptions[pos];
            buyCarTimeTv.setText(intentDate);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClientHolder.getClient().unregister(this);
    }
}
