/*
 * Hosts the recharge screen: a row of four tab buttons switches which payment panel is visible,
 * and an on-screen keypad fills a card-code field. On creation a worker thread fetches prices, and
 * each resume builds or reloads per-user QR images. A code of at least ten digits starts a chain:
 * a loading panel, a first POST, then the charge POST. Background threads never touch views; they
 * send what codes to the shared handler, which updates the panels on the thread that created the
 * fragment.
 */
package com.briberix.speed.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.briberix.speed.Constants;
import com.briberix.speed.R;
import com.briberix.speed.Request.GetPay;
import com.briberix.speed.bean.PayPrice;
import com.briberix.util.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields set in initView are filled once per onCreateView, and every listener and handler
 * branch below assumes they are non-null.
 */
public class PayFragment extends Fragment {
	
	public static final String TAG = "PayFragment";
	
	// 加载面板中的结果标题和失败提示
	private TextView tv_username, tv_success_failure, tv_failure_notice,
	tv_price_year, tv_price_season;
	private ImageView iv_icon, code_year,code_season;
	
	/**
	 * Five mutually exclusive panels: at most one of zifubao, chongzhika, taobao, bank or load is
	 * meant to be visible at a time, and every branch below hides the others before showing its
	 * own.
	 */
	private LinearLayout zifubao, chongzhika, taobao, bank, load;
	/**
	 * btczk, btwangyin, btzfb and bttaobao are the tab buttons with ids button1, button2, button3
	 * and button5; dialog_ok closes the result view.
	 */
	private Button dialog_ok, btczk, btwangyin, btzfb, bttaobao;
	// 充值面板上的输入框
	private EditText et;
	private View rootView;
	/**
	 * Built in onCreateView and used from the price thread, so getPrice must run after it is
	 * assigned.
	 */
	private GetPay payMethod;
	
	/**
	 * Message what codes for the handler: 0 and 1 come from the charge thread, 101 from sendNull,
	 * 102 from getPrice.
	 */
	private final static int  FLAG_PAY_FAILURE = 0, FLAG_PAY_SUCCESS = 1, FLAG_SEND_NULL = 101,
			FLAG_GET_PRICE = 102;
	
