package com.jaltatia.eagle.connection.asg;

/**
 * The C memory helpers the ASG code is written with.
 */
public class MemUtility
{
    public static void memcpy(byte[] dest, byte[] src, int len)
    {
        System.arraycopy(src, 0, dest, 0, len);
    }

    public static void memset(byte[] dest, byte value, int len)
    {
        for (int i = 0; i < len; i++)
            dest[i] = value;
    }
}
