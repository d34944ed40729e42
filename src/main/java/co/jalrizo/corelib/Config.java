/*
 * Carries app-wide settings in public fields: branding colours and texts, provisioning endpoint
 * and credentials, push servers, feature switches and licence state, plus a branded Profile.
 * Because Config is Serializable, everything it reaches is written with it, so brandProfile and
 * the lists and maps it holds must stay serializable.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

@Keep
public class Config implements Serializable
{
	/**
	 * Stored Config data only reads back while this value is unchanged.
	 */
	private static final long serialVersionUID = 4209360273818925922L;

	public int version;
	public int brandedConfig;
    public int preconfiguredType;
    public String callbtncolor;
	public String cloudid;
	public String helptitle;
    public String contactemail;
	public String softwareversion;
	public String provisioningURL;
	public String operatorcode;
	public String provisioningusername;
	public String provisioningpassword;
    public String pushserverIP;
	public String provisionButtonColor;
	public String provisionBackgroundColor;
	public String provisionTextColor;
	public String provisioning_errmsg;
    public String themecolor;
	public String credentials_source;
	public String passwordPlaceholder;
	public String usernamePlaceholder;
	public String logotextcolor;
	public String logobackgroundcolor;
	public String incomingCallMode;
	public String qrCodeTextColor;
	public String qrCodeText;
	public String remotePhoneBookDisplayName;
	
	public String privacyBtnColor;
	public String privacyBtnTextColor;

	public String privacyTitleText;
	public String privacyText;
	public String privacyBtnText;

    public boolean sessioncloud;
    public boolean useTunnel;
    public boolean usesubdomains;
	
	public String accountName;
	
	/**
	 * This field is set to false explicitly, but every other boolean here starts false too, and
	 * every String and list starts null until assigned.
	 */
	public boolean tlsverify = false;

	public boolean privatePush;
	public boolean externalPush;
	public boolean useEncryption;
	public boolean allowVideo;
	public boolean allowRecording;
	public boolean useSMS;
	public boolean unlimitedLicense;
	public boolean locallyProvisioned;
	public boolean showLocalPhoneBook;
	public boolean remotePhoneBookEnabled;
	public boolean privacyEnabled;
	public boolean useQRCode;
	public boolean initialised;
	public boolean updateprovisioning;
	public boolean hidePrivacyScreen;
	public boolean useG729;
	public boolean useLog;
	public boolean externalProvisioning;
	public boolean licensed;

    /**
     * A full Profile object, serialized inside Config.
     */
    public Profile brandProfile;
    public ArrayList <String> pushservers;
    public ArrayList <HashMap<String,String>> externalsip;
    public ArrayList <HashMap<String,String>> helplinks;

    /**
     * Semaphore is itself Serializable, so it is written out with the rest of the object, and
     * nothing in this class acquires or releases it.
     */
    public Semaphore sync;

}
