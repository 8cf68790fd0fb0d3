/*
 * Walks the account screens end to end: picking a role after a first login and filling the
 * merchant, partner or company form, picking and uploading an avatar, and editing the account
 * later including replacing the phone. Tests click views, follow each started intent with next(),
 * wait for server replies, then check the record the test server stores and the app's current
 * user. Shared state is static: the media chooser's picked-path list, cleared before every test,
 * and the image path Gallery serves. pickPlace drives the location screen, which reports back by
 * broadcast, and openInfo reaches the info form the same way the settings screen does.
 */
package com.gallano.djlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cf.mediachooser.BucketHomeFragmentActivity;
import com.cf.mediachooser.HomeFragmentActivity;
import com.gallano.djlm.act.ContinueToSet;
import com.gallano.djlm.act.DivingInformation;
import com.gallano.djlm.act.InfoSetAct;
import com.gallano.djlm.act.LocationSelectActivity;
import com.gallano.djlm.act.LoginAct;
import com.gallano.djlm.act.LoginGetCodeAct;
import com.gallano.djlm.act.LoginIdentity;
import com.gallano.djlm.act.MerchantsInformation;
import com.gallano.djlm.act.MerchantsSearch;
import com.gallano.djlm.act.ParnerInformation;
import com.gallano.djlm.act.SettingAct;
import com.gallano.djlm.util.AppUtils;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.djentity.CEDJDataBox;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue #4, account jobs: the sign-up forms after the first login (merchant, partner, company), the avatar, and
 * editing the account later (InfoSetAct, replacing the phone).
 */
public class SignUpJobsTest extends AppTestBase {

	@Before
	public void noPickedImage() {
		HomeFragmentActivity.pathL.clear(); // the chooser's pick is static: none left from another test
	}

	/** Builds the activity that from started, which must be a c. */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// The started intent must name c; a different screen fails here instead of being built.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The first TextView under v showing text. */
	static TextView text(View v, String text) {
		// Depth-first search in child order: the view itself first, then each child's subtree;
		// null when no TextView shows exactly that text.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = text(((ViewGroup) v).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Picks the first place found for key in LocationSelectActivity (opened by from), which answers by broadcast. */
	static void pickPlace(Activity from, String key) {
		LocationSelectActivity sel = next(from, LocationSelectActivity.class);
		View bar = sel.getWindow().getDecorView();
		// The search button sits in the action bar, which belongs to the decor view rather than
		// the content view.
		bar.findViewById(R.id.action_bar_city_search).performClick();
		((EditText) bar.findViewById(R.id.location_select_search)).setText(key);
		ListView hits = (ListView) sel.findViewById(R.id.booking_city_listview);
		// Results arrive after the typed key is searched, so the list is polled until it has a
		// row.
		waitFor(() -> hits.getAdapter() != null && hits.getAdapter().getCount() > 0);
		hits.performItemClick(null, 0, 0);
		assertTrue(sel.isFinishing());
		shadowOf(Looper.getMainLooper()).idle(); // the broadcast
	}

	/** The phone's image store, which is empty under Robolectric: one folder "Camera" with one image. */
	public static class Gallery extends QueryProvider {
		/**
		 * Path of the one image the provider reports; set by the test before the chooser opens.
		 */
		static String image;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Columns follow whatever projection the caller asks for, so any query the chooser
			// makes gets a matching row.
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? image
						: projection[i].equals(MediaStore.Images.Media.BUCKET_ID) ? "7" : "Camera";
			// Unfiltered queries and queries for bucket "7" get the row; any other bucket gets an
			// empty cursor. A filter is taken from the first selection argument.
			if (args == null || args[0].equals("7"))
				c.addRow(row);
			return c;
		}
	}

