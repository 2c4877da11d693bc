/*
 * Holds two price strings, one for a season and one for a year.
 */
package com.briberix.speed.bean;

public class PayPrice {

	private String season;
	private String year;

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
