/*
 * Data holder for a VPN answer: status and message can only be set, while the server IP and
 * certificate URL have both getters and setters.
 */
package com.briberix.speed.user;

public class userVpn {

	private int status;
	private String message;
	private String serverIp;
	private String serverCertUrl;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getServerCertUrl() {
		return serverCertUrl;
	}

	public void setServerCertUrl(String serverCertUrl) {
		this.serverCertUrl = serverCertUrl;
	}
}
