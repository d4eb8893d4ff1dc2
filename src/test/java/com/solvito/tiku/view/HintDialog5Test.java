/*
 * Robolectric test of HintDialog5. A click on its display_papers_lin layout must dismiss the
 * dialog before the listener set through setmListener is told. A dialog built with the extra true
 * argument and no listener must still dismiss on the same click.
 */
package com.solvito.tiku.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.solvito.twojian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HintDialog5Test {

	@Test
	public void tapOnTheLayoutDismissesThenTellsTheListener() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final HintDialog5 dialog = new HintDialog5(screen, android.R.style.Theme_Dialog);
		final List<Boolean> showingWhenHeard = new ArrayList<Boolean>();
		// Records whether the dialog was still showing at the moment the listener ran.
		dialog.setmListener(() -> showingWhenHeard.add(dialog.isShowing()));
		dialog.show();
		dialog.findViewById(R.id.display_papers_lin).performClick();
		// Exactly one call, made after the dialog had closed.
		assertEquals(List.of(false), showingWhenHeard);

		HintDialog5 unheard = new HintDialog5(screen, android.R.style.Theme_Dialog, true);
		unheard.show();
		unheard.findViewById(R.id.display_papers_lin).performClick();
		// With no listener set, the click still dismisses the dialog.
		assertFalse(unheard.isShowing());
	}
}
