/*
 * Lists cities grouped under section titles, with a side letter bar, a search box and a
 * Chinese/English toggle, and opens LocalLifeActivity with the id of the tapped city. City JSON is
 * requested through Volley in onCreate and again in each onResume. The response parses the "zh"
 * and "en" arrays into chDatas and enDatas and then calls setdata. setdata picks one of the two
 * lists by type, flattens it with sortCityList into SortModel rows plus the section letters, and
 * rebuilds SortAdapter. Typing in the box filters SourceDateList by substring or by the
 * CharacterParser form. After a failure, the Handler dismisses the progress dialog.
 */
package net.taltania.imifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.model.City;
import net.taltania.imifi.model.CityData;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.sliderbar.CharacterParser;
import net.taltania.imifi.view.sliderbar.ClearEditText;
import net.taltania.imifi.view.sliderbar.SideBar;
import net.taltania.imifi.adapter.SortAdapter;
import net.taltania.imifi.model.SortModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择城市
 */
public class SelectCityActivity extends BaseActivity implements
		View.OnClickListener {
	private CustomProgressDialog pdialog = null;
	private ListView sortListView = null;
	private SideBar sideBar = null;
	private TextView dialog = null;
	private RadioGroup rgView = null;
	private SortAdapter adapter = null;
	private ClearEditText mClearEditText = null;
	private List<SortModel> SourceDateList = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private int type = 1;//type=1,为中文，type=2,为英文
	private TextView titleText = null;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser = null;
	/**
	 * chDatas holds the parsed "zh" array, enDatas the parsed "en" array, and datas is whichever
	 * of them type selects.
	 */
	private List<CityData> chDatas = null;
	private List<CityData> enDatas = null;
	private List<CityData> datas = null;
	/**
	 * Holds the section titles in server order. sortCityList fills it, and the side bar shows it.
	 */
	private List<String> letters = null;
	/**
	 * These are the message codes that handler dispatches on.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city_layout);
		initViews();
		initdata();
		addListener();
		// The request is sent only after the views and listeners are ready, so the setdata call in
		// the response finds them.
		getCityJSONByVolley();
		
	}

	private void addListener() {
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				if (adapter != null) {
					// 该字母首次出现的位置
					int position = adapter.getPositionForSection(s.charAt(0));
					// The adapter gives -1 when no row has that letter; the list then keeps its
					// scroll position.
					if (position != -1) {
						sortListView.setSelection(position);
					}
				}
			}

		});

		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent ii = new Intent(SelectCityActivity.this,LocalLifeActivity.class);
				// The item is read from the adapter, so position indexes whatever list the adapter
				// currently shows, filtered or not.
				ii.putExtra("id", ((SortModel) adapter.getItem(position)).getId());
				startActivity(ii);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && !s.equals("")) {
					filterData(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// This listener is attached after initdata checks the first button, so that initial check
		// does not call setdata and type keeps its initial value of 1.
		rgView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.title_right_group1)
					type = 1;
				else
					type = 2;

				setdata();
			}
		});
	}

	private void initdata() {
		sideBar.setTextView(dialog);
		characterParser = CharacterParser.getInstance();
		titleText.setText("定位城市");
		backBtn.setVisibility(View.VISIBLE);
		rgView.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		rgView.check(rgView.getChildAt(0)
				.getId());
	}

	private void initViews() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_select_city_action_bar);
		backBtn = (ImageButton) actionbarLayout
				.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		rgView = (RadioGroup) actionbarLayout.findViewById(R.id.title_right_group);
		sideBar = (SideBar) findViewById(R.id.imifi_select_city_sidrbar);
		dialog = (TextView) findViewById(R.id.imifi_select_city_dialog);
		sortListView = (ListView) findViewById(R.id.imifi_select_city_country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.imifi_select_city_filter_edit);
		SourceDateList = new ArrayList<SortModel>();
	}

	/**
	 * 根据输入框中的值来过滤数据并更新listView
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		if (filterStr != null && SourceDateList != null) {
			List<SortModel> filterDateList = new ArrayList<SortModel>();

			// An empty filter shows the whole SourceDateList unchanged.
			if (TextUtils.isEmpty(filterStr)) {
				filterDateList = SourceDateList;
			} else {
				filterDateList.clear();
				for (SortModel sortModel : SourceDateList) {
					String name = sortModel.getName();
					// A row matches if its name contains the text anywhere or its getSelling form
					// starts with it. Both tests are case-sensitive.
					if (name.indexOf(filterStr.toString()) != -1
							|| characterParser.getSelling(name).startsWith(
									filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
			}

			// Before the first response arrives, adapter is null, so typing has no effect.
			if (adapter != null && filterDateList != null)
				adapter.updateListView(filterDateList);
		}
	}

	private synchronized void setdata() {
		// The isFinishing guard stops a late response from rebuilding the list after myfinish has
		// nulled the fields.
		if (this != null && !isFinishing()) {
			if (type == 1)
				datas = chDatas;
			else
				datas = enDatas;
			// A fresh adapter is built on each call, so a language switch shows the full list
			// regardless of the text in the search box.
			SourceDateList = sortCityList();
			if (sideBar != null)
				sideBar.setSortLetter(letters);
			System.out.println(letters);
			if (SourceDateList != null) {
				adapter = new SortAdapter(this, SourceDateList);
				if (sortListView != null && adapter != null)
					// 设置地区数据的adapter
					sortListView.setAdapter(adapter);
			}
		}

	}

	/**
	 * 查询城市的列表
	 */
	private void getCityJSONByVolley() {
		Map<String, String> form = new HashMap<String, String>();
		// The request is sent with an empty form map and a final argument of 0.
		VolleyUtil jsonRequest = new VolleyUtil("http://city-service.example:8031/city",

				// 请求成功返回的数据
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response=" + response);
						if (response != null) {
							try {
								// Each language key is optional. A missing key leaves that list as
								// an earlier response left it, or null.
								if (response.has("zh")) {
									JSONArray chcityResponse = response
											.getJSONArray("zh");
									// getJSONArray throws JSONException rather than returning null
									// when the value is not an array; the catch below handles
									// that.
									if (chcityResponse != null){
										chDatas = JsonUtil
												.createJsonToListBean(
														chcityResponse
																.toString(),
														CityData.class);
									}
									
								}

								if (response.has("en")) {
									JSONArray cityResponse = response
											.getJSONArray("en");
									if (cityResponse != null){
										enDatas = JsonUtil
												.createJsonToListBean(
														cityResponse.toString(),
														CityData.class);
									}
										
								}
								// setdata runs even if neither key was present; with datas null,
								// sortCityList returns an empty list.
								setdata();
							} catch (JSONException e) {
								MyToastInfo.ShowToast(SelectCityActivity.this,
										"网络或者服务器异常，请重试");
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						} else {
							MyToastInfo.ShowToast(SelectCityActivity.this,
									"网络或者服务器异常，请重试");
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}

					}
				},

				// 请求失败的回调
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MyToastInfo.ShowToast(SelectCityActivity.this,
								"网络或者服务器异常，请重试");
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}

				}, form, 0);
		MyApplication.getInstance().getRequestQueue()
				.add(jsonRequest);
	}
	
	/**
	 * 将城市数据转换为列表数据，并记录各分组的索引字母
	 * 
	 * @return
	 */
	private List<SortModel> sortCityList() {
		// Example: sections [{"A", [c1, c2]}, {"B", []}] give letters ["A"] and two rows, each
		// tagged "A". A section with no cities adds neither a letter nor any rows.
		List<SortModel> mSortList = new ArrayList<SortModel>();
		// 添加城市数据
		if (letters == null)
			letters = new ArrayList<String>();
		else
			letters.clear();
		if (datas != null) {
			for (CityData data : datas) {
				if (data.getCitys() != null) {
					String title = data.getTitle();
					List<City> citys = data.getCitys();
					if (citys != null && citys.size() > 0) {
						letters.add(title);
						for (City city : citys) {
							SortModel sortModel = new SortModel();
							sortModel.setName(city.getName());
							sortModel.setId(city.getId());
							sortModel.setSortLetters(title);
							mSortList.add(sortModel);
						}
					}

				}
			}
		}
		return mSortList;
	}
	
	/**
	 * The Handler is created during field initialization on the main thread and handles messages
	 * there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Messages that arrive after the activity starts finishing are ignored.
			if (SelectCityActivity.this == null || isFinishing()){
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if (SelectCityActivity.this != null && !isFinishing()) {
					if (pdialog == null)
						pdialog = new CustomProgressDialog(SelectCityActivity.this);
					if (pdialog != null && !pdialog.isShowing())
						pdialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (SelectCityActivity.this != null && !isFinishing()) {
					if (pdialog != null && pdialog.isShowing())
						pdialog.dismiss();
				}
				break;
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(SelectCityActivity.this, "无法获取数据");
				// Each failure code shows its toast and then sends DISMISS_DIALOG as a separate
				// message to close the dialog.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(SelectCityActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			}
		}

	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Because onResume also runs right after onCreate, the list is refetched every time the
		// screen returns to the foreground, including on first launch.
		getCityJSONByVolley();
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
	 * Nulls the views and data. Any response still pending then stops at setdata's isFinishing
	 * guard.
	 */
	private void myfinish() {
		pdialog = null;
		sortListView = null;
		sideBar = null;
		dialog = null;
		adapter = null;
		mClearEditText = null;
		SourceDateList = null;
		actionbarLayout = null;
		backBtn = null;
		saveBtn = null;
		titleText = null;
		characterParser = null;
		datas = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key behaves like the back button and returns true, so the default handling
			// is skipped.
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
}
