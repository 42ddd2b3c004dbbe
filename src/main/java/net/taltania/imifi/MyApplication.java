/*
 * Holds the app's process-wide state: server endpoint and regex constants, static flags shared
 * across screens, and a singleton that `onCreate` records. `onCreate` also clears the saved login
 * status and sets up the global image loader. While `AppUtils` reports a login, the user-field
 * getters re-read and parse the stored "userdate" JSON through `getUserData`, then copy one field
 * into a cached instance field. While logged out they fall back to that cache, to null or to 0. A
 * static activity stack lets `finishAllActivity` close every registered screen, and one Volley
 * queue is created on first request and reused after that.
 */
package net.taltania.imifi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import net.taltania.imifi.model.Sim;
import net.taltania.imifi.model.UserData;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.GlobalPar;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.ReadFile;

public class MyApplication extends Application {

	/**
	 * 绑定数据信息
	 */
	public static String sn = "";  //终端的sn
    /**
     * These static flags live for the whole process and are read and written by any component that
     * touches them, with no locking.
     */
    public static String ownsn="";
	public static int last_item = 0;
	public static boolean click = false;
    public static boolean iscall=false;
	public static boolean getDevice =false;
    public static boolean isMessage=false;
	public static boolean isConnectService=false;

    // server socket
    // setting "imifi.phone.ip": the relay's voice address (a test host points it at this machine)
    public static final String IMIFI_PHONE_IP = System.getProperty("imifi.phone.ip", "203.0.113.10");
    /**
     * TCP port paired with `IMIFI_PHONE_IP` for the voice relay login; `IMIFI_PHONE_IP` is read
     * from the system property once, when the class is initialised.
     */
    public static final int IMIFI_PHONE_INETLOGIN_TCP_PORT = 9358;
    public static final String IMIFI_PHONE_URL = "www.phone.example";

	public static final String matchesMail = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
	/**
	 * Passwords must be 6 to 20 letters, digits or underscores, so "abc12" (5 characters) fails
	 * and "abc_123" passes.
	 */
	public static final String matchesPwd = "^[a-z0-9A-Z_]{6,20}$";
	/**
	 * An optional leading 0, then a three-digit prefix from the listed groups (for example 15
	 * followed by anything except 4), then exactly 8 digits, so "13812345678" matches and
	 * "15412345678" does not.
	 */
	public static final String matchesPhone ="^0?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$";
	/**
	 * The trailing slash lets every endpoint below be formed by plain concatenation of a path.
	 */
	public static final String baseUrl = "https://www.service.example/";
	// 国家地区
	public static final String countrysUrl = baseUrl + "openserprice";

	public static final String getLastVersionUrl = baseUrl + "androidappversion";
	public static final String getNewFirmwareUrl = baseUrl + "firmware/iMiFiVer.ini";
	public static final String getWeixinPayInfo = baseUrl + "wx/pay";
	/** 上世界的接口 */
	public static final String cityListUrl = "http://service.example:8031/city";
	/**获取城市地区*/
	public static final String getlocalLifeUrl = "http://service.example:8031/citySub";
	/**
	 * Resolves to the same address as `updateUserInfoUrl`.
	 */
	public static final String userInfoCommitUrl = baseUrl+"app/appuserupd";
	/**
	 * 上传手机sn_id到服务器
	 */
	public static final String bindDeviceUrl = baseUrl +"app/updateuserbindseq";
	/** 国家服务区域接口 */
	public static final String stateUrl = baseUrl + "srvarea";
	/** 注册接口 */
	public static final String mailRegisterUrl = baseUrl + "emailreg";
	/** 登录接口 */ 
	public static final String loginUrl = baseUrl + "login";
	/** 发送验证码 */
	public static final String mailCodeUrl = baseUrl + "sendemail";
	/** 退出登录 */
	public static final String logoutUrl = baseUrl + "app/logout";
	/**手机获取注册验证码*/
	public static final String phoneCodeUrl =baseUrl + "sendsms";
	/** 手机注册*/
	public static final String mobileRegisterUrl = baseUrl + "mobilereg";
	/** 语音验证码 */
	public static final String getVoiceCode = baseUrl+"sendvoice";
	/**
	 * 获取服务器供应商信息
	 */
	public static final String getServiceProvider = baseUrl +"mcc";

	/**
	 * 绑定的sim卡的操作
	 */
	//获取绑定的sim卡的信息
	public static final String getCardUrl = "https://www.service.example/app/userbindsimboxlist0";
	//绑定卡的操作
	public static final String bandCardUrl = "https://www.service.example/app/userbindsimbox";
	//修改sim卡的电话号码的信息
	public static final String editSimPhoneUrl ="https://www.service.example/app/changebindsimboxphone";
	//修改卡的激活或或者使用状态
	public static final String changeCardBoxStatus="https://www.service.example/app/userupdateboxorderflag";
	//修改sim卡的操作
	public static final String openCardUrl="https://www.service.example/app/userupdateboxorderflag";
	//删除卡的操作
	public static final String removeCardUrl="https://www.service.example/app/userunbindsimbox";
	//解绑sn_id 操作
	public static final String removeDeviceUrl =baseUrl +"app/updateuserunbindseq";
	
	
	
