/*
 * Predicts where to aim by k-nearest-neighbour search over guess factors recorded when our bullet
 * waves reached each enemy, and blends that with a circular-motion aim. The samples live in static
 * fields, shared by every instance for as long as the class stays loaded, and load and save move
 * them to and from a binary file. learn appends samples from EnemyTracker's wave crossings;
 * aimAndFire picks a power, asks predict for a guess factor and its confidence, turns the gun and
 * fires once aligned.
 */
package pi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.RobocodeFileOutputStream;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

final class KnnTargeting {

    private static final int MODEL_MAGIC = 0x50424B4E;
    private static final int MODEL_VERSION = 1;
    private static final int NEIGHBORS = 35;
    private static final int MAX_SAMPLES_PER_ENEMY = 900;
    /**
     * Bin i stands for guess factor (i - 15) / 15, so bin 0 is -1, bin 15 is 0 and bin 30 is +1.
     */
    private static final int BINS = 31;
    private static final int MIDDLE = BINS / 2;
    /**
     * One weight per feature, in the order Enemy.features builds them; load reads this many
     * features per sample.
     */
    private static final double[] FEATURE_WEIGHTS = {0.70, 1.00, 0.80, 0.80, 0.55};

    private static final class Sample {
        final double[] features;
        final double guessFactor;
        final long sequence;

        Sample(double[] features, double guessFactor, long sequence) {
            this.features = features;
            this.guessFactor = guessFactor;
            this.sequence = sequence;
        }
    }

    private static final class Neighbor {
        final Sample sample;
        final double distance;

        Neighbor(Sample sample, double distance) {
            this.sample = sample;
            this.distance = distance;
        }
    }

    private static final class Prediction {
        final double guessFactor;
        final double confidence;

        Prediction(double guessFactor, double confidence) {
            this.guessFactor = guessFactor;
            this.confidence = confidence;
        }
    }

    private static final Map<String, ArrayList<Sample>> data = new HashMap<>();
    /**
     * One counter stamped on samples for every enemy; predict treats the gap to it as a sample's
     * age.
     */
    private static long sampleNumber;
    private static boolean loaded;

    void load(File file) throws IOException {
        load(file, null);
    }