	 /**
	  * Moving focus onto a tab button selects its panel the same way a click does, so a remote or
	  * D-pad can switch panels without pressing.
	  */
	 OnFocusChangeListener onfocus = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// hasFocus is never read, so both gaining and losing focus run the same branch for
			// that button's panel.
			switch (v.getId()) {
			case R.id.button1:
				// Unlike the other tabs, the card-code tab keeps the typed digits and only drops
				// the error mark, so returning to it by focus does not lose input.
				et.setError(null);

				if (zifubao.getVisibility() == View.VISIBLE) {
					zifubao.setVisibility(View.GONE);
				}

				if (load.getVisibility() == View.VISIBLE) {
					load.setVisibility(View.GONE);
				}

				if (taobao.getVisibility() == View.VISIBLE) {
					taobao.setVisibility(View.GONE);
				}

				if (bank.getVisibility() == View.VISIBLE) {
					bank.setVisibility(View.GONE);
				}

				chongzhika.setVisibility(View.VISIBLE);
				break;

			case R.id.button2:
				et.setText("");
				if (zifubao.getVisibility() == View.VISIBLE) {
					zifubao.setVisibility(View.GONE);
				}

				if (chongzhika.getVisibility() == View.VISIBLE) {
					chongzhika.setVisibility(View.GONE);
				}

				if (load.getVisibility() == View.VISIBLE) {
					load.setVisibility(View.GONE);
				}

				if (taobao.getVisibility() == View.VISIBLE) {
					taobao.setVisibility(View.GONE);
				}

				bank.setVisibility(View.VISIBLE);
				
				
				break;
			case R.id.button3:
				et.setText("");
				if (chongzhika.getVisibility() == View.VISIBLE) {
					chongzhika.setVisibility(View.GONE);
				}

				if (load.getVisibility() == View.VISIBLE) {
					load.setVisibility(View.GONE);
				}

				if (taobao.getVisibility() == View.VISIBLE) {
					taobao.setVisibility(View.GONE);
				}

				if (bank.getVisibility() == View.VISIBLE) {
					bank.setVisibility(View.GONE);
				}

				zifubao.setVisibility(View.VISIBLE);
				break;

			case R.id.button5:
				et.setText("");
				if (zifubao.getVisibility() == View.VISIBLE) {
					zifubao.setVisibility(View.GONE);
				}

				if (chongzhika.getVisibility() == View.VISIBLE) {
					chongzhika.setVisibility(View.GONE);
				}

				if (load.getVisibility() == View.VISIBLE) {
					load.setVisibility(View.GONE);
				}

				if (bank.getVisibility() == View.VISIBLE) {
					bank.setVisibility(View.GONE);
				}

				taobao.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	/**
	 * Card code captured when enter is pressed; the charge worker thread reads this field later,
	 * so it must be set before show_chongzhi runs.
	 */
	private String mima2;

	 /**
	  * Same panel switching as onfocus but always clears both the text and the error, and also
	  * handles the close button of the result view.
	  */
	 OnClickListener click = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.button1:
				et.setError(null);
				et.setText("");
				if (zifubao.getVisibility() == View.VISIBLE) {
					zifubao.setVisibility(View.GONE);
				}

				if (load.getVisibility() == View.VISIBLE) {
					load.setVisibility(View.GONE);
				}

				if (taobao.getVisibility() == View.VISIBLE) {
					taobao.setVisibility(View.GONE);
				}

				if (bank.getVisibility() == View.VISIBLE) {
					bank.setVisibility(View.GONE);
				}

				chongzhika.setVisibility(View.VISIBLE);
				break;

			case R.id.button2:
				et.setError(null);
				et.setText("");
				if (zifubao.getVisibility() == View.VISIBLE) {
					zifubao.setVisibility(View.GONE);
				}

				if (chongzhika.getVisibility() == View.VISIBLE) {
					chongzhika.setVisibility(View.GONE);
				}

				if (load.getVisibility() == View.VISIBLE) {
					load.setVisibility(View.GONE);
				}

				if (taobao.getVisibility() == View.VISIBLE) {
					taobao.setVisibility(View.GONE);
				}

				bank.setVisibility(View.VISIBLE);
				break;
			case R.id.button3:
				et.setError(null);
				et.setText("");
				if (chongzhika.getVisibility() == View.VISIBLE) {
					chongzhika.setVisibility(View.GONE);
				}

				if (load.getVisibility() == View.VISIBLE) {
					load.setVisibility(View.GONE);
				}

				if (taobao.getVisibility() == View.VISIBLE) {
					taobao.setVisibility(View.GONE);
				}

				if (bank.getVisibility() == View.VISIBLE) {
					bank.setVisibility(View.GONE);
				}

				zifubao.setVisibility(View.VISIBLE);
				break;

			case R.id.button5:
				et.setError(null);
				et.setText("");
				if (zifubao.getVisibility() == View.VISIBLE) {
					zifubao.setVisibility(View.GONE);
				}

				if (bank.getVisibility() == View.VISIBLE) {
					bank.setVisibility(View.GONE);
				}

				if (chongzhika.getVisibility() == View.VISIBLE) {
					chongzhika.setVisibility(View.GONE);
				}

				if (load.getVisibility() == View.VISIBLE) {
					load.setVisibility(View.GONE);
				}

				taobao.setVisibility(View.VISIBLE);
				break;
			// Closing the result view undoes the lock set by the enter key: tabs become focusable
			// again and the empty card-code panel returns.
			case R.id.dialog_ok:
				load.setVisibility(View.GONE);
				btczk.setFocusable(true);
				bttaobao.setFocusable(true);
				btwangyin.setFocusable(true);
				btzfb.setFocusable(true);
				
				et.setText("");
				chongzhika.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to container: the pager adds the returned view itself; every
		// later findViewById searches inside rootView.
		rootView = inflater.inflate(R.layout.activity_pay_fragment, container, false);

		payMethod = new GetPay(getActivity());

		// Order matters: initView fills the button fields that initListener attaches to, and both
		// must finish before the handler can receive a price.
		initView();
		initListener();
		// Starts the price thread; its result arrives later as FLAG_GET_PRICE, so the price labels
		// show layout text until then.
		getPrice();
		return rootView;
	}
	
