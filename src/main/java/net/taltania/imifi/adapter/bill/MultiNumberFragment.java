/*
 * Shows one of three lists inside CallPhoneActivity, chosen by the int index given to
 * getFragmentInstance: 0 lists call records from DBManager with a dial keypad in a PopupWindow, 1
 * lists contacts sorted by letter with a side bar and a search box, and 2 lists SMS messages.
 * onCreateView inflates the list layout and a separate keypad layout, then calls initview, which
 * finds the views, builds the contact rows, configures the popup and finally calls setData to wire
 * the chosen tab. Each handler that opens a call or message screen makes the same choice: when
 * activity.imsi is non-empty the *_1 activity is started with an "imsi" extra, otherwise the plain
 * one. Keypad presses build a StringBuilder mirrored into a TextView whose watcher re-queries call
 * records on each change, and onResume reloads tabs 0 and 2 from the database each time the
 * fragment returns.
 */
package net.taltania.imifi.adapter.bill;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.CallingActivity;
import net.taltania.imifi.activity.CallingActivity_1;
import net.taltania.imifi.activity.MessageActivity;
import net.taltania.imifi.activity.MessageActivity_1;
import net.taltania.imifi.adapter.SortAdapter;
import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.model.Contact;
import net.taltania.imifi.model.ObtainContacts;
import net.taltania.imifi.model.PinyinComparator;
import net.taltania.imifi.model.SMSMessage;
import net.taltania.imifi.model.SortModel;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.SystemUtils;
import net.taltania.imifi.util.database.DBManager;
import net.taltania.imifi.view.sliderbar.ClearEditText;
import net.taltania.imifi.view.sliderbar.SideBar;
import net.taltania.imifi.view.sliderbar.CharacterParser;

/**
 * Acts as the SortAdapter.ContactItemClick callback: the SortAdapter built in setContactData
 * receives this fragment and reports presses on a contact row's call or SMS control to click(),
 * together with the phone string and the name.
 */
public class MultiNumberFragment extends Fragment implements SortAdapter.ContactItemClick{
    boolean isRuning = false;

    private ClearEditText filter_edit = null;
    private LinearLayout message_HitLayout = null;
    private Button btn_Hit = null;
    private Button btn_Call = null;
    private Button message_Call = null;
    private View mult_line = null;
    private ListView billListView = null;
    private TextView dialog = null;
    private TextView emptyView = null;
    private SideBar sidrbar = null;
    private LinearLayout call_HitLayout = null;
    /**
     * Tab index from the fragment arguments: 0 shows call records with the keypad popup, 1 shows
     * contacts, 2 shows SMS messages. Any other value matches no case in setData or onResume, so
     * the list gets no adapter and no handlers.
     */
    private int position = 0;
    private int page = 0;
    /**
     * Host activity, cast from getActivity(); the cast throws ClassCastException in any other
     * host. Every handler that starts a screen reads its imsi field to choose between the *_1
     * activities, which also receive that value as the "imsi" extra, and the plain ones.
     */
    private CallPhoneActivity activity = null;
    private LayoutInflater inflater = null;
    private boolean isLast = false;
    /**
     * Becomes true only when the hide animation started by hidePop finishes, that is after the
     * popup was dismissed; the next btn_Hit tap then reopens the popup and clears it. While false,
     * a btn_Hit tap dismisses the popup and reloads all call records instead.
     */
    private boolean isShow = false;
    private TextView tv = null;
    private ImageView phone_delete = null;
    /**
     * Characters typed on the keypad, created on the first setChar call. tv shows its content
     * after each keypad press, and initview empties it when the view is rebuilt, since the builder
     * outlives the view.
     */
    private StringBuilder sb = null;

