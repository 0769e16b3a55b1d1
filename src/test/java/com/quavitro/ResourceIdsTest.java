/*
 * Checks each field of the nested R classes against the id that the resources report for the same
 * name and type.
 */
package com.quavitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourceIdsTest extends AppTestCase {

	@Test
	public void everyResourceWrittenHasItsIdFromRJava() throws Exception {
		Resources resources = app.getResources();
		int written = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				int id = resources.getIdentifier(field.getName(), type.getSimpleName(), "com.quavitro");
				// getIdentifier gives 0 for a name it doesn't know, and those fields are skipped.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
					written++;
				}
			}
		}
		// Requiring more than 200 matches keeps the loop from passing while checking nothing.
		assertTrue(written > 200);
	}
}
