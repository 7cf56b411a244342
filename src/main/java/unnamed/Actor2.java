package unnamed;

/**
 * 游戏角色
 *
 */
public final class Actor2 {

    public short type;//类型
    public byte groupSize;
    public byte maxCategory;
    public byte queueSlot;
    public byte layer;//层级
    public short patienceLoss;
    public byte tableId;
    public short dishId;
    public byte phase;
    public long eatingTime = 0;
    public long orderingTime = 0;
    public long endTime = 0;//结束时间
    public long lastSpawnTime = 0;
    public long orderingStart = 0;
    public long spawnInterval;
    /**
     * Indexes 0 and 1 are used as the x and y of the main sprite.
     */
    public int[] position;//坐标
    public short spawnChance;
    public short patience = 100;
    public short[] imageIds;//贴图id列表
    public short[] seatImageIds;
    public Sprite mainFigure;//主图层精灵
    public Sprite[] patienceFigures = new Sprite[2];
    public Sprite labelFigure;//标签图层精灵
    public Table table;
    public Sprite dishFigure;


    public final Sprite createMainFigure() {
        Sprite image = null;
        // Assumes imageIds and position are set and not empty.
        Animation animation = Resource.findAnimation(imageIds[0]);
        image = new Sprite(animation, this.position[0], this.position[1], -1);
        mainFigure = image;
        return image;
    }

    public final Sprite createLabelFigure() {
        Sprite image = null;
        // Assumes table and its sprite are set. The label is placed half the first frame's height
        // above the table sprite.
        Animation animation = Resource.findAnimation((short) 100);
        image = new Sprite(animation, this.table.sprite.x, this.table.sprite.y
                - this.table.sprite.animation.offsetY(0) / 2, -1);
        labelFigure = image;
        return image;
    }

    /**
     * Shallow copy: imageIds and seatImageIds arrays are shared, not duplicated. Fields not listed,
     * such as groupSize, phase, position and the sprites, keep their defaults.
     */
    public final Actor2 copy() {
        Actor2 copy = new Actor2();
        copy.type = type;
        copy.imageIds = imageIds;
        copy.seatImageIds = this.seatImageIds;
        copy.maxCategory = maxCategory;
        copy.layer = layer;
        copy.patienceLoss = patienceLoss;
        copy.eatingTime = eatingTime;
        copy.orderingTime = orderingTime;
        return copy;
    }
}
