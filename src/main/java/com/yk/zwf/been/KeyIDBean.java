/*
 * Holds a key's code id and expiry time. Gson fills it by field name from a stored JSON list.
 */
package com.yk.zwf.been;

/**
 * 业主拥有的钥匙：钥匙ID（即锁码ID）和到期时间
 */
public class KeyIDBean {
    private String codeId;
    private String keyExpireTime;

    public KeyIDBean(String codeId, String keyExpireTime) {
        this.codeId = codeId;
        this.keyExpireTime = keyExpireTime;
    }

    public String getCodeId() {
        return codeId;
    }
}
