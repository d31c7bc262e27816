/*
 * Lets the user review an order passed in from the previous screen, adjust the car quantity and
 * submit it. loadOrderData pulls a map out of the "serializableMap" extra and initViews fills the
 * text views from it, so the two must run in that order. The quantity lives only in
 * orderNumberTv's text: the plus and minus buttons parse and rewrite it, and submitOrder sends it
 * as carNum. A 200 reply opens RegisterSuccessActivity tagged with this screen's name and closes
 * this one.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.CarJsonUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.SerializableMap;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单信息页面
 * */
public class OrderSubmitActivity extends BaseActivity implements  View.OnClickListener {

    private TextView customerNameTv, customerPhoneTv, customerAddressTv, dayRangeTv, remarksTv,
            distributorTv, addressTv, carModelTv, orderNumberTv, wayTv;
    private Button cutBtn, addBtn, commitBtn;

    /**
     * Replaced by the map from the intent in loadOrderData. putType must hold an Integer and the
     * text keys Strings, or the casts in initViews fail.
     */
    private Map<String,Object> orderData = new HashMap<>();
    /**
     * Handed to CarJsonUtils.saveItems on every submit.
     */
    private ArrayList<Map<String, String>> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirm);
        loadOrderData();
        initViews();
    }

    private void loadOrderData(){
        Bundle bundle = getIntent().getExtras();
        // Throws if the extras bundle or the serializable entry is missing, since neither is
        // checked.
        SerializableMap myMap = (SerializableMap) bundle.getSerializable("serializableMap");
        orderData = myMap.getMap();
    }

    public void initViews(){
        setupToolbar("确认订单信息", true);
        customerNameTv = (TextView) findViewById(R.id.tv_cus_name);
        customerPhoneTv = (TextView) findViewById(R.id.tv_cus_phone);
        customerAddressTv = (TextView) findViewById(R.id.tv_cus_address);
        wayTv = (TextView) findViewById(R.id.tv_cus_way);
        dayRangeTv = (TextView) findViewById(R.id.tv_day_range);
        remarksTv = (TextView) findViewById(R.id.tv_remarks);
        distributorTv = (TextView) findViewById(R.id.tv_distributor);
        addressTv = (TextView) findViewById(R.id.tv_address);
        carModelTv = (TextView) findViewById(R.id.car_model_tv);
        orderNumberTv = (TextView) findViewById(R.id.car_order_number);
        cutBtn = (Button) findViewById(R.id.btn_cut);
        addBtn = (Button) findViewById(R.id.btn_add);
        commitBtn = (Button) findViewById(R.id.commit_btn);

        customerNameTv.setText((String) orderData.get("customerName"));
        customerPhoneTv.setText((String) orderData.get("iphone"));
        customerAddressTv.setText((String) orderData.get("address"));//客户地址
        // Unboxing cast, so a missing putType throws NullPointerException and a non-Integer value
        // throws ClassCastException. A value of 1 shows in-store pickup, 2 shows delivery, and
        // anything else leaves the text unchanged.
        int way = (int) orderData.get("putType");
        if (way == 1){
            wayTv.setText("到店取车");
        } else if (way == 2){
            wayTv.setText("送车上门");
        }

        dayRangeTv.setText(orderData.get("startDate") + "至" + orderData.get("endDate"));
        remarksTv.setText((String) orderData.get("customerRemark"));
        distributorTv.setText((String) orderData.get("dealerName"));
        addressTv.setText((String) orderData.get("dealerAddress"));

        carModelTv.setText((String) orderData.get("goodsName"));
        orderNumberTv.setText((String) orderData.get("goodsNum"));

        cutBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        commitBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Parsed on every click, including commit, so the text must stay a plain integer. goodsNum
        // from the intent must therefore be numeric, or the first click throws
        // NumberFormatException.
        int number = Integer.parseInt(orderNumberTv.getText().toString());
        switch (v.getId()){
            case R.id.commit_btn:
                submitOrder();
                break;
            case R.id.btn_cut:
                // Minus stops at 1, so 3 becomes 2 while 1 stays 1; plus has no upper bound.
                if (number > 1) {
                    number = number - 1;
                    orderNumberTv.setText("" + number);
                }
                break;
            case R.id.btn_add:
                number = number + 1;
                orderNumberTv.setText("" + number);
                break;
        }
    }

    private void submitOrder() {
        showProgress();
        String submitOrderUrl = ApiUrls.submitOrderUrl;
        // The quantity submitted is the current on-screen count, not the original goodsNum.
        String orderNum = orderNumberTv.getText().toString();
        CarJsonUtils.saveItems(items);
        // Only userId and carNum are posted, along with the token header.
        OkHttpUtils.post()
                .addHeader("token",MyInfoFragment.userToken)
                .url(submitOrderUrl)
                .addParams("userId", MyInfoFragment.userId)
                .addParams("carNum", orderNum)
                .build().execute(new ApiResponseCallback(this, new ResultCallback() {
            @Override
            public void onResult(String jsonData) {
                if (jsonData != null){
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        int code = object.getInt("code");
                        String message = object.getString("message");
                        // The server message is shown for every code, success or not.
                        hideProgress();
                        ToastUtils.show(OrderSubmitActivity.this, message);
                        if (code == 200){
                            // Tags the launch with this screen's name under "from".
                            Intent intent = new Intent(OrderSubmitActivity.this, RegisterSuccessActivity.class);
                            intent.putExtra("from", "OrderSubmitActivity");
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }));
    }
}
