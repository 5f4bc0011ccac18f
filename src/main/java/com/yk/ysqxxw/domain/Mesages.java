/*
 * Immutable value holder for one message-center entry, built in a single call from 26 strings and
 * read back through getters. Which fields matter depends on msgtype: body through body5 and
 * txtcount for template messages, img for image messages, and the title, image and link groups
 * plus imgcount for image-text messages. A caller should switch on msgtype before picking the
 * getters to use.
 */
package com.yk.ysqxxw.domain;

/**
 * 消息中心的一条消息（文本、图片、图文、模板）
 */
public class Mesages {
	private String time;
	private String msgtype;
	private String name;
	private String body, body1, body2, body3, body4, body5;
	/**
	 * Kept as a String, so callers must parse it before using it as a number.
	 */
	private String txtcount; // 模板消息的行数
	private String img, title, url; // 图文第一篇（图片消息只用 img）
	private String txt1, img1, uri1; // 图文第二篇
	private String txt2, img2, uri2; // 图文第三篇
	private String txt3, img3, uri3, txt4, img4, uri4; // 图文第四、五篇（未显示）
	/**
	 * Also a String, so parse it before comparing it with the number of groups to show.
	 */
	private String imgcount; // 图文篇数

	/**
	 * The argument order must match the field order exactly. Every parameter is a String, so a
	 * swapped pair still compiles and silently fills the wrong field.
	 */
	public Mesages(String time, String msgtype, String name, String body,
			String body1, String body2, String body3, String body4,
			String body5, String txtcount, String img, String title,
			String url, String txt1, String img1, String uri1, String txt2,
			String img2, String uri2, String txt3, String img3, String uri3,
			String txt4, String img4, String uri4, String imgcount) {
		this.time = time;
		this.msgtype = msgtype;
		this.name = name;
		this.body = body;
		this.body1 = body1;
		this.body2 = body2;
		this.body3 = body3;
		this.body4 = body4;
		this.body5 = body5;
		this.txtcount = txtcount;
		this.img = img;
		this.title = title;
		this.url = url;
		this.txt1 = txt1;
		this.img1 = img1;
		this.uri1 = uri1;
		this.txt2 = txt2;
		this.img2 = img2;
		this.uri2 = uri2;
		this.txt3 = txt3;
		this.img3 = img3;
		this.uri3 = uri3;
		this.txt4 = txt4;
		this.img4 = img4;
		this.uri4 = uri4;
		this.imgcount = imgcount;
	}

	public String getTime() {
		return time;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}

	public String getBody1() {
		return body1;
	}

	public String getBody2() {
		return body2;
	}

	public String getBody3() {
		return body3;
	}

	public String getBody4() {
		return body4;
	}

	public String getBody5() {
		return body5;
	}

	public String getTxtcount() {
		return txtcount;
	}

	public String getImg() {
		return img;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getTxt1() {
		return txt1;
	}

	public String getImg1() {
		return img1;
	}

	public String getUri1() {
		return uri1;
	}

	public String getTxt2() {
		return txt2;
	}

	public String getImg2() {
		return img2;
	}

	public String getUri2() {
		return uri2;
	}

	public String getImgcount() {
		return imgcount;
	}
}
