package ben.mutable;

/**
 * A boolean that a running loop and its listeners share.
 */
public class MutableBoolean {
    private volatile boolean value;

    public MutableBoolean(boolean value) {
        this.value = value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean isTrue() {
        return value;
    }
}
