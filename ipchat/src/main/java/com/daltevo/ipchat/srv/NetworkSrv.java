/*
 * Checks whether an IP string belongs to this machine by scanning every address of every network
 * interface. It compares text after removing any IPv6 zone suffix through getIp.
 */
package com.daltevo.ipchat.srv;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkSrv {

    public boolean isIpOfLocalMachine(String targetIp) throws SocketException {
        Logger log = LoggerFactory.getLogger(NetworkSrv.class);        
        log.info("isIpOfLocalMachine begin...");
        
        Enumeration<NetworkInterface> ints = NetworkInterface.getNetworkInterfaces();
        
        // Returns on the first match, so the end log line is written only when nothing matches;
        // the comparison is exact text, so targetIp must use the format getHostAddress produces.
        while (ints.hasMoreElements()) {
            NetworkInterface it = ints.nextElement();
            Enumeration<InetAddress> adds = it.getInetAddresses();
            while (adds.hasMoreElements()) {
                InetAddress ia = adds.nextElement();
                String ip = getIp(ia);
                if (StringUtils.equals(targetIp, ip)) {
                    return true;
                }
            }
        }
        
        log.info("isIpOfLocalMachine end");
        return false;
    }
    
    public String getIp(InetAddress ia) {
        String ip = ia.getHostAddress();
        
        
        //[RFC 4007] an appended "%" sign followed by an identifier that 
        // indicates which network interface card (NIC) in the local machine 
        // is used to initiate the outgoing connection. 
        // "%eth1" 表示本地NIC是eth1
        // "%17" 表示本地NIC的ifIndex是17
        // %后面的字符串，可能是NIC名字，可能是数字(ifIndex)，也可能是基于%的编号
        int pos = ip.lastIndexOf("%");
        // For example fe80::1%eth1 becomes fe80::1; IPv4 addresses carry no %, and pos > 0 leaves
        // a string that starts with % unchanged.
        if (pos > 0) {
            ip = ip.substring(0, pos);
        }
        
        return ip;            
    }
}
