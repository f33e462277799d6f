/*
 * Holds the signed-in account as plain get/set pairs, with no checks, defaults or derived values,
 * and can be written and read as a whole through Java serialization.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * The signed-in account: member id, mobile, password hash (MD5 hex, "" for a third-party
 * login), push alias, avatar URL and nickname. Kept by App.setUser / App.getUser.
 */
public class User implements Serializable {

    /**
     * The fixed version of the serialized form. Changing it makes objects serialized under the old
     * value fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String mobile;
    private String password;
    private String alias;
    private String avatar;
    private String nickName;

    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    @Override
    public String toString() {
        // Leaves out the password and the avatar, so logging a user never prints the password
        // hash.
        return "User{id=" + id + ", mobile=" + mobile + ", alias=" + alias + ", nickName="
                + nickName + "}";
    }
}
