/*
 * Bean for one owner record, filled by fastjson through its setters. The setter names decide which
 * JSON keys bind, so renaming one leaves that field null with no error.
 */
package com.yk.ysqxxw.domain;

/**
 * 户主信息（GetOwnerByPhone 返回的 List 中的一项，由 fastjson 填充）
 */
public class UserInfo {
	private String ID;
	private String Name;
	private String CommunityID;
	private String CommunityName;
	private String AllRoomNo;
	/**
	 * Kept exactly as received; this class does no hashing or checking of it.
	 */
	private String AppPass;
	private String User_img;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getCommunityID() {
		return CommunityID;
	}

	public void setCommunityID(String communityID) {
		CommunityID = communityID;
	}

	public String getCommunityName() {
		return CommunityName;
	}

	public void setCommunityName(String communityName) {
		CommunityName = communityName;
	}

	public String getAllRoomNo() {
		return AllRoomNo;
	}

	public void setAllRoomNo(String allRoomNo) {
		AllRoomNo = allRoomNo;
	}

	public String getAppPass() {
		return AppPass;
	}

	public void setAppPass(String appPass) {
		AppPass = appPass;
	}

	public String getUser_img() {
		return User_img;
	}

	public void setUser_img(String user_img) {
		User_img = user_img;
	}
}
