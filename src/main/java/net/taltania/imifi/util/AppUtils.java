package net.taltania.imifi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.model.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

	private static long lastClickTime;

	/**
	 * 是否双击
	 * 
	 * @return
	 */
	public synchronized static boolean isFastClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 1000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public static boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		return true;
	}

	/**
	 * 存储用户信息
	 * 
	 * @param context
	 * @param uid
	 * @param loginType
	 * @param time
	 */
	public static void saveUserInfo(Context context, String uid,
			int loginType, long time) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("uid", uid);
		editor.putInt("loginType", loginType);
		editor.putLong("time", time);
		editor.commit();
	}

	/**
	 * 获取用户ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserIdInfo(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		return mySharedPreferences.getString("uid", "");
	}

	/**
	 * 登录方式
	 * 
	 * @param context
	 * @return
	 */
	public static int getUserLoginTypeInfo(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		return mySharedPreferences.getInt("loginType", 0);
	}

	/**
	 * 获取用户上次登录时间
	 * 
	 * @param context
	 * @return
	 */
	public static long getUserTimeInfo(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		return mySharedPreferences.getLong("time", -1);
	}

	/**
	 * 设置是否第一次加载应用程序
	 * 
	 * @param context
	 */
	public static void setFirstLoad(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("firstLoad", false);
		editor.commit();
	}

	/**
	 * 是否第一次加载应用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isFirstLoad(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		boolean isFirst = mySharedPreferences.getBoolean("firstLoad", true);
		return isFirst;

	}

	/**
	 * 存储用户登录账号和密码
	 * 
	 * @param context
	 * @param loginMode
	 * @param account
	 * @param pwd
	 */
	public static void setUserAccount(Context context, int loginMode,
			String account, String pwd) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (loginMode == 1) {
			editor.putString("phoneAccount", account);
			editor.putString("phonePwd", pwd);
		} else if (loginMode == 2) {
			editor.putString("mailAccount", account);
			editor.putString("mailPwd", pwd);
		}

		editor.commit();
	}

	/**
	 * 获取用户登录账号
	 * 
	 * @param context
	 * @param loginMode
	 * @return
	 */
	public static String getUserAccount(Context context, int loginMode) {
		String uname = null;
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		if (loginMode == 1) {
			uname = mySharedPreferences.getString("phoneAccount", "");
		} else if (loginMode == 2) {
			uname = mySharedPreferences.getString("mailAccount", "");
		}
		return uname;
	}

	/**
	 * 获取用户登录密码
	 * 
	 * @param context
	 * @param loginMode
	 * @return
	 */
	public static String getUserPwd(Context context, int loginMode) {
		String pwd = null;
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		if (loginMode == 1) {
			pwd = mySharedPreferences.getString("phonePwd", "");
		} else if (loginMode == 2) {
			pwd = mySharedPreferences.getString("mailPwd", "");
		}
		return pwd;
	}

	/**
	 * 用户登陆状态
	 * 
	 * @param context
	 * @param islogin
	 */
	public static void setLoginStatus(Context context, boolean islogin) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("islogin", islogin);
		editor.commit();

	}

	/**
	 * 获取用户登录状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getLoginStatus(Context context) {

		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		return mySharedPreferences.getBoolean("islogin", false);
	}

	/**
	 * 本地存储Cookie
	 * 
	 * @param context
	 * @param cookies
	 */
	public static void setLocalCookie(Context context, String cookies) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Cookie", cookies);
		editor.commit();
	}

	/**
	 * 注册只接收本应用广播的接收器：其他应用发出的同名广播不会送达
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.APP_BROADCAST", null);
		}
	}

	/*
	 * 获取Cookie
	 */
	public static String getLocalCookie(Context context) {
		String cookies = "";

		if (context != null) {
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			cookies = mySharedPreferences.getString("Cookie", "");
		}
		return cookies;

	}

	/**
	 * 存储登录的方式
	 * 
	 * @param context
	 * @param mode
	 */
	public static void setLoginMode(Context context, int mode) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("mode", mode);
		editor.commit();
	}

	/**
	 * 获取用户上次登录的方式
	 * 
	 * @param context
	 * @return
	 */
	public static int getLoginMode(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		int mode = mySharedPreferences.getInt("mode", 0);
		return mode;
	}

	/**
	 * 登录校验(重登)
	 **/
	public static void loginCheckInfo(final Context context) {
		String phoneAccount = AppUtils.getUserAccount(context, 1);
		String mailAccount = AppUtils.getUserAccount(context, 2);
		int mode = AppUtils.getLoginMode(context);
		if (mode == 1) {
			if (!TextUtils.isEmpty(phoneAccount)) {
				String phonePwd = AppUtils.getUserPwd(context, 1);// 明文
				String phonelogin = "https://www.portal.example/login?&name=" + Uri.encode(phoneAccount)
						+ "&passwd=" + MD5Util.Md5(phonePwd);
				VolleyUtil jsonRequest = new VolleyUtil(phonelogin,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								if (response != null && response.has("code")) {
									try {
										if (response.has("Cookie")) {
											AppUtils.setLocalCookie(context,
													response.getString("Cookie"));
										}
										if (response.getInt("code") == 200) {
											JSONObject userResponse = response
													.getJSONObject("response");
											if (userResponse != null) {
												UserData user = JsonUtil
														.createJsonBean(
																userResponse
																		.toString(),
																UserData.class);
												if (user != null) {
													ReadFile.putStr(
															"userdate",
															userResponse
																	.toString());
													AppUtils.setLoginStatus(
															context, true);

													MyApplication.getInstance().isLogin = true;
													MyApplication.ownsn = user
															.getSeq();
												}
											}
										} else {
											MyToastInfo
													.ShowToast(context,
															"用户名不存在或是密码错误");
										}
									} catch (JSONException e) {
										e.printStackTrace();
										MyToastInfo.ShowToast(context, "登录失败，请重试");
									}
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								MyToastInfo.ShowToast(context, "网络异常，请连接网络");
							}
						}, null, Request.Method.GET);
				String localCookieStr = AppUtils.getLocalCookie(context);
				if (!localCookieStr.equals("")) {
					jsonRequest.setSendCookie(localCookieStr);
				}
				jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));

				MyApplication.getInstance().getRequestQueue().add(jsonRequest);
			}
		} else if (mode == 2) {
			if (!TextUtils.isEmpty(mailAccount)) {
				String mailPwd = AppUtils.getUserPwd(context, 2);// 明文
				String mailLogin = "https://www.portal.example/emaillogin?&email=" + Uri.encode(mailAccount)
						+ "&passwd=" + MD5Util.Md5(mailPwd);
				VolleyUtil jsonRequest = new VolleyUtil(mailLogin,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								System.out.println("response=" + response);
								if (response != null && response.has("code")) {
									try {
										if (response.has("Cookie")) {
											AppUtils.setLocalCookie(context,
													response.getString("Cookie"));
										}

										if (response.getInt("code") == 200) {
											JSONObject userResponse = response
													.getJSONObject("response");
											if (userResponse != null) {
												UserData user = JsonUtil
														.createJsonBean(
																userResponse
																		.toString(),
																UserData.class);
												if (user != null) {
													ReadFile.putStr(
															"userdate",
															userResponse
																	.toString());
													AppUtils.setLoginStatus(
															context, true);
													MyApplication.getInstance().isLogin = true;
													MyApplication.ownsn = user
															.getSeq();
												}
											}
										} else {
											MyToastInfo
													.ShowToast(context,
															"用户名不存在或是密码错误");
										}
									} catch (JSONException e) {
										e.printStackTrace();
										MyToastInfo.ShowToast(context, "登录失败，请重试");
									}
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								MyToastInfo.ShowToast(context, "网络异常，请连接网络");
							}
						}, null, Request.Method.GET);

				MyApplication.getInstance().getRequestQueue().add(jsonRequest);
			}
		}
	}

	boolean islogin = false;
}
