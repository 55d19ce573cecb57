package com.tridium.platform.daemon;

import com.tridium.platform.daemon.message.AuthenticationInfoMessage;
import com.tridium.platform.daemon.message.SystemPasswordMessage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a session with the platform daemon on a device: it answers from what the device
 * reports, whether its user is a default one and whether its system password is the default.
 */
public class BDaemonSession
{
  private final boolean defaultUser;
  private final boolean defaultSystemPassword;

  public BDaemonSession(boolean defaultUser, boolean defaultSystemPassword)
  {
    this.defaultUser = defaultUser;
    this.defaultSystemPassword = defaultSystemPassword;
  }

  /** The daemon's XML reply to the message. */
  public InputStream getInputStream(Object message, String contentType)
  {
    String xml;
    if (message instanceof AuthenticationInfoMessage)
      xml = "<authInfo><auth><user default=\"" + defaultUser + "\"/></auth></authInfo>";
    else if (message instanceof SystemPasswordMessage)
      xml = "<systemPassword default=\"" + defaultSystemPassword + "\"/>";
    else
      throw new IllegalArgumentException("unknown message " + message);
    return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
  }
}
