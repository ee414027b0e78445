/*
 * Checks the rules of the game one at a time, mostly by calling GameCanvas methods on a second
 * canvas k that is never shown and by setting its fields by hand. k uses the same in-memory record
 * stores as the running MIDlet, so tests that read or write records call reset first. The last
 * test plays through the running MIDlet instead, ending each race by forcing one objectData slot
 * to a value until the race screen closes.
 */
package GalreDor;

import static GalreDor.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. Most run on a second canvas that is never shown, beside the running
 * MIDlet that owns the records.
 */
public class RulesTest {
    /**
     * The off-screen canvas is built with the running MIDlet and initialised once for the whole
     * class.
     */
    static GameCanvas k;
    /**
     * A 176 by 144 mutable image gives enterLevel something to draw on, since k has no display.
     */
    static Graphics g;

    @BeforeClass
    public static void offScreenCanvas() throws Exception {
        start();
        k = new GameCanvas(midlet);
        k.initGame();
        g = Image.createImage(176, 144).getGraphics();
    }

    private static void endRace(final int slot, final int value, final int state) throws InterruptedException {
        // The slot is written again every 10 ms because the race loop keeps updating objectData;
        // the value has to hold until a frame sees it and leaves screen 0.
        while (canvas.screenState == 0) {
            o()[slot] = value;
            Thread.sleep(10);
        }
        waitState(state);
    }

    private static void nextScreens(int state) throws InterruptedException {
        waitResultText();
        // Fire is tapped until the target screen appears, or the title if the game is over.
        do {
            tap(-5);
        } while (canvas.screenState != state && canvas.screenState != 2);
        waitState(state);
    }

    @Test
    public void recordHelpersReportMissingStoresRecordsAndSlots() throws Exception {
        reset();
        assertNull(k.readRecord("S9", 0));
        byte[] header = new byte[4];
        k.writeInt32(957, header, 0);
        // writeRecord returns the number of bytes written, and a store with only record 0 gives
        // null for record 1.
        assertEquals(4, k.writeRecord("S3", 0, 4, header));
        assertNull(k.readRecord("S3", 1));
        assertArrayEquals(header, k.readRecord("S3", 0));
        k.writeRecord("S0", 0, 4, header);
        // S0 gives bit 1 and S3 gives bit 8. Overwriting S3 with zeros clears its bit, so a slot
        // counts only if its first int32 is 957.
        assertEquals(1 | 8, k.readSaveFlags());
        k.writeRecord("S3", 0, 4, new byte[4]);
        assertEquals(1, k.readSaveFlags());
    }

    @Test
    public void int32IsLittleEndianAndKeepsTheSign() {
        byte[] b = new byte[8];
        // writeInt32 returns the offset after the four bytes. 0x01020384 is stored low byte first,
        // with 0x84 at b[0] and 1 at b[3], and reading it back keeps negative values and
        // Integer.MIN_VALUE.
        assertEquals(4, k.writeInt32(0x01020384, b, 0));
        assertEquals(8, k.writeInt32(-2, b, 4));
        assertEquals(0x84, b[0] & 0xff);
        assertEquals(1, b[3]);
        assertEquals(0x01020384, k.readInt32(b, 0));
        assertEquals(-2, k.readInt32(b, 4));
        k.writeInt32(Integer.MIN_VALUE, b, 0);
        assertEquals(Integer.MIN_VALUE, k.readInt32(b, 0));
    }

    @Test
    public void keysMapToGameBitsAndATapBetweenFramesCounts() {
        k.screenState = 4;
        k.keyPressed(-5);
        k.keyReleased(-5);
        int seen = 0;
        for (int frame = 0; frame < 3; frame++) {
            // Press and release both happen before the first update, yet one update reports
            // keysPressed as 16. Later updates report nothing, and keysDown is 0, so a tap shorter
            // than a frame counts exactly once.
            k.updateInputQueued();
            if (k.keysPressed == 16) {
                seen++;
            }
        }
        assertEquals(1, seen);
        assertEquals(0, k.keysDown);
        // Each pair is a key code and the bits it sets in keyState. Several codes share a bit,
        // such as -1 and 50 both setting 4, and some set two bits, such as 55 setting 9 and 42
        // setting 144.
        int[][] map = {{-1, 4}, {-2, 8}, {-3, 1}, {-4, 2}, {50, 4}, {52, 1}, {53, 16}, {55, 9}, {35, 64}, {42, 144}, {-6, 16}};
        for (int i = 0; i < map.length; i++) {
            k.keyPressed(map[i][0]);
            assertEquals("key " + map[i][0], map[i][1], k.keyState);
            k.keyReleased(map[i][0]);
            assertEquals(0, k.keyState);
        }
        // in a race the left soft key is back
        k.screenState = 0;
        k.keyPressed(-6);
        assertEquals(64, k.keyState);
        k.keyReleased(-6);
    }

    @Test
    public void drawTextBreaksAtAtSignsAndWidth() {
        // The result is the y after the text, with 12-pixel lines. An @ forces a new line, giving
        // 24, and a 40-pixel width breaks six words onto at least three lines.
        assertEquals(12, k.drawText("one two", null, 88, 0, 17, 0, 0, 8, 12, 176));
        assertEquals(24, k.drawText("one@two three", null, 88, 0, 17, 0, 0, 8, 12, 176));
        assertTrue(k.drawText("one two three four five six", null, 88, 0, 17, 0, 0, 8, 12, 40) >= 36);
        // a negative y centres the block on -y: two lines around 72 start at 60
        assertEquals(60 + 24, k.drawText("one@two three", null, 88, -72, 17, 0, 0, 8, 12, 176));
    }

