package com.zalvodor.core.util;

/**
 * A mutable int, passed to methods that hand back a second result.
 */
public class IntHolder {
	/**
	 * Public so a callee can write the second result straight into it.
	 */
	public int value;

	public IntHolder(int v) {
		value = v;
	}
}
