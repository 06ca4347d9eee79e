// Stand-in for a notification the core asks the platform to show.
package io.nekohasekai.libbox;

public final class Notification {
    public String title = "";

    public String getTitle() { return title; }
}
