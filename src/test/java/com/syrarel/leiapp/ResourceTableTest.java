/*
 * Walks every static int field of R's nested classes except styleable and checks it against the
 * packaged resource table both ways. The name the table gives a field's id must match
 * "package:type/field". Looking the field's name up must return that same id or nothing.
 * Mismatches are collected, so one failure lists them all.
 */
package com.syrarel.leiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resource table agrees with the given R.java, by id and by name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {
	@Test
	public void tableAgreesWithR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = "com.syrarel.leiapp";
		List<String> wrong = new ArrayList<String>();
		int found = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			String t = type.getSimpleName();
			if (t.equals("styleable")) continue;
			for (Field f : type.getDeclaredFields()) {
				if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
				int id = f.getInt(null);
				String name = null;
				try {
					name = res.getResourceName(id);
				} catch (Resources.NotFoundException e) {
				}
				if (name != null) {
					found++;
					String expected = pkg + ":" + t + "/" + f.getName();
					// Resource names can hold dots where R fields have underscores, so dots become
					// underscores. The package prefix, rewritten with them, is then put back.
					if (!expected.equals(name.replace('.', '_').replace(pkg.replace('.', '_'), pkg)))
						wrong.add(Integer.toHexString(id) + " " + name + " != " + expected);
				}
				int byName = res.getIdentifier(f.getName(), t, pkg);
				// A result of 0 means the name is not packaged; only a different nonzero id counts
				// as a mismatch.
				if (byName != 0 && byName != id) wrong.add(t + "/" + f.getName() + " -> " + Integer.toHexString(byName));
			}
		}
		// Guards against passing with nothing checked.
		assertTrue("no resource of R is packaged", found > 0);
		assertEquals("", String.join("\n", wrong));
	}
}
