package com.renrivia.cheshangying.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDatailsActivity extends BaseActivity {
    private TextView customerNameTv, customerPhoneTv, customerAddressTv, wayTv, dayRangeTv, remarksTv, distributorTv, addressTv, carModelTv, orderNumberTv;
    private Map<String, Object> orderData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        initViews();

        loadOrder();
    }

    private void loadOrder(){
        Bundle bundle = getIntent().getExtras();
        String id = bundle.getString("id");

        String orderDetailUrl = ApiUrls.orderDetailUrl;

        showProgress();
        OkHttpUtils.post().url(orderDetailUrl)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("id", id)
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String jsonData) {
                        parseOrder(jsonData);
                    }
                }));
    }

    private void parseOrder(String jsonData){
        try {
            JSONObject object = new JSONObject(jsonData);
            int code = object.getInt("code");
            String message = object.getString("message");
            if (code == 200) {
                JSONObject jsonObject = object.getJSONObject("order");
                    orderData = new HashMap<>();
                    orderData.put("putType", jsonObject.getInt("putType"));
                    orderData.put("address", jsonObject.getString("address"));
                    orderData.put("customerRemark", jsonObject.getString("customerRemark"));
                    orderData.put("dealerName", jsonObject.getString("dealerName"));
                    orderData.put("dealerAddress", jsonObject.getString("dealerAddress"));
                    orderData.put("endDate", jsonObject.getString("endDate"));
                    orderData.put("orderStatus", jsonObject.getInt("orderStatus"));
                    orderData.put("remark", jsonObject.getString("remark"));
                    orderData.put("iphone", jsonObject.getString("iphone"));
                    orderData.put("customerName", jsonObject.getString("customerName"));
                    orderData.put("goodsImgUrl", jsonObject.getString("goodsImgUrl"));
                    orderData.put("customerId", jsonObject.getString("customerId"));
                    orderData.put("reserveLevel", jsonObject.getInt("reserveLevel"));
                    orderData.put("orderCode", jsonObject.getString("orderCode"));
                    orderData.put("id", jsonObject.getString("id"));
                    orderData.put("goodsName", jsonObject.getString("goodsName"));
                    orderData.put("goodsNum", jsonObject.getString("goodsNum"));
                    orderData.put("createName", jsonObject.getString("createName"));
                    orderData.put("startDate", jsonObject.getString("startDate"));
                    orderData.put("createDate", jsonObject.getString("createDate"));
                    hideProgress();
                    fillViews();

            } else{
                hideProgress();
                ToastUtils.showToast(this, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            ToastUtils.show(this, "网络获取错误");
        }

    }

    private void fillViews(){
        customerNameTv.setText((String) orderData.get("customerName"));
        customerPhoneTv.setText((String) orderData.get("iphone"));
        customerAddressTv.setText((String) orderData.get("address"));//客户地址
        int way = (int) orderData.get("putType");
        if (way == 1){
            wayTv.setText("到店");
        } else if (way == 2){
            wayTv.setText("上门");
        }

        dayRangeTv.setText(orderData.get("startDate") + "至" + orderData.get("endDate"));
        remarksTv.setText((String) orderData.get("customerRemark"));
        distributorTv.setText((String) orderData.get("dealerName"));
        addressTv.setText((String) orderData.get("dealerAddress"));

        carModelTv.setText((String) orderData.get("goodsName"));
        orderNumberTv.setText((String) orderData.get("goodsNum"));

    }

    private void initViews() {
        setupToolbar("订单详情", true);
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
    }

}
