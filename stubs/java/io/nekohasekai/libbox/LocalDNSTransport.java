// Stand-in for the core's platform DNS transport; the app never supplies one.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
