/*
 * Sets or clears a bandwidth limit by running an external tc configuration script with one
 * argument, either a rate in kbit/s or "reset", and logs the outcome.
 */
package com.albenex.pss.discovery.network;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.util.ProcessCommand;
import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;

/**
 *
 * A Class to manage bandwidth limiting using a tc configuration script.
 *
 */
class TrafficControl {
  private static Log LOG = Log.makeLog();

  private static final String tc_configure = "/usr/bin/tc-configure.sh";
  private static final String tc_reset_command = "reset";

  /**
   * Static synchronisation runs the script one call at a time. The result is its exit code, or -1
   * if it could not be run or was interrupted.
   */
  private static synchronized int configure(String arg) {
      try {
          return PlatformUtil.execForeground(ProcessCommand.withArgs(tc_configure, arg));
      } catch (IOException | InterruptedException e) {
          LOG.error(e, "Failed to run configure-tc.sh %s", arg);
          return -1;
      }
  }

   static void limit(long kbits) {
      // For example, limit(512) runs the script with "512", and only an exit code of 0 is logged
      // as success.
      if( configure(Long.toString(kbits)) == 0) {
          LOG.info("rate limited to "+kbits+"kbits/s");
      } else {
          LOG.error("failed to set bandwidth limit");
      }
  }

   static void reset() {
      if( configure(tc_reset_command) == 0) {
          LOG.info("reset bandwidth limit");
      } else {
          LOG.error("failed to reset bandwidth limit");
      }
  }
}
