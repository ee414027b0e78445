/*
 * Plays each job through the MIDlet running in the shared headless emulator, using Phone's taps,
 * soft commands and waits, and reads the canvas's fields directly to check the result. Screens are
 * told apart by canvas.screenState; going by the asserts and helpers, 2 is the title, 4 the main
 * menu, 6 the car choice, 7 level select, 0 a race, 9 the menu that Stop opens, 600 the high
 * scores, 700 and 800 the slot lists, and 10 and 11 help. Each test relies on the menu item that
 * the taps before it have selected.
 */
package GalreDor;

import static GalreDor.Phone.*;
import static org.junit.Assert.*;

import org.microemu.MIDletBridge;
import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of ../shared/jobs.md, played through the running MIDlet.
 */
public class JobsTest {

    /**
     * A fresh phone before every test deletes every record store and returns to the title, so no
     * save, unlock or high score carries from one test to the next.
     */
    @Before
    public void freshPhone() throws Exception {
        reset();
    }

    private void startRace(int car) throws InterruptedException {
        newGame(car);
        // Firing on level select starts the race on the selected level and waits until the race
        // screen takes keys.
        go(-5, 0);
    }

    private void quitRaceToTitle() throws InterruptedException {
        // From the Stop menu, two downs and fire select its third item, which leads back to the
        // title.
        command(midlet.stopCommand);
        waitState(9);
        tap(-2);
        tap(-2);
        go(-5, 2);
    }

    /** A race restored at savedZ has moved on a little since, or was put behind a car it hit. */
    private static void assertResumedAt(int savedZ) {
        // Going by how the tests use it, objectData[2] is the player's z in 8.8 fixed point. The
        // window runs from 20 units behind the save to 150 ahead, so the check still passes after
        // a collision has put the car back or after a few frames of driving since the restore.
        int z = o()[2];
        assertTrue("at " + (z >> 8) + ", saved at " + (savedZ >> 8), z >= savedZ - (20 << 8) && z < savedZ + (150 << 8));
    }

    @Test
    public void startShowsTheTitleWithCommandsFromDataDat() throws Exception {
        // The labels are compared with fixed strings, so a change to the command text in the data
        // file breaks this test.
        assertEquals("OK", midlet.okCommand.getLabel());
        assertEquals("Exit", midlet.exitCommand.getLabel());
        assertEquals("Select", midlet.selectCommand.getLabel());
        assertEquals("Back", midlet.backCommand.getLabel());
        assertEquals("Stop", midlet.stopCommand.getLabel());
        assertEquals(2, canvas.screenState);
        // sprite 0, one flat colour, stretched over the whole title image
        int[] pixels = new int[176 * 144];
        // The title image is 176 by 144. Checking its first and last pixel shows that the single
        // colour covers the whole image.
        canvas.screenImages[0].getImage().getRGB(pixels, 0, 176, 0, 0, 176, 144);
        assertEquals(0xff224488, pixels[0]);
        assertEquals(0xff224488, pixels[176 * 144 - 1]);
        assertEquals("Press any key", canvas.textLines[5].toString());
    }

    @Test
    public void mainMenuWrapsAndLeadsToItsScreens() throws Exception {
        go(-5, 4);
        tap(-1);
        // Going up from item 0 wraps to the last item, 3, and going down from there wraps back to
        // 0, so the menu has four items.
        assertEquals(3, canvas.selectedItem);
        tap(-2);
        assertEquals(0, canvas.selectedItem);
        tap(-2);
        // Item 1 opens help at screen 10, and the Back command returns to the main menu.
        go(-5, 10);
        command(midlet.backCommand);
        waitState(4);
        tap(-2);
        tap(-2);
        go(-5, 600);
        // Key 35 maps to the back bit 64 in RulesTest. Here it steps back from the high scores to
        // the main menu and then to the title.
        go(35, 4);
        go(35, 2);
    }

    @Test
    public void newGameChoosesACarThenAnUnlockedLevel() throws Exception {
        newGame(2);
        assertEquals(2, canvas.carType);
        assertEquals(0, canvas.selectedLevel);
        // With only level 0 unlocked, going up on level select leaves the selection at 0 and stays
        // on screen 7.
        tap(-1);
        assertEquals(7, canvas.screenState);
        assertEquals(0, canvas.selectedLevel);
        go(-5, 0);
        assertEquals(0, canvas.levelIndex);
        // Level 0's track is 16 << 8 long in the same fixed point as z.
        assertEquals(16 << 8, canvas.trackLength);
        assertEquals(2 + 3, canvas.objectCount);
        assertEquals(0, canvas.attractMode);
    }