    @Test
    public void speedEasesTowardItsTargetAndBrakesToZero() {
        k.accelRate = 3072;
        k.topSpeed = 4608;
        int[] o = k.objectData;
        o[11] = 0;
        o[12] = 3072;
        k.updateSpeed(0, 0);
        // With accelRate 3072, speed 0 rises to 513 toward a target of 3072, and 3072 rises by 384
        // toward 4608. Above its target, 3000 falls to 2936 toward 2000, and with the brake
        // argument set to 1, 100 drops straight to 0.
        assertEquals(513, o[11]);
        o[11] = 3072;
        o[12] = 4608;
        k.updateSpeed(0, 0);
        assertEquals(3072 + 384, o[11]);
        o[11] = 3000;
        o[12] = 2000;
        k.updateSpeed(0, 0);
        assertEquals(2936, o[11]);
        o[11] = 100;
        k.updateSpeed(0, 1);
        assertEquals(0, o[11]);
    }

    @Test
    public void colliderIsTheSlowerCarAheadInReach() {
        int[] o = k.objectData;
        Arrays.fill(o, 0);
        k.objectCount = 3;
        o[2] = 0;
        o[0] = -8192;
        o[11] = 3000;
        o[15 + 2] = 1000 << 8;
        o[30 + 2] = 10 << 8;
        o[30 + 13] = -8192;
        o[30 + 11] = 1000;
        // Objects are 15 ints apart. Object 1 is 1000 units ahead, out of reach, and object 2 is
        // 10 ahead at speed 1000, slower than the player's 3000, so object 2 is found.
        assertEquals(2, k.findCollider(0, 0, 9216));
        o[30 + 13] = 8192;
        // Object 2 is no longer found once it changes lane, once 0x80 is set in its field 4, once
        // it is behind the player, or once it is 200 units ahead and faster.
        assertEquals(-1, k.findCollider(0, 0, 9216));
        o[30 + 13] = -8192;
        o[30 + 4] = 0x80;
        assertEquals(-1, k.findCollider(0, 0, 9216));
        o[30 + 4] = 0;
        o[30 + 2] = 0;
        o[2] = 10 << 8;
        assertEquals(-1, k.findCollider(0, 0, 9216));
        o[30 + 11] = 4000;
        o[2] = 0;
        o[30 + 2] = 200 << 8;
        assertEquals(-1, k.findCollider(0, 0, 9216));
    }

    @Test
    public void aLevelBuildsTheSameRoadEachTime() {
        k.enterLevel(5, false, 0, g);
        byte[] height = (byte[]) k.roadHeight.clone();
        byte[] bend = (byte[]) k.roadBend.clone();
        byte[] sets = (byte[]) k.roadSpriteSet.clone();
        k.enterLevel(6, false, 0, g);
        // Level 6 builds a different road, so the second build of level 5 matching the first shows
        // each level's road comes out the same every time.
        assertFalse(Arrays.equals(height, k.roadHeight));
        k.enterLevel(5, false, 0, g);
        assertArrayEquals(height, k.roadHeight);
        assertArrayEquals(bend, k.roadBend);
        assertArrayEquals(sets, k.roadSpriteSet);
    }

    @Test
    public void aSavedRaceComesBackWhole() throws Exception {
        reset();
        k.levelIndex = 3;
        k.enterLevel(3, false, 0, g);
        k.screenState = 0;
        k.lives = 2;
        k.score = 1234;
        k.maxLevel = 4;
        k.carType = 2;
        k.objectData[2] = 5000 << 8;
        k.saveProgress();
        int[] saved = (int[]) k.objectData.clone();
        k.lives = 9;
        k.score = 0;
        k.carType = 0;
        k.objectData[2] = 0;
        // Loading the save ignores the level argument and restores level 3 with the lives, score,
        // unlocks, car and every int of objectData.
        k.enterLevel(0, true, 0, g);
        assertEquals(3, k.levelIndex);
        assertEquals(2, k.lives);
        assertEquals(1234, k.score);
        assertEquals(4, k.maxLevel);
        assertEquals(2, k.carType);
        assertArrayEquals(saved, k.objectData);
    }

    @Test
    public void everyLossCostsALifeAndGameOverEntersTheTable() throws Exception {
        reset();
        newGame(0);
        go(-5, 0);
        // Empty fuel in slot 5 ends the race on 299 and costs a life; slot 9 at zero ends it on
        // 399 and costs another.
        endRace(5, 0, 299);
        assertEquals(2, canvas.lives);
        nextScreens(7);
        go(-5, 0);
        endRace(9, 0, 399);
        assertEquals(1, canvas.lives);
        nextScreens(7);
        go(-5, 0);
        // Because + binds tighter than <<, this is (trackLength + 10) << 8. It puts slot 17 past
        // the end, which ends the race on 99 with the last life gone.
        endRace(17, canvas.trackLength + 10 << 8, 99);
        assertEquals(0, canvas.lives);
        int score = canvas.score;
        assertTrue(score > 0);
        assertEquals(score, canvas.highScores[0][0]);
        // The new top score is entered with a name of three spaces, and the first game leaves 15
        // in highLevels[0][1].
        assertEquals("   ", canvas.highNames[0][0].toString());
        assertEquals(15, canvas.highLevels[0][1]);
        nextScreens(2);
        newGame(0);
        assertEquals(3, canvas.lives);
        go(-5, 0);
        // A new game restores three lives. Putting the player's own z past the end gives 499,
        // which also costs a life.
        endRace(2, canvas.trackLength + 10 << 8, 499);
        assertEquals(2, canvas.lives);
    }
}
