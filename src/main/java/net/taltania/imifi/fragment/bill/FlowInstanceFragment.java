/*
 * Shows a paged list of Flow records for one category, fetched over HTTP with Volley.
 * Pull-to-refresh, onRefresh and update reset the page counter, isLast and the collected rows
 * before they request again. onLoadMore asks for the next page until a page with fewer than 20
 * rows marks the end. Each response is appended to allFlows through setData. A main-thread Handler
 * shows and dismisses a progress dialog and error toasts, but only while the activity is not
 * finishing.
 */
package net.taltania.imifi.fragment.bill;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.bill.FlowListAdapter;
import net.taltania.imifi.model.Flow;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.xlistview.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener, so pull gestures call onRefresh and onLoadMore.
 */
public class FlowInstanceFragment extends Fragment implements XListView.IXListViewListener
{
	private CustomProgressDialog pdialog = null;
	private XListView billListView = null;
	private FlowListAdapter flowAdapter = null;
	private TextView emptyView = null;
	/**
	 * Category index taken from the arguments; it is sent to the server as flag = position + 1 and
	 * picks the empty-list text.
	 */
	private int position=0;
	//页数
	private int page=0;
	/**
	 * Rows collected across pages; it is created lazily in setData and cleared on refresh or
	 * update, and the adapter is given this same list.
	 */
	private List<Flow> allFlows=null;
	private Activity activity = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Handler message codes; they only need to be distinct.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	/**
	 * Set once a page returns fewer than 20 rows, which stops onLoadMore from sending more
	 * requests.
	 */
	private boolean isLast=false;
	
