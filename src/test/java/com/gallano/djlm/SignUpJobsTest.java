package com.gallano.djlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cf.mediachooser.HomeFragmentActivity;
import com.gallano.djlm.act.ContinueToSet;
import com.gallano.djlm.act.DivingInformation;
import com.gallano.djlm.act.LocationSelectActivity;
import com.gallano.djlm.act.LoginIdentity;
import com.gallano.djlm.act.MerchantsInformation;
import com.gallano.djlm.act.MerchantsSearch;
import com.gallano.djlm.act.ParnerInformation;

import java.util.Map;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import com.cf.mediachooser.BucketHomeFragmentActivity;
import com.gallano.djlm.act.InfoSetAct;
import com.gallano.djlm.act.SettingAct;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.robolectric.android.controller.ActivityController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sign-up forms after the first login, and editing the account later (issue #4). */
public class SignUpJobsTest extends AppTestBase {

	@Before
	public void noPickedImage() {
		HomeFragmentActivity.pathL.clear(); // the chooser's pick is static: none left from another test
	}

	/** The activity from started next, which must be a c. */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The first TextView under v showing text. */
	static TextView text(View v, String text) {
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
		bar.findViewById(R.id.action_bar_city_search).performClick();
		((EditText) bar.findViewById(R.id.location_select_search)).setText(key);
		ListView hits = (ListView) sel.findViewById(R.id.booking_city_listview);
		waitFor(() -> hits.getAdapter() != null && hits.getAdapter().getCount() > 0);
		hits.performItemClick(null, 0, 0);
		assertTrue(sel.isFinishing());
		shadowOf(Looper.getMainLooper()).idle(); // the broadcast
	}

	@Test
	public void merchantSignsUpFromAPlaceSearch() {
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
		empty.findViewById(R.id.auto_bt).performClick();
		search = next(next(empty, LoginIdentity.class), MerchantsSearch.class);

		// the search in the fix's city lists the matching places; a pick carries them on
		((EditText) search.findViewById(R.id.name)).setText("青枫");
		ListView list = (ListView) search.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 0, 0);
		search.findViewById(R.id.next).performClick();
		MerchantsInformation info = next(search, MerchantsInformation.class);
		assertEquals("青枫饭店", ((TextView) info.findViewById(R.id.name)).getText().toString());
		assertEquals("青枫饭店-西湖区青枫路20号", ((TextView) info.findViewById(R.id.address)).getText().toString());

		// the categories come from the server, the first one preset
		TextView cat = (TextView) info.findViewById(R.id.classification);
		waitFor(() -> cat.getText().toString().equals("餐馆"));
		cat.performClick();
		text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "KTV").performClick();
		assertEquals("KTV", cat.getText().toString());

		// another address from the location screen
		info.findViewById(R.id.address).performClick();
		pickPlace(info, "云栖");
		assertEquals("云栖大酒店-西湖区云栖街112号", ((TextView) info.findViewById(R.id.address)).getText().toString());

		info.findViewById(R.id.next).performClick();
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		next(info, ContinueToSet.class);
		Map<String, Object> u = server.user("13800000005");
		assertEquals("yongjin", u.get("fanli_type"));
		assertEquals("青枫饭店", u.get("name"));
		assertEquals("3", u.get("company_id"));
		assertEquals("云栖大酒店-西湖区云栖街112号", u.get("address"));
		assertEquals(30.26841, (Double) u.get("address_lat"), 1e-6);
		assertEquals("yongjin", app().mAppData.mCurrentUser.fanli_type);
	}

	@Test
	public void partnerAndCompanySignUp() {
		login("13800000006", null);
		LoginIdentity id = Robolectric.buildActivity(LoginIdentity.class).setup().get();
		id.findViewById(R.id.partner).performClick();
		id.findViewById(R.id.next).performClick();
		ParnerInformation partner = next(id, ParnerInformation.class);
		shadowOf(Looper.getMainLooper()).idle(); // the fix
		partner.findViewById(R.id.next).performClick();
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

	/** The phone's image store, which is empty under Robolectric: one folder "Camera" with one image. */
	public static class Gallery extends ContentProvider {
		static String image;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? image
						: projection[i].equals(MediaStore.Images.Media.BUCKET_ID) ? "7" : "Camera";
			if (args == null || args[0].equals("7"))
				c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** SettingAct → InfoSetAct, as the main screen's settings button leads. */
	private ActivityController<InfoSetAct> openInfo() {
		SettingAct set = Robolectric.buildActivity(SettingAct.class).setup().get();
		set.findViewById(R.id.to_info).performClick();
		Intent i = shadowOf(set).getNextStartedActivity();
		assertEquals(InfoSetAct.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(InfoSetAct.class, i).setup();
	}

	@Test
	public void avatarIsPickedUploadedAndShown() throws Exception {
		File f = new File(app().getCacheDir(), "IMG_0001.png");
		ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", f);
		Gallery.image = f.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		login("13800000008", "personal");
		ActivityController<InfoSetAct> c = openInfo();
		InfoSetAct info = c.get();

		info.findViewById(R.id.to_choose_icon).performClick();
		BucketHomeFragmentActivity buckets = next(info, BucketHomeFragmentActivity.class);
		ListView folders = (ListView) buckets.findViewById(R.id.mediachooser_bucket_list);
		assertEquals("1张", ((Map<?, ?>) folders.getAdapter().getItem(0)).get("count"));
		folders.performItemClick(null, 0, 0);
		HomeFragmentActivity images = next(buckets, HomeFragmentActivity.class);
		((GridView) images.findViewById(R.id.mediachooser_home_grid)).performItemClick(null, 0, 0);
		assertTrue(images.isFinishing());
		assertEquals(Arrays.asList(f.getPath()), HomeFragmentActivity.pathL);

		info.findViewById(R.id.save).performClick();
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		String img = (String) server.user("13800000008").get("avatar");
		assertTrue(img, img.endsWith("/upload/1.jpg"));
		c.pause().resume(); // back on the form
		View icon = info.findViewById(R.id.icon);
		waitFor(() -> icon.getBackground() instanceof BitmapDrawable);
		assertEquals(48, ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth());
	}
}
