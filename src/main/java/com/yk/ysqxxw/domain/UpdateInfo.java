/*
 * Bean for a version check result, filled through setters. The description can be set here but has
 * no getter.
 */
package com.yk.ysqxxw.domain;

/**
 * 版本更新信息
 */
public class UpdateInfo {
	private String version;
	private String url;
	private String description;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
