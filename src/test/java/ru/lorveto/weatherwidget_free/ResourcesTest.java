/*
 * Checks each field of every nested R class against the packaged resources. A field whose name
 * does not resolve is skipped. Each field that does resolve must have the same id, entry name and
 * type name. Every drawable must load as a bitmap, and the number of resolved fields is pinned.
 */
package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static ru.lorveto.weatherwidget_free.Host.app;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packaged resources carry the committed R.java's ids. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyPackagedResourceHasItsRJavaId() throws Exception {
		Resources res = app().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses())
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				int resolved = res.getIdentifier(f.getName(), type.getSimpleName(), app().getPackageName());
				// getIdentifier returns 0 when no resource of that name and type is packaged, so
				// such fields are not counted.
				if (resolved == 0)
					continue;
				assertEquals(type.getSimpleName() + "/" + f.getName(), id, resolved);
				assertEquals(f.getName(), res.getResourceEntryName(id));
				assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
				found++;
			}
		for (Field f : R.drawable.class.getFields())
			assertTrue(f.getName(), res.getDrawable(f.getInt(null), null) instanceof android.graphics.drawable.BitmapDrawable);
		// The count fails the test if the set of resolved resources grows or shrinks.
		assertEquals(367, found);
	}
}
