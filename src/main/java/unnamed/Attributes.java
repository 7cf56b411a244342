/*
 * Plain data record of prices, ids, a cook time and a category, with no behavior.
 */
package unnamed;

public final class Attributes {
    public int price;
    public int cost;

    public short id;
    public short imageId;
    public short iconId, goldReward;

    public short cookTime;

    public byte category;

}
