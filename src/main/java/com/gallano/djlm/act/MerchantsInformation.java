/*
 * Collects a merchant's name, category and address, plus an optional new avatar, and submits them
 * through CoreLayer. On create it fills the name, address and coordinates from the launching
 * Intent. It also registers a broadcast receiver that updates the coordinates and address from a
 * location picker, and starts a background request for the category list. A shared TextWatcher
 * keeps the next button enabled only while all three text fields are non-blank. Pressing next
 * first uploads a newly chosen image when exactly one path is in HomeFragmentActivity.pathL, then
 * calls doUserEdit. The shared mCoreListener handles both core replies and, after a successful
 * save, moves on to ContinueToSet.
 */
package com.gallano.djlm.act;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CELMClassification;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.HttpClientC;
import com.gallano.djlm.util.LocationItem;
import com.gallano.djlm.widget.FreeDialog;
import com.cf.mediachooser.BucketHomeFragmentActivity;
import com.cf.mediachooser.HomeFragmentActivity;
import com.cf.mediachooser.MediaChooserConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantsInformation extends BaseAct {

    private Button back;

    private Button auto_bt;

    Context context;

    private Button next;

    private ImageView icon_bg;

    private EditText nameV;

    private TextView addressV;

    private TextView classification;

    private ProgressDialog loadingPd;

    /**
     * Category list from the core reply; it stays null until the reply arrives, and the category
     * click handler ignores taps while it is null.
     */
    private List<CELMClassification> box_data;

    private MainApp mMainApp;

    /**
     * Fixed value sent as the rebate type with every submission; nothing in this class changes it.
     */
    private String fanli_type = "yongjin";

    /**
     * Last location received from the picker broadcast; setInfo copies its pos into the address
     * field on each resume when pos is non-empty.
     */
    LocationItem receiveItem=new LocationItem();

    private ReactionFromLocationSelectProcess reactionFromLocationProcess;

    /**
     * Coordinates kept as strings, first taken from the Intent extras and then replaced by each
     * picker broadcast; goSet parses them with Double.parseDouble, so the next handler submits
     * only when both are non-empty.
     */
    private String lat="";
    private String lng="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initControls binds the views before initData starts the request whose
        // reply writes into classification. tempIcon is reset to the user's current avatar, so
        // setInfo shows that avatar until an upload replaces it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_merchants_info);

        addActivity(this);

        context = this;

        mMainApp = (MainApp) getApplication();
        initControls();
        initData();

        mMainApp.mAppData.tempIcon = mMainApp.mAppData.mCurrentUser.avatar;

        initClick();
    }

    private void initControls() {
        next = (Button) findViewById(R.id.next);
        back = (Button) findViewById(R.id.back);
        auto_bt = (Button) findViewById(R.id.auto_bt);
        iconV = (ImageView) findViewById(R.id.icon);
        findViewById(R.id.to_choose_icon).setOnClickListener(mClickListener);

        icon_bg = (ImageView) findViewById(R.id.icon_bg);

        nameV = (EditText) findViewById(R.id.name);

        addressV = (TextView) findViewById(R.id.address);

        classification = (TextView) findViewById(R.id.classification);

        // Registered here and unregistered only in onDestroy, so the receiver keeps listening
        // while another activity, such as LocationSelectActivity, is in front.
        reactionFromLocationProcess = new ReactionFromLocationSelectProcess ();
        IntentFilter reactionFilter = new IntentFilter();
        reactionFilter.addAction("com.gallano.djlm.locationselect");
        registerReceiver(reactionFromLocationProcess, reactionFilter);

        Intent intent =getIntent();
        lat=intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        addressV.setText(intent.getStringExtra("address"));
        nameV.setText(intent.getStringExtra("name"));

        loadingPd = new ProgressDialog(AppUtils.getLightThemeDialogContext(this));
        loadingPd.setCancelable(true);
        loadingPd.setMessage("请稍候...");

        // Watchers are attached after the Intent values are set, so those first values fire no
        // callback. Next therefore starts disabled and only turns on after a later change to one
        // of the three fields, such as the category reply filling classification.
        classification.addTextChangedListener(watcher);
        nameV.addTextChangedListener(watcher);
        addressV.addTextChangedListener(watcher);

        next.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initControls.
        unregisterReceiver(reactionFromLocationProcess);
    }

    /**
     * 监听文字改变
     */
    TextWatcher watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Shared by all three fields, so any edit rechecks every field. Whitespace-only text
        // counts as empty because of trim; for example, a name of "  " keeps next disabled.
        public void afterTextChanged(Editable editable) {
            if (!TextUtils.isEmpty(classification.getText().toString().trim())
                    && !TextUtils.isEmpty(nameV.getText().toString().trim())
                    && !TextUtils.isEmpty(addressV.getText().toString().trim()) ) {
                next.setEnabled(true);
            } else {
                next.setEnabled(false);
            }
        }
    };

    View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the icon chooser view is given this listener; any other id falls through with
            // no action.
            switch (v.getId()) {
                case R.id.to_choose_icon:
                    toChooseIcon();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the image chooser or the location picker
        // refreshes both the avatar and the address.
        setInfo();
    }

    /**
     * Bound in initControls; every loading callback in setInfo writes its bitmap here.
     */
    private ImageView iconV;

    /**
     * Picks one image source in order: tempIcon if set, otherwise the user's avatar, otherwise a
     * bundled drawable URI. All three listeners behave the same: they show the bitmap in iconV,
     * clear icon_bg when a bitmap was decoded, and restore the round_circle_tran background when
     * the bitmap is null.
     */
    private void setInfo() {
        nameV.requestFocus();

        // tempIcon is set from the avatar in onCreate and replaced by the upload response's img
        // field in goSet.
        if (!TextUtils.isEmpty(mMainApp.mAppData.tempIcon)) {
            ImageLoader.getInstance().loadImage(mMainApp.mAppData.tempIcon,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {

                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                            iconV.setImageBitmap(arg2);
                            if (arg2 != null) {
                                icon_bg.setImageDrawable(null);
                            } else {
                                icon_bg.setImageDrawable(getResources().getDrawable(
                                        R.drawable.round_circle_tran));
                            }

                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {

                        }
                    });
        } else {
            if (!TextUtils.isEmpty(mMainApp.mAppData.mCurrentUser.avatar)) {
                ImageLoader.getInstance().loadImage(mMainApp.mAppData.mCurrentUser.avatar,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String arg0, View arg1) {

                            }

                            @Override
                            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                            }

                            @Override
                            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                                iconV.setImageBitmap(arg2);
                                if (arg2 != null) {
                                    icon_bg.setImageDrawable(null);
                                } else {
                                    icon_bg.setImageDrawable(getResources().getDrawable(
                                            R.drawable.round_circle_tran));
                                }

                            }

                            @Override
                            public void onLoadingCancelled(String arg0, View arg1) {

                            }
                        });
            } else {
                ImageLoader.getInstance().loadImage("drawable://2130837594",
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String arg0, View arg1) {

                            }

                            @Override
                            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                            }

                            @Override
                            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                                iconV.setImageBitmap(arg2);
                                if (arg2 != null) {
                                    icon_bg.setImageDrawable(null);
                                } else {
                                    icon_bg.setImageDrawable(getResources().getDrawable(
                                            R.drawable.round_circle_tran));
                                }

                            }

                            @Override
                            public void onLoadingCancelled(String arg0, View arg1) {

                            }
                        });
            }
        }
        // Reapplies a picked address after resume; a null or empty pos leaves the current text as
        // it is.
        if(receiveItem.pos!=null&&receiveItem.pos.length()>0){
            addressV.setText(receiveItem.pos);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * 点击更换头像 处理
     */
    private void toChooseIcon() {
        // Sets shared state read by the media chooser and by goSet. uploadImgType 100 later makes
        // goSet store the returned img into tempIcon. The limit of 1 matches goSet's check for
        // exactly one path, and pathL is replaced with an empty list so earlier picks are dropped.
        mMainApp.mAppData.needToImgChooseFolder = true;
        Intent intent = new Intent(context, BucketHomeFragmentActivity.class);
        mMainApp.getAppData().uploadImgType = 100;
        mMainApp.mAppData.needFinishBucketImgChoose = false;
        MediaChooserConstants.MAX_MEDIA_LIMIT = 1;
        MediaChooserConstants.SELECTED_MEDIA_COUNT = 0;
        HomeFragmentActivity.pathL = new ArrayList<String>();

        context.startActivity(intent);
    }


    /**
     * 点击事件
     */
    private void initClick() {

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coordinates must be non-empty before goSet parses them; an empty lat or lng only
                // shows a toast and nothing is sent.
                if(lat.length()>0&&lng.length()>0){
                    goSet();
                }else{
                    AppUtils.toastMessageShort(MerchantsInformation.this,"地址不合法,请重新选择");
                }


            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }

        });
        classification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Taps made before the category list arrives do nothing because box_data is still
                // null.
                if (box_data != null){
                    dialog();
                }

            }

        });
        addressV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MerchantsInformation.this, LocationSelectActivity.class);
                // The receiver compares its own from extra with this same string and updates
                // addressV only when they match.
                i.putExtra("from", "booking_order_loc");
                startActivity(i);
            }
        });

        auto_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // finishAll runs before LoginIdentity is started with the info flag set to true.
                finishAll();
                Intent i = new Intent(MerchantsInformation.this, LoginIdentity.class);
                i.putExtra("info", true);
                startActivity(i);
            }

        });
    }

    /**
     * Rechecks the three fields (without trim, unlike the watcher), then shows the progress dialog
     * and does all network work on MainApp.executorService. The upload runs only when exactly one
     * path is selected. If it fails, the dialog is dismissed, a toast is shown and doUserEdit is
     * never called. Otherwise, or when no image was chosen, doUserEdit submits and its result
     * arrives in mCoreListener.
     */
    private void goSet() {

        if (!TextUtils.isEmpty(nameV.getText().toString()) && !TextUtils.isEmpty(classification.getText().toString())
                && !TextUtils.isEmpty(addressV.getText().toString())) {

            loadingPd.show();
            MainApp.executorService.execute(new Runnable() {
                public void run() {
                    // toChooseIcon resets pathL to an empty list, so without a new pick this block
                    // is skipped and the current avatar is kept.
                    if (HomeFragmentActivity.pathL.size() == 1) {
                        final String url = "https://m.service.example/api/data.php";
                        HashMap<String, String> params = new HashMap<String, String>();
                        HttpClientC.addDefaultData(params, mMainApp.mCoreData);
                        params.put("type", "upload_avatar");
                        params.put("uid", mMainApp.getAppData().mCurrentUser.mToken);
                        params.put("orderid", "1");
                        ArrayList<String> filenameL = new ArrayList<String>();
                        ArrayList<Bitmap> bitmapL = new ArrayList<Bitmap>();
                        for (int i = 0; i < HomeFragmentActivity.pathL.size(); i++) {
                            Bitmap bitmap1 = null;
                            try {
                                String path = HomeFragmentActivity.pathL.get(i);

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // This first decode reads only the bounds, which gives the width
                                // without allocating pixels.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(path, options);

                                int outWidth = options.outWidth;
                                options = new BitmapFactory.Options();
                                // Scales the width down toward 320 pixels. A width of 1280 gives 4
                                // and a 320-pixel-wide bitmap; a width of 1000 gives 3 and about
                                // 333 pixels. Widths under 640 give 0 or 1, which BitmapFactory
                                // treats as no scaling.
                                options.inSampleSize = outWidth / 320;
                                bitmap1 = BitmapFactory.decodeFile(path, options);

                                bitmapL.add(bitmap1);
                                filenameL.add("imgs" + i);
                            } catch (Error e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        boolean suc = false;
                        String res = HttpClientC.postBmpAsJpg(url, params, filenameL, bitmapL);
                        // A result equal to HttpClientC.HTTP_CLIENT_FAIL skips parsing and leaves
                        // suc false.
                        if (!res.equals(HttpClientC.HTTP_CLIENT_FAIL)) {
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                if (jsonObject != null) {
                                    // The returned value is not used, but getString throws
                                    // JSONException when the key is missing, and that also leaves
                                    // suc false.
                                    jsonObject.getString("error");
                                    int code = jsonObject.getInt("code");
                                    // Only code 200 counts as success. With uploadImgType still
                                    // 100 from toChooseIcon, the returned img becomes tempIcon,
                                    // which setInfo reads on the next resume.
                                    if (code == 200) {
                                        suc = true;
                                        if ((mMainApp.mAppData.uploadImgType == 100)) {
                                            mMainApp.mAppData.tempIcon = jsonObject.optString("img");
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!suc) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingPd.dismiss();
                                    Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                    }
                    // Reached after a successful upload or when no image was chosen. The category
                    // is sent as classification's tag, which holds the entry's name from the
                    // dialog or the first list item, not the displayed value.
                    CoreLayer.getInstance().doUserEdit(mCoreListener, mMainApp.mCoreData,
                            AppUtils.getDoLMMerchantsInformParams(
                                    mMainApp.getAppData().mCurrentUser.mToken,
                                    mMainApp.getAppData().mCurrentUser.mID,
                                    nameV.getText().toString().trim(),
                                    addressV.getText().toString().trim(),
                                    Double.parseDouble(lat), Double.parseDouble(lng),
                                    fanli_type,""+classification.getTag(),
                                    mMainApp.getAppData().recommender));
                }
            });
        } else {
            Toast.makeText(context, "输入不能为空", Toast.LENGTH_SHORT).show();
        }

    }

    private void dialog() {
        // Builds one row per box_data entry inside the dialog's onCreate. Each row shows value and
        // carries name as its tag. A tap copies both into classification, which re-runs the
        // watcher, and then closes the dialog.
        FreeDialog dialog = new FreeDialog(this, R.layout.classification) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                LinearLayout lay = (LinearLayout) findViewById(R.id.lay);
                for (int i = 0; i < box_data.size(); i++) {
                    View view = LayoutInflater.from(MerchantsInformation.this).inflate(R.layout.textview, null);
                    TextView tv = (TextView) view.findViewById(R.id.species);
                    tv.setText(box_data.get(i).value);
                    tv.setTag(box_data.get(i).name);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            classification.setText(((TextView) v).getText().toString());
                            classification.setTag(v.getTag());
                            dismiss();
                        }
                    });
                    lay.addView(view);

                }
            }
        };

        // Touching outside the dialog closes it and leaves the current selection unchanged.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    /**
     *
     * 初始化受理项目
     */
    private void initData() {

        // Runs off the UI thread; the reply comes back through mCoreListener and fills box_data.
        MainApp.executorService.execute(new Runnable() {

            @Override
            public void run() {
                CoreLayer.getInstance().doShangjiaTypes(mCoreListener, mMainApp.mCoreData, null);

            }
        });

    }

    /**
     * Receives the replies to both core requests and routes all view changes through
     * runOnUiThread. Event type 455 carries a CEDJDataBox holding the saved user, and 464 carries
     * the category list.
     */
    CoreMsgListener mCoreListener = new CoreMsgListener() {
        @Override
        public void onCoreMsg(final CoreMsg cmsg) {
            // Runs for every message, including the category reply, when the dialog was never
            // shown.
            loadingPd.dismiss();
            if (cmsg.mEventType == 455) {
                if (cmsg.mEventCode == 200) {
                    final CEDJDataBox data_box = (CEDJDataBox) cmsg.mEventObject;
                    // The returned user replaces mCurrentUser and is stored with saveDefault_info
                    // before the screen moves to ContinueToSet.
                    mMainApp.getAppData().mCurrentUser = data_box.mUser;

                    mMainApp.mAppData.saveDefault_info(context);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingPd.dismiss();
                            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(MerchantsInformation.this, ContinueToSet.class);
                            startActivity(intent);
                            // finishAll runs after ContinueToSet has been started, so that
                            // activity is already launched when the earlier ones are closed.
                            finishAll();
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingPd.dismiss();
                            Toast.makeText(context, cmsg.mEventMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else if (cmsg.mEventType == 464) {
                if (cmsg.mEventCode == 200) {
                    // The first entry is preselected so the watcher can enable next without the
                    // dialog ever being opened.
                    box_data = (List<CELMClassification>) cmsg.mEventObject;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            classification.setText(box_data.get(0).value);
                            classification.setTag(box_data.get(0).name);

                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, cmsg.mEventMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * Replaces lat and lng with the broadcast LocationItem's lati and logi. The address text
     * changes here only when from is booking_order_loc, the value the address click handler sends.
     * setInfo also reapplies pos on the next resume.
     */
    private class ReactionFromLocationSelectProcess extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();
            if (action.equals("com.gallano.djlm.locationselect")) {
                String from=arg1.getStringExtra("from");
                receiveItem= (LocationItem) arg1.getSerializableExtra("location");
                if(receiveItem != null){
                    lat = receiveItem.lati;
                    lng = receiveItem.logi;
                    if(from.equals("booking_order_loc")){
                        addressV.setText(receiveItem.pos);
                    }
                }
            }
        }
    }


}
