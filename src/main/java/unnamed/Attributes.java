package unnamed;

public final class Attributes {
    public int flags;
    public int count;

    public short minX;
    public short minY;
    public short cx, cy;

    public short span;

    public byte category;

}
