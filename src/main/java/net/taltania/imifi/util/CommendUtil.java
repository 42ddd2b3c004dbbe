package net.taltania.imifi.util;

public class CommendUtil {
	// 接口资源信息
	public final static String FLUX_HEADER_COMMEND = "4141414101010008";// 套餐流量信息头
	public final static String FLUX_INFO_COMMEND = "4141414101000000";// 套餐流量信息
	public final static String ONLINE_HEADER_COMMEND = "41414141060100A0";// 在线用户信息头
	public final static String ONLINE_INFO_COMMEND = "4141414106000000";// 在线用户信息
	public final static String WIFI_INFO_COMMEND = "414141410B000000";// 获取WIFI信息
	public final static String DEVICE_VERSION_COMMEND = "414141410C000000";// 获取设备版本信息
	public final static String BEGIN_UPDATA_DEVICE_COMMEND = "414141410E00";// 开始升级命令
	public final static String END_UPDATA_DEVICE_COMMEND = "414141410F000000";// 结束升级命令
																				// 成功标志

	public final static String START_UPDATA_DEVICE_COMMEND = "414141410D000000";// 开始升级命令
																				// 成功标志
	public final static String RESTART_DEVICE_SERVICE_COMMEND = "4141414115000000";// 重启设备服务
																					// 命令
	public final static String FORBIDDEN_INFO_COMMEND = "4141414119000000";// 获取禁用站点列表
	public final static String SET_FORBIDDEN = "414141411A00";// 设置禁用站点

	public final static String CLOSE_DEVICE_COMMEND = "4141414109000000";// 关闭设备
																			// 命令
	public final static String CLOSE_DEVICE_SUCCESS_COMMEND = "4141414109010000";// 关闭设备
																					// 成功标志
	public final static String CHECK_CONNECTION_DEVICE = "4141414103000000";// 检查网络连接状态命令
	public final static String CHECK_CONNECTION_DEVICE_SUCCESS_1 = "414141410301000102";// 检查网络连接状态成功标志
	public final static String CHECK_CONNECTION_DEVICE_SUCCESS_2 = "414141410301000101";// 检查网络连接状态成功标志
	public final static String CHECK_CONNECTION_DEVICE_SUCCESS_3 = "414141410301000100";// 检查网络连接状态成功标志
	public final static String CHECK_CONNECTION_DEVICE_SUCCESS_4 = "414141410301000103";// 检查网络连接状态成功标志

	public final static String SEARCH_DEVICE_SPEED_CONFG = "414141410A000000";// 查询设备上下行速率命令

	public static final String AT_DEVICE_INFO_COMMEND = "AT+CIMI";// 获取SIM卡信息

	public static final String AT_DEVICE_SIGN_COMMEND = "AT+COPS?\r\n";// 网络远程信号
	public static final String AT_DEVICE_SIGNAL_COMMEND = "AT+CSQ";// 获取4g信号强度
																	// 信号强度
																	// 0-31越大越好
	public static final String AT_DEVICE_MODE_COMMEND = "AT+CGREG?";// 当前4g网络模式
																	// 0：未注册
																	// 1：已注册
																	// 5：漫游（已注册）

	public static final String MESSAGE_CENTER = "AT+CSCA?";// 获取短信中心信息

	public static final String DIALING_ATD_COMMEND = "ATD";// 拨打电话

	public static final String DEVICE_WIFI_SSID_HEADER = "iMiFi";// 过滤ssid用的
}
