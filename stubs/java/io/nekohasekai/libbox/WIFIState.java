// Stand-in for the core's Wi-Fi state value.
package io.nekohasekai.libbox;

public record WIFIState(String ssid, String bssid) {
}
