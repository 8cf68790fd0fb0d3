/*
 * Lets the user view, choose, add, edit and delete fare templates held in the app's shared price
 * list, and talks to the server through CoreLayer calls that run on MainApp's executor. onResume
 * builds a fresh adapter and asks ParamSetHelper to load prices, and the handler then binds the
 * shared list to the ListView. Server replies arrive in onCoreMsg or in listener fields and are
 * moved to the UI thread through the handler or runOnUiThread. The fields selTemplateId,
 * delTemplateId, isDel and updateTemplate carry state from a click to its later asynchronous
 * reply, so they must be set before the request is sent.
 */
package com.gallano.djlm.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJPrice;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.act.FragAct;
import com.gallano.djlm.helper.ParamSetHelper;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ParamSetSelFragment extends Fragment implements CoreMsgListener, OnClickListener {

	private ListView pricesLV;

    MainApp mMainApp;
	private PriceItemAdapter priceItemAdapter;
	private Context context;
	private ProgressDialog loadingPd;
	private static final int TYPE_SAVE_SEL = 1;
	private static final int TYPE_TO_EDIT = 2;
	private int editType;
	private FragAct act;
	ProgressBar loadingPb;

	/**
	 * These are the message codes onCoreMsg sends to the handler after a keep-template reply. The
	 * handler's switch also uses ParamSetHelper.MSG_TEMPLATE_VIEW_SUC, so that constant must
	 * differ from 1 and 2 or the switch would not compile.
	 */
	private final int MSG_GET_KEEP_TEMPLATE_SUC = 1;
	private final int MSG_GET_KEEP_TEMPLATE_FAIL = 2;
	/**
	 * 被选择的模式的id
	 */
	public String selTemplateId = "";
	/**
	 * 被删除的模式的id
	 */
	public String delTemplateId = "";
	/**
	 * 是否删除当前模式
	 */
	private boolean isDel = false;
	/**
	 * Set by delMode and cleared when an update reply (event 470) arrives. While it is true, a
	 * successful keep-template reply makes the handler send the update request for delTemplateId,
	 * so a delete waits until the user has been moved off the deleted template.
	 */
	private boolean updateTemplate = false;

	/**
	 * Holds the views of one list row so a recycled row skips findViewById. Each of the four lists
	 * holds its six numbered fields in order, so index i addresses slot i+1 of the row.
	 */
	public static class ViewHolder {
		// 模式名称
		public TextView modeNameV;
		// 模式全部容器
		public View modeAllV;
		public ImageView modeSelV;
		// 模式内容全部容器
		public View modeContentAllV;
		public LinearLayout tipsContainer;

		public ArrayList<LinearLayout> layoutGroupLayouts = new ArrayList<LinearLayout>();
		public ArrayList<View> viewGroup = new ArrayList<View>();
		public ArrayList<TextView> timeGroup = new ArrayList<TextView>();
		public ArrayList<TextView> priceGroup = new ArrayList<TextView>();

		public LinearLayout layout1;
		public LinearLayout layout2;
		public LinearLayout layout3;
		public LinearLayout layout4;
		public LinearLayout layout5;
		public LinearLayout layout6;

		public TextView timeTextView1;
		public TextView timeTextView2;
		public TextView timeTextView3;
		public TextView timeTextView4;
		public TextView timeTextView5;
		public TextView timeTextView6;

		public TextView priceTextView1;
		public TextView priceTextView2;
		public TextView priceTextView3;
		public TextView priceTextView4;
		public TextView priceTextView5;
		public TextView priceTextView6;

		public View divider1;
		public View divider2;
		public View divider3;
		public View divider4;
		public View divider5;
		public View divider6;

	}

	/**
	 * Shows each CEDJPrice in priceArr as one row. priceArr is replaced with the shared list by
	 * loadModeView and the handler, and frag must be set before a delete button is clicked, as
	 * onResume does.
	 */
	public class PriceItemAdapter extends BaseAdapter {

		ArrayList<CEDJPrice> priceArr = new ArrayList<CEDJPrice>();
		/**
		 * 被选择的模式的id
		 */
		public String selTemplateId = "";
		public ParamSetSelFragment frag = null;
		public Context context;
		public MainApp mainApp;

		public PriceItemAdapter(Context context, MainApp mainApp) {
			this.context = context;
			this.mainApp = mainApp;
		}

		public int getCount() {
			return priceArr.size();
		}

		public Object getItem(int position) {
			return priceArr.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// A new row is inflated and its views cached only when there is no row to recycle.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_param_set_sel, null);
				vh = new ViewHolder();
				// 模式名称
				vh.modeNameV = (TextView) convertView.findViewById(R.id.mode_name);
				// 模式全部容器
				vh.modeAllV = convertView.findViewById(R.id.mode_all);
				vh.modeSelV = (ImageView) convertView.findViewById(R.id.mode_sel);
				// 模式内容全部容器
				vh.modeContentAllV = convertView.findViewById(R.id.param_sel_content_all);
				// 注意容器
				vh.tipsContainer = (LinearLayout) convertView.findViewById(R.id.tips_container);

				vh.timeTextView1 = (TextView) convertView.findViewById(R.id.time1);
				vh.timeTextView2 = (TextView) convertView.findViewById(R.id.time2);
				vh.timeTextView3 = (TextView) convertView.findViewById(R.id.time3);
				vh.timeTextView4 = (TextView) convertView.findViewById(R.id.time4);
				vh.timeTextView5 = (TextView) convertView.findViewById(R.id.time5);
				vh.timeTextView6 = (TextView) convertView.findViewById(R.id.time6);
				vh.timeGroup.clear();
				vh.timeGroup.add(vh.timeTextView1);
				vh.timeGroup.add(vh.timeTextView2);
				vh.timeGroup.add(vh.timeTextView3);
				vh.timeGroup.add(vh.timeTextView4);
				vh.timeGroup.add(vh.timeTextView5);
				vh.timeGroup.add(vh.timeTextView6);

				vh.priceTextView1 = (TextView) convertView.findViewById(R.id.price1);
				vh.priceTextView2 = (TextView) convertView.findViewById(R.id.price2);
				vh.priceTextView3 = (TextView) convertView.findViewById(R.id.price3);
				vh.priceTextView4 = (TextView) convertView.findViewById(R.id.price4);
				vh.priceTextView5 = (TextView) convertView.findViewById(R.id.price5);
				vh.priceTextView6 = (TextView) convertView.findViewById(R.id.price6);
				vh.priceGroup.clear();
				vh.priceGroup.add(vh.priceTextView1);
				vh.priceGroup.add(vh.priceTextView2);
				vh.priceGroup.add(vh.priceTextView3);
				vh.priceGroup.add(vh.priceTextView4);
				vh.priceGroup.add(vh.priceTextView5);
				vh.priceGroup.add(vh.priceTextView6);

				vh.layout1 = (LinearLayout) convertView.findViewById(R.id.linear1);
				vh.layout2 = (LinearLayout) convertView.findViewById(R.id.linear2);
				vh.layout3 = (LinearLayout) convertView.findViewById(R.id.linear3);
				vh.layout4 = (LinearLayout) convertView.findViewById(R.id.linear4);
				vh.layout5 = (LinearLayout) convertView.findViewById(R.id.linear5);
				vh.layout6 = (LinearLayout) convertView.findViewById(R.id.linear6);
				vh.layoutGroupLayouts.clear();
				vh.layoutGroupLayouts.add(vh.layout1);
				vh.layoutGroupLayouts.add(vh.layout2);
				vh.layoutGroupLayouts.add(vh.layout3);
				vh.layoutGroupLayouts.add(vh.layout4);
				vh.layoutGroupLayouts.add(vh.layout5);
				vh.layoutGroupLayouts.add(vh.layout6);

				vh.divider1 = convertView.findViewById(R.id.price_divider1);
				vh.divider2 = convertView.findViewById(R.id.price_divider2);
				vh.divider3 = convertView.findViewById(R.id.price_divider3);
				vh.divider4 = convertView.findViewById(R.id.price_divider4);
				vh.divider5 = convertView.findViewById(R.id.price_divider5);
				vh.divider6 = convertView.findViewById(R.id.price_divider6);
				vh.viewGroup.clear();
				vh.viewGroup.add(vh.divider1);
				vh.viewGroup.add(vh.divider2);
				vh.viewGroup.add(vh.divider3);
				vh.viewGroup.add(vh.divider4);
				vh.viewGroup.add(vh.divider5);
				vh.viewGroup.add(vh.divider6);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// Row content is refreshed on every call, because a recycled row still shows the
			// previous item's data.
			CEDJPrice priceItem = (CEDJPrice) getItem(position);
			// 根据成员布局信息更新成员界面
			updatePriceView(vh, priceItem);

			// Each button carries the item's template id in its tag, and its listener reads the id
			// back from the clicked view.
			vh.modeSelV.setTag(priceItem.prices.template_id);
			vh.modeSelV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The selection is stored on the fragment, not the adapter, and
					// notifyDataSetChanged redraws every row so only the matching one shows the
					// selected icon and expanded content.
					ParamSetSelFragment.this.selTemplateId = (String) view.getTag();
					notifyDataSetChanged();
				}
			});

			convertView.findViewById(R.id.to_edit).setTag(priceItem.prices.template_id);
			convertView.findViewById(R.id.to_edit).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// isDel is shared fragment state that updateTemplateCheckListener reads when
					// the check reply arrives, so it must be set before the check is sent; false
					// means the reply leads to the editor.
					isDel = false;
					delModeCheck((String) v.getTag());

				}
			});

			convertView.findViewById(R.id.del).setTag(priceItem.prices.template_id);
			convertView.findViewById(R.id.del).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A delete goes through the confirm dialog first, which refuses when only one
					// template is left.
					isDel = true;
					frag.delModeDlg((String) v.getTag());
				}
			});

			return convertView;
		}

		/**
		 * Fills one row with the name, the selection state, up to six start-fee slots from
		 * mArrQibu and three notice lines built from the price fields.
		 */
		public void updatePriceView(ViewHolder vh, CEDJPrice priceItem) {
			// 模式名称
			vh.modeNameV.setText(priceItem.prices.name);
			// 该模式是否被选中
			if (selTemplateId.equals(priceItem.prices.template_id)) {
				vh.modeSelV.setImageResource(R.drawable.sel);
				vh.modeContentAllV.setVisibility(View.VISIBLE);
			} else {
				vh.modeSelV.setImageResource(R.drawable.unsel);
				vh.modeContentAllV.setVisibility(View.GONE);
			}

			if (priceItem == null) {
				return;
			}

			// Each of the six slots is hidden first and shown again if mArrQibu has an entry for
			// it. A divider shows under every shown slot except the last, so with three entries
			// slots 1-3 and dividers 1-2 are visible. Entries past the sixth are not shown.
			for (int index = 0; index < 6; ++index) {
				LinearLayout linearLayout = vh.layoutGroupLayouts.get(index);
				linearLayout.setVisibility(View.GONE);
				View divider = vh.viewGroup.get(index);
				divider.setVisibility(View.GONE);
				if (priceItem.mArrQibu.size() > index) {
					vh.layoutGroupLayouts.get(index).setVisibility(View.VISIBLE);
					if (priceItem.mArrQibu.size() != index + 1) {
						divider.setVisibility(View.VISIBLE);
					}
					vh.timeGroup.get(index).setText(priceItem.mArrQibu.get(index).mQbTime.trim());
					vh.priceGroup.get(index).setText(priceItem.mArrQibu.get(index).mQbPrice.trim());
				}

			}
			// Old notice views are removed, or a recycled row would keep its previous tips.
			vh.tipsContainer.removeAllViews();
			FragmentActivity activity = getActivity();
			// mArrNotice is rebuilt on each bind from the price fields, replacing the item's list.
			// For example, qb_distance 10, distance_plus 5 and plus 20 give a line saying 10 km
			// are included and each further 5 km, or part of it, costs 20 yuan.
			priceItem.mArrNotice = new ArrayList<String>();
			priceItem.mArrNotice.add("1、不同时间段的代驾起步费用以实际出发时间为准。");
			priceItem.mArrNotice.add("2、里程费以实际里程计算，起步价含" + priceItem.prices.qb_distance + "公里，"
					+ "之后每超" + priceItem.prices.distance_plus + "公里加收" + priceItem.prices.plus + "元，"
					+ "不足" + priceItem.prices.distance_plus + "公里按" + priceItem.prices.distance_plus + "公里计算。");
			priceItem.mArrNotice.add("3、等候时间不满" + priceItem.prices.wait_minute + "分钟不收费，每满"
					+ priceItem.prices.wait_minute + "分钟收取等候费" + priceItem.prices.wait + "元。");

			// Creating the tip TextViews needs an activity, so none are added while the fragment
			// is detached, and at most three are shown.
			for (int i = 0; i < priceItem.mArrNotice.size() && i < 3; i++) {
				if (activity != null) {
					TextView tip = new TextView(activity);
					tip.setText(priceItem.mArrNotice.get(i));
					tip.setPadding(10, 10, 10, 10);
					tip.setTextColor(Color.rgb(145, 145, 145));
					tip.setTextSize(16.0f);
					tip.setLineSpacing(10.0f, 1.0f);
					vh.tipsContainer.addView(tip);
				}
			}
			// 该模式是否被选中
			if (ParamSetSelFragment.this.selTemplateId.equals(priceItem.prices.template_id)) {
				vh.modeSelV.setImageResource(R.drawable.sel);
				vh.modeContentAllV.setVisibility(View.VISIBLE);
			} else {
				vh.modeSelV.setImageResource(R.drawable.unsel);
				vh.modeContentAllV.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Caches the hosting activity, which must be a FragAct, and prepares one progress dialog that
	 * every request reuses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		act = (FragAct) this.getActivity();
		loadingPd = new ProgressDialog(context);
		loadingPd.setMessage("请稍候...");
		loadingPd.setCancelable(true);
	}

	/**
	 * Looks up the views and wires the title-bar add button and the save button to onClick.
	 * mMainApp is set here, before onResume needs it.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TitleHelper.initTitle(this.getActivity(), view, "收费设置");

		mMainApp = (MainApp) this.getActivity().getApplication();

		loadingPb = ((ProgressBar) view.findViewById(R.id.price_loading_pb));
		pricesLV = ((ListView) view.findViewById(R.id.price_main_view));
		TextView titleRightV = ((TextView) view.findViewById(R.id.add));
		titleRightV.setVisibility(View.VISIBLE);
		titleRightV.setText("新增模板");
		titleRightV.setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);
	}

	/**
	 * Every resume builds a new adapter and takes the selection from the current user's
	 * template_id, so a row selection that was not saved is dropped. The list is bound only after
	 * the load reports success through the handler.
	 */
	@Override
	public void onResume() {
		super.onResume();
		priceItemAdapter = new PriceItemAdapter(context, mMainApp);
		priceItemAdapter.frag = this;
		selTemplateId = mMainApp.mAppData.mCurrentUser.template_id;

		loadingPd.show();
		ParamSetHelper.loadPriceFromServer(context, mMainApp, handler);
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Setting the adapter again makes the ListView redraw from the shared price list.
	 */
	private void loadModeView() {
		priceItemAdapter.priceArr = mMainApp.mAppData.priceArr;
		pricesLV.setAdapter(priceItemAdapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.save:
			// 保存选中模式
			doSaveSel();
			break;
		case R.id.add:
			// 新增模板
			doAddMode();
			break;
		}
	}

	/***
	 * 到收费设置编辑页
	 * 
	 * @param templateId
	 *            模式id
	 */
	public void doToEditParamSet(String templateId) {
		// The settings record which template to edit and that it is not a new one, and both values
		// are committed before navigating.
		mMainApp.mAppData.mSettings.edit().putBoolean("add", false).commit();
		mMainApp.mAppData.mSettings.edit().putString("edit_template_id", templateId).commit();
		act.doToParamSetEdit();
	}

	/**
	 * 保存选中模式
	 */
	private void doSaveSel() {
		// keep_template only queues the request on the executor, so the activity finishes before
		// the server replies. The reply still reaches onCoreMsg as event 462.
		loadingPd.show();
		editType = TYPE_SAVE_SEL;
		loadingPd.dismiss();
		if (editType == TYPE_SAVE_SEL) {
			keep_template(selTemplateId, mMainApp.getAppData().mCurrentUser.mToken);
			act.finish();
		}

	}

	/**
	 * 新增模板
	 */
	private void doAddMode() {
		// Locks on the fragment while it reads the list size and starts the request; the reply is
		// handled later, outside the lock.
		synchronized (ParamSetSelFragment.this) {
			// max_num caps the number of templates. With max_num 5 and five templates, no request
			// is sent.
			if (mMainApp.mAppData.priceArr.size() >= mMainApp.mAppData.mCurrentUser.max_num) {
				Toast.makeText(context, "不能现添加了", Toast.LENGTH_SHORT).show();
				return;
			} else {
				loadingPd.show();
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", mMainApp.mAppData.mCurrentUser.mToken);// 后台用户标识

				CoreMsgListener defaultTemplateListener = new CoreMsgListener() {

					// Receives the server's default template. On code 200 it copies the template
					// into the shared list under a new name and id and opens the editor in add
					// mode; otherwise it shows the server message.
					public void onCoreMsg(CoreMsg a_cmsg) {
						act.runOnUiThread(new Runnable() {
							public void run() {
								loadingPd.dismiss();
							}
						});
						if (a_cmsg.mEventCode == 200) {
							try {
								CEDJDataBox data_box = (CEDJDataBox) a_cmsg.mEventObject;
								// 获取到默认的一个模版
								CEDJPrice price = data_box.priceArr.get(0);
								price.prices.name = ParamSetHelper.getNewTemplateName(mMainApp);
								// The id is two random numbers, each reduced modulo 100000, joined
								// as text; for example, 123 and 45678 give 12345678. It is made
								// here and not taken from the reply.
								String templateId = "" + Math.abs(new Random().nextInt()) % 100000 + Math.abs(new Random().nextInt()) % 100000;
								price.prices.template_id = templateId;
								mMainApp.mAppData.priceArr.add(price);

								// Stores the new id with add=true in the settings, the counterpart
								// of doToEditParamSet, which writes add=false.
								mMainApp.mAppData.mSettings.edit().putString("edit_template_id", templateId).commit();
								// 添加
								mMainApp.mAppData.mSettings.edit().putBoolean("add", true).commit();

								act.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										act.doToParamSetEdit();
									}
								});

							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							act.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(context, a_cmsg.mEventMsg, Toast.LENGTH_SHORT).show();
								}
							});

						}
					}
				};

				MainApp.executorService.execute(new Runnable() {
					public void run() {
						CoreLayer.getInstance().doDefaultTemplate(defaultTemplateListener, mMainApp.mCoreData, params);
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_param_set_sel, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * CoreLayer支持的协议接口， 响应所有的核心层提供的协议
	 */
	public void onCoreMsg(CoreMsg a_cmsg) {
		// Dispatches the replies this fragment listens for: event 462 from keep_template and event
		// 470 from updateTemplate, while 422 is ignored. Any work that touches views goes through
		// the handler or runOnUiThread.
		Message msg = new Message();
		switch (a_cmsg.mEventType) {
		case 422:
			break;

		// 保存模板
		case 462:
			if (a_cmsg.mEventCode == 200) {
				CEDJDataBox data_box = (CEDJDataBox) a_cmsg.mEventObject;
				// On success the user's template_id is taken from the reply and saved before the
				// handler is told.
				mMainApp.getAppData().mCurrentUser.template_id = data_box.mUser.template_id;
				mMainApp.getAppData().saveDefault_info(mMainApp.getApplicationContext());
				handler.sendEmptyMessage(MSG_GET_KEEP_TEMPLATE_SUC);
			} else {
				msg.what = MSG_GET_KEEP_TEMPLATE_FAIL;
				msg.obj = a_cmsg.mEventMsg;
				handler.sendMessage(msg);
			}
			break;
		// 更新模板
		case 470:
			doUpdateTemplateRet(a_cmsg);
			break;
		}
	}

	/**
	 * Finishes a delete on the UI thread whatever code the reply carries: it clears
	 * updateTemplate, closes the dialog and reloads the list.
	 */
	private void doUpdateTemplateRet(CoreMsg a_cmsg) {
		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				updateTemplate = false;
				loadingPd.dismiss();
				loadData();

			}
		});
	}

	/***
	 * 显示删除模式的提示框
	 * 
	 * @param templateId
	 *            被选择的模式的id
	 */
	public void delModeDlg(final String templateId) {

		// At least one template must remain; this is what lets delMode use index 1 when the first
		// template is the one being deleted.
		if (mMainApp.mAppData.priceArr.size() == 1) {
			Toast.makeText(context, "这是最后一个模板，不能删除", Toast.LENGTH_SHORT).show();
			return;
		}

		new AlertDialog.Builder(context).setTitle("提示").setMessage("确认删除该模板？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				delModeCheck(templateId);
			}
		}).setNegativeButton("取消", null).show();

	}

	/**
	 * Handles the reply to the check request that delModeCheck sends. Code 200 lets the delete or
	 * edit go ahead at once, and any other code shows a dialog warning that customers use the
	 * template and asks for confirmation. Both branches read isDel and delTemplateId from the
	 * fragment, so they act on the row clicked last. delMode is called here directly, not through
	 * runOnUiThread.
	 */
	CoreMsgListener updateTemplateCheckListener = new CoreMsgListener() {

		public void onCoreMsg(CoreMsg a_cmsg) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					loadingPd.dismiss();
				}
			});
			if (a_cmsg.mEventCode == 200) {
				if (isDel) {
					delMode(delTemplateId);
				} else {
					act.runOnUiThread(new Runnable() {
						public void run() {
							doToEditParamSet(delTemplateId);
						}
					});
				}

			} else {
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String str;
						if (isDel) {
							str = "当前有客户正在使用该模板，是否确认将客户正在使用的模板切换为默认模板并删除当前模板？";
						} else {
							str = "当前模板有客户正在使用，修改后使用该模板的客户选用的模板都会改为修改后的，确认修改？";
						}
						new AlertDialog.Builder(context).setTitle("提示").setMessage(str).setPositiveButton("确定", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								if (isDel) {
									delMode(delTemplateId);
								} else {
									doToEditParamSet(delTemplateId);
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}
				});
			}
		}
	};

	/**
	 * Created without a Looper, this handler runs its messages on the thread that constructs the
	 * fragment, and the UI work below relies on that.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取收费模板成功
			case ParamSetHelper.MSG_TEMPLATE_VIEW_SUC:
				// ParamSetHelper has loaded the template list, so the shared list is bound to the
				// ListView.
				loadingPd.dismiss();
				priceItemAdapter.priceArr = mMainApp.mAppData.priceArr;
				loadModeView();
				break;
			case MSG_GET_KEEP_TEMPLATE_SUC:

				loadingPd.dismiss();
				if (mMainApp.getAppData().mCurrentUser != null) {
					Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
					act.toMainAct();
				}

				// In the delete flow, the keep request has moved the user to another template, and
				// only now is the update request for the deleted template sent. This runs after
				// toMainAct has been called above.
				if (updateTemplate) {
					updateTemplate(delTemplateId, mMainApp.mAppData.mCurrentUser.mToken);
				}
				break;
			case MSG_GET_KEEP_TEMPLATE_FAIL:
				loadingPd.dismiss();
				AppUtils.toastMessageShort(mMainApp, (String) msg.obj);
				break;
			}

		}
	};

	/**
	 * 检查模板是否有客户正在使用
	 * 
	 * @param templateId
	 */
	private void delModeCheck(final String templateId) {
		// delTemplateId also serves the edit path; the check listener uses it for both, and the
		// action entry marks this request as a check.
		delTemplateId = templateId;
		loadingPd.show();
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("template_id", templateId);
		params.put("uid", mMainApp.mAppData.mCurrentUser.mToken);

		// 更新模板的时候传进来action来判断是check还是动作
		params.put("action", "check");

		MainApp.executorService.execute(new Runnable() {
			public void run() {
				CoreLayer.getInstance().doUpdateTemplate(updateTemplateCheckListener, mMainApp.mCoreData, params);
			}
		});

	}

	/**
	 * 删除模板
	 */
	private void delMode(String templateId) {
		// If the template is the user's current one, the user is first switched to the first
		// template, or to the second when the first is the one deleted. The handler then sends the
		// update for the deleted id once the switch succeeds. Example: deleting A from [A, B]
		// while A is current keeps B.
		updateTemplate = true;
		if (templateId.equals(mMainApp.mAppData.mCurrentUser.template_id)) {
			// 将当前正在使用的模版换成默认
			CEDJPrice price = mMainApp.mAppData.priceArr.get(0);
			if (price.prices.template_id.equals(templateId)) {
				keep_template(mMainApp.mAppData.priceArr.get(1).prices.template_id, mMainApp.getAppData().mCurrentUser.mToken);
				selTemplateId = mMainApp.mAppData.priceArr.get(1).prices.template_id;
			} else {
				keep_template(mMainApp.mAppData.priceArr.get(0).prices.template_id, mMainApp.getAppData().mCurrentUser.mToken);
				selTemplateId = mMainApp.mAppData.priceArr.get(0).prices.template_id;
			}

		} else {
			// When the template is not the current one, the update goes out at once, without the
			// action entry that delModeCheck adds.
			updateTemplate(delTemplateId, mMainApp.mAppData.mCurrentUser.mToken);
		}
		// The list reloads right away, before the requests above have replied, and
		// doUpdateTemplateRet reloads it again when the update reply arrives.
		loadData();
	}

	private void loadData() {
		ParamSetHelper.loadPriceFromServer(context, mMainApp, handler);
	}

	/**
	 * Asks the server to make template_id the user's template; this fragment receives the reply as
	 * event 462.
	 */
	private void keep_template(String template_id, String uid) {
		// 保存收费模式
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("template_id", template_id);
		params.put("uid", uid);
		MainApp.executorService.execute(new Runnable() {
			public void run() {
				CoreLayer.getInstance().doKeepTemplate(ParamSetSelFragment.this, mMainApp.mCoreData, params);
			}
		});
	}

	/**
	 * Sends the update request for template_id with no action entry; this fragment receives the
	 * reply as event 470.
	 */
	private void updateTemplate(String template_id, String uid) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("template_id", template_id);
		params.put("uid", uid);
		MainApp.executorService.execute(new Runnable() {
			public void run() {
				CoreLayer.getInstance().doUpdateTemplate(ParamSetSelFragment.this, mMainApp.mCoreData, params);
			}
		});
	}
}
