/*
 * A banner carousel: a FrameLayout holding a ViewPager of ImageViews with a row of dot indicators
 * below it. setImageUrls, or the GetListTask network callbacks with their cached fallback, fill
 * imageUrls and arrayList and then call initUI. initUI inflates the layout once, rebuilds one
 * ImageView and one dot per URL, and attaches a new adapter and page listener. Images load lazily
 * in instantiateItem from the URL stored in each view's tag. startPlay's SlideShowTask advances
 * currentItem on a background thread and posts to handler so the page changes on the handler's
 * thread, while onPageSelected keeps currentItem and the dots in step with manual swipes.
 */
package net.taltania.imifi.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.BannersActivity;
import net.taltania.imifi.activity.MainActivity;
import net.taltania.imifi.model.Banner;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.BitmapUtil;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.ReadFile;
import net.taltania.imifi.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProDuctDetailIconView extends FrameLayout {

    // 自定义轮播图的资源
    private String[] imageUrls;

    /** 图片轮播条目数量 */
    private final static int IMAGE_COUNT = 3;
    /** 自动轮播的时间间隔 */
    private final static int TIME_INTERVAL = 6;
    /** 自动轮播启用开关 */
    private final static boolean isAutoPlay = true;

    // 放轮播图片的ImageView 的list
    private List<ImageView> imageViewsList;
    // 放圆点的View的list
    private List<View> dotViewsList;

    /**
     * Looked up in initUI, so it stays null until non-empty URLs are first supplied; handler and
     * SlideShowTask dereference it.
     */
    private ViewPager viewPager;
    // 当前轮播页
    private int currentItem = 0;

    // 定时任务
    private ScheduledExecutorService scheduledExecutorService;

    private List<Banner> banners = null;

    private Context context;

    /**
     * Holds one Banner per slide, in the same order as imageUrls, and MyViewClickListener reads
     * the title and link by that position.
     */
    private ArrayList<Banner> arrayList = new ArrayList<Banner>();

    // 切换到当前轮播页
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The Handler has no explicit looper, so it runs on the thread that constructed this
            // view, away from the scheduler thread. It reads the currentItem that SlideShowTask
            // has just updated.
            viewPager.setCurrentItem(currentItem);
        }
    };

    public ProDuctDetailIconView(Context context) {
        this(context, null);
    }

    public ProDuctDetailIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProDuctDetailIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        initData();
    }

    /**
     * 开始轮播图切换
     */
    private void startPlay() {
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first advance comes after 1 second, then one every 4 seconds, all on a single
        // background thread.
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4, TimeUnit.SECONDS);
    }

    /**
     * 停止轮播图切换
     */
    private void stopPlay() {
        // Needs startPlay to have run first, since the executor field is null until then; shutdown
        // stops further ticks.
        scheduledExecutorService.shutdown();
    }

    /**
     * 初始化相关Data
     */
    private void initData() {
        imageViewsList = new ArrayList<ImageView>();
        dotViewsList = new ArrayList<View>();
    }

    /**
     * 设置图片的URL添加到imageUrls，并且重新构建图片界面
     *
     * @param list
     */
    public void setImageUrls(List<String> list) {
        // The array is sized to the list. Each URL is also wrapped in a Banner with an empty title
        // and link, so clicking these slides opens nothing.
        imageUrls = new String[list.size()];
        arrayList.clear();
        for (int i = 0; i < list.size(); i++) {
            Banner banner = new Banner();
            banner.setSrc(list.get(i));
            banner.setTitle("");
            banner.setUrl("");
            arrayList.add(banner);

            imageUrls[i] = list.get(i);
        }
        initUI(getContext());

        invalidate();
    }

    /**
     * 初始化Views等UI
     */
    private void initUI(Context context) {
        // With no URLs the current pages and dots are left exactly as they were.
        if (imageUrls == null || imageUrls.length == 0)
            return;
        // The layout is inflated into this view only once; later calls reuse the ViewPager and dot
        // row that are already there.
        if (findViewById(R.id.viewPager) == null)
            LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);

        LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
        // Old dots and page views are cleared so that rebuilding for a new list does not stack on
        // the previous one.
        dotLayout.removeAllViews();
        imageViewsList.clear();
        dotViewsList.clear();

        // 圆点个数与图片个数相等
        for (int i = 0; i < imageUrls.length; i++) {
            ImageView view = new ImageView(context);
            // The URL kept in the tag is read back by instantiateItem when the page is first
            // needed.
            view.setTag(imageUrls[i]);
            if (i == 0)//给一个默认图片
                view.setBackgroundResource(R.drawable.abouttop);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            imageViewsList.add(view);
            ImageView dotView = new ImageView(context);
            // Only the first dot starts highlighted, matching page 0 of the new adapter.
            dotView.setBackgroundResource(i == 0 ? R.drawable.dot_focus_1 : R.drawable.dot_blur);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            //此处params.leftMargin间距不合适的话可以修改
            params.leftMargin = 4;
            params.rightMargin = 4;
            dotLayout.addView(dotView, params);

            dotViewsList.add(dotView);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // A new adapter each rebuild makes getCount follow the new imageViewsList size.
        viewPager.setAdapter(new MyPagerAdapter());// 设置填充ViewPager页面的适配器
        viewPager.setOnPageChangeListener(new MyPageChangeListener());// 设置页面更新监听器

    }

    // 避免Bitmap导致的OOM
    private void destoryBitmaps() {
        // Expects at least IMAGE_COUNT entries in imageViewsList; it clears each drawable's
        // callback so the drawable stops referencing its view.
        for (int i = 0; i < IMAGE_COUNT; i++) {
            ImageView imageView = imageViewsList.get(i);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                //解除drawable对view的引用
                drawable.setCallback(null);
            }
        }

    }

    /**
     * 执行轮播切换任务的任务类
     */
    private class SlideShowTask implements Runnable {
        @Override
        public void run() {
            // Advances modulo the page count, so with 3 images item 2 wraps to 0. The empty
            // message only wakes handler, which reads currentItem itself.
            synchronized (viewPager) {
                currentItem = (currentItem + 1) % imageViewsList.size();
                handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
            }
        }

    }

    /**
     * 当ViewPager中页面的状态发生改变时调用
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        // 手动滑动切换标志
        boolean isAutoPlay = false;

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // The states follow ViewPager's scroll states: 0 idle, 1 dragging, 2 settling. The
            // listener's own isAutoPlay is set false while the user drags and true while the page
            // settles.
            switch (arg0) {
                case 0:
                    if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !isAutoPlay) {
                    } else if (viewPager.getCurrentItem() == 0 && !isAutoPlay) {
                    }
                    break;
                case 1:// 手势滑动中
                    isAutoPlay = false;
                    break;
                case 2:// 界面切换中
                    isAutoPlay = true;
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
            // Syncing currentItem means the next automatic advance continues from the page the
            // user swiped to, not the old one.
            currentItem = pos;
            for (int i = 0; i < dotViewsList.size(); i++) {
                if (i == pos) {
                    //改变圆点实现
                    dotViewsList.get(pos).setBackgroundResource(R.drawable.dot_focus_1);
                } else {
                    dotViewsList.get(i).setBackgroundResource(R.drawable.dot_blur);
                }
            }
        }

    }

    /**
     * 填充ViewPager页面的适配器
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            // Only a view with a non-blank URL tag is loaded and added to the pager; otherwise
            // null is returned and nothing is added.
            ImageView imageView = imageViewsList.get(arg1);
            Object obj = null;
            if (imageView.getTag() != null && !imageView.getTag().toString().trim().equals("")) {
                BitmapUtil.loadImageByVolley(imageView.getTag().toString().trim(), imageView, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());//加载网络图片
                ((ViewPager) arg0).addView(imageViewsList.get(arg1));
                obj = imageViewsList.get(arg1);
            } else {
            }
            return obj;
        }

        @Override
        public int getCount() {
            return imageViewsList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The identity check works because instantiateItem returns the page's ImageView
            // itself.
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it is given.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }

    }


    // 异步加载轮播图数据
    class GetListTask extends AsyncTask<String, Integer, Boolean> {

        boolean result = false;

        @Override
        protected Boolean doInBackground(String... params) {
            // doInBackground only builds and queues this GET request; the listeners below run
            // later, when Volley delivers the response or the error.
            VolleyUtil request = new VolleyUtil("http://www.banner-host.example/rotation",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A "Cookie" field in the body is stored locally before anything
                                // else is parsed.
                                if (response.has("Cookie"))
                                    AppUtils.setLocalCookie(context, response.getString("Cookie"));

                                if (response.has("code")) {
                                    int code = response.getInt("code");
                                    // Only code 200 rebuilds the carousel; other codes leave the
                                    // UI unchanged and still set result to true.
                                    if (code == 200) {
                                        JSONArray jsonArray = response.getJSONArray("response");
                                        imageUrls = new String[jsonArray.length()];

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);
                                            Banner banner = new Banner();
                                            banner.setSrc(object.getString("src"));
                                            banner.setTitle(object.getString("title"));
                                            banner.setUrl(object.getString("url"));
                                            arrayList.add(banner);
                                            // Each relative src is prefixed with the same host
                                            // base as the request, so src "a.png" becomes that
                                            // base plus "a.png".
                                            imageUrls[i] = "http://www.banner-host.example/" + object.getString("src");
                                        }

                                        banners = JsonUtil.createJsonToListBean(jsonArray.toString(), Banner.class);
                                        if (banners != null) {
                                            // The raw array is saved under the "banners" key,
                                            // which is what the error listener reads back.
                                            ReadFile.putStr("banners", jsonArray.toString());

                                            initUI(getContext());
                                        }
                                    }
                                }
                                result = true;
                            } catch (JSONException e) {
                                result = false;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // 网络失败时使用缓存的轮播图数据
                            String res = ReadFile.getFile("banners");
                            if (res != null) {
                                banners = JsonUtil.createJsonToListBean(res.toString(), Banner.class);
                                if (banners != null) {
                                    imageUrls = new String[banners.size()];
                                    for (int i = 0; i < banners.size(); i++) {
                                        Banner banner = banners.get(i);

                                        arrayList.add(banner);
                                        imageUrls[i] = "http://www.banner-host.example/" + banner.getSrc();
                                    }
                                    initUI(getContext());
                                }
                            }

                        }
                    }, null, Request.Method.GET);

            // The request goes onto the application-wide Volley queue.
            MyApplication.getInstance().getRequestQueue().add(request);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            if (result) {
            }
        }
    }

    /**
     * 点击轮播图时跳转到对应的链接页面
     */
    class MyViewClickListener implements OnClickListener {
        /**
         * A position into arrayList that picks which banner's link and title to open.
         */
        private int i = 0;

        public MyViewClickListener(int i) {
            this.i = i;
        }

        @Override
        public void onClick(View v) {
            // Opens the link page only when the banner at position i has a non-empty url, passing
            // its url and title as extras.
            if (arrayList != null && arrayList.size() > 0) {
                if (arrayList.get(i).getUrl() != null && !arrayList.get(i).getUrl().isEmpty()) {
                    Intent intent = new Intent(getContext(), BannersActivity.class);
                    intent.putExtra("URL", arrayList.get(i).getUrl());
                    intent.putExtra("title", arrayList.get(i).getTitle());
                    // The cast requires that this view was created with a MainActivity context;
                    // otherwise the slide transition call throws ClassCastException.
                    getContext().startActivity(intent);
                    ((MainActivity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }

        }
    }

}
