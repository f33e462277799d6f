/*
 * Lets the user crop an image to a fixed-aspect region and returns the path of the saved JPEG.
 * onCreate decodes the file named by the IMAGE_PATH extra into the crop view, bounded by screen
 * size. Pressing the crop button writes the cropped bitmap under the app's SD-card directory and
 * shrinks it. It then sets result RESULT_CODE_IMG_URI with the new path under IMAGE_PATH and
 * finishes.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;

import java.io.File;

public class CropperImageActivity extends BaseActivity {

    public static final String IMAGE_PATH = "imagePath";
    public static final int RESULT_CODE_IMG_URI = 10000;

    private static final int ON_TOUCH = 1;
    private int screenWidth;
    private int screenHeight;
    @ViewInject(R.id.civ_image)
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cropper, R.string.cropper_photo_tiltle, true);
        ViewUtils.inject(this);
        screenWidth = ScreenUtils.getScreenWidth(this);
        screenHeight = ScreenUtils.getScreenHeight(this);
        Bitmap bitmap = null;
        String imagePath = getIntent().getStringExtra(IMAGE_PATH);
        // An invalid path or a failed decode leaves the crop view empty; the guideline and aspect
        // settings are still applied.
        if(StringUtil.isValid(imagePath)){
            // Screen width and height are passed as decode bounds, so a large photo is not loaded
            // at full size.
            bitmap = ImageUtils.decodeFile(imagePath, screenWidth, screenHeight);
        }

        if (null != bitmap) {
            cropImageView.setImageBitmap(bitmap);
        }
        cropImageView.setGuidelines(ON_TOUCH);
        cropImageView.setFixedAspectRatio(true);
    }

    @OnClick(R.id.btn_crop)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_crop:
                // Named by the current milliseconds, so each crop gets a new file.
                String picPath = App.getSdCardPath(CropperImageActivity.this)
                        + File.separator + System.currentTimeMillis() + ".jpg";

                //压缩到最合适的大小
                Bitmap croppedImage = cropImageView.getCroppedImage();
                // With no cropped bitmap the activity finishes without setting a result, so the
                // caller gets its default result and no path.
                if (null != croppedImage) {
                    int bmpw = croppedImage.getWidth();
                    // Saved first at quality 90; the compression below reads and overwrites this
                    // same file.
                    ImageUtils.writeToFile(picPath, croppedImage, 90);
                    if (bmpw > 100) {
                        // The width capped at 400 is passed as both size arguments at quality 80.
                        // A 1000-pixel-wide crop uses 400, a 250-wide one uses 250, and crops 100
                        // wide or less skip this step.
                        ImageUtils.compressImage(picPath, picPath, (bmpw > 400 ? 400 : bmpw), (bmpw > 400 ? 400 : bmpw), 80);
                    }

                    Intent data = new Intent();
                    data.putExtra(IMAGE_PATH, picPath);
                    setResult(RESULT_CODE_IMG_URI, data);
                }
                finish();
                break;

        }
    }
}
