/*
 * Picks the launcher entry whose class name ends in the wanted simple name and launches it through
 * Host. It then lays the list out at a fixed size so its rows exist, and prints each row's title
 * and cache state, the now-playing title and which playback controls are visible. Its only
 * assertion is that a launcher entry matches.
 */
package com.mivorio.dev683406.app1001962;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host, and prints what a section screen shows:
 * mvn -B test -Dtest=AppStart [-Dscreen=Audio559892]. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		// The screen system property gives the simple class name; without it Audio559892 is used.
		String wanted = System.getProperty("screen", "Audio559892");
		String name = null;
		for (String screen : host.launcherScreens()) {
			// Matching on "." plus the name skips classes that only end in the same letters; if
			// several match, the last one wins.
			if (screen.endsWith("." + wanted))
				name = screen;
		}
		assertTrue(wanted + " is not a launcher entry of " + host.launcherScreens(), name != null);

		Activity screen = host.launch(name);
		System.out.println("Screen: " + name);
		System.out.println("Title: " + screen.getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list gets an exact 1080 by 4000 size and is laid out so its rows exist as child
		// views; only rows that fit in that height are printed.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
					+ " " + ((TextView) row.findViewById(R.id.row_state)).getText());
		}
		System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
		StringBuilder shown = new StringBuilder("Controls shown:");
		// ids and names are parallel arrays and must keep the same length and order.
		int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat, R.id.seekbar};
		String[] names = {"shuffle", "previous", "play", "pause", "next", "repeat", "seek bar"};
		for (int i = 0; i < ids.length; i++) {
			if (screen.findViewById(ids[i]).getVisibility() == View.VISIBLE)
				shown.append(' ').append(names[i]);
		}
		System.out.println(shown);
	}
}
