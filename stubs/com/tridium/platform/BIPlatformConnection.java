package com.tridium.platform;

import com.tridium.platform.daemon.BDaemonSession;

/**
 * Stand-in for the host framework's connection to a device's platform.
 */
public interface BIPlatformConnection
{
  BDaemonSession getDaemonSession() throws Exception;
}
