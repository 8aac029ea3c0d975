/*
 * Checks that an Action turned into a string map and rebuilt from that map gives the same map,
 * that 5.5 and true come out as "5.5" and "true", and that a map without "type" is refused.
 */
package com.melratia.sdk;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ActionTest {
	@Test
	public void aMapGivesBackTheSameAction() {
		Map<String, String> map = new Action("run", 5.5, "km", true, 1700000000L).asMap();
		assertEquals(map, new Action(map).asMap());
		assertEquals("5.5", map.get("value"));
		assertEquals("true", map.get("verified"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aMapWithoutTypeThrows() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("value", "1");
		new Action(map);
	}
}
