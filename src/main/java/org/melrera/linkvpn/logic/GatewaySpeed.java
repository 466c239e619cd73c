/*
 * Records a measured speed for one gateway, together with a gateway type number, and sorts such
 * records fastest first.
 */
package org.melrera.linkvpn.logic;

import unnamed.GatewayVo;

public class GatewaySpeed implements Comparable<GatewaySpeed>{

    private GatewayVo gatewayVo;
    
    private int gwType;
    
    private long speed;

    
    /**
     * Reverses the natural long order so that sorting puts higher speeds first: speeds 50 and 20
     * compare as -1, so 50 comes before 20, and equal speeds give 0.
     */
    @Override
    public int compareTo(GatewaySpeed speed) {
        if (this.speed>speed.speed) return -1;
        
        if (this.speed<speed.speed) return 1;
        
        return 0;
    }
    
    
    public GatewayVo getGatewayVo() {
        return gatewayVo;
    }
    
    public int getGwType() {
        return gwType;
    }

    public long getSpeed() {
        return speed;
    }

    public void setGatewayVo(GatewayVo gatewayVo) {
        this.gatewayVo = gatewayVo;
    }

    public void setGwType(int gwType) {
        this.gwType = gwType;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }
}
