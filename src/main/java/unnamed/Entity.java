/*
 * Base for objects placed on a grid of 16-pixel tiles, holding a pixel position and a facing
 * direction, with drawing left to subclasses through render. Directions 0 to 3 mean +x, -x, +y and
 * -y as move and nextTile read them, and 4 serves as the value for none.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Entity
{
    public short index = -1;
    public byte type = -1;
    public int pixelX = 0;
    public int pixelY = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Starts at 4, which setDirection cannot set again and which makes nextTile return the current
     * tile.
     */
    protected int direction = 4;
    public boolean visible = true;
    public int lastDirection = 4;
    private static byte STEP_FORWARD = 1;
    private static byte STEP_BACKWARD = 2;
    /**
     * Order -y, +x, +y, -x; turnDirection steps forward or backward through it.
     */
    private static byte[] turnCycle = new byte[]{3, 0, 2, 1};

    public Entity(byte type)
    {
        this.type = type;
    }

    /**
     * Values outside 0..3 are ignored and the current direction is kept.
     */
    public final void setDirection(int newDirection)
    {
        if (newDirection >= 0 && newDirection <= 3)
        {
            direction = newDirection;
        }
    }

    public final int getDirection()
    {
        return direction;
    }

    public final void move(int dir, int distance)
    {
        switch (dir)
        {
            case 0:
                this.pixelX += distance;
                return;

            case 1:
                this.pixelX -= distance;
                return;

            case 2:
                this.pixelY += distance;
                return;

            case 3:
                this.pixelY -= distance;
                return;

            default:
        }
    }

    /**
     * Example: pixel (40, 20) facing 1 gives tile (2, 1), then (1, 1).
     */
    public final int[] nextTile()
    {
        int tileX = this.pixelX / 16;
        int tileY = this.pixelY / 16;
        switch (this.direction)
        {
            case 0:
                ++tileX;
                break;

            case 1:
                --tileX;
                break;

            case 2:
                ++tileY;
                break;

            case 3:
                --tileY;
        }

        return new int[] {tileX, tileY};
    }

    public final int getTileX()
    {
        return this.pixelX / 16;
    }

    public final int getTileY()
    {
        return this.pixelY / 16;
    }

    public abstract void render(Graphics graphics, int xOffset, int yOffset);

    /**
     * Pairs 0 with 1 and 2 with 3; anything else gives 4.
     */
    public static byte reverseDirection(int dir)
    {
        switch (dir)
        {
            case 0:
                return 1;

            case 1:
                return 0;

            case 2:
                return 3;

            case 3:
                return 2;

            default:
                return 4;
        }
    }

    /**
     * Unknown directions, or a step other than 1 or 2, give 4. Adding the length before the modulo
     * keeps the index non-negative: backward from 3, at position 0, gives position 3 and so 1.
     */
    public static int turnDirection(int dir, int step)
    {
        int position = 0;

        for (position = 0; position < turnCycle.length && dir != turnCycle[position]; ++position)
        {
            ;
        }

        if (position >= turnCycle.length)
        {
            return 4;
        }
        else if (step == STEP_FORWARD)
        {
            return turnCycle[(position + 1) % turnCycle.length];
        }
        else if (step == STEP_BACKWARD)
        {
            return turnCycle[((position - 1) + turnCycle.length) % turnCycle.length];
        }
        else
        {
            return 4;
        }
    }

    /**
     * Manhattan distance in pixels; a null entity gives 0.
     */
    public static int distanceBetween(Entity first, Entity second)
    {
        if (first != null && second != null)
        {
            return AppUtil.manhattanDistance(first.pixelX, first.pixelY, second.pixelX, second.pixelY);
        }
        else
        {
            return 0;
        }
    }
}
