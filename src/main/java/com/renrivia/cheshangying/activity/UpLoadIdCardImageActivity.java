/*
 * Lets the user pick or review the front and back photos of an ID card and returns the chosen
 * paths and names to the caller. Paths and names arrive as intent extras; when both paths are
 * non-empty the images are shown and wrapped as one-item lists for preview. Tapping an empty slot
 * opens the picker grid, and tapping a filled slot opens the preview-with-delete screen.
 * onActivityResult then updates or clears the slot that matches the returning request code. Saving
 * returns the four values under the same extra keys with result code 105.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.utils.GlideImageLoader;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;

import java.util.ArrayList;

/**
 * 身份证照片上传界面
 */
public class UpLoadIdCardImageActivity extends BaseActivity implements View.OnClickListener {
    //选择身份证照片操作需要的变量
    private int frontRequestCode = 101;         //正面照片操作
    /**
     * With frontRequestCode (101), this code tells onActivityResult which slot a returning picker
     * or preview result belongs to.
     */
    private int oppositeRequestCode = 102;     //反面照片操作
    private int pickRequestCode = 103;
    /**
     * An empty path means the slot has no image; openPicker and save both test the length against
     * zero.
     */
    private String frontImagePath = "";   //正面照片 path
    private String oppositeImagePath = "";    //反面照片 path
    private String frontImageName = "";   //正面照片 名称
    private String oppositeImageName = "";    //反面照片 名称

    private ImageView frontImageView;  //正面照片
    private ImageView oppositeImageView;   //反面照片
    private Button saveBtn;   //保存按钮

