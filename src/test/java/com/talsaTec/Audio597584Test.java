package com.talsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.talsaTec.stubs.FileHost;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the Audio597584 screen, through the screen as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class Audio597584Test {
	private static FileHost host;
	private AppRunner runner;
	private ActivityController<Audio597584> controller;
	private Audio597584 activity;

	@BeforeClass
	public static void startHost() throws Exception {
		host = new FileHost(new File("stubs/files"), 8777);
	}

	@AfterClass
	public static void stopHost() {
		host.close();
	}

	/** Starts the screen and waits for its expanded playlist: an asset, two host tracks, a stream. */
	@Before
	public void setUp() {
		runner = new AppRunner();
		controller = Robolectric.buildActivity(Audio597584.class).setup();
		activity = controller.get();
		assertTrue(runner.until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4));
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		runner.finish();
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		list().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 720, 1200);
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	/** Robolectric prepares a managed dialog only when it creates it: the info dialog is made anew. */
	private Dialog trackInfo(int position) {
		activity.removeDialog(2);
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) activity.onContextItemSelected(menu.getItem(i));
		}
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(runner.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	private static String infoText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithItsListAndPlaysATappedTrack() {
		assertEquals("Morning Playlist", activity.getTitle().toString());
		final PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		assertEquals("Morning Voice", adapter.getItem(0).title);
		assertEquals("Host Song Four", adapter.getItem(2).title);
		assertEquals("No track", text(R.id.track_title));

		row(2).performClick();
		assertTrue(runner.until(() -> runner.audioService.isPlaying()));
		assertEquals("Host Song Four", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void showsTrackInfoOfAStreamAndAnAsset() {
		Dialog info = trackInfo(3);
		assertEquals("Loopback Radio\n\nLoopback Radio - Test Tone", infoText(info, R.id.title_text));
		assertTrue(infoText(info, R.id.shoutcast_text).startsWith("Stream is online"));
		info.dismiss();

		info = trackInfo(0);
		assertEquals("Morning Voice", infoText(info, R.id.title_text));
		assertEquals("A spoken track kept in the app.", infoText(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();
	}
}
