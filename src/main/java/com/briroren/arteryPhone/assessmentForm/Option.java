/*
 * Serializable holder pairing a string value with a visibility flag; both are public and set
 * together by the constructor.
 */
package com.briroren.arteryPhone.assessmentForm;

import java.io.Serializable;

public class Option implements Serializable{
	
	private static final long serialVersionUID = -3270975503144063696L;
	
	public String value = new String();	
    public boolean isVisible = false;
    
    public Option(String val,boolean visible){
    	value = val;
    	isVisible = visible;
    }
    
    public String getValue(){
    	return value;
    }

}
