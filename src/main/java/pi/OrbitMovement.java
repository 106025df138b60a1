/*
 * Plans body movement on every other tick by simulating candidate headings over a short horizon
 * and choosing the cheapest. update predicts the target's path and, in melee, the paths of other
 * recently seen enemies. It then scores each mix of orbit sense, heading offset and drive
 * direction with scorePath, which simulates turn and acceleration limits tick by tick and sums
 * wall, distance, crowding, circling and wave costs. The chosen orbit sense is kept between plans,
 * and reverse and escapeCollision flip it so the next plan leans the other way.
 */
package pi;

import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.util.Utils;

final class OrbitMovement {
	/**
	 * Ticks simulated per candidate; predicted paths hold HORIZON + 1 entries, with index 0 for
	 * the planning tick.
	 */
	private static final int HORIZON = 26;
	private static final int ENEMY_PREDICTION_LIMIT = 20;
	/**
	 * Sixteen offsets from the orbit tangent, times two orbit senses and two drive directions,
	 * give 64 candidates per plan.
	 */
	private static final double[] HEADING_OFFSETS = {
		-5 * Math.PI / 6, -2 * Math.PI / 3, -Math.PI / 2,
		-3 * Math.PI / 8, -Math.PI / 4, -Math.PI / 8, 0.0,
		Math.PI / 8, Math.PI / 4, 3 * Math.PI / 8, Math.PI / 2,
		2 * Math.PI / 3, 5 * Math.PI / 6, Math.PI,
		-11 * Math.PI / 12, 11 * Math.PI / 12
	};

	private final AdvancedRobot robot;
	private final EnemyTracker tracker;
	private int orbitDirection = 1;
	private long lastPlanTime = -1L;

	OrbitMovement(AdvancedRobot robot, EnemyTracker tracker) {
		this.robot = robot;
		this.tracker = tracker;
	}

	void update(EnemyTracker.Enemy enemy, long currentTime) {
		if (enemy == null) return;
		// Replans only on even ticks and at most once per tick; in between, the last turn and
		// ahead commands keep running.
		if (currentTime == lastPlanTime || currentTime % 2L != 0L) return;
		lastPlanTime = currentTime;

		// The age is clamped to 0..20, so a scan 30 ticks old is predicted as if 20 ticks had
		// passed.
		long age = Math.min(Math.max(0L, currentTime - enemy.lastScanTime), ENEMY_PREDICTION_LIMIT);
		double[][] enemyPath = predictPath(enemy, age, HORIZON);

		ArrayList<EnemyPath> otherPaths = new ArrayList<EnemyPath>();
		if (robot.getOthers() > 1) for (EnemyTracker.Enemy other : tracker.getEnemies()) {
			// Skips enemies never scanned (negative lastScanTime) or unseen for more than 45
			// ticks.
			if (other == enemy || other.lastScanTime < 0L || currentTime - other.lastScanTime > 45L) continue;
			long otherAge = Math.min(ENEMY_PREDICTION_LIMIT, currentTime - other.lastScanTime);
			otherPaths.add(new EnemyPath(predictPath(other, otherAge, HORIZON)));
		}

		double directToEnemy = Math.atan2(enemyPath[0][0] - robot.getX(), enemyPath[0][1] - robot.getY());
		double desired = desiredDistance(enemy);
		double bestScore = Double.POSITIVE_INFINITY;
		double bestHeading = robot.getHeadingRadians();
		int bestDirection = 1;
		int bestOrbit = orbitDirection;
		for (int orbit = -1; orbit <= 1; orbit += 2) {
			double tangent = directToEnemy + orbit * Math.PI / 2.0;
			// Switching orbit sense costs 12, so a flip wins only when it saves more than that
			// over the path.
			double turnPenalty = orbit == orbitDirection ? 0.0 : 12.0;
			for (double offset : HEADING_OFFSETS) {
				double heading = tangent + offset;
				for (int direction = 1; direction >= -1; direction -= 2) {
					// Driving backwards moves along the opposite of the body heading, so the body
					// is aimed pi away.
					double scoredHeading = direction < 0 ? heading + Math.PI : heading;
					double score = scorePath(enemyPath, otherPaths, scoredHeading, orbit, direction, desired, currentTime) + turnPenalty;
					if (score < bestScore) {
						bestScore = score;
						bestHeading = scoredHeading;
						bestDirection = direction;
						bestOrbit = orbit;
					}
				}
			}
		}
		orbitDirection = bestOrbit;

		double turnToHeading = Utils.normalRelativeAngle(bestHeading - robot.getHeadingRadians());
		robot.setTurnRightRadians(turnToHeading);
		robot.setMaxVelocity(Rules.MAX_VELOCITY);
		// 120 px is far more than the 16 px covered at full speed before the next plan, so the
		// robot never stops between plans.
		robot.setAhead(bestDirection * 120);
	}

