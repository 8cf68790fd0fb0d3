/*
 * Robolectric tests that drive MainAct's order form against the server records reachable through
 * server, checking the slideshow dialog and template on opening, the start and destination picks,
 * the merchant address case, an expired login, the time and driver-count wheels and a phone number
 * taken from contacts. Most tests go through startMain, which logs in and walks LoginAct's launch
 * path to MainAct. Place picks must pair openPlaces, which pauses MainAct and builds
 * LocationSelectActivity from the intent MainAct started, with picked, which waits for that screen
 * to finish, delivers its broadcast and resumes MainAct. Views are read back through the text,
 * names, shown and collect helpers.
 */
package com.gallano.djlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gallano.djlm.act.LocationSelectActivity;
import com.gallano.djlm.act.LoginAct;
import com.gallano.djlm.act.MainAct;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.LocationItem;
import com.gallano.djlm.util.SPUtil;
import com.gallano.djlm.util.TimeC;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.djentity.CEDJDataBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The order form on MainAct: what it shows on opening, the start and destination picks through
 * LocationSelectActivity, the time and driver-count pickers and the phone from contacts.
 */
public class MainFormJobsTest extends AppTestBase {


	@Test
	public void opensWithUserCommissionSlidesAndDefaultTemplate() {
		// The "yongjin" type leads to the commission slides, and the dialog shown right after
		// setup is taken as the slideshow, so no other dialog may appear during setup.
		MainAct main = startMain("13800000001", "yongjin").get();
		Dialog slides = ShadowDialog.getLatestDialog();
		assertTrue(slides.isShowing());
		assertEquals("测试0001", text(main, R.id.name));
		assertEquals("13800000001", text(main, R.id.phone));
		assertEquals("13800000001", text(main, R.id.order_phone));
		// getCreatedFromResId only identifies the background if the drawable was built from a
		// resource id, so this checks which badge resource was set.
		assertEquals(R.drawable.jinglibiaoqian,
				shadowOf(main.findViewById(R.id.zhiwei).getBackground()).getCreatedFromResId());

		// check_yongjin: the split kept through SPUtil, the server's two pictures in the slideshow;
		// the loading image goes once the first picture has loaded
		ViewPager pager = (ViewPager) ((ViewGroup) slides.findViewById(R.id.slideshowView)).getChildAt(0);
		// Waiting for the loading image to go also waits until the adapter holds the server's
		// pictures, so the count check below is not racing the download.
		waitFor(() -> slides.findViewById(R.id.loading_img).getVisibility() == View.GONE);
		assertEquals(2, pager.getAdapter().getCount());
		// The split is stored as three values: the user's 30 and the taxi's 70 add up to 100, and
		// "yongjin" repeats the taxi share of 70.
		assertEquals(70, SPUtil.getYongjin(main));
		assertEquals(30, SPUtil.getUser_income(main));
		assertEquals(70, SPUtil.getTaxi_income(main));
		// Dismissing and then tapping title_seting shows the same dialog instance again, which is
		// why the old reference is checked.
		slides.findViewById(R.id.dialog_dimiss).performClick();
		assertFalse(slides.isShowing());
		main.findViewById(R.id.title_seting).performClick();
		assertTrue(slides.isShowing());

		// no template yet: the default one is saved as "自定义模板1", kept, and the list shows its name
		waitFor(() -> text(main, R.id.jifei_name).equals("自定义模板1"));
		// The new template id has to agree in three places: the server's user record, the
		// in-memory current user and the "df" preferences, so a restart would find the same
		// template.
		String id = (String) server.user("13800000001").get("template_id");
		assertFalse(id.isEmpty());
		assertEquals(id, app().getAppData().mCurrentUser.template_id);
		assertEquals(id, app().getSharedPreferences("df", 0).getString("template_id", null));
	}

