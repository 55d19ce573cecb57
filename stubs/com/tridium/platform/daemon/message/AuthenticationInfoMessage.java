package com.tridium.platform.daemon.message;

/**
 * Stand-in for the platform daemon's query of the device's user authentication.
 */
public class AuthenticationInfoMessage
{
}
