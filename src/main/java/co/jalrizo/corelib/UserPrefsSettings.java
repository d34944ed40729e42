/*
 * Stores the user's preference choices in public fields that are serialized together: ringing,
 * audio and video, call forwarding, dialer integration, logging, the push token and servers, and
 * custom DNS.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

@Keep
public class UserPrefsSettings implements  Serializable
{
	/**
	 * Serialized preference data only reads back while this value matches.
	 */
	private static final long serialVersionUID = 6876712547587443495L;
    public String ringtone;
    public boolean vibrate;
	public boolean playRingtone;
	public String incomingCallsMode;
	public boolean contactImage;
	/**
	 * This is separate from Config.tlsverify, and each is stored in its own object.
	 */
	public boolean verifytls;
    public boolean allow3G;
    public String audiomode;
	public boolean singletouch;
    public boolean echoCancellation;
    public boolean lowbitrate;
    public boolean enableIPV6;
    public String videoQuality;
    public boolean showFullScreenNotif;
    public String inputsource;
	public boolean enableForwarding;
	public String forwardNumber;
	public String playback;
    public boolean autoStart;
	public boolean licensed;
    public boolean proversion;
    public boolean siplog;
    public boolean integrateDialer;
    public boolean enableGlobalVideo;
	public boolean enableGlobalSMS;
	public boolean awake;
    public String deviceToken;
    public String telecomMode;
	public String defaultpush;
	public String resolvedpush;
    /**
     * Each PushServer entry is serialized inside this object, so PushServer must stay
     * Serializable.
     */
    public ArrayList<PushServer> pushservers;
	public boolean customdns;
	public String nameserver1;
	public String nameserver2;
}