	@Test
	public void startAndDestinationFromFixHistorySearchAndGeocode() {
		// The controller is kept because openPlaces and picked must pause and resume MainAct
		// around each pick.
		ActivityController<MainAct> mc = startMain("13800000002", "personal");
		MainAct main = mc.get();
		AppData d = app().getAppData();
		// The address text appears only after the geocoder reply, so the latitude and longitude
		// below are read only once it has arrived.
		waitFor(() -> "中国浙江省杭州市西湖区青枫路18号".equals(d.mGeoPos)); // MainApp's listener
		assertEquals(30.27415, d.mGeoLatitude, 1e-9);
		assertEquals(120.15507, d.mGeoLongitude, 1e-9);
		// five past picks kept by an older version: name and address, no coordinates
		String[][] past = { { "湖畔小馆", "西湖区湖畔路3号" }, { "松庭酒家", "上城区松庭路45号" }, { "云栖大酒店", "西湖区云栖街112号" },
				{ "明光KTV", "拱墅区明光路88号" }, { "老街茶馆", "上城区老街1号" } };
		// The history is written before the select screen opens, using "size" plus "historyk<i>"
		// for the name and "historyd<i>" for the address, with no coordinate keys.
		SharedPreferences.Editor h = app().getSharedPreferences(LocationSelectActivity.HISTORY_CITY_PREFS_NAME, 0).edit();
		h.putInt("size", past.length);
		for (int i = 0; i < past.length; i++) {
			h.putString("historyk" + i, past[i][0]).putString("historyd" + i, past[i][1]);
		}
		// commit writes synchronously, so LocationSelectActivity sees all five entries when it is
		// created.
		h.commit();

		// start: the current fix shows; a past pick without coordinates is geocoded, one the map
		// doesn't know is refused and moves to the front
		ActivityController<LocationSelectActivity> ls = openPlaces(mc, R.id.order_place, "order_place");
		assertEquals("杭州市西湖区", text(ls.get(), R.id.booking_curr_city_name));
		assertEquals("青枫路18号", text(ls.get(), R.id.booking_curr_city_key));
		assertEquals(List.of("湖畔小馆", "松庭酒家", "云栖大酒店", "明光KTV", "老街茶馆"), names(ls.get(), R.id.booking_history_city_listview));
		// Index 4 is the last entry, which the geocoder does not know. The toast and the
		// still-open screen show that a failed lookup neither picks the place nor finishes the
		// activity.
		click(ls.get(), R.id.booking_history_city_listview, 4);
		waitFor(() -> "查询地址信息失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ls.get().isFinishing());
		// The refused entry has moved to the front, giving [老街茶馆, 湖畔小馆, 松庭酒家, 云栖大酒店, 明光KTV], so
		// index 1 is now "湖畔小馆".
		click(ls.get(), R.id.booking_history_city_listview, 1);
		picked(mc, ls);
		assertEquals("湖畔小馆-西湖区湖畔路3号", text(main, R.id.order_place));
		// The pick reaches MainAct as a broadcast. The last one sent carries the geocoded
		// LocationItem under "location", with its coordinates kept as strings.
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		LocationItem item = (LocationItem) sent.get(sent.size() - 1).getSerializableExtra("location");
		assertEquals("30.25973", item.lati);
		assertEquals("120.14925", item.logi);

		// destination: typed text searched in the city (a place in 宁波 isn't found), the first hit picked
		ls = openPlaces(mc, R.id.order_end_place, "order_end_place");
		LocationSelectActivity sel = ls.get();
		sel.findViewById(R.id.action_bar_city_search).performClick();
		EditText search = (EditText) sel.findViewById(R.id.location_select_search);
		search.setText("海棠饭店");
		// Idling the main looper lets any search reply arrive. A name outside the city gives no
		// hits, so the result layout stays GONE.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, sel.findViewById(R.id.layout_booking_search).getVisibility());
		search.setText("青枫");
		// Searching is asynchronous, so the test waits for the result layout instead of idling
		// once.
		waitFor(() -> sel.findViewById(R.id.layout_booking_search).getVisibility() == View.VISIBLE);
		assertEquals(List.of("青枫饭店", "青枫茶楼"), names(sel, R.id.booking_city_listview));
		click(sel, R.id.booking_city_listview, 0);
		picked(mc, ls);
		assertEquals("青枫饭店-西湖区青枫路20号", text(main, R.id.order_end_place));
		// Picking a destination must leave the start field unchanged.
		assertEquals("湖畔小馆-西湖区湖畔路3号", text(main, R.id.order_place));

		// the newest pick first, at most five; the current position picked as start
		ls = openPlaces(mc, R.id.order_place, "order_place");
		// The newest pick goes first and the list is cut to five. For example, [湖畔, 老街, 松庭, 云栖,
		// 明光] plus 青枫饭店 gives [青枫, 湖畔, 老街, 松庭, 云栖], and 明光KTV drops off.
		assertEquals(List.of("青枫饭店", "湖畔小馆", "老街茶馆", "松庭酒家", "云栖大酒店"), names(ls.get(), R.id.booking_history_city_listview));
		ls.get().findViewById(R.id.layout_booking_cur_city).performClick();
		picked(mc, ls);
		// Choosing the current-position row fills the field with the whole geocoded address, not a
		// "name-address" pair.
		assertEquals("杭州市西湖区青枫路18号", text(main, R.id.order_place));
	}

	@Test
	public void merchantWithoutAddressKeepsThePickedStart() {
		login("13800000005", null);
		// the merchant's details were saved without a fix: address text, no coordinates
		AppData d = app().getAppData();
		// Zero latitude and longitude make a merchant record that has an address text but no
		// coordinates.
		HashMap<String, String> e = AppUtils.getDoLMMerchantsInformParams(d.mCurrentUser.mToken, d.mCurrentUser.mID, "青枫饭店",
				"西湖区青枫路20号", 0, 0, "yongjin", "1", "");
		// reply runs the core call and returns its event. The CEDJDataBox it carries holds the
		// edited user, which replaces the current one and is then saved so the launch path reads
		// it.
		d.mCurrentUser = ((CEDJDataBox) reply(l -> CoreLayer.getInstance().doUserEdit(l, app().mCoreData, e)).mEventObject).mUser;
		d.saveDefault_info(app());
		ActivityController<MainAct> mc = open();
		MainAct main = mc.get();
		// With no coordinates the start stays empty and only the hint asks for a pick.
		assertEquals("", text(main, R.id.order_place));
		assertEquals("定位失败,请点击选择出发地", ((TextView) main.findViewById(R.id.order_place)).getHint().toString());

		// the merchant's own address stands for the current position; a picked place is kept over
		// the resume and saved as the address
		ActivityController<LocationSelectActivity> ls = openPlaces(mc, R.id.order_place, "order_place");
		// Here the current-position row shows the merchant's address in the name view and the
		// merchant's name in the key view.
		assertEquals("西湖区青枫路20号", text(ls.get(), R.id.booking_curr_city_name));
		assertEquals("青枫饭店", text(ls.get(), R.id.booking_curr_city_key));
		ls.get().findViewById(R.id.action_bar_city_search).performClick();
		((EditText) ls.get().findViewById(R.id.location_select_search)).setText("青枫饭店");
		waitFor(() -> ls.get().findViewById(R.id.layout_booking_search).getVisibility() == View.VISIBLE);
		click(ls.get(), R.id.booking_city_listview, 0);
		picked(mc, ls);
		assertEquals("青枫饭店-西湖区青枫路20号", text(main, R.id.order_place));
		// The picked coordinates are saved to the account asynchronously, so the test waits for
		// the in-memory latitude to become non-zero before reading the server record.
		waitFor(() -> d.mCurrentUser.mAddressLat != 0);
		assertEquals(30.27462, (Double) server.user("13800000005").get("address_lat"), 1e-9);
		assertEquals("青枫饭店-西湖区青枫路20号", server.user("13800000005").get("address"));

		// a later resume starts from the account's place again
		mc.pause().resume();
		assertEquals("青枫饭店", text(main, R.id.order_place));
	}

	@Test
	public void expiredLoginOnOpeningGoesBackToLogin() {
		login("13800000006", "personal");
		// the number signs in on another phone: this phone's token is no longer valid
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("mobile", "13800000006");
		// A code request followed by a login with that code issues a new token on the server, so
		// the token this phone still holds is no longer valid.
		CoreLayer.getInstance().doDJGetCode(null, app().mCoreData, p);
		p.put("verifycode", server.lastCode("13800000006"));
		CoreLayer.getInstance().doDJUserLogin(null, app().mCoreData, p);
		MainAct main = open().get();
		waitFor(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// After the expiry toast MainAct starts LoginAct, and building LoginAct with that same
		// intent must leave it open on the phone field instead of logging in again.
		Intent back = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginAct.class.getName(), back.getComponent().getClassName());
		LoginAct again = Robolectric.buildActivity(LoginAct.class, back).setup().get();
		assertFalse(again.isFinishing()); // no auto login any more
		assertTrue(again.findViewById(R.id.login_phone).isShown());
	}

	@Test
	public void timeAndDriverCountPickers() {
		MainAct main = startMain("13800000003", "personal").get();
		// On the driver-count wheel, value 2 is shown in the field as "3位代驾".
		main.findViewById(R.id.number).performClick();
		shown(main, NumberPicker.class).get(0).setValue(2);
		confirm(main);
		assertEquals("3位代驾", text(main, R.id.number));
		// Once confirmed, no NumberPicker is visible, which shows the picker has closed.
		assertTrue(shown(main, NumberPicker.class).isEmpty());

		// five minutes ago: refused, the field keeps "现在出发"
		main.findViewById(R.id.time).performClick();
		// The wheels are month, day, hour and minute. Calendar months start at 0, so the month
		// wheel gets MONTH + 1.
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -5);
		List<NumberPicker> wheels = shown(main, NumberPicker.class);
		wheels.get(0).setValue(past.get(Calendar.MONTH) + 1);
		wheels.get(1).setValue(past.get(Calendar.DAY_OF_MONTH));
		wheels.get(2).setValue(past.get(Calendar.HOUR_OF_DAY));
		wheels.get(3).setValue(past.get(Calendar.MINUTE));
		confirm(main);
		assertEquals("预约出发时间不能小于当前时间，请重新选择", ShadowToast.getTextOfLatestToast());
		assertEquals("现在出发", text(main, R.id.time));

		// reopened on the current minute, which is taken
		main.findViewById(R.id.time).performClick();
		wheels = shown(main, NumberPicker.class);
		Calendar at = Calendar.getInstance();
		// The moment is rebuilt from the values the reopened wheels were preset to: month minus 1
		// for Calendar, seconds set to 0. It is then formatted with TimeC, as the field is.
		at.set(at.get(Calendar.YEAR), wheels.get(0).getValue() - 1, wheels.get(1).getValue(), wheels.get(2).getValue(),
				wheels.get(3).getValue(), 0);
		confirm(main);
		assertEquals(TimeC.getMMddHHmm(at.getTimeInMillis()), text(main, R.id.time));
	}

