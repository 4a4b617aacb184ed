package game;

import java.util.Random;

/**
 * World units are fixed-point. X runs across the court from -WALL_MAX to WALL_MAX. Y is depth,
 * from 0 at the player's end to BACK_WALL.
 */
public final class GameWorld
{
    // ---- Playfield constants (fixed-point) ----------------------------------
    private static final int WALL_MAX = 40000;

    private static final int BACK_WALL = 160000;

    public static int PLAYER_Z = 10000; // player end of court

    public static int OPP_Z = 150000; // opponent end of court

    // Nominal ball speed.
    public static int NOMINAL_SPEED = 3750;

    // Game phases
    public static final int PHASE_NORMAL = 0x1;

    public static final int PHASE_PLAYER_POINT = 0x2;

    public static final int PHASE_OPPONENT_POINT = 0x3;

    // Paddle speed ladder
    public static int[] PADDLE_SPEED = { 1700, 2330, 2700 };

    // The ball gets a random nudge every this many paddle contacts.
    public final static byte HITS_PER_NUDGE = 4;

    // ---- Per-level tuning tables -------------------------------------------

    // Player paddle speed limits: DAMP_BACK is the base speed, DAMP_MID and
    // DAMP_NET apply when the predicted crossing point is closer.
    public static int DAMP_BACK = 7500;

    public static int DAMP_MID = 7000;

    public static int DAMP_NET = 6500;

    // Level parameter table
    public static int[][] LEVELS = { { 0, 5, 0, 0, 0, 10 }, // level 0
            { 0, 10, 0, 0, 1, 40 }, // level 1
            { 1, 20, 0, 1, 1, 50 }, // level 2
            { 2, 30, 0, 1, 2, 60 }, // level 3
            { 2, 40, 0, 1, 2, 80 }, // level 4
            { 2, 70, 0, 1, 2, 90 } // level 5
    };

    // ---- Mutable state ------------------------------------------------------
    public Body playerPaddle, opponentPaddle, ball;

    public int phase = PHASE_NORMAL;

    // Screen projection (set once from game size)
    public static int SCREEN_CX;

    public static int SCREEN_BOTY;

    public static int SCREEN_HY;

    public static int SCREEN_FW;

    public static int SCREEN_NW;

    // State
    public boolean powerHit = false; // a swinging paddle hit the ball this frame

    private boolean ballInContact = false; // ball touched a paddle last frame?

    private boolean powerHitGiven = false; // powered hit already given; cleared at mid-court

    // Swing timers
    public int playerSwingFrames = 0; // player swing frames left

    public int opponentSwingFrames = 0; // opponent swing frames left

    // Paddle contacts since the last random nudge; reset on serve.
    private byte hitCount = 0;

    // Opponent AI
    public int errorFactor = 30; // bonus to the tracking roll while serve contacts remain

    public int serveContacts; // serve contacts left (1 = player served, 2 = opponent served)

    private int strategyRoll = 0; // random roll 0..99 deciding the steer mode

    private int steerMode = 0; // 0 = aim by angle, 1 = predict crossing point

    public static Random rand = new Random();

    private static int acoef;

    private static int bcoef;

    private static int cdivisor;

    public int[] level;

    /**
     * The screen statics must be set before perspectiveScale runs. setLevel must run before the
     * opponent paddle reads level[0].
     */
    public GameWorld(int screenCX, int screenH, int fieldTop, int nearW, int farW, int paddleR, int oppR, int ballR)
    {
        // Store the screen centre and dimensions
        SCREEN_CX = screenCX;
        SCREEN_BOTY = screenH;
        SCREEN_HY = screenH - fieldTop;
        SCREEN_FW = farW >> 1;
        SCREEN_NW = nearW >> 1;

        // Start with the last level table entry
        setLevel(5);

        // Paddles
        playerPaddle = new Body(perspectiveScale(paddleR, PLAYER_Z) >> 1, DAMP_BACK);
        opponentPaddle = new Body(perspectiveScale(oppR, OPP_Z) >> 1, PADDLE_SPEED[level[0]]);

        ball = new Body(perspectiveScale(ballR, PLAYER_Z) >> 1, NOMINAL_SPEED);

        // Precompute quadratic curve coefficients
        initCurve();

        // Start the first point
        resetRound();
    }