    @Test
    public void raceRespondsToTheControls() throws Exception {
        startRace(0);
        press(-1);
        waitFor("full speed", 10, new Condition() {
            public boolean holds() {
                // Holding up raises the speed in objectData[11] until it equals accelRate, the
                // speed the car settles at without a boost.
                return o()[11] == canvas.accelRate;
            }
        });
        tap(-4);
        // One tap of -4 moves the car into lane 0, as objectData[13] shows.
        assertEquals(0, o()[13]);
        release(-1);
        press(-2);
        waitFor("the car to stop", 10, new Condition() {
            public boolean holds() {
                return o()[11] == 0;
            }
        });
        // with the brake held the car stands still, so only the boost burns fuel
        int fuel = o()[5];
        tap(-5);
        assertTrue(canvas.boostFrames > 0);
        waitFor("the boost to end", 10, new Condition() {
            public boolean holds() {
                return canvas.boostFrames == 0;
            }
        });
        release(-2);
        // Fuel, in objectData[5], is read before the boost and after it ends. The brake holds the
        // car still, so driving burns no fuel and the whole drop of more than 3000 comes from the
        // boost.
        assertTrue("a boost burns fuel: " + (fuel - o()[5]), fuel - o()[5] > 3000);
        // drive into the next fuel can
        press(-1);
        final int[] low = {o()[5]};
        long end = System.currentTimeMillis() + 60000;
        // The loop stops at the first pickup, at the end of the race, or after 60 seconds. Each
        // pass records the lowest fuel seen so far and steers one lane at a time toward
        // patternSeed << 8, unless patternSeed is -1.
        while (canvas.pickupCount == 0 && canvas.screenState == 0 && System.currentTimeMillis() < end) {
            low[0] = Math.min(low[0], o()[5]);
            int lane = canvas.patternSeed << 8;
            if (canvas.patternSeed != -1 && lane != o()[13]) {
                tap(lane < o()[13] ? -3 : -4);
            }
            Thread.sleep(30);
        }
        release(-1);
        assertEquals(1, canvas.pickupCount);
        // The can has refuelled the car if its fuel is now above the lowest level seen while
        // driving to it.
        assertTrue("a fuel can refuels", o()[5] > low[0]);
    }

    @Test
    public void winningALevelUnlocksTheNextWithABonus() throws Exception {
        startRace(0);
        // chase returns once the race screen is left; 199 is the win screen.
        chase(120);
        assertEquals(199, canvas.screenState);
        assertEquals(1, canvas.maxLevel);
        assertEquals(3, canvas.lives);
        assertTrue(canvas.score > 0);
        // The score equals levelBonus, so all of the score so far comes from the win bonus.
        assertEquals(canvas.score, canvas.levelBonus);
        waitResultText();
        // Screen 203 follows the result, and firing again opens level select on the newly unlocked
        // level 1.
        go(-5, 203);
        go(-5, 7);
        assertEquals(1, canvas.selectedLevel);
        // the table shown while this game goes on keeps its score out
        go(-5, 0);
        quitRaceToTitle();
        go(-5, 4);
        tap(-2);
        tap(-2);
        go(-5, 600);
        // While this game goes on, its score stays out of the table, so the top entry for car 0 is
        // still 0.
        assertEquals(0, canvas.highScores[0][0]);
        go(35, 4);
    }

    @Test
    public void stopSavesTheRaceAndResumeRestoresIt() throws Exception {
        startRace(0);
        press(-1);
        Thread.sleep(3000);
        command(midlet.stopCommand);
        waitState(9);
        release(-1);
        byte[] save = canvas.readRecord("S0", 0);
        // The first int32 of the save must be 957; readSaveFlags in RulesTest counts a slot only
        // when it holds this value. The car's z is read from offset 237 + 2 * 4, where this test
        // expects objectData[2] in the record.
        assertEquals(957, canvas.readInt32(save, 0));
        int savedZ = canvas.readInt32(save, 237 + 2 * 4);
        assertTrue(savedZ > 100 << 8);
        // Firing on the first item of the Stop menu resumes the saved race.
        go(-5, 0);
        assertResumedAt(savedZ);
        // the phone pausing the MIDlet does the same
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        waitState(9);
        assertEquals(957, canvas.readInt32(canvas.readRecord("S0", 0), 0));
    }

    @Test
    public void pauseMenuSavesTheRaceToASlot() throws Exception {
        startRace(0);
        command(midlet.stopCommand);
        waitState(9);
        tap(-2);
        go(-5, 700);
        assertEquals("Empty", canvas.slotNames[1].toString());
        tap(-2);
        go(-5, 9);
        // Saving sets a bit for each slot, so 1 | 4 means S0, the autosave, and S2. The saved
        // record is a byte-for-byte copy of S0.
        assertEquals(1 | 4, canvas.readSaveFlags());
        assertArrayEquals(canvas.readRecord("S0", 0), canvas.readRecord("S2", 0));
        tap(-2);
        go(-5, 700);
        // After the save, the second entry of the slot list shows the slot's name in place of
        // "Empty".
        assertEquals("Slot 2", canvas.slotNames[1].toString());
    }