	/**
	 * Stores the index under "position" in the fragment arguments, which onCreate reads back.
	 */
	public static FlowInstanceFragment getFragmentInstance(int index)
	{
		FlowInstanceFragment newFragment = new FlowInstanceFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", index);
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no arguments, position stays 0.
		if(getArguments()!=null){
			position=getArguments().getInt("position",0);
		}
		Log.d("info", "TestFragment-----onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("info", "TestFragment-----onCreateView");
		View view = inflater.inflate(R.layout.fragment_bill_layout, container, false);
		activity=getActivity();
	    inflater = LayoutInflater.from(this.getActivity());
		initview(view);
		// A new view starts paging again from page 0 and drops old rows.
		page=0;
		if(allFlows!=null){
			allFlows.clear();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		activity = getActivity();
	}
	private void initview(View view) {
		billListView = (XListView) view.findViewById(R.id.imifi_bill_fragment_list_view);
		billListView.setPullLoadEnable(true);
		billListView.setPullRefreshEnable(true);
		billListView.setXListViewListener(this);
	}

	private void getFlowJONByVolley(int type)
	{
		handler.sendEmptyMessage(SHOW_DIALOG);
		
		Map<String,String> form=new HashMap<String, String>();
		form.put("flag",(position+1)+"");
		// Post-increment: the form carries the current page, e.g. 0, and page becomes 1 for the
		// next load-more call.
		form.put("page", page+++"");
		form.put("authorize_id",MyApplication.getInstance().getAuthorize_id());
		System.out.println(form);
		
		String url = "https://www.app-host.example/app/data/day/history/nodate";
		Log.i("getFlowUrl", url);
		VolleyUtil jsonRequest = new VolleyUtil(url, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				System.out.println("response="+response);
				try
				{
					if (null != response)
					{
						if(response.has("code")){
							// Only code 200 is parsed; any other code shows a no-records toast.
							if(response.getInt("code")==200){
								JSONArray flowResponse=response.getJSONArray("response");
								List<Flow> flows=JsonUtil.createJsonToListBean(flowResponse.toString(), Flow.class);
								if(flows!=null&&flows.size()>0){
									// A short page is the last one: 20 rows keeps load-more on,
									// while 7 rows sets isLast. An exact final page of 20 leads to
									// one more empty request.
									if(flows.size()<20){
										isLast=true;
									}
									setData(flows);
								}else if(flowAdapter!=null){
									flowAdapter.changeData(allFlows);
								}
							}else{
								MyToastInfo.ShowToast(getActivity(), "没有记录");
							}
						}
					}
					else
					{
						handler.sendEmptyMessage(INT_GET_INFO_FAILED);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					onLoad();
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError arg0)
			{
				if (null != arg0)
				{
					System.out.println("sorry,Error");
					if (arg0 instanceof TimeoutError)
					{
						handler.sendEmptyMessage(INT_TIME_OUT);
					}
				}
				// Undoes the post-increment so that the next attempt asks for the same page.
				page--;
				MyToastInfo.ShowToast(getActivity(), "网络或者服务器异常");
				onLoad();
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		},form,1);
		
	    String localCookieStr = AppUtils.getLocalCookie(activity);
	    // The cookie is attached only when one is stored.
	    if (!localCookieStr.equals(""))
	    {
	      jsonRequest.setSendCookie(localCookieStr);
	    }
		// 10-second initial timeout, one retry, backoff multiplier 1.0.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Appends a page to allFlows and binds it. The adapter is built once, and later calls only
	 * pass it the grown list.
	 */
	protected void setData(List<Flow> flows)
	{
		 System.out.println();
		// A response can arrive after the activity is gone; in that case nothing is touched.
		if(getActivity() == null || getActivity().isFinishing())
		{
			return;
		}
		if(allFlows==null){
			allFlows=new ArrayList<Flow>();
		}
		allFlows.addAll(flows);
		System.out.println("setdata");
		billListView.setVisibility(View.VISIBLE);
		if(allFlows!=null && allFlows.size()>0){
			if(flowAdapter==null){
				flowAdapter = new FlowListAdapter(getActivity(),allFlows);
				billListView.setAdapter(flowAdapter);
			}else{
				flowAdapter.changeData(allFlows);
			}
		}else{
			// Positions 0, 1 and 2 each get their own empty text; other positions keep the current
			// text.
			if(position==0){
				emptyView.setText("没有账单记录");
			}else if(position==1){
				emptyView.setText("没有消费记录");
			}else if(position==2){
				emptyView.setText("没有充值记录");
			}
			billListView.setEmptyView(emptyView);
		}
		onLoad();
	}
	
	/**
	 * Created with no looper argument, so it runs on the thread that builds the fragment; all
	 * dialog and toast work goes through it.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(activity!=null && activity.isFinishing()==false){
				switch (msg.what) {
				case SHOW_DIALOG:
					if(activity!=null && activity.isFinishing()==false){
						// One dialog is created and then reused for every request.
						if(pdialog == null){
							pdialog = new CustomProgressDialog(activity);
						}
						pdialog.setCanceledOnTouchOutside(false);
						pdialog.setCancelable(false);
						if(pdialog != null && !pdialog.isShowing())
						{
							pdialog.show();
						}
					}
					break;
				case DISMISS_DIALOG:
					if(activity!=null && activity.isFinishing()==false && pdialog != null)
					{
						if(pdialog.isShowing()){
							pdialog.dismiss();
						}
					}
					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(activity, "无法获取数据");
					// Failure messages also close the dialog.
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(activity, "连接超时！");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				}
			}
			}
		};

		@Override
		public void onRefresh() {
			page=0;
			isLast=false;
			if(allFlows!=null){
				allFlows.clear();
			}
			getFlowJONByVolley(position);
		}

		@Override
		public void onLoadMore() {
			if(isLast==false){
				getFlowJONByVolley(position);
			}else{
				onLoad();
			}
		}
		/**
		 * Stops both the refresh and load-more indicators and sets the refresh-time label.
		 */
		private void onLoad() {
			System.out.println("onload");
			billListView.stopRefresh();
			billListView.stopLoadMore();
			billListView.setRefreshTime("刚刚");
		}

		/**
		 * Switches category: it resets paging and rows, then loads the first page for the new
		 * item.
		 */
		public void update(int item) {
			position=item;
			page=0;
			isLast=false;
			if(allFlows!=null){
				allFlows.clear();
			}
			System.out.println("item-->"+item);
			getFlowJONByVolley(position);
		}
}
