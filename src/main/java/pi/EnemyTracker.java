/*
 * Keeps a record per name for each enemy scanned and not yet reported dead, plus one shared list
 * of bullet waves, and turns scans into training data for the KNN gun. Each scan updates the
 * enemy's motion estimates, reads an unexplained energy drop as an enemy shot and adds an enemy
 * wave, then checks our own waves against the new position to learn where the enemy was when one
 * reached it. onBulletHit and onHitRobot adjust the energy bookkeeping the next scan relies on,
 * chooseTarget picks whom to shoot, and prune drops waves that have crossed the field.
 */
package pi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

final class EnemyTracker {

    static final class Enemy {
        final String name;
        double x;
        double y;
        double previousX;
        double previousY;
        double heading;
        double velocity;
        double energy;
        double distance;
        double turnRate;
        double acceleration;
        double lateralSpeed;
        double damageSinceScan;
        /**
         * Set false by a collision, whose damage would otherwise look like a shot; the next scan
         * skips shot detection and sets it back to true.
         */
        boolean energyDropReliable = true;
        int lastLateralDirection;
        boolean reversed;
        long lastScanTime = -1;
        long previousScanTime = -1;

        Enemy(String name) {
            this.name = name;
        }

        /**
         * Builds the inputs the gun compares: distance over 800, lateral speed as a share of top
         * speed, per-tick acceleration, turn rate as a share of the tightest turn possible at the
         * current speed, and 1 if the lateral direction just flipped. Example: at speed 8 the cap
         * is 10 - 6 = 4 degrees, so a 2 degree turn gives 0.5. The order must match
         * FEATURE_WEIGHTS in KnnTargeting.
         */
        double[] features() {
            double maxTurn = Math.toRadians(Math.max(1.0, Rules.MAX_TURN_RATE - 0.75 * Math.abs(velocity)));
            return new double[] {
                distance / 800.0,
                Math.abs(lateralSpeed) / Rules.MAX_VELOCITY,
                acceleration,
                maxTurn == 0 ? 0 : turnRate / maxTurn,
                reversed ? 1 : 0
            };
        }

        /**
         * Extrapolates with heading changing by turnRate each tick at constant speed: a straight
         * line when the turn rate is near zero, else the circular arc from integrating sin and cos
         * of the heading, with 0 radians pointing up the y axis. The result is kept 18 units
         * inside each wall, where a robot's centre must stay.
         */
        double[] positionAfter(double time, double battleFieldWidth, double battleFieldHeight) {
            double nx;
            double ny;
            if (Math.abs(turnRate) < 0.0001) {
                nx = x + Math.sin(heading) * velocity * time;
                ny = y + Math.cos(heading) * velocity * time;
            } else {
                double newHeading = heading + turnRate * time;
                nx = x + (velocity / turnRate) * (Math.cos(heading) - Math.cos(newHeading));
                ny = y + (velocity / turnRate) * (Math.sin(newHeading) - Math.sin(heading));
            }
            nx = clamp(nx, 18, battleFieldWidth - 18);
            ny = clamp(ny, 18, battleFieldHeight - 18);
            return new double[] {nx, ny};
        }
    }

    static final class ShotWave {
        final String enemyName;
        final double x;
        final double y;
        final double bearing;
        final double speed;
        final double power;
        final long fireTime;
        final double distance;
        final double lateralSpeed;
        final int direction;
        final double[] features;
        final boolean enemyShot;
        boolean learned;

        ShotWave(String enemyName, double x, double y, double bearing, double speed,
                 double power, long fireTime, double distance, double lateralSpeed,
                 int direction, double[] features, boolean enemyShot) {
            this.enemyName = enemyName;
            this.x = x;
            this.y = y;
            this.bearing = bearing;
            this.speed = speed;
            this.power = power;
            this.fireTime = fireTime;
            this.distance = distance;
            this.lateralSpeed = lateralSpeed;
            this.direction = direction;
            this.features = features;
            this.enemyShot = enemyShot;
        }
    }

    private final AdvancedRobot robot;
    private final KnnTargeting gun;
    private final Map<String, Enemy> enemies = new HashMap<>();
    private final ArrayList<ShotWave> waves = new ArrayList<>();

    EnemyTracker(AdvancedRobot robot, KnnTargeting gun) {
        this.robot = robot;
        this.gun = gun;
    }

