/*
 * Static helpers that move data between the network, files and bitmaps. getFileInfo downloads a
 * URL into a local file and also returns its bytes as a string. The bitmap helpers decode and save
 * images; two of them name cached files by the hash code of the trimmed URL under
 * GlobalPar.getProjectPictureDectory(). getFile, putStr and deleteFile read, write and remove text
 * under GlobalPar.getFileCacheDectory(). saveBitmapToSdCard and getBitmapFromSdCard must build the
 * same name from the same URL, so they work as a pair.
 */
package net.taltania.imifi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReadFile {

    /**
     * Returns "" when fileUrl is null or empty, and also when any step of the download throws,
     * because the outer catch swallows every exception.
     */
    public static String getFileInfo(String fileUrl, String fileName) {
        String fileInfo = "";
        if (!TextUtils.isEmpty(fileUrl)) {
            try {
                URL url;
                url = new URL(fileUrl);
                // 打开连接
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // 输入流
                DataInputStream dis = null;
                // 输出的文件流
                DataOutputStream dos = null;
                try {
                    dis = new DataInputStream(con.getInputStream());
                    dos = new DataOutputStream(new FileOutputStream(fileName));
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // 8K的数据缓冲
                    byte[] bs = new byte[8192];
                    // 开始读取
                    int bytes = 0;
                    // Each chunk is written to the file and also kept in memory, so the same bytes
                    // can be returned as text. read returns -1 at end of stream, which ends the
                    // loop.
                    while ((bytes = dis.read(bs)) > 0) {
                        dos.write(bs, 0, bytes);
                        content.write(bs, 0, bytes);
                    }

                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    fileInfo = new String(content.toByteArray());
                } finally {
                    // 完毕，关闭所有链接
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                    } finally {
                        if (dis != null) {
                            dis.close();
                        }
                        con.disconnect();
                    }
                }
                return fileInfo;
            } catch (Exception e) {
                fileInfo = "";
            }
        }
        return fileInfo;
    }

    /**
     * Returns null when the path does not exist or cannot be decoded, as BitmapFactory.decodeFile
     * does.
     */
    public static Bitmap getSDCardBitmap(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves memory
        // but drops alpha.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // On older Android versions these two flags let the system free the pixel memory and
        // decode again from the kept input.
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // 获取资源图片
        return BitmapFactory.decodeFile(path, opts);
    }
    
    public static void savePhotoToSDCard(String filePath, Bitmap photoBitmap) {
		// Does nothing unless external storage is mounted; "mounted" is the value of
		// Environment.MEDIA_MOUNTED.
		if (Environment.getExternalStorageState().equals("mounted")) {
			
			File photoFile = new File(filePath); 
			FileOutputStream fileOutputStream = null; 
			try {
				if (!photoFile.exists()) {
					// Parent folders are created first, because createNewFile throws IOException
					// when the folder is missing.
					photoFile.getParentFile().mkdirs();
					photoFile.createNewFile();
				}
				fileOutputStream = new FileOutputStream(photoFile); 
				// With a null bitmap the file is still created and opened, so it is left empty.
				if (photoBitmap != null) {
					// The format follows the extension: "b.PNG" is saved as PNG, while "b.jpg" or
					// a path with no dot falls through to JPEG. PNG ignores the quality value of
					// 100.
					if (filePath.substring(filePath.lastIndexOf(".") + 1)
							.equalsIgnoreCase("png")) { 
						if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
								fileOutputStream)) {
							fileOutputStream.flush();
						}
					} else { 
						if (photoBitmap.compress(Bitmap.CompressFormat.JPEG,
								100, fileOutputStream)) {
							fileOutputStream.flush();
						}
					}
				}
			} catch (FileNotFoundException e) {
				// On failure the file is deleted, so no partly written image is left behind.
				photoFile.delete(); 
				e.printStackTrace();
			} catch (IOException e) {
				photoFile.delete(); 
				e.printStackTrace();
			} finally {
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close(); 
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Unlike getSDCardBitmap, this decodes with default options. A missing file throws
     * FileNotFoundException to the caller, and undecodable data makes decodeStream return null.
     */
    public static Bitmap getBitMapFromSDCard2(String urlPath)
            throws Exception {
        File file = new File(urlPath);
        FileInputStream fis = new FileInputStream(file);
        try {
            Bitmap pic = BitmapFactory.decodeStream(fis);
            return pic;
        } finally {
            fis.close();
        }
    }
    
    
    /**
	 * 把图片保存到SD卡的缓存目录下
	 * @param url
	 */
	public static void saveBitmapToSdCard(String url, Bitmap bitmap) {
		if (url != null) {
			final String sdPath = GlobalPar.getProjectPictureDectory();
			final File sd = new File(sdPath);

			if (!sd.exists()) {
				sd.mkdirs();
			}

			final String fileUrl = url.trim();
			// The suffix keeps its dot. A URL ending in "/a.png" whose trimmed text hashes to -42
			// is stored as "-42.png". A URL without any dot makes lastIndexOf return -1, and
			// substring then throws StringIndexOutOfBoundsException.
			String suff = fileUrl.substring(fileUrl.lastIndexOf("."));
			String fileName = fileUrl.hashCode() + suff;

			// The folder path and file name are joined without a separator, so the path from
			// GlobalPar must end with a slash.
			File bitmapFile = new File(sdPath + fileName);
			if (!bitmapFile.exists()) {
				try {
					bitmapFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				FileOutputStream outputStream = new FileOutputStream(bitmapFile);
				// The inner finally closes the stream even if compress throws.
				try {
				// substring(1) drops the dot, so ".PNG" and ".png" select PNG and anything else
				// selects JPEG.
				if (suff.substring(1).equalsIgnoreCase("png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				}
				} finally {
					outputStream.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 根据URL到SD卡的缓存目录下获取图片
	 * @param url
	 * @return
	 */
	public static Bitmap getBitmapFromSdCard(String url) {
		String sdPath = GlobalPar.getProjectPictureDectory();
		if (url != null) {

			final String fileUrl = url.trim();
			// This must build the name exactly as saveBitmapToSdCard does, or saved images are
			// never found.
			String suff = fileUrl.substring(fileUrl.lastIndexOf("."));
			String fileName = fileUrl.hashCode() + suff;

			File sd = new File(sdPath);

			// listFiles returns null when the folder does not exist or cannot be read.
			File[] files = sd.listFiles();

			if (files == null) {
				return null;
			}

			// Linear search through the folder; i equals files.length only when no name matched.
			int i = 0;
			for (; i < files.length; i++) {
				if (fileName.equals(files[i].getName())) {
					break;
				}
			}

			if (i < files.length) {
				return BitmapFactory.decodeFile(sdPath + fileName);
			}
		}
		return null;
	}
    
    

    /*
     * 得到文件的信息
     */
    public static String getFile(String filePath) {
        // Stays null when the file is missing or reading fails, so callers get null rather than an
        // exception.
        String jsonStr = null;
        // 得到文件路径
        String path = GlobalPar.getFileCacheDectory() + filePath;
        try {
            FileInputStream fin = new FileInputStream(path);
            try {

            // 获得输入流字节数
            int length = fin.available();

            // For a FileInputStream, available() gives the bytes left in the file, so the first
            // read usually gets everything, and the loop copies any further chunks. For an empty
            // file the buffer has length 0, read returns 0, and the result is "".
            byte[] buffer = new byte[length];

            ByteArrayOutputStream byteStr = new ByteArrayOutputStream();

            int count;
            while ((count = fin.read(buffer)) > 0) {
                // 每次读取length个字节
                byteStr.write(buffer, 0, count);
            }

            // Closing a ByteArrayOutputStream has no effect, and toByteArray still works
            // afterwards.
            byteStr.close();

            // 获得json字符串
            jsonStr = new String(byteStr.toByteArray());
            } finally {
                fin.close();
            }

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return jsonStr;
    }

    /*
     * 把json串存到缓存中
     */
    public static void putStr(String filePath,String jsonStr) {
        // 得到文件路径
        String path = GlobalPar.getFileCacheDectory() + filePath;
        // Uses the same cache folder as getFile and deleteFile, so filePath is a name relative to
        // that folder.
        File file = new File(path);

        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            // FileOutputStream truncates an existing file, so each call replaces the earlier
            // content.
            FileOutputStream fos = new FileOutputStream(file);
            try {
            // getBytes uses the default charset, the same one new String uses in getFile. A null
            // jsonStr throws NullPointerException out of this method.
            fos.write(jsonStr.getBytes());
            fos.flush();
            } finally {
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteFile(String filePath) {
        // 得到文件路径
        String path = GlobalPar.getFileCacheDectory() + filePath;
        File file = new File(path);

        // A missing file is skipped, and the result of delete is not checked.
        if (file.exists()) {
            file.delete();
        }
    }
}
