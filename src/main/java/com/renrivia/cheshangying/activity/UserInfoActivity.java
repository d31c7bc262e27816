/*
 * Shows and edits the user's profile on one screen. readIntentData fills the userInfo map from the
 * launching intent. showUserInfo copies that map into text views and uses perfectStatus to show or
 * hide the WeChat, ID card and avatar rows. Row taps start editor screens for a result, and
 * onActivityResult either writes the returned text into a view, reloads the whole profile from the
 * server, or stores returned bank fields in the map. A new avatar comes from the image picker, is
 * compressed with Luban and then uploaded, using the token and user id held in static fields on
 * MyInfoFragment.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.DensityUtils;
import com.renrivia.cheshangying.utils.GlideImageLoader;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.SerializableMap;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.renrivia.cheshangying.widget.ActionSheet;
import com.renrivia.cheshangying.widget.CircleImageView;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 个人信息
 */

public class UserInfoActivity extends BaseActivity implements View.OnClickListener, ActionSheet.ActionSheetListener {
    /**
     * showUserInfo sets text on most of these from userInfo values. Later edits returned by the
     * editor screens set text directly, without changing the map.
     */
    private TextView userNameText, userPhoneText, userWechatText, partnerQualificationsText, partnerNumberText,
            belongedDealerText, idCardText, addressText, industryBelongText, perfectUserInfoText, bankCardText;
    /**
     * Row containers. initViews gives most of them this activity as click listener, but
     * industryBelongLayout and idCardLayout get none, so tapping them does nothing.
     */
    private RelativeLayout headLayout, userNameLayout, userPhoneLayout, userWechatLayout, userAddressLayout,
            belongedDealerLayout, industryBelongLayout, idCardLayout, bankCardLayout;
    private CircleImageView headImage;
    private LinearLayout lineLayout1, lineLayout2;

    /**
     * Holds the single avatar ImageItem handed to the preview screen. It is null until
     * loadHeadPhoto finds a photo or the picker returns one.
     */
    private ArrayList<ImageItem> selectedImages;
    /**
     * Values are stored as Object and cast at each read site, so text fields must hold Strings and
     * perfectStatus must hold an Integer. The HashMap set here is replaced by the map from the
     * intent, and parseUserInfo later clears and refills it.
     */
    private Map<String, Object> userInfo = new HashMap<>();

    /**
     * These request codes are kept apart from 101 to 104, which onActivityResult treats as the
     * single-field editor rows.
     */
    private int requestGridImage = 110, requestPreviewImage = 111;
    private int requestPerfectInfo = 112;
    private int requestBankCard = 113;

