/*
 * Holds one call's record as plain public fields: type, start and end times, the remote party, SIP
 * account and profile, recording and forwarding details.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.Date;

@Keep
public class CallDetail implements Serializable 
{
	/**
	 * Java serialization checks this value on read, so changing it stops stored CallDetail data
	 * from loading.
	 */
	private static final long serialVersionUID = -8535814710534270355L;

	public CallType callType;
	
	public Date startdate;
	public Date endDate;
	public String name;
	public String number;
	public int callId;
	public String sipAddress;
	public String sipAccount;
	public int profileId;
	public int contactId;
    public String callIdtag;
	public String person;
	public String phonetype;
	public boolean recordFile;
	public String recordFileName;
	public String endCallState;
	public String forwardNumber;
    public String remoteUser;
	public boolean forwarded;
}
