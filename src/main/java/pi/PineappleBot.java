package pi;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class PineappleBot extends AdvancedRobot {
	private final KnnTargeting gun = new KnnTargeting();
	private final EnemyTracker tracker = new EnemyTracker(this, gun);
	private final OrbitMovement movement = new OrbitMovement(this, tracker);
	private EnemyTracker.Enemy target;

	@Override
	public void run() {
		if (getRoundNum() == 0) {
			// Loads only in round 0. A saved data file takes precedence, and the bundled model
			// is opened only when none was saved (getDataFile then makes an empty file). Robocode
			// copies the bundled model from the jar into the data folder at every start, so it
			// has a name of its own. A null stream is allowed because try-with-resources skips
			// closing it.
			File persisted = getDataFile("knn.dat");
			try (InputStream bundled = persisted.length() > 0 ? null :
				new FileInputStream(getDataFile("knn-bundled.dat"))) {
				gun.load(persisted, bundled);
			} catch (IOException error) {
				out.println("PineappleBot could not load its KNN model: " + error);
			}
		}

		setBodyColor(new Color(246, 190, 45));
		setGunColor(new Color(54, 117, 55));
		setRadarColor(new Color(165, 190, 54));
		setBulletColor(new Color(255, 224, 96));
		setScanColor(new Color(255, 250, 190));
		// Decouples the gun and radar so the body, gun and radar turn independently.
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setAdjustRadarForRobotTurn(true);
		// Keep the radar spinning continuously so every robot in the battle stays visible.
		setTurnRadarRightRadians(Double.POSITIVE_INFINITY);

		while (true) {
			long now = getTime();
			tracker.prune(now);
			target = tracker.chooseTarget(now, target);
			movement.update(target, now);

			// Radar locks on the current target; if it drifts off, go back to spinning the radar.
			if (getRadarTurnRemainingRadians() == 0.0 || (target != null && now > target.lastScanTime + 8L))
				setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
			execute();
		}
	}

	@Override
	public void onScannedRobot(ScannedRobotEvent scan) {
		double bearing = getHeadingRadians() + scan.getBearingRadians();
		double x = getX() + Math.sin(bearing) * scan.getDistance();
		double y = getY() + Math.cos(bearing) * scan.getDistance();
		EnemyTracker.Enemy scannedTarget = tracker.scan(scan, x, y, bearing, getTime());
		target = tracker.chooseTarget(getTime(), target);

		// Fires only on a scan of the current target, so aiming uses this tick's data.
		if (target == scannedTarget) {
			Bullet bullet = gun.aimAndFire(this, target, scan, bearing);
			if (bullet != null) tracker.onOurBulletFired(target, bullet, getTime());
			double sweep = Utils.normalRelativeAngle(bearing - getRadarHeadingRadians());
			// Overshoots the target by atan(36 / distance), capped at one tick's radar turn, so
			// the next sweep crosses it again. At 360 px this is about 0.1 rad.
			double width = Math.atan(36.0 / Math.max(1.0, scan.getDistance()));
			setTurnRadarRightRadians(sweep + Math.copySign(Math.min(width, Rules.RADAR_TURN_RATE_RADIANS), sweep));
		}
	}

	@Override
	public void onBulletHit(BulletHitEvent event) {
		tracker.onBulletHit(event);
	}

	@Override
	public void onHitByBullet(HitByBulletEvent event) {
		movement.reverse();
	}

	@Override
	public void onHitWall(HitWallEvent event) {
		movement.escapeCollision();
	}

	@Override
	public void onHitRobot(HitRobotEvent event) {
		tracker.onHitRobot(event);
		movement.escapeCollision();
	}

	@Override
	public void onRobotDeath(RobotDeathEvent event) {
		tracker.onRobotDeath(event);
		// Compares by name because the event carries no tracker object.
		if (target != null && target.name.equals(event.getName())) target = null;
	}

	@Override
	public void onBattleEnded(BattleEndedEvent event) {
		try {
			// Saves once per battle, to the same file that round 0 reads.
			gun.save(getDataFile("knn.dat"));
		} catch (IOException error) {
			out.println("PineappleBot could not save its KNN model: " + error);
		}
	}
}
