package app.linkedmap;

/**
 * A NodeIterator with its direction: 0 walks toward the tail, any other value toward the head.
 */
public final class DirectionalIterator extends NodeIterator {

    public final int direction;

    public DirectionalIterator(LinkedEntry first, LinkedEntry last, int direction) {
        super(first, last);
        this.direction = direction;
    }
}
