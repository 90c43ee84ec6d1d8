package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupDialog;
import jp.basicinc.gamefeat.stub.StandInServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the modules' tests: one stand-in server for the JVM (the SDK reads the gamefeat.server
 * setting once), the SDK's singletons reset for each test, and waits that idle the main looper.
 */
public abstract class GFTestBase {
	protected static StandInServer server;
	protected Application app;
	private int mark;

	@Before
	public void setUpServer() throws Exception {
		if (server == null) {
			// Android's URLConnection.getContent() answers an image with its stream, as
			// GameFeatAsyncRequestAdsIconTask expects; the JVM's would hand back an image source.
			try {
				URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
					public Object getContent(URLConnection c) throws IOException {
						return c.getInputStream();
					}
				});
			} catch (Error alreadySet) {
			}
			server = StandInServer.start(0);
			System.setProperty("gamefeat.server", server.baseUrl());
		}
		server.fail(null);
		mark = server.requests().size();
		app = RuntimeEnvironment.getApplication();
		setStatic(GameFeatAppController.class, "instance", null);
		setStatic(GameFeatAppController.class, "popup_probability", 1);
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** One of the popup dialog's image views, by its field name. */
	protected static ImageView popupView(GameFeatPopupDialog d, String name) {
		try {
			Field f = GameFeatPopupDialog.class.getDeclaredField(name);
			f.setAccessible(true);
			return (ImageView) f.get(d);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("gamefeat_sdk_" + app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** The requests the server received in this test. */
	protected List<String> received() {
		List<String> all = server.requests();
		return all.subList(mark, all.size());
	}

	/** Idles the main looper until the condition holds; fails after 15 s. */
	protected static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a request whose line holds part, and returns that line. */
	protected String await(String part) {
		String[] found = new String[1];
		until(() -> {
			for (String r : received()) {
				if (r.contains(part)) {
					found[0] = r;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Lets answers in flight arrive and their callbacks run. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 400;
		until(() -> System.currentTimeMillis() > end);
	}
}
