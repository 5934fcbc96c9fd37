/*
 * Subclass of Capabilities that adds only a fixed serialVersionUID and no behavior of its own.
 */
package com.briroren.arteryPhone.assessmentForm;

public class EditCaps extends Capabilities {

	private static final long serialVersionUID = -1739707766405423576L;

}