	/**
	 * Does nothing while Constants.userName is null, so the QR views keep their layout images
	 * until a user is known.
	 */
	private void prepareQRImage(){
		if (Constants.userName != null) {
			tv_username.setText("请记录您的用户ID:"+ Constants.userName+",将在支付中使用");
			String yearName = Constants.userName + "Year.png";
			String seasonName = Constants.userName + "Season.png";
			// Both PNGs must exist in the app files directory to take the cached path; if either
			// is missing both are regenerated, but saveBitmap keeps an existing file untouched.
			if (new File(MainFragmentActivity.mainActivity.getFilesDir() + "/"
					+ yearName).exists()
					&& new File(MainFragmentActivity.mainActivity.getFilesDir()
							+ "/" + seasonName).exists()) {
				code_year.setImageBitmap(loadBitmap(
						MainFragmentActivity.mainActivity.getFilesDir() + "/"
								+ yearName, 116, 116));
				code_season.setImageBitmap(loadBitmap(
						MainFragmentActivity.mainActivity.getFilesDir() + "/"
								+ seasonName, 116, 116));
			} else {
				// The QR content is the year URL with the user name appended, so each user gets a
				// distinct file named user plus Year.png.
				boolean flag = createQRImage(
						"http://pay.example/pay/qrcode/year/"
								+ Constants.userName, yearName);
				if (flag) {
					code_year.setImageBitmap(loadBitmap(
							MainFragmentActivity.mainActivity.getFilesDir()
									+ "/" + yearName, 116, 116));
				} else {
					// On failure the bundled image is set as background, not image, so no stale
					// bitmap from the cache path stays in front of it.
					code_year.setBackgroundResource(R.drawable.taobao_year);
				}

				flag = createQRImage("http://pay.example/pay/qrcode/season/"
						+ Constants.userName, seasonName);
				if (flag) {
					code_season.setImageBitmap(loadBitmap(
							MainFragmentActivity.mainActivity.getFilesDir()
									+ "/" + seasonName, 116, 116));
				} else {
					code_season.setBackgroundResource(R.drawable.taobao_season);
				}
			}
		}
	}

