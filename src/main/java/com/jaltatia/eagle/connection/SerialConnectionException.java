package com.jaltatia.eagle.connection;

/**
 * Exception class for serial connection array classes.
 */
public class SerialConnectionException extends ConnectionException {

  public SerialConnectionException(String msg) {
    super(msg);
  }
  public SerialConnectionException() {  
    super();
  }
}
