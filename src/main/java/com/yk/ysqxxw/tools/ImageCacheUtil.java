/*
 * Sets up the shared image loader with the library's default configuration. Call it once before
 * any image is loaded through it.
 */
package com.yk.ysqxxw.tools;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载（universal-image-loader）初始化
 */
public class ImageCacheUtil {

	public static void init(Context context) {
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
	}
}