    // Reset for a fresh point
    public final void resetRound()
    {
        serve(0);
    }

    public final void serve(int chosen)
    {
        powerHit = false;
        ballInContact = false;
        playerPaddle.flagged = false;
        opponentPaddle.flagged = false;
        ball.flagged = false;
        hitCount = 0;
        powerHitGiven = false;
        int hitBy = chosen;
        if (chosen == 0) hitBy = rand.nextInt() >= 0 ? 1 : 2;

        // Paddles
        playerPaddle.posX = 0;
        playerPaddle.posY = PLAYER_Z;
        playerPaddle.velX = playerPaddle.velY = 0;
        playerPaddle.hitAnim = 0;
        playerPaddle.recoilX = playerPaddle.recoilY = 0;
        opponentPaddle.posX = 0;
        opponentPaddle.posY = OPP_Z;
        opponentPaddle.velX = opponentPaddle.velY = 0;
        opponentPaddle.hitAnim = 0;
        opponentPaddle.recoilX = opponentPaddle.recoilY = 0;

        // Ball
        ball.posX = 0;
        // The gap is paddle radius + 2 ball radii + 1, which is ball.radius + 1 beyond contact
        // distance, so the served ball does not touch its paddle at rest.
        if (hitBy == 1) ball.posY = playerPaddle.posY + playerPaddle.radius + 2 * ball.radius + 1;
        else ball.posY = opponentPaddle.posY - opponentPaddle.radius - 2 * ball.radius - 1;
        ball.velX = ball.velY = 0;

        // Each paddle contact decrements serveContacts in advanceFrame. A player serve allows one
        // contact, an opponent serve two.
        serveContacts = hitBy == 1 ? 1 : 2;

        // Decide AI mode for this serve.
        strategyRoll = Math.abs(rand.nextInt()) % 100;
        // At level 5 the threshold is 90 + 30 = 120, so every roll from 0 to 99 picks predict
        // mode.
        if (strategyRoll > level[5] + errorFactor) steerMode = 0;
        else steerMode = 1;

        phase = PHASE_NORMAL;
    }

    public final void setLevel(int lvl)
    {
        // Apply level from global LEVELS table
        level = LEVELS[lvl];

        // The constructor calls setLevel before the paddles exist.
        if (opponentPaddle != null)
        {
            opponentPaddle.speedRef = PADDLE_SPEED[level[0]];
        }
    }

    public final void update(int dir)
    {
        // The per-frame flags are cleared even when advanceFrame returns early after a point.
        playerPaddle.flagged = false;
        opponentPaddle.flagged = false;
        ball.flagged = false;
        powerHit = false;

        advanceFrame(dir);
    }

    // ---- One frame of simulation --------------------------------------------
    // dir bitmask: bit0=left, bit1=right, bit2=swing, bit3 and bit4 end the point
    private void advanceFrame(int dir)
    {
        if (phase != PHASE_NORMAL) return;

        // Move ball
        ball.posX += ball.velX;
        ball.posY += ball.velY;

        // Pull the ball speed toward ball.speedRef.
        if (!keepBallSpeed)
        {
            int len = TrigMath.approxLength(ball.velX, ball.velY);
            // Example: speedRef 3750 and length 3000 give 960001 / 3001 - 256 = 63. After /32 the
            // velocity is scaled by 257/256.
            int factor = ((ball.speedRef << 8) + 1) / (len + 1) - 256;
            // Smooth: apply only 1/32 of the correction this frame
            factor = factor / 32;
            ball.velX = (ball.velX * (256 + factor)) >> 8;
            ball.velY = (ball.velY * (256 + factor)) >> 8;
        }

        // Both paddles move before collisions are tested, so contact uses this frame's paddle
        // positions.
        moveBody(playerPaddle, dir, false);

        // Opponent AI moves its paddle automatically.
        moveBody(opponentPaddle, chooseAiMove(opponentPaddle), true);

        // Collisions with the paddle.
        boolean contact = collideWith(playerPaddle) || collideWith(opponentPaddle);

        if (!contact) ballInContact = false;
        else
        {
            ballInContact = true;
            if (powerHit) powerHitGiven = true;
            if (serveContacts > 0) serveContacts--;
        }

        // Mid-court: allow powered hits again
        if (ball.posY > 53333 && ball.posY < 106666) powerHitGiven = false;

        // Side walls
        if (Math.abs(ball.posX) > WALL_MAX - ball.radius)
        {
            // Bounce off the side wall with a little random spin.
            ball.velX += rand.nextInt() % 200;
            // nextInt() % 200 adds -199..199 to each component before the X reflection.
            ball.velY += rand.nextInt() % 200;
            // The ball is clamped one unit inside the wall so the next frame does not bounce it
            // again.
            ball.posX = ball.posX > 0 ? WALL_MAX - ball.radius - 1 : ball.radius - WALL_MAX + 1;
            ball.velX = -ball.velX;
            ball.flagged = true;
        }

        // Back/front walls
        if (ball.posY < 0)
        {
            // Ball went out past the player's end.
            ball.posY = 0;
            phase = PHASE_OPPONENT_POINT;
        }
        if (ball.posY > BACK_WALL)
        {
            // Ball went out past the opponent's end.
            ball.posY = BACK_WALL;
            phase = PHASE_PLAYER_POINT;
        }

        // Input bits 8 and 16 end the point directly
        if ((dir & 8) != 0)
        {
            phase = PHASE_PLAYER_POINT;
        }
        // This is checked after bit 8, so the opponent's point wins when both bits are set.
        if ((dir & 16) != 0)
        {
            phase = PHASE_OPPONENT_POINT;
        }
    }

