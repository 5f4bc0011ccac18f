/*
 * A small persistence layer over private SharedPreferences files named key, keyID, user, daoza and
 * ykdl, each opened from the application context on every call. JSON lists are stored as strings
 * and read back with Gson, so the stored JSON must use the bean field names. Writes use commit,
 * which blocks until the data is written.
 */
package com.yk.zwf.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yk.ysqxxw.AppContext;
import com.yk.zwf.been.KeyIDBean;
import com.yk.zwf.been.UserLockView;

import java.util.ArrayList;
import java.util.List;

/**
 * 钥匙、锁和道闸数据的本地保存
 */
public class UserUtils {

    private static SharedPreferences sp(String name) {
        return AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 按钥匙ID保存到期时间
     */
    public static void saveKey(String keyId, String expireTime) {
        // Each key id is its own preference entry, so saving the same id again overwrites its
        // earlier expiry.
        sp("key").edit().putString(keyId, expireTime).commit();
    }

    public static String getKeyExpireTime(String keyId) {
        return sp("key").getString(keyId, "");
    }

    public static void saveKeyIDBean(String json) {
        sp("keyID").edit().putString("keyIDBean", json).commit();
    }

    /**
     * 没保存过时为null
     */
    public static List<KeyIDBean> getKeyIDBean() {
        // Gson maps each element to KeyIDBean by field name, such as codeId and keyExpireTime.
        return new Gson().fromJson(sp("keyID").getString("keyIDBean", null),
                new TypeToken<List<KeyIDBean>>() {
                }.getType());
    }

    /**
     * 锁列表，和LockHelper.saveUserInfo存在同一处
     */
    public static void saveUserInfo(String json) {
        sp("user").edit().putString("userInfo", json).commit();
    }

    public static List<UserLockView> getUserInfoResponse() {
        List<UserLockView> list = new Gson().fromJson(sp("user").getString("userInfo", null),
                new TypeToken<List<UserLockView>>() {
                }.getType());
        // Unlike getKeyIDBean, a missing entry becomes an empty list, so the scan loop in
        // UartService can iterate without a null check.
        return list == null ? new ArrayList<UserLockView>() : list;
    }

    public static void deleteDeviceInfo() {
        // After this, getUserInfoResponse returns an empty list, so no scanned lock matches.
        sp("user").edit().remove("userInfo").commit();
    }

    /**
     * 道闸消息的总长度
     */
    public static void saveTotalLen(int len) {
        sp("daoza").edit().putInt("totalLen", len).commit();
    }

    public static int getTotalLen() {
        // Returns 0 when no length has been saved.
        return sp("daoza").getInt("totalLen", 0);
    }

    /**
     * 登录业主的ID（MainActivity保存在ykdl中）
     */
    public static String getID() {
        // Returns an empty string when no ID has been stored.
        return sp("ykdl").getString("Id", "");
    }
}
