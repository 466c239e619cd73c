/*
 * Mutable holder that pairs a list of gateways with an integer order value; the constructor and
 * setter store the passed list itself, so later changes to the caller's list show here.
 */
package org.melrera.linkvpn.logic;

import java.util.List;

import unnamed.GatewayVo;

class GatewayGroup {
    
    List<GatewayVo> gatewayVos;
    
    private int order;

    
    public GatewayGroup(List<GatewayVo> gatewayVos, int order){
        this.gatewayVos=gatewayVos;
        this.order=order;
    }
    

    public List<GatewayVo> getGatewayVos() {
        return gatewayVos;
    }

    public int getOrder() {
        return order;
    }
    

    public void setGatewayVos(List<GatewayVo> gatewayVos) {
        this.gatewayVos = gatewayVos;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