    // ---- Ball <-> paddle collision ------------------------------------------
    private boolean collideWith(Body body)
    {

        // Reject if the ball is too far from this paddle this frame.
        if (TrigMath.approxLength(ball.posX - body.posX, ball.posY - body.posY) > ball.radius + body.radius && TrigMath.approxLength((ball.posX - body.posX) + ball.velX - body.velX, (ball.posY - body.posY) + ball.velY - body.velY) > ball.radius + body.radius) return false;

        // Decide the outgoing ball angle from the contact point.
        // Replacement speed is the pre-contact speed; if the ball was
        // motionless, fall back to the nominal speed.
        boolean noSpeed = false;
        int speed = TrigMath.approxLength(ball.velX, ball.velY);
        if (speed == 0)
        {
            speed = ball.speedRef;
            noSpeed = true;
        }

        int ang = TrigMath.atan2(ball.posX - body.posX, ball.posY - body.posY);
        // Angles use 1024 per turn. The forward cone is 288 for the player and 240 for the
        // opponent, or 384 and 192 when the ball was still. Clamping to ±256 and taking 3/4 caps
        // the deflection at ±192.
        if (Math.abs(ang = TrigMath.signedAngle(ang)) < 256 + (body == playerPaddle ? 32 : -16) * (noSpeed ? 4 : 1))
        {
            if (ang > 0) ang = Math.min(ang, 256) * 3 / 4;
            else ang = Math.max(ang, -256) * 3 / 4;
        }
        else ang = TrigMath.signedAngle(ang - 512) * 3 / 4 + 512;
        ball.velX = (speed * TrigMath.sin(ang)) >> 8;
        ball.velY = (speed * TrigMath.cos(ang)) >> 8;

        // Separate the ball from the paddle so it can't re-collide next frame.
        ang = TrigMath.atan2(ball.posX - body.posX, ball.posY - body.posY);
        ball.posX = body.posX + (((ball.radius + body.radius) * TrigMath.sin(ang)) >> 8);
        ball.posY = body.posY + (((ball.radius + body.radius) * TrigMath.cos(ang)) >> 8);

        // Bump the hit counter; after MAX hits, add random lateral error
        // to defuse infinite rallies.
        hitCount++;
        // Every fourth contact adds -199..199 to velX.
        if (hitCount >= HITS_PER_NUDGE)
        {
            hitCount = 0;
            ball.velX += rand.nextInt() % 200;
        }

        // Extra pump while the paddle is swinging, unless a powered hit
        // was already given.
        if (!noSpeed && !powerHitGiven)
        {
            // speed is nonzero here because noSpeed is false. Example: speedRef 3750 and speed
            // 3750 give 384, capped at 192, so velocity grows by 192/256. At speed 10000 the
            // result is 24, about 9%. At 3 x speedRef or more it is zero or negative.
            int shotSpeed = Math.min((ball.speedRef * 3 - speed) * body.hitAnim / speed, body.hitAnim);
            ball.velX += (ball.velX * shotSpeed) >> 8;
            ball.velY += (ball.velY * shotSpeed) >> 8;
        }

        // Flag paddle and ball for the hit reaction on first contact.
        if (!noSpeed && !ballInContact) body.flagged = true;
        // ballInContact holds last frame's contact, so the flags fire only on the first frame
        // of a touch.
        if ((noSpeed || body.hitAnim == 0) && !ballInContact) ball.flagged = true;

        if (body.hitAnim > 0 && !powerHitGiven) powerHit = true;
        return true;
    }

