// Stand-in for the core's route prefix value: an address and its prefix length.
package io.nekohasekai.libbox;

public record RoutePrefix(String address, int prefix) {
}
