package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class DialRule implements Serializable 
{
	private static final long serialVersionUID = 1869747562726149619L;

	/**
	 * These are package-private, unlike matchPattern. Only code in co.jalrizo.corelib can read or
	 * set them.
	 */
	String name;
    public String matchPattern;
    String prefixRemove;
    String prefixAdd;
    boolean useGSM;
	
}
