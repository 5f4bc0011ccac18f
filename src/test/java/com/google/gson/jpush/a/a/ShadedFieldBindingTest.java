/*
 * Checks the field bindings built by q for a class hierarchy: Room's own instance fields and those
 * inherited from Base must appear under their JSON names, and Twice must be refused. Every field
 * is resolved through one stub context, which returns a single shared adapter, so identity checks
 * can tell that context was used.
 */
package com.google.gson.jpush.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.jpush.al;
import com.google.gson.jpush.annotations.c;
import com.google.gson.jpush.j;
import com.google.gson.jpush.k;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import org.junit.Test;

/** q, the push SDK's reflective factory: binds a class's fields (and its superclass's) by JSON name. */
public class ShadedFieldBindingTest {

	static class Base {
		int id;
	}

	static class Room extends Base {
		@c(a = "Name", b = {"name"}) String title;
		boolean open;
		static int count;
	}

	static class Twice {
		@c(a = "x") int a;
		int x;
	}

	/**
	 * Shared by every binding, so the assertSame below can prove a field's adapter came from the
	 * context.
	 */
	private final al<Object> fieldAdapter = new al<Object>() {};
	/**
	 * The stub answers every type with the same adapter, whatever is asked.
	 */
	private final k context = new k() {
		@SuppressWarnings("unchecked")
		public <T> al<T> a(com.google.gson.jpush.b.a<T> type) {
			return (al<T>) fieldAdapter;
		}
	};

	private al<?> bind(Class<?> type) {
		q factory = new q(new com.google.gson.jpush.a.f(), new j(), new com.google.gson.jpush.a.s());
		return factory.a(context, com.google.gson.jpush.b.a.a(type));
	}

	@Test
	public void bindsFieldsByName() {
		Map<String, t> fields = ((s<?>) bind(Room.class)).a;
		// The expected set holds exactly "Name" and its alternate "name" for title, "open", and
		// the inherited "id"; the static count must not appear.
		assertEquals(new HashSet<>(Arrays.asList("Name", "name", "open", "id")), fields.keySet());
		assertSame(fieldAdapter, ((r) fields.get("id")).a);
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesTwoFieldsUnderOneName() {
		// In Twice, field a is annotated with the name "x", which clashes with field x, so
		// building the binding must throw IllegalArgumentException.
		bind(Twice.class);
	}
}