	/** SettingAct → InfoSetAct, as the main screen's settings button leads. */
	private ActivityController<InfoSetAct> openInfo() {
		// Returns the controller rather than the activity so tests can pause and resume the form
		// to make it reload.
		SettingAct set = Robolectric.buildActivity(SettingAct.class).setup().get();
		set.findViewById(R.id.to_info).performClick();
		Intent i = shadowOf(set).getNextStartedActivity();
		assertEquals(InfoSetAct.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(InfoSetAct.class, i).setup();
	}

	/** Job 5: LoginIdentity → MerchantsSearch → MerchantsInformation → ContinueToSet. */
	@Test
	public void merchantSignsUpFromAPlaceSearch() {
		// An account logged in without a type starts at the role choice.
		login("13800000005", null);
		LoginIdentity id = Robolectric.buildActivity(LoginIdentity.class).setup().get();
		id.findViewById(R.id.merchants).performClick();
		id.findViewById(R.id.next).performClick();
		MerchantsSearch search = next(id, MerchantsSearch.class);

		// "manually add": an empty form; its "search" button goes back to the search through LoginIdentity
		search.findViewById(R.id.manually_add).performClick();
		MerchantsInformation empty = next(search, MerchantsInformation.class);
		assertEquals("", ((TextView) empty.findViewById(R.id.name)).getText().toString());
		assertEquals("", ((TextView) empty.findViewById(R.id.address)).getText().toString());
		assertFalse(empty.findViewById(R.id.next).isEnabled());
		empty.findViewById(R.id.auto_bt).performClick();
		// The form's search button first opens LoginIdentity, which in turn opens the search
		// screen again.
		search = next(next(empty, LoginIdentity.class), MerchantsSearch.class);

		// the search in the fix's city lists the matching places; a pick carries them on
		((EditText) search.findViewById(R.id.name)).setText("青枫");
		ListView list = (ListView) search.findViewById(R.id.list);
		// Two places match the key in the current city; the first one is picked.
		waitFor(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 0, 0);
		search.findViewById(R.id.next).performClick();
		MerchantsInformation info = next(search, MerchantsInformation.class);
		assertEquals("青枫饭店", ((TextView) info.findViewById(R.id.name)).getText().toString());
		assertEquals("青枫饭店-西湖区青枫路20号", ((TextView) info.findViewById(R.id.address)).getText().toString());

		// a name typed after the pick goes on without the picked place: the form waits for one
		((EditText) search.findViewById(R.id.name)).setText("青枫新店");
		search.findViewById(R.id.next).performClick();
		MerchantsInformation typed = next(search, MerchantsInformation.class);
		assertEquals("青枫新店", ((TextView) typed.findViewById(R.id.name)).getText().toString());
		assertEquals("", ((TextView) typed.findViewById(R.id.address)).getText().toString());
		// Waiting for the categories first ensures the disabled check is not made before the form
		// finished loading.
		waitFor(() -> ((TextView) typed.findViewById(R.id.classification)).getText().length() > 0);
		assertFalse(typed.findViewById(R.id.next).isEnabled());

		// the categories come from the server, the first one preset
		TextView cat = (TextView) info.findViewById(R.id.classification);
		waitFor(() -> cat.getText().toString().equals("餐馆"));
		cat.performClick();
		// The category dialog is searched by shown text rather than position.
		text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "KTV").performClick();
		assertEquals("KTV", cat.getText().toString());

		// another address from the location screen
		info.findViewById(R.id.address).performClick();
		pickPlace(info, "云栖");
		assertEquals("云栖大酒店-西湖区云栖街112号", ((TextView) info.findViewById(R.id.address)).getText().toString());

		info.findViewById(R.id.next).performClick();
		// Saving talks to the server first; the next screen starts only after its reply.
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		next(info, ContinueToSet.class);
		Map<String, Object> u = server.user("13800000005");
		assertEquals("yongjin", u.get("fanli_type"));
		assertEquals("青枫饭店", u.get("name"));
		assertEquals("3", u.get("company_id"));
		assertEquals("云栖大酒店-西湖区云栖街112号", u.get("address"));
		// The latitude comes from the place chosen on the location screen, not from the first
		// pick.
		assertEquals(30.26841, (Double) u.get("address_lat"), 1e-6);
		assertEquals("yongjin", app().mAppData.mCurrentUser.fanli_type);
	}

