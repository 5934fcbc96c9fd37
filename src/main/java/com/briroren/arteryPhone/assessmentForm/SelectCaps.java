/*
 * Subclass of Capabilities that adds only a fixed serialVersionUID and no behavior of its own.
 */
package com.briroren.arteryPhone.assessmentForm;

public class SelectCaps extends Capabilities{
	private static final long serialVersionUID = 1L;
}
