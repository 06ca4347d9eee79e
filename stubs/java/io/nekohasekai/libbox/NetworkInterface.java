// Stand-in for the core's description of one platform network interface.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public int index;
    public String name;
    public int mtu;
    public StringIterator addresses;
    public StringIterator dnsServer;
    public int type;

    public void setIndex(int v) { index = v; }
    public void setName(String v) { name = v; }
    public void setMTU(int v) { mtu = v; }
    public void setAddresses(StringIterator v) { addresses = v; }
    public void setDNSServer(StringIterator v) { dnsServer = v; }
    public void setType(int v) { type = v; }
}
