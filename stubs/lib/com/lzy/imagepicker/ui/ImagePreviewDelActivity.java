// Stand-in for imagepicker's ImagePreviewDelActivity: preview with delete; returns the remaining images.
package com.lzy.imagepicker.ui;

import android.content.Intent;

import com.lzy.imagepicker.ImagePicker;

/**
 * However the screen is left, the result is RESULT_CODE_BACK with the remaining ArrayList of
 * ImageItem under EXTRA_IMAGE_ITEMS.
 */
public class ImagePreviewDelActivity extends ImagePreviewActivity {

    @Override
    protected boolean canDelete() {
        return true;
    }

    @Override
    protected void imagesChanged() {
        super.imagesChanged();
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, images);
        setResult(ImagePicker.RESULT_CODE_BACK, data);
    }
}
