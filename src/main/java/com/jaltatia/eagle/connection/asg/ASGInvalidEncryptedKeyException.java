package com.jaltatia.eagle.connection.asg;

/**
 * This class is use for handling ASG Response Calculation error conditions.
 */
public class ASGInvalidEncryptedKeyException extends Exception
{
    ASGInvalidEncryptedKeyException() {}
    ASGInvalidEncryptedKeyException(String msg)
    {
        super(msg);
    }
}
