/*
 * Builds a binary packet: a 4-byte header of version, packet type and 16-bit payload length,
 * followed by type-length-value fields in the order they were appended, which build turns into the
 * finished bytes.
 */
package com.veltavo.service;

import com.veltavo.util.BinaryUtils;

import unnamed.MessageStrings;

import java.io.UnsupportedEncodingException;

class PacketBuilder {
	private final static int HEADER_SIZE = 4;
    /**
     * Starts at 128 bytes and grows to exactly the size needed when a field does not fit.
     */
    private byte[] buffer = new byte[128];
    private int position; // offset
    
    public PacketBuilder(byte packetType) {
        buffer[0] = LiteStationScanner.VERSION;
        buffer[1] = packetType;
        position = HEADER_SIZE; // leave room for the 16-bit payload length
    }
   
    /**
     * Trims the buffer to the bytes written, then stores the payload length. For one 5-byte field,
     * position is 12, so the length is 8 and bytes 2 and 3 become 0 and 8.
     */
    public byte[] build() {
        // resize to current position
        // bytes 2 and 3 hold the payload length in big-endian byte order
        byte[] bytes = BinaryUtils.resizeArray(buffer,position);
        bytes[2] = (byte)((position - HEADER_SIZE) / 256);
        bytes[3] = (byte)((position - HEADER_SIZE) % 256);
        return bytes;
    }
    
    public void appendString(byte type, String value) {
        byte[] bytes = null;
        if(value == null) { return; }
        // Encodes with the charset named by MessageStrings and falls back to the platform default
        // if it is unsupported; a null value adds no field.
        try { bytes = value.getBytes(MessageStrings.decode("")); }
        catch(UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        appendBytes(type,bytes);
    }
    
    public void appendBytes(byte type, byte[] value) {                
        if(value == null) { return; }        
        // type = 1, length = 2, value = value.length;
        int delta = 1 + 2 + value.length;
        // capacity is where the next field starts; for a 5-byte value at position 4 it is 4 + 8 =
        // 12.
        int capacity = position + delta;
        if(capacity > buffer.length) {
            buffer = BinaryUtils.resizeArray(buffer,capacity);
        }
        int dest = position;
        buffer[dest++] = type;         
        buffer[dest++] = (byte)(value.length / 256); // big-endian
        buffer[dest++] = (byte)(value.length % 256);
        System.arraycopy(value,0,buffer,dest,value.length);
        position = capacity;
    }
}
