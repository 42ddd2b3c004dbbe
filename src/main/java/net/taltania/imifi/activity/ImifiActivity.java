/*
 * Shows a list of offers fetched from the server. onCreate binds the action bar and list
 * (initview), sets the title and back button (initdata), then sends an asynchronous Volley
 * request. The list adapter is created in init only when the reply has code 200 and a non-empty
 * "response" array that parses into IMIFIActivity beans, so the ListView stays empty until then. A
 * network or server error shows a toast; a JSONException or any other reply leaves the list empty
 * with no message. The back button and the back key both leave through myfinish.
 */
package net.taltania.imifi.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.IMIFIActivityAdapter;
import net.taltania.imifi.model.IMIFIActivity;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 爱米菲生活
 */
public class ImifiActivity extends BaseActivity implements View.OnClickListener
{
	private RelativeLayout actionbarLayout = null;
	private ImageButton backBtn = null;
	private Button saveBtn = null;
	private TextView titleText = null;
	
	private ListView lv_imifi_activity = null;
	private IMIFIActivityAdapter adapter = null;
	private List<IMIFIActivity> imifiActivities = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_aimifi_life_layout);
		
		initview();
		
		// Relies on initview having assigned the action bar views; calling it first would hit null
		// fields.
		initdata();
		
		// Only sends the request; the list is filled later from the response callback.
		getIMiFIActivity();
		
	}
	
	private void initdata()
	{
		titleText.setText("爱菲活动");
		backBtn.setVisibility(View.VISIBLE);
		// INVISIBLE hides the right-hand button but, unlike GONE, keeps the space it takes in the
		// bar.
		saveBtn.setVisibility(View.INVISIBLE);
		
		backBtn.setOnClickListener(this);
	}

	private void initview()
	{
		actionbarLayout = (RelativeLayout) findViewById(R.id.imifi_login_action_bar);
		backBtn = (ImageButton) actionbarLayout.findViewById(R.id.imifi_back_btn);
		saveBtn = (Button) actionbarLayout.findViewById(R.id.title_right_btn);
		titleText = (TextView)actionbarLayout.findViewById(R.id.imifi_title_str);
		
		lv_imifi_activity = (ListView)findViewById(R.id.lv_imifi_activity);
	}
	
	private void init()
	{
		// Each call builds a new adapter over the current imifiActivities list and replaces
		// whatever the ListView showed.
		adapter = new IMIFIActivityAdapter(this, imifiActivities);
		
		lv_imifi_activity.setAdapter(adapter);
		
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) 
		{
			case R.id.imifi_back_btn:
				myfinish();
				break;
	
			default:
				break;
		}
	}
	
	private void myfinish()
	{
		// Only the action bar references are dropped; the list view, adapter and data list are
		// kept.
		actionbarLayout = null; 
		backBtn = null;
		saveBtn = null;
		titleText = null;
		
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		
		System.gc();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			myfinish();
			
			handled = true;
		} 
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	public void getIMiFIActivity()
	{
    	// The authorize id is joined to the query string as is; if it is null, the text "null" is
    	// sent.
    	String url =  "https://www.service.example/packmonthmall?authorize_id="+MyApplication.getInstance().getAuthorize_id();

    	VolleyUtil request = new VolleyUtil(url, new Response.Listener<JSONObject>() 
        {
            @Override
            public void onResponse(JSONObject response) 
            {
            	System.out.println("response="+response);
            	
            	try 
         		{
                	// Every check must pass to reach init: for example, code 500, a missing
                	// "response" key or an empty array all leave the list unchanged with no toast.
                	if(response.has("code"))
        	        {
        	        	if(response.getInt("code") == 200) 
        	        	{
        	        		if(response.has("response")) 
        	        		{
        	        			JSONArray imifiActivities_JSONArray = response.getJSONArray("response");
        	        			
        	        			if(imifiActivities_JSONArray != null && imifiActivities_JSONArray.length()>0) 
        	        			{
        	        				// The array is turned back into text and handed to JsonUtil,
        	        				// which builds the bean list; a null result skips init.
        	        				imifiActivities = JsonUtil.createJsonToListBean(imifiActivities_JSONArray.toString(), IMIFIActivity.class);
        	        				
        	        				if(imifiActivities != null) 
        	        				{
        	        					init();
        	        				}
        	        			}
        	        		}
        	        	}

        	        }
         		} 
         		catch (JSONException e)
         		{

         		}
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) 
            {
            	// Runs only for Volley failures such as a network or HTTP error, not for replies
            	// with an unexpected code.
            	MyToastInfo.ShowToast(ImifiActivity.this, "网络或者服务器异常，请重试");
            }
        },null,0);
    	
    	// Sent through the application-wide request queue.
    	MyApplication.getInstance().getRequestQueue().add(request);
	}

}
