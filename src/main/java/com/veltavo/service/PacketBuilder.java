package com.veltavo.service;

import com.veltavo.util.BinaryUtils;

import unnamed.MessageStrings;

import java.io.UnsupportedEncodingException;

class PacketBuilder {
	private final static int HEADER_SIZE = 4;
    private byte[] buffer = new byte[128];
    private int position; // offset
    
    public PacketBuilder(byte packet_type) {
        buffer[0] = LiteStationScanner.VERSION;
        buffer[1] = packet_type;
        position = HEADER_SIZE; // leave room for the 16-bit payload length
    }
   
    public byte[] build() {
        // resize to current position
        // bytes 2 and 3 hold the payload length in big-endian byte order
        byte[] bytes = BinaryUtils.resizeArray(buffer,position);
        bytes[2] = (byte)((position - HEADER_SIZE) / 256);
        bytes[3] = (byte)((position - HEADER_SIZE) % 256);
        return bytes;
    }
    
    public void appendString(byte T, String V) {
        byte[] bytes = null;
        if(V == null) { return; }
        try { bytes = V.getBytes(MessageStrings.decode("")); }
        catch(UnsupportedEncodingException e) {
            bytes = V.getBytes();
        }
        appendBytes(T,bytes);
    }
    
    public void appendBytes(byte T, byte[] V) {                
        if(V == null) { return; }        
        // T = 1, L = 2, V = V.length;
        int delta = 1 + 2 + V.length;
        int capacity = position + delta;
        if(capacity > buffer.length) {
            buffer = BinaryUtils.resizeArray(buffer,capacity);
        }
        int dest = position;
        buffer[dest++] = T;         
        buffer[dest++] = (byte)(V.length / 256); // big-endian
        buffer[dest++] = (byte)(V.length % 256);
        System.arraycopy(V,0,buffer,dest,V.length);
        position = capacity;
    }
}
