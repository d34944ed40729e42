/*
 * Wraps a list of CallDetail records so a call history serializes as one object.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

@Keep
public class CallSummary implements Serializable 
{
	private static final long serialVersionUID = -3726230178200297383L;
	public ArrayList <CallDetail> callDetailList;
}
