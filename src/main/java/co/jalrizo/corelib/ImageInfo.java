/*
 * Serializable record of one party's state, call type and account fields; callType and contactId
 * are Strings here, unlike CallType and the int contactId in CallDetail.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class ImageInfo implements Serializable
{
	private static final long serialVersionUID = -144174766625040264L;
    public String error;
    public String entity;
    public String state;
    public String callType;
    public String from;
    public String remote;
    public String local;
    public String blfAccount;
    public String contactId;
    public boolean BusyLamp;
    public String domain;
    public String number;
    public int ProfileId;
    public String displayName;
}
