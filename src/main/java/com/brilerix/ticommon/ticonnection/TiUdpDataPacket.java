/*
 * Bundles one outgoing UDP buffer with its owning connection, a log string and the callbacks to
 * run after a successful or failed send; packets are built only through create, and clear drops
 * the buffer so isEmpty reports true.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public class TiUdpDataPacket {
    ByteBuffer Buffer;
    Runnable SendSuccess;    // after this packet send success
    Runnable SendFailed;    // after this packet send failed
    String Log;
    TiConnection udpConn;

    public static TiUdpDataPacket create(TiConnection conn, ByteBuffer bf, Runnable sendSuccess, Runnable sendFailed, String log){
        return new TiUdpDataPacket(conn,bf,sendSuccess,sendFailed,log);
    }

    private TiUdpDataPacket(TiConnection conn,ByteBuffer bf, Runnable sendSuccess,Runnable sendFailed, String log){
        udpConn=conn;
        Buffer = bf;
        SendSuccess = sendSuccess;
        SendFailed = sendFailed;
        Log = log;
    }

    /**
     * Needs a buffer: after clear the null buffer makes this call throw.
     */
    public boolean isFinished(){
        return !Buffer.hasRemaining();
    }

    public boolean isEmpty(){
        if(Buffer==null)
            return true;
        else
            return  false;
    }

    public void clear(){
        Buffer = null;
    }
}
