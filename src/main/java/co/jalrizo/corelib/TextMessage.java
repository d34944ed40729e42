/*
 * One text message with its sender, body, date and direction, plus a list of Long ids and lists of
 * Long-keyed maps to Boolean and Integer values.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@Keep
public class TextMessage implements Serializable
{
	private static final long serialVersionUID = -953581471034270355L;
    public String senderId;
	public String messageText;
	public Date date;
    public boolean incoming;
    public ArrayList<HashMap<Long,Boolean>> messageErrors;
    public ArrayList<Long> messageIds;
    public ArrayList<HashMap<Long,Integer>> messageCodes;
}
