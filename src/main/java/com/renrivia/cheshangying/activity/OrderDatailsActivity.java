/*
 * Shows one order's details. The order id comes from the "id" extra, loadOrder posts it with the
 * session token, parseOrder copies the reply's "order" object into the orderData map, and
 * fillViews writes part of that map into the text views. initViews must run before loadOrder so
 * the views exist when the reply arrives. The progress indicator is shown before the request and
 * hidden on success, on a non-200 code and on a JSON error.
 */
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
    /**
     * Filled by parseOrder with each field under the same key it has in the reply. Int fields are
     * stored boxed, so readers cast them back to int, and text fields to String.
     */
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
        // The extras bundle must be present, since getExtras is dereferenced without a check; the
        // id string is sent as-is.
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
                        // Parsing and the view updates both happen inside this callback, after the
                        // request finishes.
                        parseOrder(jsonData);
                    }
                }));
    }

    private void parseOrder(String jsonData){
        try {
            JSONObject object = new JSONObject(jsonData);
            int code = object.getInt("code");
            String message = object.getString("message");
            // Every listed key is read with getInt or getString, which throw JSONException when a
            // key is missing or, for getInt, not a number. A single bad field therefore sends the
            // whole reply to the catch block, and nothing is filled in.
            if (code == 200) {
                JSONObject order = object.getJSONObject("order");
                    orderData = new HashMap<>();
                    orderData.put("putType", order.getInt("putType"));
                    orderData.put("address", order.getString("address"));
                    orderData.put("customerRemark", order.getString("customerRemark"));
                    orderData.put("dealerName", order.getString("dealerName"));
                    orderData.put("dealerAddress", order.getString("dealerAddress"));
                    orderData.put("endDate", order.getString("endDate"));
                    orderData.put("orderStatus", order.getInt("orderStatus"));
                    orderData.put("remark", order.getString("remark"));
                    orderData.put("iphone", order.getString("iphone"));
                    orderData.put("customerName", order.getString("customerName"));
                    orderData.put("goodsImgUrl", order.getString("goodsImgUrl"));
                    orderData.put("customerId", order.getString("customerId"));
                    orderData.put("reserveLevel", order.getInt("reserveLevel"));
                    orderData.put("orderCode", order.getString("orderCode"));
                    orderData.put("id", order.getString("id"));
                    orderData.put("goodsName", order.getString("goodsName"));
                    orderData.put("goodsNum", order.getString("goodsNum"));
                    orderData.put("createName", order.getString("createName"));
                    orderData.put("startDate", order.getString("startDate"));
                    orderData.put("createDate", order.getString("createDate"));
                    hideProgress();
                    fillViews();

            } else{
                hideProgress();
                ToastUtils.show(this, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            ToastUtils.show(this, "网络获取错误");
        }

    }

    /**
     * Only the customer, dealer, date, goods and putType entries are shown; the other map entries
     * are kept but not displayed here.
     */
    private void fillViews(){
        customerNameTv.setText((String) orderData.get("customerName"));
        customerPhoneTv.setText((String) orderData.get("iphone"));
        customerAddressTv.setText((String) orderData.get("address"));//客户地址
        // putType 1 shows in-store and 2 shows delivery; any other value leaves the way text
        // unchanged.
        int way = (int) orderData.get("putType");
        if (way == 1){
            wayTv.setText("到店");
        } else if (way == 2){
            wayTv.setText("上门");
        }

        // Concatenation joins the two dates into one range, so values S and E become "S至E".
        dayRangeTv.setText(orderData.get("startDate") + "至" + orderData.get("endDate"));
        remarksTv.setText((String) orderData.get("customerRemark"));
        distributorTv.setText((String) orderData.get("dealerName"));
        addressTv.setText((String) orderData.get("dealerAddress"));

        carModelTv.setText((String) orderData.get("goodsName"));
        // The view holds goodsNum, the quantity.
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
