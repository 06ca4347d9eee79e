// Stand-in for the core's per-start override options; the app sets none.
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
