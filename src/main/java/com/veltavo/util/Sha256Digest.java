/*
 * Computes a SHA-256-style digest. digest resets the eight-word state, pads the message to whole
 * 64-byte blocks, folds each block into the state with processBlock, and writes the eight words
 * out big-endian as 32 bytes. The state is an instance field reset at the start of each digest, so
 * an instance can be reused one call at a time but must not run two digests at once.
 */
package com.veltavo.util;

public class Sha256Digest {

    public static String algorithm = "SHA-256";

    /**
     * Running hash of eight 32-bit words; int overflow gives the modulo 2^32 additions the rounds
     * rely on.
     */
    private int[] state = new int[8];
    // initial hash value
    private static final int[] initialHash = new int[] {};
    private static final int[] roundConstants = new int[] {};

    public byte[] digest(byte[] bytes) {
        // reset our state
        resetState();
    
        byte[] padded = padMessage(bytes);
        // process message in 16-word blocks
        int offset = 0;
        // padMessage returns a multiple of 64 bytes, so each pass consumes one full block.
        while(offset < padded.length) {
            processBlock(padded, offset);
            offset += 64;
        }
    
        return new byte[] {
            (byte) (state[0] >>> 24), (byte) (state[0] >>> 16),
            (byte) (state[0] >>> 8), (byte) (state[0]),
        
            (byte) (state[1] >>> 24), (byte) (state[1] >>> 16),
            (byte) (state[1] >>> 8), (byte) (state[1]),
        
            (byte) (state[2] >>> 24), (byte) (state[2] >>> 16),
            (byte) (state[2] >>> 8), (byte) (state[2]),
        
            (byte) (state[3] >>> 24), (byte) (state[3] >>> 16),
            (byte) (state[3] >>> 8), (byte) (state[3]),
        
            (byte) (state[4] >>> 24), (byte) (state[4] >>> 16),
            (byte) (state[4] >>> 8), (byte) (state[4]),
        
            (byte) (state[5] >>> 24), (byte) (state[5] >>> 16),
            (byte) (state[5] >>> 8), (byte) (state[5]),
        
            (byte) (state[6] >>> 24), (byte) (state[6] >>> 16),
            (byte) (state[6] >>> 8), (byte) (state[6]),
        
            (byte) (state[7] >>> 24), (byte) (state[7] >>> 16),
            (byte) (state[7] >>> 8), (byte) (state[7]) 
        };
    }

    public Sha256Digest() {
        resetState();
    }

    /**
     * Copies initialHash into the state so every digest starts from the same value.
     */
    private void resetState() {
        for(int i = 0; i < initialHash.length; i++) {
            state[i] = initialHash[i];
        }
    }

    private void processBlock(byte[] bytes, int start) {
    
        // Works on a copy so the block's result can be added into the state at the end.
        int[] working = new int[8];
        for(int i = 0; i < working.length; i++) {
            working[i] = state[i];
        }
        
        // Words 0 to 15 are read big-endian. The first byte needs no 0xFF mask because the shift
        // by 24 pushes its sign-extension bits out of the int.
        int[] w = new int[64];
        
        // just copy the first 16
        for(int i = 0; i < 16; i++) {
            // copy bytes into first 16 words of the message schedule array
            w[i] = ((bytes[start++]) << 24)
                | ((bytes[start++] & 0xFF) << 16)
                | ((bytes[start++] & 0xFF) << 8)
                | ((bytes[start++] & 0xFF));
        }
        
        // extend the first 16 words into remaining 48 words
        for(int i = 16; i < 64; i++) {
            // Each rotation is an unsigned right shift ORed with the matching left shift, e.g.
            // rotate right 7 is (x >>> 7) | (x << 25). The last term of s0 and s1 is a plain
            // shift, not a rotation.
            int w15 = w[i-15];
            int s0 = ((w15 >>> 7) | (w15 << 25)) ^
                ((w15 >>> 18) | (w15 << 14)) ^ (w15 >>> 3); 
            int w2 = w[i-2];
            int s1 = ((w2 >>> 17) | (w2 << 15)) ^
                ((w2 >>> 19) | (w2 << 13)) ^ (w2 >>> 10);
            w[i] = w[i-16] + s0 + w[i-7] + s1;
        }
        
        // compress!
        for(int i = 0; i < 64; i++) {
            // Each round mixes e through s1 and Ch and a through s0 and Maj, then shifts the eight
            // working words down one place, with temp1 added into e and temp1 + temp2 becoming a.
            int s1 = ((working[4] >>> 6) | (working[4] << 26)) ^
                ((working[4] >>> 11) | (working[4] << 21)) ^
                ((working[4] >>> 25) | (working[4] << 7)); // E1
            int ch = (working[4] & working[5]) ^
                (~working[4] & working[6]); // Ch
            int temp1 = working[7] + s1 + ch + roundConstants[i] + w[i];
            int s0 = ((working[0] >>> 2) | (working[0] << 30)) ^
                ((working[0] >>> 13) | (working[0] << 19)) ^
                ((working[0] >>> 22) | (working[0] << 10)); // E0
            int maj = (working[0] & working[1]) ^ (working[0] & working[2]) ^
                (working[1] & working[2]); // Maj
            int temp2 = s0 + maj;
            
            working[7] = working[6];
            working[6] = working[5];
            working[5] = working[4];
            working[4] = working[3] + temp1;
            working[3] = working[2];
            working[2] = working[1];
            working[1] = working[0];
            working[0] = temp1 + temp2;
        }
        
        // Adding the block result into the state chains the blocks, so the final state depends on
        // every block in order.
        for(int i = 0; i < 8; i++) {
            state[i] += working[i];
        }
    }

    /**
     * Appends 0x80, then zeros, then the bit length as 8 big-endian bytes. A 3-byte message gets
     * 53 pad bytes for 64 in total; a 56-byte message leaves no room for the length, so it gets
     * 120 - 56 = 64 pad bytes for 128 in total.
     */
    private byte[] padMessage(byte[] bytes) {
        // pad to a 64-byte block
        int blockpad = bytes.length % 64;
        int blockpadding;
        if(blockpad >= 56) {
            // punt to next block
            blockpadding = 120 - blockpad;
        } else {
            // pad this block
            blockpadding = 56 - blockpad;
        }
            
        byte[] padded = new byte[bytes.length + blockpadding + 8];
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        
        // set the high order bit
        padded[bytes.length] = (byte) 0x80;
        
        // leave everything else 0
        
        // store payload size
        long origSize = bytes.length << 3;
        // off points at the last 8 bytes; for a 3-byte message it is 56, and the stored bit length
        // is 24.
        int off = bytes.length + blockpadding;
        padded[off++] = (byte) (origSize >>> 56);
        padded[off++] = (byte) (origSize >>> 48);
        padded[off++] = (byte) (origSize >>> 40);
        padded[off++] = (byte) (origSize >>> 32);
        padded[off++] = (byte) (origSize >>> 24);
        padded[off++] = (byte) (origSize >>> 16);
        padded[off++] = (byte) (origSize >>> 8);
        padded[off++] = (byte) origSize;
        
        return padded;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
