/*
 * Plain data holder pairing a one-byte message type with its payload bytes.
 */
package org.melrera.linkvpn.logic;

public  class SuperMsg {
    public byte msgType;
    public byte[] data;
}
