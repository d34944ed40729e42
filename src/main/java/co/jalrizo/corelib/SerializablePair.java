/*
 * Serializable pair of a String and a Boolean; second is boxed, so it may be null.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class SerializablePair implements Serializable
{
	private static final long serialVersionUID = 1L;
	
    public String first;
    public Boolean second;
}
