/*
 * Plain bean holding a banner's image url and link, both empty strings until their setters run.
 */
package com.gartetia.taxi.core.entity;

/**
 * One banner of the slide show: image url and the page it links to.
 */
public class ADInfo {

	private String url = "";
	private String link = "";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
