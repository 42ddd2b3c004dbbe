package net.taltania.imifi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.taltania.imifi.MyApplication;

public class BitmapUtil {

	/**
	 * 通过volley获取图片
	 * 
	 * @param url
	 * @param iv
	 * @param widht
	 * @param height
	 */
	public static void loadImageByVolley(String url, final ImageView iv,
			final int widht, final int height) {
		String extensionStr = url.substring(url.lastIndexOf("."));
		int hashCode = url.hashCode();
		String urlname = hashCode + extensionStr;
		if (urlname != null) {
			final String path = GlobalPar.getProjectPictureDectory() + urlname;
			File picFile = new File(path);
			if (!picFile.exists()) {
				ImageRequest imgRequest = new ImageRequest(url,
						new Response.Listener<Bitmap>() {

							@Override
							public void onResponse(Bitmap arg0) {

								if (arg0 != null) {
									ReadFile.savePhotoToSDCard(path, arg0);
									iv.setImageBitmap(arg0);
								}

							}
						}, widht, height, Bitmap.Config.RGB_565,
						new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError arg0) {
								if (arg0 instanceof TimeoutError) {

								}
							}

						});

				MyApplication.getInstance().getRequestQueue().add(imgRequest);
			} else {
				try {
					FileInputStream fis = new FileInputStream(picFile);
					try {
						Bitmap bm = BitmapFactory.decodeStream(fis);
						if (bm != null) {
							iv.setImageBitmap(bm);

						}
					} finally {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
				} catch (FileNotFoundException e) {
					Log.i("info", e.getMessage());
				}

			}
		}
	}
}
