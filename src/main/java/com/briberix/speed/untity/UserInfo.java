/*
 * Holds a username and password with getters and setters; errorCode and errorMsg have setters
 * only, so nothing outside the class can read them back.
 */
package com.briberix.speed.untity;

public class UserInfo {

	private int errorCode;
	private String errorMsg;
	private String username;
	private String password;

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