	/** Job 6: ParnerInformation and DivingInformation, refusals first. */
	@Test
	public void partnerAndCompanySignUp() {
		login("13800000006", null);
		LoginIdentity id = Robolectric.buildActivity(LoginIdentity.class).setup().get();
		id.findViewById(R.id.partner).performClick();
		id.findViewById(R.id.next).performClick();
		ParnerInformation partner = next(id, ParnerInformation.class);
		// A latitude of 0 counts as no fix: the form refuses and asks for one; idling the main
		// looper lets the fix arrive before the next try.
		app().mAppData.mGeoLatitude = 0; // no fix yet: refused, a fix asked for
		partner.findViewById(R.id.next).performClick();
		assertEquals("请稍等，正在定位", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		partner.findViewById(R.id.next).performClick();
		// With the fix in place, empty fields are refused next.
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) partner.findViewById(R.id.name)).setText("王五");
		((EditText) partner.findViewById(R.id.id_card)).setText("330106199001015678");
		partner.findViewById(R.id.next).performClick();
		waitFor(() -> shadowOf(partner).peekNextStartedActivity() != null);
		next(partner, ContinueToSet.class);
		Map<String, Object> u = server.user("13800000006");
		assertEquals("personal", u.get("fanli_type"));
		assertEquals("王五", u.get("name"));
		assertEquals("330106199001015678", u.get("id_card"));
		// The partner's latitude is the device fix delivered above.
		assertEquals(30.27415, (Double) u.get("address_lat"), 1e-6);

