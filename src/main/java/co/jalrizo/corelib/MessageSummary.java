/*
 * Groups call records and text messages with a profile number and a new-message count into one
 * serializable object.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

@Keep
public class MessageSummary implements Serializable 
{
	private static final long serialVersionUID = -4726230178200297383L;
	public ArrayList <CallDetail> callDetailList;
    public ArrayList <TextMessage> messageList;
	public int profile = 0;
	public int newMsgCnt;
}
