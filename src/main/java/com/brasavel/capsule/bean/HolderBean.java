package com.brasavel.capsule.bean;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.http.BaseApi;

import java.io.Serializable;

/**
 * One watch (a "holder") of the user: id, name, device type, IMEI, SIM number, admin flag,
 * sex, avatar path on the file host and sale channel.
 */
public class HolderBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long holderId;
    private String holderName;
    private String devicetype;
    private String imei;
    private String sim;
    private boolean admin;
    /**
     * "1" boy, "0" girl, null when not set.
     */
    private String sex;
    private String avatar;
    private String saleChannel;

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public boolean isBoy() {
        return "1".equals(sex);
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSaleChannel() {
        return saleChannel;
    }

    public void setSaleChannel(String saleChannel) {
        this.saleChannel = saleChannel;
    }

    /**
     * The avatar as a URL: a path is put after the file host (App.REAL_FILE_HOST, or the server
     * when no host is known yet); a full URL is kept; no avatar gives "".
     */
    public String getFullAvatar() {
        if (avatar == null || avatar.length() == 0) {
            return "";
        }
        if (avatar.startsWith("http://") || avatar.startsWith("https://")) {
            return avatar;
        }
        String host = App.REAL_FILE_HOST;
        if (host == null || host.length() == 0) {
            host = BaseApi.getServerUrl();
        }
        if (!host.endsWith("/")) {
            host += "/";
        }
        return host + (avatar.startsWith("/") ? avatar.substring(1) : avatar);
    }

    /**
     * Draws the holder's head image into the view, the default avatar while loading or when
     * there is none.
     */
    public void showHeadOnImageView(Context context, ImageView imageView) {
        Glide.with(context).load(getFullAvatar())
                .placeholder(R.drawable.avatar_2_def)
                .error(R.drawable.avatar_2_def)
                .into(imageView);
    }
}
