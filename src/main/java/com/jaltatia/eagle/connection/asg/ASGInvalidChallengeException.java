package com.jaltatia.eagle.connection.asg;

/**
 * This class is use for handling ASG Response Calculation error conditions.
 */
public class ASGInvalidChallengeException extends Exception
{
    ASGInvalidChallengeException() {}
    ASGInvalidChallengeException(String msg)
    {
        super(msg);
    }
}