    @Test
    public void playContinuesOrLoadsASavedRace() throws Exception {
        startRace(1);
        press(-1);
        Thread.sleep(3000);
        release(-1);
        command(midlet.stopCommand);
        waitState(9);
        tap(-2);
        go(-5, 700);
        tap(-2);
        tap(-2);
        go(-5, 9);
        // Two more downs select the third slot, so this save goes to S3. Its z is kept to check
        // the load later.
        final int slotZ = canvas.readInt32(canvas.readRecord("S3", 0), 237 + 2 * 4);
        go(-5, 0);
        Thread.sleep(1000);
        quitRaceToTitle();
        go(-5, 4);
        // With saves present, Play leads to screen 5 instead of the car choice.
        go(-5, 5);
        // Continue resumes the autosave
        go(-5, 0);
        assertEquals(1, canvas.carType);
        quitRaceToTitle();
        go(-5, 4);
        go(-5, 5);
        tap(-2);
        tap(-2);
        go(-5, 800);
        assertEquals(1, canvas.lastHitPos);
        // The load list has only S3, so it is entry 0. lastHitPos is 1, the value set while this
        // list is open.
        assertEquals("Slot 3", canvas.slotNames[0].toString());
        go(-5, 0);
        assertResumedAt(slotZ);
    }

    @Test
    public void helpPagesScrollALineAtATime() throws Exception {
        go(-5, 4);
        tap(-2);
        go(-5, 10);
        go(-5, 11);
        // On a help page, trackLength holds 48 and not a track length. A scrollLimit beyond 144
        // minus the subtitle height means the page is taller than the space left for it, so it can
        // scroll.
        assertEquals(48, canvas.trackLength);
        assertTrue(canvas.scrollLimit > 144 - canvas.subtitleHeight);
        press(-2);
        release(-2);
        waitFor("one line down", 3, new Condition() {
            public boolean holds() {
                return canvas.scrollPos == -12;
            }
        });
        // After another 300 ms the position must still be -12: one press and release moves the
        // page by exactly one 12-pixel line and does not repeat.
        Thread.sleep(300);
        assertEquals(-12, canvas.scrollPos);
        press(-1);
        release(-1);
        waitFor("one line up", 3, new Condition() {
            public boolean holds() {
                return canvas.scrollPos == 0;
            }
        });
        go(-5, 10);
    }

    @Test
    public void highScoreTablesPageByCarAndSurviveInS0() throws Exception {
        // The score is set only in memory, and the autosave that Stop makes writes it to S0.
        // Clearing it before going to the main menu shows that 777 comes back from S0 and not from
        // memory.
        canvas.highScores[2][0] = 777;
        startRace(0);
        command(midlet.stopCommand);
        waitState(9);
        canvas.highScores[2][0] = 0;
        tap(-2);
        tap(-2);
        go(-5, 2);
        go(-5, 4);
        assertEquals(777, canvas.highScores[2][0]);
        tap(-2);
        tap(-2);
        go(-5, 600);
        // On screen 600, trackLength holds the page index. Right pages up to 2 and left back to 1,
        // one table for each car.
        assertEquals(0, canvas.trackLength);
        tap(-4);
        tap(-4);
        assertEquals(2, canvas.trackLength);
        tap(-3);
        assertEquals(1, canvas.trackLength);
        command(midlet.backCommand);
        waitState(4);
    }

    @Test
    public void idleTitleStartsADemoRaceUntilAKey() throws Exception {
        // With no key pressed, the title starts a race with attractMode 1 within 20 seconds. The z
        // check one second later shows that the demo car is moving.
        waitFor("the demo race", 20, new Condition() {
            public boolean holds() {
                return canvas.screenState == 0 && canvas.attractMode == 1;
            }
        });
        Thread.sleep(1000);
        assertTrue(o()[2] > 0);
        // Any key ends the demo and goes to the main menu.
        tap(-1);
        waitState(4);
        assertEquals(0, canvas.attractMode);
    }

    @Test
    public void cheatOpensEveryLevelAndWinsOnStar() throws Exception {
        startRace(0);
        // There are sixteen key codes, the same length as the keyHistory array that reset clears,
        // and they are sent directly with 30 ms gaps instead of the slower tap.
        int[] keys = {53, 53, 50, 54, 54, 54, 53, 53, 53, 52, 52, 52, 54, 54, 53, 53};
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
            display().keyReleased(keys[i]);
            Thread.sleep(30);
        }
        Thread.sleep(200);
        assertTrue(canvas.cheatActivated);
        press(-5);
        // With the cheat on, tapping 42 while fire is held wins the race at once.
        tap(42);
        release(-5);
        waitFor("a win", 5, new Condition() {
            public boolean holds() {
                return canvas.screenState == 199;
            }
        });
        waitResultText();
        go(-5, 203);
        go(-5, 7);
        // The cheat unlocks every level, so level select opens on 19, and left steps down to 18,
        // which the race then loads.
        assertEquals(19, canvas.selectedLevel);
        tap(-3);
        assertEquals(18, canvas.selectedLevel);
        go(-5, 0);
        assertEquals(18, canvas.levelIndex);
    }
}
