/*
 * Collects the partner's name and ID number and can replace the avatar, then saves them to the
 * server along with the current location. setInfo shows the avatar on every resume, and
 * toChooseIcon opens the media chooser with a one-image limit. The next button waits for a
 * location fix, then goSet runs on the executor. If exactly one image was picked, it first uploads
 * that image and stops on failure; then it sends the profile edit. mCoreListener handles the
 * reply; on success it stores the returned user, persists it, opens ContinueToSet and finishes all
 * registered activities. A TextWatcher keeps the ID field grouped in fours, and the spaces are
 * stripped again before sending.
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

public class ParnerInformation extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_parner_info);
		// Registered through addActivity, to match the finishAll call made after a successful
		// save.
		addActivity(this);
		context = this;
		mMainApp = (MainApp) getApplication();
		initControls();
		// Seeding tempIcon with the saved avatar means setInfo shows it until an upload replaces
		// tempIcon.
		mMainApp.mAppData.tempIcon = mMainApp.mAppData.mCurrentUser.avatar;
		initClick();
	}

	private void initControls() {
		next = (Button) findViewById(R.id.next);
		back = (Button) findViewById(R.id.back);
		iconV = (ImageView) findViewById(R.id.icon);
		findViewById(R.id.to_choose_icon).setOnClickListener(mClickListener);
		icon_bg = (ImageView) findViewById(R.id.icon_bg);
		loadingPd = new ProgressDialog(AppUtils.getLightThemeDialogContext(this));
		// Unlike the list screen's dialog, this one can be dismissed with back while a save runs.
		loadingPd.setCancelable(true);
		loadingPd.setMessage("请稍候...");
		nameV = (EditText) findViewById(R.id.name);
		id_card = (EditText) findViewById(R.id.id_card);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setInfo();
	}

	private void setInfo() {
		nameV.requestFocus();
		// Image source order: a newly uploaded or seeded tempIcon, then the user's saved avatar,
		// then a bundled drawable URI.
		if (!TextUtils.isEmpty(mMainApp.mAppData.tempIcon)) {
			ImageLoader.getInstance().loadImage(mMainApp.mAppData.tempIcon, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					iconV.setImageBitmap(bitmap);
					// When loading gives no bitmap, a transparent round frame is drawn as the
					// background so the icon area still shows a circle.
					if (bitmap != null) {
						icon_bg.setImageDrawable(null);
					} else {
						icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle_tran));
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		} else if (!TextUtils.isEmpty(mMainApp.mAppData.mCurrentUser.avatar)) {
			ImageLoader.getInstance().loadImage(mMainApp.mAppData.mCurrentUser.avatar, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					iconV.setImageBitmap(bitmap);
					if (bitmap != null) {
						icon_bg.setImageDrawable(null);
					} else {
						icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle_tran));
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		} else {
			ImageLoader.getInstance().loadImage("drawable://2130837594", new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					iconV.setImageBitmap(bitmap);
					if (bitmap != null) {
						icon_bg.setImageDrawable(null);
					} else {
						icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle_tran));
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.to_choose_icon:
					toChooseIcon();
					break;
			}
		}
	};

	private void toChooseIcon() {
		// These chooser settings allow a single image and reset the shared path list, so goSet
		// sees only what is picked now; type 100 marks the upload as an avatar.
		mMainApp.mAppData.needToImgChooseFolder = true;
		Intent intent = new Intent(context, BucketHomeFragmentActivity.class);
		mMainApp.getAppData().uploadImgType = 100;
		mMainApp.mAppData.needFinishBucketImgChoose = false;
		MediaChooserConstants.MAX_MEDIA_LIMIT = 1;
		MediaChooserConstants.SELECTED_MEDIA_COUNT = 0;
		HomeFragmentActivity.pathL = new ArrayList<String>();
		context.startActivity(intent);
	}

	private ProgressDialog loadingPd;
	Context context;
	private EditText nameV;
	private ImageView iconV;
	private ImageView icon_bg;
	private EditText id_card;
	private Button next;
	private Button back;

	private MainApp mMainApp;

	private String fanli_type = "personal";
	LocationItem receiveItem = new LocationItem();

	private void initClick() {
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving needs both coordinates above zero; otherwise a new location fix is
				// requested and the user must tap again.
				if (mMainApp.mAppData.mGeoLatitude > 0 && mMainApp.mAppData.mGeoLongitude > 0) {
					goSet();
				} else {
					AppUtils.toastMessageShort(ParnerInformation.this, "请稍等，正在定位");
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
		// Reformats the ID number into groups of four separated by spaces and keeps the cursor
		// after the same character.
		id_card.addTextChangedListener(new TextWatcher() {
			int beforeTextLength = 0;
			int onTextLength = 0;
			boolean isChanged = false;

			int location = 0;
			private char[] tempChar;
			private StringBuffer buffer = new StringBuffer();
			int konggeNumberB = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onTextLength = s.length();
				buffer.append(s.toString());
				// isChanged flips each time: the setText inside afterTextChanged fires this again
				// while it is true, so that nested pass sets it false and does not reformat. Texts
				// of three characters or fewer are never reformatted.
				if (onTextLength != beforeTextLength && onTextLength > 3 && !isChanged) {
					isChanged = true;
				} else {
					isChanged = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The number of spaces before the edit is counted, so afterTextChanged can tell
				// how many spaces formatting added.
				beforeTextLength = s.length();
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
				konggeNumberB = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ') {
						konggeNumberB++;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isChanged) {
					location = id_card.getSelectionEnd();
					int index = 0;
					// All spaces are stripped first so the grouping is rebuilt from digits alone.
					while (index < buffer.length()) {
						if (buffer.charAt(index) == ' ') {
							buffer.deleteCharAt(index);
						} else {
							index++;
						}
					}

					index = 0;
					int konggeNumberC = 0;
					// The indexes count spaces already inserted, which gives groups of four:
					// typing a fifth digit turns "12345" into "1234 5".
					while (index < buffer.length()) {
						if (index == 4 || index == 9 || index == 14 || index == 19) {
							buffer.insert(index, ' ');
							konggeNumberC++;
						}
						index++;
					}

					// In that example there was no space before and one after, so a cursor at 5
					// moves to 6, past the new space.
					if (konggeNumberC > konggeNumberB) {
						location += (konggeNumberC - konggeNumberB);
					}

					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String str = buffer.toString();
					// The cursor is clamped to 0..length so setSelection gets a valid index.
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

	private void goSet() {
		// Both name and ID number must be non-empty, or only a toast is shown.
		if (!TextUtils.isEmpty(nameV.getText().toString()) && !TextUtils.isEmpty(id_card.getText().toString())) {
			loadingPd.show();
			MainApp.executorService.execute(new Runnable() {

				@Override
				public void run() {

					// The avatar is uploaded only when exactly one image path is held; otherwise
					// the profile edit is sent straight away.
					if (HomeFragmentActivity.pathL.size() == 1) {
						String url = "https://m.service.example/api/data.php";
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
								options.inJustDecodeBounds = true;

								BitmapFactory.decodeFile(path, options);
								int outWidth = options.outWidth;
								BitmapFactory.Options newOptions = new BitmapFactory.Options();

								// The image is downsampled by its width over 320: a
								// 1280-pixel-wide photo gives 4, so it decodes at 320 wide. For
								// widths under 640 the result is 0 or 1, which BitmapFactory
								// treats as no downsampling.
								newOptions.inSampleSize = outWidth / 320;

								Bitmap bitmap = BitmapFactory.decodeFile(path, newOptions);
								bitmapL.add(bitmap);

								filenameL.add("imgs" + i);
							} catch (Error e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						String res = HttpClientC.postBmpAsJpg(url, params, filenameL, bitmapL);

						boolean suc = false;
						// Success needs a reply other than HTTP_CLIENT_FAIL, valid JSON, and code
						// 200.
						if (!res.equals(HttpClientC.HTTP_CLIENT_FAIL)) {
							try {
								JSONObject jsonObject = new JSONObject(res);

								// 解析其中的数据
								if (jsonObject != null) {
									// getString throws if the "error" key is missing, which leaves
									// suc false even when the code is 200.
									jsonObject.getString("error");
									int code = jsonObject.getInt("code");
									if (code == 200) {
										suc = true;
										// Only an avatar upload (type 100) replaces tempIcon with
										// the returned image address, so setInfo shows it on the
										// next resume.
										if (mMainApp.mAppData.uploadImgType == 100) {
											mMainApp.mAppData.tempIcon = jsonObject.optString("img");
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// A failed upload stops here, so the profile edit is never sent with a
						// stale avatar.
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

					// The profile is sent with the trimmed name, the ID number without spaces, the
					// current coordinates, the "personal" rebate type, and the stored recommender.
					CoreLayer.getInstance().doUserEdit(
					    mCoreListener,
					    mMainApp.mCoreData, AppUtils.getDoLMParnerinformParams(mMainApp.getAppData().mCurrentUser.mToken,
					        mMainApp.getAppData().mCurrentUser.mID, nameV.getText().toString().trim(),
					        id_card.getText().toString().replaceAll(" ", "").trim(), mMainApp.getAppData().mGeoLatitude,
					        mMainApp.getAppData().mGeoLongitude, fanli_type, mMainApp.getAppData().recommender));
				}
			});
		} else {
			Toast.makeText(context, "输入不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	CoreMsgListener mCoreListener = new CoreMsgListener() {

		@Override
		public void onCoreMsg(final CoreMsg cmsg) {

			// The dialog is dismissed for every reply, whatever its event type.
			loadingPd.dismiss();
			// Only event type 455 is handled; other events change nothing beyond the dialog.
			if (cmsg.mEventType == 455) {
				if (cmsg.mEventCode == 200) {
					CEDJDataBox data_box = (CEDJDataBox) cmsg.mEventObject;
					// The returned user replaces the current one and is saved with
					// saveDefault_info before the next screen opens.
					mMainApp.getAppData().mCurrentUser = data_box.mUser;
					mMainApp.mAppData.saveDefault_info(context);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loadingPd.dismiss();
							Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(ParnerInformation.this, ContinueToSet.class);
							startActivity(intent);
							finishAll();
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loadingPd.dismiss();
							// Any non-200 reply shows the server's message and leaves the form
							// open for another try.
							Toast.makeText(context, cmsg.mEventMsg, Toast.LENGTH_SHORT).show();

						}
					});
				}
			}
		}
	};
}