    // ---- Paddle movement ----------------------------------------------------
    private boolean pullingBack = false;

    private boolean steppingForward = false;

    private int swingStep = 0;

    /**
     * Order matters: undo the old swing offset, count down timers, step the player forward or
     * back, start a new swing, then apply horizontal movement.
     */
    private void moveBody(Body body, int dir, boolean isAI)
    {
        // --- Undo the previous swing offset ------------------------
        if (body.hitAnim > 0)
        {
            body.posX = body.posX - body.recoilX;
            body.recoilX = 0;

            if (isAI)
            {
                // opponentSwingFrames is 3 on the frame the swing starts, so the forward offset is
                // restored two frames later. hitAnim clears one frame after that.
                if (opponentSwingFrames == 2)
                {
                    body.posY = body.posY + body.recoilY;
                    body.recoilY = 0;
                }
            }
            else
            {
                // The player swing steps forward on five frames, while playerSwingFrames runs 9..5.
                // When it reads 5 the swing switches to five pull-back steps, then resets at 0.
                if (playerSwingFrames == 5 && !pullingBack)
                {
                    pullingBack = true;
                    steppingForward = false;
                    swingStep = 0;
                }
            }
        }

        if (isAI)
        {
            if (opponentSwingFrames > 0) opponentSwingFrames--;
        }
        else
        {
            if (playerSwingFrames > 0) playerSwingFrames--;
        }

        // --- Player swing: step forward, then back -----------------
        if (!isAI && body.hitAnim > 0 && steppingForward && swingStep < 5)
        {
            body.posY = body.posY + body.recoilY / 4;
            pullingBack = false;
            swingStep++;
        }
        // Pull the paddle back, never behind PLAYER_Z.
        if (!isAI && body.hitAnim > 0 && pullingBack && swingStep < 5)
        {
            body.posY = body.posY - body.recoilY / 4;
            if (body.posY < PLAYER_Z) body.posY = PLAYER_Z;
            swingStep++;
        }

        // --- Paddle swing / recovery -------------------------------
        if ((dir & 4) != 0 && body.hitAnim == 0)
        {
            body.hitAnim = 192;
            int theta = 0;
            body.recoilX = (body.radius * TrigMath.sin(theta) * body.hitAnim) >> 16;
            // Only the player gets the extra 18000 depth reach. It is applied in quarters by the
            // kick steps. The AI is pushed toward the player at once.
            body.recoilY = !isAI ? ((body.radius * TrigMath.cos(theta) * body.hitAnim) >> 16) + 18000 : (body.radius * TrigMath.cos(theta) * body.hitAnim) >> 16;
            body.posX += body.recoilX;
            if (isAI)
            {
                opponentSwingFrames = 3;
                body.posY = body.posY - body.recoilY;
            }
            else
            {
                playerSwingFrames = 10;
                steppingForward = true;
                swingStep = 0;
            }
        }
        else if (isAI)
        {
            if (opponentSwingFrames <= 0)
            {
                body.hitAnim = 0;
            }
        }
        else
        {
            if (playerSwingFrames <= 0)
            {
                body.hitAnim = 0;
                body.recoilX = body.recoilY = 0;
                swingStep = 0;
                pullingBack = steppingForward = false;
            }
        }

        // An acceleration of 256 doubles velX each frame, since (v * 512) >> 8, until it reaches
        // the limit.
        int acceleration = 256;
        int velocity = body.speedRef;
        // Player: scale acceleration and speed limit by how far the
        // predicted crossing point of an incoming ball is.
        if (!isAI)
        {
            if (ball.velY < 0)
            {
                int depthGap = ball.posY - body.posY;
                // velY is negative here, so the division is defined. This is the X where the ball
                // reaches the paddle depth in a straight line.
                int intersectX = ball.posX - depthGap * ball.velX / ball.velY;
                int wrapped = (intersectX + 3880000) % 160000;
                // Folding with period 160000 = 4 x WALL_MAX mirrors side-wall bounces. 0 maps to
                // 0, 50000 to 30000, -40000 to -40000. This holds while intersectX > -3880000.
                int intersectWorld = wrapped > 80000 ? 120000 - wrapped : wrapped - 40000;
                int deviation = (intersectWorld - body.posX);

                // This ranges from 85 at zero deviation to 341 at a deviation of WALL_MAX.
                acceleration = 256 * Math.abs(deviation) / WALL_MAX + 85;

                velocity = velocity * (3 * Math.abs(deviation) / (WALL_MAX - body.radius << 1) + 1) / 3;

                // Subtraction binds before the shift, so the thresholds are 2(WALL_MAX - r)/3 and
                // 4(WALL_MAX - r)/3. With r = 0 they are 26666 and 53333.
                if (Math.abs(deviation) < (WALL_MAX - body.radius << 1) / 3) velocity = DAMP_NET;
                else if (Math.abs(deviation) < (WALL_MAX - body.radius << 2) / 3) velocity = DAMP_MID;
            }

            // Latch the speed limit: refresh it only while the ball is not
            // incoming or the paddle stands still.
            if (ball.velY >= 0 || body.velX == 0) latchedSpeed = velocity;
            velocity = latchedSpeed;
        }

        // These are two separate ifs, not else-if. Releasing right zeroes velX and lets left act
        // in the same frame. From standstill with both keys held, right wins.
        if (body.velX >= 0)
        {
            if ((dir & 2) != 0)
            {
                body.velX = Math.min((body.velX * (acceleration + 256)) >> 8, velocity);
                // A quarter of the limit is the minimum, so a paddle at 0 starts moving. Doubling
                // zero would keep it still.
                body.velX = Math.max(body.velX, velocity >> 2);
            }
            else body.velX = 0;
        }
        if (body.velX <= 0)
        {
            if ((dir & 1) != 0)
            {
                body.velX = Math.max((body.velX * (acceleration + 256)) >> 8, -velocity);
                body.velX = Math.min(body.velX, -velocity >> 2);
            }
            else body.velX = 0;
        }

        body.posX += body.velX;

        if (Math.abs(body.posX) > WALL_MAX - body.radius)
        {
            body.posX = body.posX > 0 ? WALL_MAX - body.radius : (body.radius - WALL_MAX);
            body.velX = 0;
        }
    }

