package game;

// Body = paddle/ball body in fixed-point world coordinates.
//
// * posX,posY : world position (relative to court center X and origin Y)
// * radius : perspective radius at that depth (fixed-point)
// * velX / velY : current velocity (fixed-point per frame)
// * speedRef : base/reference speed
// * flagged : animation / collision-reaction marker
// * hitAnim : swing strength (192 while swinging, else 0; paddle only)
// * recoilX / recoilY : swing offset applied while a swing runs
public final class Body
{
    public int posX = 0;

    public int posY = 0;

    public int radius;

    public int velX, velY;

    public int speedRef;

    public boolean flagged;

    public int hitAnim;

    public int recoilX, recoilY;

    /**
     * radius is in world units.
     */
    public Body(int radius, int speedRef)
    {
        this.radius = radius;
        velX = velY = 0; // zero
        this.speedRef = speedRef;
        hitAnim = 0; // not swinging
        recoilX = recoilY = 0; // no swing offset
        flagged = false;
    }

    // Screen X/Y of this body.
    public final int screenX()
    {
        return GameWorld.projectX(posX, posY);
    }

    public final int screenY()
    {
        return GameWorld.projectY(posX, posY);
    }
}
