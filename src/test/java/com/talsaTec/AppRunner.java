package com.talsaTec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app's services around a screen under Robolectric as Android would: the bound services
 * answer bindService, and every service that is started gets its intent.
 */
final class AppRunner {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	private final Map<String, ServiceController<? extends Service>> bound = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	AppRunner() {
		// any track plays, for 5 s
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		audioService = bind(AudioService.class, true);
		cacheService = bind(AudioCacheService.class, false);
	}

	private <T extends Service> T bind(Class<T> service, boolean byDefault) {
		final ServiceController<T> controller = Robolectric.buildService(service).create();
		final Intent intent = new Intent(app, service);
		final ComponentName name = new ComponentName(app, service);
		if (byDefault) {
			shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(intent));
		} else {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
		}
		bound.put(service.getName(), controller);
		return controller.get();
	}

	/** Hands each started service its intent, on the bound instance or a new one. */
	@SuppressWarnings("unchecked")
	void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			final String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = bound.get(name);
			// Robolectric lists each bindService among the started services: the screens bind
			// with the START action, or with none.
			if (controller != null && (intent.getAction() == null || intent.getAction().endsWith(".audio.action.START"))) continue;
			try {
				if (controller == null) {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Waits until no playlist manager is busy, so that none works on into the next test. */
	void finish() {
		until(() -> !Audio597584_PlaylistManager.isLoadingOrExpanding(app) && !Audio597584_PlaylistManager.isSavingOrExpanding(app)
				&& !Audio597623_PlaylistManager.isLoadingOrExpanding(app) && !Audio597623_PlaylistManager.isSavingOrExpanding(app)
				&& !Audio597625_PlaylistManager.isLoadingOrExpanding(app) && !Audio597625_PlaylistManager.isSavingOrExpanding(app)
				&& !Audio597626_PlaylistManager.isLoadingOrExpanding(app) && !Audio597626_PlaylistManager.isSavingOrExpanding(app));
	}

	/** Runs the main looper and the started services until the condition holds, for 10 s at most. */
	boolean until(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return false;
	}
}
