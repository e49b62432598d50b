package com.jaltatia.eagle.connection.asg;

/**
 * This class is use for handling ASG Response Calculation error conditions.
*/
public class ASGInvalidSecretKeyException extends Exception
{
    ASGInvalidSecretKeyException() {}
    ASGInvalidSecretKeyException(String msg)
    {
        super(msg);
    }
}