	//通过邮箱找回登录密码
	public static final String sendmailResetPwdUrl =baseUrl + "forgotpwd";
	// 手机找回密码的验证码
	public static final String resetPwdphoneCodeUrl = baseUrl + "sendsms0";
	// 手机找回密码
	public static final String mobileResetPwdUrl = baseUrl + "forgotpwd2modify";
	/** 绑定用户信息接口 */
	public static final String userInfoUrl = baseUrl + "app/appuserinfo";
	// 优惠接口
	public static final String banersUrl = baseUrl + "rotation";
	public static final String approtationimages = baseUrl + "approtationimages";
	// 优惠详情
	public static final String appgoodsimages = baseUrl + "appgoodsimages";
	// 用户登录之后的唯一再次登录的借口
	public static final String emailloginUrl = baseUrl + "emaillogin";
	//微信支付
	public static final String apppay100morder = baseUrl + "app/apppay100morder";
	// 获得用户状态
	public static final String userStatusUrl = baseUrl + "app/getuserstatus";
	
	// 安卓移动端的得vip限速指令
	public static final String vipLimitUrl = baseUrl + "app/vipspeedlimit";

	
	public static final String ops100mvip = baseUrl + "ops100mvip";
	public static final String getprivatePhoneUrl = "https://www.service.example/app/findphones";
	// 获取所有商品列表接口(目前只显示某个五子包)
	public static final String productListUrl = baseUrl + "productslist";
	/** 获取所有商品列表(按fonts分组) */
	public static final String productListGroupUrl = baseUrl
			+ "productslistgroup";
	// 商品详情页接口
	public static final String productDetailUrl = baseUrl + "productdetail";
	
	
	//SIM卡五子包1：100兆2：500兆3：1000兆5：3000兆
	public static final String packdatamall = baseUrl + "packdatamall";
	//SIM卡门户网站//SIM卡全球2：年卡1：季卡
	public static final String packmall = baseUrl + "packmall";
	//Wi-Fi卡全球月卡
	public static final String packmonthmall = baseUrl + "packmonthmall";
	//sim卡的购买商品的网页
	public static final String paypackmall=baseUrl+"paypackmall";
	//wi-fi 卡的程序内购买
	public static final String paypackmalldetail=baseUrl+"paypackmalldetail";
	//获取支付宝付款前，从服务器获取数据，并给服务器在此
	public static final String paySignUrl=baseUrl+"appalisign";

	// 支付宝，微信相关接口_s
	// 服务器存储订单接口
	public static final String payOrder = baseUrl + "paypalrechargeseq";
	// 支付宝单号返回此接口
	public static final String payIdUrl = baseUrl + "appmallrechargelist";
	
	//流量赠送 必要参数：auth_id，sn_id,  给谁赠送，给多少流量 POST
	public static final String flowDonatelUrl = baseUrl + "app/donation/data";
	//获取当前流量信息 目前用来显示得用户线下的累计流量，
	public static final String getFlowInfoUrl = baseUrl + "app/data/day/history/nodate";
	//获取当面25分钟的流量信息
	public static final String getFluxInfoUrl = baseUrl +"app/g3history";
	//获取今天得24小时流量信息：必要参数：auth_id, sn_id
	public static final String getFlowTodayUrl = baseUrl + "app/data/day/history/today";
	//获取流量总值:必要参数：	auth_id,sn_id
	public static final String sumFluxCountUrl = baseUrl+"app/g3historycount";
	
	//我的订单列表接口:查看订单用:0: 未开通 1 : 直购,  2: 系统 5：卖家发货
	public static final String orderListUrl = baseUrl + "app/userproductorderlist";
	
	// 购买商品
	public static final String buyProductUrl = baseUrl + "app/userbuymallbyid";

	// 取消未支付订单
	public static final String cancelUnPayUrl = baseUrl
			+ "app/userproductordercancel";

	// 获取未支付信息
	public static final String getUnPayUrl = baseUrl
			+ "app/userproductorderrepay";

	// 获取所有物流汇率信息
	public static final String getRateUrl = baseUrl + "getallcurrency";
	// 修改用户的收货地址：修改用户的真实名称和收货地址和联系电话

	public static final String updateAddressUrl = baseUrl
			+ "app/userupdatemalladdr";
	/** 用户修改个人信息接口 */
	public static final String updateUserInfoUrl = baseUrl + "app/appuserupd";
	