	@Test
	public void phoneFromContacts() {
		ActivityController<MainAct> mc = startMain("13800000004", "personal");
		// The provider is registered under the contacts authority, so MainAct's contact and phone
		// queries reach Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		mc.get().findViewById(R.id.to_contact_sel).performClick();
		Intent pick = shadowOf(mc.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// MainAct is paused before the result is delivered and resumed afterwards, the same order
		// as a real return from the contact picker.
		mc.pause();
		shadowOf(mc.get()).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		mc.resume(); // the picked number is not put back to the user's own on resume
		// The provider's "139 1234-5678" arrives with its space and dash removed.
		assertEquals("13912345678", text(mc.get(), R.id.order_phone));
	}

	/** The contacts provider: contact 7 has the number "139 1234-5678". */
	public static class Contacts extends QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A URI whose first segment is "contacts" is a contact lookup. It returns one row
			// whose _ID is the URI's last segment, which is 7 here.
			if (uri.getPathSegments().get(0).equals("contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				c.addRow(new Object[] { uri.getLastPathSegment() });
				return c;
			}
			// Every other URI gets a cursor with a number column. A row is added only for the
			// phone content URI with 7 as the first selection argument; anything else returns an
			// empty cursor.
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && args[0].equals("7")) {
				c.addRow(new Object[] { "139 1234-5678" });
			}
			return c;
		}
	}

	/** Logs in, starts the app from its launcher (auto login goes on to MainAct) and opens MainAct. */
	private ActivityController<MainAct> startMain(String mobile, String fanliType) {
		login(mobile, fanliType);
		return open();
	}

	private ActivityController<MainAct> open() {
		// The launcher intent goes through LoginAct. The stored login makes it start MainAct at
		// once, and that intent, which must name MainAct, is used to build the activity.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.gallano.djlm");
		LoginAct start = Robolectric.buildActivity(LoginAct.class, launch).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainAct.class, next).setup();
	}

	/** Taps a place field; MainAct goes behind LocationSelectActivity, which gets its fix. */
	private ActivityController<LocationSelectActivity> openPlaces(ActivityController<MainAct> mc, int field, String from) {
		// The field's click must start a screen whose "from" extra names the field, so the pick
		// goes back to the right field.
		mc.get().findViewById(field).performClick();
		Intent i = shadowOf(mc.get()).getNextStartedActivity();
		assertEquals(from, i.getStringExtra("from"));
		mc.pause();
		ActivityController<LocationSelectActivity> ls = Robolectric.buildActivity(LocationSelectActivity.class, i).setup();
		// The current-position row is filled only once the screen has its location, so callers can
		// read it straight away.
		waitFor(() -> !text(ls.get(), R.id.booking_curr_city_name).isEmpty());
		return ls;
	}

	/** The pick is sent and the screen finishes; MainAct comes back to the front. */
	private static void picked(ActivityController<MainAct> mc, ActivityController<LocationSelectActivity> ls) {
		// The screen finishes once the pick is sent. Idling delivers the broadcast before MainAct
		// resumes, and destroying the select screen keeps it from outliving the pick.
		waitFor(() -> ls.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle(); // the broadcast
		ls.pause().stop().destroy();
		mc.resume();
	}

	/** "确定" of the picker on screen. */
	private static void confirm(Activity a) {
		// This takes the first shown "确定" button in tree order. get() throws if the picker is not
		// on screen.
		shown(a, Button.class).stream().filter(b -> b.getText().equals("确定")).findFirst().get().performClick();
	}

	private static void click(Activity a, int list, int position) {
		ListView l = (ListView) a.findViewById(list);
		// The list's own item-click path is used with a null view and the position as id, so only
		// handlers that read the position work with it.
		l.performItemClick(null, position, position);
	}

	private static List<String> names(Activity a, int list) {
		ListView l = (ListView) a.findViewById(list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, and its name is read from
			// location_name.
			names.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.location_name)).getText().toString());
		}
		return names;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The shown views of a type in the activity's window, in tree order. */
	private static <T extends View> List<T> shown(Activity a, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(a.getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so views inside a
		// gone layout are never collected.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}
}