	/**
	 * Returns true only when a 200 by 200 QR bitmap was encoded and saveBitmap reports a file on
	 * disk; an empty or null url or a WriterException gives false.
	 */
	public boolean createQRImage(String url, String picName) {
		try {
			// 判断URL合法性
			if (url == null || "".equals(url) || url.length() < 1) {
				return false;
			}
			
			int QR_WIDTH = 200;
			int QR_HEIGHT = 200;
			
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 图像数据转换，使用了矩阵转换
			BitMatrix bitMatrix = new QRCodeWriter().encode(url,
					BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			// Row-major buffer: pixel (x, y) lives at y * 200 + x, so x = 3, y = 2 is index 403.
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			// 下面这里按照二维码的算法，逐个生成二维码的图片，
			// 两个for循环是图片横列扫描的结果
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (bitMatrix.get(x, y)) {
						// Set matrix bits become opaque black and the rest opaque white, since
						// ARGB_8888 needs the full alpha byte.
						pixels[y * QR_WIDTH + x] = Color.BLACK;
					} else {
						pixels[y * QR_WIDTH + x] = Color.WHITE;
					}
				}
			}
			// 生成二维码图片的格式，使用ARGB_8888
			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
					Bitmap.Config.ARGB_8888);
			// Stride equals the width because the buffer has no padding between rows.
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			return saveBitmap(bitmap, picName);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes the bitmap as a private PNG in the app files directory and reports whether the file
	 * can be loaded afterwards.
	 */
	public boolean saveBitmap(Bitmap bm, String picName) {
		Log.e(TAG, "保存图片");
		File f = new File(MainFragmentActivity.mainActivity.getFilesDir(),
				picName);
		// An existing file counts as success and is not overwritten, so a changed bitmap under the
		// same name is never saved.
		if (f.exists()) {
			return true;
		}
		try {
			// openFileOutput with MODE_PRIVATE writes the same directory that getFilesDir points
			// to, which is where prepareQRImage looks.
			FileOutputStream out = MainFragmentActivity.mainActivity
					.openFileOutput(picName, Context.MODE_PRIVATE);
			bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 加载本地图片
	 */
	private Bitmap loadBitmap(String path, int width, int height) {
		// First pass only reads the image size without allocating pixels; the second pass decodes
		// with the chosen sample size.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The larger of the two ratios becomes inSampleSize; a 200 by 200 file asked at 116 by 116
		// gives 200 / 116 = 1 both ways, so it decodes at full size.
		int widthSample = opts.outWidth / width;
		int heightSample = opts.outHeight / height;

		if (widthSample <= heightSample)
			opts.inSampleSize = heightSample;
		else
			opts.inSampleSize = widthSample;

		opts.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(path, opts);
	}

	@Override
	public void onResume() {
		// Runs on every resume, so a user name set while the fragment was paused still gets its QR
		// images.
		prepareQRImage();
		// Requesting focus on the online-bank tab fires onfocus for button2, which makes the bank
		// panel the one shown on entry.
		btwangyin.requestFocus();
		
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@SuppressWarnings("deprecation")
	private void initView() {
		btczk = (Button) rootView.findViewById(R.id.button1);
		btwangyin = (Button) rootView.findViewById(R.id.button2);
		btzfb = (Button) rootView.findViewById(R.id.button3);
		bttaobao = (Button) rootView.findViewById(R.id.button5);

		zifubao = (LinearLayout) rootView.findViewById(R.id.zifubao);
		chongzhika = (LinearLayout) rootView.findViewById(R.id.chongzhika);
		taobao = (LinearLayout) rootView.findViewById(R.id.taobao);
		bank = (LinearLayout) rootView.findViewById(R.id.e_bank);
		load = (LinearLayout) rootView.findViewById(R.id.loading);

		iv_icon = (ImageView) rootView.findViewById(R.id.iv_icon);
		tv_success_failure = (TextView) rootView
				.findViewById(R.id.iv_success_failure);
		tv_failure_notice = (TextView) rootView
				.findViewById(R.id.iv_failure_notice);
		dialog_ok = (Button) rootView.findViewById(R.id.dialog_ok);

		code_year = (ImageView) rootView.findViewById(R.id.code_year);
		code_season = (ImageView) rootView.findViewById(R.id.code_season);

		tv_price_year = (TextView) rootView.findViewById(R.id.textView1);
		tv_price_season = (TextView) rootView.findViewById(R.id.textView6);

		et = (EditText) rootView.findViewById(R.id.editText1);
		// TYPE_NULL stops the soft keyboard, so digits come only from the keypad buttons below.
		et.setInputType(InputType.TYPE_NULL);

		tv_username = (TextView) rootView.findViewById(R.id.user_id);

		// -------------输入密码
		Button bt1 = (Button) rootView.findViewById(R.id.bt1);
		// Keypad ids do not follow the digits: bt4 clears, bt5 to bt7 type 4 to 6, bt8 is enter,
		// bt9 to bt11 type 7 to 9, bt13 types 0 and bt14 deletes.
		Button bt2 = (Button) rootView.findViewById(R.id.bt2);
		Button bt3 = (Button) rootView.findViewById(R.id.bt3);
		Button bt_cancle = (Button) rootView.findViewById(R.id.bt4);
		Button bt4 = (Button) rootView.findViewById(R.id.bt5);
		Button bt5 = (Button) rootView.findViewById(R.id.bt6);
		Button bt6 = (Button) rootView.findViewById(R.id.bt7);
		Button bt_enter = (Button) rootView.findViewById(R.id.bt8);
		Button bt7 = (Button) rootView.findViewById(R.id.bt9);
		Button bt8 = (Button) rootView.findViewById(R.id.bt10);
		Button bt9 = (Button) rootView.findViewById(R.id.bt11);
		Button bt0 = (Button) rootView.findViewById(R.id.bt13);
		Button bt_del = (Button) rootView.findViewById(R.id.bt14);
		
		
		bt1.setOnClickListener(do_click);
		bt2.setOnClickListener(do_click);
		bt3.setOnClickListener(do_click);
		bt4.setOnClickListener(do_click);
		bt5.setOnClickListener(do_click);
		bt6.setOnClickListener(do_click);
		bt7.setOnClickListener(do_click);
		bt8.setOnClickListener(do_click);
		bt9.setOnClickListener(do_click);
		bt0.setOnClickListener(do_click);
		bt_cancle.setOnClickListener(do_click);
		bt_enter.setOnClickListener(do_click);
		bt_del.setOnClickListener(do_click);
	}

	/**
	 * Both listeners are fields of this fragment, so they share the same panel views and et.
	 */
	private void initListener() {
		setonClickListener();
		setonFocusChangeListener();
	}

	private void setonFocusChangeListener() {
		btczk.setOnFocusChangeListener(onfocus);
		btwangyin.setOnFocusChangeListener(onfocus);
		btzfb.setOnFocusChangeListener(onfocus);
		bttaobao.setOnFocusChangeListener(onfocus);
	}

	private void setonClickListener() {
		btczk.setOnClickListener(click);
		btwangyin.setOnClickListener(click);
		btzfb.setOnClickListener(click);
		bttaobao.setOnClickListener(click);
	}

	/**
	 * The chargeCode argument is not read here; the charge thread takes the code from mima2
	 * instead.
	 */
	private void show_chongzhi(String chargeCode) {
		chongzhika.setVisibility(View.GONE);
		load.setVisibility(View.VISIBLE);

		// The close button gets its listener only once a charge starts, since it is visible only
		// in the result view.
		dialog_ok.setOnClickListener(click);

		tv_failure_notice.setVisibility(View.GONE);
		dialog_ok.setVisibility(View.GONE);
		iv_icon.setBackgroundResource(R.drawable.chongzhi_ing_loading);
		tv_success_failure.setText("充值中，请稍后...");
		tv_success_failure.setTextColor(Color.WHITE);
		Animation anim = AnimationUtils.loadAnimation(
				MainFragmentActivity.mainActivity, R.layout.rotate);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		// The rotate animation is loaded from R.layout.rotate and keeps spinning until a result
		// handler calls clearAnimation.
		iv_icon.startAnimation(anim);

		// The charge itself is not sent here; it starts only after the first request returns and
		// the handler gets FLAG_SEND_NULL.
		sendNull();
	}

	/**
	 * Performs a request before each charge; whatever it returns is discarded and the handler is
	 * signalled in every case.
	 */
	private void sendNull() {
		new Thread() {
			@Override
			public void run() {
				
				HttpUtils.sendPostRequest_Null(Constants.getNull, null);
				// Sent even if the request failed, so chargeByCard always follows.
				handler.sendEmptyMessage(FLAG_SEND_NULL);
			}
		}.start();
	}
	
	/**
	 * Loads prices off the main thread and hands the PayPrice, possibly null, to the handler
	 * inside the message.
	 */
	private void getPrice() {
		new Thread() {
			@Override
			public void run() {
				PayPrice price = payMethod.getPay();
				
				Message msg = handler.obtainMessage(FLAG_GET_PRICE);
				msg.obj = price;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created with the fragment, so it runs on that thread's looper and is the only place worker
	 * results touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FLAG_PAY_SUCCESS:
				iv_icon.clearAnimation();
				iv_icon.setBackgroundResource(R.drawable.dialog_success_duihao);
				tv_success_failure.setText("充值成功");
				tv_success_failure.setTextColor(Color.GREEN);
				dialog_ok.setVisibility(View.VISIBLE);
				dialog_ok.setFocusable(true);
				break;

			case FLAG_PAY_FAILURE:
				iv_icon.clearAnimation();
				iv_icon.setBackgroundResource(R.drawable.dialog_failure_chahao);
				tv_success_failure.setText("充值失败");
				tv_success_failure.setTextColor(Color.RED);
				tv_failure_notice.setVisibility(View.VISIBLE);
				dialog_ok.setVisibility(View.VISIBLE);
				dialog_ok.setFocusable(true);
				break;
				
			// Second step of a charge: the first request is done, so the card-code POST can start.
			case FLAG_SEND_NULL:
				chargeByCard();
				
				break;
			case FLAG_GET_PRICE:
				 PayPrice price = (PayPrice) msg.obj;
				// A null price falls back to the price strings bundled in resources.
				if(price == null){
					tv_price_season.setText(R.string.pay_season);
					tv_price_year.setText(R.string.pay_year);
				}else{
				
				tv_price_season.setText("季卡"+price.getSeason()+"元");
				tv_price_year.setText("年卡"+price.getYear()+"元");
				}
				break;
			}
		}
	};
	/**
	 * Keypad handler for the card-code field; every digit key appends one character and clears any
	 * error shown from an earlier enter.
	 */
	OnClickListener do_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt1:
				et.append("1");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			case R.id.bt2:
				et.append("2");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			case R.id.bt3:
				et.append("3");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			// bt4 is the clear key, emptying the whole field rather than typing a digit.
			case R.id.bt4:
				et.setText("");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			case R.id.bt5:
				et.append("4");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			case R.id.bt6:
				et.append("5");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			case R.id.bt7:
				et.append("6");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			// Enter key: validates length only; digits are the only characters the keypad can
			// produce.
			case R.id.bt8:
				mima2 = et.getText().toString();
					// An empty code keeps the field as is and shows an error without sending
					// anything.
					if (mima2.length() == 0) {
						et.requestFocus();
						et.setFocusable(true);
						et.setFocusableInTouchMode(true);
						et.setError("输入的密码不能为空,请重新输入");
					} else if(mima2.length()<10){
						et.requestFocus();
						et.setFocusable(true);
						et.setFocusableInTouchMode(true);
						et.setError("输入的密码格式不对,请重新输入");
						et.setText("");
					} else {
						et.setError(null);
						// Tab buttons stop taking focus so the loading panel cannot be replaced by
						// onfocus while a charge runs; dialog_ok restores them.
						btczk.setFocusable(false);
						btwangyin.setFocusable(false);
						btzfb.setFocusable(false);
						bttaobao.setFocusable(false);
						show_chongzhi(mima2);
					}
				break;
			case R.id.bt9:
				et.append("7");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			case R.id.bt10:
				et.append("8");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			case R.id.bt11:
				et.append("9");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			case R.id.bt13:
				et.append("0");
				if(et.getError()!=null){
					et.setError(null);
				}
				break;
			// Delete key; on an empty field it does nothing, otherwise it drops the last
			// character, for example 123 becomes 12.
			case R.id.bt14:
					if (!(et.getText().toString().length() == 0)) {
						if(et.getError()!=null){
							et.setError(null);
						}
						et.setText(et
								.getText()
								.toString()
								.substring(
										0,
										et.getText().toString()
												.length() - 1));
					}
				break;
			}
		}
	};
	