    /**
     * Order matters here: the motion deltas and the shot check read the previous scan's values
     * before they are overwritten below. Returns the same Enemy object on every call for a name.
     */
    Enemy scan(ScannedRobotEvent e, double enemyX, double enemyY, double absoluteBearing, long now) {
        Enemy enemy = enemies.get(e.getName());
        if (enemy == null) {
            enemy = new Enemy(e.getName());
            enemies.put(e.getName(), enemy);
        }

        double previousVelocity = enemy.velocity;
        // Velocity across our line of sight; its sign is the lateral direction used by waves and
        // the gun.
        enemy.lateralSpeed = e.getVelocity() * Math.sin(e.getHeadingRadians() - absoluteBearing - Math.PI);
        enemy.distance = e.getDistance();
        enemy.velocity = e.getVelocity();
        if (enemy.lastScanTime >= 0) {
            // Two scans in the same tick would divide by zero, so the gap is at least one tick.
            long dt = Math.max(1, now - enemy.lastScanTime);
            double maxTurn = Math.toRadians(Math.max(1.0, Rules.MAX_TURN_RATE - 0.75 * Math.abs(e.getVelocity())));
            enemy.turnRate = clamp(Utils.normalRelativeAngle(e.getHeadingRadians() - enemy.heading) / dt, -maxTurn, maxTurn);
            enemy.acceleration = clamp((e.getVelocity() - previousVelocity) / dt, -1, 1);
            int direction = enemy.lateralSpeed >= 0 ? 1 : -1;
            enemy.reversed = enemy.lastLateralDirection != 0 && direction != enemy.lastLateralDirection;
            if (enemy.energyDropReliable) {
                // Energy lost since the last scan that our hits do not explain; any amount within
                // bullet power limits counts as one enemy shot of that power.
                double drop = enemy.energy - e.getEnergy() - enemy.damageSinceScan;
                if (drop >= Rules.MIN_BULLET_POWER && drop <= Rules.MAX_BULLET_POWER) {
                    // The shot is placed halfway between scans, with integer division, and its
                    // origin interpolated along the straight path. Example: scans at 100 and 105
                    // give dt 5, fireTime 102 and fraction 0.4, so the origin lies 40 percent of
                    // the way from the old position to the new one.
                    long fireTime = enemy.lastScanTime + dt / 2;
                    double fraction = (double) (fireTime - enemy.lastScanTime) / dt;
                    double shotX = enemy.x + (enemyX - enemy.x) * fraction;
                    double shotY = enemy.y + (enemyY - enemy.y) * fraction;
                    double shotBearing = Math.atan2(robot.getX() - shotX, robot.getY() - shotY);
                    waves.add(new ShotWave(enemy.name, shotX, shotY, shotBearing, Rules.getBulletSpeed(drop),
                                           drop, fireTime, Math.hypot(robot.getX() - shotX, robot.getY() - shotY),
                                           Math.abs(enemy.lateralSpeed), direction, enemy.features(), true));
                }
            }
            enemy.energyDropReliable = true;
            enemy.damageSinceScan = 0;
        }

        // The old position and time are kept because learnWaveCrossings needs both scans to
        // bracket the moment a wave passes.
        enemy.previousX = enemy.x;
        enemy.previousY = enemy.y;
        enemy.previousScanTime = enemy.lastScanTime;
        enemy.x = enemyX;
        enemy.y = enemyY;
        enemy.heading = e.getHeadingRadians();
        enemy.velocity = e.getVelocity();
        enemy.energy = e.getEnergy();
        enemy.distance = e.getDistance();
        enemy.lastScanTime = now;
        enemy.lastLateralDirection = enemy.lateralSpeed >= 0 ? 1 : -1;
        learnWaveCrossings(enemy, enemyX, enemyY, now);
        return enemy;
    }

    /**
     * Handles only our own unlearned waves aimed at this enemy. A wave has reached it when elapsed
     * ticks times speed is at least its distance from the origin. If the previous scan came after
     * the shot and the front was still short then, the crossing lies between the two scans and is
     * learned; otherwise the wave is marked learned with no sample, so each wave yields at most
     * one.
     */
    private void learnWaveCrossings(Enemy enemy, double x, double y, long now) {
        for (ShotWave wave : waves) {
            if (!wave.enemyShot && wave.enemyName.equals(enemy.name) && !wave.learned) {
                if (wave.fireTime > now) {
                    continue;
                }
                double current = Math.hypot(x - wave.x, y - wave.y) - (now - wave.fireTime) * wave.speed;
                if (current <= 0) {
                    if (enemy.previousScanTime >= wave.fireTime) {
                        double oldDistance = Math.hypot(enemy.previousX - wave.x, enemy.previousY - wave.y)
                                           - (enemy.previousScanTime - wave.fireTime) * wave.speed;
                        if (oldDistance > 0) {
                            // Bisect between the two scans for the moment the wave front reached the enemy.
                            double lower = 0.0;
                            double upper = 1.0;
                            // Invariant: at fraction lower the front is still short, at upper it
                            // has arrived; 24 halvings narrow the gap below one part in sixteen
                            // million.
                            for (int i = 0; i < 24; i++) {
                                double mid = (lower + upper) / 2.0;
                                double px = enemy.previousX + (x - enemy.previousX) * mid;
                                double py = enemy.previousY + (y - enemy.previousY) * mid;
                                double pt = enemy.previousScanTime + (now - enemy.previousScanTime) * mid;
                                if (Math.hypot(px - wave.x, py - wave.y) - (pt - wave.fireTime) * wave.speed > 0) {
                                    lower = mid;
                                } else {
                                    upper = mid;
                                }
                            }
                            double mid = (lower + upper) / 2.0;
                            double cx = enemy.previousX + (x - enemy.previousX) * mid;
                            double cy = enemy.previousY + (y - enemy.previousY) * mid;
                            // The guess factor is the offset from the bearing at firing, divided
                            // by the largest angle reachable at top speed, times the lateral
                            // direction at firing. Example: speed 14 gives asin(8/14), near 0.61
                            // radians, so an offset of 0.3 with direction -1 gives about -0.49.
                            double angle = Math.atan2(cx - wave.x, cy - wave.y);
                            double offset = Utils.normalRelativeAngle(angle - wave.bearing);
                            double escape = Math.asin(Math.min(1.0, Rules.MAX_VELOCITY / wave.speed));
                            double guessFactor = clamp(offset / escape * wave.direction, -1.0, 1.0);
                            gun.learn(wave.enemyName, wave.features, guessFactor);
                        }
                    }
                    wave.learned = true;
                }
            }
        }
    }

