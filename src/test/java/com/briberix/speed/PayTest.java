/*
 * Exercises the pay tab against the stub billing server, whose prices come from settings().
 * Helpers open the tab, compare the shown QR images with files in the app's files directory, type
 * digits on the on-screen keypad and read the code field. The tests cover the price and QR view,
 * keypad validation that sends no request, and a charge that the server refuses or, through an
 * overriding server, accepts.
 */
package com.briberix.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briberix.stub.ApiServer;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** J8: the pay tab's prices, QR codes, tabs, keypad and charge against the stub billing service. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayTest extends AppTestBase {

	/**
	 * The prices 60 and 200 set here are the ones the price texts are checked for.
	 */
	@Override
	protected Properties settings() {
		Properties p = new Properties();
		p.setProperty("season_price", "60");
		p.setProperty("year_price", "200");
		return p;
	}

	private void openPayTab() throws Exception {
		openChecked();
		host.tap("pay_btn");
	}

	private boolean showsFile(String imageId, String fileName) {
		// Reads the bitmap the ImageView actually holds; sameAs compares pixels, which needs the
		// native graphics mode set on the class.
		Bitmap shown = ((BitmapDrawable) ((ImageView) host.find(imageId)).getDrawable()).getBitmap();
		return shown.sameAs(BitmapFactory.decodeFile(new File(host.app.getFilesDir(), fileName).getPath()));
	}

	private void type(String digits) {
		// The index is the digit: '0' taps bt13, '1' taps bt1 and '4' taps bt5, so the keypad's
		// button ids are not in digit order.
		String[] keys = {"bt13", "bt1", "bt2", "bt3", "bt5", "bt6", "bt7", "bt9", "bt10", "bt11"};
		for (char c : digits.toCharArray()) {
			host.tap(keys[c - '0']);
		}
	}

	private String code() {
		return ((EditText) host.find("editText1")).getText().toString();
	}

	@Test
	public void pricesAndUserQrCodesShowAndAnUnpaidCodeFails() throws Exception {
		openPayTab();
		assertEquals(View.VISIBLE, host.find("e_bank").getVisibility());
		host.tap("button3");
		assertTrue(host.screenText().contains("季卡60元"));
		assertTrue(host.screenText().contains("年卡200元"));
		assertEquals("请记录您的用户ID:" + Constants.userName + ",将在支付中使用", ((TextView) host.find("user_id")).getText().toString());
		assertTrue(showsFile("code_year", Constants.userName + "Year.png"));
		assertTrue(showsFile("code_season", Constants.userName + "Season.png"));

		host.tap("button1");
		assertEquals(View.VISIBLE, host.find("chongzhika").getVisibility());
		assertEquals(View.GONE, host.find("e_bank").getVisibility());
		type("1234567890");
		// bt8 submits the code. The loading view must show while the charge request is under way,
		// and without the overriding server the charge ends in the failure text.
		host.tap("bt8");
		assertEquals(View.VISIBLE, host.find("loading").getVisibility());
		assertTrue(host.waitForText("充值失败", 10000));
		assertEquals("1234567890", server.received("charge").get(0).getString("chargeCode"));
	}

	@Test
	public void keypadRefusesEmptyAndShortCodesAndEdits() throws Exception {
		openPayTab();
		host.tap("button1");
		host.tap("bt8");
		assertEquals("输入的密码不能为空,请重新输入", ((EditText) host.find("editText1")).getError().toString());
		type("123");
		// bt14 removes the last digit, so "123" becomes "12"; bt8 then rejects the two-digit code
		// and clears the field.
		host.tap("bt14");
		assertEquals("12", code());
		host.tap("bt8");
		assertEquals("输入的密码格式不对,请重新输入", ((EditText) host.find("editText1")).getError().toString());
		assertEquals("", code());
		type("45");
		// bt4 clears the whole entry.
		host.tap("bt4");
		assertEquals("", code());
		// None of the keypad paths here reached the server.
		assertTrue(server.received("charge").isEmpty());
	}

	@Test
	public void paidAnswerShowsSuccessAndOkRestoresTheCardPanel() throws Exception {
		// The default server is stopped before an override whose chargeAccepted always returns
		// true takes its place.
		server.stop();
		server = new ApiServer(settings()) {
			@Override
			protected boolean chargeAccepted(String userName, String chargeCode) {
				return true;
			}
		}.startServer();
		openPayTab();
		host.tap("button1");
		type("9876543210");
		host.tap("bt8");
		// On failure, the message shows the screen text and the received charges.
		assertTrue(host.screenText() + server.received("charge"), host.waitForText("充值成功", 10000));
		host.tap("dialog_ok");
		assertEquals(View.GONE, host.find("loading").getVisibility());
		assertEquals(View.VISIBLE, host.find("chongzhika").getVisibility());
	}
}
