/*
 * Plain data holder for one account record, mostly strings, with the timestamps also kept as text,
 * so callers parse them before any arithmetic. Each field has a getter and a setter except
 * message, which can only be set.
 */
package com.briberix.speed.user;

public class UserInfos {

	private int status;
	private String userName;
	private String userType;
	private String expireDate;
	private String validTime;
	private String userPwd;
	private String expire_timestamp;
	private String now_timestamp;
	private String fingerprint;
	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getValidTime() {
		return validTime;
	}

	public void setValidTime(String validTime) {
		this.validTime = validTime;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	/**
	 * The getter is named getEexpire_timestamp while the setter is setExpire_timestamp; code that
	 * reads this field must use this exact name.
	 */
	public String getEexpire_timestamp() {
		return expire_timestamp;
	}

	public void setExpire_timestamp(String expire_timestamp) {
		this.expire_timestamp = expire_timestamp;
	}

	public String getNow_timestamp() {
		return now_timestamp;
	}

	public void setNow_timestamp(String now_timestamp) {
		this.now_timestamp = now_timestamp;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
