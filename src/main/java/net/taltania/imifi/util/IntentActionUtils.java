package net.taltania.imifi.util;

public class IntentActionUtils {
	// 电费充值页面
	public final static String CHARGE = "net.taltania.imifi.activity.ChargeActivity";
	// 我的套餐
	public final static String PACKAGEGLOW = "net.taltania.imifi.activity.PackageFlowActivity";
	// 电信时代充值
	public final static String RECHARGEFRAME = "net.taltania.imifi.activity.RechargeFrameActivity";
	// 通话记录
	public final static String CALLRECORDINFO = "net.taltania.imifi.activity.CallRecordInfoActivity";
	// 日程安排
	public final static String SCHEDULE = "net.taltania.imifi.activity.ScheduleActivity";
	// 我的设备
	public final static String DEVICEMANAGEMENT = "net.taltania.imifi.activity.MyDeviceActivity";
	// 我的地域
	public final static String REGION = "net.taltania.imifi.activity.MyRegionActivity";
	// 更多
	public final static String MOREIMIFI = "net.taltania.imifi.activity.MoreImifiActivity";
	// 电费的缴纳
	public final static String PAYMENT = "net.taltania.imifi.activity.PaymentActivity";
	// 电信缴费
	public final static String PHONELOGIN = "net.taltania.imifi.activity.PhoneLoginActivity";
	// 固件升级
	public final static String UPDATEDEVICE = "net.taltania.imifi.activity.UpdateDeviceActivity";

	// 流量历史
	public final static String FLUXHISTORY = "net.taltania.imifi.activity.FluxHistoryActivity_1";
}
