package com.evnoza.greetingcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import stubserver.ApiServer;

/**
 * What the tests need of the host: the API stand-in, AsyncTasks run in place, and the services
 * that the app starts run as Android would.
 */
public final class TestSupport {
	private static ApiServer server;

	private TestSupport() {
	}

	/** The API stand-in on port 80, started once for the test JVM. */
	public static synchronized ApiServer server() throws IOException {
		if (server == null) {
			server = ApiServer.start();
		}
		return server;
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * A server on this machine whose next answers each send the start of a body and then drop
	 * the connection; returns its base URL.
	 */
	public static String cutOffServer(final int answers) throws IOException {
		final ServerSocket socket = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			try (ServerSocket s = socket) {
				for (int i = 0; i < answers; i++) {
					try (Socket connection = s.accept()) {
						connection.getInputStream().read(new byte[8192]);
						connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
								+ "3e8\r\n0123456789").getBytes("US-ASCII"));
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		return "http://localhost:" + socket.getLocalPort() + "/";
	}

	/** AsyncTasks then run doInBackground at execute(); idle() delivers onPostExecute. */
	public static void runAsyncTasksInPlace() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each IntentService the app started, and those they start in turn. */
	@SuppressWarnings("unchecked")
	public static int runStartedServices() throws ClassNotFoundException {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name;
			if (intent.getComponent() != null) {
				name = intent.getComponent().getClassName();
			} else {
				ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
				name = info.serviceInfo.name;
			}
			Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
					.create().handleIntent().destroy();
			count++;
		}
		idle();
		return count;
	}

	/** Waits, at most five seconds, for work on another thread. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
