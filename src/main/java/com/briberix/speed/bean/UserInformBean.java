/*
 * Plain data holder for a notice: integer notice and next fields plus title and content text, each
 * with a getter and a setter.
 */
package com.briberix.speed.bean;

public class UserInformBean {

	private int notice;
	private String title;
	private String content;
	private int next;

	public int getNotice() {
		return notice;
	}

	public void setNotice(int notice) {
		this.notice = notice;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getNext() {
		return next;
	}

	public void setNext(int next) {
		this.next = next;
	}
}
