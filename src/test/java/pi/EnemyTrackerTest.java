/*
 * Tests EnemyTracker against a stub robot fixed at the centre of an 800x600 field. The scan helper
 * turns absolute enemy coordinates into a ScannedRobotEvent with bearing and distance, and
 * enemyWaves counts the waves marked as enemy shots. Each test feeds scans, hits, rams and deaths
 * to the tracker in time order, then checks the waves or the chosen target.
 */
package pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

/** Enemy fire spotting and target choice, with our robot standing at (400, 300) on an 800x600 field. */
public class EnemyTrackerTest {
    /**
     * Fixed position and field size make every bearing and distance in the tests exact.
     */
    static final class Ours extends AdvancedRobot {
        @Override public double getX() { return 400; }
        @Override public double getY() { return 300; }
        @Override public double getBattleFieldWidth() { return 800; }
        @Override public double getBattleFieldHeight() { return 600; }
    }

    /**
     * JUnit makes a new instance per test, so each test starts with an empty tracker.
     */
    final EnemyTracker tracker = new EnemyTracker(new Ours(), new KnnTargeting());

    /** A standing enemy at (x, y). */
    EnemyTracker.Enemy scan(String name, double energy, double x, double y, long now) {
        // atan2(dx, dy) measures clockwise from straight up; (400, 500) gives 0 at distance 200.
        double bearing = Math.atan2(x - 400, y - 300);
        return tracker.scan(new ScannedRobotEvent(name, energy, bearing, Math.hypot(x - 400, y - 300), 0, 0),
                x, y, bearing, now);
    }

    int enemyWaves() {
        // Counts only waves flagged as enemy shots, ignoring any other waves the tracker holds.
        return (int) tracker.getWaves().stream().filter(wave -> wave.enemyShot).count();
    }

    @Test
    public void anEnergyDropInTheBulletPowerRangeIsAnEnemyShot() {
        scan("a", 100, 400, 500, 10);
        // A drop of 2 gives a bullet speed of 20 - 3 * 2 = 14, the speed checked next.
        scan("a", 98, 400, 500, 12);
        assertEquals(1, enemyWaves());
        assertEquals(14.0, tracker.getWaves().get(0).speed, 1e-9);
        // 98 to 94.5 is 3.5, above the top bullet power of 3.
        scan("a", 94.5, 400, 500, 14);
        assertEquals("a drop of 3.5 is no shot", 1, enemyWaves());
    }

    @Test
    public void ourHitsAndRamsAreNotTakenForShots() {
        scan("a", 100, 400, 500, 10);
        // A power-1.2 hit deals 4 * 1.2 + 2 * 0.2 = 5.2, taking 100 to 94.8, so the next scan
        // shows no unexplained drop.
        tracker.onBulletHit(new BulletHitEvent("a", 94.8, new Bullet(0, 400, 480, 1.2, "pi.PineappleBot", "a", false, 1)));
        scan("a", 94.8, 400, 500, 12);
        assertEquals("our power-1.2 hit takes 5.2", 0, enemyWaves());

        // The ram leaves the enemy at 94.2; the drop to 93 just after it must not count, while the
        // later drop of 2 to 91 does.
        tracker.onHitRobot(new HitRobotEvent("a", 0, 94.2, false));
        scan("a", 93, 400, 500, 14);
        assertEquals("the drop right after a ram", 0, enemyWaves());
        scan("a", 91, 400, 500, 16);
        assertEquals(1, enemyWaves());
    }

    @Test
    public void staleAndFutureScansAreNeverChosen() {
        EnemyTracker.Enemy old = scan("old", 50, 400, 500, 0);
        // A scan 45 ticks old is still chosen; at 46 it is dropped even as the current target.
        assertSame(old, tracker.chooseTarget(45, null));
        assertNull(tracker.chooseTarget(46, old));
        // A scan stamped later than the time asked about is not chosen either.
        scan("future", 50, 400, 100, 100);
        assertNull(tracker.chooseTarget(60, null));
    }

    @Test
    public void weakAndCurrentEnemiesAreFavouredAndTheDeadForgotten() {
        EnemyTracker.Enemy strong = scan("strong", 50, 600, 300, 10);
        // The weak enemy is chosen at 210 px over the strong one at 200 px.
        EnemyTracker.Enemy weak = scan("weak", 12, 190, 300, 10); // 10 px farther
        assertSame(weak, tracker.chooseTarget(10, null));

        tracker.onRobotDeath(new RobotDeathEvent("weak"));
        EnemyTracker.Enemy nearer = scan("nearer", 50, 400, 490, 10);
        assertSame(nearer, tracker.chooseTarget(10, null));
        // Though nearer is at 190 px, the current target is kept while alive.
        assertSame(strong, tracker.chooseTarget(10, strong));
        tracker.onRobotDeath(new RobotDeathEvent("strong"));
        // Once the current target is dead, the choice falls back to the nearest live enemy.
        assertSame(nearer, tracker.chooseTarget(10, strong));
    }
}