    // ---- AI decision tree ---------------------------------------------------
    private int chooseAiMove(Body body)
    {
        // Generate a direction from the opponent's recent velocity.
        // Used as a default fallback when no specific rule applies.
        int dir = 0;
        if (body.velX > 0) dir = 2;
        if (body.velX < 0) dir = 1;

        // --- Branch A: ball is resting on court (before the serve) ---------
        if (ball.velX == 0 && ball.velY == 0)
        {
            // If the ball is far from the opponent, walk toward it.
            if (TrigMath.approxLength(ball.posX - body.posX, ball.posY - body.posY) > 3 * ball.radius / 2 + 3 * body.radius / 2)
            {
                if (ball.posX > body.posX) return 2; // RIGHT, ball sits to the right
                if (ball.posX < body.posX) return 1; // LEFT, ball sits to the left
                return 0;
            }

            // && binds before ||. The body runs when the paddle is off-center and not swinging, or
            // on 7 of 8 random rolls.
            if (body.posX != 0 && body.hitAnim == 0 || (rand.nextInt() & 7) != 0)
            {
                // Occasionally stop, depending on position and level.
                if (dir != 0 && Math.abs(rand.nextInt()) % 5 == 0 && (Math.abs(body.posX) < body.radius >> 1 && level[4] <= 1 || Math.abs(body.posX) >= body.radius >> 1 && level[4] >= 1)) return 0;

                // Occasionally swing while standing off-center.
                if (body.posX != 0 && dir == 0 && Math.abs(rand.nextInt()) % 5 == 0)
                {
                    return 4;
                }
                return dir;
            }

            // Otherwise step in a random direction.
            if (rand.nextInt() >= 0) return 2;
            else return 1;
        }

        // --- Branch B: ball is in flight (playing) -------------------------
        if (TrigMath.approxLength(ball.posX + ball.velX - body.posX, ball.posY + ball.velY - body.posY) < ball.radius + body.radius && Math.abs(rand.nextInt()) % 100 < level[1])
        {
            return dir | 4; // add the swing bit
        }

        // Re-roll the steer mode on contact once the serve contacts are
        // used up and the ball is in the opponent's half.
        if (ballInContact && ball.posY > 80000 && serveContacts == 0)
        {
            strategyRoll = Math.abs(rand.nextInt()) % 100;
            if (strategyRoll > level[5] + (serveContacts > 0 ? errorFactor : 0)) steerMode = 0;
            else steerMode = 1;
        }
        switch (steerMode) {
            case 0: // ANGLED: steer paddle toward where the ball is
                int angM = TrigMath.signedAngle(512 - TrigMath.atan2(ball.posX - body.posX, ball.posY - body.posY));

                if (angM > 8) return 2;
                if (angM < -8) return 1;

                if (angM * body.velX > 0) return dir;
                break;

            case 1: // PREDICT: steer toward where the ball crosses the paddle line
                // The opponent sits at high Y, so only a ball moving toward it with velY above 10
                // is predicted.
                if (ball.velY <= 10) return 0; // ball not coming (fast) enough

                // rem is negative while the ball is short of the paddle. With level[3] == 0 the
                // aim point sits one paddle radius nearer.
                int rem = ball.posY - body.posY + (level[3] == 0 ? body.radius : 0);
                int endX = ball.posX - (rem * ball.velX) / ball.velY;

                // Fold X onto the court (side-wall bounces).
                int wrapped = (endX + 3880000) % 160000;
                int crossX = wrapped > 80000 ? 120000 - wrapped : wrapped - 40000;

                if (Math.abs(crossX) > BACK_WALL / 2) return 0; // ball headed past us, stand still

                // With level[3] == 0 the dead zone is half a radius; otherwise it is a full
                // radius.
                if (level[3] == 0)
                {
                    if (crossX > body.posX + body.radius / 2) return 2;
                    if (crossX < body.posX - body.radius / 2) return 1;
                }
                else
                {
                    if (crossX > body.posX + body.radius) return 2;
                    if (crossX < body.posX - body.radius) return 1;
                }
                break;

            default:
                break;
        }
        return 0;
    }

