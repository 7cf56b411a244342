package unnamed;

/**
 * 游戏角色
 *
 */
public final class Actor2 {

    public short type;//类型
    public byte state;//状态
    public byte flags;
    public byte group;//分组
    public byte layer;//层级
    public short hp;//血量
    public byte team;
    public short score;
    public byte rank;
    public long lastTick = 0;
    public long startTime = 0;//起始时间
    public long endTime = 0;//结束时间
    public long timer = 0;//计时器
    public long cooldown = 0;//冷却时间
    public long deadline;
    /**
     * Indexes 0 and 1 are used as the x and y of the main sprite.
     */
    public int[] bounds;//坐标
    public short damage;//伤害
    public short speed = 100;
    public short[] imageIds;//贴图id列表
    public short[] pathIds;
    public Sprite mainFigure;//主图层精灵
    public Sprite[] figures = new Sprite[2];//图层列表
    public Sprite labelFigure;//标签图层精灵
    public Table view;
    public Sprite extraFigure;//额外图层精灵


    public final Sprite createMainFigure() {
        Sprite image = null;
        // Assumes imageIds and bounds are set and not empty.
        Animation animation = Resource.findAnimation(imageIds[0]);
        image = new Sprite(animation, this.bounds[0], this.bounds[1], -1);
        mainFigure = image;
        return image;
    }

    public final Sprite createLabelFigure() {
        Sprite image = null;
        // Assumes view and its sprite are set. The label is placed half the first frame's height
        // above the view sprite.
        Animation animation = Resource.findAnimation((short) 100);
        image = new Sprite(animation, this.view.sprite.x, this.view.sprite.y
                - this.view.sprite.animation.frameHeight(0) / 2, -1);
        labelFigure = image;
        return image;
    }

    /**
     * Shallow copy: imageIds and pathIds arrays are shared, not duplicated. Fields not listed,
     * such as state, bounds and the sprites, keep their defaults.
     */
    public final Actor2 copy() {
        Actor2 copy = new Actor2();
        copy.type = type;
        copy.imageIds = imageIds;
        copy.pathIds = this.pathIds;
        copy.flags = flags;
        copy.layer = layer;
        copy.hp = hp;
        copy.lastTick = lastTick;
        copy.startTime = startTime;
        return copy;
    }
}
