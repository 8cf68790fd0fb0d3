/*
 * Edits one price template: up to six time slots with a price each, plus distance, surcharge,
 * waiting and yongjin values, or one of three preset modes that add a fixed offset to a default
 * template's slot prices. onResume fetches the default template and looks up the template to edit
 * by the edit_template_id setting. When no entry matches, it saves a renamed copy of the default,
 * stores the new id in settings and runs the lookup again through the handler. Picker dialogs fill
 * form fields through the shared curOptionV target, and the money and time pickers copy the rows
 * back into currentPriceItem so that adding and deleting rows can redraw from it. Saving validates
 * the form, sends the template, keeps it as the user's template and, when editing, updates it,
 * each request started on the executor from the previous reply.
 */
package com.gallano.djlm.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJPrice;
import com.gartetia.taxi.core.djentity.CEDJPrices;
import com.gartetia.taxi.core.djentity.CEDJQibu;
import com.gallano.djlm.AppData;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.act.FragAct;
import com.gallano.djlm.helper.ParamSetHelper;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.SPUtil;
import com.gallano.djlm.util.TimeC;
import com.bigkoo.pickerview.OptionsPickerView;
import com.cf.picker.OptionBean;

import java.util.ArrayList;
import java.util.HashMap;

public class ParamSetEditFragment extends Fragment implements CoreMsgListener, View.OnClickListener {

    private final static int MAX_QB_N = 6; // maximum number of start-price time slots
    /**
     * Activity taken in onCreate; used for resources, toasts, the progress dialog and the pickers.
     */
    private Context context;
    /**
     * The same activity cast to FragAct; it runs view updates from network callbacks and performs
     * the final finish or doToParamSet step after a save.
     */
    private FragAct act;
    ProgressBar loadingPb;
    ScrollView mainScrollView;
    private TextView titleRightTv;

    private View viewAll;

    private EditText modeNameV, model_name_et;
    /**
     * Start (timeVn1), end (timeVn2) and price (priceVn) fields of the six slot rows, together
     * with the distance, surcharge, waiting and yongjin fields; each gets a click listener that
     * opens a picker.
     */
    EditText yongjinV, qibuDisV, qibuChaoV, qibuPriceV, waitTimeV, waitPriveV, timeV11, timeV12, timeV21,
            timeV22, priceV1, priceV2, timeV31, timeV32, priceV3, timeV41, timeV42, priceV4, timeV51, timeV52, priceV5,
            timeV61, timeV62, priceV6;
    private TextView djx_zdy;
    private TextView djx_default;
    /**
     * Row containers for slots 1 to 6; updatePriceView shows exactly as many as currentPriceItem
     * has slots.
     */
    View qbAll1, qbAll2, qbAll3, qbAll4, qbAll5, qbAll6;

    /**
     * Index i of each array holds row i + 1 and mirrors currentPriceItem.mArrQibu.get(i); the
     * arrays are filled in onViewCreated before initOptionView reads them.
     */
    EditText[] timeV1Arr = new EditText[MAX_QB_N], timeV2Arr = new EditText[MAX_QB_N], priceVArr = new EditText[MAX_QB_N];
    View[] qbAllArr = new View[MAX_QB_N];
    View[] dividerVArr = new View[MAX_QB_N];

    /**
     * Picker entries built by initOptionS; in the 1-based lists a field value v sits at picker
     * index v - 1, which is how onClick preselects the current value.
     */
    private ArrayList<OptionBean> distancesItemS = new ArrayList<OptionBean>();
    private ArrayList<OptionBean> moneyItemS = new ArrayList<OptionBean>();
    private ArrayList<OptionBean> minuteNo0ItemS = new ArrayList<OptionBean>();
    /**
     * Second-column data for hhmmOpPickerV: a single inner list, minuteItemsInner, holding 0 to
     * 59.
     */
    private ArrayList<ArrayList<OptionBean>> minuteItemS = new ArrayList<ArrayList<OptionBean>>();
    ArrayList<OptionBean> minuteItemsInner = new ArrayList<OptionBean>();
    private ArrayList<OptionBean> yongjinItemS = new ArrayList<OptionBean>();
    private ArrayList<OptionBean> hourItemS = new ArrayList<OptionBean>();

    /**
     * One picker per kind of value, built in initOptionView; every selection listener writes into
     * curOptionV.
     */
    OptionsPickerView distanceOpPickerV;
    OptionsPickerView moneyOpPickerV;
    OptionsPickerView yongjinOpPickerV;
    OptionsPickerView minuteOpPickerV;
    OptionsPickerView hhmmOpPickerV;

    /**
     * Template being edited, the result of clone() on the matching priceArr entry; null until
     * GetPrice finds one, and read by the pickers, add, delete, validation and save.
     */
    CEDJPrice currentPriceItem = null;

    private Object lock = new Object();
    /**
     * Read from the edit_template_id setting in GetPrice; sent as template_id on save when isAdd
     * is false, and compared with the user's template id after the save reply.
     */
    private String edit_template_id;
    MainApp mMainApp;
    /**
     * From the add setting, true when absent; when true, save omits template_id and the keep reply
     * finishes directly instead of calling updateTemplate.
     */
    private boolean isAdd = false;
    /**
     * 0, 1 or 2 for the preset tiles and 3 for custom, set only by the setDefaultView methods;
     * doSave chooses its parameter set from it.
     */
    private int currentModel = 0;
    /**
     * Field that the next picker selection is written into; each click handler sets it before
     * showing a picker.
     */
    private EditText curOptionV;
    private TextView mModeBeizhu;
    private TextView mTime, mTime2, mTime3, mTime4;
    /**
     * Integer prices of the default template's first four slots, parsed in initPriceText; they
     * stay 0 until a parse succeeds, which is what setModeStyle's guard depends on.
     */
    private int price, price2, price3, price4;
    private LinearLayout mModeLay, mMode2Lay;
    private LinearLayout mDefaultLay, mDefault2Lay, mDefault3Lay, mDefault4Lay;
    private TextView mDefaultText, mDefaultText1, mDefaultText2, mDefaultText3, mDefaultText4, mDefaultText5, mDefaultText6;
    private TextView mMode1Price1, mMode1Price2, mMode1Price3, mMode1Price4;
    /**
     * Reply of the default template request; priceArr's first entry becomes defaultprice, modeType
     * entries 0 to 2 are the preset offsets and entry 3 is sent for the custom mode.
     */
    private CEDJDataBox data_box;
    private final int MSG_KEEP_TEMPLATE_SUC = 1, MSG_KEEP_TEMPLATE_FAILED = 2;
    private final int MSG_GET_SAVA = 3;
    private LinearLayout mTimeLay, mTimeLay2, mTimeLay3, mTimeLay4;
    /**
     * First template of the default reply; supplies the shared distance and wait values for preset
     * saves and the slot times and prices shown in the preset panel.
     */
    private CEDJPrice defaultprice;
    private ProgressDialog loadingPd;
    /**
     * Layout params taken from the first two tiles by Getparams and reused as the selected and
     * unselected tile layout; one object is applied to several tiles at once.
     */
    private android.widget.LinearLayout.LayoutParams click_params;
    private android.widget.LinearLayout.LayoutParams noclick_params;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ParamSetEditFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The host activity must be a FragAct, otherwise this cast throws ClassCastException.
        act = (FragAct) getActivity();
        // Lists must be filled here, before onViewCreated hands them to the pickers in
        // initOptionView.
        initOptionS();

