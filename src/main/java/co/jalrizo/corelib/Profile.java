/*
 * Holds one SIP account's settings: identity and credentials, server and proxy addresses,
 * transport, NAT traversal, push, codec preferences and dial rules. All fields are public and are
 * read or written directly. Because it is Serializable it is stored whole, and as
 * Config.brandProfile it also travels inside Config.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

@Keep
public class Profile implements Serializable 
{
	/**
	 * Changing this value stops Profile data written earlier from loading, including Profile data
	 * saved inside Config objects.
	 */
	private static final long serialVersionUID = 2096236712448520543L;
	public String IPVersion;
	public String AccountName;
	public String Aor;
	public String RInstance;
	public String Username;
	public String Displayname;
	public String Password;
	public String Domain;
	public String Proxy;
	public String VoicemailNo;
	public String ForwardTo;
	public String PushProxy;
	public String PushRegistrationMode;
	public String Subdomain;
	public String ProvisionPassword;
	public String ProvisionUsername;
	public String DTMFMode;
	public String RegCallId;
	public String balance;
    public String balanceCheck;
	public String TunnelIP;
	public String SipTraversal;
    public String Authuser;
    public String CallerId;
	public String CallerIdMethod;
	public String IncomingCallerId;
	public String OutboundDomain;
	public String OutboundTransport;
	public String EncryptAudio;
	public String StaticIP;
	public String StunServer;
	public String Transport;
	/**
	 * Each pair holds a String in first and a boxed Boolean in second, so unboxing a null second
	 * throws NullPointerException.
	 */
	public ArrayList <SerializablePair> Codecs3GArray;
    public ArrayList <SerializablePair> CodecsWifiArray;
    public ArrayList <SerializablePair> VideoCodecs3GArray;
    public ArrayList <SerializablePair> VideoCodecsWifiArray;
	public ArrayList <String> Codecs3G;
    /**
     * Outside co.jalrizo.corelib, DialRule exposes only matchPattern. Its name, prefixes and useGSM
     * stay package-private.
     */
    public ArrayList <DialRule> CloudRules;
    public ArrayList <DialRule> Rules;
	/**
	 * Boxed Integer entries may be null, unlike the int ProfileId below.
	 */
	public ArrayList <Integer> PushProfileIdList;
	public ArrayList <String> WifiCodecs;
	/**
	 * Int fields default to 0 and booleans to false when they are never set.
	 */
	public int UdpInterval;
	public int ProfileId;
	public int RegCseq;
	public int RegExpiry;
	public boolean EnableUdpKeepalives;
	public boolean AutoSendVideo;
	public boolean GlobalIP;
    public boolean Stun3GEnabled;
    public boolean GlobalIP3g;
	public boolean EnableTunnel;
	public boolean AccountEnabled;
	public boolean ContinuousPush;
	public boolean StunEnabled;
	public boolean IncomingCalls;
	public boolean AutoSpeakerOn;
    public boolean EnableSipVideo;
    public boolean EnableSipSMS;
    public boolean OfferSipVideo;
	public boolean OutboundEnabled;
	public boolean SubscribeMWI;
	public boolean ProxyRequireNortel;
	public boolean active;
	public boolean NAT64;
	public boolean ignoreDisplayName;
	public boolean blockregpushcall;
	public boolean privateip;
	public boolean PushSingleRegister;
	
}
