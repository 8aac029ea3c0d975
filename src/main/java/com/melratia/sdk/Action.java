/*
 * Holds one reported action: a type, a numeric value, a measurement unit, a timestamp in whole
 * seconds, a verified flag and an optional extra map. The shorter constructors fill the missing
 * fields with value 0, unit "*", verified false, the current time and a null extra map. The map
 * constructor reads back the same string keys that asMap writes.
 */
package com.melratia.sdk;

import java.util.HashMap;
import java.util.Map;

public class Action {
	String _type;
	double _value;
	String _measurement_unit;
	long _timestamp;
	boolean _verified;

	Map<String, String> _extra;

	/**
	 * Integer division drops the milliseconds, so 1700000000999 ms becomes 1700000000.
	 */
	public static long getNowTimestamp() {
		return System.currentTimeMillis() / 1000L;
	}

	public Action(String type, double value, String measurement_unit,
			boolean verified, long timestamp, Map<String, String> extra) {
		_type = type;
		_value = value;
		_measurement_unit = measurement_unit;
		_timestamp = timestamp;
		_verified = verified;
		_extra = extra;
	}

	public Action(String type) {
		this(type, 0, "*", false, Action.getNowTimestamp(), null);
	}

	public Action(String type, double value) {
		this(type, value, "*", false, Action.getNowTimestamp(), null);
	}

	public Action(String type, double value, String measurement_unit) {
		this(type, value, measurement_unit, false, Action.getNowTimestamp(),
				null);
	}

	public Action(String type, double value, String measurement_unit,
			boolean verified) {
		this(type, value, measurement_unit, verified, Action.getNowTimestamp(),
				null);
	}

	public Action(String type, double value, String measurement_unit,
			boolean verified, long timestamp) {
		this(type, value, measurement_unit, verified, timestamp, null);
	}

	/**
	 * Only "type" is required, and a missing key throws. A badly formed value or timestamp throws
	 * NumberFormatException, which is an IllegalArgumentException. parseBoolean gives false for
	 * any text other than "true" in any case. _extra is left null.
	 */
	public Action(Map<String, String> action_map)
			throws IllegalArgumentException {
		if (!action_map.containsKey("type")) {
			throw new IllegalArgumentException("key 'type' not found");
		}
		_type = action_map.get("type");
		_value = action_map.containsKey("value") ? Double
				.parseDouble(action_map.get("value"))
				: 0;
		_measurement_unit = action_map
				.containsKey("measurement_unit") ? action_map
				.get("measurement_unit") : "*";
		_timestamp = action_map.containsKey("timestamp") ? Long
				.parseLong(action_map
						.get("timestamp")) : Action.getNowTimestamp();
		_verified = action_map.containsKey("verified") ? Boolean
				.parseBoolean(action_map
						.get("verified")) : false;
	}

	/**
	 * _extra is not written. Numbers are turned into text with String.valueOf, so value 1 becomes
	 * "1.0", which parseDouble reads back as 1.0.
	 */
	public Map<String, String> asMap() {
		Map<String, String> action_map = new HashMap<String, String>();
		action_map.put("type", _type);
		action_map.put("value", String.valueOf(_value));
		action_map.put("measurement_unit",
				_measurement_unit);
		action_map.put("timestamp",
				String.valueOf(_timestamp));
		action_map.put("verified",
				String.valueOf(_verified));
		return action_map;
	}
}
