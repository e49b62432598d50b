package com.jaltatia.eagle.connection.asg;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES (ECB, no padding) of one 8-byte block with an 8-byte key. The input and output may
 * be the same array.
 */
public class Rtkenc
{
    public void desEncrypt(byte[] in, int inOff, byte[] out, int outOff, byte[] key)
    {
        des(Cipher.ENCRYPT_MODE, in, inOff, out, outOff, key);
    }

    public void desDecrypt(byte[] in, int inOff, byte[] out, int outOff, byte[] key)
    {
        des(Cipher.DECRYPT_MODE, in, inOff, out, outOff, key);
    }

    private void des(int mode, byte[] in, int inOff, byte[] out, int outOff, byte[] key)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
            byte[] block = cipher.doFinal(in, inOff, 8);
            System.arraycopy(block, 0, out, outOff, 8);
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}
