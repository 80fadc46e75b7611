/*
 * Implements the RC4 stream cipher. The constructor runs the key schedule to build a 256-entry
 * permutation, and encrypt and decrypt both call crypt, which XORs each input byte with a
 * keystream byte drawn from that permutation. XOR is its own inverse, so the same operation both
 * encrypts and decrypts. The permutation is shared, mutable instance state, so each call changes
 * what the next call produces.
 */
package com.telnonex.firmware;

/** Performs the RC4 algorithm over a byte stream.  One instance of
 * RC4 class is needs to be used per one key.  The key stream state is
 * kept between calls, so repeated calls to encrypt() continue from the
 * current state.
 *
 */
public class RC4 {

    /**
     * Permutation of 0..255 stored as Java signed bytes; entries above 127 read back negative, but
     * every index built from them is masked with 0xFF first.
     */
    private byte[] state;  //encryption state

    /**
     * Constructs a new RC4 using the specified key.
     * @param key Key must be between 1 and 256 bytes in length.
     */
    public RC4(byte[] key) {
    	
    	// An empty key would make the modulo by keylen below divide by zero; key bytes past the
    	// 256th would never be read, because the schedule loop runs exactly 256 times.
    	if (key.length < 1 || key.length > 256) {
            throw new AssertionError("key must be between 1 and 256 bytes");
    	}

        int keylen = key.length;
        state = new byte[256];
        int i;

        for (i=0; i < 256; i++) {
            state[i]=(byte)i;
        }
     
        int temp;
        int indexState = 0;
        int indexKey = 0;

        for (i = 0; i < 256; i++) {
            // Signed bytes give the right index because & 0xFF reduces the sum mod 256: a state
            // byte of 200 reads as -56, and -56 and 200 share the same low eight bits.
            indexState = (indexState + state[i] + key[indexKey]) & 0xFF;
            temp = state[i];
            
            state[i] = state[indexState];
            state[indexState] = (byte) temp;
            // Cycles through the key; with a 5-byte key the index runs 0..4 and wraps, so each key
            // byte is used about 51 times.
            indexKey = (indexKey+1) % keylen;
        }
    }

    /**
     * Encrypts a message using the specified key.
     *
     * @param clearText message to be encrypted.
     * @return  the encrypted version of the message
     */
    public byte[] encrypt(byte[] clearText) {
        return crypt(clearText);
    }

    /**
     * Decrypts a message using the specified key.
     *
     * @param cipherText message to be decrypted.
     * @return the decrypted version of the message
     */
    public byte[] decrypt(byte[] cipherText) {
        return crypt(cipherText);
    }

    
    private byte[] crypt(byte[] input) {

        int len = input.length;
        byte[] ret = new byte[len];

        int temp;
        // Both indexes restart at zero on every call; only the permutation in state carries over
        // from one call to the next.
        int indexA = 0;
        int indexB = 0;
        int nextStateIndex;

        for (int i = 0; i < len; i++) {
            indexA = ((indexA+1) & 0xFF);
            indexB = (state[indexA]+indexB)&0xFF;
            
            temp = state[indexA];
            state[indexA] = state[indexB];
            state[indexB] = (byte) temp;
            nextStateIndex = (state[indexA]+state[indexB]) & 0xFF;

            // The keystream byte is the entry at the sum of the two just-swapped entries, taken
            // mod 256.
            ret[i] = (byte) (input[i] ^ state[nextStateIndex]);
            
        }
        return ret;
    }
}
