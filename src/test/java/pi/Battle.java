/*
 * Builds a throwaway Robocode home under target/homes and runs whole battles in the real engine,
 * collecting our robot's console output, its bullet ids and its final results. home wipes any
 * earlier home of that name, then copies in the sample robots and either the packaged jar or the
 * pi class tree. run takes that folder, records each turn through a listener, and closes the
 * engine afterwards. hitRate and model turn the collected sets and a saved model file into numbers
 * the tests assert on.
 */
package pi;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;

/** Runs a battle in the real Robocode engine and keeps what the tests check of our robot. */
final class Battle {
    /**
     * Console text of robot index 0, appended once per turn for the whole battle.
     */
    final StringBuilder output = new StringBuilder();
    /**
     * Keyed "round:bulletId" because bullet ids restart each round; a set, so a bullet seen on
     * many turns counts once.
     */
    final Set<String> fired = new HashSet<>();
    /**
     * Ids from fired whose snapshot reached HIT_VICTIM on some turn, so hit is always a subset of
     * fired.
     */
    final Set<String> hit = new HashSet<>();
    /**
     * Null until onBattleCompleted runs, so a battle that never completes leaves it null.
     */
    BattleResults results;

    /**
     * A Robocode home under target/ with the sample robots' jar and our robot: its class folder
     * (target/classes, with or without the bundled model), or else the jar that the build made.
     */
    static File home(String name, boolean classFolder, boolean bundledModel) throws Exception {
        Path home = Paths.get("target", "homes", name), robots = home.resolve("robots");
        // Reverse order deletes children before their folders, so each folder is empty when its
        // turn comes; failed deletes are ignored.
        if (Files.exists(home)) try (Stream<Path> old = Files.walk(home)) {
            old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        Files.createDirectories(robots);
        // Locates the jar or folder holding sample.Walls on the test classpath and copies it under
        // its own file name.
        Path samples = Paths.get(sample.Walls.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(samples, robots.resolve(samples.getFileName()));
        if (!classFolder) {
            // This needs the jar from the package phase to exist already.
            Files.copy(Paths.get("target", "pineapplebot-1.0.jar"), robots.resolve("pineapplebot-1.0.jar"));
            return home.toFile();
        }
        Path classes = Paths.get("target", "classes");
        try (Stream<Path> files = Files.walk(classes.resolve("pi"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Without the bundled model the robot starts from an empty model.
                if (!bundledModel && file.toString().endsWith("knn-bundled.dat")) continue;
                // Relativizing against target/classes keeps the pi/ prefix, so the package path
                // under robots matches the classes.
                Path copy = robots.resolve(classes.relativize(file));
                // Files.walk yields a folder before its contents, so parents exist before files
                // are copied into them.
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return home.toFile();
    }

    /** The robots are named as getLocalRepository takes them, ours first. */
    static Battle run(File home, int rounds, String robots) {
        Battle battle = new Battle();
        RobocodeEngine engine = new RobocodeEngine(home);
        try {
            engine.addBattleListener(new BattleAdaptor() {
                @Override
                public void onTurnEnded(TurnEndedEvent event) {
                    // Index 0 is ours only because the robot list names ours first.
                    IRobotSnapshot ours = event.getTurnSnapshot().getRobots()[0];
                    battle.output.append(ours.getOutputStreamSnapshot());
                    for (IBulletSnapshot bullet : event.getTurnSnapshot().getBullets()) {
                        if (bullet.getOwnerIndex() != 0) continue;
                        String id = event.getTurnSnapshot().getRound() + ":" + bullet.getBulletId();
                        battle.fired.add(id);
                        // Every id was added to fired just above, so a hit is also counted as
                        // fired.
                        if (bullet.getState() == BulletState.HIT_VICTIM) battle.hit.add(id);
                    }
                }

                @Override
                public void onBattleCompleted(BattleCompletedEvent event) {
                    // Indexed results follow robot order, not rank, so [0] is ours even if it
                    // lost.
                    battle.results = event.getIndexedResults()[0];
                }
            });
            // The true flag makes runBattle wait until the battle is over, so the listener has
            // filled the fields before run returns.
            engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                    engine.getLocalRepository(robots)), true);
        } finally {
            // Closing in finally releases the engine even when runBattle throws.
            engine.close();
        }
        return battle;
    }

    double hitRate() {
        // Zero rather than NaN when nothing was fired; for example, 12 hits of 30 fired gives 0.4.
        return fired.isEmpty() ? 0 : (double) hit.size() / fired.size();
    }

    /**
     * The sample count per enemy in a model file, read as KnnTargeting.save writes it; the key null
     * holds the sample counter.
     */
    static Map<String, Long> model(File file) throws IOException {
        // Insertion order follows the file, and the null key goes in first for the counter.
        Map<String, Long> model = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Two header ints that KnnTargetingTest writes as magic and version, skipped
            // unchecked.
            in.readInt();
            in.readInt();
            model.put(null, in.readLong());
            for (int enemies = in.readInt(); enemies > 0; enemies--) {
                String name = in.readUTF();
                // Stored as a long to match the counter's type, though the file holds an int.
                long samples = in.readInt();
                // Each sample is seven 8-byte values: five feature doubles, a guess factor and a
                // long, so 3 samples skip 168 bytes; a short file throws EOFException.
                in.readFully(new byte[(int) samples * 7 * 8]);
                model.put(name, samples);
            }
            // A byte after the last enemy makes the file invalid, matching what load refuses.
            if (in.read() != -1) throw new IOException("trailing bytes in " + file);
        }
        return model;
    }
}
