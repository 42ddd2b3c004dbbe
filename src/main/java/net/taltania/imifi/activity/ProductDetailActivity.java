/*
 * Shows one product family passed in as JSON under the "productlist" extra. The first product
 * fills the header text, each product adds a color choice, and a remote image list fills the icon
 * gallery. Two bottom popups are built once in initdata: a half-screen specification sheet and a
 * three-fifths-screen color and quantity picker. onClick handles taps from the page and from both
 * popups. productId holds the current choice and changes when the color adapter reports a tap, and
 * Submit sends that product, its quantity text and its id to CommitOrderActivity.
 */
package net.taltania.imifi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterProductChooseColors;
import net.taltania.imifi.model.Product;
import net.taltania.imifi.model.ProductDetail;
import net.taltania.imifi.model.ProductList;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.SystemUtils;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.ProDuctDetailIconView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品详情界面
 */
public class ProductDetailActivity extends BaseActivity implements
		View.OnClickListener, AdapterProductChooseColors.ChooseProductColorsListener {
	/**
	 * Assigned in initdata, not in onCreate, but before the popups are built, which inflate views
	 * and load images through it.
	 */
	private Context context;
	private ProDuctDetailIconView detailIconView;
	private TextView tv_DetailTitle;
	private TextView tv_ProductMoney;
	private TextView tv_ProductName;
	private TextView tv_ProductDetailInfo;
	private TextView tv_ChooseProductColor;
	private TextView tv_BuyImmediately;
	
	/**
	 * These three views live inside the color popup and stay null until showChooseColors runs,
	 * which is why onClick and onClickChooseColor check them first.
	 */
	private ImageView iv_ProductIcon = null;
	private TextView tv_ProductConfirm = null;
	private TextView tv_ProductCount = null;
	
	private ProductList productlist = null;
	/**
	 * Maps each color to its product id; when two products share a color, the later product's id
	 * replaces the earlier one.
	 */
	private Map<String, Integer> ids = null;
	/**
	 * Colors in product order with duplicates kept; the specification sheet joins them into one
	 * line.
	 */
	private List<String> productColors = null;
	private PopupWindow popupProductDetail = null;
	private PopupWindow popupChooseColors = null;
	
	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	/**
	 * Stays 0 until showChooseColors finds a product whose show flag is 1 or a color is tapped;
	 * Submit opens an order only for a product whose id equals this value.
	 */
	private int productId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_productdetail_layout);
		MyApplication.addActivity(this);
		String productStr = getIntent().getStringExtra("productlist");
		productlist = JsonUtil.createJsonBean(productStr, ProductList.class);
		
		// initview must run first because initdata writes into the views it looks up, and
		// initListener needs those same views to be non-null.
		initview();
		initdata();
		initListener();
	}

	private void initListener() {
		backBtn.setOnClickListener(this);
		tv_ProductDetailInfo.setOnClickListener(this);
		tv_ChooseProductColor.setOnClickListener(this);
		tv_BuyImmediately.setOnClickListener(this);
	}
	
	private void initdata() {
		context = this;
		titleText.setText("产品详情");
		backBtn.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
		ids = new HashMap<String, Integer>();
		productColors = new ArrayList<String>();
		// With a null or empty list, no header text or images are set and both popups stay null,
		// so the rows that would open them do nothing.
		if (productlist.getProducts() != null && productlist.getProducts().size() > 0) {
			for (Product pro: productlist.getProducts()) {
				String color = pro.getDetail().getProduct_color();
				productColors.add(color);
				ids.put(color, pro.getId());
			}
			// The header always comes from the first product, even when another product carries
			// the show flag.
			Product p = productlist.getProducts().get(0);
			tv_DetailTitle.setText(p.getDetail().getProduct_info());
			tv_ProductMoney.setText(p.getMoney());
			tv_ProductName.setText(p.getModel());

			getProductDetailImages(productlist.getProducts().get(0).getId());
			// Both popups are built here, and showChooseColors also sets the starting productId.
			showProductDetailInfo();
			showChooseColors();
		}
	}

	/**
	 * Returns 0 for text that is not a whole number, for example "" or "abc", so Plus then shows 1
	 * and Reduce leaves the text as it is.
	 */
	private int parseCount() {
		try {
			return Integer.parseInt(tv_ProductCount.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Queues a request for the product's images. Only a reply with code 200 and a "response" array
	 * changes the gallery: each array element is read as a string and the whole list goes to
	 * detailIconView. Other codes, missing keys and failed requests leave the gallery unchanged,
	 * and a JSONException is only printed.
	 */
	private void getProductDetailImages(int id){
		String url = "http://shop.example/appgoodsimages?productId=" + id;
		System.out.println("url:" + url);
		
		VolleyUtil jsonRequest = new VolleyUtil(url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response:" + response);
						try {
							if (response.has("code")) {
								List<String> images = new ArrayList<String>();
								if (response.getInt("code") == 200) {
									if (response.has("response")) {
										JSONArray array = response.getJSONArray("response");
										for (int i = 0; i < array.length(); i++) {
											images.add(array.getString(i));
										}
										detailIconView.setImageUrls(images);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, null, 0);
		// The request runs off the UI thread, and the listener above is called later with the
		// reply.
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		
	}

	/** 初始化界面 */
	private void initview() {
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_product_detail_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView) actionbarLayout.findViewById(R.id.imifi_title_str);
		
		detailIconView = (ProDuctDetailIconView) findViewById(R.id.detailIconView);
		tv_DetailTitle = (TextView) findViewById(R.id.tv_DetailTitle);
		tv_ProductMoney = (TextView) findViewById(R.id.tv_ProductMoney);
		tv_ProductName = (TextView) findViewById(R.id.tv_ProductName);
		tv_ProductDetailInfo = (TextView) findViewById(R.id.tv_ProductDetailInfo);
		tv_ChooseProductColor = (TextView) findViewById(R.id.tv_ChooseProductColor);
		tv_BuyImmediately = (TextView) findViewById(R.id.tv_BuyImmediately);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.imifi_back_btn:
			myfinish();
			break;
		// Keeps the quantity at one or more: "2" becomes "1", while "1" stays "1", and so do "0"
		// and unparsable text, since their parsed value is not above 1.
		case R.id.btn_ReduceCount:
			if (tv_ProductCount != null) {
				int count = parseCount();
				if (count > 1) {
					tv_ProductCount.setText((count - 1) + "");
				}
			}
			break;
		// There is no upper limit here; "5" becomes "6".
		case R.id.btn_PlusCount:
			if (tv_ProductCount != null) {
				int count = parseCount();
				tv_ProductCount.setText((count + 1) + "");
			}
			break;
		case R.id.btn_Cancel:
			popupChooseColors.dismiss();
			break;
		// The quantity goes out as the raw text of the field, not as the parsed number, and the
		// product is looked up by the current productId.
		case R.id.btn_Submit:
			if (tv_ProductCount != null) {
				String count = tv_ProductCount.getText().toString();
				for (Product pro:productlist.getProducts()) {
					if (pro.getId() == productId) {
						Intent ii = new Intent(ProductDetailActivity.this, CommitOrderActivity.class);
						ii.putExtra("product", pro.getDetail());
						ii.putExtra("number", count);
						ii.putExtra("id", productId);
						startActivity(ii);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}

			}
			break;
		// Both popups are anchored to the detail_bottom view with bottom gravity, so they slide up
		// from the screen's lower edge.
		case R.id.tv_ProductDetailInfo:
			if (popupProductDetail != null) {
				popupProductDetail.showAtLocation((View) findViewById(R.id.detail_bottom), Gravity.BOTTOM, 0, 0);
			}
			break;
		case R.id.tv_ChooseProductColor:
			if (popupChooseColors != null) {
				popupChooseColors.showAtLocation((View) findViewById(R.id.detail_bottom), Gravity.BOTTOM, 0, 0);
			}
			break;
		// Buying opens the same picker as the color row, so an order is only placed through its
		// Submit button.
		case R.id.tv_BuyImmediately:
			if (popupChooseColors != null) {
				popupChooseColors.showAtLocation((View) findViewById(R.id.detail_bottom), Gravity.BOTTOM, 0, 0);
			}
			break;
		// Commit is the close button inside the specification sheet.
		case R.id.btn_Commit:
			popupProductDetail.dismiss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Back leaves only when neither popup is showing. Otherwise one press
	 * dismisses the detail popup if open, else the color popup.
	 */
	private void myfinish(){
		if ((popupProductDetail == null || !popupProductDetail.isShowing())
				&& (popupChooseColors == null || !popupChooseColors.isShowing())) {
			actionbarLayout = null;
			backBtn = null;
			saveBtn = null;
			titleText = null;
			finish();
			// Uses the reverse slide of the in_from_right and out_to_left animation used when the
			// order screen is opened.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			System.gc();
		} else if (popupProductDetail != null
				&& popupProductDetail.isShowing()) {
			popupProductDetail.dismiss();
		} else if (popupChooseColors != null && popupChooseColors.isShowing()) {
			popupChooseColors.dismiss();
		}
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Only Back is handled here. Returning true consumes the key, so myfinish alone decides
        // whether to close a popup or leave the screen.
        if (keyCode != KeyEvent.KEYCODE_BACK) {  
            return super.onKeyDown(keyCode, event);  
        }  
        myfinish();
        return true;  
    }

	/* 显示产品基本信息 */
	public void showProductDetailInfo() {
		View mView = LayoutInflater.from(context).inflate(
				R.layout.activity_productdetailinfo_layout, null);
		Button btn_Commit = (Button) mView.findViewById(R.id.btn_Commit);
		TextView imifi_product_detail_name = (TextView) mView.findViewById(R.id.imifi_product_detail_name);
		TextView imifi_product_detail_version = (TextView) mView.findViewById(R.id.imifi_product_detail_version);
		TextView imifi_product_detail_battery = (TextView) mView.findViewById(R.id.imifi_product_detail_battery);
		TextView imifi_product_detail_time = (TextView) mView.findViewById(R.id.imifi_product_detail_time);
		TextView imifi_product_detail_color = (TextView) mView.findViewById(R.id.imifi_product_detail_color);
		TextView imifi_product_detail_size = (TextView) mView.findViewById(R.id.imifi_product_detail_size);
		TextView imifi_product_detail_weight = (TextView) mView.findViewById(R.id.imifi_product_detail_weight);
		String text = "";
		// For example, ["red","blue"] becomes "red blue " with a trailing space.
		for(String str:productColors){
			text = text + str + " ";
		}
		ProductDetail detail = productlist.getProducts().get(0).getDetail();
		imifi_product_detail_name.setText(detail.getProduct_brand());
		imifi_product_detail_version.setText(detail.getProduct_model());
		imifi_product_detail_battery.setText(detail.getProduct_battery());
		imifi_product_detail_time.setText(detail.getProduct_stand_by_time());
		imifi_product_detail_color.setText(text);
		imifi_product_detail_size.setText(detail.getProduct_size());
		imifi_product_detail_weight.setText(detail.getProduct_weight());
		
		btn_Commit.setOnClickListener(this);
		popupProductDetail = new PopupWindow(MyApplication.getInstance());
		// Half of the display value at index 1 from SystemUtils; for example, 1920 gives a height
		// of 960.
		int height = SystemUtils.getSystemDisplay(context)[1] / 2;
		popupProductDetail.setBackgroundDrawable(null);
		popupProductDetail
				.setFocusable(false);
		popupProductDetail
				.setOutsideTouchable(true);
		popupProductDetail.setHeight(height);
		popupProductDetail.setWidth(LayoutParams.MATCH_PARENT);
		popupProductDetail.setContentView(mView);
		popupProductDetail.setAnimationStyle(R.style.popwin_anim_style);
		popupProductDetail.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupProductDetail.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	}

	/* 选择颜色 */
	public void showChooseColors() {
		View mView = LayoutInflater.from(context).inflate(
				R.layout.activity_productdetail_choosecolor_layout, null);
		iv_ProductIcon = (ImageView) mView.findViewById(R.id.iv_ProductIcon);
		TextView tv_ProductPrice = (TextView) mView.findViewById(R.id.tv_ProductPrice);
		TextView view = (TextView) mView.findViewById(R.id.tv_ProductStock);
		tv_ProductConfirm = (TextView) mView.findViewById(R.id.tv_ProductConfirm);
		TextView tv_ShowTitle = (TextView) mView.findViewById(R.id.tv_ShowTitle);
		GridView gv_ChooseColors = (GridView) mView.findViewById(R.id.gv_ChooseColors);
		Button btn_ReduceCount = (Button) mView.findViewById(R.id.btn_ReduceCount);
		// The quantity field is editable, so its text may not be a number, which parseCount has to
		// handle.
		tv_ProductCount = (EditText) mView.findViewById(R.id.tv_ProductCount);
		TextView btn_PlusCount = (TextView) mView.findViewById(R.id.btn_PlusCount);
		TextView btn_Cancel = (TextView) mView.findViewById(R.id.btn_Cancel);
		TextView btn_Submit = (TextView) mView.findViewById(R.id.btn_Submit);
		// Every product is checked, so if several have show set to 1, the last one in the list
		// sets the final values.
		for (Product pro : productlist.getProducts()) {
			if (pro.getShow() == 1) {
				if (iv_ProductIcon != null) {
					Glide.with(context).load(pro.getPic()).into(iv_ProductIcon);
					if(tv_ProductConfirm != null){
						tv_ProductConfirm.setText("已选："+pro.getDetail().getProduct_color()+" ("+pro.getModel()+") ");
					}
					
				}
				productId = pro.getId();
			}
		}
		Product p = productlist.getProducts().get(0);
		tv_ProductPrice.setText(p.getMoney());
		tv_ShowTitle.setText(p.getTitle());
		AdapterProductChooseColors adapter = new AdapterProductChooseColors(context,  productlist.getProducts(),this);
		gv_ChooseColors.setAdapter(adapter);

		btn_ReduceCount.setOnClickListener(this);
		btn_PlusCount.setOnClickListener(this);
		btn_Cancel.setOnClickListener(this);
		btn_Submit.setOnClickListener(this);

		popupChooseColors = new PopupWindow(MyApplication.getInstance());
		// The multiplication runs before the integer division, so 1000 gives 600.
		int height = SystemUtils.getSystemDisplay(context)[1] * 3 / 5;
		popupChooseColors.setBackgroundDrawable(null);
		popupChooseColors
				.setFocusable(false);
		popupChooseColors.setHeight(height);
		popupChooseColors.setWidth(LayoutParams.MATCH_PARENT);
		popupChooseColors.setContentView(mView);
		popupChooseColors.setAnimationStyle(R.style.popwin_anim_style);
		popupChooseColors.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

	}

	@Override
	public void onClickChooseColor(Product product) {
		if (iv_ProductIcon != null) {
			Glide.with(context).load(product.getPic()).into(iv_ProductIcon);
			if(tv_ProductConfirm != null){
				tv_ProductConfirm.setText("已选："+product.getDetail().getProduct_color()+" ("+product.getModel()+") ");
			}
			productId = product.getId();
			getProductDetailImages(productId);
		}
		
	}
	
}
