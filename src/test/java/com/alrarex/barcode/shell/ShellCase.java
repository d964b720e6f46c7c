package com.alrarex.barcode.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alrarex.barcode.activiry.MainActivity;
import com.alrarex.barcode.fragment.BaseFragment;
import com.alrarex.barcode.host.AppLauncher;
import com.jalvetor.framework.module.webview.NWWebview;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** What the shell tests share: the app started as Android starts it, its main webview and bridges. */
abstract class ShellCase {
	static final String WEB = "https://app.example/barcodeWeb/";
	MainActivity act;
	NWWebview web;

	void start() throws Exception {
		act = (MainActivity) AppLauncher.start();
		web = BaseFragment.main_webview;
	}

	<T> T bridge(String name) {
		return (T) AppLauncher.bridges(web).get(name);
	}

	String last() {
		return shadowOf(web).getLastLoadedUrl();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A bridge call made as the page makes it, on a looper thread of its own; what it throws fails the test; then the main looper runs. */
	static void page(Runnable call) throws InterruptedException {
		Throwable[] thrown = new Throwable[1];
		Thread t = new Thread(() -> {
			Looper.prepare();
			try {
				call.run();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		t.start();
		t.join();
		if (thrown[0] != null) throw new AssertionError("the bridge call threw", thrown[0]);
		idle(600);
	}

	/** Starts the activity MainActivity asked for with this request code, as Android would. */
	<A extends Activity> A started(Class<A> type, int requestCode) {
		ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		org.junit.Assert.assertEquals(type.getName() + "/" + requestCode, r.intent.getComponent().getClassName() + "/" + r.requestCode);
		return Robolectric.buildActivity(type, r.intent).setup().get();
	}

	/** Android hands the finished activity's result back to MainActivity. */
	void returnResult(Activity done) {
		org.junit.Assert.assertTrue(done.isFinishing());
		shadowOf(act).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle(600);
	}
}
