package app.linkedmap;

/**
 * Told of each entry just before it is unlinked, while its links are still intact.
 */
public interface NodeRemovalListener {

    void onNodeRemoved(LinkedEntry node);
}