    /**
     * Contacts converted by filledData, rebuilt in initview for every tab. setContactData sorts it
     * in place, and filterData hands this same list to the adapter, sorting it again, when the
     * search text is empty.
     */
    private List<SortModel> SourceDateList = null;
    /**
     * Rows behind the call-record list. showCallRecord sets it to every row from queryAllPhone,
     * filterNumString to the rows queryAsPhone returns for the typed digits, and btn_Call dials
     * its first entry when the keypad text is blank.
     */
    private List<CallRecord> callRecords = null;
    private List<SMSMessage> smsInfos = null;
    private SortAdapter adapter;
    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private PinyinComparator pinyinComparator;
    /**
     * 汉字转换成拼音的类
     */
    private CharacterParser characterParser;
    private Context context;
    /**
     * Keypad layout inflated apart from the fragment view; it holds tv, phone_delete and the
     * twelve keys and becomes the popup's content view.
     */
    private View newView = null;
    /**
     * Keypad popup, configured in initview. showPopupWindow shows it below call_HitLayout and its
     * dismiss listener runs hidePop. onResume reads it for tab 0, which relies on initview having
     * run from onCreateView before.
     */
    private PopupWindow popupWindow;
    /**
     * Static, so every instance of this fragment shares it and the latest showCallRecord replaces
     * it. The tab 0 row handlers and filterNumString read whichever adapter is stored here when
     * they run, not one captured when the handlers were wired.
     */
    public static CallRecordListAdapter callAdapter = null;
    public static SMSMessageListAdapter smsAdapter = null;
    private CallPhoneActivity.MyTouchListener mTouchListener = new CallPhoneActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            // handle touch event
            if (event.getAction() == MotionEvent.ACTION_UP) {
            }
        }
    };

    /**
     * Stores the tab index under the "position" argument key, where onCreate reads it back; an
     * instance made without this factory has null getArguments() and fails in onCreate.
     */
    public static MultiNumberFragment getFragmentInstance(int index) {
        MultiNumberFragment newFragment = new MultiNumberFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", index);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /**
     * OnCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("info", "TestFragment-----onCreate");
        // The index is read once here and fixes the tab for the fragment's lifetime; setData and
        // onResume both switch on it.
        this.position = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("info", "TestFragment-----onCreateView");
        // The keypad layout is inflated with attachToRoot false and kept in newView; it is never
        // added to container and only appears as the popup's content.
        View view = inflater.inflate(R.layout.fragment_multinumber_layout, container, false);
        newView = inflater.inflate(R.layout.keybord_layout, container, false);
        activity = (CallPhoneActivity) getActivity();
        // Context of the inflated view, used for every DBManager, adapter and toast in this class;
        // it has to be set before initview, which needs it to read contacts and the display size.
        context = view.getContext();
        //初始化内容
        initview(view);
        page = 0;
        activity.registerMyTouchListener(mTouchListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.out.println("onActivityCreated");
        activity = (CallPhoneActivity) getActivity();
    }

    @Override
    public void onResume() {
        isRuning = true;
        super.onResume();
        // Reloads from the database every time the fragment resumes, so rows changed while another
        // screen was on top show up. Tab 0 also reopens the keypad popup unless it is already
        // showing; tab 1 is not reloaded here. The DBManager is closed once the switch ends.
        DBManager db = new DBManager(context);
        switch (position) {
            case 0:
                showCallRecord(db);
                if (!popupWindow.isShowing()) {
                    showPopupWindow();
                }
                break;
            case 2:
                showSMSMessage(db);
                break;
            default:
                break;
        }
        db.closeDB();
    }

    /**
     * 初始化界面
     *
     * @param view
     */
    private void initview(View view) {
        // 实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();
        // Contacts are read and converted for every tab, not only tab 1; filledData uses
        // characterParser, so the parser must be obtained on the line above first.
        SourceDateList = filledData(ObtainContacts.getObtainContacts(context));
        pinyinComparator = new PinyinComparator();
        billListView = (ListView) view.findViewById(R.id.imifi_bill_fragment_list_view);
        emptyView = (TextView) view.findViewById(R.id.imifi_bill_fragment_empty_view);
        filter_edit = (ClearEditText) view.findViewById(R.id.filter_edit);
        // 字母提示
        dialog = (TextView) view.findViewById(R.id.dialog);
        // 侧边栏
        sidrbar = (SideBar) view.findViewById(R.id.sidrbar);
        // 拨打电话的界面
        call_HitLayout = (LinearLayout) view.findViewById(R.id.call_HitLayout);
        message_Call = (Button) view.findViewById(R.id.message_Call);
        message_HitLayout = (LinearLayout) view.findViewById(R.id.message_HitLayout);
        // 展开输入框
        btn_Hit = (Button) view.findViewById(R.id.btn_Hit);
        // 通话记录拨打按钮
        btn_Call = (Button) view.findViewById(R.id.btn_Call);
        // 分割线
        mult_line = (View) view.findViewById(R.id.mult_line);
        tv = (TextView) newView.findViewById(R.id.phone_num);
        // The display is emptied first and then the builder, so both start blank when the view is
        // rebuilt while sb survives in the fragment.
        tv.setText("");
        if (sb != null && sb.length() > 0) {
            sb.delete(0, sb.length());
        }
        // The watcher is attached after setText("") so that reset does not run filterNumString;
        // from here on every change of tv, from a key or from phone_delete, triggers a call-record
        // query.
        tv.addTextChangedListener(new MyTextChangedListener());
        phone_delete = (ImageView) newView.findViewById(R.id.phone_delete);
        Button num_0 = (Button) newView.findViewById(R.id.num_0);
        Button num_1 = (Button) newView.findViewById(R.id.num_1);
        Button num_2 = (Button) newView.findViewById(R.id.num_2);
        Button num_3 = (Button) newView.findViewById(R.id.num_3);
        Button num_4 = (Button) newView.findViewById(R.id.num_4);
        Button num_5 = (Button) newView.findViewById(R.id.num_5);
        Button num_6 = (Button) newView.findViewById(R.id.num_6);
        Button num_7 = (Button) newView.findViewById(R.id.num_7);
        Button num_8 = (Button) newView.findViewById(R.id.num_8);
        Button num_9 = (Button) newView.findViewById(R.id.num_9);
        Button num_10 = (Button) newView.findViewById(R.id.num_10);
        Button num_11 = (Button) newView.findViewById(R.id.num_11);
        // Every key gets its own MyClistener, which tells keys apart by view id, so a new key
        // needs a case there as well as a listener here.
        phone_delete.setOnClickListener(new MyClistener());
        num_0.setOnClickListener(new MyClistener());
        num_1.setOnClickListener(new MyClistener());
        num_2.setOnClickListener(new MyClistener());
        num_3.setOnClickListener(new MyClistener());
        num_4.setOnClickListener(new MyClistener());
        num_5.setOnClickListener(new MyClistener());
        num_6.setOnClickListener(new MyClistener());
        num_7.setOnClickListener(new MyClistener());
        num_8.setOnClickListener(new MyClistener());
        num_9.setOnClickListener(new MyClistener());
        num_10.setOnClickListener(new MyClistener());
        num_11.setOnClickListener(new MyClistener());
        // 输入框
        popupWindow = new PopupWindow(MyApplication.getInstance());
        // Popup height is two fifths of the second value from SystemUtils.getSystemDisplay,
        // multiplied before the integer division: 1003 gives 2006 / 5 = 401, where dividing first
        // would give 200 * 2 = 400.
        int height = SystemUtils.getSystemDisplay(context)[1] * 2 / 5;
        // A non-focusable popup leaves input focus with the activity window underneath, and
        // setOutsideTouchable lets the popup be informed of touches outside its window.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setHeight(height);
        popupWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        popupWindow.setContentView(newView);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        // Every way the popup closes, btn_Hit's dismiss() included, goes through hidePop, which
        // animates btn_Hit and then sets isShow.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                hidePop();
            }
        });
        // setData runs last because its tab branches use every view found above and, for tab 0,
        // the popup and tv.
        setData();
    }

    /**
     * Wires tab 1: the letter side bar, row taps, the sorted contact adapter, the search box and
     * scroll tracking. adapter is created only here, so filterData and the side-bar and scroll
     * callbacks assume this method has run.
     */
    private void setContactData() {

        sidrbar.setTextView(dialog);
        sidrbar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // The local position shadows the tab index field and holds the first row for the
                // touched letter; -1 means no contact falls under that letter, so the list does
                // not move.
                if (position != -1) {
                    billListView.setSelection(position);
                }

            }
        });
        billListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Uses the same non-empty imsi test as the other handlers to pick
                        // CallingActivity_1, which also gets the imsi, over CallingActivity; both
                        // get the number from the tapped row's SortModel and no name.
                        if (activity.imsi != null
                                && activity.imsi.length() > 0) {
                            Intent ii2 = new Intent(
                                    getActivity(),
                                    CallingActivity_1.class);
                            ii2.putExtra(
                                    "phone",
                                    ((SortModel) adapter
                                            .getItem(position))
                                            .getPhoneNumber());
                            ii2.putExtra("imsi", activity.imsi);
                            getActivity().startActivity(ii2);
                            getActivity().overridePendingTransition(
                                    R.anim.in_from_right_fast,
                                    R.anim.out_to_left_fast);
                        } else {
                            Intent ii2 = new Intent(getActivity(),
                                    CallingActivity.class);
                            ii2.putExtra("phone", ((SortModel) adapter
                                    .getItem(position)).getPhoneNumber());
                            getActivity().startActivity(ii2);
                            getActivity().overridePendingTransition(
                                    R.anim.in_from_right_fast,
                                    R.anim.out_to_left_fast);
                        }
                    }
                });
        // Sorted before the adapter is built, so the rows reach the list grouped by sort letter.
        Collections.sort(SourceDateList, pinyinComparator);
        adapter = new SortAdapter(context, SourceDateList, this);
        billListView.setAdapter(adapter);

        filter_edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each edit filters with the whole current text, not only the changed span.
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        billListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The side bar highlights the sort letter of the topmost visible row as the list
                // scrolls.
                if (adapter.getItem(firstVisibleItem) != null)
                    sidrbar.setChoose(((SortModel) adapter
                            .getItem(firstVisibleItem)).getSortLetters());
            }
        });
    }

    /**
     * Configures the shared layout for the tab: which of the record controls, search box, side
     * bar, divider and SMS controls are visible, what the list shows and what taps on rows and
     * buttons do. Each set*Listener call replaces any listener set before on the same view.
     */
    private void setData() {
        // 记录
        DBManager db = new DBManager(context);
        switch (position) {
            case 0:
                // 记录加载
                call_HitLayout.setVisibility(View.VISIBLE);
                filter_edit.setVisibility(View.GONE);
                sidrbar.setVisibility(View.GONE);
                mult_line.setVisibility(View.VISIBLE);
                message_Call.setVisibility(View.GONE);
                message_HitLayout.setVisibility(View.GONE);
                showCallRecord(db);
                // A long press opens a non-cancelable list dialog; index 0 deletes, 1 dials, 2
                // opens messaging, and index 3, the last item, falls to default and only closes
                // it. position in these callbacks is the pressed row, shadowing the tab field.
                billListView
                        .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                            @Override
                            public boolean onItemLongClick(
                                    AdapterView<?> parent, View view,
                                    final int position, long id) {
                                String[] items = {"刪除记录", "拨打电话", "发送短信", "取消操作"};
                                AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                        .setTitle("请选择要执行的操作")
                                        .setCancelable(false)
                                        .setItems(items, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The record is fetched when an item is chosen, from
                                                // whatever callAdapter holds at that moment, using
                                                // the row captured at the long press.
                                                CallRecord callRecord = (CallRecord) callAdapter.getItem(position);
                                                switch (which) {
                                                    case 0:
                                                        DBManager db = new DBManager(context);
                                                        // Deletes by the record's number wrapped in a
                                                        // one-element array, and a positive count is
                                                        // reported as success. The adapter keeps its current
                                                        // rows; the list shows the database again on a later
                                                        // showCallRecord, from onResume or btn_Hit.
                                                        int result = db.deleteCallRecordAsAddress(new String[]{callRecord.getNumber()});
                                                        if (result > 0) {
                                                            MyToastInfo.ShowToast(context, "删除通话记录完成");
                                                        } else {
                                                            MyToastInfo.ShowToast(context, "删除通话记录失败");
                                                        }
                                                        db.closeDB();
                                                        break;
                                                    case 1:
                                                        // As in the click handlers, only a non-empty imsi
                                                        // takes the CallingActivity_1 route.
                                                        if (activity.imsi != null && activity.imsi.length() > 0) {
                                                            Intent in = new Intent(context, CallingActivity_1.class);
                                                            // The record's name is sent with the number to both
                                                            // call screens.
                                                            in.putExtra("name", callRecord.getName());
                                                            in.putExtra("phone", callRecord.getNumber());
                                                            in.putExtra("imsi", activity.imsi);
                                                            startActivity(in);
                                                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                        } else {
                                                            Intent in = new Intent(context, CallingActivity.class);
                                                            in.putExtra("name", callRecord.getName());
                                                            in.putExtra("phone", callRecord.getNumber());
                                                            startActivity(in);
                                                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                        }
                                                        break;
                                                    case 2:
                                                        // Messaging gets only the record's number, plus the
                                                        // imsi on the *_1 route.
                                                        if (activity.imsi != null && activity.imsi.length() > 0) {
                                                            Intent in = new Intent(context, MessageActivity_1.class);
                                                            in.putExtra("phone", callRecord.getNumber());
                                                            in.putExtra("imsi", activity.imsi);
                                                            startActivity(in);
                                                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                        } else {
                                                            Intent in = new Intent(context, MessageActivity.class);
                                                            in.putExtra("phone", callRecord.getNumber());
                                                            startActivity(in);
                                                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        })
                                        .show();
                                return true;
                            }
                        });
                // A short tap dials the tapped record, reading number and name from
                // callAdapter.getItem separately for each extra.
                billListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (activity.imsi != null
                                && activity.imsi.length() > 0) {
                            Intent ii2 = new Intent(
                                    getActivity(),
                                    CallingActivity_1.class);
                            ii2.putExtra(
                                    "phone",
                                    ((CallRecord) callAdapter
                                            .getItem(position))
                                            .getNumber());
                            ii2.putExtra(
                                    "name",
                                    ((CallRecord) callAdapter
                                            .getItem(position))
                                            .getName());
                            ii2.putExtra("imsi", activity.imsi);
                            getActivity().startActivity(ii2);
                            getActivity().overridePendingTransition(
                                    R.anim.in_from_right_fast,
                                    R.anim.out_to_left_fast);
                        } else {
                            Intent ii2 = new Intent(getActivity(),
                                    CallingActivity.class);
                            ii2.putExtra("phone",
                                    ((CallRecord) callAdapter.getItem(position))
                                            .getNumber());
                            ii2.putExtra("name",
                                    ((CallRecord) callAdapter.getItem(position))
                                            .getName());
                            getActivity().startActivity(ii2);
                            getActivity().overridePendingTransition(
                                    R.anim.in_from_right_fast,
                                    R.anim.out_to_left_fast);
                        }
                    }
                });
                // btn_Hit toggles the keypad by isShow. After a completed hide it reopens the
                // popup; otherwise it dismisses it, which runs hidePop through the dismiss
                // listener, and reloads every record.
                btn_Hit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DBManager db = new DBManager(context);
                        if (isShow) {
                            showPopupWindow();
                            isShow = false;
                        } else {
                            // The full reload drops the keypad filter from the list while the
                            // typed characters stay in sb and tv.
                            popupWindow.dismiss();
                            showCallRecord(db);
                        }
                        db.closeDB();
                    }
                });

                // Call button order: a non-blank keypad entry is dialed after trimming, with no
                // name; otherwise the first row of callRecords with its name; otherwise a toast
                // asks for a number.
                btn_Call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tv != null && tv.getText() != null
                                && tv.getText().toString().trim() != null
                                && tv.getText().toString().trim().length() > 0) {
                            if (activity.imsi != null
                                    && activity.imsi.length() > 0) {
                                Intent ii2 = new Intent(
                                        getActivity(),
                                        CallingActivity_1.class);
                                ii2.putExtra("phone", tv.getText().toString().trim());
                                ii2.putExtra("imsi", activity.imsi);
                                getActivity().startActivity(ii2);
                                getActivity().overridePendingTransition(
                                        R.anim.in_from_right_fast,
                                        R.anim.out_to_left_fast);
                            } else {
                                Intent ii2 = new Intent(getActivity(),
                                        CallingActivity.class);
                                ii2.putExtra("phone", tv.getText().toString().trim());
                                getActivity().startActivity(ii2);
                                getActivity().overridePendingTransition(
                                        R.anim.in_from_right_fast,
                                        R.anim.out_to_left_fast);
                            }
                        } else {
                            // Reached when tv is blank. Right after a reload callRecords holds
                            // queryAllPhone's rows and the first of them is dialed; after digits
                            // were typed and erased it holds what queryAsPhone returned for the
                            // empty text.
                            if (callRecords != null && callRecords.size() > 0) {
                                if (activity.imsi != null
                                        && activity.imsi.length() > 0) {
                                    Intent ii2 = new Intent(
                                            getActivity(),
                                            CallingActivity_1.class);
                                    ii2.putExtra(
                                            "phone",
                                            callRecords.get(0).getNumber());
                                    ii2.putExtra(
                                            "name",
                                            callRecords.get(0)
                                                    .getName());
                                    ii2.putExtra("imsi", activity.imsi);
                                    getActivity().startActivity(ii2);
                                    getActivity().overridePendingTransition(
                                            R.anim.in_from_right_fast,
                                            R.anim.out_to_left_fast);
                                } else {
                                    Intent ii2 = new Intent(getActivity(),
                                            CallingActivity.class);
                                    ii2.putExtra("phone", callRecords.get(0).getNumber());
                                    ii2.putExtra("name",
                                            callRecords.get(0)
                                                    .getName());
                                    getActivity().startActivity(ii2);
                                    getActivity().overridePendingTransition(
                                            R.anim.in_from_right_fast,
                                            R.anim.out_to_left_fast);
                                }
                            } else {
                                MyToastInfo.ShowToast(getActivity(),
                                        "请输入电话号码");
                            }
                        }
                    }
                });
                break;
            // Tab 1 hides the record and SMS controls and shows the search box and side bar;
            // setContactData installs the contact adapter and its handlers.
            case 1:
                // 联系人加载
                call_HitLayout.setVisibility(View.GONE);
                filter_edit.setVisibility(View.VISIBLE);
                sidrbar.setVisibility(View.VISIBLE);
                message_Call.setVisibility(View.GONE);
                message_HitLayout.setVisibility(View.GONE);
                mult_line.setVisibility(View.GONE);
                setContactData();
                break;
            // Tab 2 shows the SMS controls and list; its long-press menu has three items: 0
            // deletes, 1 opens the conversation, 2 only closes the dialog.
            case 2:
                // 短信加载
                call_HitLayout.setVisibility(View.GONE);
                filter_edit.setVisibility(View.GONE);
                sidrbar.setVisibility(View.GONE);
                mult_line.setVisibility(View.VISIBLE);
                message_Call.setVisibility(View.VISIBLE);
                message_HitLayout.setVisibility(View.VISIBLE);
                showSMSMessage(db);
                billListView
                        .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                            @Override
                            public boolean onItemLongClick(
                                    android.widget.AdapterView<?> parent,
                                    View view, final int position, long id) {
                                String[] items = {"刪除短信", "查看短信", "取消操作"};
                                AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                        .setTitle("请选择要执行的操作")
                                        .setCancelable(false)
                                        .setItems(items, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The message is read from smsAdapter when an item
                                                // is chosen, using the row captured at the long
                                                // press.
                                                SMSMessage smsMessage = (SMSMessage) smsAdapter.getItem(position);
                                                switch (which) {
                                                    case 0:
                                                        DBManager db = new DBManager(context);
                                                        // Deletes by the message's address; as with call
                                                        // records, the shown list changes only on a later
                                                        // showSMSMessage, such as from onResume.
                                                        int result = db.deleteSMSAsAddress(new String[]{smsMessage.getAddress()});
                                                        if (result > 0) {
                                                            MyToastInfo.ShowToast(context, "删除短信记录完成");
                                                        } else {
                                                            MyToastInfo.ShowToast(context, "删除短信记录失败");
                                                        }
                                                        db.closeDB();
                                                        break;
                                                    case 1:
                                                        if (activity.imsi != null
                                                                && activity.imsi.length() > 0) {
                                                            Intent ii2 = new Intent(getActivity(),
                                                                    MessageActivity_1.class);
                                                            ii2.putExtra("phone", ((SMSMessage) smsAdapter.getItem(position)).getAddress());
                                                            ii2.putExtra("imsi", activity.imsi);
                                                            getActivity().startActivity(ii2);
                                                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                        } else {
                                                            Intent ii2 = new Intent(getActivity(),
                                                                    MessageActivity.class);
                                                            ii2.putExtra("phone", ((SMSMessage) smsAdapter.getItem(position)).getAddress());
                                                            getActivity().startActivity(ii2);
                                                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        })
                                        .show();
                                return true;
                            }
                        });
                // A row tap opens messaging for the tapped message's address.
                billListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (activity.imsi != null && activity.imsi.length() > 0) {
                            Intent ii2 = new Intent(getActivity(), MessageActivity_1.class);
                            ii2.putExtra("phone", ((SMSMessage) smsAdapter.getItem(position)).getAddress());
                            ii2.putExtra("imsi", activity.imsi);
                            getActivity().startActivity(ii2);
                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        } else {
                            Intent ii2 = new Intent(getActivity(), MessageActivity.class);
                            ii2.putExtra("phone", ((SMSMessage) smsAdapter.getItem(position)).getAddress());
                            getActivity().startActivity(ii2);
                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    }
                });

                // message_Call opens messaging with no phone extra, only the imsi on the *_1
                // route.
                message_Call.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (activity.imsi != null && activity.imsi.length() > 0) {
                            Intent ii2 = new Intent(getActivity(), MessageActivity_1.class);
                            ii2.putExtra("imsi", activity.imsi);
                            getActivity().startActivity(ii2);
                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        } else {
                            Intent ii2 = new Intent(getActivity(), MessageActivity.class);
                            getActivity().startActivity(ii2);
                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    }
                });
                db.closeDB();
                break;
            default:
                break;
        }
    }

    /**
     * Loads every call record and installs a new static callAdapter over that list; the caller
     * creates the DBManager and owns it.
     */
    private void showCallRecord(DBManager db) {
        callRecords = new ArrayList<CallRecord>();
        callRecords = db.queryAllPhone();
        callAdapter = new CallRecordListAdapter(context, callRecords, false);
        billListView.setAdapter(callAdapter);
    }

    /**
     * Loads every SMS message and installs a new static smsAdapter over that list; the caller owns
     * the DBManager.
     */
    private void showSMSMessage(DBManager db) {
        smsInfos = new ArrayList<SMSMessage>();
        smsInfos = db.queryAllMessage();
        smsAdapter = new SMSMessageListAdapter(context, smsInfos);
        billListView.setAdapter(smsAdapter);
    }

    // 下拉刷新
    public void onRefresh() {
    }

    // 上拉加载
    public void onLoadMore() {
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     *
     * @param filterStr
     */
    public void filterData(String filterStr) {
        // A contact passes when its number contains the text, its name contains it, or the name's
        // converted form from characterParser.getSelling starts with it.
        List<SortModel> filterDateList = new ArrayList<SortModel>();
        // TextUtils.isEmpty is true for null and "", and then the list is SourceDateList itself,
        // not a copy, so the sort below reorders the source list too.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = SourceDateList;
        } else {
            filterDateList.clear();
            for (SortModel sortModel : SourceDateList) {
                String name = sortModel.getName();
                String number = sortModel.getPhoneNumber();
                // Example: "138" keeps a contact numbered 13800001111 by the number test even if
                // neither name test matches.
                if (number.contains(filterStr)
                        || name.indexOf(filterStr.toString()) != -1
                        || characterParser.getSelling(name).startsWith(
                        filterStr.toString())) {
                    filterDateList.add(sortModel);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterDateList, pinyinComparator);
        // The result is sorted by pinyinComparator before it reaches the adapter, so the order in
        // which matches were found does not matter.
        adapter.updateListView(filterDateList);
    }

    /**
     * Converts contacts to SortModel rows in input order, copying name and number and deriving a
     * sort letter; an empty input list gives an empty result.
     */
    private List<SortModel> filledData(List<Contact> date) {
        List<SortModel> mSortList = new ArrayList<SortModel>();

        for (int i = 0; i < date.size(); i++) {
            SortModel sortModel = new SortModel();
            sortModel.setName(date.get(i).getContactName());
            sortModel.setPhoneNumber(date.get(i).getPhoneNumber());
            // 汉字转换成拼音
            String name = date.get(i).getContactName();
            String sortString;
            if (TextUtils.isEmpty(name)) {
                sortString = "";
            } else {
                // The sort key is the first character of the name's converted form, upper-cased: a
                // converted form starting with "li" gives "L". This needs characterParser set and
                // a non-empty getSelling result.
                sortString = characterParser.getSelling(name).substring(0, 1)
                        .toUpperCase();
            }

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }

            mSortList.add(sortModel);
        }
        return mSortList;

    }

    @SuppressLint("SimpleDateFormat")
    private String getNowDate() {
        // Formats the current time with the default locale and time zone as a 19-character
        // year-month-day hours:minutes:seconds string; the lint suppression covers building
        // SimpleDateFormat without an explicit Locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date time = new Date();
        String formatTime = sdf.format(time);
        return formatTime;
    }

    /**
     * Turns btn_Hit half a turn counter-clockwise about its centre over 300 ms and keeps it turned
     * through fillAfter, then shows the keypad popup directly below call_HitLayout with no offset.
     */
    public void showPopupWindow() {
        RotateAnimation animation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        btn_Hit.startAnimation(animation);
        popupWindow.showAsDropDown(call_HitLayout,0,0);
    }

    /**
     * Handles all twelve keys and phone_delete by view id: num_10 types '*', num_11 types '#', and
     * the other keys their digit.
     */
    class MyClistener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Deleting removes the last character and hides the delete icon when that was the
                // only one: "13" becomes "1" with the icon still visible, then "" with it hidden.
                // With nothing typed it only resets tv.
                case R.id.phone_delete:
                    if (sb != null && sb.toString().length() > 0) {
                        if (sb.length() == 1) {
                            phone_delete.setVisibility(View.INVISIBLE);
                        }
                        sb.delete(sb.length() - 1, sb.length());
                        tv.setText(sb.toString());
                    } else {
                        tv.setText("");
                    }
                    break;
                case R.id.num_1:
                    setChar('1');
                    break;
                case R.id.num_2:
                    setChar('2');
                    break;
                case R.id.num_3:
                    setChar('3');
                    break;
                case R.id.num_4:
                    setChar('4');
                    break;
                case R.id.num_5:
                    setChar('5');
                    break;
                case R.id.num_6:
                    setChar('6');
                    break;
                case R.id.num_7:
                    setChar('7');
                    break;
                case R.id.num_8:
                    setChar('8');
                    break;
                case R.id.num_9:
                    setChar('9');
                    break;
                case R.id.num_10:
                    setChar('*');
                    break;
                case R.id.num_0:
                    setChar('0');
                    break;
                case R.id.num_11:
                    setChar('#');
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Re-queries call records for the current keypad text and swaps them into the existing
     * callAdapter rather than making a new one; MyTextChangedListener runs it on every change of
     * tv.
     */
    private void filterNumString(String str) {
        DBManager manager = new DBManager(context);
        callRecords = manager.queryAsPhone(str);
        callAdapter.changeData(callRecords, false);
    }

    /**
     * Appends one key's character, creating sb on first use, and shows the delete icon because the
     * text is now non-empty; setting tv then triggers the record query.
     */
    private void setChar(char str) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        sb.append(str);
        phone_delete.setVisibility(View.VISIBLE);
        tv.setText(sb.toString());
    }

    /**
     * Called by SortAdapter for a contact row's call or SMS control; other view ids are ignored.
     * Spaces are stripped from the number before it is passed, so "138 0000 1111" becomes
     * "13800001111".
     */
    @Override
    public void click(View v, String phone, String name) {
        switch (v.getId()) {
            case R.id.contact_Call:
                if (activity.imsi != null
                        && activity.imsi.length() > 0) {
                    Intent ii2 = new Intent(
                            getActivity(),
                            CallingActivity_1.class);
                    ii2.putExtra(
                            "phone",
                            phone.replaceAll(" ", ""));
                    ii2.putExtra("imsi", activity.imsi);
                    ii2.putExtra("name", name);
                    getActivity().startActivity(ii2);
                    getActivity().overridePendingTransition(
                            R.anim.in_from_right_fast,
                            R.anim.out_to_left_fast);
                } else {
                    Intent ii2 = new Intent(getActivity(),
                            CallingActivity.class);
                    ii2.putExtra("phone", phone.replaceAll(" ", ""));
                    ii2.putExtra("name", name);
                    getActivity().startActivity(ii2);
                    getActivity().overridePendingTransition(
                            R.anim.in_from_right_fast,
                            R.anim.out_to_left_fast);
                }
                break;
            // SMS passes only the stripped number, plus the imsi on the *_1 route; the name is not
            // sent.
            case R.id.contact_SMS:
                if (activity.imsi != null
                        && activity.imsi.length() > 0) {
                    Intent ii2 = new Intent(getActivity(),
                            MessageActivity_1.class);
                    ii2.putExtra("phone", phone.replaceAll(" ", ""));
                    ii2.putExtra("imsi", activity.imsi);
                    getActivity().startActivity(ii2);
                    getActivity().overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
                } else {
                    Intent ii2 = new Intent(getActivity(),
                            MessageActivity.class);
                    ii2.putExtra("phone", phone.replaceAll(" ", ""));
                    getActivity().startActivity(ii2);
                    getActivity().overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plays R.anim.call_hit on btn_Hit when the popup closes and sets isShow once it ends;
     * attaching the listener after startAnimation still works because the animation only advances
     * on later frames.
     */
    private void hidePop() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.call_hit);
        btn_Hit.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isShow = true;
            }
        });
    }

    /**
     * Watches tv, not an editable field: each keypad press or deletion passes the full new text to
     * filterNumString.
     */
    class MyTextChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            filterNumString(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }
}
