/*
 * Plain holder for one connection attempt. Setters store the given values as they are, with no
 * checks, so null strings and zero numbers stay as set. The connection type is fixed to IKEV2_EAP
 * whatever gateway type is stored. The reconnect counter belongs to this instance: it starts at
 * zero and can only grow.
 */
package org.melrera.linkvpn.data;

import org.melrera.linkvpn.logic.Hy2Connection;
import org.melrera.linkvpn.logic.TcpConnection;

import unnamed.GatewayVo;

/**
 * One connection attempt to one gateway: where to connect, the credentials, and the transport
 * (charon, TcpConnection or Hy2Connection) that runs it once started.
 */
public class VpnProfile
{
    private String          mName;
    private String          mGateway;
    private String          mUsername;
    private String          mPassword;
    private String          mCertificateAlias;
    private int             mPort;
    private int             mGwType;
    private GatewayVo       mGatewayVo;
    /**
     * Both transport references start null, and setting one does not clear the other.
     */
    private TcpConnection   mTcpConnection;
    private Hy2Connection   mHy2Connection;
    /**
     * Raised only by addReconnectCount and never lowered or reset, so a new profile is needed to
     * count from zero again.
     */
    private int             mReconnectCount;

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getGateway()
    {
        return mGateway;
    }

    public void setGateway(String gateway)
    {
        mGateway = gateway;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        mUsername = username;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    public String getCertificateAlias()
    {
        return mCertificateAlias;
    }

    public void setCertificateAlias(String alias)
    {
        mCertificateAlias = alias;
    }

    public int getPort()
    {
        return mPort;
    }

    public void setPort(int port)
    {
        mPort = port;
    }

    public int getGwType()
    {
        return mGwType;
    }

    public void setGwType(int gwType)
    {
        mGwType = gwType;
    }

    /**
     * Ignores every field, mGwType included, so the type handed to charon stays ikev2-eap for TCP
     * and Hy2 gateways too.
     */
    public VpnType getVpnType()
    {
        return VpnType.IKEV2_EAP;
    }

    public GatewayVo getGatewayVo()
    {
        return mGatewayVo;
    }

    public void setGatewayVo(GatewayVo gatewayVo)
    {
        mGatewayVo = gatewayVo;
    }

    public TcpConnection getTcpConnection()
    {
        return mTcpConnection;
    }

    public void setTcpConnection(TcpConnection tcpConnection)
    {
        mTcpConnection = tcpConnection;
    }

    public Hy2Connection getHy2Connection()
    {
        return mHy2Connection;
    }

    public void setHy2Connection(Hy2Connection hy2Connection)
    {
        mHy2Connection = hy2Connection;
    }

    public int getReconnectCount()
    {
        return mReconnectCount;
    }

    /**
     * Each call adds one; for example, three calls on a new profile make getReconnectCount return
     * 3.
     */
    public void addReconnectCount()
    {
        mReconnectCount++;
    }
}
