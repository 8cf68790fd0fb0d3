/*
 * Collects a name, a company name and an ID card number, plus an optional new avatar, and submits
 * them through CoreLayer.doUserEdit. The avatar is picked in the media chooser, which leaves its
 * selection in the static HomeFragmentActivity.pathL. On submit, a background task first uploads
 * that image when exactly one path is present and stores the returned URL in mAppData.tempIcon. It
 * then sends the edit. mCoreListener receives the result, and on code 200 it replaces the current
 * user, saves it and opens ContinueToSet. Submitting needs a positive latitude and longitude, and
 * the ID field regroups its text with spaces as the user types.
 */
package com.gallano.djlm.act;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.HttpClientC;
import com.gallano.djlm.util.LocationItem;
import com.cf.mediachooser.BucketHomeFragmentActivity;
import com.cf.mediachooser.HomeFragmentActivity;
import com.cf.mediachooser.MediaChooserConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DivingInformation extends BaseAct {

    Context context;
    private ImageView iconV, icon_bg;
    private EditText nameV, id_card, company_name;
    private Button back, next;
    private MainApp mMainApp;
    /**
     * Passed to getDoLMDivnginformParams on every submission; nothing in this class changes it.
     */
    private String fanli_type="daijia";
    LocationItem receiveItem = new LocationItem();
    private ProgressDialog loadingPd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_diving_info);
        addActivity(DivingInformation.this);
        context = this;
        mMainApp = (MainApp) getApplication();
        initControls();
        // tempIcon starts as the stored avatar, so setInfo shows that avatar until an upload
        // replaces tempIcon with the server's img URL.
        mMainApp.mAppData.tempIcon = mMainApp.mAppData.mCurrentUser.avatar;
        initClick();
    }


    private void initControls() {
        next = (Button) findViewById(R.id.next);
        back = (Button) findViewById(R.id.back);
        iconV = (ImageView) findViewById(R.id.icon);
        // Only the chooser trigger uses mClickListener; next and back get their own listeners in
        // initClick.
        findViewById(R.id.to_choose_icon).setOnClickListener(mClickListener);
        icon_bg = (ImageView) findViewById(R.id.icon_bg);
        nameV = (EditText) findViewById(R.id.name);
        company_name = (EditText) findViewById(R.id.company_name);
        id_card = (EditText) findViewById(R.id.id_card);

        // The dialog is cancelable, so the user can dismiss it, but the background submission
        // keeps running and its callbacks still dismiss the dialog and show toasts.
        loadingPd = new ProgressDialog(AppUtils.getLightThemeDialogContext(DivingInformation.this));
        loadingPd.setCancelable(true);
        loadingPd.setMessage("请稍候...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setInfo runs on every resume, so returning from the image chooser redraws the avatar
        // from whatever tempIcon holds at that moment.
        setInfo();
    }

    private void setInfo() {
        company_name.requestFocus();
        // Uses the first non-empty source: tempIcon, then the current user's avatar, then a
        // bundled drawable URI. All three listeners behave the same way.
        if (!TextUtils.isEmpty(mMainApp.mAppData.tempIcon)) {
            ImageLoader.getInstance().loadImage(mMainApp.mAppData.tempIcon, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The bitmap is set even when it is null; only the circle background depends
                    // on it, cleared for a real bitmap and set to round_circle_tran for null. A
                    // failed or cancelled load leaves both views unchanged.
                    iconV.setImageBitmap(bitmap);
                    if (bitmap != null) {
                        icon_bg.setImageDrawable(null);
                    } else {
                        icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle_tran));
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
        else{
            // Fallback for when tempIcon is null or empty.
            if (!TextUtils.isEmpty(mMainApp.mAppData.mCurrentUser.avatar)) {
                ImageLoader.getInstance().loadImage(mMainApp.mAppData.mCurrentUser.avatar, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        iconV.setImageBitmap(bitmap);
                        if (bitmap != null) {
                            icon_bg.setImageDrawable(null);
                        } else {
                            icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle_tran));
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            } else {
                // default avatar drawable
                ImageLoader.getInstance().loadImage("drawable://2130837594", new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        iconV.setImageBitmap(bitmap);
                        if (bitmap != null) {
                            icon_bg.setImageDrawable(null);
                        } else {
                            icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle_tran));
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.to_choose_icon:
                    toChooseIcon();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resets the chooser's static state before opening it: one selectable item, a selected count
     * of zero and a fresh pathL. Without the new list, a path from an earlier pick would still be
     * in pathL and goSet would upload it again.
     */
    private void toChooseIcon() {
        mMainApp.mAppData.needToImgChooseFolder = true;
        Intent intent = new Intent(context, BucketHomeFragmentActivity.class);
        // goSet copies the returned img URL into tempIcon only while uploadImgType is still 100.
        mMainApp.getAppData().uploadImgType = 100;
        mMainApp.mAppData.needFinishBucketImgChoose = false;
        MediaChooserConstants.MAX_MEDIA_LIMIT = 1;
        MediaChooserConstants.SELECTED_MEDIA_COUNT = 0;
        HomeFragmentActivity.pathL = new ArrayList<String>();
        context.startActivity(intent);
    }

    private void initClick() {
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both coordinates must be strictly positive, so a value of zero or a negative
                // latitude or longitude counts as not located yet. requestLocation does not retry
                // the submit, so the user has to tap next again.
                if (mMainApp.mAppData.mGeoLatitude > 0 && mMainApp.mAppData.mGeoLongitude > 0) {
                    goSet();
                } else {
                    AppUtils.toastMessageShort(DivingInformation.this, "请稍等，正在定位");
                    mMainApp.mAppData.mLocationClient.requestLocation();
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // formats the ID card number in groups separated by spaces
        id_card.addTextChangedListener(new TextWatcher() {
            // This state is shared by the three callbacks of one edit: the text length before and
            // during the change, the cursor target, and a raw copy of the text in buffer.
            int beforeTextLength = 0;
            int onTextLength = 0;
            // isChanged also guards against re-entry. setText in afterTextChanged fires these
            // callbacks again, onTextChanged then sees isChanged true, clears it and returns, and
            // the nested afterTextChanged does nothing.
            boolean isChanged = false;
            int location = 0;
            private char[] tempChar;

            private StringBuffer buffer = new StringBuffer();

            int konggeNumberB = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeTextLength = s.length();
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                // konggeNumberB counts the spaces before the edit; afterTextChanged compares it
                // with the spaces it inserts to move the cursor.
                konggeNumberB = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        konggeNumberB++;
                    }
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTextLength = s.length();
                buffer.append(s.toString());
                // No regrouping happens when the length is unchanged, when the new text has three
                // characters or fewer, or on the nested call caused by setText.
                if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isChanged) {
                    // The cursor is read before the rewrite and shifted below by the number of
                    // spaces added.
                    location = id_card.getSelectionEnd();
                    int index = 0;
                    // Removing every space first makes the grouping start from the bare
                    // characters, whether the user typed or pasted them.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    while (index < buffer.length()) {
                        // The indices refer to the buffer as it grows, so 4, 9, 14 and 19 produce
                        // groups of four. For example, 123456789 gets a space at 4 and then at 9,
                        // giving 1234 5678 9. A space is never appended at the end, because the
                        // loop stops at the buffer length. At most four spaces are inserted, and
                        // characters after the fifth group are not split further.
                        if (index == 4 || index == 9 || index == 14 || index == 19) {
                            buffer.insert(index, ' ');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    // Only a net gain in spaces moves the cursor. For example, typing the fifth
                    // character of 12345 gives konggeNumberB 0 and konggeNumberC 1, so the
                    // location goes from 5 to 6, just after 1234 5. When spaces are lost, the
                    // cursor is only clamped below.
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    // Clamping keeps the selection index within the bounds of the new text.
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }

                    id_card.setText(str);
                    Editable etable = id_card.getText();
                    Selection.setSelection(etable, location);
                    isChanged = false;
                }

            }
        });
    }

    private void goSet(){
        // All three fields must be non-empty. The text is not trimmed for this check, and the ID
        // field is checked with its display spaces still in it.
        if (!TextUtils.isEmpty(nameV.getText().toString()) && !TextUtils.isEmpty(company_name.getText().toString()) && !TextUtils.isEmpty(id_card.getText().toString())){
            loadingPd.show();
            // The upload and doUserEdit run on the shared executor, off the main thread; the
            // upload-failure path posts its dialog and toast changes back with runOnUiThread.
            MainApp.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    //图片先提交
                    if (HomeFragmentActivity.pathL.size() == 1) {

                        // This block runs only when the chooser left exactly one path. Otherwise
                        // doUserEdit is sent straight away and the avatar is left unchanged.
                        String url = "https://m.driver-app.example/api/data.php";
                        HashMap<String, String> params = new HashMap<String, String>();
                        HttpClientC.addDefaultData(params, mMainApp.mCoreData);
                        params.put("type", "upload_avatar");
                        params.put("uid", mMainApp.getAppData().mCurrentUser.mToken);
                        params.put("orderid", "1");
                        ArrayList<String> filenameL = new ArrayList<String>();
                        ArrayList<Bitmap> bitmapL = new ArrayList<Bitmap>();
                        for (int i = 0; i < HomeFragmentActivity.pathL.size(); i++) {
                            try {
                                String path = HomeFragmentActivity.pathL.get(i);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // The first decode reads only the image dimensions and allocates
                                // no pixels.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(path, options);
                                int outWidth = options.outWidth;
                                options = new BitmapFactory.Options();
                                // Dividing the width by 320 scales the decode to roughly 320 px
                                // wide. For example, a 1280 px image gives 4. Images narrower than
                                // 640 px give 0 or 1, and both decode at full size. The decoder
                                // may round the factor down to a power of two.
                                options.inSampleSize = outWidth / 320;
                                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                                bitmapL.add(bitmap);
                                // Part names are imgs followed by the index and are added together
                                // with the bitmap, so the two lists stay the same length.
                                filenameL.add("imgs" + i);
                            } catch (Error error) {
                                error.printStackTrace();
                            } catch (Exception er) {
                                er.printStackTrace();
                            }
                        }

                        String res = HttpClientC.postBmpAsJpg(url, params, filenameL, bitmapL);
                        boolean suc = false;
                        // Success needs a response other than HTTP_CLIENT_FAIL, JSON with an error
                        // key, and a code of 200. A missing key throws JSONException, and that is
                        // treated as failure.
                        if (!res.equals(HttpClientC.HTTP_CLIENT_FAIL)) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(res);
                                if (jsonObject != null) {
                                    jsonObject.getString("error");
                                    int code = jsonObject.getInt("code");
                                    if (code == 200) {
                                        suc = true;
                                        // optString returns an empty string when img is absent.
                                        // setInfo then falls back to the user's avatar on the next
                                        // resume.
                                        if (mMainApp.mAppData.uploadImgType == 100) {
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
                            // Returning here means doUserEdit is not sent when the avatar upload
                            // fails.
                            return;
                        }
                    }

                    // The spaces added by the ID watcher are removed before sending, so the number
                    // goes out ungrouped.
                    CoreLayer.getInstance().doUserEdit(mCoreListener, mMainApp.mCoreData, AppUtils.getDoLMDivnginformParams(mMainApp.getAppData().mCurrentUser.mToken, mMainApp.getAppData().mCurrentUser.mID, company_name.getText().toString().trim(), nameV.getText().toString().trim(), id_card.getText().toString().replaceAll(" ", "").trim(), mMainApp.getAppData().mGeoLatitude, mMainApp.getAppData().mGeoLongitude, fanli_type,mMainApp.getAppData().recommender));
                }
            });
        }else {
            Toast.makeText(context,"输入不能为空",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Handles the doUserEdit result. Every message dismisses the dialog, but only event type 455
     * goes further, with code 200 treated as success.
     */
    CoreMsgListener mCoreListener = new CoreMsgListener() {

        @Override
        public void onCoreMsg(CoreMsg msg) {
            loadingPd.dismiss();
            if (msg.mEventType == 455) {
                if (msg.mEventCode == 200) {
                    CEDJDataBox data_box = (CEDJDataBox) msg.mEventObject;
                    // mCurrentUser is replaced with the returned user before saveDefault_info is
                    // called with the context.
                    mMainApp.getAppData().mCurrentUser = data_box.mUser;
                    mMainApp.mAppData.saveDefault_info(context);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingPd.dismiss();
                            Toast.makeText(context,"保存成功",Toast.LENGTH_SHORT).show();
                            Intent intent=new Intent(DivingInformation.this,ContinueToSet.class);
                            startActivity(intent);
                            finishAll();
                        }
                    });

                } else {
                    // For any code other than 200, the toast shows the message carried in
                    // mEventMsg.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingPd.dismiss();
                            Toast.makeText(context,msg.mEventMsg,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };


}
