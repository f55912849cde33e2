/*
 * Robolectric tests for Preferences: reading absent values, writing one key with several value
 * types, and the delete call.
 */
package com.ralsanix.android.helper;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralsanix.android.helper.Preferences.PrefType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void valuesRoundTripAndDefaultWhenAbsent() {
		// An absent key reads as 0, 0.0, null and false, and hasString is false.
		assertEquals(0, Preferences.getInt(PrefType.url, context));
		assertEquals(0, Preferences.getDouble(PrefType.url, context), 0);
		assertNull(Preferences.getString(PrefType.url, context));
		assertFalse(Preferences.getBoolean(PrefType.url, context));
		assertFalse(Preferences.hasString(PrefType.url, context));
		// Each add overwrites the same key with a new type, and each read follows its own add, so
		// no read sees a value of another type.
		Preferences.add(PrefType.url, 7, context);
		assertEquals(7, Preferences.getInt(PrefType.url, context));
		// 1.5 is exact in float, so the double read back compares with zero tolerance.
		Preferences.add(PrefType.url, 1.5f, context);
		assertEquals(1.5, Preferences.getDouble(PrefType.url, context), 0);
		Preferences.add(PrefType.url, true, context);
		assertTrue(Preferences.getBoolean(PrefType.url, context));
		Preferences.add(PrefType.url, "https://team.helpchat.example", context);
		assertEquals("https://team.helpchat.example", Preferences.getString(PrefType.url, context));
		assertTrue(Preferences.hasString(PrefType.url, context));
	}

	@Test
	public void deleteAgileAndroidEmptiesEveryKey() {
		Preferences.add(PrefType.url, "https://team.helpchat.example", context);
		Preferences.add(PrefType.GCM_Id, "token", context);
		// Although given only url, the delete also clears GCM_Id.
		Preferences.deleteAgileAndroid(PrefType.url, context);
		assertFalse(Preferences.hasString(PrefType.url, context));
		assertFalse(Preferences.hasString(PrefType.GCM_Id, context));
	}
}
