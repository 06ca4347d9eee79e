// Stand-in for the core's platform callback interface, which the app implements.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    void clearDNSCache();
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    NetworkInterfaceIterator getInterfaces();
    void sendNotification(Notification notification);
    boolean includeAllNetworks();
    LocalDNSTransport localDNSTransport();
    boolean useProcFS();
    ConnectionOwner findConnectionOwner(int protocolUid, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort);
    WIFIState readWIFIState();
    StringIterator systemCertificates();
    boolean underNetworkExtension();
}
