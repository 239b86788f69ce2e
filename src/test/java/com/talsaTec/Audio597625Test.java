package com.talsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class Audio597625Test {
	private static FileHost host;
	private AppRunner runner;
	private ActivityController<Audio597625> controller;
	private Audio597625 activity;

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
		controller = Robolectric.buildActivity(Audio597625.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		runner.finish();
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	@Test
	public void startsWithTitleTracksAndNoTrack() {
		assertEquals("Host Playlist", activity.getTitle().toString());
		assertTrue(runner.until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4));
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}
}
