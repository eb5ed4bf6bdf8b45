package com.ibm.hod5sslight;

import java.io.IOException;
import java.net.InetAddress;

/** A failed SSL connection: kind 1 alert sent, 2 alert received, 3 handshake incomplete, 4 ended abnormally. */
public class SSLException extends IOException
{
  public final int type;
  public final int reason;
  /**
   * Not set by the constructor; stays null unless assigned after construction.
   */
  public InetAddress peer;
  public Object correlator;

  public SSLException(int type, int reason, Exception cause)
  {
    super("type=" + type + ", reason=" + reason, cause);
    this.type= type;
    this.reason= reason;
  }
}
