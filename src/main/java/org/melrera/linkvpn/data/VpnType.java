package org.melrera.linkvpn.data;

/**
 * Kind of IKEv2 connection handed to charon as "connection.type". Profiles log in with a username
 * and password, which is EAP.
 */
public enum VpnType
{
    IKEV2_EAP("ikev2-eap");

    private final String mIdentifier;

    VpnType(String identifier)
    {
        mIdentifier = identifier;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }
}
