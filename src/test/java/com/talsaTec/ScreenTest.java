package com.talsaTec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.talsaTec.stubs.FileHost;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screens' tests share: the loopback host, the app's services around the screen, and the
 * steps a user takes on it.
 */
abstract class ScreenTest<A extends AppCompatActivity> {
	static FileHost host;
	private final Class<A> screen;
	private final int tracks;
	AppRunner runner;
	ActivityController<A> controller;
	A activity;
	/** The music controls' title as the screen opened. */
	String openingTitle;

	ScreenTest(Class<A> screen, int tracks) {
		this.screen = screen;
		this.tracks = tracks;
	}

	@BeforeClass
	public static void startHost() throws Exception {
		host = new FileHost(new File("stubs/files"), 8777);
	}

	@AfterClass
	public static void stopHost() {
		host.close();
	}

	@Before
	public void setUp() {
		runner = new AppRunner();
		start();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		runner.finish();
	}

	void start() {
		start(null);
	}

	/** Starts the screen with the launch intent, or the launcher's when null, and waits for its expanded playlist. */
	void start(Intent intent) {
		controller = Robolectric.buildActivity(screen, intent).setup();
		activity = controller.get();
		openingTitle = text(R.id.track_title);
		assertTrue(runner.until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == tracks));
	}

	void restart() {
		tearDown();
		start();
	}

	/** Restarts the screen with the host closed: only a saved playlist can list the host's tracks. */
	void restartWithoutHost() throws Exception {
		tearDown();
		host.close();
		try {
			start();
		} finally {
			host = new FileHost(new File("stubs/files"), 8777);
		}
	}

	RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	View row(int position) {
		list().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 720, 1200);
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		runner.until(() -> true);
	}

	Menu optionsMenu() {
		final Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	void select(Menu menu, int id) {
		activity.onOptionsItemSelected(menu.findItem(id));
		runner.until(() -> true);
	}

	/** Long-presses the row and picks the context menu's item of the group. */
	void contextItem(int position, int group) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	/**
	 * Opens the row's track info from the context menu (group 6) and waits for the info dialog.
	 * Robolectric prepares a managed dialog only when it creates it: the info dialog is made anew.
	 */
	Dialog trackInfo(int position) {
		activity.removeDialog(2);
		contextItem(position, 6);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(runner.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Turns the screen while the row's lookup runs, and waits for the info dialog. Android shows the
	 * lookup's managed dialog again as it restores the screen, before the playlist is in; Robolectric
	 * restores no managed dialogs, so this does it.
	 */
	Dialog trackInfoAfterATurn(int position) {
		contextItem(position, 6);
		controller.recreate();
		activity = controller.get();
		activity.showDialog(3);
		assertTrue(runner.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	static String infoText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	void allowWriteSettings(int mode) {
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), activity.getPackageName(), mode);
	}
}
