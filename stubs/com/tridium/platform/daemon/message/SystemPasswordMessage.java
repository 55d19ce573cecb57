package com.tridium.platform.daemon.message;

/**
 * Stand-in for the platform daemon's query of the device's system password.
 */
public class SystemPasswordMessage
{
}
