package com.tiktok.appevents.edp.proxy.Ap.gcgndgzfnckzdfgdxtnfndi;

/**
 * Holds eight public static final int constants and nothing else. Nothing in this class gives
 * their meaning, and it has no methods or instances.
 */
public final class vwpwjprulsrbrlmqumypavyrbwyas {

    public static final int APPZRDDTEL = -279544392;
    public static final int DHBTWRBXZB = 1748656138;
    public static final int JBEECWXCGI = -474066962;
    public static final int KPIOFWHTWL = 981553984;
    public static final int QLUPZOHFGR = -1002312326;
    public static final int XVLLGFJCSC = -1946650933;
    public static final int ZBDNQVPHDB = 1085176749;
    public static final int ZGBTEVSJAJ = 1552833865;
}