    // Width-weighted perspective scale at this Z.

    private int latchedSpeed;

    public static boolean keepBallSpeed = true;

    private static int perspectiveScale(int base, int z)
    {
        // Half-widths are interpolated linearly by depth: NW at z = 0, FW at z = BACK_WALL.
        int scale = (SCREEN_NW * (BACK_WALL - z) + SCREEN_FW * z) / BACK_WALL;
        return base * WALL_MAX / scale;
    }

    // Coefficients of the quadratic depth-to-screen-height curve.
    private static void initCurve()
    {
        int halfHeight = SCREEN_HY >> 1;
        // With dk = z >> 9, the curve gives t(0) = 0, t(104) = SCREEN_HY / 2 and t(312) =
        // SCREEN_HY. A third of the depth fills half the field height.
        acoef = 104 * SCREEN_HY - 312 * halfHeight;
        bcoef = (halfHeight * 312) * 312 - SCREEN_HY * 104 * 104;
        cdivisor = 312 * 104 * 208;
    }

    // Horizontal screen X for a world position (x,z).
    public static final int projectX(int x, int z)
    {
        int dk = z >> 9;
        int t = (acoef * dk * dk + bcoef * dk) / cdivisor;
        int offLin = SCREEN_NW * (SCREEN_HY - t) + SCREEN_FW * t;
        // offLin / SCREEN_HY is the half-width in pixels at this row. It is divided before x is
        // multiplied in.
        return SCREEN_CX + offLin / SCREEN_HY * x / WALL_MAX;
    }

    // Vertical screen Y for a world position (x,z).
    public static final int projectY(int x, int z)
    {
        int dk = z >> 9;
        int t = (acoef * dk * dk + bcoef * dk) / cdivisor;
        // t counts up from the bottom of the screen, so greater depth draws higher.
        return SCREEN_BOTY - t;
    }
}
