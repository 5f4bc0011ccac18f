/*
 * Holds the signed-in owner's data in one instance, created eagerly behind a private constructor,
 * so every caller shares the same fields. The values live only in memory and are lost when the
 * process ends.
 */
package com.yk.ysqxxw.domain;

import android.graphics.Bitmap;

/**
 * 当前登录业主的信息，全应用共用一个实例
 */
public class UserNameInfo {
	private static UserNameInfo instance = new UserNameInfo();

	private Bitmap bitmap;
	private String ID;
	private String name;
	/**
	 * An int starting at 0, so the first tab counts as selected until a caller sets another.
	 */
	private int i; // 当前选中的标签页
	private String phoneNum;
	private String pwd;

	private UserNameInfo() {
	}

	public static UserNameInfo getInstance() {
		return instance;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getI() {
		return i;
	}

	public void setI(int i) {
		this.i = i;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	/**
	 * pwd has a setter but no getter, so it can be stored but not read back through this class.
	 */
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
