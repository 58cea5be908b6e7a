package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listView1);
		assertEquals(4, list.getAdapter().getCount());
	}
}