	// 删除用户收货地址
	public static final String deleteAddressUrl = baseUrl
			+ "app/userdeletemalladdr";

	// 获取到用户的收获地址
	public static final String addressUrl = baseUrl
			+ "app/usermalladdr";
	//获取所有的收货地址
	public static final String allAddressUrl = baseUrl+"app/usergetallmalladdr";
	/**
	 * 卡的提前预定功能
	 */
	// 增加一条提前预定信息
	public static final String addReserVationUrl = baseUrl + "app/yuding";
	// 删除时间
	public static final String deleteReserVationUrl = baseUrl
			+ "app/yuding/del";
	// 修改提前预定信息
	public static final String updateReserVationUrl = baseUrl
			+ "app/yuding/upd";
	// 提前预定的
	public static final String advancedReservationUrl = baseUrl
			+ "app/listorder";
	// 用户增加一次办卡之前找的预定时间的接口
	public static final String proderServiceUrl = baseUrl + "app/yuding";
	// 提前预约接口
	public static final String preoderServiceUrl = baseUrl
			+ "app/savepreorder";
	/**
	 * Sits next to `preoderServiceUrl` with a "2" suffix, so the two pre-order save calls stay
	 * separate endpoints.
	 */
	public static final String sureOrderUrl = baseUrl
			+ "app/savepreorder2";
	public static final String preorderListUrl = baseUrl
			+ "app/querypreorder";
	// 退订接口
	public static final String deleteServiceUrl = baseUrl
			+ "app/preorderbackmoney";

	//开启和关闭使用当前卡的功能
	public static final String startOrStopUseSimUrl ="https://www.service.example/app/orderbindsimboxphone";
	
    // 支付结果的消息标识
	public static final int SDK_PAY_FLAG = 11;
	/**
	 * The two values differ so that a message handler can tell a payment result from a check
	 * result by `what`.
	 */
	public static final int SDK_CHECK_FLAG = 12;

	/**
	 * 管理员操作的
	 */	
	
	public static Stack<Activity> activityStack;
	/**
	 * Set in `onCreate`; until then `getInstance` returns null.
	 */
	private static MyApplication mInstance = null;
	/**
	 * Created lazily by `getRequestQueue` and shared by all callers after that.
	 */
	private RequestQueue mRequestQueue = null;
	/**
	 * Replaced by `getAuthorize_id` whenever a logged-in user's data is found; that getter returns
	 * null while logged out.
	 */
	private String authorize_id = "YOUR_AUTHORIZE_ID";
	//用户的等级
	private int vipFlag = 0;
	private int user_id = 0;
	/**
	 * 用户的金额
	 */
	private String currentMoney = "";

	
	/**
	 * While logged in with stored user data, each call overwrites the cache with the stored money
	 * value. That means two reads and parses of the file, one for the null check and one for the
	 * field. Otherwise it returns the last cached value, which is "" at first.
	 */
	public String getCurrentMoney() {
		if(getIsLogin()){
			if (null != getUserData()) {
				currentMoney = getUserData().getMoney();
			} 
		}
		return currentMoney;
	}

	/**
	 * A value set here is returned only until the next logged-in call to `getCurrentMoney` finds
	 * user data and overwrites it.
	 */
	public void setCurrentMoney(String currentMoney) {
		this.currentMoney = currentMoney;
	}

	/**
	 * Same refresh pattern as `getCurrentMoney`, so a value given to `setVipFlag` lasts only while
	 * no logged-in user data is found; the default is 0.
	 */
	public int getVipFlag() {
		if(getIsLogin()){
			if (null != getUserData()) {
				vipFlag = getUserData().getIs_vip();
			}
		}
		return vipFlag;
	}

	public void setVipFlag(int vipFlag) {
		this.vipFlag = vipFlag;
	}

	

	// 绑定的sim卡列表
	public ArrayList<Sim> sim_list = new ArrayList<Sim>();
	/** 设备编号 */
	private String seq = null;
	/** 用户余额 */
	private String banalce = null;
	// 最新版本接口地址
	public String latestVersion = "1.0.0";
	public String latestVersionUrl = "";

	/**
	 * Keeps the last parsed user record; if the file read returns null, this older value is still
	 * returned while logged in.
	 */
	private UserData userData = null;

	/**
	 * Login checks in this class go through `getIsLogin`, which asks `AppUtils`; this public field
	 * is not consulted by them.
	 */
	public boolean isLogin = false;
	public boolean isShowSpeed = false;
	
	//获取当前界面的屏幕的宽度和高度
	public int screenHeight =0;
	/**
	 * Screen size stays 0 until some other code assigns it.
	 */
	public int screenWidth =0;
	