    /**
     * Reads into a temporary map first, so a malformed model throws without touching the current
     * data and leaves loaded false. With no file, or an empty one, and no fallback, it starts empty
     * and marks itself loaded.
     */
    void load(File file, InputStream fallback) throws IOException {
        // Once loaded, including after save, later calls keep the samples already in memory.
        if (loaded) {
            return;
        }
        // File.length is 0 for a missing file, so a missing file also falls back to the given
        // stream.
        InputStream input = file.length() > 0 ? new FileInputStream(file) : fallback;
        if (input == null) {
            loaded = true;
            return;
        }

        Map<String, ArrayList<Sample>> loadedData = new HashMap<>();
        long loadedSampleNumber = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(input))) {
            if (in.readInt() != MODEL_MAGIC || in.readInt() != MODEL_VERSION) {
                throw new IOException("Unsupported PineappleBot KNN model format.");
            }
            long storedSampleNumber = in.readLong();
            int enemyCount = in.readInt();
            if (storedSampleNumber < 0 || enemyCount < 0 || enemyCount > 2048) {
                throw new IOException("Invalid PineappleBot KNN model header.");
            }
            loadedSampleNumber = storedSampleNumber;
            for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
                String enemyName = in.readUTF();
                int sampleCount = in.readInt();
                if (sampleCount < 0 || sampleCount > MAX_SAMPLES_PER_ENEMY || loadedData.containsKey(enemyName)) {
                    throw new IOException("Invalid KNN sample list for " + enemyName + ".");
                }
                ArrayList<Sample> samples = new ArrayList<>(sampleCount);
                for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
                    double[] features = new double[FEATURE_WEIGHTS.length];
                    for (int featureIndex = 0; featureIndex < features.length; featureIndex++) {
                        features[featureIndex] = in.readDouble();
                        if (!Double.isFinite(features[featureIndex])) {
                            throw new IOException("Non-finite KNN feature in model.");
                        }
                    }
                    double guessFactor = in.readDouble();
                    long sequence = in.readLong();
                    if (!Double.isFinite(guessFactor) || guessFactor < -1 || guessFactor > 1 || sequence < 0) {
                        throw new IOException("Invalid KNN sample in model.");
                    }
                    samples.add(new Sample(features, guessFactor, sequence));
                    // The counter is kept past every stored sequence, so new samples rank newer
                    // than any loaded one.
                    loadedSampleNumber = Math.max(loadedSampleNumber, sequence + 1);
                }
                loadedData.put(enemyName, samples);
            }
            if (in.read() != -1) {
                throw new IOException("Unexpected trailing data in KNN model.");
            }
        }

        data.clear();
        data.putAll(loadedData);
        sampleNumber = loadedSampleNumber;
        loaded = true;
    }

    /**
     * Writes the layout load reads: header, then per enemy a name, a count and each sample's
     * features, guess factor and sequence. HashMap entry order does not matter to load.
     */
    void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new RobocodeFileOutputStream(file)))) {
            out.writeInt(MODEL_MAGIC);
            out.writeInt(MODEL_VERSION);
            out.writeLong(sampleNumber);
            out.writeInt(data.size());
            for (Map.Entry<String, ArrayList<Sample>> entry : data.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().size());
                for (Sample sample : entry.getValue()) {
                    for (double feature : sample.features) {
                        out.writeDouble(feature);
                    }
                    out.writeDouble(sample.guessFactor);
                    out.writeLong(sample.sequence);
                }
            }
            out.flush();
        }
        loaded = true;
    }

    /**
     * Samples arrive in sequence order, so once a list passes 900 the first one is the oldest and
     * is dropped. The features are copied so the caller may reuse its array.
     */
    void learn(String enemyName, double[] features, double guessFactor) {
        ArrayList<Sample> samples = data.get(enemyName);
        if (samples == null) {
            samples = new ArrayList<>();
            data.put(enemyName, samples);
        }
        samples.add(new Sample(features.clone(), EnemyTracker.clamp(guessFactor, -1, 1), sampleNumber++));
        if (samples.size() > MAX_SAMPLES_PER_ENEMY) {
            samples.remove(0);
        }
    }

    Bullet aimAndFire(AdvancedRobot robot, EnemyTracker.Enemy enemy, ScannedRobotEvent e, double gunHeading) {
        double power = choosePower(robot, e.getDistance(), e.getEnergy());
        double bulletSpeed = Rules.getBulletSpeed(power);
        double flightTime = e.getDistance() / bulletSpeed;
        double predictedX = enemy.x;
        double predictedY = enemy.y;
        // Fixed-point search for the intercept: predict the position after the current flight
        // time, then recompute flight time from that point, eight rounds in all.
        for (int i = 0; i < 8; i++) {
            double[] p = enemy.positionAfter(flightTime, robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
            predictedX = p[0];
            predictedY = p[1];
            flightTime = Math.hypot(predictedX - robot.getX(), predictedY - robot.getY()) / bulletSpeed;
        }

        double bearing = Math.atan2(predictedX - robot.getX(), predictedY - robot.getY());
        int direction = enemy.lateralSpeed >= 0 ? 1 : -1;
        double maxEscape = Math.asin(Math.min(1.0, Rules.MAX_VELOCITY / bulletSpeed));
        // Expresses the circular aim as a guess factor relative to the gunHeading argument so it
        // can be mixed with the learned one.
        double physicsGuess = EnemyTracker.clamp(
                Utils.normalRelativeAngle(bearing - gunHeading) / Math.max(0.001, maxEscape) * direction,
                -1, 1);

        Prediction learned = predict(enemy.name, enemy.features());
        double blend = learned.confidence;
        // Confidence is at most 0.84, so the physics aim always keeps some weight. Example:
        // physics 0.4, learned -0.2 and confidence 0.5 give 0.1.
        double guessFactor = physicsGuess * (1.0 - blend) + learned.guessFactor * blend;
        double finalBearing = gunHeading + guessFactor * maxEscape * direction;
        double turn = Utils.normalRelativeAngle(finalBearing - robot.getGunHeadingRadians());
        robot.setTurnGunRightRadians(turn);

        // Fires only when the remaining turn is within the angle of 18 units, half a robot width,
        // at the enemy's distance: about 0.045 radians at 400. Returns the fired Bullet, or null.
        double alignment = Math.atan2(18.0, Math.max(1.0, e.getDistance()));
        if (robot.getGunHeat() == 0 && Math.abs(turn) <= alignment && robot.getEnergy() > power) {
            return robot.setFireBullet(power);
        }
        return null;
    }

    /**
     * An enemy with no samples gets zero confidence, leaving the aim to physics.
     */
    private Prediction predict(String enemyName, double[] features) {
        ArrayList<Sample> samples = data.get(enemyName);
        if (samples == null || samples.isEmpty()) {
            return new Prediction(0, 0);
        }

        ArrayList<Neighbor> nearest = new ArrayList<>();
        // Insertion keeps the 35 smallest distances in ascending order; on equal distances the
        // earlier sample stays first.
        for (Sample sample : samples) {
            double distance = distanceSquared(features, sample.features);
            int insertion = nearest.size();
            while (insertion > 0 && nearest.get(insertion - 1).distance > distance) {
                insertion--;
            }
            if (insertion < NEIGHBORS) {
                nearest.add(insertion, new Neighbor(sample, distance));
                if (nearest.size() > NEIGHBORS) {
                    nearest.remove(nearest.size() - 1);
                }
            }
        }

        double[] bins = new double[BINS];
        double totalWeight = 0;
        for (Neighbor neighbor : nearest) {
            // Age counts samples learned for any enemy since, and every 700 of them cut the weight
            // by a factor of e.
            double recency = Math.exp(-(sampleNumber - neighbor.sample.sequence) / 700.0);
            double weight = Math.exp(-neighbor.distance / 0.22) * recency;
            totalWeight += weight;

            // Each neighbour spreads a Gaussian over five bins around its guess factor; 0.2
            // centres on bin 18.
            double center = (neighbor.sample.guessFactor + 1.0) * MIDDLE;
            int nearestBin = (int) Math.round(center);
            for (int bin = Math.max(0, nearestBin - 2); bin <= Math.min(BINS - 1, nearestBin + 2); bin++) {
                double delta = bin - center;
                bins[bin] += weight * Math.exp(-0.5 * delta * delta / 1.5);
            }
        }

        // A wider smoothing picks the densest area; ties go to the lowest bin, and with all bins
        // empty it is bin 0.
        int bestCenter = MIDDLE;
        double bestScore = -1;
        for (int center = 0; center < BINS; center++) {
            double score = 0;
            for (int bin = Math.max(0, center - 2); bin <= Math.min(BINS - 1, center + 2); bin++) {
                double delta = bin - center;
                score += bins[bin] * Math.exp(-0.5 * delta * delta / 2.0);
            }
            if (score > bestScore) {
                bestScore = score;
                bestCenter = center;
            }
        }

        // Weighted mean bin within three of the peak, mapped back to -1..1: a mean of 18 gives (18
        // - 15) / 15 = 0.2, and no mass gives 0.
        double weightedBin = 0;
        double mass = 0;
        for (int bin = Math.max(0, bestCenter - 3); bin <= Math.min(BINS - 1, bestCenter + 3); bin++) {
            weightedBin += bin * bins[bin];
            mass += bins[bin];
        }
        double guessFactor = mass == 0 ? 0 : (weightedBin / mass - MIDDLE) / MIDDLE;
        // Needs both many neighbours and heavy weights: 35 neighbours with total weight 3 give
        // 1.94 x 0.5, capped to 0.84, while 9 with weight 1 give 0.5 x 0.25 = 0.125.
        double support = nearest.size() / 18.0;
        double evidence = totalWeight / (totalWeight + 3.0);
        double confidence = Math.min(0.84, support * evidence);
        return new Prediction(guessFactor, confidence);
    }

    private double distanceSquared(double[] a, double[] b) {
        double distance = 0;
        for (int i = 0; i < a.length; i++) {
            double delta = a[i] - b[i];
            distance += FEATURE_WEIGHTS[i] * delta * delta;
        }
        return distance;
    }

    /**
     * Base power is 500 / max(120, d) + 0.35, capped at 3, so 400 gives 1.6. With several
     * opponents it is capped at 1.2, or 1.5 against a target at 8 energy or less, and at 0.8 when
     * our energy is under 30; one on one it is capped at 1.4 under 15 energy.
     */
    private double choosePower(AdvancedRobot robot, double distance, double targetEnergy) {
        double power = Math.min(Rules.MAX_BULLET_POWER, 500.0 / Math.max(120.0, distance) + 0.35);
        if (robot.getOthers() > 1) {
            power = Math.min(power, targetEnergy <= 8 ? 1.5 : 1.2);
            if (robot.getEnergy() < 30) {
                power = Math.min(power, 0.8);
            }
        } else if (robot.getEnergy() < 15) {
            power = Math.min(power, 1.4);
        }
        // A target at 4 energy or less gets power energy / 4, whose damage of 4 per power just
        // covers what it has left; never below the 0.1 minimum.
        if (targetEnergy <= 4) {
            power = Math.min(power, Math.max(Rules.MIN_BULLET_POWER, targetEnergy / 4.0));
        }
        return Math.max(Rules.MIN_BULLET_POWER, power);
    }
}
