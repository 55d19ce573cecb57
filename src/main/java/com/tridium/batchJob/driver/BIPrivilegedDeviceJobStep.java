package com.tridium.batchJob.driver;

/**
 * Marks a device job step that runs without the default-credential check.
 */
public interface BIPrivilegedDeviceJobStep
{
}
