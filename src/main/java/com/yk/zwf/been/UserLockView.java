/*
 * Immutable record of one lock the owner can open, stored as a Gson list. UartService matches
 * scanned device names against number. Only number and codeKey have getters.
 */
package com.yk.zwf.been;

/**
 * 业主可开的锁：锁码ID、开锁密钥（16字节的十六进制）、锁编号（即锁的蓝牙名）、位置、钥匙到期时间
 */
public class UserLockView {
    private int id;
    private String codeKey;
    private String number;
    private String address;
    private String expireTime;

    public UserLockView(int id, String codeKey, String number, String address, String expireTime) {
        this.id = id;
        this.codeKey = codeKey;
        this.number = number;
        this.address = address;
        this.expireTime = expireTime;
    }

    public String getNumber() {
        return number;
    }

    public String getCodeKey() {
        return codeKey;
    }
}
