/*
 * Checks what b.a does to the state of an a: reader() presets its fields i and j, runs the call
 * and returns the reader so the test can read the resulting i.
 */
package com.google.gson.jpush.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.jpush.a.a.h;
import org.junit.Test;

/** c.b, the push SDK's reader access: turns the name a reader stands on into a value. */
public class ShadedNameToValueTest {

	/**
	 * i is set to the peeked value and j to the next one before the call; the test reads i
	 * afterwards.
	 */
	private static a reader(int peeked, int next) {
		a in = new a();
		in.i = peeked;
		in.j = next;
		new b().a(in);
		return in;
	}

	@Test
	public void peekedNameBecomesValue() {
		// Expected pairs as the test states them: 13 becomes 9, 12 becomes 8 and 14 becomes 10.
		assertEquals(9, reader(13, 0).i);
		assertEquals(8, reader(12, 0).i);
		assertEquals(10, reader(14, 0).i);
		assertEquals(9, reader(0, 13).i); // not peeked yet: peeks first
		final boolean[] promoted = {false};
		// An h passed to the same call must have its o() invoked, which the flag records.
		new b().a(new h() {
			public void o() {
				promoted[0] = true;
			}
		});
		assertTrue(promoted[0]);
	}

	@Test(expected = IllegalStateException.class)
	public void refusesAnythingElse() {
		// A peeked value of 1 is none of the accepted ones, so the call must throw
		// IllegalStateException.
		reader(1, 0);
	}
}