        loadingPd = new ProgressDialog(context);
        loadingPd.setMessage("请稍候...");
        loadingPd.setCancelable(true);
        currentModel = 0;
    }

    /**
     * Fills distances 1 to 20, money 1 to 120, yongjin 1 to 30, minutes 1 to 60, the minute column
     * 0 to 59 and hours 0 to 23. Each list is cleared first so a second onCreate does not
     * duplicate entries.
     */
    private void initOptionS() {
        int i = 0;
        distancesItemS.clear();
        for (i = 1; i < 21; i++) {
            distancesItemS.add(new OptionBean("" + i));
        }

        moneyItemS.clear();
        for (i = 1; i < 121; i++) {
            moneyItemS.add(new OptionBean("" + i));
        }
        yongjinItemS.clear();
        for (i = 1; i < 31; i++) {
            yongjinItemS.add(new OptionBean("" + i));
        }

        minuteNo0ItemS.clear();
        for (i = 1; i < 61; i++) {
            minuteNo0ItemS.add(new OptionBean("" + i));
        }

        minuteItemS.clear();
        minuteItemsInner.clear();
        for (i = 0; i < 60; i++) {
            minuteItemsInner.add(new OptionBean("" + i));
        }
        // The two-column picker takes a list of lists for its second column; the single inner list
        // is also the size used by the time listener's modulo.
        minuteItemS.add(minuteItemsInner);

        hourItemS.clear();
        for (i = 0; i < 24; i++) {
            hourItemS.add(new OptionBean("" + i));
        }
    }

    /**
     * Looks up every view, wires click listeners and the pickers, and records the tile layout
     * params; the order of the steps below matters because later steps read fields set by earlier
     * ones.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewAll = view;
        titleRightTv = (TextView) view.findViewById(R.id.title_right_text);
        // The title's right button is hidden, so saving goes through R.id.save even though onClick
        // also handles this id.
        titleRightTv.setVisibility(View.GONE);
        mMainApp = (MainApp) getActivity().getApplication();
        loadingPb = (ProgressBar) view.findViewById(R.id.price_loading_pb);
        loadingPb.setClickable(false);
        mainScrollView = (ScrollView) view.findViewById(R.id.price_main_view);
        view.findViewById(R.id.save).setOnClickListener(this);

        modeNameV = (EditText) view.findViewById(R.id.mode_name);
        timeV11 = (EditText) view.findViewById(R.id.time1_1);
        timeV12 = (EditText) view.findViewById(R.id.time1_2);
        timeV21 = (EditText) view.findViewById(R.id.time2_1);
        timeV22 = (EditText) view.findViewById(R.id.time2_2);
        timeV31 = (EditText) view.findViewById(R.id.time3_1);
        timeV32 = (EditText) view.findViewById(R.id.time3_2);
        timeV41 = (EditText) view.findViewById(R.id.time4_1);
        timeV42 = (EditText) view.findViewById(R.id.time4_2);
        timeV51 = (EditText) view.findViewById(R.id.time5_1);
        timeV52 = (EditText) view.findViewById(R.id.time5_2);
        timeV61 = (EditText) view.findViewById(R.id.time6_1);
        timeV62 = (EditText) view.findViewById(R.id.time6_2);

        // Arrays let the pickers, validation and save address rows by index instead of by field
        // name.
        timeV1Arr[0] = timeV11;
        timeV1Arr[1] = timeV21;
        timeV1Arr[2] = timeV31;
        timeV1Arr[3] = timeV41;
        timeV1Arr[4] = timeV51;
        timeV1Arr[5] = timeV61;

        timeV2Arr[0] = timeV12;
        timeV2Arr[1] = timeV22;
        timeV2Arr[2] = timeV32;
        timeV2Arr[3] = timeV42;
        timeV2Arr[4] = timeV52;
        timeV2Arr[5] = timeV62;

        priceV1 = (EditText) view.findViewById(R.id.price1);
        priceV2 = (EditText) view.findViewById(R.id.price2);
        priceV3 = (EditText) view.findViewById(R.id.price3);
        priceV4 = (EditText) view.findViewById(R.id.price4);
        priceV5 = (EditText) view.findViewById(R.id.price5);
        priceV6 = (EditText) view.findViewById(R.id.price6);
        priceVArr[0] = priceV1;
        priceVArr[1] = priceV2;
        priceVArr[2] = priceV3;
        priceVArr[3] = priceV4;
        priceVArr[4] = priceV5;
        priceVArr[5] = priceV6;

        qbAll1 = view.findViewById(R.id.linear1);
        qbAll2 = view.findViewById(R.id.linear2);
        qbAll3 = view.findViewById(R.id.linear3);
        qbAll4 = view.findViewById(R.id.linear4);
        qbAll5 = view.findViewById(R.id.linear5);
        qbAll6 = view.findViewById(R.id.linear6);
        qbAllArr[0] = qbAll1;
        qbAllArr[1] = qbAll2;
        qbAllArr[2] = qbAll3;
        qbAllArr[3] = qbAll4;
        qbAllArr[4] = qbAll5;
        qbAllArr[5] = qbAll6;
        dividerVArr[0] = view.findViewById(R.id.price_divider1);
        dividerVArr[1] = view.findViewById(R.id.price_divider2);
        dividerVArr[2] = view.findViewById(R.id.price_divider3);
        dividerVArr[3] = view.findViewById(R.id.price_divider4);
        dividerVArr[4] = view.findViewById(R.id.price_divider5);
        dividerVArr[5] = view.findViewById(R.id.price_divider6);

        // Each delete button reaches doQibuItemDel with its 1-based row number through onClick.
        view.findViewById(R.id.qb_item_add).setOnClickListener(this);
        view.findViewById(R.id.price_item_del_1).setOnClickListener(this);
        view.findViewById(R.id.price_item_del_2).setOnClickListener(this);
        view.findViewById(R.id.price_item_del_3).setOnClickListener(this);
        view.findViewById(R.id.price_item_del_4).setOnClickListener(this);
        view.findViewById(R.id.price_item_del_5).setOnClickListener(this);
        view.findViewById(R.id.price_item_del_6).setOnClickListener(this);

        qibuDisV = (EditText) view.findViewById(R.id.qibu_dis);
        qibuChaoV = (EditText) view.findViewById(R.id.qibu_chao_dis);
        qibuPriceV = (EditText) view.findViewById(R.id.qibu_chao_price);
        waitTimeV = (EditText) view.findViewById(R.id.wait_time);
        waitPriveV = (EditText) view.findViewById(R.id.wait_price);
        yongjinV = (EditText) view.findViewById(R.id.yongjin);
        // Must follow the lookups above: initOptionView sets click listeners on qibuDisV, yongjinV
        // and every array entry, which are null before this point.
        initOptionView(view);

        mModeLay = (LinearLayout) view.findViewById(R.id.mode_style);
        mDefaultLay = (LinearLayout) view.findViewById(R.id.default_lay);
        mDefaultLay.setOnClickListener(this);
        mDefault2Lay = (LinearLayout) view.findViewById(R.id.default2_lay);
        mDefault2Lay.setOnClickListener(this);
        mDefault3Lay = (LinearLayout) view.findViewById(R.id.default3_lay);
        mDefault3Lay.setOnClickListener(this);
        mDefault4Lay = (LinearLayout) view.findViewById(R.id.default4_lay);
        mDefault4Lay.setOnClickListener(this);
        mMode2Lay = (LinearLayout) view.findViewById(R.id.mode_style2);
        mMode1Price1 = (TextView) view.findViewById(R.id.mode1_price1);
        mMode1Price2 = (TextView) view.findViewById(R.id.mode1_price2);
        mMode1Price3 = (TextView) view.findViewById(R.id.mode1_price3);
        mMode1Price4 = (TextView) view.findViewById(R.id.mode1_price4);

        mDefaultText = (TextView) view.findViewById(R.id.default_text);
        mDefaultText1 = (TextView) view.findViewById(R.id.default_text1);
        mDefaultText2 = (TextView) view.findViewById(R.id.default_text2);
        mDefaultText3 = (TextView) view.findViewById(R.id.default_text3);
        mDefaultText4 = (TextView) view.findViewById(R.id.default_text4);
        mDefaultText5 = (TextView) view.findViewById(R.id.default_text5);
        mDefaultText6 = (TextView) view.findViewById(R.id.default_text6);
        model_name_et = (EditText) view.findViewById(R.id.model_name_et);
        mDefaultText6 = (TextView) view.findViewById(R.id.default_text6);

        mDefaultText6 = (TextView) view.findViewById(R.id.default_text6);

        mTime2 = (TextView) view.findViewById(R.id.time2);
        mTime = (TextView) view.findViewById(R.id.time);
        mTime3 = (TextView) view.findViewById(R.id.time3);
        mTime4 = (TextView) view.findViewById(R.id.time4);

        mModeBeizhu = (TextView) view.findViewById(R.id.mode_beizhu);
        view.findViewById(R.id.back);
        mTimeLay = (LinearLayout) view.findViewById(R.id.time_lay);
        mTimeLay2 = (LinearLayout) view.findViewById(R.id.time_lay2);
        mTimeLay3 = (LinearLayout) view.findViewById(R.id.time_lay3);
        mTimeLay4 = (LinearLayout) view.findViewById(R.id.time_lay4);
        djx_default = (TextView) view.findViewById(R.id.djx_default);
        djx_zdy = (TextView) view.findViewById(R.id.djx_zdy);
        // Must run after mDefaultLay and mDefault2Lay are found and before any setDefaultView
        // call, which applies the captured params.
        Getparams();
        // Both djx labels show the same text from AppData, or both are hidden when it is empty.
        if (!TextUtils.isEmpty(mMainApp.getAppData().djx)) {
            djx_default.setText(mMainApp.getAppData().djx);
            djx_zdy.setText(mMainApp.getAppData().djx);

        } else {
            djx_default.setVisibility(View.GONE);
            djx_zdy.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the five pickers and attaches click listeners to every field that opens one; the
     * pickers only write to curOptionV, so a click handler must set it before showing a picker.
     */
    private void initOptionView(View view) {
        distanceOpPickerV = new OptionsPickerView(context);
        distanceOpPickerV.setPicker(distancesItemS);
        distanceOpPickerV.setTitle("选择公里数");
        distanceOpPickerV.setCyclic(true);
        distanceOpPickerV.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // The distance text gets the 公里 suffix, which onClick strips again to find the
                // picker index, so for 7 the field shows 7公里 and reopens at index 6.
                String selTxt = distancesItemS.get(options1).getPickerViewText();
                curOptionV.setText(selTxt + "公里");
            }
        });

        moneyOpPickerV = new OptionsPickerView(context);
        moneyOpPickerV.setPicker(moneyItemS);
        moneyOpPickerV.setTitle("选择金额");
        moneyOpPickerV.setCyclic(true);
        moneyOpPickerV.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                String selTxt = moneyItemS.get(options1).getPickerViewText();
                // This picker serves slot prices and the surcharge and wait price fields; the slot
                // fields hold bare numbers, the other two get their 元 suffix from updatePriceView.
                curOptionV.setText(selTxt);
                // Copies every visible row back into the model as start-end and price plus 元, so
                // that updatePriceView, which rewrites all fields from mArrQibu after an add or
                // delete, shows the user's edits rather than old values.
                for (int i = 0; i < currentPriceItem.mArrQibu.size(); i++) {
                    currentPriceItem.mArrQibu.get(i).mQbTime = timeV1Arr[i].getText()
                                                                           .toString() + "-" + timeV2Arr[i].getText().toString();
                    currentPriceItem.mArrQibu.get(i).mQbPrice = priceVArr[i].getText().toString() + "元";
                }
            }
        });

        yongjinOpPickerV = new OptionsPickerView(context);
        yongjinOpPickerV.setPicker(yongjinItemS);
        yongjinOpPickerV.setTitle("佣金比例");
        yongjinOpPickerV.setCyclic(true);
        yongjinOpPickerV.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                String selTxt = yongjinItemS.get(options1).getPickerViewText();
                // Yongjin stays a bare number with no unit suffix, matching the parse in onClick.
                curOptionV.setText(selTxt);
            }
        });

        minuteOpPickerV = new OptionsPickerView(context);
        minuteOpPickerV.setPicker(minuteNo0ItemS);
        minuteOpPickerV.setTitle("选择分钟数");
        minuteOpPickerV.setCyclic(true);
        minuteOpPickerV.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                String selTxt = minuteNo0ItemS.get(options1).getPickerViewText();
                // Minutes get the 分钟 suffix, which onClick and doSave strip again.
                curOptionV.setText(selTxt + "分钟");
            }
        });

        hhmmOpPickerV = new OptionsPickerView(context);
        hhmmOpPickerV.setPicker(hourItemS, minuteItemS, false);
        hhmmOpPickerV.setLabels("时", "分");
        hhmmOpPickerV.setTitle("选择时间");
        hhmmOpPickerV.setCyclic(true);
        hhmmOpPickerV.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3) {
                // The modulo keeps indices within 0 to 23 and 0 to 59 whatever the cyclic wheel
                // reports.
                String hhmm = TimeC.int2HHmm(options1 % hourItemS.size(), options2 % minuteItemsInner.size());
                // Resets a red colour left by checkOneTimeContinuity, since a new value may now
                // line up with its neighbour.
                curOptionV.setTextColor(context.getResources().getColor(R.color.param_set_text_color));
                curOptionV.setText(hhmm);
                int i = 0;

                // an end time also sets the start time of the following slot
                for (i = 0; i < currentPriceItem.mArrQibu.size(); i++) {
                    if (curOptionV == timeV2Arr[i]) {
                        // Example with three slots: picking the end of row index 2 writes the next
                        // start into row (2 + 1) % 3 = 0, so the last slot wraps round to the
                        // first.
                        setNextHHmm(hhmm, timeV1Arr[(i + 1) % currentPriceItem.mArrQibu.size()]);
                    }
                }

                for (i = 0; i < currentPriceItem.mArrQibu.size(); i++) {
                    if (curOptionV == timeV1Arr[i]) {
                        // When a start time is picked, the previous row's end field loses its red
                        // colour; with three slots and row index 0 this is row (3 - 1 + 0) % 3 =
                        // 2.
                        timeV2Arr[(currentPriceItem.mArrQibu.size() - 1 + i) % currentPriceItem.mArrQibu.size()].setTextColor(
                                context.getResources().getColor(R.color.param_set_text_color));
                    }
                }

                // Same copy as in the money listener, so time edits survive a later redraw.
                for (i = 0; i < currentPriceItem.mArrQibu.size(); i++) {
                    currentPriceItem.mArrQibu.get(i).mQbTime = timeV1Arr[i].getText()
                                                                           .toString() + "-" + timeV2Arr[i].getText().toString();
                    currentPriceItem.mArrQibu.get(i).mQbPrice = priceVArr[i].getText().toString() + "元";
                }

            }
        });

        // Every field here is clicked rather than typed into; onClick maps the view id to the
        // right picker.
        qibuDisV.setOnClickListener(this);
        qibuChaoV.setOnClickListener(this);
        qibuPriceV.setOnClickListener(this);
        waitTimeV.setOnClickListener(this);
        waitPriveV.setOnClickListener(this);
        yongjinV.setOnClickListener(this);

        // All six rows get listeners, including hidden ones, because rows are shown and hidden
        // later by updatePriceView.
        for (int i = 0; i < MAX_QB_N; i++) {
            priceVArr[i].setOnClickListener(this);
            timeV1Arr[i].setOnClickListener(this);
            timeV2Arr[i].setOnClickListener(this);
        }
    }

    /**
     * Writes the start time that follows a chosen end time. TimeC.getNextMinute returns a count of
     * minutes that is split into hours and minutes; for 615 the field receives hour 10 and minute
     * 15.
     */
    private void setNextHHmm(String hhmm, EditText nextTimeV) {
        int nextMinute = TimeC.getNextMinute(hhmm);
        String nextHHmm = TimeC.int2HHmm(nextMinute / 60, nextMinute % 60);
        nextTimeV.setText(nextHHmm);
        // The field may have been red from a failed continuity check; the new value resets it.
        nextTimeV.setTextColor(context.getResources().getColor(R.color.param_set_text_color));
    }

    public void onResume() {
        super.onResume();
        // Merchant users get a finishing title, others a title with the parameter-set selector.
        if (AppData.userType == AppData.USER_TYPE_MERCHANT) {
            TitleHelper.initTitle(getActivity(), viewAll, "收费设置", TitleHelper.TYPE_FINISH);
        } else {
            TitleHelper.initTitle(getActivity(), viewAll, "收费设置", TitleHelper.TYPE_PARAM_SET_SEL);
        }
        // Both requests show the same progress dialog and their replies can arrive in either
        // order; setModeStyle is called from both sides so whichever finishes last applies the
        // mode.
        getDefaultTemplate();
        GetPrice();

    }

    /**
     * Picks the tile matching the template's modeType: entries 0 to 2 of data_box.modeType select
     * the preset views, anything else the custom view.
     */
    private void setModeStyle() {
        // price stays 0 until the default template has been parsed, so this skips the tile choice
        // while data_box may still be unset; the default reply calls this method again afterwards.
        if (price > 0) {
            if (data_box.modeType[0].equals(currentPriceItem.prices.modeType)) {
                setDefaultView();
            } else if (data_box.modeType[1].equals(currentPriceItem.prices.modeType)) {
                setDefaultView1();
            } else if (data_box.modeType[2].equals(currentPriceItem.prices.modeType)) {
                setDefaultView2();
            } else {// custom
                setDefaultView3();
            }
        }
    }

    /**
     * Fetches the default template on the executor. The callback runs off the main thread, so view
     * updates are posted with runOnUiThread; another code dismisses the dialog with the message.
     */
    private void getDefaultTemplate() {
        loadingPd.show();
        // Cleared before each request; it is set again only on a 200 reply.
        defaultprice = null;
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", mMainApp.mAppData.mCurrentUser.mToken);
        final CoreMsgListener defaultTemplateListener = new CoreMsgListener() {
            @Override
            public void onCoreMsg(CoreMsg coreMsg) {

                if (coreMsg.mEventCode == 200) {
                    data_box = (CEDJDataBox) coreMsg.mEventObject;
                    // Only the first entry of priceArr is used as the default template.
                    defaultprice = data_box.priceArr.get(0);

                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Tiles show each preset's offset as +n元, read from modeType entries
                            // 0, 1 and 2.
                            mDefaultText1.setText("+" + data_box.modeType[0] + "元");
                            mDefaultText3.setText("+" + data_box.modeType[1] + "元");
                            mDefaultText5.setText("+" + data_box.modeType[2] + "元");
                            // Must precede setModeStyle below, since the tile views add their
                            // offsets to the prices parsed here.
                            initPriceText();
                            mModeBeizhu.setText(
                                    "里程起步价含" + defaultprice.prices.qb_distance + "公里,之后每超过" + defaultprice.prices.distance_plus + "公里加收" + defaultprice.prices.plus + "元,每满" + defaultprice.prices.wait_minute + "分钟收取等候费" + defaultprice.prices.wait + "元。");
                            loadingPd.dismiss();
                            // When GetPrice has not yet set currentPriceItem, GetPrice's own
                            // setModeStyle call applies the mode once the template arrives.
                            if (currentPriceItem != null) {
                                setModeStyle();
                            }
                        }
                    });

                } else {
                    // The handler runs on its own looper, where it dismisses the dialog and shows
                    // the server message.
                    handler.obtainMessage(MSG_KEEP_TEMPLATE_FAILED, coreMsg.mEventMsg).sendToTarget();
                }
            }
        };

        MainApp.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The request runs on the shared executor, so this listener is called off the main
                // thread.
                CoreLayer.getInstance().doDefaultTemplate(defaultTemplateListener, mMainApp.mCoreData, params);
            }
        });

    }

    /**
     * Shows the default template's slot times in the preset panel and parses their prices into
     * price to price4. One to three slots hide the unused rows; four or more show the first four;
     * an empty list changes nothing.
     */
    private void initPriceText() {

        if (defaultprice.mArrQibu.size() > 0) {
            if (defaultprice.mArrQibu.size() == 1) {
                mTime.setText(defaultprice.mArrQibu.get(0).mQbTime);
                try {
                    // A price that does not parse as an integer, such as one ending in 元, keeps
                    // the field's previous value and only prints the stack trace.
                    price = Integer.parseInt(defaultprice.mArrQibu.get(0).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With one slot, rows 2 to 4 are hidden; doSave later reads these visibilities to
                // decide how many rows to send.
                mTimeLay2.setVisibility(View.GONE);
                mTimeLay3.setVisibility(View.GONE);
                mTimeLay4.setVisibility(View.GONE);
            } else if (defaultprice.mArrQibu.size() == 2) {
                mTime.setText(defaultprice.mArrQibu.get(0).mQbTime);
                try {
                    price = Integer.parseInt(defaultprice.mArrQibu.get(0).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTime2.setText(defaultprice.mArrQibu.get(1).mQbTime);
                try {
                    price2 = Integer.parseInt(defaultprice.mArrQibu.get(1).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mTimeLay3.setVisibility(View.GONE);
                mTimeLay4.setVisibility(View.GONE);
            } else if (defaultprice.mArrQibu.size() == 3) {
                mTime.setText(defaultprice.mArrQibu.get(0).mQbTime);
                try {
                    price = Integer.parseInt(defaultprice.mArrQibu.get(0).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTime2.setText(defaultprice.mArrQibu.get(1).mQbTime);
                try {
                    price2 = Integer.parseInt(defaultprice.mArrQibu.get(1).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mTime3.setText(defaultprice.mArrQibu.get(2).mQbTime);
                try {
                    price3 = Integer.parseInt(defaultprice.mArrQibu.get(2).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mTimeLay4.setVisibility(View.GONE);
            } else {
                // Four or more slots: only indices 0 to 3 are shown and parsed, any further slots
                // are not displayed here.
                mTime.setText(defaultprice.mArrQibu.get(0).mQbTime);
                try {
                    price = Integer.parseInt(defaultprice.mArrQibu.get(0).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTime2.setText(defaultprice.mArrQibu.get(1).mQbTime);
                try {
                    price2 = Integer.parseInt(defaultprice.mArrQibu.get(1).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mTime3.setText(defaultprice.mArrQibu.get(2).mQbTime);
                try {
                    price3 = Integer.parseInt(defaultprice.mArrQibu.get(2).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mTime4.setText(defaultprice.mArrQibu.get(3).mQbTime);
                try {
                    price4 = Integer.parseInt(defaultprice.mArrQibu.get(3).mQbPrice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Records the first tile's params as the selected layout and the second's as the unselected
     * one, relying on how the layout file sizes them at inflation.
     */
    private void Getparams() {
        click_params = (android.widget.LinearLayout.LayoutParams) mDefaultLay.getLayoutParams();
        noclick_params = (android.widget.LinearLayout.LayoutParams) mDefault2Lay.getLayoutParams();
    }

    /**
     * Finds the template to edit by the stored id and shows it; when none matches, creates one on
     * the server from the default template, and the reply chain through mCoreListener and the
     * handler calls this method again.
     */
    private void GetPrice() {
        loadingPd.show();
        // This local price shadows the int field price, so the lookup does not touch the parsed
        // default prices.
        CEDJPrice price = null;
        edit_template_id = mMainApp.mAppData.mSettings.getString("edit_template_id", "");
        // A missing add setting counts as adding a new template.
        isAdd = mMainApp.mAppData.mSettings.getBoolean("add", true);
        for (CEDJPrice priceItem : mMainApp.mAppData.priceArr) {
            // Linear search over the cached templates; the first entry with an equal template_id
            // wins.
            if (priceItem.prices.template_id.equals(edit_template_id)) {
                price = priceItem;
                break;
            }
        }
        if (price != null) {
            // Edits go to the object returned by clone(); the form and pickers work on
            // currentPriceItem only.
            currentPriceItem = (CEDJPrice) price.clone();
            modeNameV.setText(currentPriceItem.prices.name);
            model_name_et.setText(currentPriceItem.prices.name);
            updatePriceView(currentPriceItem);
            // Does nothing until the default template reply has set price, see setModeStyle.
            setModeStyle();
        } else { // add
            loadingPb.setVisibility(View.VISIBLE);
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", mMainApp.mAppData.mCurrentUser.mToken);
            final CoreMsgListener defaultTemplateListener = new CoreMsgListener() {
                @Override
                public void onCoreMsg(CoreMsg coreMsg) {

                    if (coreMsg.mEventCode == 200) {
                        try {

                            // The dialog is dismissed before the create request, so the later
                            // steps of this path run without it.
                            loadingPd.dismiss();
                            // This local data_box shadows the field, so the add path leaves the
                            // field's preset offsets untouched.
                            CEDJDataBox data_box = (CEDJDataBox) coreMsg.mEventObject;
                            CEDJPrice price = data_box.priceArr.get(0);
                            // ParamSetHelper supplies the new name before it is copied into the
                            // request.
                            price.prices.name = ParamSetHelper.getNewTemplateName(mMainApp);

                            final HashMap<String, String> params = new HashMap<String, String>();
                            params.put("uid", "" + mMainApp.mAppData.mCurrentUser.mToken);

                            params.put("user_id", "" + mMainApp.mAppData.mCurrentUser.mID);
                            String qbStr = "";
                            // Slots are joined as time,price with | between them and the last |
                            // removed; two slots give t1,p1|t2,p2, and no slots give an empty
                            // string.
                            for (CEDJQibu qibu : price.mArrQibu) {
                                qbStr = qbStr + qibu.mQbTime + "," + qibu.mQbPrice + "|";
                            }
                            if (qbStr.length() > 0) {
                                qbStr = qbStr.substring(0, (qbStr.length() - 1));
                            }
                            params.put("qb", qbStr);
                            params.put("plus", price.prices.plus);
                            params.put("qb_distance", price.prices.qb_distance + "");
                            params.put("distance_plus", price.prices.distance_plus + "");
                            params.put("wait", price.prices.wait);
                            params.put("wait_minute", price.prices.wait_minute);
                            // taxi_income carries the default template's yong_jin value.
                            params.put("taxi_income", price.prices.yong_jin + "");

                            params.put("name", price.prices.name);
                            // No template_id is sent, and replies go to mCoreListener rather than
                            // this fragment, which routes them to the add-path handlers.
                            CoreLayer.getInstance().doPriceTemplate(mCoreListener, mMainApp.mCoreData, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        handler.obtainMessage(MSG_KEEP_TEMPLATE_FAILED, coreMsg.mEventMsg).sendToTarget();
                    }
                }
            };

            MainApp.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    CoreLayer.getInstance().doDefaultTemplate(defaultTemplateListener, mMainApp.mCoreData, params);
                }
            });
        }

    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Redraws the form from the template: rows up to mArrQibu's size are shown and filled, rows
     * beyond it are hidden and emptied, then the distance, wait and yongjin fields get their
     * values with unit suffixes; a null template only toggles the loading views.
     */
    public void updatePriceView(CEDJPrice priceItem) {
        loadingPb.setVisibility(View.GONE);
        mainScrollView.setVisibility(View.VISIBLE);
        if (priceItem != null) {
            int i = 0;
            for (i = 0; i < MAX_QB_N; i++) {
                if (i < priceItem.mArrQibu.size()) {
                    qbAllArr[i].setVisibility(View.VISIBLE);
                    CEDJQibu qibu = priceItem.mArrQibu.get(i);

                    // A time such as A-B splits into A and B; anything without a dash leaves both
                    // fields blank, as does a new slot whose time has no two parts.
                    String[] qbTimeArr = qibu.mQbTime.split("-");
                    if (qbTimeArr.length > 1) {
                        timeV1Arr[i].setText(qbTimeArr[0]);
                        timeV2Arr[i].setText(qbTimeArr[1]);
                    } else {
                        timeV1Arr[i].setText("");
                        timeV2Arr[i].setText("");
                    }
                    // The model keeps prices with a 元 suffix, written by the pickers; the form
                    // shows the bare number.
                    priceVArr[i].setText(qibu.mQbPrice.replace("元", ""));
                    dividerVArr[i].setVisibility(View.VISIBLE);
                } else {
                    qbAllArr[i].setVisibility(View.GONE);
                    timeV1Arr[i].setText("");
                    timeV2Arr[i].setText("");
                    priceVArr[i].setText("");
                    dividerVArr[i].setVisibility(View.GONE);
                }
            }
            CEDJPrices noticePrices = priceItem.prices;
            // The suffixes added here are the ones onClick and doSave strip when parsing.
            qibuDisV.setText(noticePrices.qb_distance + "公里");
            qibuChaoV.setText(noticePrices.distance_plus + "公里");
            qibuPriceV.setText(noticePrices.plus + "元");
            waitTimeV.setText(noticePrices.wait_minute + "分钟");
            waitPriveV.setText(noticePrices.wait + "元");
            yongjinV.setText(noticePrices.yong_jin + "");

        }

    }

    /**
     * Routes clicks: save, preset tile selection, slot add and delete, and opening the picker for
     * the clicked field with its current value preselected.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
            case R.id.title_right_text:
                doSave();
                break;
            case R.id.yongjin:
                curOptionV = yongjinV;
                // Yongjin is a bare number, so value v selects index v - 1; 5 opens at index 4.
                yongjinOpPickerV.setSelectOptions(Integer.valueOf(curOptionV.getText().toString()) - 1);
                yongjinOpPickerV.show();
                break;

            case R.id.default_lay:
                setDefaultView();
                break;

            case R.id.default2_lay:

                setDefaultView1();
                break;

            case R.id.default3_lay:
                setDefaultView2();
                break;

            case R.id.default4_lay:
                setDefaultView3();
                break;

            // Adds an empty slot at the end, up to MAX_QB_N.
            case R.id.qb_item_add:
                doQibuItemAdd();
                break;
            case R.id.time1_1:
                timeClick(timeV11);
                break;
            case R.id.time1_2:
                timeClick(timeV12);
                break;
            case R.id.price1:
                priceClick(priceV1);
                break;
            case R.id.price_item_del_1:
                // Delete ids map to 1-based row numbers, 1 to 6.
                doQibuItemDel(1);
                break;

            case R.id.time2_1:
                timeClick(timeV21);
                break;
            case R.id.time2_2:
                timeClick(timeV22);
                break;
            case R.id.price2:
                priceClick(priceV2);
                break;
            case R.id.price_item_del_2:
                doQibuItemDel(2);
                break;

            case R.id.time3_1:
                timeClick(timeV31);
                break;
            case R.id.time3_2:
                timeClick(timeV32);
                break;
            case R.id.price3:
                priceClick(priceV3);
                break;
            case R.id.price_item_del_3:
                doQibuItemDel(3);
                break;

            case R.id.time4_1:
                timeClick(timeV41);
                break;
            case R.id.time4_2:
                timeClick(timeV42);
                break;
            case R.id.price4:
                priceClick(priceV4);
                break;
            case R.id.price_item_del_4:
                doQibuItemDel(4);
                break;

            case R.id.time5_1:
                timeClick(timeV51);
                break;
            case R.id.time5_2:
                timeClick(timeV52);
                break;
            case R.id.price5:
                priceClick(priceV5);
                break;
            case R.id.price_item_del_5:
                doQibuItemDel(5);
                break;

            case R.id.time6_1:
                timeClick(timeV61);
                break;
            case R.id.time6_2:
                timeClick(timeV62);
                break;
            case R.id.price6:
                priceClick(priceV6);
                break;
            case R.id.price_item_del_6:
                doQibuItemDel(6);
                break;

            case R.id.qibu_dis:
                curOptionV = qibuDisV;
                // Strips 公里 and subtracts 1 to reach the 1-based list's index; 3公里 opens at index
                // 2.
                distanceOpPickerV.setSelectOptions(Integer.valueOf(curOptionV.getText().toString().replaceAll("公里", "")) - 1);
                distanceOpPickerV.show();
                break;

            case R.id.qibu_chao_dis:
                curOptionV = qibuChaoV;
                // The surcharge distance shares the distance picker with qibu_dis; curOptionV
                // decides which field receives the choice.
                distanceOpPickerV.setSelectOptions(Integer.valueOf(curOptionV.getText().toString().replaceAll("公里", "")) - 1);
                distanceOpPickerV.show();
                break;

            case R.id.qibu_chao_price:
                curOptionV = qibuPriceV;
                // Strips 元 before computing the index; the wait price below shares this picker.
                moneyOpPickerV.setSelectOptions(Integer.valueOf(curOptionV.getText().toString().replaceAll("元", "")) - 1);
                moneyOpPickerV.show();
                break;

            case R.id.wait_time:
                curOptionV = waitTimeV;
                // The minute list starts at 1, so 10分钟 opens at index 9.
                minuteOpPickerV.setSelectOptions(Integer.valueOf(curOptionV.getText().toString().replaceAll("分钟", "")) - 1);
                minuteOpPickerV.show();
                break;

            case R.id.wait_price:
                curOptionV = waitPriveV;
                moneyOpPickerV.setSelectOptions(Integer.valueOf(curOptionV.getText().toString().replaceAll("元", "")) - 1);
                moneyOpPickerV.show();
                break;

            default:
                break;
        }
    }

    /**
     * Selects the first preset: highlights its tile, dims the others, shows each slot's price plus
     * modeType[0], and sets currentModel to 0 for doSave.
     */
    private void setDefaultView() {
        currentModel = 0;
        mModeLay.setVisibility(View.VISIBLE);
        mMode2Lay.setVisibility(View.GONE);

        // The selected tile gets the dianji background and smaller caption; unselected tiles get
        // weidianji and grey text.
        mDefaultLay.setBackgroundResource(R.drawable.dianji);// selected
        mDefaultText.setTextColor(Color.parseColor("#70FFFFFF"));
        mDefaultText.setTextSize(11);
        mDefaultText1.setTextColor(Color.parseColor("#FFFFFF"));

        mDefault2Lay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText2.setTextColor(Color.parseColor("#60666666"));
        mDefaultText2.setTextSize(15);
        mDefaultText3.setTextColor(Color.parseColor("#60666666"));

        mDefault3Lay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText4.setTextColor(Color.parseColor("#60666666"));
        mDefaultText4.setTextSize(15);
        mDefaultText5.setTextColor(Color.parseColor("#60666666"));

        mDefault4Lay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText6.setTextColor(Color.parseColor("#60666666"));

        // Integer addition happens before the 元 concatenation: with price 10 and modeType[0] equal
        // to 2 the row shows 12元; rows beyond the default's slot count show only the offset but
        // are hidden by initPriceText.
        mMode1Price1.setText(price + (Integer.parseInt(data_box.modeType[0])) + "元");
        mMode1Price2.setText(price2 + (Integer.parseInt(data_box.modeType[0])) + "元");
        mMode1Price3.setText(price3 + (Integer.parseInt(data_box.modeType[0])) + "元");
        mMode1Price4.setText(price4 + (Integer.parseInt(data_box.modeType[0])) + "元");

        // Shared param objects from Getparams give the selected tile its layout and the others
        // theirs.
        mDefaultLay.setLayoutParams(click_params);
        mDefault2Lay.setLayoutParams(noclick_params);
        mDefault3Lay.setLayoutParams(noclick_params);
        mDefault4Lay.setLayoutParams(noclick_params);

    }

    /**
     * Same as setDefaultView for the second tile, using modeType[1] and currentModel 1.
     */
    private void setDefaultView1() {
        currentModel = 1;
        mModeLay.setVisibility(View.VISIBLE);
        mMode2Lay.setVisibility(View.GONE);
        mDefaultLay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText.setTextColor(Color.parseColor("#60666666"));
        mDefaultText.setTextSize(15);
        mDefaultText1.setTextColor(Color.parseColor("#60666666"));

        mDefault2Lay.setBackgroundResource(R.drawable.dianji);
        mDefaultText2.setTextColor(Color.parseColor("#70FFFFFF"));
        mDefaultText2.setTextSize(11);
        mDefaultText3.setTextColor(Color.parseColor("#FFFFFF"));

        mDefault3Lay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText4.setTextColor(Color.parseColor("#60666666"));
        mDefaultText4.setTextSize(15);
        mDefaultText5.setTextColor(Color.parseColor("#60666666"));

        mDefault4Lay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText6.setTextColor(Color.parseColor("#60666666"));

        mMode1Price1.setText(price + (Integer.parseInt(data_box.modeType[1])) + "元");
        mMode1Price2.setText(price2 + (Integer.parseInt(data_box.modeType[1])) + "元");
        mMode1Price3.setText(price3 + (Integer.parseInt(data_box.modeType[1])) + "元");
        mMode1Price4.setText(price4 + (Integer.parseInt(data_box.modeType[1])) + "元");

        mDefaultLay.setLayoutParams(noclick_params);
        mDefault2Lay.setLayoutParams(click_params);
        mDefault3Lay.setLayoutParams(noclick_params);
        mDefault4Lay.setLayoutParams(noclick_params);

    }

    /**
     * Same as setDefaultView for the third tile, using modeType[2] and currentModel 2.
     */
    private void setDefaultView2() {
        currentModel = 2;
        mModeLay.setVisibility(View.VISIBLE);
        mMode2Lay.setVisibility(View.GONE);

        mDefaultLay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText.setTextColor(Color.parseColor("#60666666"));
        mDefaultText.setTextSize(15);
        mDefaultText1.setTextColor(Color.parseColor("#60666666"));

        mDefault2Lay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText2.setTextColor(Color.parseColor("#60666666"));
        mDefaultText2.setTextSize(15);
        mDefaultText3.setTextColor(Color.parseColor("#60666666"));

        mDefault3Lay.setBackgroundResource(R.drawable.dianji);
        mDefaultText4.setTextColor(Color.parseColor("#70FFFFFF"));
        mDefaultText4.setTextSize(11);
        mDefaultText5.setTextColor(Color.parseColor("#FFFFFF"));

        mDefault4Lay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText6.setTextColor(Color.parseColor("#60666666"));

        mMode1Price1.setText(price + (Integer.parseInt(data_box.modeType[2])) + "元");
        mMode1Price2.setText(price2 + (Integer.parseInt(data_box.modeType[2])) + "元");
        mMode1Price3.setText(price3 + (Integer.parseInt(data_box.modeType[2])) + "元");
        mMode1Price4.setText(price4 + (Integer.parseInt(data_box.modeType[2])) + "元");

        mDefaultLay.setLayoutParams(noclick_params);
        mDefault2Lay.setLayoutParams(noclick_params);
        mDefault3Lay.setLayoutParams(click_params);
        mDefault4Lay.setLayoutParams(noclick_params);
    }

    /**
     * Selects the custom tile: hides the preset price panel, shows the editable form in mMode2Lay
     * and sets currentModel to 3, so doSave sends the form values.
     */
    private void setDefaultView3() {
        currentModel = 3;
        mModeLay.setVisibility(View.GONE);
        mMode2Lay.setVisibility(View.VISIBLE);
        mDefaultLay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText.setTextColor(Color.parseColor("#60666666"));
        mDefaultText.setTextSize(15);
        mDefaultText1.setTextColor(Color.parseColor("#60666666"));

        mDefault2Lay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText2.setTextColor(Color.parseColor("#60666666"));
        mDefaultText2.setTextSize(15);
        mDefaultText3.setTextColor(Color.parseColor("#60666666"));

        mDefault3Lay.setBackgroundResource(R.drawable.weidianji);
        mDefaultText4.setTextColor(Color.parseColor("#60666666"));
        mDefaultText4.setTextSize(15);
        mDefaultText5.setTextColor(Color.parseColor("#60666666"));

        mDefault4Lay.setBackgroundResource(R.drawable.dianji);
        mDefaultText6.setTextColor(Color.parseColor("#FFFFFF"));

        mDefaultLay.setLayoutParams(noclick_params);
        mDefault2Lay.setLayoutParams(noclick_params);
        mDefault3Lay.setLayoutParams(noclick_params);
        mDefault4Lay.setLayoutParams(click_params);

    }

    /**
     * Opens the hour and minute picker on the clicked time field, preselecting its current time.
     */
    private void timeClick(EditText timeV) {
        curOptionV = timeV;
        String hhmm = curOptionV.getText().toString();
        int hourSel = 0;
        int minuteSel = 0;
        try {
            // TimeC.hhmm2Minute gives total minutes; 570 preselects hour 9 and minute 30, and an
            // empty or unparsable time falls back to hour 0 and minute 0.
            int totMinute = TimeC.hhmm2Minute(hhmm);
            hourSel = totMinute / 60;
            minuteSel = totMinute % 60;
        } catch (Exception e) {

        }
        hhmmOpPickerV.setSelectOptions(hourSel, minuteSel);
        hhmmOpPickerV.show();
    }

    /**
     * Opens the money picker on a slot price field; an empty or non-numeric price preselects index
     * 0, the value 1.
     */
    private void priceClick(EditText priceV) {
        curOptionV = priceV;

        String priceStr = curOptionV.getText().toString();
        int price = 0;
        if (!TextUtils.isEmpty(priceStr)) {
            try {
                // Prices are bare numbers in the slot fields; 8 selects index 7.
                price = Integer.valueOf(priceStr) - 1;
            } catch (Exception e) {

            }
        }
        moneyOpPickerV.setSelectOptions(price);
        moneyOpPickerV.show();
    }

    /**
     * Adds a blank slot and redraws; the lock is shared with doQibuItemDel so the list and redraw
     * change together.
     */
    private void doQibuItemAdd() {
        synchronized (lock) {
            // At six slots the add is refused with a toast and nothing changes.
            if (currentPriceItem.mArrQibu.size() == MAX_QB_N) {
                Toast.makeText(context, "不能再加了", Toast.LENGTH_SHORT).show();
                return;
            }

            currentPriceItem.mArrQibu.add(new CEDJQibu());

            // Redraw reads all rows from the model, which is why the pickers keep mArrQibu in step
            // with the fields.
            updatePriceView(currentPriceItem);
        }

    }

    /**
     * Removes the slot at 1-based row ind, keeping at least one slot, then redraws from the model.
     */
    private void doQibuItemDel(int ind) {
        synchronized (lock) {
            if (currentPriceItem.mArrQibu.size() == 1) {
                Toast.makeText(context, "不能再删了", Toast.LENGTH_SHORT).show();
                return;
            }

            // Removes only when the row exists; ind 3 with two slots removes nothing.
            if (currentPriceItem.mArrQibu.size() >= ind) {
                currentPriceItem.mArrQibu.remove(ind - 1);
            }
            // The end field of the row above the deleted one now borders a different start, so its
            // red colour is reset.
            if (ind > 1) {
                timeV2Arr[ind - 2].setTextColor(context.getResources().getColor(R.color.param_set_text_color));
            }
            // Example: with three slots, deleting row 2 leaves two, so ind equals the new size and
            // the first row's start field is reset; deleting row 3 leaves two and skips this.
            if (ind == currentPriceItem.mArrQibu.size()) {
                timeV1Arr[0].setTextColor(context.getResources().getColor(R.color.param_set_text_color));
            }
            updatePriceView(currentPriceItem);
        }
    }

    /**
     * Validates, then builds the request on the UI thread from the form and sends it on the
     * executor; the reply comes to onCoreMsg, which runs the keep and update steps.
     */
    private void doSave() {
        String qbStr = "";
        if (checkInputValid()) {
            loadingPd.show();
            // Every slot passed validation, so each row adds start-end,price|; rows with an empty
            // field would be skipped.
            for (int j = 0; j < currentPriceItem.mArrQibu.size(); j++) {
                if (TextUtils.isEmpty(timeV1Arr[j].getText().toString()) || TextUtils.isEmpty(timeV2Arr[j].getText()
                                                                                                          .toString()) || TextUtils.isEmpty(
                        priceVArr[j].getText()
                                    .toString())) {
                } else {
                    qbStr = qbStr + timeV1Arr[j].getText().toString() + "-" + timeV2Arr[j].getText().toString();
                    qbStr = qbStr + "," + priceVArr[j].getText().toString() + "|";
                }
            }
            // Drops the trailing |, so two slots give A-B,5|B-C,8.
            final String qbSend = qbStr.substring(0, (qbStr.length() - 1));
            MainApp.executorService.execute(new Runnable() {
                @Override
                public void run() {

                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("uid", "" + mMainApp.mAppData.mCurrentUser.mToken);

                    params.put("user_id", "" + mMainApp.mAppData.mCurrentUser.mID);
                    String qb_context = "";
                    // The preset string is built from the visible preset rows, checking row 4
                    // first; each row contributes time,price with the 元 suffix removed and |
                    // between rows.
                    if (mTimeLay4.getVisibility() == View.VISIBLE) {
                        qb_context = mTime.getText().toString() + "," + mMode1Price1.getText()
                                                                                    .toString()
                                                                                    .replace("元", "") + "|" + mTime2.getText()
                                                                                                                     .toString() + "," + mMode1Price2.getText()
                                                                                                                                                     .toString()
                                                                                                                                                     .replace("元", "") + "|" + mTime3.getText()
                                                                                                                                                                                      .toString() + "," + mMode1Price3.getText()
                                                                                                                                                                                                                      .toString()
                                                                                                                                                                                                                      .replace(
                                                                                                                                                                                                                              "元",
                                                                                                                                                                                                                              "") + "|" + mTime4.getText()
                                                                                                                                                                                                                                                   .toString() + "," + mMode1Price4.getText()
                                                                                                                                                                                                                                                                                   .toString()
                                                                                                                                                                                                                                                                                   .replace(
                                                                                                                                                                                                                                                                                           "元",
                                                                                                                                                                                                                                                                                           "");
                    } else if (mTimeLay3.getVisibility() == View.VISIBLE) {
                        qb_context = mTime.getText().toString() + "," + mMode1Price1.getText()
                                                                                    .toString()
                                                                                    .replace("元", "") + "|" + mTime2.getText()
                                                                                                                     .toString() + "," + mMode1Price2.getText()
                                                                                                                                                     .toString()
                                                                                                                                                     .replace("元", "") + "|" + mTime3.getText()
                                                                                                                                                                                      .toString() + "," + mMode1Price3.getText()
                                                                                                                                                                                                                      .toString()
                                                                                                                                                                                                                      .replace(
                                                                                                                                                                                                                              "元",
                                                                                                                                                                                                                              "");
                    } else if (mTimeLay2.getVisibility() == View.VISIBLE) {
                        qb_context = mTime.getText().toString() + "," + mMode1Price1.getText()
                                                                                    .toString()
                                                                                    .replace("元", "") + "|" + mTime2.getText()
                                                                                                                     .toString() + "," + mMode1Price2.getText()
                                                                                                                                                     .toString()
                                                                                                                                                     .replace("元", "");
                    } else if (mTimeLay.getVisibility() == View.VISIBLE) {
                        qb_context = mTime.getText().toString() + "," + mMode1Price1.getText()
                                                                                    .toString()
                                                                                    .replace("元", "");
                    } else {
                        Toast.makeText(context, "请退出此页面，刷新", Toast.LENGTH_SHORT).show();
                    }
                    // Presets reuse the default template's distance and wait values and take
                    // taxi_income from SPUtil.getYongjin; only custom sends the form fields,
                    // the yongjin field included, and qbSend. The name comes from model_name_et.
                    if (currentModel == 0) {
                        params.put("qb", qb_context);

                        params.put("plus", defaultprice.prices.plus);
                        params.put("qb_distance", defaultprice.prices.qb_distance + "");
                        params.put("distance_plus", defaultprice.prices.distance_plus + "");
                        params.put("wait", defaultprice.prices.wait);
                        params.put("wait_minute", defaultprice.prices.wait_minute);
                        params.put("taxi_income", SPUtil.getYongjin(context) + "");
                        params.put("name", model_name_et.getText().toString());
                        // The modeType entry for the chosen tile is sent; setModeStyle compares
                        // the same array against the loaded template's modeType to pick the tile.
                        params.put("modeType", data_box.modeType[0]);
                    } else if (currentModel == 1) {
                        params.put("qb", qb_context);
                        params.put("plus", defaultprice.prices.plus);
                        params.put("qb_distance", defaultprice.prices.qb_distance + "");
                        params.put("distance_plus", defaultprice.prices.distance_plus + "");
                        params.put("wait", defaultprice.prices.wait);
                        params.put("wait_minute", defaultprice.prices.wait_minute);
                        params.put("taxi_income", SPUtil.getYongjin(context) + "");
                        params.put("name", model_name_et.getText().toString());
                        params.put("modeType", data_box.modeType[1]);
                    } else if (currentModel == 2) {
                        params.put("qb", qb_context);
                        params.put("plus", defaultprice.prices.plus);
                        params.put("qb_distance", defaultprice.prices.qb_distance + "");
                        params.put("distance_plus", defaultprice.prices.distance_plus + "");
                        params.put("wait", defaultprice.prices.wait);
                        params.put("wait_minute", defaultprice.prices.wait_minute);
                        params.put("taxi_income", SPUtil.getYongjin(context) + "");
                        params.put("name", model_name_et.getText().toString());
                        params.put("modeType", data_box.modeType[2]);
                    } else {// custom
                        // Custom saves use the slot string built from the form and the form values
                        // with their unit suffixes stripped; yongjin is sent as typed since it has
                        // none.
                        params.put("qb", qbSend);
                        params.put("plus", qibuPriceV.getText().toString().replaceAll("元", ""));
                        params.put("qb_distance", qibuDisV.getText().toString().replaceAll("公里", ""));

                        params.put("distance_plus", qibuChaoV.getText().toString().replaceAll("公里", ""));
                        params.put("wait", waitPriveV.getText().toString().replaceAll("元", ""));
                        params.put("wait_minute", waitTimeV.getText().toString().replaceAll("分钟", ""));
                        params.put("taxi_income", yongjinV.getText().toString());
                        params.put("name", model_name_et.getText().toString());
                        params.put("modeType", data_box.modeType[3]);
                    }

                    // Editing sends the existing id; adding leaves it out.
                    if (!isAdd) {
                        params.put("template_id", edit_template_id);

                    }
                    // The fragment itself is the listener, so the reply arrives in onCoreMsg on
                    // the executor's thread.
                    CoreLayer.getInstance().doPriceTemplate(ParamSetEditFragment.this, mMainApp.mCoreData, params);

                }
            });

        }
    }

    /**
     * Returns true only when the name and the six single-value fields are non-empty, every slot
     * row is complete, consecutive slots line up and checkTime24 accepts the times; each failure
     * shows its own toast first.
     */
    private boolean checkInputValid() {
        if (TextUtils.isEmpty(model_name_et.getText().toString())) {
            showInputInvalid();
        } else if (TextUtils.isEmpty(qibuDisV.getText().toString())) {
            showInputInvalid();
        } else if (TextUtils.isEmpty(qibuChaoV.getText().toString())) {
            showInputInvalid();
        } else if (TextUtils.isEmpty(qibuPriceV.getText().toString())) {
            showInputInvalid();
        } else if (TextUtils.isEmpty(waitTimeV.getText().toString())) {
            showInputInvalid();
        } else if (TextUtils.isEmpty(yongjinV.getText().toString())) {
            showInputInvalid();
        } else if (TextUtils.isEmpty(waitPriveV.getText().toString())) {
            showInputInvalid();
        } else {
            boolean priceComplete = true;
            // Stops at the first incomplete row, so only one toast appears.
            for (int i = 0; i < currentPriceItem.mArrQibu.size(); i++) {
                if (TextUtils.isEmpty(timeV1Arr[i].getText().toString()) || TextUtils.isEmpty(timeV2Arr[i].getText()
                                                                                                          .toString()) || TextUtils.isEmpty(
                        priceVArr[i].getText()
                                    .toString())) {
                    priceComplete = false;
                }
                if (!priceComplete) {
                    Toast.makeText(context, "您的信息没有填写完整", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // Runs before checkTime24 so mismatched fields are coloured red even when coverage
            // would also fail.
            if (checkTimeContinuity() == false) {
                Toast.makeText(context, "前一个时间区间的结束时间和后一个时间区间的开始时间不吻合", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (ParamSetHelper.checkTime24(timeV1Arr, timeV2Arr) == false) {

                Toast.makeText(context, "时间区间没有覆盖全天24小时", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks each slot's end against the next slot's start, including the last slot against the
     * first, and keeps going after a failure so every mismatched pair is coloured.
     */
    private boolean checkTimeContinuity() {
        boolean valid = true;
        for (int i = 0; i < currentPriceItem.mArrQibu.size(); i++) {
            // With three slots the pairs are (0,1), (1,2) and (2,0).
            if (!checkOneTimeContinuity(timeV2Arr[i], timeV1Arr[(i + 1) % currentPriceItem.mArrQibu.size()])) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Passes when both fields are empty or the start field is empty; otherwise
     * TimeC.isTimeContinuity decides, and a failure colours both fields red until a picker resets
     * them.
     */
    private boolean checkOneTimeContinuity(EditText timeVa, EditText timeVb) {
        if ((!TextUtils.isEmpty(timeVa.getText().toString()) || !TextUtils.isEmpty(timeVb.getText().toString()))) {
            if (TextUtils.isEmpty(timeVb.getText().toString())) {

            } else {
                if (!TimeC.isTimeContinuity(timeVa.getText().toString(), timeVb.getText().toString())) {
                    timeVa.setTextColor(context.getResources().getColor(R.color.red));
                    timeVb.setTextColor(context.getResources().getColor(R.color.red));
                    return false;
                }
            }
        }
        return true;
    }

    private void showInputInvalid() {
        Toast.makeText(context, "输入不合法", Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.frag_param_set_edit, container, false);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles replies for the save path: 453 starts the keep step, 462 stores the kept template id
     * and either updates the edited template or finishes, and 470 finishes; any non-200 code goes
     * to the handler's failure case.
     */
    public void onCoreMsg(CoreMsg coreMsg) {
        Message msg = new Message();
        if (coreMsg.mEventType == 453) { // price template saved
            if (coreMsg.mEventCode == 200) {
                CEDJDataBox box_data = (CEDJDataBox) coreMsg.mEventObject;
                // The user's template stays kept, unless the user's template is the one just
                // edited, in which case the id from the save reply is kept instead.
                String keepTemplateId = mMainApp.mAppData.mCurrentUser.template_id;
                if (mMainApp.mAppData.mCurrentUser.template_id.equals(edit_template_id)) {
                    keepTemplateId = box_data.template_id;
                }
                keep_template(keepTemplateId, mMainApp.getAppData().mCurrentUser.mToken);
            } else {
                msg.what = MSG_KEEP_TEMPLATE_FAILED;
                msg.obj = coreMsg.mEventMsg;
                handler.sendMessage(msg);
            }
        } else if (coreMsg.mEventType == 462) { // template kept
            if (coreMsg.mEventCode == 200) {
                CEDJDataBox data_box = (CEDJDataBox) coreMsg.mEventObject;
                // The kept id becomes the user's template id and is written through
                // saveDefault_info.
                mMainApp.getAppData().mCurrentUser.template_id = data_box.mUser.template_id;
                mMainApp.getAppData().saveDefault_info(mMainApp.getApplicationContext());
                // Only editing needs the extra update step; adding is finished once the template
                // is kept.
                if (!isAdd) {
                    updateTemplate(edit_template_id, mMainApp.mAppData.mCurrentUser.mToken);
                } else {
                    doUpdateTemplateRet(coreMsg);
                }

            } else {
                msg.what = MSG_KEEP_TEMPLATE_FAILED;
                msg.obj = coreMsg.mEventMsg;
                handler.sendMessage(msg);
            }

        } else if (coreMsg.mEventType == 470) { // template updated
            if (coreMsg.mEventCode == 200) {
                doUpdateTemplateRet(coreMsg);
            } else {
                msg.what = MSG_KEEP_TEMPLATE_FAILED;
                msg.obj = coreMsg.mEventMsg;
                handler.sendMessage(msg);
            }
        }

    }

    /**
     * Dismisses the dialog and shows the success toast on the UI thread, then leaves the screen:
     * merchants finish the activity, other users go to the parameter set screen.
     */
    private void doUpdateTemplateRet(CoreMsg coreMsg) {
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingPd.dismiss();
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
            }
        });

        if (AppData.userType == AppData.USER_TYPE_MERCHANT) {
            act.finish();
        } else {
            act.doToParamSet();
        }
    }

    /**
     * Sends the update request for the edited template; the 470 reply returns to onCoreMsg.
     */
    private void updateTemplate(String template_id, String uid) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("template_id", template_id);
        params.put("uid", uid);

        MainApp.executorService.execute(new Runnable() {
            @Override
            public void run() {
                CoreLayer.getInstance().doUpdateTemplate(ParamSetEditFragment.this, mMainApp.mCoreData, params);
            }
        });

    }

    /**
     * Sends the keep request with an explicit id; the 462 reply returns to onCoreMsg, not to
     * mCoreListener.
     */
    private void keep_template(String template_id, String uid) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("template_id", template_id);
        params.put("uid", uid);

        MainApp.executorService.execute(new Runnable() {
            @Override
            public void run() {
                CoreLayer.getInstance().doKeepTemplate(ParamSetEditFragment.this, mMainApp.mCoreData, params);
            }
        });
    }

    /**
     * Add-path keep reply: stores the kept id as the user's template and as edit_template_id, then
     * reloads prices so the next GetPrice can find the new template; nothing happens when the
     * reply has no user.
     */
    private void keepTemplateRet(CoreMsg coreMsg) {
        Message msg = new Message();
        if (coreMsg.mEventCode == 200) {
            CEDJDataBox data_box = (CEDJDataBox) coreMsg.mEventObject;
            if (data_box.mUser != null) {
                mMainApp.getAppData().mCurrentUser.template_id = data_box.mUser.template_id;
                mMainApp.getAppData().saveDefault_info(context);
                mMainApp.mAppData.mSettings.edit().putString("edit_template_id", mMainApp.mAppData.mCurrentUser.template_id)
                                                       .commit();
                // The reload reports to handler, whose MSG_TEMPLATE_VIEW_SUC case calls GetPrice.
                loadData();
            }
        }

    }

    private void loadData() {
        // ParamSetHelper posts its result to handler, which drives the next step of the add path.
        ParamSetHelper.loadPriceFromServer(context, mMainApp, handler);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; all failures of the network
     * chain end here with the dialog dismissed and the server message shown.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_KEEP_TEMPLATE_FAILED:
                    loadingPd.dismiss();
                    AppUtils.toastMessageShort(mMainApp, (String) msg.obj);
                    break;
                case ParamSetHelper.MSG_TEMPLATE_VIEW_SUC:
                    loadingPd.dismiss();
                    // Runs the lookup again, now against the edit_template_id stored by
                    // keepTemplateRet.
                    GetPrice();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Listener for the add path only: the create reply (453) leads to the keep step and the keep
     * reply (462) to keepTemplateRet, keeping these replies apart from the save path's handling in
     * onCoreMsg.
     */
    CoreMsgListener mCoreListener = new CoreMsgListener() {

        @Override
        public void onCoreMsg(CoreMsg coreMsg) {
            if (coreMsg.mEventType == 453) {

                doPriceTemplateRet(coreMsg);

            } else if (coreMsg.mEventType == 462) {
                keepTemplateRet(coreMsg);

            }
        }

    };

    private void doPriceTemplateRet(CoreMsg coreMsg) {
        CEDJDataBox box_data = (CEDJDataBox) coreMsg.mEventObject;
        // Keeps the newly created template using the id from the create reply.
        keep_template(box_data.template_id);

    }

    /**
     * Keep request for the add path; an empty id is left out of the parameters, and the reply goes
     * to mCoreListener.
     */
    private void keep_template(String template_id) {
        final HashMap<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(template_id)) {
            params.put("template_id", template_id);
        }
        params.put("uid", mMainApp.mAppData.mCurrentUser.mToken);

        MainApp.executorService.execute(new Runnable() {
            @Override
            public void run() {
                CoreLayer.getInstance().doKeepTemplate(mCoreListener, mMainApp.mCoreData, params);
            }
        });
    }

}
