/*
 * Installs the packaged jar in a fresh Robocode home and checks the model that the robot saves in
 * its data folder. Both tests fight sample.Corners and read the saved knn.dat with Battle.model.
 * One checks that the bundled model carries over into the saved file, and that a second run loads
 * that file and adds to it. The other plants a truncated file and checks that it is reported and
 * replaced.
 */
package pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * The jar that the build made, installed in a fresh Robocode home as a user installs it, and the
 * model that it keeps in its data folder. Runs after the jar is packaged.
 */
public class InstallTest {
    /**
     * The versioned name selects the robot packaged in the jar rather than a class folder.
     */
    static final String ROBOTS = "pi.PineappleBot 1.0,sample.Corners";

    static File model(File home) {
        // Where the robot keeps its model, inside the data folder under the home's robots
        // directory.
        return new File(home, "robots/.data/pi/PineappleBot.data/knn.dat");
    }

    @Test
    public void freshInstallStartsFromTheBundledModelAndKeepsWhatItLearns() throws Exception {
        Map<String, Long> bundled = Battle.model(
                new File("target/classes/pi/PineappleBot.data/knn-bundled.dat"));
        // Bundled data must hold more than the counter and nothing on sample.Corners, so any
        // Corners samples later come from these battles.
        assertTrue(bundled.toString(), bundled.size() > 1 && !bundled.containsKey("sample.Corners"));
        File home = Battle.home("install", false, true);

        Battle first = Battle.run(home, 2, ROBOTS);
        // The versioned leader name shows that the engine ran the jar's robot.
        assertEquals("pi.PineappleBot 1.0", first.results.getTeamLeaderName());
        assertFalse(first.output.toString(), first.output.toString().contains("could not"));
        Map<String, Long> saved = Battle.model(model(home));
        // The saved file keeps every bundled enemy, adds Corners, and has a larger counter than
        // the bundled one.
        assertTrue(saved.toString(), saved.keySet().containsAll(bundled.keySet()) && saved.get("sample.Corners") > 0);
        assertTrue(saved.toString(), saved.get(null) > bundled.get(null));

        // A second run in the same home must load the saved file, so both counts grow again.
        Battle.run(home, 1, ROBOTS);
        Map<String, Long> again = Battle.model(model(home));
        assertTrue(again.toString(), again.get("sample.Corners") > saved.get("sample.Corners"));
        assertTrue(again.toString(), again.get(null) > saved.get(null));
    }

    @Test
    public void malformedModelIsReportedAndReplacedByOneThatLoads() throws Exception {
        File home = Battle.home("malformed", false, true);
        Files.createDirectories(model(home).getParentFile().toPath());
        // The file stops after two header ints, before the counter, so loading it must fail.
        Files.write(model(home).toPath(), new byte[] {'P', 'B', 'K', 'N', 0, 0, 0, 2});

        Battle battle = Battle.run(home, 2, ROBOTS);
        assertTrue(battle.output.toString(), battle.output.toString().contains("could not load its KNN model"));
        // The robot still fights and hits after the failed load.
        assertTrue(battle.hit.size() > 0);
        Map<String, Long> saved = Battle.model(model(home));
        assertTrue(saved.toString(), saved.get("sample.Corners") > 0);
        // The counter equals the Corners sample count, so nothing from the bundled model made it
        // into the replacement.
        assertEquals(saved.toString(), saved.get(null), saved.get("sample.Corners"));
    }
}
