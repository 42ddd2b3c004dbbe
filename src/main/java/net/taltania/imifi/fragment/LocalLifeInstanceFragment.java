/*
 * Shows one city's local-life entries in an XListView, as sights when the position argument is 0
 * and food otherwise, loading one page per request. getFragmentInstance stores the tab and city id
 * as arguments, which onCreate and onCreateView read back. Each load, whether from pull-up
 * load-more or from update(), goes through queryJSONByVolley. The success callback passes each
 * non-empty page to the adapter via setdata. Dialog and toast work is posted to the handler, which
 * drops messages once the activity is gone or finishing.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterLocalLife;
import net.taltania.imifi.model.ViewLife;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyListUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.xlistview.XListView;

import org.json.JSONArray;

public class LocalLifeInstanceFragment extends Fragment implements XListView.IXListViewListener {

    
    private CustomProgressDialog pdialog = null;
    
	private XListView lifeListView = null;
	private AdapterLocalLife lifeAdapter = null;
	
	private String cityId = null;
	
	//判断标签是景点或者美食
	private int position = 0;
	//当前页
	private int page = 0;
	
	//存取网络获取数据
	private List<ViewLife> allViewLifes = null;
	//判断是否为最后一页,
	private boolean isLast = false;
	//记录activity
	private Activity activity = null;
    private final int SHOW_DIALOG = 0;
    private final int DISMISS_DIALOG = 1;
    private final int INT_GET_INFO_FAILED = 2;
    private final int INT_TIME_OUT = 4;
	
    /**
     * Failure and timeout messages show a toast and then post DISMISS_DIALOG rather than closing
     * the dialog directly, so closing follows the same activity checks.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(activity==null||activity.isFinishing()) return;
            switch (msg.what) {
            //显示加载对话框
            case SHOW_DIALOG:
            	if(activity!=null&&!activity.isFinishing()){
            		// The dialog is built once and reused, and it cannot be cancelled, so the user
            		// cannot close it while a request runs.
            		if(pdialog == null){
            			pdialog = new CustomProgressDialog(activity);
            		}
            		
                    pdialog.setCanceledOnTouchOutside(false);
                    pdialog.setCancelable(false);
            		if(pdialog != null&&!pdialog.isShowing()){
	                    pdialog.show();
            		}
            	}
            	   break;
            //关闭加载对话框
            case DISMISS_DIALOG:
                if(activity!=null&&!activity.isFinishing()
                		&&pdialog!=null&&pdialog.isShowing()){
                	pdialog.dismiss();
                }
                break;
            case INT_GET_INFO_FAILED:
                MyToastInfo.ShowToast(activity, "无法获取数据");
                handler.sendEmptyMessage(DISMISS_DIALOG);
                break;
            case INT_TIME_OUT:
                MyToastInfo.ShowToast(activity, "连接超时！");
                handler.sendEmptyMessage(DISMISS_DIALOG);
                break;

            default:
                break;
            }
        };
    };
    
    
	//获取本地美食,景点信息fragment的分发
	public static LocalLifeInstanceFragment getFragmentInstance(int item,
			String id) {
		// The "position" and "id" keys must match the ones read in onCreate and onCreateView.
		LocalLifeInstanceFragment newFragment = new LocalLifeInstanceFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", item);
		bundle.putString("id", id);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("info", "TestFragment-----onCreate");
		// getArguments() is only filled when the fragment comes from getFragmentInstance.
		position = getArguments().getInt("position");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("info", "TestFragment-----onCreateView");
		cityId = getArguments().getString("id");
		View view = inflater.inflate(R.layout.fragment_bill_layout, container,
				false);
		activity = getActivity();
		LayoutInflater.from(getActivity());
		initview(view);
		
		// Each new view starts again at page 0, and an adapter left from an earlier view is
		// attached to the new list view.
		page = 0;
		if (allViewLifes != null) {
			allViewLifes.clear();
		}
		if (lifeAdapter != null) {
			lifeListView.setAdapter(lifeAdapter);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
	}

	
	//初始化功能UI
	@SuppressWarnings("deprecation")
	private void initview(View view) {
		lifeListView = (XListView) view
				.findViewById(R.id.imifi_bill_fragment_list_view);
		// Pull-down refresh is off, so onRefresh only runs if called directly.
		lifeListView.setPullLoadEnable(true);
		lifeListView.setPullRefreshEnable(false);
		lifeListView.setXListViewListener(this);
	}
	
	//根据网络返回的json解析数据，并填入UI中
		private void queryJSONByVolley() {
		    handler.sendEmptyMessage(SHOW_DIALOG);
			String url = null;
            //判断是否为景点或者美食
			if (position == 0) {
				url = "http://lifeapi.example:8031/citySub?flag=view&page=" + page++
						+ "&id=" + cityId;
				} else {
					url = "http://lifeapi.example:8031/citySub?flag=food&page=" + page++
							+ "&id=" + cityId;
				}
			System.out.println(url);
         // 创建一个请求
 		    VolleyListUtil jsonRequest = new VolleyListUtil(
 		    	    url,

 		        // 成功的回调
 		        new Response.Listener<JSONArray>() {
 		            @Override
 		            public void onResponse(JSONArray response) {
 		            	System.out.println("response="+response);
 		                if (response != null) {
 		                	// Each response replaces allViewLifes with only this page's items, and
 		                	// setdata passes that list to the adapter. An empty array skips
 		                	// setdata and leaves isLast unchanged.
 		                	allViewLifes = JsonUtil.createJsonToListBean(response.toString(), ViewLife.class);
 		                	if(allViewLifes!=null&&allViewLifes.size()>0){
 		                		// A full page holds 20 items, so a shorter page is taken as the
 		                		// last one.
 		                		if(allViewLifes.size()<20){
	   		                		isLast = true;
	   		                	}
 		                	setdata();
 		                	}
 		                } else {
 		                    MyToastInfo.ShowToast(activity, "网络或者服务器异常，请重试");
 		                }
 		                onLoad();
 		                handler.sendEmptyMessage(DISMISS_DIALOG);
 		            }
 		        },

 		        // 失败的回调
 		        new Response.ErrorListener() {
 		            @Override
 		            public void onErrorResponse(VolleyError arg0) {
 		                // The error path undoes the increment, so the next load-more asks for the
 		                // same page again.
 		                page--;
 		                MyToastInfo.ShowToast(activity, "网络或者服务器异常，请重试");
 		                onLoad();
 		                handler.sendEmptyMessage(DISMISS_DIALOG);
 		            }
 		        },
 		        null,0);

 		    // 将请求加入全局的请求队列
 		    MyApplication.getInstance().getRequestQueue().add(jsonRequest);

		}

    //添加数据到UI 
	protected void setdata() {
		// The first result creates the adapter, and later results go through changeData.
		if (lifeAdapter == null) {
			lifeAdapter = new AdapterLocalLife(getActivity(), allViewLifes);
			lifeListView.setAdapter(lifeAdapter);
		} else {
			lifeAdapter.changeData(allViewLifes);
		}
	}

	@Override
	public void onRefresh() {
		// Goes back to the first page before reloading.
		page = 0;
		if (allViewLifes != null) {
			allViewLifes.clear();
		}
		queryJSONByVolley();
	}

	@Override
	public void onLoadMore() {
		// After the last page, no request is sent, but onLoad still stops the footer's loading
		// state.
		if (!isLast) {
			queryJSONByVolley();
		} else {
			onLoad();
		}
	}

	private void onLoad() {
		System.out.println("onload");

		lifeListView.stopLoadMore();
		lifeListView.setRefreshTime("刚刚");
	}

	/**
	 * Switches tab or city, resets paging and the last-page flag, and loads page 0 at once.
	 * lifeListView must already exist, since both callbacks call onLoad.
	 */
	public void update(int item, String id) {
		position = item;
		cityId = id;
		isLast = false;
		page = 0;
		if (allViewLifes != null) {
			allViewLifes.clear();
		}
		System.out.println("item-->"+item);
		queryJSONByVolley();
	}
}