    /**
     * One-item lists handed to the preview screen; set to null when the preview deletes the image,
     * which also empties the path.
     */
    private ArrayList<ImageItem> frontItems;
    private ArrayList<ImageItem> oppositeItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard_image_upload);
        Bundle bundle = getIntent().getExtras();
        frontImagePath = bundle.getString("frontImagePath");
        frontImageName = bundle.getString("frontImageName");
        // These keys are spelled "oppoSite…", and save() repeats that spelling so the caller reads
        // the result with the same keys it sent.
        oppositeImagePath = bundle.getString("oppoSiteImagePath");
        oppositeImageName = bundle.getString("oppoSiteImageName");
        // The picker is configured before the views so that showSavedImages can use its image
        // loader.
        initImagePicker();
        initViews();
    }

    /**
     * 初始化图片选择器
     */
    private void initImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        // ImagePicker is a shared instance; clear() drops state left from earlier use before this
        // screen's settings apply.
        imagePicker.clear();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(false);        //不裁剪
        // With a limit of 1, a returned selection holds at most one item, which onActivityResult
        // reads at index 0.
        imagePicker.setSelectLimit(1);    //选中数量限制
    }

    private void initViews() {
        setupToolbar("身份证照片", true);
        frontImageView = (ImageView) findViewById(R.id.front_side_img);
        oppositeImageView = (ImageView) findViewById(R.id.opposite_side_img);
        saveBtn = (Button) findViewById(R.id.save_btn);
        showSavedImages();
        frontImageView.setOnClickListener(this);
        oppositeImageView.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
    }

    /**
     * 展示已保存的图片
     */
    private void showSavedImages() {
        // Saved images are shown only when both paths are present; if only one is present, neither
        // is displayed and both item lists stay null.
        if (frontImagePath.length() > 0 && oppositeImagePath.length() > 0) {
            frontItems = new ArrayList<>();
            oppositeItems = new ArrayList<>();
            ImageItem frontItem = new ImageItem();
            frontItem.path = frontImagePath;
            frontItem.addTime = System.currentTimeMillis();
            frontItems.add(frontItem);

            ImageItem oppositeItem = new ImageItem();
            oppositeItem.path = oppositeImagePath;
            oppositeItem.addTime = System.currentTimeMillis();
            oppositeItems.add(oppositeItem);
            ImagePicker.getInstance().getImageLoader().displayImage(this, frontImagePath, frontImageView, 0, 0);
            ImagePicker.getInstance().getImageLoader().displayImage(this, oppositeImagePath, oppositeImageView, 0, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.front_side_img:        //正面
                openPicker(frontRequestCode);
                break;
            case R.id.opposite_side_img:        //反面
                openPicker(oppositeRequestCode);
                break;
            case R.id.save_btn:
                save();
                break;
        }
    }

    /**
     * 保存各个图片的路径值和图片的名称
     */
    private void save() {
        // Front is checked first, so when both are missing only the front message shows.
        if (frontImagePath.length() == 0) {
            ToastUtils.show(this, "请选择身份证正面照片");
        } else if (oppositeImagePath.length() == 0) {
            ToastUtils.show(this, "请选择身份证反面照片");
        } else {
            Intent intent = new Intent();
            intent.putExtra("frontImagePath", frontImagePath);
            intent.putExtra("oppoSiteImagePath", oppositeImagePath);
            intent.putExtra("frontImageName", frontImageName);
            intent.putExtra("oppoSiteImageName", oppositeImageName);
            // The caller checks for result code 105; the extras carry the current values,
            // including any passed in at start and left unchanged.
            setResult(105, intent);
            finish();
        }
    }

    private void openPicker(int requestCode) {
        // The choice depends on the path, not the list: an empty path opens ImageGridActivity to
        // choose a photo, otherwise the current one is previewed with the option to delete.
        if (requestCode == frontRequestCode) {
            if (this.frontImagePath.length() == 0) {
                Intent intent = new Intent(this, ImageGridActivity.class);
                startActivityForResult(intent, requestCode);
            } else {
                previewImages(frontItems, requestCode);
            }
        } else if (requestCode == oppositeRequestCode) {
            if (oppositeImagePath.length() == 0) {
                Intent intent = new Intent(this, ImageGridActivity.class);
                startActivityForResult(intent, requestCode);
            } else {
                previewImages(oppositeItems, requestCode);
            }
        }
    }

    private void previewImages(ArrayList<ImageItem> list, int requestCode) {
        Intent intent = new Intent(this, ImagePreviewDelActivity.class);
        intent.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, list);
        // The same request code is reused so that the result is routed back to the right slot.
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CODE_ITEMS comes from the picker after a selection; its first item replaces the
        // slot's list, path and name and is displayed at once.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null) {
                if (requestCode == frontRequestCode) {
                    frontItems = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                    frontImagePath = frontItems.get(0).path;
                    frontImageName = frontItems.get(0).name;
                    ImagePicker.getInstance().getImageLoader().displayImage(this, frontImagePath, frontImageView, 0, 0);
                } else if (requestCode == oppositeRequestCode) {
                    oppositeItems = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                    oppositeImagePath = oppositeItems.get(0).path;
                    oppositeImageName = oppositeItems.get(0).name;
                    ImagePicker.getInstance().getImageLoader().displayImage(this, oppositeImagePath, oppositeImageView, 0, 0);
                }
            } else {
                Toast.makeText(this, "选择图片出现错误", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == ImagePicker.RESULT_CODE_BACK) {
            // RESULT_CODE_BACK comes from the preview with the remaining items; an empty list
            // means the photo was deleted, so the slot resets to the add placeholder and the next
            // tap opens the picker again.
            ArrayList<ImageItem> items = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS);
            if (items.size() < 1) {
                if (requestCode == frontRequestCode) {
                    frontItems = null;
                    frontImagePath = "";
                    frontImageName = "";
                    frontImageView.setImageResource(R.drawable.image_add);
                } else if (requestCode == oppositeRequestCode) {
                    oppositeItems = null;
                    oppositeImagePath = "";
                    oppositeImageName = "";
                    oppositeImageView.setImageResource(R.drawable.image_add);
                }
            }
        }

    }
}
