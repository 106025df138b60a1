package pi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Whole battles of the robot from target/classes in the real engine against sample robots. */
public class BattleTest {

    /** The battle ran to its end with no error from our robot, which fired bullets that hit. */
    static void assertFoughtAndHit(Battle battle) {
        String output = battle.output.toString();
        assertTrue(output, battle.results != null && battle.results.getTeamLeaderName().startsWith("pi.PineappleBot"));
        assertFalse(output, output.contains("Exception") || output.contains("Error"));
        assertTrue("bullet damage " + battle.results.getBulletDamage(), battle.results.getBulletDamage() > 100);
        assertTrue(battle.hit.size() + " of " + battle.fired.size() + " hit", battle.hit.size() > 10);
    }

    @Test
    public void oneOnOneFiresAndHits() throws Exception {
        assertFoughtAndHit(Battle.run(Battle.home("duel", true, true), 3, "pi.PineappleBot*,sample.SpinBot"));
    }

    @Test
    public void meleeFiresHitsAndFinishes() throws Exception {
        assertFoughtAndHit(Battle.run(Battle.home("melee", true, true), 3,
                "pi.PineappleBot*,sample.Crazy,sample.SpinBot,sample.Walls"));
    }

    /** From an empty model, the learned guess factors must improve the aim, not pull it back to head-on. */
    @Test
    public void learningKeepsTheAimOnTarget() throws Exception {
        Battle battle = Battle.run(Battle.home("learning", true, false), 6, "pi.PineappleBot*,sample.Walls");
        assertTrue("hit rate " + battle.hitRate(), battle.hitRate() > 0.3);
    }
}
