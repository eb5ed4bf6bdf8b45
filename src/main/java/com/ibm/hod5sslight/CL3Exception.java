/*
 * Each constructor stores its reason code in the public, mutable field; the no-argument one leaves
 * it at 0, and any message and cause go to RuntimeException.
 */
package com.ibm.hod5sslight;

/** Unchecked base of SSLRuntimeException; carries the reason code. */
public class CL3Exception extends RuntimeException
{
  public int reason;

  public CL3Exception()
  {
  }

  public CL3Exception(int reason)
  {
    this.reason= reason;
  }

  public CL3Exception(int reason, Throwable cause)
  {
    super(cause);
    this.reason= reason;
  }

  public CL3Exception(int reason, String msg, Throwable cause)
  {
    super(msg, cause);
    this.reason= reason;
  }
}
