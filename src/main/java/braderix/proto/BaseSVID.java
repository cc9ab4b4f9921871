/*
 * Numeric service ids for the protocol layer, grouped in one package-private class of int
 * constants. The base-application range is bounded by 0 and 255. The individual ids are small
 * distinct values; 14, 16 and 17 are not defined.
 */
package braderix.proto;

class BaseSVID{
    public static final int BASEAPP_SVID = 0;
    /**
     * Upper bound of the base-application service range; every id declared below lies between the
     * two BASEAPP values.
     */
    public static final int BASEAPP_MAX_SVID = 255;
    public static final int LBS_SVID = 1;
    public static final int SESSION_SVID = 2;
    public static final int UINFO_SVID = 3;
    public static final int LINKD_SVID = 4;
    public static final int CLIENT_SVID = 5;
    public static final int SLIST_SVID = 6;
    public static final int SDB_SVID = 7;
    public static final int SMANAGER_SVID = 8;
    public static final int ONLINE_SVID = 9;
    public static final int UDB_SVID = 10;
    public static final int JIFEN_SVID = 11;
    public static final int SNAP_SVID = 12;
    public static final int CATALOG_SVID = 13;
    public static final int HEART_SVID = 15;
    public static final int DAEMON_SVID = 18;
    public static final int ECHO_SVID = 19;
    public static final int DATACENTER_SVID = 20;
    public static final int IM_SVID = 21;
    public static final int WB_SVID = 22;
    public static final int PLUGIN_SVID = 23;
    public static final int SESS_LOGS_DC_SVID = 24;
    public static final int SESS_INIT_DC_SVID = 25;
    public static final int SESS_JOIN_DC_SVID = 26;
    public static final int LINK_JOIN_DC_SVID = 27;
}
