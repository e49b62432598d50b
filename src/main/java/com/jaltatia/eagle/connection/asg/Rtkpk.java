/*
 * Computes a seven-character login response from a challenge and a key. The key is copied into
 * eight bytes, and its last byte is cleared. The challenge and the key are then bit-permuted
 * through fixed tables, encrypted with the Rtkenc passed to the constructor, permuted again and
 * mapped to ASCII digits. The String form converts with the platform default charset both ways.
 */
package com.jaltatia.eagle.connection.asg;

/**
 * This class is use to process the Secure Key Protocol algorithm to generate
 * a response to be used during the login process.
 */
public class Rtkpk
{
	private Rtkenc rtkenc;

	public Rtkenc getRtkenc() 
	{ 
		return rtkenc; 
	}

	public	Rtkpk(Rtkenc encoder) 
	{ 
		rtkenc = encoder; 
	}
	
    public	String reply(String challenge, String rescalc, String des_key)
    {
    	byte s[] = reply(challenge.getBytes(), des_key.getBytes());
    	return new String(s);
	}
	
	
    /**
     * The challenge must hold at least 7 bytes, because the BA table reads bits up to number 56.
     */
    public byte[] reply(byte challenge[], byte desKey[])
    {
        byte key[] = new byte[8];
        byte desin[] = new byte[8];
        byte gout[] = new byte[8];
        byte desout[] = new byte[8];
        byte d1out[] = new byte[8];
        byte rescalc[] = new byte[8];
        byte response[] = new byte[7];

        byte BA[][] = {
            {8, 56, 24, 16, 40, 32, 56, 48},
            {7, 55, 23, 15, 39, 31, 55, 47},
            {6, 54, 22, 14, 38, 30, 54, 46},
            {5, 53, 21, 13, 37, 29, 53, 45},
            {56, 48, 16, 8, 32, 24, 48, 40},
            {55, 47, 15, 7, 31, 23, 47, 39},
            {54, 46, 14, 6, 30, 22, 46, 38},
            {53, 45, 13, 5, 29, 21, 45, 37}};

        byte G[][] = {
            {8, 16, 24, 56, 52, 44, 36, 64},
            {7, 15, 23, 55, 51, 43, 35, 64},
            {6, 14, 22, 54, 50, 42, 34, 64},
            {5, 13, 21, 53, 49, 41, 33, 64},
            {4, 12, 20, 28, 48, 40, 32, 64},
            {3, 11, 19, 27, 47, 39, 31, 64},
            {2, 10, 18, 26, 46, 38, 30, 64},
            {1, 9, 17, 25, 45, 37, 29, 64}};
        byte D1[][] = {
            {57, 49, 41, 33, 25, 17, 9, 1},
            {59, 51, 43, 35, 27, 19, 11, 3},
            {61, 53, 45, 37, 29, 21, 13, 5},
            {63, 55, 47, 39, 31, 23, 15, 7},
            {58, 50, 42, 34, 26, 18, 10, 2},
            {60, 52, 44, 36, 28, 20, 12, 4},
            {62, 54, 46, 38, 30, 22, 14, 6},
            {64, 56, 48, 40, 32, 24, 16, 8}};

        // A key shorter than 8 bytes leaves the remaining key bytes zero; a longer one is cut to
        // its first 8.
        if (desKey.length <= 8)
        	MemUtility.memcpy(key, desKey, desKey.length);
        else
        	MemUtility.memcpy(key, desKey, 8);

        permute(challenge, BA, desin);

        // The eighth key byte is always zeroed, so only the first seven key bytes affect the
        // result.
        key[7] = 0;

        permute(key, G, gout);

        /* input is desin, key is gout and output is desout */
        rtkenc.desEncrypt(desin, 0, desout, 0, gout);
        
        permute(desout, D1, d1out);

        // Folds the last permuted byte into the first before the digit mapping.
        d1out[0] = (byte)(d1out[0] ^ d1out[7]);

        sytabLook(d1out, rescalc);
        
        // Only the first 7 of the 8 mapped digits are returned.
        MemUtility.memcpy(response, rescalc, 7);
        return response;
	} // Reply

    /**
     * Each table entry is a 1-based bit number into source, counted from the most significant bit
     * of source[0]. Each dest byte is built from the eight bits its table row names, filling it
     * from the high bit down.
     */
    private void permute (byte[] source, byte[][] table, byte dest[])
    {
    	MemUtility.memset( dest, (byte)0, 8 );

        byte bitval, srcbyte;
        int bitnum, srcbitnum;

        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                dest[i] <<= 1;
                bitnum = table[i][j] - 1;
                int index = bitnum / 8;
                srcbyte = source[index];
                srcbitnum = bitnum % 8;
                // Rotating left srcbitnum+1 times moves the wanted bit to bit 0; for bitnum 0, one
                // rotation brings the top bit down.
                for (int k = 0; k <= srcbitnum; k++)
                {
                    if ((srcbyte & 0x80) != 0)
                        srcbyte = (byte)((srcbyte << 1) | 1);
                    else
                        srcbyte <<= 1;
                }
                bitval = (byte)(srcbyte & 1);
                dest[i] |= bitval;
            }
        }
    }

    /**
     * Every output byte lands in '0' to '9'. For example, 0x0B has low nibble 11, rotates to 0x16,
     * and gives 6-4=2, that is '2'.
     */
    private void sytabLook(byte d1out[], byte rescalc[])
    {
        for (int i = 0; i < 8; i++)
            if ((d1out[i] & 0xf) < 10)
            {
                rescalc[i] = (byte)((d1out[i] & 0xf) + 48);
            }
            else if ((d1out[i] & 0xf) == 15)
            {
                // A high nibble of 10 or more keeps only its lower three bits, giving 2 to 7.
                if ((d1out[i] & 0xf0) < 160)
                    rescalc[i] = (byte)(((d1out[i] & 0xf0) >> 4) + 48);
                else
                    rescalc[i] = (byte)(((d1out[i] & 0x70) >> 4) + 48);
            }
            else
            {
                byte srcbyte = d1out[i];
                if ((srcbyte & 0x80) != 0)
                    srcbyte = (byte)((srcbyte << 1) | 1);
                else
                    srcbyte <<= 1;
                rescalc[i] = (byte)((srcbyte & 0xf) - 4 + 48);
            }
    }
}