		login("13800000016", null);
		id = Robolectric.buildActivity(LoginIdentity.class).setup().get();
		id.findViewById(R.id.diving).performClick();
		id.findViewById(R.id.next).performClick();
		DivingInformation company = next(id, DivingInformation.class);
		((EditText) company.findViewById(R.id.name)).setText("赵六");
		((EditText) company.findViewById(R.id.company_name)).setText("平安代驾");
		company.findViewById(R.id.next).performClick();
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		EditText card = (EditText) company.findViewById(R.id.id_card);
		// Typed one character at a time so the formatter groups four digits with spaces as each
		// arrives; the server still gets the 18 characters without spaces.
		for (char c : "33010619900101567X".toCharArray())
			card.append("" + c); // typed one by one
		assertEquals("3301 0619 9001 0156 7X", card.getText().toString());
		company.findViewById(R.id.next).performClick();
		waitFor(() -> shadowOf(company).peekNextStartedActivity() != null);
		next(company, ContinueToSet.class);
		u = server.user("13800000016");
		assertEquals("daijia", u.get("fanli_type"));
		assertEquals("平安代驾", u.get("company"));
		assertEquals("赵六", u.get("name"));
		assertEquals("33010619900101567X", u.get("id_card"));
	}

	/** Job 8: the chooser's pick is uploaded with the form and shown from the server. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarIsPickedUploadedAndShown() throws Exception {
		// A 48 by 32 image, so its width later tells it apart from the 96 px default avatar.
		File f = new File(app().getCacheDir(), "IMG_0001.png");
		ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", f);
		Gallery.image = f.getPath();
		// Registered under the "media" authority so the chooser's MediaStore queries reach
		// Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		login("13800000008", "personal");
		ActivityController<InfoSetAct> c = openInfo();
		InfoSetAct info = c.get();

		info.findViewById(R.id.to_choose_icon).performClick();
		BucketHomeFragmentActivity buckets = next(info, BucketHomeFragmentActivity.class);
		ListView folders = (ListView) buckets.findViewById(R.id.mediachooser_bucket_list);
		// One row in bucket "7" makes the folder count read "1张".
		assertEquals("1张", ((Map<?, ?>) folders.getAdapter().getItem(0)).get("count"));
		folders.performItemClick(null, 0, 0);
		HomeFragmentActivity images = next(buckets, HomeFragmentActivity.class);
		((GridView) images.findViewById(R.id.mediachooser_home_grid)).performItemClick(null, 0, 0);
		assertTrue(images.isFinishing());
		// A grid pick closes the chooser and leaves the path in the static list the form uploads
		// on save.
		assertEquals(Arrays.asList(f.getPath()), HomeFragmentActivity.pathL);

		info.findViewById(R.id.save).performClick();
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		String img = (String) server.user("13800000008").get("avatar");
		assertTrue(img, img.endsWith("/upload/1.jpg"));
		// Pause and resume make the form load the user again, now with the server's image URL.
		c.pause().resume(); // back on the form
		View icon = info.findViewById(R.id.icon);
		// the uploaded image (48 px wide) in place of the default one (96 px)
		waitFor(() -> icon.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth() == 48);
	}

	/** Job 9: InfoSetAct for a merchant, a partner and a company; the phone replaced through LoginAct "tag" 3. */
	@Test
	public void infoIsEditedForEachUserTypeAndThePhoneReplaced() {
		// a merchant of category 2 (酒店): the address changes, the category stays, then changes
		login("13800000009", "yongjin");
		AppData d = app().mAppData;
		// Sets the account up as a merchant with category "2" before the form opens, so the form
		// must show that category.
		HashMap<String, String> e = AppUtils.getDoLMMerchantsInformParams(d.mCurrentUser.mToken, d.mCurrentUser.mID,
				"青枫饭店", "青枫饭店-西湖区青枫路20号", 30.27462, 120.15581, "yongjin", "2", "");
		d.mCurrentUser = ((CEDJDataBox) reply(l -> CoreLayer.getInstance().doUserEdit(l, app().mCoreData, e)).mEventObject).mUser;
		ActivityController<InfoSetAct> c = openInfo();
		InfoSetAct info = c.get();
		TextView cat = (TextView) info.findViewById(R.id.category);
		waitFor(() -> cat.getText().toString().equals("酒店"));
		info.findViewById(R.id.address).performClick();
		pickPlace(info, "松庭");
		info.findViewById(R.id.save).performClick();
		waitFor(() -> "松庭酒家-上城区松庭路45号".equals(server.user("13800000009").get("address")));
		assertEquals(30.25127, (Double) server.user("13800000009").get("address_lat"), 1e-6);
		assertEquals("2", server.user("13800000009").get("company_id"));
		cat.performClick();
		// The fourth item of the category dialog is picked; the server then stores "4" as
		// company_id.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("酒吧", cat.getText().toString());
		info.findViewById(R.id.save).performClick();
		waitFor(() -> "4".equals(server.user("13800000009").get("company_id")));

		// replace the phone: LoginAct "tag" 3, the code sent to the new number
		info.findViewById(R.id.replace_phone).performClick();
		LoginAct phone = next(info, LoginAct.class);
		((EditText) phone.findViewById(R.id.login_phone)).setText("13900000009");
		phone.findViewById(R.id.login_next).performClick();
		LoginGetCodeAct code = next(phone, LoginGetCodeAct.class);
		waitFor(() -> server.lastCode("13900000009") != null);
		String sent = server.lastCode("13900000009");
		EditText codeV = (EditText) code.findViewById(R.id.replace_phone);
		// A wrong code one above the sent one, wrapped to four digits: "1234" gives "1235" and
		// "9999" gives "0000", so it never equals the sent code.
		codeV.setText(String.format("%04d", (Integer.parseInt(sent) + 1) % 10000));
		code.findViewById(R.id.next).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves the current number unchanged.
		assertEquals("13800000009", d.mCurrentUser.mMobile);
		codeV.setText(sent);
		code.findViewById(R.id.next).performClick();
		waitFor(() -> code.isFinishing());
		assertEquals("13900000009", d.mCurrentUser.mMobile);
		// The new number is also written to the saved preferences, and the server keeps no record
		// under the old one.
		assertEquals("13900000009", app().getSharedPreferences("df", 0).getString("df_mobile", ""));
		assertEquals(null, server.user("13800000009"));
		c.pause().resume();
		assertEquals("13900000009", ((TextView) info.findViewById(R.id.phone)).getText().toString());

		// a partner edits the name
		login("13800000019", "personal");
		info = openInfo().get();
		EditText name = (EditText) info.findViewById(R.id.name);
		assertEquals("测试0019", name.getText().toString());
		// An empty name is refused with a toast and nothing is sent.
		name.setText("");
		info.findViewById(R.id.save).performClick();
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("李四");
		info.findViewById(R.id.save).performClick();
		waitFor(() -> "李四".equals(server.user("13800000019").get("name")));

		// a company: the name field is the company's, the contact the person's
		login("13800000029", "daijia");
		info = openInfo().get();
		// For a company the contact field holds the person's name and the name field the
		// company's.
		assertEquals("测试0029", ((TextView) info.findViewById(R.id.contact)).getText().toString());
		((EditText) info.findViewById(R.id.name)).setText("平安代驾");
		info.findViewById(R.id.save).performClick();
		waitFor(() -> "平安代驾".equals(server.user("13800000029").get("company")));
		// Saving the company name keeps the type and the person's name on the server.
		assertEquals("daijia", server.user("13800000029").get("fanli_type"));
		assertEquals("测试0029", server.user("13800000029").get("name"));
	}
}
