/*
 * Protocol names for SSLContext.getInstance; the socket connector defaults to TLS.
 */
package com.brilerix.ticommon.ticonnection.ssl;

public class TiTLSProtocol {

    public static final String TLS = "TLSv1.2";

    public static final String SSL = "SSLv3";
}
