/*
 * The folder path and the APK file path built inside it.
 */
package com.yk.ysqxxw.tools;

public class Config {
	public final static String savePath="/ykwy/";//SD卡根目录上新建一个文件夹
	public final static String saveFileName=savePath+"ykwy.apk";//sd卡上保存apk地址
}
