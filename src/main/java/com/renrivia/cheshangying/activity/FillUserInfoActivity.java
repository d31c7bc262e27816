/*
 * Collects a customer's details to reserve a car and submits them as an order. The form covers the
 * name, phone, SMS code, address, pick-up mode, a date range and remarks. Tapping the store row
 * fetches the dealers for the goods' brand and opens SelectBrandAreaActivity. The chosen dealer
 * comes back as an otto event handled in otherAction, so the screen registers with the bus in
 * onCreate and unregisters in onDestroy. Next step runs validateForm, which also copies the inputs
 * into fields, and then submitOrder. A code of 200 turns the returned order into a SerializableMap
 * for OrderSubmitActivity.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.squareup.otto.Subscribe;
import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.IntentAction;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ClientHolder;
import com.renrivia.cheshangying.utils.DebouncedClickListener;
import com.renrivia.cheshangying.utils.JsonArrayUtils;
import com.renrivia.cheshangying.utils.NetworkUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.SerializableMap;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.renrivia.cheshangying.widget.ActionSheet;
import com.zhy.http.okhttp.OkHttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ActionSheet listener so the pick-up mode sheet can report the chosen position.
 */
public class FillUserInfoActivity extends BaseActivity implements ActionSheet.ActionSheetListener {
    private String[] pickUpModes;
    private SmsCountDownTimer smsTimer;
    private EditText nameEditText,phoneEditText,verifyCodeEditText,detailAddressEditText,remarksEditText;
    private String customerName,customerPhone,verifyCode,customerAddress,startDate,endDate,remarks;
    /**
     * Holds "0" until a mode is chosen, then the one-based position of the chosen mode as a
     * string.
     */
    private String pickUpType = "0";
    private Button nextStepButton, getSmsButton;
    private TextView pickUpWayTextView,startDateTextView,endDateTextView,storeTextView,clauseTextView;
    private TimePickerView timePicker;
    /**
     * Filled only by otherAction. An empty value makes validateForm ask for a store.
     */
    private String dealerId = "";
    private CheckBox agreeCheckBox;
    /**
     * Set by the date row that was tapped, so the single shared picker knows which text view gets
     * the selected date.
     */
    private int dateSelectType = 0;//0:start,1:end
    /**
     * The car id from the launching Intent's "id" extra, sent with the order.
     */
    private String carId = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_userinfo);
        // Registering makes the @Subscribe method otherAction receive events. onDestroy undoes it.
        ClientHolder.getClient().register(this);//注册事件
        pickUpModes = getResources().getStringArray(R.array.pickup_car_mode);
        initViews();
        // The picker lets the user choose years from 2017 through 2080.
        initDatePicker(2017, 2080);
    }

    private void initViews() {
        carId = getIntent().getStringExtra("id");
        setupToolbar("填写资料",true);
        nameEditText = (EditText)findViewById(R.id.et_name);
        phoneEditText = (EditText)findViewById(R.id.et_phone);
        verifyCodeEditText = (EditText)findViewById(R.id.et_iv_code);
        detailAddressEditText = (EditText)findViewById(R.id.et_cus_adress);
        pickUpWayTextView = (TextView)findViewById(R.id.tv_cus_way);
        startDateTextView = (TextView)findViewById(R.id.tv_start_date);
        endDateTextView = (TextView)findViewById(R.id.tv_end_date);
        remarksEditText = (EditText) findViewById(R.id.et_remarks);
        nextStepButton = (Button)findViewById(R.id.next_step_btn);
        getSmsButton = (Button)findViewById(R.id.get_sms_btn);
        storeTextView = (TextView)findViewById(R.id.tv_pickup_car_store);
        agreeCheckBox = (CheckBox)findViewById(R.id.checkbox_btn);
        clauseTextView = (TextView)findViewById(R.id.clause_car_tv);

        nextStepButton.setOnClickListener(clickListener);
        pickUpWayTextView.setOnClickListener(clickListener);
        startDateTextView.setOnClickListener(clickListener);
        endDateTextView.setOnClickListener(clickListener);
        pickUpWayTextView.setOnClickListener(clickListener);
        getSmsButton.setOnClickListener(clickListener);
        storeTextView.setOnClickListener(clickListener);
        clauseTextView.setOnClickListener(clickListener);
    }

    /**
     * 根据商品对应的品牌查找提车门店
     *
     */
    public void loadPickUpStores() {
        // Expects a "brandid" extra on the launching Intent. getExtras can return null if none
        // were passed.
        showProgress();
        Bundle bundle = getIntent().getExtras();
        final String brandId = bundle.getString("brandid");//品牌id
        OkHttpUtils.post()
                .addHeader("token", MyInfoFragment.userToken)
                .url(ApiUrls.BRAND_DEALERS_URL)
                .addParams("userId",MyInfoFragment.userId)
                .addParams("brandId",brandId)
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        // The progress indicator is hidden before parsing, so it closes whatever
                        // the response holds.
                        hideProgress();
                        if(response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("message");
                                if(code == 200) {
                                    Intent intent = new Intent(FillUserInfoActivity.this,SelectBrandAreaActivity.class);
                                    // Passes the raw "list" JSON string to the next screen without
                                    // parsing it here. The "from" value lets that screen know who
                                    // opened it.
                                    intent.putExtra("data", jsonObject.getString("list"));
                                    intent.putExtra("brandId", brandId);
                                    intent.putExtra("from", "FillUserInfoActivity");
                                    startActivity(intent);
                                }else {
                                    Toast.makeText(FillUserInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A malformed body is only logged, so the user sees no change.
                                e.printStackTrace();
                            }
                        }
                    }
                }));
    }

    /**
     * 请求发送验证码
     */
    private void requestSmsCode() {
        // The countdown and the request happen only after the phone passes both checks and the
        // network is available.
        String phone = phoneEditText.getText().toString().trim();
        // The phone must be exactly 11 characters and pass isPhoneNumber before any request is
        // made.
        if (phone.length() == 11 && JsonArrayUtils.isPhoneNumber(phone)) {
            if(NetworkUtils.isNetworkAvailable(this)) {
                // The timer starts before the request is sent and runs its full 60 seconds,
                // ticking once a second, whatever the server replies.
                smsTimer = new SmsCountDownTimer(60000L, 1000L);
                smsTimer.start();
                showProgress();
                String url = ApiUrls.SEND_SMS_CODE_URL;
                OkHttpUtils.post()
                        .url(url)
                        .addParams("iphone", phone)
                        .addParams("type", "3")
                        .build()
                        .execute(new ApiResponseCallback(this, new ResultCallback() {
                            @Override
                            public void onResult(String response) {
                                // The result of checkResponse is not used. Only its own handling
                                // of the reply takes effect.
                                checkResponse(response);
                            }
                        }));
            }else {
                NetworkUtils.showNetworkErrorIfNeeded(this);
            }
        }else {
            Toast.makeText(this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 验证表单，如果所有条件满足则返回空串
     * @return
     */
    public String validateForm(){
        // Besides validating, this copies every input into its field, and submitOrder sends those
        // fields. It must therefore run before each submit. The checks run in order and the first
        // failure wins, and an empty string means the form passed. The verification code, address
        // and remarks are only read here so they can be sent.
        String msg = "";
        customerName = nameEditText.getText().toString();
        customerPhone = phoneEditText.getText().toString();
        verifyCode = verifyCodeEditText.getText().toString();
        customerAddress = detailAddressEditText.getText().toString();
        startDate = startDateTextView.getText().toString();
        endDate = endDateTextView.getText().toString();
        remarks = remarksEditText.getText().toString();
        if(customerName.length() == 0) {
            msg = "请填写客户姓名";
        }else if(!JsonArrayUtils.isPhoneNumber(customerPhone)) {
            msg = "请填写正确的手机号";
        }else if (pickUpWayTextView.getText().length() == 0) {
            msg = "请选择提车方式";
        }else if(startDate.length() == 0 || endDate.length() == 0){
            msg = "请选择签约时间范围";
        }else if(dealerId.length() == 0) {
            msg = "请选择提车门店";
        }else if(!agreeCheckBox.isChecked()) {
            msg = "请勾选车辆预约条款";
        }
        return msg;
    }

    /**
     * Builds the one shared year-month-day picker used for both the start and end dates. The
     * picker is not cyclic, can be cancelled, and opens on the current date.
     */
    private void initDatePicker(int startYear,int endYear) {

        try {
            timePicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
            timePicker.setRange(startYear, endYear);//开始时间，结束时间
            SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy");
            Date date = new Date(System.currentTimeMillis());
            timePicker.setTime(date);
            timePicker.setCyclic(false);
            timePicker.setCancelable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener reads dateSelectType when a date is chosen, which happens after the click
        // handler has set it. So setting it just after show() still takes effect.
        timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                if (dateSelectType == 0) {
                    startDateTextView.setText(formatDate(date));
                }else if(dateSelectType == 1) {
                    endDateTextView.setText(formatDate(date));
                }
            }
        });
    }

    /**
     * 格式化时间
     * @param date
     * @return
     */
    public static String formatDate(Date date){
        // Formats as four-digit year, month and day joined by hyphens. This is the text that
        // validateForm later reads back as startDate or endDate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return  sdf.format(date);
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.next_step_btn:
                    // A non-empty result is the message of the first failed check, and it is shown
                    // instead of submitting.
                    String result = validateForm();
                    if(result.length() > 0) {
                        Toast.makeText(FillUserInfoActivity.this,result,Toast.LENGTH_SHORT).show();
                    }else {
                        submitOrder();
                    }
                    break;
                case R.id.get_sms_btn:
                    requestSmsCode();
                    break;
                case R.id.tv_cus_way:
                    // Tag "1" routes the chosen position to the mode branch of onOtherButtonClick.
                    setTheme(R.style.ActionSheetStyleiOS7);
                    ActionSheet.createBuilder(FillUserInfoActivity.this, getSupportFragmentManager())
                            .setOtherButtonTitles(pickUpModes)
                            .setCancelButtonTitle("取消")
                            .setCancelableOnTouchOutside(true)
                            .setTag("1")
                            .setListener(FillUserInfoActivity.this).show();
                    break;
                case R.id.tv_pickup_car_store:
                    loadPickUpStores();
                    break;
                case R.id.tv_start_date:
                    // Both date rows open the same picker, and only dateSelectType tells them
                    // apart.
                    timePicker.show();
                    dateSelectType = 0;
                    break;
                case R.id.tv_end_date:
                    timePicker.show();
                    dateSelectType = 1;
                    break;
                case R.id.clause_car_tv:
                    Intent intent = new Intent(FillUserInfoActivity.this,DetailsWebPageActivity.class);
                    intent.putExtra("from", "FillUserInfoActivity");
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the values validateForm stored in the fields, along with the logged-in user's token
     * and id taken from MyInfoFragment.
     */
    public void submitOrder() {
        showProgress();
        String url = ApiUrls.CAR_ORDER_URL;
        OkHttpUtils.post()
                .url(url)
                .addHeader("token",MyInfoFragment.userToken)
                .addParams("name", customerName)
                .addParams("iphone",customerPhone)
                .addParams("address",customerAddress)
                .addParams("putType",pickUpType)
                .addParams("startDate", startDate)
                .addParams("endDate", endDate)
                .addParams("remark", remarks)
                .addParams("carId", carId)
                .addParams("userId", MyInfoFragment.userId)
                .addParams("dealerId", dealerId)
                .addParams("verifyCode", verifyCode)
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        // A null response ends here and leaves the progress indicator showing.
                        // Otherwise handleOrderResponse hides it.
                        if(response != null) {
                            handleOrderResponse(response);
                        }
                    }
                }));
    }

    /**
     * Hides the progress indicator on each of its three paths: success, an error code that shows
     * the server message, and a JSON parse failure that shows a network error toast.
     */
    private void handleOrderResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("message");
            if(code == 200) {
                // Any missing key in "order" throws a JSONException, and then the catch block
                // shows the error toast instead of opening the next screen.
                JSONObject order = jsonObject.getJSONObject("order");
                Map<String, Object> params = new HashMap<>();
                // Twenty fields are copied under the same keys they have in the JSON. putType,
                // goodsType and reserveLevel are read as ints, and the rest as strings.
                int putType = order.getInt("putType");
                String address = order.getString("address");
                String customerRemark = order.getString("customerRemark");
                String dealerName = order.getString("dealerName");
                String dealerAddress = order.getString("dealerAddress");
                String endDate = order.getString("endDate");
                // These locals share names with fields. The fields keep the values the user
                // submitted.
                String dealerId = order.getString("dealerId");
                String goodsId = order.getString("goodsId");
                String orderStatus = order.getString("orderStatus");
                String phone = order.getString("iphone");
                String userName = order.getString("customerName");
                String goodsImgUrl = order.getString("goodsImgUrl");
                int goodsType = order.getInt("goodsType");
                String orderIntegral = order.getString("orderIntegral");
                String goodsPrice = order.getString("goodsPrice");
                int reserveLevel = order.getInt("reserveLevel");
                String goodsName = order.getString("goodsName");                
                String goodsNum = order.getString("goodsNum");
                String createName = order.getString("createName");
                String startDate = order.getString("startDate");
                params.put("putType", putType);
                params.put("address", address);
                params.put("customerRemark", customerRemark);
                params.put("dealerName", dealerName);
                params.put("dealerAddress", dealerAddress);
                params.put("endDate", endDate);
                params.put("dealerId", dealerId);
                params.put("goodsId", goodsId);
                params.put("orderStatus", orderStatus);
                params.put("iphone", phone);
                params.put("customerName",userName);
                params.put("goodsImgUrl", goodsImgUrl);
                params.put("goodsType", goodsType);
                params.put("orderIntegral", orderIntegral);
                params.put("goodsPrice", goodsPrice);
                params.put("reserveLevel", reserveLevel);
                params.put("goodsName",goodsName);                
                params.put("goodsNum", goodsNum);
                params.put("createName", createName);
                params.put("startDate", startDate);
                hideProgress();
                // The map is wrapped in a SerializableMap so the whole order can travel as a
                // single Bundle extra named "serializableMap".
                SerializableMap serializableMap = new SerializableMap();
                serializableMap.setMap(params);
                Bundle bundle = new Bundle();
                bundle.putSerializable("serializableMap", serializableMap);
                Intent intent = new Intent(FillUserInfoActivity.this, OrderSubmitActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }else {
                hideProgress();
                ToastUtils.show(this,msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            ToastUtils.show(this, "网络获取错误");
        }
    }

    /**
     * Dismissing the sheet keeps the earlier mode, so nothing needs to be done here.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isSubmit) {

    }


    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int position) {
        String tag = actionSheet.getTag();
        if(tag.equals("1")) {
            String mode = pickUpModes[position];
            pickUpWayTextView.setText(mode);
            // The sheet position is stored one-based as a string. For example, position 0 becomes
            // "1".
            pickUpType = (position + 1 )+"";
        }
    }

    /**
     * 获取订阅的消息
     * @param action
     */
    @Subscribe
    public void otherAction(IntentAction action) {
        // Only events whose caller is "SelectStoreActivity" are handled. Their params must hold
        // String values under "dealerId" and "dealerName".
        if(action.getCallfrom().equals("SelectStoreActivity")) {
            Map<String, Object> map = action.getParams();
            // Setting dealerId makes validateForm's store check pass.
            dealerId = (String) map.get("dealerId");
            String dealerName = (String) map.get("dealerName");
            storeTextView.setText(dealerName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so that a destroyed screen no longer receives
        // events.
        ClientHolder.getClient().unregister(this);
        // smsTimer is null until a code has been requested. Cancelling it stops the ticks from
        // updating the button after the screen is gone.
        if (smsTimer != null) {
            smsTimer.cancel();
        }
    }

    /**
     * Drives the countdown on the SMS button. The button is disabled and grey while the countdown
     * runs, then enabled and blue with its label back when it finishes.
     */
    class SmsCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getSmsButton.setEnabled(false);
            // Shows whole seconds, using integer division. For example, 59999 ms left displays
            // "59s后可重新获取".
            getSmsButton.setText((millisUntilFinished / 1000)+"s后可重新获取");
            int colorgray = getResources().getColor(R.color.textcolorgray);
            getSmsButton.setTextColor(colorgray);
        }

        @Override
        public void onFinish() {
            smsTimer.cancel();
            getSmsButton.setEnabled(true);
            getSmsButton.setText("获取验证码");//重复获取
            int colorBlue = getResources().getColor(R.color.textcolorblue);
            getSmsButton.setTextColor(colorBlue);
        }
    }
}
