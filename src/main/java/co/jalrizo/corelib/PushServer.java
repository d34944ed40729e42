/*
 * Pairs a region with a domain for push delivery; the constructor, getters and setters read and
 * write the same public fields, which callers can also set directly.
 */
package co.jalrizo.corelib;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class PushServer implements Serializable
{
	private static final long serialVersionUID = -6816479695075641266L;

    public PushServer(String region, String domain)
    {
    	this.region = region;
    	this.domain = domain;
    }
    public String getdomain()
    {
    	return domain;
    }
 
    public String getregion()
    {
    	return region;
    }
    public void setdomain(String aDomain)
    {
    	domain = aDomain;
    }
    public void setregion(String aRegion)
    {
    	region = aRegion;
    }
    public String region;
    public String domain;
}
