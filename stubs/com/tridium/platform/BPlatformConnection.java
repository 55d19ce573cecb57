package com.tridium.platform;

import com.tridium.platform.daemon.BDaemonSession;
import javax.baja.sys.BComplex;

/**
 * Stand-in for a device's platform connection, which the host puts in the device's
 * provisioningNiagara_PlatformConnection slot. Its session may be null: none could be opened.
 */
public class BPlatformConnection extends BComplex implements BIPlatformConnection
{
  private final BDaemonSession session;

  public BPlatformConnection(BDaemonSession session) { this.session = session; }

  @Override
  public BDaemonSession getDaemonSession() { return session; }
}
