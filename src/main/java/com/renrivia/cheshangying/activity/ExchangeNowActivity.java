/*
 * Shows one goods item for redemption with points, lets the user choose a quantity, a pick-up way
 * and an exchange store, and submits the exchange. The screen's extras supply the goods id, name,
 * unit price and image URL. A single debounced listener handles every tap. The two ActionSheet
 * pickers report back through onOtherButtonClick, and their tag tells the store choice apart from
 * the pick-up choice. A commit tap runs the checks in submitOrder, then a confirmation dialog,
 * then the POST in submitExchange. A response code of 200 moves on to InputDynamicCodeActivity.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.DebouncedClickListener;
import com.renrivia.cheshangying.utils.DialogUtils;
import com.renrivia.cheshangying.utils.ImageUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.renrivia.cheshangying.widget.ActionSheet;
import com.zhy.http.okhttp.OkHttpUtils;

public class ExchangeNowActivity extends BaseActivity implements ActionSheet.ActionSheetListener{
    private RelativeLayout pickUpWayLayout,exchangeStoreLayout;
    private TextView goodsNameTextView,integrationTextView,orderNumberTextView,integrationCostTextView,pickUpWayTextView,exchangeStoreTextView;
    private Button cutButton,addButton;
    /**
     * storeNames and storeValues are parallel arrays, so the same sheet position picks both a
     * store's label and its id.
     */
    private String[] pickUpWayNames,storeNames,storeValues;
    /**
     * Stays null until the user picks a pick-up way, and submitOrder refuses to go on while it is
     * null.
     */
    private String pickUpType;
    private EditText addressEditText,remarksEditText;
    private String goodsId,goodsName,goodsImageUrl;
    private String address = "";
    private CheckBox agreeCheckBox;
    private LinearLayout commitLayout;
    private ImageView goodsImageView;
    /**
     * price is the points cost of one unit. totalPrice is the running total shown in
     * integrationCostTextView, and each add or cut changes it by exactly price.
     */
    private int price,totalPrice;
    /**
     * Sent as the storeId parameter exactly as it is. It is left as an empty string if the user
     * never picks a store.
     */
    private String storeId = "";
    /**
     * Holds the most recently created instance of this screen, so other code can reach it
     * statically.
     */
    public static ExchangeNowActivity currentInstance;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_now);
        currentInstance = this;
        // Needs the launching Intent to carry extras with "id", "name", "price" and "img_url".
        // getInt returns 0 when "price" is absent.
        Bundle bundle = getIntent().getExtras();
        goodsId = bundle.getString("id");
        goodsName = bundle.getString("name");
        price = bundle.getInt("price");
        goodsImageUrl = bundle.getString("img_url");
        pickUpWayNames = getResources().getStringArray(R.array.pick_up_way);
        storeNames = getResources().getStringArray(R.array.exchange_store_names);
        storeValues = getResources().getStringArray(R.array.exchange_store_ids);
        // The total starts as the price of a single unit.
        totalPrice = price;
        initViews();
    }

    /**
     * initial all widget
     */
    private void initViews() {
        setupToolbar("立即兑换",true);
        pickUpWayLayout = (RelativeLayout)findViewById(R.id.pick_up_way_rl);
        pickUpWayTextView = (TextView)findViewById(R.id.pick_up_way_tv);
        addressEditText = (EditText) findViewById(R.id.delivery_address_et);
        agreeCheckBox =  (CheckBox) findViewById(R.id.checkbox_btn);
        goodsNameTextView = (TextView)findViewById(R.id.goods_name_tv);
        integrationTextView = (TextView) findViewById(R.id.integration_tv);
        cutButton = (Button)findViewById(R.id.btn_cut);
        orderNumberTextView = (TextView)findViewById(R.id.goods_order_number);
        addButton = (Button) findViewById(R.id.btn_add);
        integrationCostTextView = (TextView)findViewById(R.id.integration_cost_tv);
        commitLayout = (LinearLayout)findViewById(R.id.commit_ll);
        goodsImageView = (ImageView)findViewById(R.id.goods_img);
        exchangeStoreLayout = (RelativeLayout)findViewById(R.id.exchange_store_rl);
        exchangeStoreTextView = (TextView)findViewById(R.id.exchange_store_tv);
        remarksEditText = (EditText) findViewById(R.id.et_remarks);
        goodsNameTextView.setText(goodsName);
        integrationTextView.setText(price + "积分");
        ImageUtils.loadImage(this,goodsImageUrl,goodsImageView);
        integrationCostTextView.setText(totalPrice+"");
        pickUpWayLayout.setOnClickListener(clickListener);
        cutButton.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);
        commitLayout.setOnClickListener(clickListener);
        exchangeStoreLayout.setOnClickListener(clickListener);
    }

    /**
     * Runs three checks in a fixed order and shows a toast for the first one that fails: a pick-up
     * way has been chosen, an address has been entered when the address rule applies, and the
     * agree box is ticked.
     */
    private void submitOrder() {
        final String url = ApiUrls.EXCHANGE_GOODS_URL;
        // Stored in the field rather than a local because submitExchange sends this trimmed
        // address later.
        address = addressEditText.getText().toString().trim();
        final String goodsNum = orderNumberTextView.getText().toString().trim();
        final String remarks = remarksEditText.getText().toString();
        if(pickUpType != null) {
            // An address is required only when pickUpType is "2", which is the second entry of the
            // pick-up list (sheet position 1). For example, position 0 gives "1", so an empty
            // address passes this check.
            if (address.length() != 0 || !pickUpType.equals("2")) {
                if(agreeCheckBox.isChecked()) {
                    // The quantity and remarks are read before the dialog opens. Edits made while
                    // the dialog is showing are therefore not sent.
                    DialogUtils.showMessageDialog(this, "温馨提醒", "系统将向您的手机：" + MyInfoFragment.userPhone + "发送动态码，请输入您所收到的动态码", true, new DialogUtils.DialogListener() {
                        @Override
                        public void onPositiveClick() {
                            submitExchange(url,goodsNum,remarks);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
                }else {
                    ToastUtils.show(this,"请确认你要兑换的商品");
                }
            }else {
                ToastUtils.show(this,"请输入您的收货地址");
            }
        }else {
            ToastUtils.show(this,"请选择取货方式");
        }
    }

    /**
     * click listener of all views
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            // Parses the quantity on every tap, even for views that never use it. The quantity
            // text must hold an integer for any click to be handled.
            String oldNum = orderNumberTextView.getText().toString();
            int num = Integer.parseInt(oldNum);
            switch (v.getId()) {
                case R.id.pick_up_way_rl:
                    setTheme(R.style.ActionSheetStyleiOS7);
                    // Tag "2" sends the chosen item to the pick-up branch of onOtherButtonClick.
                    ActionSheet.createBuilder(ExchangeNowActivity.this, getSupportFragmentManager())
                            .setOtherButtonTitles(pickUpWayNames)
                            .setCancelButtonTitle("取消")
                            .setCancelableOnTouchOutside(true)
                            .setTag("2")
                            .setListener(ExchangeNowActivity.this).show();
                    break;
                case R.id.btn_cut:
                    // The quantity never drops below 1. For example, with price 50, a quantity of
                    // 2 and a total of 100, a cut gives 1 and 50, and a second cut changes
                    // nothing.
                    if(num > 1) {
                        num--;
                        totalPrice = totalPrice - price;
                        orderNumberTextView.setText("" + num);
                        integrationCostTextView.setText(""+totalPrice);
                    }
                    break;
                case R.id.btn_add:
                    // Adding has no upper bound. With price 50, a quantity of 1 becomes 2 and the
                    // total goes from 50 to 100.
                    num++;
                    totalPrice = totalPrice + price;
                    orderNumberTextView.setText(""+num);
                    integrationCostTextView.setText(""+totalPrice);
                    break;
                case R.id.commit_ll:
                    submitOrder();
                    break;
                case R.id.exchange_store_rl:
                    setTheme(R.style.ActionSheetStyleiOS7);
                    // Tag "1" sends the chosen item to the store branch of onOtherButtonClick.
                    ActionSheet.createBuilder(ExchangeNowActivity.this, getSupportFragmentManager())
                            .setOtherButtonTitles(storeNames)
                            .setCancelButtonTitle("取消")
                            .setCancelableOnTouchOutside(true)
                            .setTag("1")
                            .setListener(ExchangeNowActivity.this).show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Posts the exchange with the logged-in user's token and id from MyInfoFragment, together with
     * the pick-up type, store id, address, quantity and remarks that were collected earlier.
     */
    private void submitExchange (String url, String goodsNum, String remarks) {
        showProgress();
        OkHttpUtils.post()
                .url(url)
                .addHeader("token",MyInfoFragment.userToken)
                .addParams("address",address)
                .addParams("putType", pickUpType)
                .addParams("goodsId", goodsId)
                .addParams("num", goodsNum)
                .addParams("userId", MyInfoFragment.userId)
                .addParams("remark", remarks)
                .addParams("storeId", storeId)
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        if(response != null) {
                            // The progress indicator is hidden and the dynamic-code screen opened
                            // only when checkResponse returns 200.
                            if(checkResponse(response) == 200) {
                                hideProgress();
                                Intent intent = new Intent(ExchangeNowActivity.this,InputDynamicCodeActivity.class);
                                startActivity(intent);
                            }
                        }
                    }

                }));
    }

    /**
     * Dismissing a sheet leaves the earlier selection unchanged, so nothing needs to be done here.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isSubmit) {
        return ;
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int position) {
        // The tag set when the sheet was built decides which selection this position updates.
        String tag = actionSheet.getTag();
        if(tag.equals("1")) {
            exchangeStoreTextView.setText(storeNames[position]);
            storeId = storeValues[position];
        }else if(tag.equals("2")) {
            // The pick-up type is sent as the one-based position written as a string. For example,
            // position 1 becomes "2".
            pickUpType = (position + 1) + "";
            String title = pickUpWayNames[position];
            pickUpWayTextView.setText(title);
        }
    }
}