	/**
	 * Sends the charge on a worker thread and posts FLAG_PAY_SUCCESS or FLAG_PAY_FAILURE for the
	 * handler to show.
	 */
	protected void chargeByCard() {
		
		new Thread(){
			
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("spid", "100001");
					params.put("username", Constants.userName);
					params.put("mac", MainFragmentActivity.macAddress);
					// mima2 was captured by the enter key before show_chongzhi, so this is the
					// validated code of ten or more digits.
					params.put("chargeCode", mima2);
					Log.i("payforesult","params = "+params.keySet());
					String result = HttpUtils.sendPostRequest("charge", params);
					Log.i("payforesult","payforesult = "+result);
					
					
					Message msg = new Message();
					// A null or empty response counts as a failed charge.
					if (result == null || "".equals(result)) {
						msg.what = FLAG_PAY_FAILURE;
					} else {
						JSONObject ob = null;
						try {
							ob = new JSONObject(result);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						// status starts at -1 and hasStatus stays false unless the JSON has an
						// integer status, so a missing key reads as failure.
						int status = -1;
						boolean hasStatus = false;
						try {
							status = ob.getInt("status");
							hasStatus = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Only a present, non-zero status is success; for example status 1 or -2
						// succeeds, while 0 or no status fails.
						if(!hasStatus || status == 0){
							msg.what = FLAG_PAY_FAILURE;
						}else{
							msg.what = FLAG_PAY_SUCCESS;
						}
						
					}
					handler.sendMessage(msg);
					
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(FLAG_PAY_FAILURE);
					}
			}
		}.start();
	}

	
}