	// tcp客户端，与网关连接
	public String gatewayIp = null;
	public String wifiSSID = null;
	public int wifiPerson = 0;

	public int atPort = 9100; // at命令服务器的监听端口
	public int tcpPort = 9101; // tcp服务器的监听端口
	public int udpPort = 9105;  //udp服务器的监听端口
	/**
	 * Unlike the money and VIP getters, this fills `seq` only while it is null, so the first
	 * non-null value (or one passed to `setSeq`) sticks. It is also returned when logged out.
	 */
	public String getSeq() {
		if(getIsLogin()){
			if (seq == null) {
				if (null != getUserData()) {
					seq = getUserData().getSeq();
				}
			}
		}
		return seq;
	}

	/**
	 * Caches on first non-null like `getSeq`; `setBalance` writes the same field, so a value set
	 * there is kept rather than refreshed.
	 */
	public String getBanalce() {
		if(getIsLogin()){
			if (banalce == null) {
				if (null != getUserData()) {
					banalce = getUserData().getMoney();
				}
			}
		}
		return banalce;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public void setBalance(String balance) {
		this.banalce = balance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Login status is reset at every process start, so the user-data getters return null, 0 or
		// cached values until login is recorded again.
		AppUtils.setLoginStatus(this, false);
		// The instance is stored before the image loader starts, so `getInstance` is already
		// usable once the loader is set up.
		mInstance = this;
		initImageLoader(getApplicationContext());
	}

	/**
	 * Static and synchronized, it returns the instance stored by `onCreate`.
	 */
	public static synchronized MyApplication getInstance() {
		return mInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return mRequestQueue;
	}

	/**
	 * The stack is created on first use; nothing prevents the same activity from being pushed
	 * twice.
	 */
	public static void addActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}

	/**
	 * Finishes every non-null entry by index, then empties the stack but keeps the stack object
	 * for later `addActivity` calls; `System.gc` is only a request to the runtime.
	 */
	public static void finishAllActivity() {
		if (activityStack != null) {
			int size = activityStack.size();
			for (int i = 0; i < size; i++) {
				if (activityStack.get(i) != null) {
					activityStack.get(i).finish();
				}
			}
			activityStack.clear();
		}
		System.gc();
	}

	public static void initImageLoader(Context context) {

		String patch = GlobalPar.getProjectPictureDectory();
		File cacheDir = null;

		// Uses the project picture folder when external storage is mounted, otherwise the app's
		// internal cache directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			cacheDir = new File(patch);
		} else {
			cacheDir = context.getCacheDir();
		}
		// The directory is created if absent; the result of `mkdirs` is not checked.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);
		// Decoded images are kept in memory at no more than 720x1280. Three loader threads run at
		// priority `NORM_PRIORITY - 2` (5 - 2 = 3). The frequency-limited memory cache holds 2 *
		// 1024 * 1024 = 2,097,152 bytes. LIFO order loads the most recently requested image first,
		// and the disk cache has no size limit.
		config.memoryCacheExtraOptions(720, 1280).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCache(new UnlimitedDiskCache(cacheDir))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(
						new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout
																				// (5
																				// s),
																				// readTimeout
																				// (30
																				// s)超时时间
				.writeDebugLogs().build(); // Remove for release app
		// Configures the library-wide `ImageLoader` singleton, which later image loads in the app
		// use.
		ImageLoader.getInstance().init(config.build());
	}

	/**
	 * While logged in, each call reads the "userdate" file and parses it into a `UserData`; while
	 * logged out it returns null even if a record is cached.
	 */
	public UserData getUserData() {
		if(getIsLogin()){
			String string = ReadFile.getFile("userdate");
			if (null != string) {
				// 获取用户的昵称和登陆方式
				userData = JsonUtil.createJsonBean(string.toString(),
						UserData.class);
			}
			return userData;
		}
		return null;
	}

	/**
	 * Returns null when logged out. When logged in but no user data is found, it returns the last
	 * known value, which starts as the initial field value.
	 */
	public String getAuthorize_id() {
		if(getIsLogin()){
			if (null != getUserData()) {
				authorize_id = getUserData().getAuthorize_id();
			}
			return authorize_id;
		}
		return null;
	}

	/**
	 * 判断用户用户是否登录,当用脚登陆和第三方登陆的时候都可以
	 */
	public boolean getIsLogin() {
		// Reads the login status saved through `AppUtils`, which `onCreate` sets to false.
		return AppUtils.getLoginStatus(this);
	}
	


	/**
	 * Returns 0 when logged out. When logged in without stored data, it returns the last cached
	 * id, which starts at 0.
	 */
	public int getUserId() {
		if(getIsLogin()){
			if (null != getUserData()) {
				user_id = getUserData().getId();
			}
			return user_id;
		}
		return 0;
	}

}
