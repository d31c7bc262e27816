/*
 * Collects a user's profile details (avatar, ID card number, both ID card photos, WeChat, industry
 * and bank card) and uploads them in one multipart request. Taps on the form rows open either the
 * shared ImagePicker grid or another screen for a result, and onActivityResult writes what comes
 * back into the path, name and bank fields. submit then checks those fields, compresses the avatar
 * with Luban and posts everything with OkHttpUtils, using the token and id held statically in
 * MyInfoFragment. On a 200 response it returns RESULT_OK with "result" set to "1" to its caller
 * and closes.
 */
package com.renrivia.cheshangying.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.DensityUtils;
import com.renrivia.cheshangying.utils.GlideImageLoader;
import com.renrivia.cheshangying.utils.JsonArrayUtils;
import com.renrivia.cheshangying.utils.KeyboardUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.renrivia.cheshangying.widget.CircleImageView;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.util.ArrayList;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * The activity is itself the click listener for every tappable row, so all taps arrive in onClick,
 * which dispatches on the view id.
 */
public class PerfectUserInfoActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * The request codes only need to differ from each other so onActivityResult can tell which
     * picker or screen answered: industry 100, avatar 110, ID front 101, ID back 102, bank 103.
     */
    private int industryRequestCode = 100; // 选择行业代码

    private int headRequestCode = 110; // 头像

    private int frontRequestCode = 101; // 身份证正面

    private int oppositeRequestCode = 102; // 身份证反面

    private int bankRequestCode = 103; // 银行卡

    /**
     * Paths and names start as empty strings rather than null, so validateInput can test them with
     * length() == 0.
     */
    private String frontPath = ""; // 身份证正面path
    private String  frontName ="";// 身份证正面名称

    private String oppositePath = ""; // 身份证反面path
    private String  oppositeName ="";//身份证反面名称

    private String industryLevel2Id = ""; // 选中的行业id
    private String industryName = ""; // 选中的行业名称
    private String headPath = ""; // 头像path
    private String headName = ""; // 头像名称
    private String bankCard ="";// 银行卡号
    private String bankName ="";// 开户行
    private String bankHolder ="";// 持卡人姓名
    private String bankOpen ="";// 开户支行

    private RelativeLayout headImageLayout;
    private CircleImageView headImage;
    private EditText idCardEdit;
    private EditText wechatEdit;
    private RelativeLayout industryBelongLayout;
    private TextView industryBelongText;
    private ImageView frontSideImage;
    private ImageView oppositeSideImage;
    private Button commitButton;
    private RelativeLayout bankCardLayout;
    private TextView bankCardText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfect_uer_info);
        // 适配输入法
        KeyboardUtils.setAdjustResizeMode(this);
        initViews();
    }

    /**
     * Configures the ImagePicker singleton for the next pick. Because the instance is shared, this
     * must run right before openImageGrid, and clear() first drops whatever the previous pick set.
     * Every call limits the pick to one image. A ratio of 2 (ID card photos) turns cropping off. A
     * ratio of 1 (avatar) turns on a circular crop frame 180 dp wide and high, saved as a 300 x
     * 300 pixel file. Any other value keeps only the settings made above the if.
     */
    private void configureImagePicker(int ratio)
    {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.clear();// 重置选择器
        imagePicker.setImageLoader(new GlideImageLoader()); // 设置图片加载器
        imagePicker.setShowCamera(true); // 显示拍照按钮
        imagePicker.setSelectLimit(1);

        if (ratio == 2)
        {
            imagePicker.setCrop(false);
        }
        else if (ratio == 1)
        {
            // 关闭多选
            imagePicker.setMultiMode(false);
            // 开启裁剪
            imagePicker.setCrop(true);
            // 是否按矩形区域保存
            imagePicker.setSaveRectangle(true);
            // 裁剪框的形状
            imagePicker.setStyle(CropImageView.Style.CIRCLE);
            imagePicker.setFocusWidth(DensityUtils.dip2px(this,180.0F));// 裁剪框的宽度。单位像素（圆形自动取宽高最小值）
            imagePicker.setFocusHeight(DensityUtils.dip2px(this,180.0F));// 裁剪框的高度。单位像素（圆形自动取宽高最小值）
            imagePicker.setOutPutX(300);// 保存文件的宽度。单位像素
            imagePicker.setOutPutY(300);// 保存文件的高度。单位像素
        }
    }

    // 初始化界面
    private void initViews() {
        // 标题
        setupToolbar("完善资料", true);

        // The lookups must come after setContentView in onCreate, since the views only exist once
        // the layout is inflated.
        headImageLayout = (RelativeLayout) findViewById(R.id.image_head_rl);
        headImage = (CircleImageView) findViewById(R.id.image_head);
        idCardEdit = (EditText) findViewById(R.id.idcard_number_et);
        wechatEdit = (EditText) findViewById(R.id.user_wechat_et);
        industryBelongLayout = (RelativeLayout) findViewById(R.id.industry_belong_rl);
        industryBelongText = (TextView) findViewById(R.id.industry_belong_tv);
        frontSideImage = (ImageView) findViewById(R.id.front_side_img);
        oppositeSideImage = (ImageView) findViewById(R.id.opposite_side_img);
        commitButton = (Button) findViewById(R.id.commit_btn);
        bankCardLayout = (RelativeLayout) findViewById(R.id.bank_card_rl);
        bankCardText = (TextView) findViewById(R.id.bank_card_tv);

        headImageLayout.setOnClickListener(this);
        industryBelongLayout.setOnClickListener(this);
        frontSideImage.setOnClickListener(this);
        oppositeSideImage.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        bankCardLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The avatar and the two ID card images each set the picker mode and then open the grid
        // under their own request code. The industry and bank rows start their own screens for a
        // result instead.
        switch (v.getId()) {
            case R.id.image_head_rl:
                configureImagePicker(1);
                openImageGrid(headRequestCode);
                break;
            case R.id.industry_belong_rl:
                startActivityForResult(new Intent(this,
                                IndustrySelectActivity.class),
                        industryRequestCode);
                break;
            case R.id.front_side_img:
                configureImagePicker(2);
                openImageGrid(frontRequestCode);
                break;
            case R.id.opposite_side_img:
                configureImagePicker(2);
                openImageGrid(oppositeRequestCode);
                break;
            case R.id.commit_btn:
                submit();
                break;
            case R.id.bank_card_rl:
                // The bank screen receives the bank values chosen so far, which are empty on the
                // first visit, plus a "from" extra naming this screen.
                Intent intent = new Intent(this,BandBankCardActivity.class);
                intent.putExtra("bankCard",bankCard);
                intent.putExtra("bankName",bankName);
                intent.putExtra("bankHolder",bankHolder);
                intent.putExtra("bankOpen", bankOpen);
                intent.putExtra("from", "PerfectUserInfoActivity");
                startActivityForResult(intent,bankRequestCode);
                break;
            default:
                break;
        }
    }

    // 提交
    private void submit() {
        // trim drops leading and trailing spaces, so a field holding only spaces counts as empty
        // in validateInput.
        String cardNum = idCardEdit.getText().toString().trim();
        String wechat = wechatEdit.getText().toString().trim();

        // 验证输入合法性
        if (!validateInput(cardNum, wechat)) {
            return;
        }

        // 校验身份证号，结果为空表示通过
        if (JsonArrayUtils.checkIdCard(cardNum).length() != 0) {
            ToastUtils.show(this, "请输入正确的身份证号");
            return;
        }

        // The progress indicator stays up until compression fails or the request completes.
        showProgress();
        // Only the avatar passes through Luban. ignoreBy(3) sets the size threshold below which
        // Luban leaves the file as it is. The ID card photos are sent unchanged from frontPath and
        // oppositePath.
        File srcFile = new File(headPath);
         Luban.with(this).load(srcFile).ignoreBy(3).setCompressListener(
                 new OnCompressListener() {
                     // 压缩开始前调用
                     @Override
                     public void onStart() {

                     }

                     // 压缩成功后调用，返回压缩后的图片文件
                     @Override
                     public void onSuccess(File file) {

                         // The upload starts only inside onSuccess, so the request always carries
                         // the compressed avatar. It runs after compression finishes, not in
                         // submit's own flow.
                         String url = ApiUrls.PERFECT_USER_INFO;

                         OkHttpUtils
                                 .post()
                                 .url(url)
                                 .addHeader("token", MyInfoFragment.userToken)
                                 .addParams("id", MyInfoFragment.userId)
                                 .addParams("card", cardNum)
                                 .addParams("wechat", wechat)
                                 .addParams("industry", industryName)
                                 .addFile("photofile", headName, file)
                                 .addFile("frontfile", frontName,
                                         new File(frontPath))
                                 .addFile("oppositefile", oppositeName,
                                         new File(oppositePath))
                                 .addParams("bankCard", bankCard)
                                 .addParams("bankName", bankName)
                                 .addParams("bankHolder", bankHolder)
                                 .addParams("bankOpen", bankOpen)
                                 .build()
                                 .execute(
                                         new ApiResponseCallback(
                                                 PerfectUserInfoActivity.this,
                                                 new ResultCallback() {
                                                     @Override
                                                     public void onResult(
                                                             String result) {
                                                         // If the result is null, or checkResponse gives
                                                         // anything other than 200, the screen stays open
                                                         // with all entered values kept. Only a 200 hands
                                                         // back RESULT_OK with "result" set to "1" and closes
                                                         // the screen.
                                                         if (result != null) {
                                                             if (checkResponse(result) == 200) {
                                                                 Intent data = new Intent();
                                                                 data.putExtra(
                                                                         "result",
                                                                         "1");
                                                                 setResult(
                                                                         Activity.RESULT_OK,
                                                                         data);
                                                                 finish();
                                                             }
                                                         }
                                                     }
                                                 }));

                     }

                     // 当压缩过程出现问题时调用
                     @Override
                     public void onError(Throwable e) {
                         // The picked images and entered values are kept, so the user can tap
                         // submit again.
                         hideProgress();
                         ToastUtils.show(PerfectUserInfoActivity.this, "图片压缩失败");
                     }
                 }).launch();
    }

    // 验证输入合法性
    private boolean validateInput(String cardNum, String wechat) {
        String toast = "";
        boolean result = true;

        // The checks run in a fixed order and stop at the first failure, so only one message
        // shows: login, avatar, ID number, bank card, front photo, back photo. For example, with
        // the avatar and ID number filled in but no bank card, the toast asks for a bank card even
        // if both photos are also missing. An empty userId in MyInfoFragment counts as not logged
        // in.
        if (MyInfoFragment.userId.length() == 0)
        {
            toast = "请先登录";
            result = false;
        }
        else if (headPath.length() == 0) {
            toast = "请选择头像";
            result = false;
        } else if (cardNum.length() == 0) {
            toast = "请输入身份证号";
            result = false;
        }else if (bankCard.length() == 0)
        {
            toast = "请添加银行卡";
            result = false;
        }
        else if (frontPath.length() == 0) {
            toast = "请选择正面身份证照片";
            result = false;
        } else if (oppositePath.length() == 0) {
            toast = "请选择反面身份证照片";
            result = false;
        }

        // toast is non-empty exactly when result has been set to false.
        if (toast.length() > 0) {
            Toast.makeText(PerfectUserInfoActivity.this, toast,
                    Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    // 打开图片选择界面
    private void openImageGrid(int requestCode) {
        // The grid takes its crop and selection settings from the ImagePicker singleton that
        // configureImagePicker prepared.
        Intent intent = new Intent(PerfectUserInfoActivity.this,
                ImageGridActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When data is null, as it can be when a screen returns without a result Intent, nothing
        // changes and the earlier values stay.
        if (data != null) {
            Bundle bundle = data.getExtras();
            // Results are sorted first by result code (the picker's RESULT_CODE_ITEMS, 106 from
            // the industry screen, RESULT_OK from the bank screen) and then by request code.
            if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                // 选择的图片的处理
                if (requestCode == headRequestCode) {
                    // 头像选中图片处理
                    // 获取选中的头像
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);

                    // 获取第一个图片地址
                    this.headPath = images.get(0).path;
                    // The name is the part after the last "/", so "/storage/DCIM/a.jpg" gives
                    // "a.jpg". A path without "/" gives lastIndexOf -1, so the substring starts at
                    // 0 and keeps the whole path.
                    this.headName = headPath.substring(headPath.lastIndexOf("/")+1,headPath.length());
                    // The avatar is shown directly from its path with setImageURI, while the ID
                    // photos below use the picker's Glide loader.
                    headImage.setImageURI(Uri.parse(headPath));
                } else if (requestCode == frontRequestCode) {
                    // 身份证正面选中图片处理
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);

                    // 获取第一个图片地址
                    this.frontPath = images.get(0).path;
                    this.frontName = frontPath.substring(frontPath.lastIndexOf("/")+1,frontPath.length());
                    // Picking again under the same request code replaces the stored path and name,
                    // so only the latest choice is uploaded.
                    ImagePicker.getInstance().getImageLoader().displayImage(this, frontPath, frontSideImage, 0, 0);
                } else if (requestCode == oppositeRequestCode) {
                    // 身份证反面选中图片处理
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);

                    // 获取第一个图片地址
                    this.oppositePath = images.get(0).path;
                    this.oppositeName = oppositePath.substring(oppositePath.lastIndexOf("/")+1,oppositePath.length());
                    ImagePicker.getInstance().getImageLoader().displayImage(this, oppositePath, oppositeSideImage, 0, 0);
                } else {
                    Toast.makeText(PerfectUserInfoActivity.this, "选择图片出现错误",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == 106) {
                // 行业选中数据处理
                if (requestCode == industryRequestCode) {
                    // industryName is the value submit sends as "industry". The level-2 id is
                    // stored alongside it.
                    this.industryName = bundle.getString("industryName");
                    this.industryLevel2Id = bundle.getString("level2Id");
                    industryBelongText.setText(industryName);
                }
            } else if(resultCode == Activity.RESULT_OK){
                // 绑定银行的处理
                if (requestCode == bankRequestCode)
                {
                    // Applies the same keyboard mode as onCreate again when returning from the
                    // bank screen.
                    KeyboardUtils.setAdjustResizeMode(this);// 适配输入法
                    this.bankCard = bundle.getString("bankCard");
                    this.bankName = bundle.getString("bankName");
                    this.bankHolder = bundle.getString("bankHolder");
                    this.bankOpen = bundle.getString("bankOpen");
                    // Only the card number is shown on the row. The bank name, holder and branch
                    // are kept for submit.
                    bankCardText.setText(this.bankCard);
                }
            }
        }
    }
}
