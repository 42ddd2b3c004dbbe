/*
 * Displays traffic usage records for a time range taken from the launching intent's "begin" and
 * "end" extras. On resume it first posts a request for the range totals (size and money), and only
 * on a 200 reply loads the first page of detail records; later pages come from the list's pull-up
 * load-more callback. The page number lives in `page`, and paging stops once a page brings fewer
 * than 20 records or the server answers 500, which sets isLast. Records from all pages are grouped
 * by the date string of their start time in a shared map, and allFluxs is rebuilt from it, newest
 * date first, before going to the adapter. Progress dialog and toast feedback go through a Handler
 * keyed by the int codes declared as fields.
 */
package net.taltania.imifi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterFulxList;
import net.taltania.imifi.model.Flux;
import net.taltania.imifi.model.FluxInfo;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.xlistview.XListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>
 * 流量查询结果界面
 * </p>
 * 
 */
public class SelectFluxResultActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {
	private CustomProgressDialog pdialog = null; // 加载框
	private XListView fluxListView = null;
	private RelativeLayout actionbarLayout = null; // 自定义titlebar
	private ImageButton backBtn = null; // 返回按钮
	private Button saveBtn = null;// 确定按钮
	private String begin = null;
	private String end = null;
	private TextView allFlux = null;
	private TextView allMoney = null;
	/**
	 * One inner list per date group, ordered newest date first; sortData rebuilds it after every
	 * page.
	 */
	private List<List<Flux>> allFluxs = null;
	private TextView titleText = null;
	/**
	 * Zero-based page index sent with each detail request; it advances only when a 200 reply
	 * parses to a non-null FluxInfo.
	 */
	private int page = 0; // 分页定位
	private AdapterFulxList adapterFlux = null;
	/**
	 * Message codes read by handler; each failure code also queues DISMISS_DIALOG.
	 */
	private final int SHOW_DIALOG = 0; // 显示对话框
	private final int DISMISS_DIALOG = 1; // 消失对话框
	private final int INT_GET_INFO_FAILED = 2; // 获取流量使用记录失败
	private final int INT_TIME_OUT = 4; // 超时！
	/**
	 * Total traffic as a string from the count reply; setData parses it with Double.valueOf, so it
	 * is read on every page shown.
	 */
	private String size = null;
	/**
	 * Keyed by the formatted start date of each record, it accumulates across pages, so a later
	 * page can append to a date group from an earlier one.
	 */
	private HashMap<String, List<Flux>> map = null;
	private String sumMoney = null;
	/**
	 * Set by a short page or a code 500 reply; it blocks further load-more requests and the count
	 * query in onResume.
	 */
	private boolean isLast = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flux_layout);
		// initview must run first because initdata uses the views it looks up.
		initview();
		initdata();
	}

	private void initdata() {
		titleText.setText("查询");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		// Only pull-up load-more is enabled; onRefresh does nothing, so pull-down refresh stays
		// off.
		fluxListView.setPullLoadEnable(true);
		fluxListView.setPullRefreshEnable(false);
		fluxListView.setXListViewListener(this);
	}

	private void initview() {
		fluxListView = (XListView) findViewById(R.id.imifi_select_flux_list_view);
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_select_flux_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		// 增加一个headerView
		View headerView = LayoutInflater.from(this).inflate(R.layout.activity_flux_header,null);
		allFlux = (TextView)headerView.findViewById(R.id.imifi_flux_result_allflux);
		allMoney = (TextView)headerView.findViewById(R.id.imifi_flux_result_allmoney);
		fluxListView.addHeaderView(headerView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		default:
			break;
		}

	}

	/**
	 * Clearing the view fields makes setData and onLoad return early for responses that arrive
	 * after the screen closes.
	 */
	private void myfinish() {
		fluxListView = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyBackState = false;
		// Back is handled by myfinish with a slide-out animation, and true is returned so default
		// back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			keyBackState = true;
		} else {
			keyBackState = super.onKeyDown(keyCode, event);
		}
		return keyBackState;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// While more pages remain a new request is posted; otherwise the footer's loading state is
		// simply ended.
		if(!isLast) {
			getFluxJONByVolgetFlux();
		} else {
			onLoad();
		}
	}

	/**
	 * Ends the footer loading state; called after a page is shown, on errors, and when no more
	 * data is left.
	 */
	private void onLoad() {
		if (fluxListView == null) {
			return;
		}
		fluxListView.stopLoadMore();
		fluxListView.setRefreshTime("刚刚");
	}
	/** get local history flux Json through volly */
	private void getFluxJONByVolgetFlux() {
		// All fields go as strings, so a null begin or end would be sent as the text "null".
		Map<String, String> form = new HashMap<String, String>();
		form.put("page", "" + page);
		form.put("begin", "" + begin);
		form.put("end", "" + end);
		form.put("authorize_id", "" + MyApplication.getInstance().getAuthorize_id());
		// begin and end are expected to be numeric timestamp strings; these debug prints parse
		// them with Long.valueOf.
		System.out.println("begin-->"+TimeUtil.TimeStamp2Date2(Long.valueOf(begin)));
		System.out.println("end-->"+TimeUtil.TimeStamp2Date2(Long.valueOf(end)));
		VolleyUtil jsonRequest = new VolleyUtil("https://www.app-host.example/app/g3history",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						try {
							if (response != null) {
								if (response.has("code")) { // 异常请求,判断错误码
									int code = response.getInt("code");
									if (code == 200) {
										JSONObject flux_json = response.getJSONObject("response");
										FluxInfo flux = JsonUtil.createJsonBean(flux_json.toString(),FluxInfo.class);
										if (flux != null) {
											page++;
											// Pages hold up to 20 records: a page of 13 means the
											// range is exhausted and isLast becomes true, while a
											// full page of 20 leaves it false and allows one more
											// request.
											if (flux.getList() != null && flux.getList().size() < 20) { // 该时间段已经没有更多数据了
												isLast = true;
											}
											if (flux.getList() != null) {
												setData(flux);
											}
										}
									} else if (code == 500) {
										isLast = true;
										final int message = response.getInt("message");
										if (message == 404) {
											MyToastInfo.ShowToast(SelectFluxResultActivity.this,"该时间段没有流量使用记录");
										} else if (message == 403) {
											MyToastInfo.ShowToast(SelectFluxResultActivity.this,"您还没有登录");
										}
									}
								}
							} else {
								handler.sendEmptyMessage(INT_GET_INFO_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(INT_GET_INFO_FAILED);
							onLoad();
						} finally {
							// Runs for every outcome of this listener, closing the dialog opened
							// by getFluxCount.
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						if (arg0 != null) {
							System.out.println("sorry,Error");
							// A timeout queues its own toast plus a dismiss; the generic network
							// toast below is shown for every error.
							if (arg0 instanceof TimeoutError) {
								handler.sendEmptyMessage(INT_TIME_OUT);
							}
						}
						MyToastInfo.ShowToast(SelectFluxResultActivity.this,"网络或者服务器异常");
						handler.sendEmptyMessage(DISMISS_DIALOG);
						onLoad();
					}
				}, form, Request.Method.POST);

		// The cookie saved by getFluxCount is attached when non-empty; the count request itself
		// sends none.
		String localCookieStr = AppUtils
				.getLocalCookie(SelectFluxResultActivity.this);
		if (!localCookieStr.equals("")) {
			jsonRequest.setSendCookie(localCookieStr);
		}
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/** 查询该时间段的流量和金额总计，成功后再加载明细 */
	private void getFluxCount() {
		// The dialog stays up through the chained detail request and is dismissed in that
		// request's finally block.
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("begin", "" + begin);
		form.put("end", "" + end);
		form.put("authorize_id", "" + MyApplication.getInstance().getAuthorize_id());
		VolleyUtil jsonRequest = new VolleyUtil("https://www.app-host.example/app/g3historycount",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response != null) {
								if (response.has("code")) {
									// The cookie is stored before the status check so the detail
									// request started just below can send it.
									if (response.has("Cookie")) {
										AppUtils.setLocalCookie(SelectFluxResultActivity.this,response.getString("Cookie"));
									}
										// Despite its name this holds the status code.
										int count = response.getInt("code");
										if(count == 200) {
											JSONObject sumRepObj = response.getJSONObject("response");
											if(sumRepObj.has("money")) {
												sumMoney = sumRepObj.getString("money");
											}
											if(sumRepObj.has("size")) {
												size = sumRepObj.getString("size");
											}
											// Detail loading starts only after the totals have
											// been stored, so setData has size and money to show.
											getFluxJONByVolgetFlux();
										} else {
											// A non-200 code closes the dialog without loading
											// details or showing a toast.
											handler.sendEmptyMessage(DISMISS_DIALOG);
										}
								}
							} else {
								handler.sendEmptyMessage(INT_GET_INFO_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						if (arg0 != null) {
							System.out.println("sorry,Error");
							if (arg0 instanceof TimeoutError) {
								handler.sendEmptyMessage(INT_TIME_OUT);
							}
						}
						MyToastInfo.ShowToast(SelectFluxResultActivity.this,"网络或者服务器异常");
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form, Request.Method.POST);

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	protected void setData(FluxInfo fluxInfo) {
		if (fluxListView == null) {
			return;
		}
		// The adapter is created once; later pages pass it the rebuilt grouped list.
		sortData(fluxInfo.getList());
		if (adapterFlux == null) {
			adapterFlux = new AdapterFulxList(SelectFluxResultActivity.this,
					allFluxs);
			fluxListView.setAdapter(adapterFlux);
		} else {
			adapterFlux.changeData(allFluxs);
		}
		// Totals are rewritten on every page although they change only when the count request runs
		// again.
		allFlux.setText("流量："+ByteUtils.bytes2kb(Double.valueOf(size)));
		allMoney.setText("金额：￥"+sumMoney);
		onLoad();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Extras are reread on each resume, and until isLast is set every resume repeats the count
		// query and then loads the page at the current index.
		begin = getIntent().getStringExtra("begin");
		end = getIntent().getStringExtra("end");
		if (!isLast) {
			getFluxCount();
		}
	}
	
	/**
	 * Messages run on the thread that created this Handler, and all of them are ignored once the
	 * activity is finishing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(SelectFluxResultActivity.this != null &&!SelectFluxResultActivity.this.isFinishing()) {
				switch (msg.what) {
				case SHOW_DIALOG:
					if(SelectFluxResultActivity.this!=null&&!SelectFluxResultActivity.this.isFinishing()){
						// The dialog is created lazily on first use and reused afterwards.
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(SelectFluxResultActivity.this);
						}
						if(pdialog != null && !pdialog.isShowing()) {
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if(SelectFluxResultActivity.this!=null&&!SelectFluxResultActivity.this.isFinishing()){
						if(pdialog != null && pdialog.isShowing()) {
							pdialog.dismiss();
						}
					}
					break;

				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(SelectFluxResultActivity.this, "无法获取数据");
					// Failure codes show a toast and then queue a dismiss as a separate message.
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(SelectFluxResultActivity.this, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				default:
					break;
				}
			}
			
		}
	};

	/**
	 * Adds the new page's records to the accumulated map, then refills allFluxs with every group
	 * sorted by date key.
	 */
	private void sortData(List<Flux> list) {
		if(map == null) {
			map = new HashMap<String, List<Flux>>();
		}
		if(allFluxs == null) {
			allFluxs = new ArrayList<List<Flux>>();
		} else {
			// Cleared in place, so the same list object is reused for every page.
			allFluxs.clear();
		}
		if(list!=null&&list.size()>0) {
			for(final Flux flux : list) {
				// Records with the same formatted start date share one group and keep their
				// arrival order within it.
				if(map.containsKey(TimeUtil.TimeStamp2Date(flux.getDate_begin()))) {
					map.get(TimeUtil.TimeStamp2Date(flux.getDate_begin())).add(flux);
				} else {
					List<Flux> fluxs = new ArrayList<Flux>();
					fluxs.add(flux);
					map.put(TimeUtil.TimeStamp2Date(flux.getDate_begin()), fluxs);
				}
			}
		}
		//将列表按照日期进行排序(日期最新的排在前面)
		List<Map.Entry<String, List<Flux>>> maps = new ArrayList<Map.Entry<String, List<Flux>>>(  
			            map.entrySet());  
			    // Descending string comparison; newest-first order holds only while the date
			    // strings sort by text in the same order as by date.
			    Collections.sort(maps, new Comparator<Map.Entry<String, List<Flux>>>() {  
			  			//降序排序
			            @Override  
			            public int compare(Map.Entry<String, List<Flux>> o1,  
			                    Map.Entry<String, List<Flux>> o2) {  
			                return o2.getKey().toString().compareTo(o1.getKey());  
			            }  
			  
			        });  
			    // Groups are appended in sorted order, so the adapter sees one entry per date,
			    // newest first.
			    for(Map.Entry<String, List<Flux>> item : maps) {
			    	allFluxs.add(item.getValue());
			    	System.out.println("item.getkey--"+item.getKey());
			    }
		
	}
}
