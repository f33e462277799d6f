/*
 * Lets the signed-in user change nickname and avatar. A new avatar goes through a chain of screens
 * whose answers each arrive in onActivityResult: a chooser, then the camera or the gallery, then
 * the cropper, then an upload whose reply in onApiResult sends the profile update. A nickname save
 * sends the profile update at once. The two pending fields record what the outstanding update
 * carries, so its success applies just that change to the user object before it is stored back
 * through App.setUser.
 */
package com.brasavel.capsule.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.CropperImageActivity;
import com.brasavel.capsule.ui.HeadImageChoiceActivity;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.imageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The signed-in user's avatar and nickname. A new avatar is taken or picked, cropped, uploaded
 * and then set on the server; both changes are kept in App's stored user, which system settings
 * shows on resume.
 */
public class UserInfoActivity extends BaseActivity {

    /**
     * Request codes that tell onActivityResult which screen is answering; each step's result
     * starts the next step.
     */
    private static final int REQUEST_CHOICE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_PICK = 3;
    private static final int REQUEST_CROP = 4;

    @ViewInject(R.id.iv_user_avatar)
    private CircleImageView ivAvatar;
    @ViewInject(R.id.et_user_nickname)
    private EditText etNickname;

    private User user;
    /**
     * One cache file shared by the camera and gallery paths, so the cropper is given the same path
     * either way; each new photo overwrites the last.
     */
    private File photoFile;
    // What the pending UPDATE_USERINFO changes; null means unchanged.
    private String pendingNickName;
    private String pendingAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_info, R.string.settings_account, true);
        ViewUtils.inject(this);
        user = App.getUser(this);
        photoFile = new File(getCacheDir(), "avatar_photo.jpg");
        etNickname.setText(user.getNickName());
        GlideUtil.showImage(this, user.getAvatar(), ivAvatar, R.drawable.avatar_2_def);
    }

    @OnClick({ R.id.iv_user_avatar, R.id.btn_save_nickname })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_user_avatar:
            startActivityForResult(new Intent(this, HeadImageChoiceActivity.class), REQUEST_CHOICE);
            break;
        case R.id.btn_save_nickname:
            // trim() drops surrounding spaces, so " Tom " is sent and later stored as "Tom";
            // pendingAvatar is cleared so the reply does not also set an avatar.
            pendingNickName = etNickname.getText().toString().trim();
            pendingAvatar = null;
            SWHttpApi.updateUserInfo(this, user.getId(), pendingNickName, null);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chooser answers 2 for the camera and 3 for the gallery; any other answer ends the
        // flow.
        if (requestCode == REQUEST_CHOICE && resultCode == 2) {
            // The camera writes into photoFile through a FileProvider Uri whose authority is the
            // package name plus ".fileprovider"; the write grant lets the camera app fill that
            // file.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else if (requestCode == REQUEST_CHOICE && resultCode == 3) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQUEST_PICK);
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            crop(photoFile.getAbsolutePath());
        } else if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
            // The gallery gives a content Uri; the cropper reads a file path, so copy it first.
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(photoFile);
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                out.close();
                crop(photoFile.getAbsolutePath());
            } catch (Exception e) {
                // A failure while opening, reading or writing ends the avatar flow here with a
                // toast, and the cropper is not started.
                ToastUtil.show(this, R.string.unknown_network_error);
            }
        } else if (requestCode == REQUEST_CROP
                && resultCode == CropperImageActivity.RESULT_CODE_IMG_URI) {
            // The cropper returns the cropped file's path under the same IMAGE_PATH key; the
            // upload's reply comes back to onApiResult as UPLOAD_FILE.
            FileApi.uploadFile(this, data.getStringExtra(CropperImageActivity.IMAGE_PATH), null);
        }
    }

    private void crop(String path) {
        Intent intent = new Intent(this, CropperImageActivity.class);
        intent.putExtra(CropperImageActivity.IMAGE_PATH, path);
        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result,
            Object tag) {
        // A failed call of either kind only shows a toast; the user object and the stored user
        // stay as they were.
        if (!success) {
            ToastUtil.show(this, R.string.unknown_network_error);
            return;
        }
        switch (apiEnum) {
        case UPLOAD_FILE:
            pendingNickName = null;
            // The address the server gives for the uploaded file becomes the new avatar, sent
            // alone with a null nickname.
            pendingAvatar = (String) result.getObject();
            SWHttpApi.updateUserInfo(this, user.getId(), null, pendingAvatar);
            break;
        case UPDATE_USERINFO:
            // Only the field this request carried is applied, so a nickname save leaves the avatar
            // unchanged, and an avatar save leaves the nickname.
            if (pendingNickName != null) {
                user.setNickName(pendingNickName);
            }
            if (pendingAvatar != null) {
                user.setAvatar(pendingAvatar);
                GlideUtil.showImage(this, pendingAvatar, ivAvatar, R.drawable.avatar_2_def);
            }
            // Stored back so that other screens reading the user from App see the change.
            App.setUser(this, user);
            ToastUtil.show(this, R.string.settings_save_success);
            break;
        }
    }
}
