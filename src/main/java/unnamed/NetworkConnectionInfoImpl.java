/*
 * Immutable value pairing a network type with a mobile subtype, either of which may be null.
 * Equality, hashing and the text form are each built from both fields, so two instances with equal
 * fields are interchangeable as map keys.
 */
package unnamed;

public final class NetworkConnectionInfoImpl extends NetworkConnectionInfo {
    public final NetworkType networkType;
    public final MobileSubtype mobileSubtype;

    public NetworkConnectionInfoImpl(NetworkType networkType, MobileSubtype mobileSubtype) {
        this.networkType = networkType;
        this.mobileSubtype = mobileSubtype;
    }

    @Override 
    final public boolean equals(Object object) {
        if(object == this) {
            return true;
        } else if(object instanceof NetworkConnectionInfo) {
            NetworkConnectionInfo other = (NetworkConnectionInfo)object;
            NetworkType networkType = this.networkType;
            MobileSubtype mobileSubtype = this.mobileSubtype;
            // A null field matches only a null field. The other object is cast to this
            // implementation so that its two fields can be read directly.
            boolean networkTypeEqual = networkType == null ? ((NetworkConnectionInfoImpl)other).networkType == null : networkType.equals(((NetworkConnectionInfoImpl)other).networkType);
            if(networkTypeEqual && (mobileSubtype == null ? ((NetworkConnectionInfoImpl)other).mobileSubtype == null : mobileSubtype.equals(((NetworkConnectionInfoImpl)other).mobileSubtype))) {
                return true;
            }
        }

        return false;
    }

    @Override 
    public final int hashCode() {
        MobileSubtype mobileSubtype;
        NetworkType networkType = this.networkType;
        // A null field contributes 0, and the result is (h1 ^ 1000003) * 1000003 ^ h2. With both
        // fields null it is 1000003 * 1000003, wrapped to the int range.
        int hash = ((networkType == null ? 0 : this.networkType.hashCode()) ^ 1000003) * 1000003;
        mobileSubtype = this.mobileSubtype;
        return hash ^ (mobileSubtype != null ? mobileSubtype.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // String.valueOf prints a null field as the text "null" rather than throwing.
        String networkType = String.valueOf(this.networkType);
        String mobileSubtype = String.valueOf(this.mobileSubtype);
        return "NetworkConnectionInfo{networkType=" + networkType + ", " + "mobileSubtype=" + mobileSubtype + "}";
    }
}