    /**
     * The wave starts at the bullet's own position, and its bearing is the one from there to the
     * enemy's scanned position, the reference that aimAndFire adds guess factors to.
     */
    void onOurBulletFired(Enemy enemy, Bullet bullet, long fireTime) {
        // Same sign rule as aimAndFire, so a learned guess factor and an aimed one mean the same
        // side of the reference bearing.
        int direction = enemy.lateralSpeed >= 0 ? 1 : -1;
        waves.add(new ShotWave(enemy.name, bullet.getX(), bullet.getY(),
                               Math.atan2(enemy.x - bullet.getX(), enemy.y - bullet.getY()),
                               bullet.getVelocity(), bullet.getPower(), fireTime, enemy.distance,
                               Math.abs(enemy.lateralSpeed), direction, enemy.features(), false));
    }

    /**
     * Scores each enemy seen within 45 ticks by its distance after up to 20 ticks of
     * extrapolation, favours those at 12 energy or less, and gives the current target a bonus
     * against near ties. Example: the current target predicted at 400 scores 1/480 x 1.08, about
     * 0.00225, losing to one at 360 (about 0.00227) but not to one at 380 (about 0.00217). Returns
     * null when none is recent.
     */
    Enemy chooseTarget(long now, Enemy current) {
        Enemy best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Enemy enemy : enemies.values()) {
            long age = now - enemy.lastScanTime;
            if (age < 0 || age > 45) {
                continue;
            }
            double[] p = enemy.positionAfter(Math.min(age, 20), robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
            double dist = Math.hypot(p[0] - robot.getX(), p[1] - robot.getY());
            double score = 1.0 / (dist + 80.0);
            if (enemy.energy <= 12) {
                score *= 1.35;
            }
            if (enemy == current) {
                score *= 1.08;
            }
            if (score > bestScore) {
                bestScore = score;
                best = enemy;
            }
        }
        return best;
    }

    Enemy get(String name) {
        return enemies.get(name);
    }

    ArrayList<ShotWave> getWaves() {
        return waves;
    }

    Collection<Enemy> getEnemies() {
        return enemies.values();
    }

    /**
     * Drops a wave of either kind, learned or not, once its radius passes the field diagonal plus
     * 100. Example: on an 800 by 600 field the limit is 1100, so a speed 14 wave goes after 79
     * ticks.
     */
    void prune(long now) {
        double farthestReachable = Math.hypot(robot.getBattleFieldWidth(), robot.getBattleFieldHeight()) + 100.0;
        for (Iterator<ShotWave> iterator = waves.iterator(); iterator.hasNext();) {
            ShotWave wave = iterator.next();
            if (now - wave.fireTime > farthestReachable / wave.speed) {
                iterator.remove();
            }
        }
    }

    /**
     * Our hit damage, power 2 adding 10, is recorded so the next scan does not count it as energy
     * spent firing.
     */
    void onBulletHit(BulletHitEvent e) {
        Enemy enemy = enemies.get(e.getName());
        if (enemy != null) {
            enemy.damageSinceScan += Rules.getBulletDamage(e.getBullet().getPower());
        }
    }

    void onRobotDeath(RobotDeathEvent e) {
        enemies.remove(e.getName());
    }

    /**
     * The event's energy becomes the new baseline, so collision damage never enters the next drop.
     */
    void onHitRobot(HitRobotEvent e) {
        Enemy enemy = enemies.get(e.getName());
        if (enemy != null) {
            enemy.energy = e.getEnergy();
            enemy.damageSinceScan = 0;
            enemy.energyDropReliable = false;
        }
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
