/*
 * Holds a number in an observable variable and reads it back as an int or a double.
 */
package com.obladex.uwk;

/** A SimpleVariable holding a Number. */
public class NumericVariable extends SimpleVariable {
	public NumericVariable(Number value) {
		super(value);
	}

	/**
	 * A value set later that is not a Number makes this cast throw ClassCastException.
	 */
	public int intValue() {
		return ((Number) getValue()).intValue();
	}

	public double doubleValue() {
		return ((Number) getValue()).doubleValue();
	}
}
