package com.briberix.speed;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.briberix.speed.activity.SpeedFragment;
import com.briberix.upgrade.UpgradeInfo;
import com.briberix.util.ExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/**
 * Plays Android's and the device's part around the app under Robolectric: the host parts
 * (/dev/tun, ANDROID_ID, granted permissions, the VPN state service bound, VPN already
 * prepared), starting the services and following the activities the app starts.
 */
public class Host {

	public static final String ANDROID_ID = "3f8a2b1c9d4e5f60";
	private static final File TUN = new File("/dev/tun");
	// the connection manager of Android's HTTP client era warns at each reuse; keep the output readable
	private static final java.util.logging.Logger HTTP_LOG = java.util.logging.Logger.getLogger("org.apache.http");

	public final Application app = RuntimeEnvironment.getApplication();
	public final VpnStateService vpnState;
	public final List<Intent> otherIntents = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private boolean createdTun;
	private final java.util.Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

	public Host() throws Exception {
		HTTP_LOG.setLevel(java.util.logging.Level.SEVERE);
		resetStatics();
		if (!TUN.exists()) {
			createdTun = TUN.createNewFile();
		}
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		vpnState = Robolectric.buildService(VpnStateService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VpnStateService.class), vpnState.onBind(null));
		ShadowVpnService.setPrepareResult(null);
	}

	/** The process is new for every test: static state of the app's classes starts empty. */
	private static void resetStatics() throws Exception {
		for (Field f : Constants.class.getFields()) {
			if (!java.lang.reflect.Modifier.isFinal(f.getModifiers()) && f.getType() != String[].class
					&& f.getType() != int.class) {
				f.set(null, null);
			}
		}
		Constants.refresh = 0;
		Constants.urls = Constants.urlss[0];
		App.apk_load = 0;
		App.dialogActivity = null;
		App.isHideUpgradeView = false;
		setStatic(SpeedFragment.class, "progress", null);
		setStatic(SpeedFragment.class, "progressDialog", null);
		setStatic(ExceptionHandler.class, "INSTANCE", null);
		setStatic(UpgradeInfo.class, "current", null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public void removeTun() {
		TUN.delete();
	}

	/** Lets the app's worker threads end before the device goes away (10 s at most). */
	public void close() throws InterruptedException {
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.isAlive() && !threadsBefore.contains(t) && t.getName().startsWith("Thread-")
						&& !java.util.Arrays.toString(t.getStackTrace()).contains("android.os.Looper.loop")) {
					return false;
				}
			}
			return true;
		}, 10000);
		if (createdTun) {
			TUN.delete();
		}
	}

	public <T extends Activity> T launch(Class<T> cls) {
		return start(Robolectric.buildActivity(cls, new Intent(app, cls)));
	}

	private <T extends Activity> T start(ActivityController<T> controller) {
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null) {
			previous.pause();
		}
		stack.add(controller);
		controller.setup().visible();
		if (previous != null && !controller.get().getWindow().isFloating()) {
			previous.stop();
		}
		return controller.get();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** One step of the device: run what is due on the main thread, start services, follow activities. */
	@SuppressWarnings("unchecked")
	public void pump() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (service.getComponent() != null
					&& service.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
				Robolectric.buildService(CharonVpnService.class, service).create().startCommand(0, 1);
			}
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				otherIntents.add(intent);
				continue;
			}
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				start(Robolectric.buildActivity(cls, intent));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				c.pause().stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
					if (!c.get().getWindow().isFloating()) {
						under.restart();
					}
					under.resume();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (top() != null) {
			// a frame: scrolling views (the pager's page change) move on as the clock goes
			top().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}

	/** Pumps until the condition holds (true) or the time is up (false). */
	public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Pumps for the given time. */
	public void settle(long millis) throws InterruptedException {
		waitFor(() -> false, millis);
	}

	public boolean waitForText(String text, long millis) throws InterruptedException {
		return waitFor(() -> screenText().contains(text), millis);
	}

	public List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				shown.add(d);
			}
		}
		return shown;
	}

	/** Taps the view with this id name: in the top-most dialog that has it, else in the top activity. */
	public void tap(String idName) {
		View v = find(idName);
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName + " on the screen");
		}
		v.performClick();
		pump();
	}

	public View find(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		List<Dialog> shown = dialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View v = shown.get(i).getWindow().getDecorView().findViewById(id);
			if (v != null) {
				return v;
			}
		}
		return top() == null ? null : top().getWindow().getDecorView().findViewById(id);
	}

	/** The texts a user sees: the top activity's, then each open dialog's, then the toasts. */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), sb);
		}
		for (Dialog d : dialogs()) {
			sb.append("[dialog]\n");
			collect(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	/** The texts of every toast shown so far, oldest first. */
	public List<String> toasts() throws Exception {
		List<String> texts = new ArrayList<String>();
		Field text = ShadowToast.class.getDeclaredField("text");
		text.setAccessible(true);
		for (Toast t : shadowOf(app).getShownToasts()) {
			texts.add(String.valueOf(text.get(Shadow.extract(t))));
		}
		return texts;
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text != null && text.length() > 0 && v.getGlobalVisibleRect(new Rect())) {
				sb.append(text).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Draws the top activity and the open dialogs over it into a PNG file. */
	public void screenshot(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		for (Dialog d : dialogs()) {
			View dv = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