    /**
     * Chooses which action sheet the avatar row opens: two options when true, one option when
     * false.
     */
    private boolean hasPhoto = false;
    /**
     * Path of the current avatar, either the remote photo value or the local file picked.
     * photoName is its last path segment and is used as the upload file name.
     */
    private String photoPath = "";
    private String photoName = "";
    /**
     * Only 0, 1 and 2 change the layout in showUserInfo; any other value leaves the rows as the
     * XML defines them.
     */
    private int perfectStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        // The picker is set up before any tap can open it. readIntentData must run before
        // initViews, because showUserInfo reads userInfo and perfectStatus.
        configImagePicker();
        readIntentData();
        initViews();
    }

    @Override
    protected void onResume() {
        // Nothing is refreshed on resume; the screen updates only through onActivityResult.
        super.onResume();
    }

    //获取上个页面传过来的用户信息
    private void readIntentData() {
        // The intent must carry extras with a "serializableMap" entry; if the extras bundle or
        // that key is missing, the next lines throw a NullPointerException.
        Bundle bundleObject = getIntent().getExtras();
        SerializableMap myMap = (SerializableMap) bundleObject.getSerializable("serializableMap");
        userInfo = myMap.getMap();
        // The cast unboxes an Integer, so a missing key or a value of another type throws here.
        perfectStatus = (int) userInfo.get("perfectStatus");
    }

    private void initViews() {
        setupToolbar("个人资料", true);

        perfectUserInfoText = (TextView) findViewById(R.id.perfect_user_info_tv);
        headImage = (CircleImageView) findViewById(R.id.image_head);

        userNameText = (TextView) findViewById(R.id.user_name_tv);
        userPhoneText = (TextView) findViewById(R.id.user_phone_tv);
        userWechatText = (TextView) findViewById(R.id.user_wechat_tv);
        partnerQualificationsText = (TextView) findViewById(R.id.partner_qualifications_tv);
        partnerNumberText = (TextView) findViewById(R.id.partner_number_tv);
        belongedDealerText = (TextView) findViewById(R.id.belonged_dealer_tv);
        idCardText = (TextView) findViewById(R.id.id_card_tv);
        addressText = (TextView) findViewById(R.id.address_tv);
        industryBelongText = (TextView) findViewById(R.id.industry_belong_tv);

        headLayout = (RelativeLayout) findViewById(R.id.image_head_rl);
        userNameLayout = (RelativeLayout) findViewById(R.id.user_name_rl);
        userPhoneLayout = (RelativeLayout) findViewById(R.id.user_phone_rl);
        userWechatLayout = (RelativeLayout) findViewById(R.id.user_wechat_rl);
        userAddressLayout = (RelativeLayout) findViewById(R.id.user_address_rl);
        belongedDealerLayout = (RelativeLayout) findViewById(R.id.belonged_dealer_rl);
        industryBelongLayout = (RelativeLayout) findViewById(R.id.industry_belong_rl);
        idCardLayout = (RelativeLayout) findViewById(R.id.id_card_rl);
        lineLayout1 = (LinearLayout) findViewById(R.id.line_ll_1);
        lineLayout2 = (LinearLayout) findViewById(R.id.line_ll_2);
        bankCardLayout = (RelativeLayout) findViewById(R.id.bank_card_rl);
        bankCardText = (TextView) findViewById(R.id.bank_card_tv);
        // Called after every findViewById so all views it touches exist, and before the listeners
        // are set.
        showUserInfo();

        headLayout.setOnClickListener(this);
        userNameLayout.setOnClickListener(this);
        userPhoneLayout.setOnClickListener(this);
        userWechatLayout.setOnClickListener(this);
        userAddressLayout.setOnClickListener(this);
        belongedDealerLayout.setOnClickListener(this);
        perfectUserInfoText.setOnClickListener(this);
        bankCardLayout.setOnClickListener(this);
    }

    /**
     * Runs only when MyInfoFragment reports a login and the photo string is non-empty. A null
     * photo value throws on length(). It builds a one-item list so the preview sheet has something
     * to show. The Glide request skips the disk cache, so the image is fetched again each time.
     */
    private void loadHeadPhoto() {
        photoPath = (String) userInfo.get("photo");
        if (MyInfoFragment.isLoggedIn && photoPath.length() > 0) {
            selectedImages = new ArrayList<>();
            hasPhoto = true;

            ImageItem headItem = new ImageItem();
            headItem.path = photoPath;
            headItem.addTime = System.currentTimeMillis();
            selectedImages.add(headItem);

            //采用Glide框架显示头像
            Glide.with(this).load(photoPath)
                    .asBitmap()
                    .error(R.mipmap.default_image)
                    .placeholder(R.mipmap.default_image)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(headImage);
        }
    }

    private void showUserInfo() {
        // The casts require each value to be a CharSequence or null.
        userNameText.setText((CharSequence) userInfo.get("name"));
        userPhoneText.setText((CharSequence) userInfo.get("iphone"));
        userWechatText.setText((CharSequence) userInfo.get("wechat"));
        partnerNumberText.setText((CharSequence) userInfo.get("code"));
        idCardText.setText((CharSequence) userInfo.get("card"));
        // Built by string concatenation, so province "A", city "B", county "C" gives "A-B-C", and
        // a missing part prints as "null".
        addressText.setText(userInfo.get("province") + "-" + userInfo.get("city") + "-" + userInfo.get("county"));
        industryBelongText.setText((CharSequence) userInfo.get("industry"));
        // Status 1 shows the extra rows and hides the completion link. Status 2 hides both. Status
        // 0 hides the rows but shows the link, which starts PerfectUserInfoActivity.
        if (perfectStatus == 1) {
            userWechatLayout.setVisibility(View.VISIBLE);
            idCardLayout.setVisibility(View.VISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            lineLayout1.setVisibility(View.VISIBLE);
            perfectUserInfoText.setVisibility(View.GONE);
        } else if (perfectStatus == 2) {
            userWechatLayout.setVisibility(View.GONE);
            idCardLayout.setVisibility(View.GONE);
            headLayout.setVisibility(View.GONE);
            lineLayout1.setVisibility(View.GONE);
            perfectUserInfoText.setVisibility(View.GONE);
        } else if (perfectStatus == 0) {
            userWechatLayout.setVisibility(View.GONE);
            idCardLayout.setVisibility(View.GONE);
            headLayout.setVisibility(View.GONE);
            lineLayout1.setVisibility(View.GONE);
            perfectUserInfoText.setVisibility(View.VISIBLE);
        }

        // parseUserInfo also calls loadHeadPhoto just before calling this method, so after a
        // reload the avatar is requested twice.
        loadHeadPhoto();
    }

    private void configImagePicker() {
        // ImagePicker is a shared singleton. clear() drops earlier state, and the settings below
        // stay in place for later picker screens. Together they allow one image with a circular
        // crop, saved as a 300 by 300 pixel file.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.clear();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setMultiMode(false);                      //是否多选图片
        imagePicker.setShowCamera(true);                      //显示拍照按钮
        imagePicker.setCrop(true);                            //是否裁剪
        imagePicker.setSaveRectangle(true);                   //是否按矩形区域保存
        imagePicker.setSelectLimit(1);                        //选中数量限制
        imagePicker.setStyle(CropImageView.Style.CIRCLE);     //裁剪框的形状
        imagePicker.setFocusWidth(DensityUtils.dip2px(this, 180)); //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(DensityUtils.dip2px(this, 180));//裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(300);                          //保存文件的宽度。单位像素
        imagePicker.setOutPutY(300);                          //保存文件的高度。单位像素
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The tag given to the sheet is what onOtherButtonClick branches on: "2" when an
            // avatar exists, "1" otherwise.
            case R.id.image_head_rl:
                if (hasPhoto) {
                    // The theme is switched before the sheet is built, so the sheet is created
                    // under that style.
                    setTheme(R.style.ActionSheetStyleiOS7);
                    ActionSheet.createBuilder(UserInfoActivity.this, getSupportFragmentManager())
                            .setOtherButtonTitles("从手机相册选择图片", "查看大图")
                            .setCancelButtonTitle("取消")
                            .setCancelableOnTouchOutside(true)
                            .setTag("2")
                            .setListener(this)
                            .show();
                } else {
                    setTheme(R.style.ActionSheetStyleiOS7);
                    ActionSheet.createBuilder(UserInfoActivity.this, getSupportFragmentManager())
                            .setOtherButtonTitles(new String[]{"从手机相册选择图片"})
                            .setCancelButtonTitle("取消")
                            .setCancelableOnTouchOutside(true)
                            .setTag("1")//标记
                            .setListener(this)
                            .show();
                }

                break;
            // Request codes 101 to 104 decide which text view onActivityResult updates with the
            // returned "result" string.
            case R.id.user_name_rl:
                openChangeUserInfo("更改姓名", 101);
                break;
            case R.id.user_phone_rl:
                openChangeUserInfo("更改手机", 102);
                break;
            case R.id.user_address_rl:
                openChangeUserInfo("更改地址", 104);
                break;
            case R.id.user_wechat_rl:
                // Same editor and request code pattern as openChangeUserInfo, written inline for
                // code 103.
                Intent wechatIntent = new Intent(UserInfoActivity.this, ChangeUserInfoActivity.class);
                wechatIntent.putExtra("title", "更改微信");
                startActivityForResult(wechatIntent, 103);
                break;
            case R.id.belonged_dealer_rl:
                // Started without a result, so nothing on this screen changes when it returns.
                Intent belongedDealerIntent = new Intent(UserInfoActivity.this, BelongedDealerActivity.class);
                startActivity(belongedDealerIntent);
                break;
            case R.id.perfect_user_info_tv:
                Intent intent = new Intent(UserInfoActivity.this, PerfectUserInfoActivity.class);
                startActivityForResult(intent, requestPerfectInfo);
                break;
            case R.id.bank_card_rl:
                Intent bankCardIntent = new Intent(UserInfoActivity.this, BankCardActivity.class);
                // Each cast needs a String or null in the map; a missing key sends a null extra.
                bankCardIntent.putExtra("bankCard", (String) userInfo.get("bankCard"));
                bankCardIntent.putExtra("bankName", (String) userInfo.get("bankName"));
                bankCardIntent.putExtra("bankHolder", (String) userInfo.get("bankHolder"));
                bankCardIntent.putExtra("bankOpen", (String) userInfo.get("bankOpen"));
                startActivityForResult(bankCardIntent, requestBankCard);
                break;
            default:
                break;
        }
    }

    private void openChangeUserInfo(String title, int requestCode) {
        Intent intent = new Intent(UserInfoActivity.this, ChangeUserInfoActivity.class);
        intent.putExtra("title", title);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // For tag "1" any button opens the grid, since its only option is picking from the album.
        // For tag "2", index 0 opens the grid and index 1 opens the preview.
        String tag = actionSheet.getTag();
        if (tag.equals("1")) {
            openImageGrid();
        } else if (tag.equals("2")) {
            //点击查看大图跳转到ImagePreviewActivity
            if (index == 0) {
                openImageGrid();
            } else if (index == 1) {
                // selectedImages is filled whenever hasPhoto is true, either by loadHeadPhoto or
                // by the picker result, so the preview receives a one-item list.
                openImagePreview(selectedImages, requestPreviewImage);
            }
        }
    }

    //打开图片选择
    private void openImageGrid() {
        Intent intent = new Intent(this, ImageGridActivity.class);
        startActivityForResult(intent, requestGridImage);
    }

    //打开图片预览
    private void openImagePreview(ArrayList<ImageItem> dataList, int requestCode) {
        Intent intent = new Intent(UserInfoActivity.this, ImagePreviewActivity.class);
        // This key must match the one ImagePreviewActivity reads its image list from.
        intent.putExtra("extra_image_items", dataList);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are sorted by result code first: picker items, picker back (ignored), then
        // ordinary RESULT_OK results and the custom code 116.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == requestGridImage) {
                //获取图片选择或拍照返回的图片，只取第一张
                selectedImages = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                // Only the first picked item is used. The name is the text after the last slash,
                // so "/sdcard/pics/a.jpg" gives "a.jpg"; with no slash, lastIndexOf gives -1, so
                // the whole path is kept.
                photoPath = selectedImages.get(0).path;
                photoName = photoPath.substring(photoPath.lastIndexOf("/") + 1, photoPath.length());
                uploadPhoto();
            }
        } else if (resultCode == ImagePicker.RESULT_CODE_BACK) {

        } else {
            if (data != null && resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if (requestCode == 101) {
                    // Codes 101 and 102 also update the static name and phone on MyInfoFragment.
                    // Codes 103 and 104 change only the text view, and none of them touch
                    // userInfo.
                    userNameText.setText(result);
                    MyInfoFragment.userName = result;
                } else if (requestCode == 102) {
                    userPhoneText.setText(result);
                    MyInfoFragment.userPhone = result;
                } else if (requestCode == 103) {
                    userWechatText.setText(result);
                } else if (requestCode == 104) {
                    addressText.setText(result);
                } else if (requestCode == requestPerfectInfo) {
                    // After the completion screen returns, the whole profile is fetched again,
                    // because perfectStatus and the visible rows may have changed.
                    requestUserInfo();
                }
            } else if (data != null && resultCode == 116) {
                if (requestCode == requestBankCard) {
                    String bankCard = data.getStringExtra("bankCard");
                    // An empty card is stored as is; otherwise only the last four characters are
                    // kept, so "6222020012345678" becomes "5678". A card shorter than four
                    // characters throws here.
                    if (bankCard.isEmpty()) {
                        userInfo.put("bankCard", bankCard);
                    } else {
                        userInfo.put("bankCard", bankCard.substring(bankCard.length() - 4, bankCard.length()));
                    }
                    userInfo.put("bankName", data.getStringExtra("bankName"));
                    userInfo.put("bankHolder", data.getStringExtra("bankHolder"));
                    userInfo.put("bankOpen", data.getStringExtra("bankOpen"));
                }
            }
        }
    }

    /**
     * Posts the user id with the token header. ApiResponseCallback hands the response string to
     * the ResultCallback, which passes it to parseUserInfo.
     */
    private void requestUserInfo() {
        String url = ApiUrls.userInfoUrl;
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", MyInfoFragment.userToken)
                .addParams("userId", MyInfoFragment.userId)
                .build()
                .execute(new ApiResponseCallback(this, new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        parseUserInfo(response);
                    }
                }));
    }

    private void parseUserInfo(String json) {
        // The reply must have "code" and "message" fields. Only code 200 replaces the profile; any
        // other code shows the message as a toast.
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("message");
            if (code == 200) {
                // The map is cleared before refilling, so a key missing from "result" throws a
                // JSONException partway through. That leaves userInfo empty or partly filled, with
                // the error toast shown.
                userInfo.clear();
                JSONObject result = jsonObject.getJSONObject("result");
                userInfo.put("account", result.getString("account"));
                userInfo.put("address", result.getString("address"));
                userInfo.put("card", result.getString("card"));
                userInfo.put("cardFrontImg", result.getString("cardFrontImg"));
                userInfo.put("cardOppositeImg", result.getString("cardOppositeImg"));
                userInfo.put("city", result.getString("city"));
                userInfo.put("code", result.getString("code"));
                userInfo.put("county", result.getString("county"));
                userInfo.put("createDate", result.getString("createDate"));
                userInfo.put("id", result.getString("id"));
                userInfo.put("industry", result.getString("industry"));
                userInfo.put("integral", result.getString("integral"));
                userInfo.put("iphone", result.getString("iphone"));
                userInfo.put("jointDate", result.getString("jointDate"));
                userInfo.put("name", result.getString("name"));
                // Stored as an Integer so later int casts of this key keep working.
                userInfo.put("perfectStatus", result.getInt("perfectStatus"));
                userInfo.put("province", result.getString("province"));
                userInfo.put("photo", result.getString("photo"));
                userInfo.put("wechat", result.getString("wechat"));
                userInfo.put("bankCard", result.getString("bankCard"));
                userInfo.put("bankName", result.getString("bankName"));
                userInfo.put("bankHolder", result.getString("bankHolder"));
                userInfo.put("bankOpen", result.getString("bankOpen"));

                // The field is updated before showUserInfo runs, so the row visibility matches the
                // new status.
                perfectStatus = result.getInt("perfectStatus");
                loadHeadPhoto();
                showUserInfo();
            } else {
                ToastUtils.show(this, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.show(this, "网络获取错误");
        }
    }

    //选择的图片路径转File, 使用Luban压缩
    private void uploadPhoto() {
        // An empty path skips everything. The progress indicator is shown before compression
        // starts.
        if (photoPath.length() > 0) {
            showProgress();
            File file = new File(photoPath);
            //单文件压缩
            Luban.with(this)
                    .load(file)
                    .ignoreBy(3)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                            //压缩开始前调用
                        }

                        @Override
                        public void onSuccess(File file) {
                            // Sends the compressed file under the form field "photofile", named
                            // with the picked file's original name, along with the user id and
                            // token.
                            String url = ApiUrls.uploadPhotoUrl;
                            OkHttpUtils
                                    .post()
                                    .url(url)
                                    .addHeader("token", MyInfoFragment.userToken)
                                    .addParams("id", MyInfoFragment.userId)
                                    .addFile("photofile", photoName, file)
                                    .build()
                                    .execute(new ApiResponseCallback(UserInfoActivity.this, new ResultCallback() {
                                        @Override
                                        public void onResult(String response) {
                                            if(response != null) {
                                                // Only a status of 200 from checkResponse marks the
                                                // avatar as present and updates the image.
                                                int status = checkResponse(response);
                                                if (status == 200) {
                                                    hasPhoto = true;
                                                    // Shows the local picked file, not a server URL.
                                                    // userInfo's "photo" value is left as it was.
                                                    headImage.setImageURI(Uri.parse(photoPath));
                                                }
                                            }
                                        }
                                    }));
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Compression failed before any upload began, so the progress
                            // indicator is hidden and a toast reports the failure.
                            hideProgress();
                            ToastUtils.show(UserInfoActivity.this, "图片压缩失败");
                        }
                    }).launch();    //启动压缩
        }
    }
}
