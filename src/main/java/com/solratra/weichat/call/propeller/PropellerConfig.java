package com.solratra.weichat.call.propeller;

/** Whether the tiles show their stream's render info. */
public class PropellerConfig {
    /**
     * Static, one switch for every tile in the process.
     */
    public static boolean enabled;
}