	private double desiredDistance(EnemyTracker.Enemy enemy) {
		// In a duel, 80 energy against 50 gives 400 + 60 = 460; an enemy at 12 energy or less caps
		// the distance at 330.
		if (robot.getOthers() > 1) return 390.0;
		double energyAdvantage = robot.getEnergy() - enemy.energy;
		double result = 400.0 + EnemyTracker.clamp(energyAdvantage * 2.0, -100.0, 100.0);
		if (enemy.energy <= 12.0) result = Math.min(result, 330.0);
		return result;
	}

	private double scorePath(double[][] enemyPath, ArrayList<EnemyPath> otherPaths,
		double heading, int orbit, int direction, double desiredDistance, long firstTime) {

		double x = robot.getX(), y = robot.getY(), bodyHeading = robot.getHeadingRadians(),
			velocity = robot.getVelocity(), score = 0.0;
		double previousBearing = Math.atan2(x - enemyPath[0][0], y - enemyPath[0][1]);

		for (int tick = 1; tick <= HORIZON; tick++) {
			// Follows the Robocode rule of losing 0.75 degrees of turn rate per unit of speed,
			// floored at 1 degree.
			double turnLimit = Math.toRadians(Math.max(1.0, Rules.MAX_TURN_RATE - 0.75 * Math.abs(velocity)));
			bodyHeading += EnemyTracker.clamp(Utils.normalRelativeAngle(heading - bodyHeading),
				-turnLimit, turnLimit);

			double desiredVelocity = direction * Rules.MAX_VELOCITY;
			// Opposite signs mean braking, which uses the faster DECELERATION rate.
			double acceleration = velocity * desiredVelocity < 0.0 ? Rules.DECELERATION : Rules.ACCELERATION;
			velocity += EnemyTracker.clamp(desiredVelocity - velocity, -acceleration, acceleration);

			x += Math.sin(bodyHeading) * velocity;
			y += Math.cos(bodyHeading) * velocity;

			double[] enemy = enemyPath[tick];
			double wallMargin = Math.min(Math.min(x, robot.getBattleFieldWidth() - x),
				Math.min(y, robot.getBattleFieldHeight() - y));
			// 60 px from a wall costs 20 * 20 * 0.12 = 48; below 20 px the 10000 all but rules the
			// heading out.
			if (wallMargin < 80.0) score += (80.0 - wallMargin) * (80.0 - wallMargin) * 0.12;
			if (wallMargin < 20.0) score += 10000.0;

			double distance = Math.hypot(enemy[0] - x, enemy[1] - y);
			score += Math.abs(distance - desiredDistance) * 0.025;
			if (distance < 105.0) score += (105.0 - distance) * 0.9;

			for (EnemyPath other : otherPaths) {
				double[] position = other.positions[tick];
				double otherDistance = Math.hypot(position[0] - x, position[1] - y);
				// Each other enemy within 230 px adds a quadratic crowding cost.
				if (otherDistance < 230.0) {
					double overlap = 230.0 - otherDistance;
					score += overlap * overlap * 0.025;
				}
			}

			double bearing = Math.atan2(x - enemy[0], y - enemy[1]);
			// Subtracts 14 per radian turned in the chosen orbit sense, which rewards circling over
			// closing. The tangent for orbit 1 lowers this bearing from the enemy, and orbit -1 raises it.
			score += orbit * Utils.normalRelativeAngle(bearing - previousBearing) * 14.0;
			previousBearing = bearing;
			score += waveRisk(x, y, firstTime + tick);
		}
		return score;
	}

	private double[][] predictPath(EnemyTracker.Enemy enemy, long firstAge, int ticks) {
		double[][] result = new double[ticks + 1][];
		for (int tick = 0; tick <= ticks; tick++)
			result[tick] = enemy.positionAfter(firstAge + tick, robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
		return result;
	}

	private double waveRisk(double x, double y, long futureTime) {
		double risk = 0.0;
		for (EnemyTracker.ShotWave wave : tracker.getWaves()) {
			if (!wave.enemyShot) continue;
			double distanceFromOrigin = Math.max(0L, futureTime - wave.fireTime) * wave.speed;
			double lineError = Math.abs(Math.hypot(x - wave.x, y - wave.y) - distanceFromOrigin);
			// Only points within 52 px of the wavefront count, with weight falling off as a
			// Gaussian of that gap.
			if (lineError >= 52.0) continue;
			double bearing = Math.atan2(x - wave.x, y - wave.y);
			// Bearings within 1.5 times the escape angle asin(8 / speed) around the wave's bearing
			// weigh fully; others weigh 0.22.
			boolean dangerousBearing = Math.abs(Utils.normalRelativeAngle(bearing - wave.bearing)) <
				Math.asin(Math.min(1.0, Rules.MAX_VELOCITY / wave.speed)) * 1.5;
			risk += (dangerousBearing ? 1.0 : 0.22) * wave.power * 10.0 * Math.exp(-lineError * lineError / 850.0);
		}
		return risk;
	}

	void reverse() {
		orbitDirection *= -1;
	}

	void escapeCollision() {
		orbitDirection *= -1;
		robot.setBack(100.0);
	}

	private static final class EnemyPath {
		final double[][] positions;

		EnemyPath(double[][] positions) {
			this.positions = positions;
		}
	}
}
