package net.taltania.imifi.util;

import android.os.Environment;

import java.io.File;

public class GlobalPar {
	public static final String IMIFI = "iMiFi";
	public static final String FILE_FOLDER = "imifiFiles";// 文件文件夹
	public static final String PICTURE_FOLDER = "imifiPics"; // 图片文件夹

	public static final String SDCARD_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	// 图片缓存的文件夹
	public static String getProjectPictureDectory() {
		return SDCARD_PATH + File.separator + IMIFI + File.separator
				+ PICTURE_FOLDER + File.separator;
	}

	public static String getFileCacheDectory() {
		return SDCARD_PATH + File.separator + IMIFI + File.separator
				+ FILE_FOLDER + File.separator;
	}

	public static String getFileCacheDectory2() {
		return SDCARD_PATH + File.separator + IMIFI + File.separator
				+ FILE_FOLDER + File.separator + "root_uImage.uImage";
	}
}
