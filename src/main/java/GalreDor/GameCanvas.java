package GalreDor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Single canvas that runs the whole game: input, menus, save records, road projection, traffic and
 * the race loop. All coordinates assume a 176x144 screen.
 */
public class GameCanvas extends Canvas {

    public static final byte toneData[] = {
        2, 74, 58, 64, 4, 0, 19, 20, -53, -25,
        41, 93, 69, -81, 80, -43, -64, 0
    };
    public static final byte frameSetOne[] = {
        9, 10, 11, -10, -9, 12, 13, 14, 15, -14, -13, -12
    };
    public byte frameSetZero[] = {
        2, 3, 4, -3, -2, 5, 6, 7, 8, -7, -6, -5
    };
    public byte frameSetTwo[] = {
        16, 17, 18, -17, -16, 19, 20, 21, 22, -21, -20, -19
    };
    /**
     * Each row is an eight-frame sprite sequence picked by the depth-list type (kind >> 1), and
     * the column is the depth frame (dist << 8) / 3510, which stays in 0..6 for dist < 96. A
     * negative entry draws that sprite mirrored.
     */
    public static final byte animTable[][] = {
        {
            30, 31, 32, 33, 34, 35, 36, 36
        }, {
            37, 38, 39, 40, 41, 42, 43, 43
        }, {
            44, 45, 46, 47, 48, 49, 50, 50
        }, {
            -44, -45, -46, -47, -48, -49, -50, -50
        }, {
            51, 52, 53, 54, 55, 56, 57, 57
        }, {
            -79, -80, -81, -82, -83, -84, -85, -85
        }, {
            58, 59, 60, 61, 62, 63, 64, 64
        }, {
            65, 66, 67, 68, 69, 70, 71, 71
        }, {
            72, 73, 74, 75, 76, 77, 78, 78
        }, {
            79, 80, 81, 82, 83, 84, 85, 85
        }, {
            -58, -59, -60, -61, -62, -63, -64, -64
        }, {
            23, 24, 25, 26, 27, 28, 29, 29
        }, {
            94, 94, 94, 94, 94, 94, 94, 94
        }
    };

    // Input
    public int queueHead;
    public int queueTail;
    public int keyState = 0;
    public int queuedKeys = 0;
    public int pressQueue[];
    public int releaseQueue[];
    public int keysDown = 0;
    public int prevKeysDown = 0;
    public int keysPressed = 0;
    public int lastKeyCode;
    public Random random;
    public int screenState;
    public int lastScreenState;
    public int prevScreenState;
    private GalreDor_2 main;
    public int frameCounter;
    public int selectedItem;
    public int itemY[];
    public int itemWidth[];
    public int keyHistory[];
    public int keyHistoryIndex;
    /**
     * Key codes that must appear in keyHistory, in this order, starting at any position of the
     * 16-entry ring, to set cheatActivated.
     */
    public static int cheatSequence[] = {
        53, 53, 50, 54, 54, 54, 53, 53, 53, 52,
        52, 52, 54, 54, 53, 53
    };
    public boolean cheatActivated;
    public int platformState;
    public int subtitleHeight;
    public int scrollPos;
    public int scrollDelta;
    public int scrollLimit;
    public boolean visible = false;
    public boolean lastVisible = false;
    public ImageBuffer screenImages[];
    public StringBuffer textLines[];
    public StringBuffer inputBuffer;
    public StringBuffer slotNames[];
    public int inputLength;
    public int inputActive;
    public int activeItem;
    public int charRepeat;
    public int caretPos;
    public int inputFrame;
    public int lastInputKey;
    public String charTable = " ABCDEFGHIJKLMNOPQRSTUVWXYZ.0123456789";

    // Sprites
    public int spriteCount;
    public int spriteWidths[];
    public int spriteHeights[];
    public int spriteOffsets[];
    public byte levelData[];
    public int spriteFlags[];
    public int spriteSrcY[];
    public int cachedSprite;
    public ImageBuffer scratchBuffer = null;
    public ImageBuffer spriteSheet;
    public ImageBuffer spriteImage;
    public short spritePixels[];

    // Sound
    public Sound sound;
    public int soundGain;
    public int lightsOn;
    public int VibraOn;
    public int soundAvailable;
    public Runtime runtime;
    public int legacyNokia;
    /**
     * Gains a settings menu can choose from. The chosen entry index is the menu item index, and 0
     * mutes playSound entirely.
     */
    public static final int gainLevels[] = {
        0, 1, 127, 255
    };
    public byte toneB[];
    public ImageBuffer tempImages[];
    public int offsetX;
    public int offsetY;
    /**
     * Fields from here to the end of the class are shared race state. objectData[] carries most
     * per-car values, and these hold the player-only extras.
     */
    public byte steerLeftHeld = 0;
    public byte autoSteer = 1;
    public byte autoAccel = 0;
    public int bonusCount;
    public int attractMode;
    public int carType;
    public int accelRate;
    public int rivalSpeedLimit;
    public int topSpeed;
    public int boostFrames;
    public int crashFrame;
    public int hitTimer;
    public int blinkTimer;
    public byte dragTable[];
    public int levelIndex;
    public int maxLevel;
    public byte steerSeq[];
    public byte steerValue;
    public int stunState;
    public int steerIndex;
    public byte sideData[];
    public int turnDir;
    public int playerIdx;
    public int spareCounter = 0;
    public int trackLength;
    public int obstacleSpacing;
    public int patternSeed;
    public int lastHitPos;
    public int selectedLevel;
    public int lives;
    public int pickupCount;
    public int levelBonus;
    public int score;
    public int recordFlag;
    public int highScores[][];
    public int highLevels[][];
    public StringBuffer playerInitials;
    public StringBuffer highNames[][];
    public int roadOffset;
    public int horizonY;
    public int themeIndex;
    /**
     * Divisor that turns per-frame movement into frame-time movement. Steps are scaled by 2560 /
     * timeScale, so 2560 (its floor) means unscaled steps.
     */
    public int timeScale = 2560;
    public int bannerY;
    public int bannerVel;
    public int bannerX;
    public int bannerOffset;
    public byte roadHeight[];
    public byte roadBend[];
    public byte roadSpriteSet[];
    public byte horizonCurve[];
    public short trackObjects[][];
    public int rowWidth[];
    public int rowZ[];
    public int rowX[];
    public int spriteType[];
    public int spriteCenterX[];
    public int spriteBaseY[];
    public int spriteFrame[];
    public int spriteLeft[];
    public int spriteTop[];
    public int spriteZ[];
    public int spriteW[];
    public int spriteH[];
    public int spriteSpeed[];
    public int spriteId[];
    public int carX;
    public int carY;
    public int carW;
    public int carH;
    public int sortList[];
    public int objectCount;
    public int defaultSpeed;
    public int altSpeed;

    // Per-object state, 15 ints per object
    public int objectData[];

    // 1 marks a bonus level, whose win adds a life
    public static final byte bonusLevelFlags[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 1, 0, 0, 0, 1, 0
    };
    public int menuTimer;
    public int musicGain;
    public int puffLeft;
    public int puffRight;
    public int tickCount;
    public boolean paused = false;
    public int roadColor;
    public int edgeColor;
    public int lineColor;
    public int skyColor;

    // Returns a pooled blank image of inW by inH, cleared to black
    public ImageBuffer allocBuffer(ImageBuffer inBuffer, int inW, int inH) {
        releaseBuffer(inBuffer);
        if (tempImages == null) {
            tempImages = new ImageBuffer[50];
        }
        int i;
        // Looks for a free buffer of the same size so repeated screens do not allocate new images.
        for (i = 0; i < 50 && (tempImages[i] == null || tempImages[i].getSourceType() != 0 || tempImages[i].getWidth() != inW || tempImages[i].getHeight() != inH); i++) {
        }
        // No match found, so a new buffer goes into the first empty slot.
        if (i == 50) {
            for (i = 0; i < 50 && tempImages[i] != null; i++) {
            }
            tempImages[i] = new ImageBuffer();
            tempImages[i].initBlank(inW, inH);
        }
        // The clip is reset because earlier drawing into a pooled buffer may have left a smaller
        // clip behind.
        tempImages[i].getGraphics().setClip(0, 0, tempImages[i].getWidth(), tempImages[i].getHeight());
        tempImages[i].getGraphics().setColor(0);
        tempImages[i].getGraphics().fillRect(0, 0, tempImages[i].getWidth(), tempImages[i].getHeight());
        tempImages[i].setSourceType(1);
        return tempImages[i];
    }

    // Returns the pooled image of levelData entry inSpriteID, decoding it on first use
    public ImageBuffer loadSpriteBuffer(ImageBuffer inBuffer, int inSpriteID) {
        releaseBuffer(inBuffer);
        if (tempImages == null) {
            tempImages = new ImageBuffer[50];
        }
        int i;
        for (i = 0; i < 50 && (tempImages[i] == null || tempImages[i].getSourceType() != 2 || tempImages[i].getLayer() != inSpriteID); i++) {
        }
        if (i == 50) {
            for (i = 0; i < 50 && tempImages[i] != null; i++) {
            }
            tempImages[i] = new ImageBuffer();
            // levelData starts with an 8-byte index per entry: a little-endian offset, then a
            // length.
            int offset = readInt32(levelData, inSpriteID * 8);
            int length = readInt32(levelData, inSpriteID * 8 + 4);
            tempImages[i].initFromBytes(levelData, offset, length);
        }
        tempImages[i].setLayer(inSpriteID);
        tempImages[i].setSourceType(2);
        return tempImages[i];
    }

    /**
     * Returns a pooled buffer to the pool. Null is ignored.
     */
    public void releaseBuffer(ImageBuffer inBuffer) {
        if (inBuffer != null) {
            inBuffer.reset();
        }
    }

    /**
     * Only the buffer's own DirectGraphics is used; inG is ignored.
     */
    public DirectGraphics directGraphicsOf(ImageBuffer inBuffer, Graphics inG) {
        return inBuffer.getDirectGraphics();
    }

    /**
     * The lightsOn field decides, not the argument. The call goes out on every painted frame, so
     * the setting keeps applying.
     */
    public void setLights(int inLights) {
        if (lightsOn != 0) {
            DeviceControl.setLights(0, 100);
        } else {
            DeviceControl.setLights(0, 0);
        }
    }

    /**
     * Does nothing when vibration is switched off. IllegalStateException from the device is
     * swallowed so gameplay continues.
     */
    public void stopVibration() {
        if (VibraOn != 0) {
            try {
                DeviceControl.stopVibra();
            } catch (IllegalStateException e) {
            }
        }
    }

    // start vibration motor
    public void startVibration(int inMs, int inStrength) {
        if (VibraOn != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(inMs, inStrength);
            } catch (IllegalStateException e) {
            }
        }
    }

    // Plays tone 0 (toneData) or 1 (toneB) at inGain
    public void playSound(int inTone, int inGain) {
        if (sound != null && inGain != 0) {
            sound.stop();
            switch (inTone) {
                case 0:
                    sound.init(toneData, Sound.FORMAT_TONE);
                    break;

                case 1:
                    sound.init(toneB, Sound.FORMAT_TONE);
                    break;

                default:
                    break;
            }
            sound.setGain(inGain);
            sound.play(1);
        }
    }

    // read save file flags, one bit per valid slot
    public int readSaveFlags() {
        int flags = 0;
        byte record[] = readRecord("S0", 0);
        if (record != null && readInt32(record, 0) == 957) {
            flags |= 1;
        }
        record = readRecord("S1", 0);
        if (record != null && readInt32(record, 0) == 957) {
            flags |= 2;
        }
        record = readRecord("S2", 0);
        if (record != null && readInt32(record, 0) == 957) {
            flags |= 4;
        }
        record = readRecord("S3", 0);
        if (record != null && readInt32(record, 0) == 957) {
            flags |= 8;
        }
        record = readRecord("S4", 0);
        if (record != null && readInt32(record, 0) == 957) {
            flags |= 16;
        }
        return flags;
    }

    // Writes record inID (0-based) of store inStore; returns the bytes written, or -1
    public int writeRecord(String inStore, int inID, int inSize, byte buffer[]) {
        RecordStore recordstore = null;
        // RMS record ids start at 1, so the 0-based index is shifted.
        inID++;
        int i;
        try {
            recordstore = RecordStore.openRecordStore(inStore, true);
            // Empty records are appended until record inID exists, because setRecord cannot create
            // one.
            for (i = recordstore.getNumRecords(); i < inID; i++) {
                recordstore.addRecord(null, 0, 0);
            }

            // The old record's size is added to the free space because setRecord replaces it in
            // place.
            if (recordstore.getSizeAvailable() + recordstore.getRecordSize(inID) < inSize) {
                recordstore.closeRecordStore();
                return -1;
            }
            recordstore.setRecord(inID, buffer, 0, inSize);
            i = inSize;
        } catch (RecordStoreException e) {
            i = -1;
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (RecordStoreException e) {
                i = -1;
            }
        }
        return i;
    }

    /**
     * Returns a copy of record inID (0-based) from inStore, or null when the store or record does
     * not exist or any RMS error occurs.
     */
    public byte[] readRecord(String inStore, int inID) {
        RecordStore recordstore = null;
        inID++;
        byte buffer[];
        try {
            // With createIfNecessary false, a missing store throws RecordStoreNotFoundException (a
            // RecordStoreException), so the result is null.
            recordstore = RecordStore.openRecordStore(inStore, false);
            if (recordstore.getNumRecords() < inID) {
                recordstore.closeRecordStore();
                return null;
            }
            buffer = recordstore.getRecord(inID);
        } catch (RecordStoreException e) {
            buffer = null;
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        return buffer;
    }

    // Reads a little-endian 32-bit value at inOffset
    public int readInt32(byte inBuffer[], int inOffset) {
        int i = inBuffer[inOffset++];
        // Bytes are signed in Java, so negatives are mapped back into 0..255 before shifting.
        if (i < 0) {
            i = 256 + i;
        }
        int j = inBuffer[inOffset++];
        if (j < 0) {
            j = 256 + j;
        }
        int l = i | j << 8;
        j = inBuffer[inOffset++];
        if (j < 0) {
            j = 256 + j;
        }
        // The top byte is not unmasked; shifting it by 24 puts its sign bit where it belongs
        // anyway.
        i = inBuffer[inOffset];
        l |= j << 16 | i << 24;
        return l;
    }

    // Writes val little-endian at off and returns the offset after it
    public int writeInt32(int val, byte buffer[], int off) {
        buffer[off++] = (byte) (val & 0xff);
        buffer[off++] = (byte) (val >> 8 & 0xff);
        buffer[off++] = (byte) (val >> 16 & 0xff);
        buffer[off++] = (byte) (val >> 24 & 0xff);
        return off;
    }

    // Copies inMaxLen characters of inSrc (-1: all), padding with spaces
    public void copyText(StringBuffer inDst, StringBuffer inSrc, int inMaxLen) {
        if (inMaxLen == -1) {
            inMaxLen = inSrc.length();
        }
        if (inDst == null) {
            // The new buffer is local only and the caller never sees it, so inDst must be non-null
            // for the copy to have any effect.
            inDst = new StringBuffer();
        } else {
            inDst.delete(0, inDst.length());
        }
        for (int i = 0; i < inMaxLen; i++) {
            char c;
            if (inSrc != null && inSrc.length() > i) {
                c = inSrc.charAt(i);
            } else {
                c = ' ';
            }
            inDst.append(c);
        }
    }

    // Word-wrapped text; '@' forces a line break. A negative inY centres the block vertically.
    public int drawText(String inText, Graphics inG, int inX, int inY, int inAnchor, int inFaceID, int inStyle, int inSize, int inMargin, int inWidth) {
        Font font = Font.getFont(inFaceID, inStyle, inSize);
        if (inG != null) {
            inG.setFont(font);
        }
        if (inY < 0) {
            int height = 0;
            int length = inText.length();
            int lineStart = 0;
            // Measuring pass. It mirrors the drawing loop below line for line; the two must stay
            // identical or centring will be off.
            for (int space = inText.indexOf(" ", 0); space < length && space != -1; space = inText.indexOf(" ", space + 1)) {
                int newline = inText.indexOf("@", lineStart);
                if (newline != -1 && newline < space) {
                    height += inMargin;
                    lineStart = newline + 1;
                    space = newline;
                } else if ((inText.indexOf(" ", space + 1) == -1
                        || font.stringWidth(inText.substring(lineStart, inText.indexOf(" ", space + 1))) >= inWidth)
                        && (inText.indexOf(" ", space + 1) != -1 || font.stringWidth(inText.substring(lineStart, length)) >= inWidth)) {
                    height += inMargin;
                    lineStart = inText.indexOf(" ", space) + 1;
                }
            }
            // Example: three lines at margin 12 give height 24, so the first baseline is -inY - 18
            // and the block straddles -inY.
            inY = -inY - (height + inMargin) / 2;
        }
        int length = inText.length();
        int lineStart = 0;
        // Drawing pass. An '@' before the next space ends the line there, and its character is
        // skipped.
        for (int space = inText.indexOf(" ", 0); space < length && space != -1; space = inText.indexOf(" ", space + 1)) {
            int newline = inText.indexOf("@", lineStart);
            if (newline != -1 && newline < space) {
                if (inG != null) {
                    inG.drawString(inText.substring(lineStart, newline), inX, inY, inAnchor);
                }
                inY += inMargin;
                lineStart = newline + 1;
                space = newline;
            } else if ((inText.indexOf(" ", space + 1) == -1
                    || font.stringWidth(inText.substring(lineStart, inText.indexOf(" ", space + 1))) >= inWidth)
                    && (inText.indexOf(" ", space + 1) != -1 || font.stringWidth(inText.substring(lineStart, length)) >= inWidth)) {
                if (inG != null) {
                    inG.drawString(inText.substring(lineStart, space), inX, inY, inAnchor);
                }
                inY += inMargin;
                lineStart = inText.indexOf(" ", space) + 1;
            }
        }
        if (inG != null) {
            // The rest after the last break is always drawn, so text with no spaces comes out as a
            // single unwrapped line.
            inG.drawString(inText.substring(lineStart, length), inX, inY, inAnchor);
        }
        return inY + inMargin;
    }

    // Scrolling text page with an optional subtitle
    public int drawDialog(Graphics inG, String inTitleBuff, String inSubtitle, int inLogoID, int inLogoMode, int inBackColor, int inFontColor, int inForeColor, int inFrameColor) {
        if (frameCounter == 0) {
            offsetY = 0;
            offsetX = 0;
            // Loops until the pair is not both zero. Both values are zeroed again before use, so
            // the slide-in offset has no effect.
            while (offsetX == 0 && offsetY == 0) {
                offsetX = random.nextInt() % 2 * 176;
                offsetY = random.nextInt() % 2 * 144;
            }

            if (inSubtitle != null) {
                subtitleHeight = 24;
            } else {
                subtitleHeight = 0;
            }

            // Calc. dialog height
            int h = drawText(inTitleBuff, null, 85, 0, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 12, 171) + subtitleHeight + 1;
            if (h < 145) {
                h = 145;
            }
            screenImages[1] = allocBuffer(screenImages[1], 176, h);
            Graphics offscreenG = screenImages[1].getGraphics();
            offscreenG.setColor(10526975);
            offscreenG.fillRect(0, 0, 176, h);

            // Write subtitle
            if (inSubtitle != null) {
                offscreenG.setColor(-16777216);
                // Drawing the subtitle at four 1-pixel offsets thickens it into bold-looking text.
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        offscreenG.drawString(inSubtitle, 88 + i, subtitleHeight / 2 - 6 + j, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }

            offscreenG.setColor(0);
            scrollLimit = drawText(inTitleBuff, null, 88, subtitleHeight, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 12, 176) - subtitleHeight;
            // Text taller than the visible area is drawn top-aligned and narrower for the arrows.
            // Shorter text is centred on row 72 at full width.
            if (scrollLimit >= 144 - subtitleHeight) {
                scrollLimit = drawText(inTitleBuff, offscreenG, 85, subtitleHeight, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 12, 171) - subtitleHeight;
            } else {
                scrollLimit = drawText(inTitleBuff, offscreenG, 88, -72, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 12, 176) - subtitleHeight;
            }
            scrollDelta = 0;
            scrollPos = 0;
        }

        offsetX /= 2;
        offsetY /= 2;
        offsetX = 0;
        offsetY = 0;

        // Draw current frame
        inG.drawImage(screenImages[1].getImage(), offsetX, offsetY + scrollPos - 1, 0);

        // Animate scroll pos
        scrollPos += scrollDelta;
        // Scrolling moves one pixel per frame and stops on a multiple of 12, so one key press
        // moves exactly one text line.
        if (scrollPos % 12 == 0) {
            scrollDelta = 0;
        }

        // Draw top scroll indicator
        if (scrollPos < 0) {
            if ((frameCounter & 2) == 2) {
                inG.drawLine(offsetX + 176 - 3, offsetY, offsetX + 176 - 5, offsetY + 2);
                inG.drawLine(offsetX + 176 - 3, offsetY, offsetX + 176 - 1, offsetY + 2);
                inG.drawLine(offsetX + 176 - 5, offsetY + 2, offsetX + 176 - 1, offsetY + 2);
                inG.drawLine(offsetX + 176 - 3, offsetY, offsetX + 176 - 3, offsetY + 4);
            }
            if (keysDown == 4) {
                scrollDelta = 1;
            }
        }

        // Draw bottom scroll indicator
        if (scrollPos > -(scrollLimit - (144 - subtitleHeight)) && scrollLimit > 144 - subtitleHeight) {
            if ((frameCounter & 2) == 2) {
                inG.drawLine(offsetX + 176 - 3, offsetY + 144 - 1, offsetX + 176 - 5, offsetY + 144 - 3);
                inG.drawLine(offsetX + 176 - 3, offsetY + 144 - 1, offsetX + 176 - 1, offsetY + 144 - 3);
                inG.drawLine(offsetX + 176 - 5, offsetY + 144 - 3, offsetX + 176 - 1, offsetY + 144 - 3);
                inG.drawLine(offsetX + 176 - 3, offsetY + 144 - 1, offsetX + 176 - 3, offsetY + 144 - 5);
            }
            if (keysDown == 8) {
                scrollDelta = -1;
            }
        }

        // Handle user input
        if (keysPressed == 64 && offsetX == 0 && offsetY == 0) {
            return -1;
        }
        // Mask 0xf3 is every bit but up (4) and down (8), so scrolling keys do not close the page.
        if ((keysPressed & 0xf3) != 0 && offsetX == 0 && offsetY == 0) {
            return 1;
        }
        return 0;
    }

    // Returns the chosen item, -1 for back, or 0x80 | highlighted item while still choosing
    public int drawMenu(Graphics inG, int inFirstItem, int inNumItems, int inSelectedItem, String inTitleString, int inLogoImgID, int inLogoMode, StringBuffer inActiveItemText, StringBuffer inItemGroup[], int inBackColor, int inTitleColor, int inForeColor, int inFrameColor) {
        String keys = " ";
        offsetY = 0;
        offsetX = 0;
        while (offsetX == 0 && offsetY == 0) {
            offsetX = random.nextInt() % 2 * 176;
            offsetY = random.nextInt() % 2 * 144;
        }
        screenImages[0] = allocBuffer(screenImages[0], 176, 144);
        inG.setColor(inBackColor);
        inG.fillRect(0, 0, 176, 144);
        int header = 96;
        drawSprite((176 - spriteWidths[header]) / 2, 0, header, 0, inG, directGraphicsOf(screenImages[0], inG), 176, 144);
        drawSprite((176 - spriteWidths[109]) / 2, 144 - spriteHeights[109], 109, 0, inG, directGraphicsOf(screenImages[0], inG), 176, 144);
        inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int top = 0;
        if (inLogoImgID != -1) {
            if (inLogoMode == 0) {
                drawSprite((176 - spriteWidths[inLogoImgID]) / 2, 0, inLogoImgID, 0, inG, directGraphicsOf(screenImages[0], inG), 176, 144);
            }
            top = spriteHeights[inLogoImgID];
        }
        if (inTitleString != null) {
            inG.setFont(font);
            inG.setColor(inTitleColor);
            inG.setColor(-16777216);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    inG.drawString(inTitleString, 88 + i, top + j + 15, Graphics.TOP | Graphics.HCENTER);
                }
            }
            inG.setColor(-1);
            inG.drawString(inTitleString, 88, top + 15, Graphics.TOP | Graphics.HCENTER);
            top += 12;
        }
        // The item block is centred in the space under the title. Example: title to y 12 and 4
        // items of 18 give 12 + (132 - 72) / 2 = 42, then 8 is taken off.
        int y = top + (144 - top - inNumItems * 18) / 2;
        y -= 8;
        Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        inG.setFont(itemFont);
        inG.setColor(inForeColor);
        // Field editing state resets only on the first frame of a screen, so it survives redraws
        // while typing.
        if (frameCounter == 0) {
            inputActive = 0;
            activeItem = -1;
            caretPos = 0;
            charRepeat = 0;
        }
        for (int item = 0; item < inNumItems; item++) {
            itemY[item] = y;
            int fieldMark = textLines[item + inFirstItem].toString().indexOf('#');
            if (fieldMark != -1) {
                if (frameCounter == 0) {
                    // The digit after '#' gives the field length, for example "#3" gives 3
                    // characters.
                    inputLength = textLines[item + inFirstItem].charAt(fieldMark + 1) - 48;
                    inputBuffer = new StringBuffer();
                    for (int pad = 0; pad < inputLength; pad++) {
                        inputBuffer.append('W');
                    }
                    // The width is measured on "W" padding so the highlight box fits the widest
                    // possible entry.
                    itemWidth[item] = itemFont.stringWidth(inputBuffer.toString());
                    for (int pos = 0; pos < inputLength; pos++) {
                        if (inActiveItemText != null && inActiveItemText.length() > pos) {
                            inputBuffer.setCharAt(pos, inActiveItemText.charAt(pos));
                        } else {
                            inputBuffer.setCharAt(pos, ' ');
                        }
                    }
                }
                y += 18;
                activeItem = item;
                if (inSelectedItem == activeItem) {
                    inputActive = 1;
                }
            } else {
                int groupMark = textLines[item + inFirstItem].toString().indexOf('&');
                if (groupMark != -1) {
                    int group = textLines[item + inFirstItem].charAt(groupMark + 1) - 48;
                    itemWidth[item] = itemFont.stringWidth(inItemGroup[group].toString());
                    inG.drawString(inItemGroup[group].toString(), 88, y, Graphics.TOP | Graphics.HCENTER);
                    y += 18;
                } else {
                    itemWidth[item] = itemFont.stringWidth(textLines[item + inFirstItem].toString());
                    inG.drawString(textLines[item + inFirstItem].toString(), 88, y, Graphics.TOP | Graphics.HCENTER);
                    y += 18;
                }
            }
        }
        if (frameCounter == 0) {
            selectedItem = inSelectedItem;
        }
        offsetX /= 2;
        offsetY /= 2;
        offsetX = 0;
        offsetY = 0;
        if (activeItem != -1) {
            Font fieldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            inG.setFont(fieldFont);
            inG.setColor(inForeColor);
            inG.drawString(inputBuffer.toString(), offsetX + 88, offsetY + itemY[activeItem], Graphics.TOP | Graphics.HCENTER);
            if ((frameCounter & 2) == 2 && inputActive != 0) {
                int fieldWidth = fieldFont.stringWidth(inputBuffer.toString());
                int caretX = fieldFont.stringWidth(inputBuffer.toString().substring(0, caretPos));
                // The caret is a blinking block over the character at caretPos, offset from the
                // field's centred left edge.
                inG.fillRect(offsetX + (176 - fieldWidth) / 2 + caretX, offsetY + itemY[activeItem], fieldFont.stringWidth(inputBuffer.toString().substring(caretPos, caretPos + 1)), 12);
            }
        }
        if (inLogoImgID != -1 && inLogoMode != 0) {
            drawAnimFrame(inLogoMode, frameCounter, inLogoImgID, selectedItem, inNumItems, inG, DirectUtils.getDirectGraphics(inG));
        }
        inG.setColor(inFrameColor);
        inG.drawRoundRect(offsetX + (176 - itemWidth[selectedItem]) / 2 - 4, offsetY + itemY[selectedItem] - 1, itemWidth[selectedItem] + 7, 15, 10, 10);
        if (inputActive == 0) {
            if (keysPressed == 4) {
                selectedItem--;
            }
            // Up from the first item wraps to the last, and down from the last wraps to the first.
            if (selectedItem < 0) {
                selectedItem = inNumItems - 1;
            }
            if (keysPressed == 8) {
                selectedItem++;
            }
            if (selectedItem > inNumItems - 1) {
                selectedItem = 0;
            }
            if ((keysPressed & 0x10) != 0 && offsetX == 0 && offsetY == 0) {
                // Fire on a text field starts editing instead of returning the item.
                if (selectedItem != activeItem) {
                    return selectedItem;
                }
                inputActive = 1;
                caretPos = 0;
                charRepeat = 0;
            }
            if (keysPressed == 64 && offsetX == 0 && offsetY == 0) {
                return -1;
            }
        } else if (keysPressed != 0) {
            // While editing, raw key codes are used: soft keys and select end editing, -7 and '#'
            // also leave the menu, the arrows move the caret or step through charTable, and digits
            // do multi-tap entry.
            switch (lastKeyCode) {
                case -10:
                case -6:
                case -5:
                    inputActive = 0;
                    lastInputKey = 0;
                    break;

                case -7:
                    inputActive = 0;
                    lastInputKey = 0;
                    if (offsetX == 0 && offsetY == 0) {
                        return -1;
                    }
                    break;

                case -4: // right
                    lastInputKey = 0;
                    if (caretPos < inputLength - 1) {
                        caretPos++;
                    }
                    break;

                case -3: // left
                    lastInputKey = 0;
                    if (caretPos > 0) {
                        caretPos--;
                    }
                    break;

                case -2: {
                    lastInputKey = 0;
                    char c = inputBuffer.charAt(caretPos);
                    int charIndex = charTable.indexOf(c);
                    if (charIndex == -1) {
                        charIndex = 0;
                    } else if (--charIndex < 0) {
                        charIndex = charTable.length() - 1;
                    }
                    inputBuffer.setCharAt(caretPos, charTable.charAt(charIndex));
                    break;
                }

                case -1: {
                    lastInputKey = 0;
                    char c = inputBuffer.charAt(caretPos);
                    int charIndex = charTable.indexOf(c);
                    if (charIndex == -1) {
                        charIndex = 0;
                    } else {
                        charIndex++;
                        if (charIndex >= charTable.length()) {
                            charIndex = 0;
                        }
                    }
                    inputBuffer.setCharAt(caretPos, charTable.charAt(charIndex));
                    break;
                }

                case KEY_POUND:
                    inputActive = 0;
                    lastInputKey = 0;
                    if (offsetX == 0 && offsetY == 0) {
                        return -1;
                    }
                    break;

                case KEY_STAR:
                    inputActive = 0;
                    lastInputKey = 0;
                    break;

                case KEY_NUM0:
                    keys = " 0";
                    break;

                case KEY_NUM1:
                    keys = ".1";
                    break;

                case KEY_NUM2:
                    keys = "ABC2";
                    break;

                case KEY_NUM3:
                    keys = "DEF3";
                    break;

                case KEY_NUM4:
                    keys = "GHI4";
                    break;

                case KEY_NUM5:
                    keys = "JKL5";
                    break;

                case KEY_NUM6:
                    keys = "MNO6";
                    break;

                case KEY_NUM7:
                    keys = "PQRS7";
                    break;

                case KEY_NUM8:
                    keys = "TUV8";
                    break;

                case KEY_NUM9:
                    keys = "WXYZ9";
                    break;

                default:
                    break;
            }
            if (lastKeyCode == KEY_NUM0 || lastKeyCode == KEY_NUM1 || lastKeyCode == KEY_NUM2 || lastKeyCode == KEY_NUM3 || lastKeyCode == KEY_NUM4 || lastKeyCode == KEY_NUM5 || lastKeyCode == KEY_NUM6 || lastKeyCode == KEY_NUM7 || lastKeyCode == KEY_NUM8
                    || lastKeyCode == KEY_NUM9) {
                // A different digit key moves on to the next position; only repeats of the same
                // key cycle its letters.
                if (lastInputKey != lastKeyCode) {
                    if (lastInputKey != 0 && caretPos < inputLength - 1) {
                        caretPos++;
                    }
                    charRepeat = 0;
                    lastInputKey = lastKeyCode;
                    inputFrame = frameCounter;
                }
                // charRepeat counts repeats of one key, set in keyPressed. Example: "2" pressed
                // three times gives index 2, which is 'C'.
                inputBuffer.setCharAt(caretPos, keys.charAt(charRepeat % keys.length()));
            }
        } else if (frameCounter - inputFrame > 15 && caretPos < inputLength - 1 && lastInputKey != 0) {
            lastInputKey = 0;
            charRepeat = 0;
            caretPos++;
        }
        return 0x80 | selectedItem;
    }

    /**
     * Draws a whole sprite. A negative id mirrors it and the size comes from the absolute id.
     */
    public void drawSprite(int inX, int inY, int inSpriteID, int inMode, Graphics inG, DirectGraphics inDG, int inW, int inH) {
        int i = Math.abs(inSpriteID);
        drawSpriteClipped(inX, inY, inSpriteID, spriteWidths[i], spriteHeights[i], inMode, inG, inDG, inW, inH);
    }

    // A negative sprite id draws the sprite mirrored
    public void drawSpriteClipped(int inX, int inY, int inSpriteID, int clipW, int clipH, int inMode, Graphics inG, DirectGraphics inDG, int inW, int inH) {
        int flip = 0;
        if (inSpriteID < 0) {
            inSpriteID = -inSpriteID;
            flip = DirectGraphics.FLIP_HORIZONTAL;
        }
        int oldClipX = inG.getClipX();
        int oldClipY = inG.getClipY();
        int oldClipW = inG.getClipWidth();
        int oldClipH = inG.getClipHeight();
        int x = inX;
        int y = inY;
        int w = clipW;
        int h = clipH;
        // Intersects the sprite rectangle with the clip. Nothing is drawn when the overlap is
        // empty.
        if (x + w > oldClipX + oldClipW) {
            w = oldClipX + oldClipW - x;
        }
        if (y + h > oldClipY + oldClipH) {
            h = oldClipY + oldClipH - y;
        }
        if (x < oldClipX) {
            w -= oldClipX - x;
            x = oldClipX;
        }
        if (y < oldClipY) {
            h -= oldClipY - y;
            y = oldClipY;
        }
        if (w > 0 && h > 0) {
            inG.setClip(x, y, w, h);
            // Flag bit 0x8000 means the sprite is a region of sheet entry 1: the low 15 bits give
            // its x and spriteSrcY its row. Other sprites are standalone entries id + 2.
            if ((spriteFlags[inSpriteID] & 0x8000) == 32768) {
                // The sheet is read into a pixel array once and then kept. Its image buffer goes
                // back to the pool right away.
                if (spritePixels == null) {
                    spriteSheet = loadSpriteBuffer(spriteSheet, 1);
                    spritePixels = new short[spriteSheet.getWidth() * spriteSheet.getHeight()];
                    spriteSheet.getDirectGraphics()
                            .getPixels(spritePixels, 0, spriteSheet.getWidth(), 0, 0, spriteSheet.getWidth(), spriteSheet.getHeight(),
                            inDG.getNativePixelFormat());
                    spriteSheet.reset();
                }
                if (flip != 0) {
                    // A mirrored sprite cut off at the right edge reads from further into its
                    // source region, because mirroring puts its right columns on the left.
                    if (inX + spriteWidths[inSpriteID] > 176) {
                        inDG.drawPixels(spritePixels, true,
                                (spriteSrcY[inSpriteID] + y - inY) * spriteSheet.getWidth() + (spriteFlags[inSpriteID] & 0x7fff) + (spriteWidths[inSpriteID] - w), spriteSheet.getWidth(),
                                x, y, w, h, flip, inDG.getNativePixelFormat());
                    } else {
                        inDG.drawPixels(spritePixels, true, (spriteSrcY[inSpriteID] + y - inY) * spriteSheet.getWidth() + (spriteFlags[inSpriteID] & 0x7fff),
                                spriteSheet.getWidth(), x, y, w, h, flip, inDG.getNativePixelFormat());
                    }
                } else {
                    // The source index is row * sheetWidth + column, with rows and columns moved
                    // by however much the clip cut off the top and left.
                    inDG.drawPixels(spritePixels, true, (spriteSrcY[inSpriteID] + y - inY) * spriteSheet.getWidth() + (spriteFlags[inSpriteID] & 0x7fff) + x - inX,
                            spriteSheet.getWidth(), x, y, w, h, flip, inDG.getNativePixelFormat());
                }
            } else {
                // Only one standalone sprite image is cached, so alternating between two ids
                // reloads each time.
                if (spriteImage == null || cachedSprite != inSpriteID) {
                    cachedSprite = inSpriteID;
                    spriteImage = loadSpriteBuffer(spriteImage, inSpriteID + 2);
                }
                inDG.drawImage(spriteImage.getImage(), inX, inY, 0, flip);
            }
            inG.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    // Stretches a sprite over the full screen width, row by row
    public void drawSpriteScaled(int inX, int inY, int inSpriteID, int inMode, Graphics inG, DirectGraphics inDG, int inW, int inH) {
        int id = Math.abs(inSpriteID);
        int w = spriteWidths[id];
        int h = spriteHeights[id];
        scratchBuffer = allocBuffer(scratchBuffer, w, h);
        Graphics scratchG = scratchBuffer.getGraphics();
        DirectGraphics scratchDG = directGraphicsOf(scratchBuffer, scratchG);
        drawSprite(0, 0, inSpriteID, 0, scratchG, scratchDG, w, h);
        int stepX = (w << 16) / inW;
        int stepY = (h << 16) / inH;
        short srcRow[] = new short[w];
        short dstRow[] = new short[177];
        int format = scratchDG.getNativePixelFormat();
        int srcY = -1;
        int dstY = 0;
        // A source row is fetched and scaled only when the integer row changes; repeated rows
        // reuse dstRow.
        for (int fixedY = 0; fixedY < h << 16; fixedY += stepY) {
            if (srcY != fixedY >> 16) {
                srcY = fixedY >> 16;
                scratchDG.getPixels(srcRow, 0, w, 0, srcY, w, 1, format);
                int x = 0;
                for (int fixedX = 0; fixedX < w << 16; fixedX += stepX) {
                    dstRow[x++] = srcRow[fixedX >> 16];
                }
            }
            inDG.drawPixels(dstRow, false, 0, 176, 0, dstY++, 176, 1, 0, format);
        }
        releaseBuffer(scratchBuffer);
    }

    public GameCanvas(GalreDor_2 inMain) {
        this.main = inMain;
    }

    /**
     * Going to the background during a real race autosaves and opens the pause menu (state 9).
     */
    public void hideNotify() {
        visible = false;
        // lastVisible is set opposite to visible so paint() sees the change once.
        lastVisible = !visible;
        if (screenState == 0 && attractMode == 0) {
            saveProgress();
            screenState = 9;
        }
    }

    public void showNotify() {
        visible = true;
        lastVisible = !visible;
    }

    /**
     * Turns a released key into game bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 64 back, 144 =
     * 128 | 16. Digits act as a directional pad, with diagonals such as 5 = left + up. The
     * legacyNokia table is an alternative layout.
     */
    public void keyReleased(int inKeycode) {
        if (inKeycode != KEY_NUM0 && inKeycode != KEY_NUM1 && inKeycode != KEY_NUM2 && inKeycode != KEY_NUM3 && inKeycode != KEY_NUM4 && inKeycode != KEY_NUM5 && inKeycode != KEY_NUM6 && inKeycode != KEY_NUM7 && inKeycode != KEY_NUM8 && inKeycode != KEY_NUM9) {
            if (inKeycode == -3) {
                releaseKey(1);
            } else if (inKeycode == -4) {
                releaseKey(2);
            } else if (inKeycode == -1) {
                releaseKey(4);
            } else if (inKeycode == -2) {
                releaseKey(8);
            } else if (inKeycode == -6 && screenState != 0) {
                releaseKey(16);
            } else if (inKeycode == -6 && screenState == 0) {
                releaseKey(64);
            } else if (inKeycode == -7) {
                releaseKey(64);
            } else if (inKeycode == -5) {
                releaseKey(16);
            } else if (inKeycode == -10) {
                releaseKey(16);
            } else if (inKeycode == KEY_POUND) {
                releaseKey(64);
            } else if (inKeycode == KEY_STAR) {
                releaseKey(144);
            }
        } else if (legacyNokia == 1) {
            if (inKeycode == KEY_NUM1) {
                releaseKey(5);
            } else if (inKeycode == KEY_NUM2) {
                releaseKey(1);
            } else if (inKeycode == KEY_NUM3) {
                releaseKey(1);
            } else if (inKeycode == KEY_NUM4) {
                releaseKey(9);
            } else if (inKeycode == KEY_NUM5) {
                releaseKey(8);
            } else if (inKeycode == KEY_NUM6) {
                releaseKey(8);
            } else if (inKeycode == KEY_NUM7) {
                releaseKey(10);
            } else if (inKeycode == KEY_NUM8) {
                releaseKey(2);
            } else if (inKeycode == KEY_NUM9) {
                releaseKey(2);
            } else if (inKeycode == KEY_NUM0) {
                releaseKey(6);
            }
        } else if (inKeycode == KEY_NUM1) {
            releaseKey(5);
        } else if (inKeycode == KEY_NUM2) {
            releaseKey(4);
        } else if (inKeycode == KEY_NUM3) {
            releaseKey(6);
        } else if (inKeycode == KEY_NUM4) {
            releaseKey(1);
        } else if (inKeycode == KEY_NUM5) {
            releaseKey(16);
        } else if (inKeycode == KEY_NUM6) {
            releaseKey(2);
        } else if (inKeycode == KEY_NUM7) {
            releaseKey(9);
        } else if (inKeycode == KEY_NUM8) {
            releaseKey(8);
        } else if (inKeycode == KEY_NUM9) {
            releaseKey(10);
        }
    }

    /**
     * Records every raw press: a same-key repeat count for multi-tap, a 16-entry key ring for the
     * cheat check, and the press itself into the game-bit queue. A key click sounds outside races.
     */
    public void keyPressed(int inKeycode) {
        inputFrame = frameCounter;
        if (lastKeyCode == inKeycode) {
            charRepeat = charRepeat + 1;
        } else {
            charRepeat = 0;
        }
        lastKeyCode = inKeycode;
        keyHistory[keyHistoryIndex] = inKeycode;
        // The mask keeps the ring index in 0..15, so the history must stay 16 long.
        keyHistoryIndex = keyHistoryIndex + 1 & 0xf;
        if (screenState != 0) {
            playSound(1, soundGain);
        }
        if (inKeycode != KEY_NUM0 && inKeycode != KEY_NUM1 && inKeycode != KEY_NUM2 && inKeycode != KEY_NUM3 && inKeycode != KEY_NUM4 && inKeycode != KEY_NUM5 && inKeycode != KEY_NUM6 && inKeycode != KEY_NUM7 && inKeycode != KEY_NUM8
                && inKeycode != KEY_NUM9) {
            if (inKeycode == -3) {
                pressKey(1);
            } else if (inKeycode == -4) {
                pressKey(2);
            } else if (inKeycode == -1) {
                pressKey(4);
            } else if (inKeycode == -2) {
                pressKey(8);
            } else if (inKeycode == -6 && screenState != 0) {
                pressKey(16);
            } else if (inKeycode == -6 && screenState == 0) {
                pressKey(64);
            } else if (inKeycode == -7) {
                pressKey(64);
            } else if (inKeycode == -5) {
                pressKey(16);
            } else if (inKeycode == -10) {
                pressKey(16);
            } else if (inKeycode == KEY_POUND) {
                pressKey(64);
            } else if (inKeycode == KEY_STAR) {
                pressKey(144);
            }
        } else if (legacyNokia == 1) {
            if (inKeycode == KEY_NUM1) {
                pressKey(5);
            } else if (inKeycode == KEY_NUM2) {
                pressKey(1);
            } else if (inKeycode == KEY_NUM3) {
                pressKey(1);
            } else if (inKeycode == KEY_NUM4) {
                pressKey(9);
            } else if (inKeycode == KEY_NUM5) {
                pressKey(8);
            } else if (inKeycode == KEY_NUM6) {
                pressKey(8);
            } else if (inKeycode == KEY_NUM7) {
                pressKey(10);
            } else if (inKeycode == KEY_NUM8) {
                pressKey(2);
            } else if (inKeycode == KEY_NUM9) {
                pressKey(2);
            } else if (inKeycode == KEY_NUM0) {
                pressKey(6);
            }
        } else if (inKeycode == KEY_NUM1) {
            pressKey(5);
        } else if (inKeycode == KEY_NUM2) {
            pressKey(4);
        } else if (inKeycode == KEY_NUM3) {
            pressKey(6);
        } else if (inKeycode == KEY_NUM4) {
            pressKey(1);
        } else if (inKeycode == KEY_NUM5) {
            pressKey(16);
        } else if (inKeycode == KEY_NUM6) {
            pressKey(2);
        } else if (inKeycode == KEY_NUM7) {
            pressKey(9);
        } else if (inKeycode == KEY_NUM8) {
            pressKey(8);
        } else if (inKeycode == KEY_NUM9) {
            pressKey(10);
        }
    }

    /**
     * Adds bits to the live state and to the next queue slot. Queueing keeps a press and a release
     * that come between two frames from cancelling out.
     */
    public void pressKey(int inKeycode) {
        keyState = keyState | inKeycode;
        pressQueue[queueTail] = pressQueue[queueTail] | inKeycode;
        // The queue has 16 slots. Sixteen unread events wrap over the oldest one.
        queueTail = queueTail + 1 & 0xf;
    }

    public void releaseKey(int inKeycode) {
        // 255 - bits clears those bits. It only works for bits inside 0..255.
        keyState = keyState & (255 - inKeycode);
        releaseQueue[queueTail] = releaseQueue[queueTail] | inKeycode;
        queueTail = queueTail + 1 & 0xf;
    }

    /**
     * Direct polling used during a race: keysDown is the live state. A key reported by the midlet
     * through lastKey is pressed and counted before being released again, so it still registers
     * for one frame.
     */
    public void updateInput() {
        // Synchronize input
        if (main.lastKey != 0) {
            keyPressed(main.lastKey);
            keysDown = keyState;
            keyReleased(main.lastKey);
            main.lastKey = 0;
        } else {
            keysDown = keyState;
        }

        // Update input state
        keysPressed = (keysDown ^ prevKeysDown) & keysDown;
        prevKeysDown = keysDown;

        // Activate cheat code if valid sequence detected
        for (int i = 0; i < 16; i++) {
            int j;
            for (j = 0; j < 16; j++) {
                if (cheatSequence[j] != keyHistory[i + j & 0xf]) {
                    break;
                }
            }
            if (j == 16) {
                cheatActivated = true;
            }
        }
    }

    /**
     * Queued polling used on menus: each frame applies one slot's releases, then its presses, so
     * quick taps still show for a frame.
     */
    public void updateInputQueued() {
        // Synchronize input
        if (main.lastKey != 0) {
            keyPressed(main.lastKey);
            keyReleased(main.lastKey);
            main.lastKey = 0;
        }
        // Releases are applied before presses, so a key pressed again in the same slot stays down.
        queuedKeys = queuedKeys & (255 - releaseQueue[queueHead]);
        queuedKeys = queuedKeys | pressQueue[queueHead];
        releaseQueue[queueHead] = pressQueue[queueHead] = 0;
        // The head stops at the tail, so an empty queue keeps re-reading cleared slots.
        if (queueHead != queueTail) {
            queueHead = queueHead + 1 & 0xf;
        }
        keysDown = queuedKeys;

        // Update input state
        keysPressed = (keysDown ^ prevKeysDown) & keysDown;
        prevKeysDown = keysDown;

        // Activate cheat code if valid sequence detected
        for (int i = 0; i < 16; i++) {
            int j;
            for (j = 0; j < 16; j++) {
                if (cheatSequence[j] != keyHistory[i + j & 0xf]) {
                    break;
                }
            }
            if (j == 16) {
                cheatActivated = true;
            }
        }
    }

    /**
     * Reads sprite metrics from "<name>.spr": a 4-byte header that is skipped, a little-endian
     * count, then 12 bytes per sprite (flags, source row, width, height as 16-bit values, and a
     * 32-bit offset). Also loads resource "a" into levelData. Returns the sprite count.
     */
    public int loadSprites(String inSpriteFileName) {
        try {
            InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append(inSpriteFileName).append(".spr").toString());
            inputstream.read();
            inputstream.read();
            inputstream.read();
            inputstream.read();
            spriteCount = inputstream.read();
            spriteCount |= inputstream.read() << 8;
            spriteCount |= inputstream.read() << 16;
            spriteCount |= inputstream.read() << 24;
            spriteFlags = new int[spriteCount];
            spriteSrcY = new int[spriteCount];
            spriteWidths = new int[spriteCount];
            spriteHeights = new int[spriteCount];
            spriteOffsets = new int[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                spriteFlags[i] = inputstream.read();
                spriteFlags[i] |= inputstream.read() << 8;
                spriteSrcY[i] = inputstream.read();
                spriteSrcY[i] |= inputstream.read() << 8;
                spriteWidths[i] = inputstream.read();
                spriteWidths[i] |= inputstream.read() << 8;
                spriteHeights[i] = inputstream.read();
                spriteHeights[i] |= inputstream.read() << 8;
                spriteOffsets[i] = inputstream.read();
                spriteOffsets[i] |= inputstream.read() << 8;
                spriteOffsets[i] |= inputstream.read() << 16;
                spriteOffsets[i] |= inputstream.read() << 24;
            }
            inputstream.close();

            InputStream datastream = getClass().getResourceAsStream("a");
            // The first 4 bytes give the total size including themselves, so levelData gets size -
            // 4 bytes.
            int size = datastream.read() | datastream.read() << 8 | datastream.read() << 16 | datastream.read() << 24;
            levelData = new byte[size - 4];
            int pos = 0;
            for (; size > 4; size--) {
                levelData[pos++] = (byte) datastream.read();
            }
            datastream.close();
        } catch (IOException e) {
        }
        legacyNokia = 0;
        String platform = System.getProperty("microedition.platform");
        // The second assignment undoes the first, so legacyNokia stays 0 and the default digit
        // layout is always used.
        if (platform.startsWith("Nokia3650") || platform.startsWith("Nokia3600")) {
            legacyNokia = 1;
            legacyNokia = 0;
        }
        if (platformState == 0) {
            soundAvailable = 0;
        }
        return spriteCount;
    }

    /**
     * One-time setup: input queues, default settings, sprite data, the default high-score tables,
     * and the text table and steering sequence from Data.dat. Must run before the first paint.
     */
    public void initGame() {
        runtime = Runtime.getRuntime();
        sound = null;
        soundGain = gainLevels[0];
        musicGain = gainLevels[2];
        lightsOn = 1;
        VibraOn = 1;
        pressQueue = new int[16];
        releaseQueue = new int[16];
        frameCounter = 0;
        // frameCounter serves as the loop index here and is reset to 0 afterwards.
        while (frameCounter < 16) {
            pressQueue[frameCounter] = releaseQueue[frameCounter] = 0;
            frameCounter++;
        }
        keyState = 0;
        queuedKeys = 0;
        frameCounter = 0;
        queueTail = 0;
        // Head starts one slot behind the tail, so the first updateInputQueued reads slot 15,
        // finds it empty, and then catches up.
        queueHead = 15;
        random = new Random();
        itemY = new int[6];
        itemWidth = new int[6];
        keyHistory = new int[16];
        keyHistoryIndex = 0;
        cheatActivated = false;
        maxLevel = 0;
        recordFlag = 0;
        attractMode = 0;
        roadOffset = 0;
        rowWidth = new int[145];
        rowZ = new int[145];
        rowX = new int[145];
        spriteType = new int[32];
        spriteCenterX = new int[32];
        spriteBaseY = new int[32];
        spriteFrame = new int[32];
        spriteLeft = new int[32];
        spriteSpeed = new int[32];
        spriteId = new int[32];
        spriteTop = new int[32];
        spriteZ = new int[32];
        spriteW = new int[32];
        spriteH = new int[32];
        sideData = new byte[2];
        // Big enough for both uses of sortList: cars at 4 ints per node, and depth items at 9 ints
        // per node.
        sortList = new int[207];
        highScores = new int[3][];
        highScores[0] = new int[5];
        highScores[1] = new int[5];
        highScores[2] = new int[5];
        highLevels = new int[3][];
        highLevels[0] = new int[5];
        highLevels[1] = new int[5];
        highLevels[2] = new int[5];
        highNames = new StringBuffer[3][];
        highNames[0] = new StringBuffer[5];
        highNames[1] = new StringBuffer[5];
        highNames[2] = new StringBuffer[5];
        int i = 0;
        highNames[0][i] = new StringBuffer();
        highNames[0][i].append('T');
        highNames[0][i].append('.');
        highNames[0][i].append('C');
        highScores[0][i] = 0;
        highLevels[0][i++] = 15;
        highNames[0][i] = new StringBuffer();
        highNames[0][i].append('S');
        highNames[0][i].append('.');
        highNames[0][i].append('A');
        highScores[0][i] = 0;
        highLevels[0][i++] = 14;
        highNames[0][i] = new StringBuffer();
        highNames[0][i].append('R');
        highNames[0][i].append('E');
        highNames[0][i].append('D');
        highScores[0][i] = 0;
        highLevels[0][i++] = 10;
        highNames[0][i] = new StringBuffer();
        highNames[0][i].append('C');
        highNames[0][i].append('.');
        highNames[0][i].append('F');
        highScores[0][i] = 0;
        highLevels[0][i++] = 8;
        highNames[0][i] = new StringBuffer();
        highNames[0][i].append('O');
        highNames[0][i].append('L');
        highNames[0][i].append('I');
        highScores[0][i] = 0;
        highLevels[0][i++] = 7;
        int j = 0;
        highNames[1][j] = new StringBuffer();
        highNames[1][j].append('J');
        highNames[1][j].append('O');
        highNames[1][j].append('K');
        highScores[1][j] = 0;
        highLevels[1][j++] = 14;
        highNames[1][j] = new StringBuffer();
        highNames[1][j].append('R');
        highNames[1][j].append('L');
        highNames[1][j].append('D');
        highScores[1][j] = 0;
        highLevels[1][j++] = 12;
        highNames[1][j] = new StringBuffer();
        highNames[1][j].append('S');
        highNames[1][j].append('N');
        highNames[1][j].append('D');
        highScores[1][j] = 0;
        highLevels[1][j++] = 8;
        highNames[1][j] = new StringBuffer();
        highNames[1][j].append('N');
        highNames[1][j].append('.');
        highNames[1][j].append('G');
        highScores[1][j] = 0;
        highLevels[1][j++] = 7;
        highNames[1][j] = new StringBuffer();
        highNames[1][j].append('T');
        highNames[1][j].append('.');
        highNames[1][j].append('V');
        highScores[1][j] = 0;
        highLevels[1][j++] = 5;
        int k = 0;
        highNames[2][k] = new StringBuffer();
        highNames[2][k].append('C');
        highNames[2][k].append('.');
        highNames[2][k].append('C');
        highScores[2][k] = 0;
        highLevels[2][k++] = 13;
        highNames[2][k] = new StringBuffer();
        highNames[2][k].append('P');
        highNames[2][k].append('.');
        highNames[2][k].append('A');
        highScores[2][k] = 0;
        highLevels[2][k++] = 11;
        highNames[2][k] = new StringBuffer();
        highNames[2][k].append('F');
        highNames[2][k].append('R');
        highNames[2][k].append('A');
        highScores[2][k] = 0;
        highLevels[2][k++] = 8;
        highNames[2][k] = new StringBuffer();
        highNames[2][k].append('A');
        highNames[2][k].append('L');
        highNames[2][k].append('X');
        highScores[2][k] = 0;
        highLevels[2][k++] = 6;
        highNames[2][k] = new StringBuffer();
        highNames[2][k].append('A');
        highNames[2][k].append('N');
        highNames[2][k].append('T');
        highScores[2][k] = 0;
        highLevels[2][k++] = 3;
        playerInitials = new StringBuffer();
        playerInitials.append(' ');
        playerInitials.append(' ');
        playerInitials.append(' ');
        // 180 = 12 objects of 15 ints. The traffic, opponent and rival count from level data must
        // stay within 12.
        objectData = new int[180];
        screenImages = new ImageBuffer[2];
        screenState = 1;
        lastScreenState = 0;
        loadSprites("s");
        if (soundAvailable != 0) {
            sound = new Sound(100, 100L);
        }
        try {
            InputStream inputstream = getClass().getResourceAsStream("Data.dat");
            textLines = new StringBuffer[153];
            // Data.dat begins with 153 strings, each a little-endian 16-bit length followed by one
            // byte per character.
            for (int line = 0; line < 153; line++) {
                int length = inputstream.read() | inputstream.read() << 8;
                textLines[line] = new StringBuffer();
                for (; length > 0; length--) {
                    textLines[line].append((char) inputstream.read());
                }
            }
            // These entries share one buffer, so editing one changes all three.
            textLines[77] = textLines[82];
            textLines[72] = textLines[82];
            steerSeq = new byte[10];
            inputstream.read(steerSeq, 0, 10);
            inputstream.close();
        } catch (IOException e) {
        }
        main.frameBusy = 0;
    }

    public void resetLevel() {
        maxLevel = 0;
        levelIndex = 0;
        score = 0;
        levelBonus = 0;
        lives = 3;
    }

    // Builds a level from Data.dat, or restores it from save slot inSlot
    public void enterLevel(int inLevel, boolean inLoadSave, int inSlot, Graphics inG) {
        int heightSpacing = 0;
        int heightStep = 0;
        int heightRange = 0;
        int bendSpacing = 0;
        int bendStep = 0;
        int bendRange = 0;
        recordFlag = 1;
        byte buff[];
        if (inLoadSave) {
            buff = readRecord((new StringBuffer()).append("S").append(Integer.toString(inSlot)).toString(), 0);
            if (buff != null) {
                if (readInt32(buff, 0) == 957) {
                    // A save restores its own level, so the generated track matches the one saved.
                    inLevel = readInt32(buff, 205);
                } else {
                    inLoadSave = false;
                }
            } else {
                inLoadSave = false;
            }
        } else {
            buff = null;
        }
        objectData[8] = objectData[7] = 0;
        pickupCount = 0;
        objectData[9] = 65536;
        /*
         * Level data in Data.dat, after the text table:
         * a table of roadside objects, a 256 byte horizon curve, a 33 byte drag table,
         * then 30 bytes per level.
         */
        try {
            // Data.dat is read again from the start, and 3547 skips the text table and steering
            // sequence to reach the track data.
            InputStream inputstream = getClass().getResourceAsStream("Data.dat");
            inputstream.skip(3547L);
            int width = inputstream.read();
            int rows = inputstream.read();
            trackObjects = new short[rows][width];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < width; col++) {
                    trackObjects[row][col] = (short) (inputstream.read() | inputstream.read() << 8);
                }
            }
            horizonCurve = new byte[256];
            inputstream.read(horizonCurve, 0, 256);
            dragTable = new byte[33];
            inputstream.read(dragTable, 0, 33);
            inputstream.skip(inLevel * 30);
            // Stored in units of 8 segments. The segment index is later masked with length - 1, so
            // only a power of two length wraps correctly.
            int length = inputstream.read() << 3;
            roadHeight = new byte[length];
            roadBend = new byte[length];
            roadSpriteSet = new byte[length];
            heightSpacing = inputstream.read() << 8;
            heightStep = inputstream.read();
            heightRange = inputstream.read();
            bendSpacing = inputstream.read() << 8;
            bendStep = inputstream.read();
            bendRange = inputstream.read();
            sideData[0] = (byte) inputstream.read();
            sideData[1] = (byte) inputstream.read();
            themeIndex = (byte) inputstream.read();
            bonusCount = (byte) inputstream.read();
            objectData[5] = inputstream.read() << 8;
            objectData[6] = inputstream.read() << 8;
            obstacleSpacing = inputstream.read();
            // Shifts give 16.16-style positions: (stored * 256 + 32) * 256. The 32 offsets the
            // start by a fraction of a segment.
            objectData[16] = (inputstream.read() << 8) + 32 << 8;
            accelRate = inputstream.read() << 8;
            // Boost speed is 1.5 times normal top acceleration speed.
            topSpeed = accelRate * 3 / 2;
            boostFrames = 0; // nitro
            blinkTimer = 0;
            hitTimer = 0;
            crashFrame = 0;
            // Three values start as the same level figure: the rival's speed limit,
            // its current speed and its target speed.
            rivalSpeedLimit = objectData[27] = objectData[26] = inputstream.read() << 8;
            trackLength = roadHeight.length << 8;
            objectCount = 2;
            int typeA[] = new int[3];
            int typeB[] = new int[3];
            int typeC[] = new int[3];
            for (int lane = 0; lane < 3; lane++) {
                typeA[lane] = inputstream.read();
                typeB[lane] = inputstream.read();
                // << 4 turns the byte into a speed in the same units as slot 11.
                typeC[lane] = inputstream.read() << 4;
            }

            // traffic cars, spread evenly along the start of the track
            int trafficCount = typeA[0] + typeA[1] + typeA[2] + typeB[0] + typeB[1] + typeB[2];
            // Traffic is spread over the first 256 units at equal gaps. Example: 8 cars give 32
            // units between them.
            int spacing = 256 / trafficCount;
            for (int car = 0; car < trafficCount; car++) {
                objectData[objectCount * 15 + 5] = objectData[objectCount * 15 + 6] = objectData[objectCount * 15 + 7] = objectData[objectCount * 15 + 8] = objectData[objectCount * 15 + 10] = 0;
                objectData[objectCount * 15 + 9] = 65536;
                objectData[objectCount * 15 + 4] = 0;
                int lane;
                // Starts from lane car % 3 and moves on to the next lane that still has cars of
                // either kind to place.
                for (lane = car % 3; typeA[lane] == 0 && typeB[lane] == 0; lane = (lane + 1) % 3) {
                }
                if (typeA[lane] != 0) {
                    typeA[lane]--;
                    objectData[objectCount * 15 + 3] = 0;
                } else {
                    typeB[lane]--;
                    objectData[objectCount * 15 + 3] = 2;
                }
                objectData[objectCount * 15 + 11] = objectData[objectCount * 15 + 12] = typeC[lane];
                // Lane 0, 1 and 2 map to x = 8192, 0 and -8192.
                objectData[objectCount * 15 + 13] = objectData[objectCount * 15 + 0] = 8192 - lane * 8192;
                // Precedence makes this (spacing * car + 32) << 8.
                objectData[objectCount * 15 + 1] = objectData[objectCount * 15 + 2] = spacing * car + 32 << 8;
                objectData[objectCount * 15 + 14] = objectData[objectCount * 15 + 2] & 0xff00;
                objectCount++;
            }

            int cops = inputstream.read();
            defaultSpeed = inputstream.read() << 4;
            int team = inputstream.read();
            altSpeed = inputstream.read() << 4;
            // Opponents go through updateOpponent so they get a random lane and their type's
            // speed, and are placed relative to the player.
            for (int opponent = 0; opponent < cops + team; opponent++) {
                objectData[objectCount * 15 + 4] = 1;
                if (opponent < cops) {
                    objectData[objectCount * 15 + 3] = 0;
                } else {
                    objectData[objectCount * 15 + 3] = 2;
                }
                updateOpponent(objectCount);
                objectCount++;
            }
            inputstream.close();
        } catch (IOException e) {
        }
        // Seeding with the level number squared makes the generated hills and bends the same every
        // time a level is played.
        random.setSeed(inLevel * inLevel);
        int length = roadHeight.length;
        // Places a hill value every heightSpacing >> 8 segments, jittered by up to half that
        // spacing, and spacing grows by heightStep each time. Segments left between stay 0 (flat).
        for (int pos = 0; pos < length; pos += heightSpacing >> 8) {
            int seg;
            if (heightSpacing >> 9 != 0) {
                seg = pos + random.nextInt() % (heightSpacing >> 9);
            } else {
                seg = pos;
            }
            if (seg < 0) {
                seg = 0;
            }
            if (seg >= length) {
                seg = length - 1;
            }
            // Java % keeps the sign, so values fall in -(range - 1)..range - 1 and the road rises
            // and falls.
            roadHeight[seg] = (byte) (random.nextInt() % heightRange);
            heightSpacing += heightStep;
        }

        for (int pos = 0; pos < length; pos += bendSpacing >> 8) {
            int seg;
            if (bendSpacing >> 9 != 0) {
                seg = pos + random.nextInt() % (bendSpacing >> 9);
            } else {
                seg = pos;
            }
            if (seg < 0) {
                seg = 0;
            }
            if (seg >= length) {
                seg = length - 1;
            }
            roadBend[seg] = (byte) (random.nextInt() % bendRange);
            // Bend 0 would flatten the horizon term for that segment, so placed bends are never 0.
            if (roadBend[seg] == 0) {
                roadBend[seg] = 1;
            }
            bendSpacing += bendStep;
        }

        // Picks the roadside object set per segment: sets 0 and 1 for steep segments, a random one
        // of 2..5 otherwise, and theme 1 uses sets 6..11.
        for (int seg = 0; seg < length; seg++) {
            if (roadHeight[seg] > 2) {
                roadSpriteSet[seg] = 0;
            } else if (roadHeight[seg] < -2) {
                roadSpriteSet[seg] = 1;
            } else {
                roadSpriteSet[seg] = (byte) (2 + (Math.abs(random.nextInt()) & 3));
            }
            if (themeIndex == 1) {
                roadSpriteSet[seg] += 6;
            }
        }

        steerValue = 2;
        stunState = 0;
        steerIndex = -1;
        turnDir = 0;
        objectData[1] = objectData[2] = objectData[10] = 0;
        // The player starts in the lane at x = -8192 with matching target lane.
        objectData[0] = objectData[13] = -8192;
        objectData[12] = objectData[11] = 2048;
        playerIdx = 15;
        patternSeed = -1;
        lastHitPos = 0;
        objectData[15] = 0;
        objectData[17] = objectData[16];
        // The rival's wrapped position is masked to the track length in 16.16 units.
        objectData[16] &= (roadHeight.length << 16) - 1;
        objectData[18] = 22;
        objectData[19] = 1;
        objectData[25] = 0;
        objectData[24] = 65536;
        tickCount = 0;

        if (inLoadSave) {
            maxLevel = readInt32(buff, 4);
            score = readInt32(buff, 8);
            recordFlag = readInt32(buff, 12);
            playerInitials = new StringBuffer();
            playerInitials.append((char) buff[181]);
            playerInitials.append((char) buff[182]);
            playerInitials.append((char) buff[183]);
            carType = buff[188];
            pickupCount = readInt32(buff, 193);
            lives = readInt32(buff, 197);
            levelBonus = readInt32(buff, 201);
            levelIndex = readInt32(buff, 205);
            trackLength = readInt32(buff, 209);
            roadOffset = readInt32(buff, 213);
            horizonY = readInt32(buff, 217);
            turnDir = readInt32(buff, 221);
            bonusCount = readInt32(buff, 225);
            themeIndex = readInt32(buff, 229);
            objectCount = readInt32(buff, 233);
            // Object state is restored after the defaults above so the saved values win.
            for (int k = 0; k < 180; k++) {
                objectData[k] = readInt32(buff, 237 + k * 4);
            }
        }
        // Backdrops are sprites 86 + theme. The backdrop is pre-drawn once per level and then
        // scrolled.
        int backdrop = 86 + themeIndex;
        screenImages[0] = allocBuffer(screenImages[0], spriteWidths[backdrop], spriteHeights[backdrop]);
        Graphics backdropG = screenImages[0].getGraphics();
        DirectGraphics backdropDG = directGraphicsOf(screenImages[0], backdropG);
        drawSprite(0, 0, backdrop, 0, screenImages[0].getGraphics(), backdropDG, screenImages[0].getWidth(), screenImages[0].getHeight());
        switch (themeIndex) {
            case 0:
                roadColor = 4615702;
                edgeColor = 8421504;
                lineColor = 16777215;
                skyColor = 8963835;
                break;

            case 1:
                roadColor = 10774844;
                edgeColor = 6316128;
                lineColor = 9474192;
                skyColor = 7776751;
                break;

            case 2:
                roadColor = 4615702;
                edgeColor = 8421504;
                lineColor = 16777215;
                skyColor = 12179436;
                break;

            default:
                roadColor = 10774844;
                edgeColor = 8421583;
                lineColor = 16777215;
                skyColor = 15457173;
                break;
        }
        steerLeftHeld = 0;
        autoSteer = 1;
        autoAccel = 0;
        inG.setClip(0, 0, 176, 144);
    }

    // Save record layout: header/size at 0, progress at 4..12, high scores from 16, settings 181..188, race state from 189
    public void saveProgress() {
        byte record[] = new byte[957];
        writeInt32(maxLevel, record, 4);
        writeInt32(score, record, 8);
        int offset = writeInt32(recordFlag, record, 12);
        for (int table = 0; table < 3; table++) {
            for (int entry = 0; entry < 5; entry++) {
                offset = writeInt32(highScores[table][entry], record, offset);
            }
            for (int entry = 0; entry < 5; entry++) {
                offset = writeInt32(highLevels[table][entry], record, offset);
            }
            for (int entry = 0; entry < 5; entry++) {
                // Names are stored as single bytes, so only characters up to 255 survive.
                record[offset++] = (byte) highNames[table][entry].charAt(0);
                record[offset++] = (byte) highNames[table][entry].charAt(1);
                record[offset++] = (byte) highNames[table][entry].charAt(2);
            }
        }
        record[181] = (byte) playerInitials.charAt(0);
        record[182] = (byte) playerInitials.charAt(1);
        record[183] = (byte) playerInitials.charAt(2);
        record[184] = (byte) soundGain;
        record[185] = (byte) musicGain;
        record[186] = (byte) lightsOn;
        record[187] = (byte) VibraOn;
        record[188] = (byte) carType;
        // screenState is stored at 189. The main menu reads it back as turnDir, so 0 there means a
        // race was in progress.
        writeInt32(screenState, record, 189);
        writeInt32(pickupCount, record, 193);
        writeInt32(lives, record, 197);
        writeInt32(levelBonus, record, 201);
        writeInt32(levelIndex, record, 205);
        writeInt32(trackLength, record, 209);
        writeInt32(roadOffset, record, 213);
        writeInt32(horizonY, record, 217);
        writeInt32(turnDir, record, 221);
        writeInt32(bonusCount, record, 225);
        writeInt32(themeIndex, record, 229);
        int size = writeInt32(objectCount, record, 233);
        for (int i = 0; i < 180; i++) {
            size = writeInt32(objectData[i], record, size);
        }
        writeInt32(size, record, 0);
        // On a failed or short write the header is rewritten as 0, so readSaveFlags treats the
        // slot as empty rather than as a partial save.
        if (writeRecord("S0", 0, size, record) != size || size != 957) {
            writeInt32(0, record, 0);
            writeRecord("S0", 0, 4, record);
        }
    }

    /**
     * Runs one frame: input, game update, and drawing for the current screen state. State 0 is the
     * race, 1..16 are title and menus, 99..504 are race-end and score screens, and 600, 700 and
     * 800 are high scores, save and load.
     */
    public void paint(Graphics inG) {
        inG.setClip(0, 0, 176, 144);
        // An unsupported device only shows a message and runs nothing else.
        if (platformState == -1) {
            inG.setClip(0, 0, getWidth(), getHeight());
            inG.setColor(0);
            drawText("Desole, le jeu ne fonctionne pas sur ce modele de telephone", inG, getWidth() / 2, -getHeight() / 2,
                    Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 12, getWidth());
        } else {
            setLights(lightsOn);
            DirectGraphics screenDG = DirectUtils.getDirectGraphics(inG);
            frameCounter++;
            // On any state change, input queues and edge detection are cleared and frameCounter
            // restarts at 0, so screens can initialise on frame 0 and a key carried over from the
            // last screen does not fire again.
            if (lastScreenState != screenState) {
                releaseBuffer(screenImages[1]);
                frameCounter = 0;
                while (frameCounter < 16) {
                    pressQueue[frameCounter] = releaseQueue[frameCounter] = 0;
                    frameCounter++;
                }
                queueTail = 0;
                queueHead = 15;
                keyState = 0;
                lastKeyCode = 0;
                keysPressed = 0;
                prevKeysDown = 0;
                keysDown = 0;
                queuedKeys = 0;
                prevScreenState = lastScreenState;
                lastScreenState = screenState;
                frameCounter = 0;
            }
            if (screenState == 0) {
                updateInput();
            } else {
                updateInputQueued();
            }
            // Race update. The player's physics runs only when playerIdx is 0; in attract mode the
            // camera follows a car under computer control instead.
            if (screenState == 0) {
                if (frameCounter == 0) {
                    if (attractMode == 0) {
                        main.setMenuCommands(main.stopCommand, null);
                    } else {
                        main.setMenuCommands(main.okCommand, main.exitCommand);
                    }
                }
                tickCount++;
                if ((keysPressed & 0x40) != 0 && screenState == 0 && attractMode == 0) {
                    saveProgress();
                    screenState = 9;
                }
                if (attractMode == 0) {
                    playerIdx = 0;
                }
                if (attractMode != 0) {
                    if (keysDown != 0) {
                        screenState = 4;
                    }
                    // Attract mode drives object 0 like a computer-controlled car at a fixed
                    // target speed.
                    objectData[12] = 4096;
                    updateVehicle(0);
                }
                if (playerIdx == 0 && attractMode == 0) {
                    // After a crash into the rival, the player coasts to a stop and gets no input.
                    if (crashFrame != 0) {
                        objectData[12] = 0;
                        updateSpeed(0, 0);
                        objectData[2] += objectData[11] * 2560 / timeScale;
                        objectData[1] = objectData[2] & (roadHeight.length << 16) - 1;
                    } else if (stunState == 0) {
                        int braking = 0;
                        // The car can only hold speed while objectData[5] and objectData[9] are
                        // both non-zero.
                        if (objectData[5] != 0 && objectData[9] != 0) {
                            objectData[12] = objectData[11];
                        } else {
                            objectData[12] = 0;
                        }
                        if ((keysDown & 8) == 8) {
                            objectData[12] = 0;
                            if (boostFrames > 0) {
                                boostFrames--;
                            }
                            braking = 1;
                        }
                        if ((keysDown & 4) == 4 && objectData[5] != 0 && objectData[9] != 0 && boostFrames == 0) {
                            objectData[12] = accelRate;
                        }
                        if ((keysPressed & 0x10) == 16 && objectData[5] != 0 && objectData[9] != 0 && boostFrames == 0) {
                            // Boost length is 30 frames at the base rate, scaled by frame time so
                            // it lasts the same real time.
                            boostFrames = 30 * timeScale / 2560;
                        }
                        if (boostFrames != 0) {
                            startVibration(100, 66);
                            boostFrames--;
                            // Boost costs 1966080 / timeScale per frame from objectData[5], which
                            // is 768 at timeScale 2560.
                            objectData[5] -= 1966080 / timeScale;
                            objectData[12] = topSpeed;
                        }
                        updateSpeed(0, braking);
                        // The drag table is indexed by speed >> 8, so speeds must stay below 33 <<
                        // 8 for the 33-entry table.
                        objectData[5] -= (dragTable[objectData[11] >> 8] << 2) * 2560 / timeScale;
                        if (objectData[5] < 0) {
                            objectData[5] = 0;
                        }
                        // The race ends only once the car has stopped: state 399 when
                        // objectData[9] is 0, otherwise 299.
                        if ((objectData[5] == 0 || objectData[9] == 0) && objectData[11] == 0) {
                            if (objectData[9] == 0) {
                                screenState = 399;
                            } else {
                                screenState = 299;
                            }
                            if (attractMode != 0) {
                                screenState = 1;
                            }
                        }
                        // Movement is scaled by 2560 / timeScale. Example: 40 ms frames give
                        // timeScale 6400, so each frame moves 0.4 of a base step.
                        objectData[2] += objectData[11] * 2560 / timeScale;
                        objectData[1] = objectData[2] & (roadHeight.length << 16) - 1;
                        // With autoSteer, left and right step the target lane by 8192 (one lane).
                        // The car then steers toward it: at full turn rate while over 1536 away,
                        // and straight onto it once closer.
                        if (autoSteer != 0) {
                            if ((keysDown & 1) != 0 && turnDir != 1 && objectData[13] > -8192) {
                                objectData[13] -= 8192;
                            } else if ((keysDown & 2) != 0 && turnDir != 2 && objectData[13] < 8192) {
                                objectData[13] += 8192;
                            }
                            objectData[10] = 0;
                            turnDir = 0;
                            if (objectData[0] != objectData[13]) {
                                if (Math.abs(objectData[0] - objectData[13]) > 1536) {
                                    if (objectData[0] < objectData[13]) {
                                        turnDir = 2;
                                    } else {
                                        turnDir = 1;
                                    }
                                } else {
                                    objectData[10] = -objectData[0] + objectData[13];
                                }
                            }
                        } else {
                            if (objectData[10] > 0) {
                                objectData[10] -= 256;
                            } else if (objectData[10] < 0) {
                                objectData[10] += 256;
                            }
                            // Manual steering: keysDown & 3 keeps only the left and right bits.
                            // The lateral velocity decays by 256 a frame.
                            turnDir = keysDown & 3;
                        }
                        if ((turnDir & 1) == 1) {
                            if (objectData[11] != 0) {
                                objectData[10] -= 1536;
                            }
                        } else if ((turnDir & 2) == 2 && objectData[11] != 0) {
                            objectData[10] += 1536;
                        }
                        if (autoAccel != 0 && attractMode == 0) {
                            // Hills push the car sideways in proportion to speed. The +48 looks 48
                            // units ahead of the car.
                            objectData[10] -= roadHeight[(objectData[1] >> 8) + 48 >> 8 & roadHeight.length - 1] * (objectData[11] >> 8) * 8;
                        } else {
                            // Otherwise hills scroll the backdrop sideways instead of the car.
                            roadOffset -= roadHeight[(objectData[playerIdx + 1] >> 8) + 48 >> 8 & roadHeight.length - 1] * (objectData[playerIdx + 11] >> 8) * 16;
                        }
                        if (steerLeftHeld != 0 && objectData[11] != 0) {
                            if (objectData[0] > 8192) {
                                objectData[0] = 8192;
                                objectData[10] = 0;
                            }
                            if (objectData[0] < -8192) {
                                objectData[0] = -8192;
                                objectData[10] = 0;
                            }
                        }
                        // A stopped car outside the two outer lanes is put back at the edge and
                        // blinks for 5 frames.
                        if (objectData[11] == 0 && (objectData[0] > 8192 || objectData[0] < -8192)) {
                            blinkTimer = 5;
                            steerIndex = 0;
                            if (objectData[0] > 8192) {
                                objectData[0] = 8192;
                                objectData[10] = 0;
                            }
                            if (objectData[0] < -8192) {
                                objectData[0] = -8192;
                                objectData[10] = 0;
                            }
                        }
                    }
                    // Lateral velocity is capped at one turn step, 1536, either way.
                    if (objectData[10] > 1536) {
                        objectData[10] = 1536;
                    }
                    if (objectData[10] < -1536) {
                        objectData[10] = -1536;
                    }
                    objectData[0] += objectData[10] * 2560 / timeScale;
                } else {
                    roadOffset -= roadHeight[(objectData[playerIdx + 1] >> 8) + 48 >> 8 & roadHeight.length - 1] * (objectData[playerIdx + 11] >> 8) * 16;
                }
                roadOffset -= objectData[playerIdx + 10];
                // The backdrop offset wraps at 55296 = 216 << 8, the width at which the backdrop
                // is drawn twice side by side.
                if (roadOffset < 0) {
                    roadOffset += 55296;
                }
                if (roadOffset >= 55296) {
                    roadOffset -= 55296;
                }
                // Order matters: a later check in the same frame overrides an earlier end state.
                // Rival past the end gives 99, a crash or the cheat key 199, the player past the
                // end 499.
                if (objectData[17] >> 8 > trackLength) {
                    screenState = 99;
                    if (attractMode != 0) {
                        screenState = 1;
                    }
                }
                // With the cheat on, key bit 128 ('*') ends the race as a win.
                if (crashFrame != 0 && objectData[11] == 0 && objectData[26] == 0 || cheatActivated && keysPressed == 128) {
                    screenState = 199;
                    if (attractMode != 0) {
                        screenState = 1;
                    }
                }
                if (objectData[2] >> 8 > trackLength) {
                    screenState = 499;
                    if (attractMode != 0) {
                        screenState = 1;
                    }
                }

                // Sort the cars by track position (linked list, 4 ints per node)
                int count = 0;
                sortList[count * 4 + 0] = -1;
                sortList[count * 4 + 1] = objectData[17];
                sortList[count * 4 + 2] = 1;
                sortList[count * 4 + 3] = -1;
                count++;
                for (int car = 2; car < objectCount; car++) {
                    int z = objectData[car * 15 + 2];
                    sortList[count * 4 + 1] = z;
                    sortList[count * 4 + 2] = car;
                    int node;
                    // Walks back to the head first, because a new node may have become the head.
                    for (node = 0; sortList[node * 4 + 0] != -1; node = sortList[node * 4 + 0]) {
                    }
                    int prev = -1;
                    for (; sortList[node * 4 + 1] < z && sortList[node * 4 + 3] != -1; node = sortList[node * 4 + 3]) {
                        prev = node;
                    }
                    if (prev == -1) {
                        sortList[count * 4 + 0] = prev;
                        sortList[count * 4 + 3] = node;
                        sortList[node * 4 + 0] = count;
                    } else if (sortList[node * 4 + 3] == -1) {
                        sortList[count * 4 + 0] = node;
                        sortList[count * 4 + 3] = -1;
                        sortList[node * 4 + 3] = count;
                    } else {
                        sortList[count * 4 + 0] = prev;
                        sortList[count * 4 + 3] = node;
                        sortList[prev * 4 + 3] = count;
                        sortList[node * 4 + 0] = count;
                    }
                    count++;
                }
                int current;
                for (current = 0; sortList[current * 4 + 3] != -1; current = sortList[current * 4 + 3]) {
                }
                // Walks the list from the farthest car to the nearest. Cars within 32768 of the
                // camera get the full update, the rest the cheap one. The frame is drawn once the
                // head is reached.
                while (true) {
                    int obj = sortList[current * 4 + 2];
                    if (objectData[obj * 15 + 2] > objectData[playerIdx + 2] - 32768 && objectData[obj * 15 + 2] < objectData[playerIdx + 2] + 32768) {
                        updateVehicle(obj);
                    } else {
                        updateOpponent(obj);
                    }
                    if (sortList[current * 4 + 0] == -1) {
                        // Projection step size grows with speed, so fast frames sample fewer road
                        // rows. Example: speed 1792 gives step 2, then 4, 8 and 16 for the later
                        // ranges.
                        bannerOffset = 1 + (objectData[playerIdx + 11] >> 8) / 7;
                        bannerX = bannerOffset << 1;
                        bannerVel = bannerOffset << 2;
                        bannerY = bannerOffset << 3;
                        int row = 0;
                        while (row < 144) {
                            rowWidth[row++] = 0;
                        }

                        // Project the road rows from near to far
                        int topRow = 145;
                        // A far limit so topDist stays above every projected distance when no row
                        // is found.
                        int topDist = 106;
                        // Horizon height changes with the bend under the camera: 240 minus the
                        // curve sample times the bend, divided by 16.
                        int horizon = 240 - (horizonCurve[objectData[playerIdx + 1] >> 8 & 0xff] * roadBend[objectData[playerIdx + 1] >> 16 & roadHeight.length - 1] >> 4);
                        int camZ = objectData[playerIdx + 2] >> 8;
                        // Units left until the end of the camera's segment. Curvature is the
                        // current segment's height value up to there and the next segment's
                        // beyond.
                        int segRest = 256 - (camZ & 0xff);
                        int curveRate = segRest * roadHeight[camZ >> 8 & roadHeight.length - 1];
                        int curveBase = segRest * ((segRest - 1) * roadHeight[camZ >> 8 & roadHeight.length - 1]) / 2;
                        int dist = 0;
                        // The first loop covers the whole range, so the later loops start at 96
                        // and do not run.
                        for (; dist < 96; dist += bannerOffset) {
                            int seg = dist + camZ >> 8 & roadHeight.length - 1;
                            // Perspective: screenY = 144 - dist * height / (dist + 512). Example:
                            // dist 0 gives 144, and dist 64 with height 240 gives 144 - 15360 /
                            // 576 = 118.
                            int screenY = 144 - dist * ((horizonCurve[dist + camZ & 0xff] * roadBend[seg] >> 4) + horizon) / (dist + 512);
                            // Only rows above every row found so far are kept, so hills hide road
                            // behind them.
                            if (screenY >= 0 && topRow > screenY) {
                                int curve;
                                if (dist < segRest) {
                                    // The lateral curve sums the segment's height value over the
                                    // distance, (d + 1) * d * h / 2, making the road bend
                                    // quadratically.
                                    curve = (dist + 1) * (dist * roadHeight[seg]) / 2;
                                } else {
                                    curve = (dist + 1 - segRest) * ((dist - segRest) * roadHeight[seg]) / 2 + (curveRate - (dist + 1 - segRest)) + curveBase;
                                }
                                topRow = screenY;
                                topDist = dist;
                                // Road width shrinks linearly: 96 at dist 0, 48 at dist 56.
                                rowWidth[screenY] = 96 - 96 * dist / 112;
                                rowX[screenY] = 88 - (objectData[playerIdx + 0] >> 8) + (curve >> 10) - rowWidth[screenY] / 2;
                                rowZ[screenY] = dist + camZ;
                            }
                        }
                        for (; dist < 36; dist += bannerX) {
                            int seg = dist + camZ >> 8 & roadHeight.length - 1;
                            int screenY = 144 - dist * ((horizonCurve[dist + camZ & 0xff] * roadBend[seg] >> 4) + horizon) / (dist + 512);
                            if (screenY >= 0 && topRow > screenY) {
                                int curve;
                                if (dist < segRest) {
                                    curve = (dist + 1) * (dist * roadHeight[seg]) / 2;
                                } else {
                                    curve = (dist + 1 - segRest) * ((dist - segRest) * roadHeight[seg]) / 2 + (curveRate - (dist + 1 - segRest)) + curveBase;
                                }
                                topRow = screenY;
                                topDist = dist;
                                rowWidth[screenY] = 96 - 96 * dist / 112;
                                rowX[screenY] = 88 - (objectData[playerIdx + 0] >> 8) + (curve >> 10) - rowWidth[screenY] / 2;
                                rowZ[screenY] = dist + camZ;
                            }
                        }
                        for (; dist < 48; dist += bannerVel) {
                            int seg = dist + camZ >> 8 & roadHeight.length - 1;
                            int screenY = 144 - dist * ((horizonCurve[dist + camZ & 0xff] * roadBend[seg] >> 4) + horizon) / (dist + 512);
                            if (screenY >= 0 && topRow > screenY) {
                                int curve;
                                if (dist < segRest) {
                                    curve = (dist + 1) * (dist * roadHeight[seg]) / 2;
                                } else {
                                    curve = (dist + 1 - segRest) * ((dist - segRest) * roadHeight[seg]) / 2 + (curveRate - (dist + 1 - segRest)) + curveBase;
                                }
                                topRow = screenY;
                                topDist = dist;
                                rowWidth[screenY] = 96 - 96 * dist / 112;
                                rowX[screenY] = 88 - (objectData[playerIdx + 0] >> 8) + (curve >> 10) - rowWidth[screenY] / 2;
                                rowZ[screenY] = dist + camZ;
                            }
                        }
                        for (; dist < 96; dist += bannerY) {
                            int seg = dist + camZ >> 8 & roadHeight.length - 1;
                            int screenY = 144 - dist * ((horizonCurve[dist + camZ & 0xff] * roadBend[seg] >> 4) + horizon) / (dist + 512);
                            if (screenY >= 0 && topRow > screenY) {
                                int curve;
                                if (dist < segRest) {
                                    curve = (dist + 1) * (dist * roadHeight[seg]) / 2;
                                } else {
                                    curve = (dist + 1 - segRest) * ((dist - segRest) * roadHeight[seg]) / 2 + (curveRate - (dist + 1 - segRest)) + curveBase;
                                }
                                topRow = screenY;
                                topDist = dist;
                                rowWidth[screenY] = 96 - 96 * dist / 112;
                                rowX[screenY] = 88 - (objectData[playerIdx + 0] >> 8) + (curve >> 10) - rowWidth[screenY] / 2;
                                rowZ[screenY] = dist + camZ;
                            }
                        }
                        // The farthest row, 95, is always tested so the road reaches its far end
                        // even when the step skips it.
                        int lastDist = 95;
                        int lastSeg = lastDist + camZ >> 8 & roadHeight.length - 1;
                        int lastY = 144 - lastDist * ((horizonCurve[lastDist + camZ & 0xff] * roadBend[lastSeg] >> 4) + horizon) / (lastDist + 512);
                        if (lastY >= 0 && topRow > lastY) {
                            int lastCurve;
                            if (lastDist < segRest) {
                                lastCurve = (lastDist + 1) * (lastDist * roadHeight[lastSeg]) / 2;
                            } else {
                                lastCurve = (lastDist + 1 - segRest) * ((lastDist - segRest) * roadHeight[lastSeg]) / 2 + (curveRate - (lastDist + 1 - segRest)) + curveBase;
                            }
                            topRow = lastY;
                            topDist = lastDist;
                            rowWidth[lastY] = 96 - 96 * lastDist / 112;
                            rowX[lastY] = 88 - (objectData[playerIdx + 0] >> 8) + (lastCurve >> 10) - rowWidth[lastY] / 2;
                            rowZ[lastY] = lastDist + camZ;
                        }
                        int farDist = 95;
                        int farSeg = farDist + camZ >> 8 & roadHeight.length - 1;
                        // Backdrop top = far road row minus backdrop height, so the backdrop sits
                        // on the visible end of the road.
                        horizonY = 144 - farDist * ((horizonCurve[farDist + camZ & 0xff] * roadBend[farSeg] >> 4) + horizon) / (farDist + 512) - screenImages[0].getHeight();

                        // Collect the roadside objects (9 ints per node)
                        sortList[8] = -1;
                        sortList[0] = -1;
                        int items = 0;
                        // Near each obstacleSpacing boundary a barrier (type 8, frame 3) is put at
                        // the far edge in a random lane. It is added only on odd frames so it
                        // flickers.
                        if ((objectData[playerIdx + 2] >> 8) % (obstacleSpacing << 8) > (obstacleSpacing << 8) - 384
                                && (objectData[playerIdx + 2] >> 8) % (obstacleSpacing << 8) < (obstacleSpacing << 8) - 96 + 10) {
                            if (patternSeed == -1) {
                                // Lane offset is -32, 0 or 32.
                                patternSeed = Math.abs(random.nextInt()) % 3 * 32 - 32;
                            }
                            if ((frameCounter & 1) == 1) {
                                sortList[items * 9 + 0] = items - 1;
                                sortList[items * 9 + 1] = 95;
                                sortList[items * 9 + 5] = 3;
                                sortList[items * 9 + 2] = patternSeed;
                                sortList[items * 9 + 3] = 8;
                                sortList[items * 9 + 6] = sortList[items * 9 + 4] = 0;
                                sortList[items * 9 + 7] = -1;
                                sortList[items * 9 + 8] = items + 1;
                                items++;
                            }
                        } else if ((objectData[playerIdx + 2] >> 8) % (obstacleSpacing << 8) < 96) {
                            patternSeed = -1;
                        }
                        int viewZ = objectData[playerIdx + 2] >> 8;
                        int viewSeg = viewZ >> 8 & roadHeight.length - 1;
                        int viewOffset = viewZ & 0xff;
                        int entry;
                        // Skips objects behind the camera in the current segment. Each set is read
                        // in triples (x, distance in segment, kind) sorted by distance, and needs
                        // an end entry of 96 or more.
                        for (entry = 0; trackObjects[roadSpriteSet[viewSeg]][entry * 3 + 1] < viewOffset; entry++) {
                        }
                        while (trackObjects[roadSpriteSet[viewSeg]][entry * 3 + 1] - viewOffset < 96) {
                            sortList[items * 9 + 0] = items - 1;
                            sortList[items * 9 + 1] = trackObjects[roadSpriteSet[viewSeg]][entry * 3 + 1] - viewOffset;
                            // Depth frame: 3510 / 256 is about 13.7 units a frame, so dist 0..95
                            // maps to frames 0..6.
                            sortList[items * 9 + 5] = (sortList[items * 9 + 1] << 8) / 3510;
                            sortList[items * 9 + 2] = trackObjects[roadSpriteSet[viewSeg]][entry * 3 + 0];
                            short kind = trackObjects[roadSpriteSet[viewSeg]][entry * 3 + 2];
                            int spriteKind;
                            // Kind bit 0x80 means a fixed type in the low bits. Otherwise the type
                            // comes from the level's two side choices.
                            if ((kind & 0x80) != 0) {
                                spriteKind = kind & 0x7f;
                            } else {
                                spriteKind = sideData[kind >> 1] << 1;
                            }
                            sortList[items * 9 + 3] = spriteKind;
                            sortList[items * 9 + 6] = sortList[items * 9 + 4] = 0;
                            sortList[items * 9 + 7] = -1;
                            sortList[items * 9 + 8] = items + 1;
                            entry++;
                            items++;
                        }
                        // Objects in the next segment are added when it starts within 96 units of
                        // the camera.
                        int nextSegZ = viewZ + (256 - viewOffset);
                        if (nextSegZ < (objectData[playerIdx + 2] >> 8) + 96) {
                            int nextDist = 256 - viewOffset;
                            int nextSeg = nextSegZ >> 8 & roadHeight.length - 1;
                            // No barrier is placed again where the player has just picked one up.
                            if (lastHitPos != nextSegZ && (nextSegZ >> 8) % obstacleSpacing == 0) {
                                sortList[items * 9 + 0] = items - 1;
                                sortList[items * 9 + 1] = nextDist;
                                sortList[items * 9 + 5] = (sortList[items * 9 + 1] << 8) / 3510;
                                sortList[items * 9 + 2] = patternSeed;
                                sortList[items * 9 + 3] = 8;
                                sortList[items * 9 + 6] = sortList[items * 9 + 4] = 0;
                                sortList[items * 9 + 7] = -1;
                                sortList[items * 9 + 8] = items + 1;
                                items++;
                            }
                            int nextEntry = 0;
                            while (trackObjects[roadSpriteSet[nextSeg]][nextEntry * 3 + 1] + nextDist < 96) {
                                sortList[items * 9 + 0] = items - 1;
                                sortList[items * 9 + 1] = trackObjects[roadSpriteSet[nextSeg]][nextEntry * 3 + 1] + nextDist;
                                sortList[items * 9 + 5] = (sortList[items * 9 + 1] << 8) / 3510;
                                sortList[items * 9 + 2] = trackObjects[roadSpriteSet[nextSeg]][nextEntry * 3 + 0];
                                short kind = trackObjects[roadSpriteSet[nextSeg]][nextEntry * 3 + 2];
                                int spriteKind;
                                if ((kind & 0x80) != 0) {
                                    spriteKind = kind & 0x7f;
                                } else {
                                    spriteKind = sideData[kind >> 1] << 1;
                                }
                                sortList[items * 9 + 3] = spriteKind;
                                sortList[items * 9 + 6] = sortList[items * 9 + 4] = 0;
                                sortList[items * 9 + 7] = -1;
                                sortList[items * 9 + 8] = items + 1;
                                nextEntry++;
                                items++;
                            }
                        }
                        if (items != 0) {
                            // Ends the scenery chain so cars can be inserted in order.
                            sortList[(items - 1) * 9 + 8] = -1;
                        }

                        // Insert the visible cars into the depth list
                        int baseZ = objectData[playerIdx + 2] >> 8;
                        for (int other = 1; other < objectCount; other++) {
                            int relZ = objectData[other * 15 + 2] - objectData[playerIdx + 2] >> 8;
                            // Only cars 0..95 units ahead that are not parked (0x80) are drawn.
                            if (relZ >= 0 && relZ < 96 && (objectData[other * 15 + 4] & 0x80) == 0) {
                                sortList[items * 9 + 1] = relZ;
                                sortList[items * 9 + 5] = (sortList[items * 9 + 1] << 8) / 3510;
                                sortList[items * 9 + 2] = objectData[other * 15 + 0] >> 8;
                                sortList[items * 9 + 3] = objectData[other * 15 + 3];
                                sortList[items * 9 + 6] = 0;
                                sortList[items * 9 + 4] = objectData[other * 15 + 11];
                                sortList[items * 9 + 7] = other;
                                int at;
                                for (at = 0; sortList[at * 9 + 0] != -1; at = sortList[at * 9 + 0]) {
                                }
                                int before = -1;
                                for (; sortList[at * 9 + 1] < relZ && sortList[at * 9 + 8] != -1; at = sortList[at * 9 + 8]) {
                                    before = at;
                                }
                                if (before == -1) {
                                    sortList[items * 9 + 0] = before;
                                    sortList[items * 9 + 8] = at;
                                    sortList[at * 9 + 0] = items;
                                } else if (sortList[at * 9 + 1] < relZ && sortList[at * 9 + 8] == -1) {
                                    sortList[items * 9 + 0] = at;
                                    sortList[items * 9 + 8] = -1;
                                    sortList[at * 9 + 8] = items;
                                } else {
                                    sortList[items * 9 + 0] = before;
                                    sortList[items * 9 + 8] = at;
                                    sortList[before * 9 + 8] = items;
                                    sortList[at * 9 + 0] = items;
                                }
                                items++;
                                // A second item is added at the list head for the rival before any
                                // crash. It is drawn over the car and raised by the car's height,
                                // bobbing by one pixel each frame.
                                if (objectData[other * 15 + 3] == 22 && crashFrame == 0) {
                                    sortList[items * 9 + 1] = relZ;
                                    sortList[items * 9 + 5] = 0;
                                    sortList[items * 9 + 2] = objectData[other * 15 + 0] >> 8;
                                    sortList[items * 9 + 3] = 24;
                                    sortList[items * 9 + 4] = objectData[other * 15 + 11];
                                    sortList[items * 9 + 7] = -1;
                                    sortList[items * 9 + 6] = -(frameCounter & 1) - spriteHeights[Math.abs(animTable[sortList[(items - 1) * 9 + 3]
                                            >> 1][sortList[(items - 1) * 9 + 5]])];
                                    int head;
                                    for (head = 0; sortList[head * 9 + 0] != -1; head = sortList[head * 9 + 0]) {
                                    }
                                    sortList[items * 9 + 0] = -1;
                                    sortList[items * 9 + 8] = head;
                                    sortList[head * 9 + 0] = items;
                                    items++;
                                }
                            }
                        }

                        // Turn the depth list into screen sprites
                        int cursor;
                        for (cursor = 0; sortList[cursor * 9 + 0] != -1; cursor = sortList[cursor * 9 + 0]) {
                        }
                        int shown = 0;
                        while (cursor != -1) {
                            int itemDist = sortList[cursor * 9 + 1];
                            int itemSeg = itemDist + baseZ >> 8 & roadHeight.length - 1;
                            int itemOffset = itemDist + baseZ & 0xff;
                            int itemCurve;
                            if (itemDist < segRest) {
                                itemCurve = (itemDist + 1) * (itemDist * roadHeight[itemSeg]) / 2;
                            } else {
                                itemCurve = (itemDist + 1 - segRest) * ((itemDist - segRest) * roadHeight[itemSeg]) / 2 + (curveRate - (itemDist + 1 - segRest)) + curveBase;
                            }
                            int baseY = 144 - itemDist * ((horizonCurve[itemOffset] * roadBend[itemSeg] >> 4) + horizon) / (itemDist + 512);
                            spriteBaseY[shown] = baseY;
                            spriteType[shown] = sortList[cursor * 9 + 3] >> 1;
                            spriteFrame[shown] = sortList[cursor * 9 + 5];
                            spriteH[shown] = spriteHeights[Math.abs(animTable[spriteType[shown]][spriteFrame[shown]])];
                            spriteTop[shown] = baseY - spriteH[shown] + sortList[cursor * 9 + 6];
                            // A sprite behind the visible road end is cut off at topRow, so hills
                            // hide it.
                            if (itemDist > topDist && spriteTop[shown] + spriteH[shown] > topRow) {
                                spriteH[shown] = topRow - spriteTop[shown];
                            }
                            // Fully hidden sprites are dropped by reusing their slot.
                            if (spriteH[shown] <= 0) {
                                shown--;
                            } else {
                                int lane = sortList[cursor * 9 + 2];
                                // Lane offsets narrow toward the horizon in the same ratio as the
                                // road width.
                                spriteCenterX[shown] = 88 - (objectData[playerIdx + 0] >> 8) + (itemCurve >> 10) + (lane - lane * itemDist / 112);
                                spriteW[shown] = spriteWidths[Math.abs(animTable[spriteType[shown]][spriteFrame[shown]])];
                                spriteZ[shown] = baseZ + itemDist;
                                spriteLeft[shown] = spriteCenterX[shown] - (spriteW[shown] >> 1);
                                spriteSpeed[shown] = sortList[cursor * 9 + 4];
                                spriteId[shown] = sortList[cursor * 9 + 7];
                            }
                            cursor = sortList[cursor * 9 + 8];
                            shown++;
                        }
                        inG.setColor(skyColor);
                        inG.fillRect(0, 0, 176, horizonY);
                        // The backdrop is drawn twice, 216 pixels apart, so scrolling never shows
                        // a gap.
                        inG.drawImage(screenImages[0].getImage(), -216 + (roadOffset >> 8), horizonY, 0);
                        inG.drawImage(screenImages[0].getImage(), roadOffset >> 8, horizonY, 0);

                        // Fill gaps between projected rows and draw the road in shaded bands
                        int bandDist = 96;
                        int bandStart = topRow;
                        for (int r = topRow; r < 144; r++) {
                            // Rows the projection skipped are linearly filled between the row
                            // above and the next found row.
                            if (rowWidth[r] == 0) {
                                int next;
                                for (next = r + 1; next < 144 && rowWidth[next] == 0; next++) {
                                }
                                int span = next - r + 1;
                                int step = 1;
                                int fill = r;
                                while (fill < next) {
                                    rowWidth[fill] = rowWidth[r - 1] + (rowWidth[next] - rowWidth[r - 1]) * step / span;
                                    rowX[fill] = rowX[r - 1] + (rowX[next] - rowX[r - 1]) * step / span;
                                    rowZ[fill] = rowZ[r - 1] + (rowZ[next] - rowZ[r - 1]) * step / span;
                                    fill++;
                                    step++;
                                }
                            }
                            int rowDist = rowZ[r] - baseZ;
                            // A new shade band starts each 24 units of distance. The shade adds
                            // rowDist / 2 to every RGB channel, so farther road is lighter.
                            if (bandDist - rowDist > 24) {
                                // Example: rowDist 40 adds 0x141414.
                                int shade = rowDist >> 1 << 16 | rowDist >> 1 << 8 | rowDist >> 1;
                                inG.setColor(roadColor + shade);
                                inG.fillRect(0, bandStart, 176, r - bandStart);
                                inG.setColor(edgeColor + shade);
                                for (int line = bandStart; line < r; line++) {
                                    inG.drawLine(rowX[line], line, rowX[line] + rowWidth[line], line);
                                }
                                bandStart = r;
                                bandDist = rowDist;
                            }
                        }
                        inG.setColor(roadColor);
                        inG.fillRect(0, bandStart, 176, 144 - bandStart);
                        inG.setColor(edgeColor);
                        for (int line = bandStart; line < 144; line++) {
                            inG.drawLine(rowX[line], line, rowX[line] + rowWidth[line], line);
                        }
                        inG.setColor(lineColor);
                        // Edge lines are 1/32 of the row width on each side. Lane marks at 1/3 and
                        // 2/3 show only where bit 0x10 of z is set, giving dashes 16 units long.
                        for (int line = topRow; line < 144; line++) {
                            inG.drawLine(rowX[line] - (rowWidth[line] >> 5), line, rowX[line], line);
                            inG.drawLine(rowX[line] + rowWidth[line], line, rowX[line] + rowWidth[line] + (rowWidth[line] >> 5), line);
                            if ((rowZ[line] & 0x10) != 0) {
                                inG.drawLine(rowX[line] + rowWidth[line] * 1 / 3, line,
                                        rowX[line] + rowWidth[line] * 1 / 3 + rowWidth[line] / 40, line);
                                inG.drawLine(rowX[line] + rowWidth[line] * 2 / 3, line,
                                        rowX[line] + rowWidth[line] * 2 / 3 + rowWidth[line] / 40, line);
                            }
                        }
                        // Far sprites are drawn first so near ones cover them.
                        for (int s = shown - 1; s >= 0; s--) {
                            drawSpriteClipped(spriteLeft[s], spriteTop[s], animTable[spriteType[s]][spriteFrame[s]], spriteW[s], spriteH[s], 0, inG,
                                    screenDG, 176, 144);
                            // The crashed rival (type 11) gets two smoke puffs a quarter-cycle
                            // apart.
                            if (crashFrame != 0 && spriteType[s] == 11) {
                                int yOffset = frameCounter - crashFrame >> 1 & 3;
                                int spriteIdx = 99 + yOffset;
                                drawSpriteClipped(spriteLeft[s], spriteTop[s] - 9 - yOffset, spriteIdx, spriteWidths[spriteIdx], spriteHeights[spriteIdx], 0, inG, screenDG,
                                        176, 144);
                                int yOffset2 = yOffset + 2 & 3;
                                int spriteIdx2 = 99 + yOffset2;
                                drawSpriteClipped(spriteLeft[s], spriteTop[s] - 12 - yOffset2, spriteIdx2, spriteWidths[spriteIdx2], spriteHeights[spriteIdx2], 0, inG, screenDG,
                                        176, 144);
                            }
                        }
                        if (playerIdx == 0) {
                            int frame;
                            if (stunState == 0) {
                                // Player frame 0..4 leans with lateral position and tilts with the
                                // slope ahead.
                                int lean = 2 + (objectData[0] >> 8) / 17;
                                int slope = roadHeight[(objectData[2] >> 8) + 48 >> 8 & roadHeight.length - 1] / 4;
                                if (slope < -1) {
                                    slope = -1;
                                }
                                if (slope > 1) {
                                    slope = 1;
                                }
                                frame = lean - slope;
                                if (frame < 0) {
                                    frame = 0;
                                }
                                if (frame > 4) {
                                    frame = 4;
                                }
                                // While steerIndex is above 2, a spin sequence plays and advances
                                // by speed in the turn direction until it runs off the sequence.
                                if (steerIndex > 2) {
                                    if (objectData[10] > 0) {
                                        steerIndex -= objectData[11] >> 8;
                                    } else {
                                        steerIndex += objectData[11] >> 8;
                                    }
                                    if (steerIndex >= 0 && steerIndex <= steerSeq.length - 1) {
                                        frame = steerSeq[steerIndex];
                                    } else {
                                        steerIndex = -1;
                                    }
                                }
                                steerValue = (byte) frame;
                            } else {
                                if (steerIndex == -1) {
                                    for (int k = 0; k < steerSeq.length && steerSeq[k] != (steerValue & 1); k++) {
                                    }
                                }
                                // Stun states: bit 0x80 is a short end phase counting to 5. Bits
                                // 0x40 or 0x20 spin the car through steerSeq backward or forward,
                                // braking until it stops.
                                if ((stunState & 0x80) != 0) {
                                    stunState++;
                                    if ((stunState & 0x7f) > 5) {
                                        stunState = 0;
                                    }
                                    frame = steerValue;
                                } else {
                                    if ((stunState & 0x40) != 0) {
                                        steerIndex--;
                                        if (steerIndex < 0) {
                                            steerIndex = steerSeq.length - 1;
                                        }
                                    } else {
                                        steerIndex++;
                                        if (steerIndex > steerSeq.length - 1) {
                                            steerIndex = 0;
                                        }
                                    }
                                    frame = steerSeq[steerIndex];
                                    objectData[10] -= objectData[10] / 4;
                                    objectData[12] = 0;
                                    updateSpeed(0, 1);
                                    if (objectData[11] == 0) {
                                        objectData[11] = 0;
                                        stunState = 128;
                                        steerValue = (byte) frame;
                                    }
                                }
                            }
                            carW = spriteWidths[Math.abs(frameSetZero[frame])];
                            carH = spriteHeights[Math.abs(frameSetZero[frame])];
                            if (carType == 1) {
                                carW = spriteWidths[Math.abs(frameSetOne[frame])];
                                carH = spriteHeights[Math.abs(frameSetOne[frame])];
                            }
                            if (carType == 2) {
                                carW = spriteWidths[Math.abs(frameSetTwo[frame])];
                                carH = spriteHeights[Math.abs(frameSetTwo[frame])];
                            }
                            carX = 88 - (carW >> 1);
                            carY = 144 - carH;
                            // While blinkTimer runs, the car blinks by being skipped on odd frames.
                            if (blinkTimer != 0 && (frameCounter & 1) != 0) {
                                if (blinkTimer > 0) {
                                    blinkTimer--;
                                }
                            } else {
                                if (carType == 0) {
                                    drawSprite(carX, carY, frameSetZero[frame], 0, inG, screenDG, 176, 144);
                                }
                                if (carType == 1) {
                                    drawSprite(carX, carY, frameSetOne[frame], 0, inG, screenDG, 176, 144);
                                }
                                if (carType == 2) {
                                    drawSprite(carX, carY, frameSetTwo[frame], 0, inG, screenDG, 176, 144);
                                }
                                if (hitTimer > 0) {
                                    drawSprite(carX, carY - 9, 106, 0, inG, screenDG, 176, 144);
                                }
                                if (stunState == 0) {
                                    // Chance of an exhaust puff grows with speed times damage
                                    // taken.
                                    int damage = objectData[11] * (65536 - objectData[9]) >> 16;
                                    if ((random.nextInt() & 0x3fff) < damage && puffLeft > 3) {
                                        puffLeft = random.nextInt() % 3;
                                    }
                                    if ((random.nextInt() & 0x3fff) < damage && puffRight > 3) {
                                        puffRight = random.nextInt() % 3;
                                    }
                                    if (puffLeft < 3) {
                                        if ((random.nextInt() & 0xffff) > 32767) {
                                            startVibration(100, 10);
                                        }
                                        int puff = 103 + puffLeft;
                                        drawSprite(carX - 1, carY + 5, puff, 0, inG, screenDG, 176, 144);
                                        puffLeft++;
                                    }
                                    if (puffRight < 3) {
                                        if ((random.nextInt() & 0xffff) > 32767) {
                                            startVibration(100, 10);
                                        }
                                        int puff = 103 + puffRight;
                                        drawSprite(carX + 9, carY + 5, puff, 0, inG, screenDG, 176, 144);
                                        puffRight++;
                                    }
                                    if (objectData[9] == 0) {
                                        int smoke = frameCounter - crashFrame & 3;
                                        drawSprite(carX, carY - 9 - smoke, 99 + smoke, 0, inG, screenDG, 176, 144);
                                        int smoke2 = smoke + 2 & 3;
                                        drawSprite(carX, carY - 9 - smoke2, 99 + smoke2, 0, inG, screenDG, 176, 144);
                                    }
                                }
                            }
                            if (hitTimer > 0) {
                                hitTimer--;
                            }
                            // Collision box is the middle two thirds of the car. Example: width 30
                            // at x 73 becomes x 78, width 20.
                            carX += carW / 6;
                            carW -= carW / 3;

                            // Collisions between the player and nearby sprites
                            for (int hit = 0; hit < shown && stunState == 0 && attractMode == 0; hit++) {
                                // Hits only count for sprites less than 20 units ahead of the
                                // player.
                                if (spriteZ[hit] - (objectData[2] >> 8) < 20 && spriteLeft[hit] <= carX + carW
                                        && spriteLeft[hit] + spriteW[hit] * 2 / 3 >= carX && spriteTop[hit] <= carY + carH
                                        && spriteTop[hit] + spriteH[hit] >= carY) {
                                    // Type 4 is a pickup: it adds a quarter of objectData[6] to
                                    // objectData[5], capped at objectData[6].
                                    if (spriteType[hit] == 4) {
                                        pickupCount++;
                                        objectData[5] += objectData[6] / 4;
                                        if (objectData[5] > objectData[6]) {
                                            objectData[5] = objectData[6];
                                        }
                                        lastHitPos = spriteZ[hit];
                                    } else if (blinkTimer == 0) {
                                        stopVibration();
                                        if (crashFrame == 0) {
                                            int impact = objectData[11] - spriteSpeed[hit];
                                            // Damage only from hits at least 256 faster than the
                                            // object.
                                            if (impact > 256) {
                                                if (spriteType[hit] == 11) {
                                                    if (carType == 0) {
                                                        // These are about 1/2, 1/3 and 1/6 of 65536, taken
                                                        // from the rival's value by car type.
                                                        hitTimer = 32769;
                                                    } else if (carType == 1) {
                                                        hitTimer = 21846;
                                                    } else {
                                                        hitTimer = 10923;
                                                    }
                                                    objectData[24] -= hitTimer;
                                                    if (objectData[24] < 0) {
                                                        objectData[24] = 0;
                                                    }
                                                } else {
                                                    // Hard hits (1792 or more faster) spin the car away
                                                    // from the side hit, using the speed as lateral
                                                    // velocity.
                                                    if (impact >= 1792) {
                                                        startVibration(100, 100);
                                                        objectData[8]++;
                                                        steerIndex = -1;
                                                        if (spriteLeft[hit] < carX) {
                                                            stunState = 64;
                                                            objectData[10] = objectData[11];
                                                        } else {
                                                            stunState = 32;
                                                            objectData[10] = -objectData[11];
                                                        }
                                                        hitTimer = 21846;
                                                    } else {
                                                        hitTimer = 10923;
                                                    }
                                                    if (carType == 0) {
                                                        hitTimer /= 2;
                                                    }
                                                    objectData[9] -= hitTimer;
                                                    if (objectData[9] < 0) {
                                                        objectData[9] = 0;
                                                    }
                                                }
                                                // hitTimer is reused: after the damage amount is
                                                // used it becomes a one-frame hit marker.
                                                hitTimer = 1;
                                            }
                                        }
                                        // The player is placed just behind the object to stop
                                        // passing through it.
                                        objectData[2] = spriteZ[hit] - 20 + 1 << 8;
                                        objectData[1] = objectData[2] & (roadHeight.length << 16) - 1;
                                        if (spriteId[hit] != -1) {
                                            // Knocking the rival's value to 0 starts the crash:
                                            // the player then takes the rival's speed.
                                            if (spriteType[hit] == 11 && objectData[24] == 0) {
                                                if (crashFrame == 0) {
                                                    crashFrame = frameCounter;
                                                }
                                                objectData[27] = 0;
                                                objectData[26] = spriteSpeed[hit];
                                                objectData[25] = 0;
                                                objectData[11] = spriteSpeed[hit];
                                                objectData[10] = 0;
                                            } else {
                                                if (spriteType[hit] == 11) {
                                                    // Bumping the rival from behind raises its speed by
                                                    // up to 1024 above its current speed.
                                                    int push = objectData[11] + 4096;
                                                    if (push > objectData[26] + 1024) {
                                                        push = objectData[26] + 1024;
                                                    }
                                                    objectData[26] = push;
                                                } else {
                                                    // A hit car takes the player's speed and the player
                                                    // takes the car's speed.
                                                    objectData[spriteId[hit] * 15 + 11] = objectData[11];
                                                }
                                                objectData[11] = spriteSpeed[hit];
                                                if (findCollider(spriteId[hit], 0, 9216) != -1) {
                                                    objectData[spriteId[hit] * 15 + 11] = spriteSpeed[hit];
                                                }
                                            }
                                        } else {
                                            objectData[11] = spriteSpeed[hit];
                                        }
                                        boostFrames = 0;
                                    }
                                }
                            }
                        }

                        // HUD
                        inG.setColor(16711680);
                        inG.fillRect(16, 19, 23, 6);
                        inG.fillRect(50, 9, 7, 16);
                        inG.fillRect(138, 9, 7, 16);
                        inG.setColor(65280);
                        // Below 13000 the bar blinks, and below 16384 a warning tone plays every 8
                        // frames.
                        if (objectData[5] > 13000 || (frameCounter & 4) == 0) {
                            inG.fillRect(16, 19, objectData[5] * 24 / objectData[6], 6);
                        }
                        if (objectData[5] < 16384 && (frameCounter & 7) == 0) {
                            playSound(0, musicGain);
                        }
                        int damageBar = objectData[9] * 16 / 65536;
                        // A non-zero value always shows at least one pixel.
                        if (objectData[9] != 0 && damageBar < 1) {
                            damageBar = 1;
                        }
                        inG.fillRect(50, 25 - damageBar, 7, damageBar);
                        int rivalBar = objectData[24] * 16 / 65536;
                        if (objectData[24] != 0 && rivalBar < 1) {
                            rivalBar = 1;
                        }
                        inG.fillRect(138, 25 - rivalBar, 7, rivalBar);
                        if (carType == 0) {
                            drawSprite(61, 10, 4, 0, inG, screenDG, 176, 144);
                        }
                        if (carType == 1) {
                            drawSprite(61, 10, 11, 0, inG, screenDG, 176, 144);
                        }
                        if (carType == 2) {
                            drawSprite(63, 10, 18, 0, inG, screenDG, 176, 144);
                        }
                        inG.setColor(16751616);
                        inG.fillRect(16, 9, objectData[playerIdx + 11] * 24 / topSpeed, 6);
                        drawSprite((176 - spriteWidths[98]) / 2, 0, 98, 0, inG, screenDG, 176, 144);
                        // Track progress markers: the rival (108) and the blinking player (107),
                        // 170 px for the full length.
                        drawSprite((objectData[17] >> 8) * 170 / trackLength + 5, offsetY, 108, 0, inG, screenDG, 176, 144);
                        if ((frameCounter & 2) == 2) {
                            drawSprite((objectData[2] >> 8) * 170 / trackLength + 5, offsetY, 107, 0, inG, screenDG, 176, 144);
                        }
                        if (boostFrames != 0) {
                            // Boost shakes the HUD vertically by one pixel.
                            offsetY = -(frameCounter & 1);
                            if ((frameCounter & 2) == 0) {
                                inG.setColor(16711680);
                                inG.fillRoundRect(166, 132, 8, 8, 4, 4);
                                inG.setColor(0);
                                inG.drawRoundRect(166, 132, 8, 8, 4, 4);
                                inG.setColor(16711680);
                            }
                        }
                        break;
                    }
                    current = sortList[current * 4 + 0];
                }
            } else {
                if (screenState == 1) {
                    screenState++;
                }
                if (screenState == 2) {
                    if (frameCounter == 0) {
                        screenImages[0] = allocBuffer(screenImages[0], 176, 144);
                        Graphics titleG = screenImages[0].getGraphics();
                        drawSpriteScaled(0, 0, 0, 0, titleG, directGraphicsOf(screenImages[0], titleG), 176, 144);
                    }
                    inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
                    if ((frameCounter & 8) == 0) {
                        int textX = 88;
                        int textY = 120;
                        inG.setColor(-16777216);
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j < 3; j++) {
                                drawText(textLines[5].toString(), inG, textX + i, textY + j, Graphics.TOP | Graphics.HCENTER, Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL, 12, 176);
                            }
                        }
                        inG.setColor(-1);
                        drawText(textLines[5].toString(), inG, textX + 1, textY + 1, Graphics.TOP | Graphics.HCENTER, Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL, 12, 176);
                    }
                    if (keysPressed != 0) {
                        screenState++;
                    }
                    // The title times out into an attract-mode race on a random level.
                    if (frameCounter > 100) {
                        attractMode = 1;
                        screenState = 0;
                        enterLevel(Math.abs(random.nextInt()) % 20, false, 0, inG);
                    }
                    if (frameCounter == 0) {
                        main.setMenuCommands(main.okCommand, main.exitCommand);
                    }
                } else if (screenState == 3) {
                    if (frameCounter == 0) {
                        screenImages[0] = allocBuffer(screenImages[0], 176, 144);
                        Graphics logoG = screenImages[0].getGraphics();
                        DirectGraphics bufferDG = directGraphicsOf(screenImages[0], logoG);
                        logoG.setColor(16777215);
                        logoG.fillRect(0, 0, 176, 144);
                        drawSprite((176 - spriteWidths[1]) / 2, (144 - spriteHeights[1]) / 2, 1, 0, logoG, bufferDG, 176, 144);
                        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        logoG.setColor(0);
                        logoG.setFont(font);
                    }
                    inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
                    if (frameCounter > 24 || attractMode != 0 && keysPressed != 0) {
                        screenState++;
                    }
                } else if (screenState == 4) {
                    if (frameCounter == 0) {
                        attractMode = 0;
                        // patternSeed is reused here to hold the save-slot bits.
                        patternSeed = readSaveFlags();
                        if ((patternSeed & 1) != 0) {
                            byte record[] = readRecord("S0", 0);
                            playerInitials = new StringBuffer();
                            playerInitials.append((char) record[181]);
                            playerInitials.append((char) record[182]);
                            playerInitials.append((char) record[183]);
                            carType = record[188];
                            levelIndex = readInt32(record, 205);
                            maxLevel = readInt32(record, 4);
                            score = readInt32(record, 8);
                            soundGain = record[184];
                            if (soundGain < 0) {
                                soundGain += 256;
                            }
                            musicGain = record[185];
                            if (musicGain < 0) {
                                musicGain += 256;
                            }
                            lightsOn = record[186];
                            VibraOn = record[187];
                            int offset = 16;
                            for (int i = 0; i < 5; i++) {
                                highScores[0][i] = readInt32(record, offset);
                                offset += 4;
                            }
                            for (int i = 0; i < 5; i++) {
                                highLevels[0][i] = readInt32(record, offset);
                                offset += 4;
                            }
                            for (int i = 0; i < 5; i++) {
                                highNames[0][i] = new StringBuffer();
                                highNames[0][i].append((char) record[offset++]);
                                highNames[0][i].append((char) record[offset++]);
                                highNames[0][i].append((char) record[offset++]);
                            }
                            for (int i = 0; i < 5; i++) {
                                highScores[1][i] = readInt32(record, offset);
                                offset += 4;
                            }
                            for (int i = 0; i < 5; i++) {
                                highLevels[1][i] = readInt32(record, offset);
                                offset += 4;
                            }
                            for (int i = 0; i < 5; i++) {
                                highNames[1][i] = new StringBuffer();
                                highNames[1][i].append((char) record[offset++]);
                                highNames[1][i].append((char) record[offset++]);
                                highNames[1][i].append((char) record[offset++]);
                            }
                            for (int i = 0; i < 5; i++) {
                                highScores[2][i] = readInt32(record, offset);
                                offset += 4;
                            }
                            for (int i = 0; i < 5; i++) {
                                highLevels[2][i] = readInt32(record, offset);
                                offset += 4;
                            }
                            for (int i = 0; i < 5; i++) {
                                highNames[2][i] = new StringBuffer();
                                highNames[2][i].append((char) record[offset++]);
                                highNames[2][i].append((char) record[offset++]);
                                highNames[2][i].append((char) record[offset++]);
                            }
                            recordFlag = readInt32(record, 12);
                            // Offset 189 holds the state at save time, so turnDir 0 means the
                            // autosave is a race in progress.
                            turnDir = readInt32(record, 189);
                        } else {
                            resetLevel();
                            recordFlag = 0;
                            turnDir = 1;
                        }
                        patternSeed &= ~1;
                    }
                    int choice = drawMenu(inG, 13, 4, 0, textLines[12].toString(), -1, 0, null, null, 11100923, 16773120, 16777215,
                            16777215);
                    if (choice == -1) {
                        screenState = 2;
                    }
                    if (choice == 0) {
                        // With no race to resume and no manual saves, "play" skips the continue
                        // menu.
                        if (turnDir != 0 && recordFlag == 0 && patternSeed == 0) {
                            resetLevel();
                            screenState += 2;
                        } else {
                            screenState++;
                        }
                    } else if (choice == 1) {
                        screenState = 10;
                    } else if (choice == 2) {
                        screenState = 600;
                    } else if (choice == 3) {
                        main.state = 0;
                    }
                    if (frameCounter == 0) {
                        main.setMenuCommands(main.selectCommand, main.backCommand);
                    }
                } else if (screenState == 5) {
                    if (frameCounter == 0) {
                        patternSeed = readSaveFlags() & ~1;
                    }
                    int choice;
                    if (turnDir != 0 && recordFlag == 0) {
                        choice = drawMenu(inG, 21, 2, 0, textLines[17].toString(), -1, 0, null, null, 11100923, 16773120, 16777215,
                                16777215);
                        if (choice == 0) {
                            resetLevel();
                            screenState = 6;
                        } else if (choice == 1) {
                            screenState = 800;
                        }
                    } else {
                        if (patternSeed == 0) {
                            choice = drawMenu(inG, 18, 2, 0, textLines[17].toString(), -1, 0, null, null, 11100923, 16773120,
                                    16777215, 16777215);
                        } else {
                            choice = drawMenu(inG, 18, 3, 0, textLines[17].toString(), -1, 0, null, null, 11100923, 16773120,
                                    16777215, 16777215);
                            if (choice == 2) {
                                screenState = 800;
                            }
                        }
                        if (choice == 0) {
                            if (turnDir == 0) {
                                screenState = 0;
                            } else {
                                screenState = 7;
                            }
                            enterLevel(0, true, 0, inG);
                        } else if (choice == 1) {
                            resetLevel();
                            screenState = 6;
                        }
                    }
                    if (choice == -1) {
                        screenState--;
                    }
                } else if (screenState == 6) {
                    int choice = drawMenu(inG, 39, 3, carType, textLines[38].toString(), -1, 0, null, null, 11100923, 16773120, 16777215,
                            16777215);
                    if (choice == -1) {
                        screenState -= 2;
                    } else {
                        // While choosing, the low bits hold the highlighted car, so the preview
                        // follows the cursor.
                        carType = choice & 0x7f;
                    }
                    if ((choice & 0x80) == 0) {
                        screenState++;
                    }
                    if ((choice & 0x80) != 0) {
                        // Preview cars rock through lean frames 0..4 and back, one step a frame.
                        int wobble[] = {0, 1, 2, 3, 4, 3, 2, 1};
                        if (steerIndex < 0 || steerIndex > 7) {
                            steerIndex = 0;
                        }
                        for (int car = 0; car < 3; car++) {
                            byte sprite = 4;
                            if ((choice & 0x7f) == 0) {
                                sprite = frameSetZero[wobble[steerIndex]];
                            }
                            if (car == 1) {
                                if ((choice & 0x7f) == 1) {
                                    sprite = frameSetOne[wobble[steerIndex]];
                                } else {
                                    sprite = 11;
                                }
                            }
                            if (car == 2) {
                                if ((choice & 0x7f) == 2) {
                                    sprite = frameSetTwo[wobble[steerIndex]];
                                } else {
                                    sprite = 18;
                                }
                            }
                            drawSprite(40 - spriteWidths[Math.abs(sprite)] / 2, itemY[car], sprite, 0, inG, screenDG, 176, 144);
                            drawSprite(136 - spriteWidths[Math.abs(sprite)] / 2, itemY[car], sprite, 0, inG, screenDG, 176, 144);
                        }
                        steerIndex++;
                    }
                } else if (screenState == 7) {
                    if (cheatActivated) {
                        maxLevel = 19;
                    }
                    if (frameCounter == 0) {
                        selectedLevel = maxLevel;
                    }
                    if (levelIndex != selectedLevel || frameCounter == 0) {
                        levelIndex = selectedLevel;
                        screenImages[0] = allocBuffer(screenImages[0], 176, 144);
                        int header = 96;
                        drawSprite((176 - spriteWidths[header]) / 2, 0, header, 0, inG, directGraphicsOf(screenImages[0], inG), 176, 144);
                        drawSprite((176 - spriteWidths[109]) / 2, 144 - spriteHeights[109], 109, 0, inG, directGraphicsOf(screenImages[0], inG), 176, 144);
                        inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
                        inG.setColor(16773120);
                        inG.setColor(0);
                        for (int i = -1; i < 2; i++) {
                            for (int j = -1; j < 2; j++) {
                                drawText(new StringBuffer().append(textLines[42].toString()).append(Integer.toString(selectedLevel + 1))
                                        .toString(), inG, 88 + i, 36 + j, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL, 12, 176);
                            }
                        }
                        inG.setColor(16777215);
                        drawText(new StringBuffer().append(textLines[42].toString()).append(Integer.toString(selectedLevel + 1)).toString(),
                                inG, 88, 36, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL, 12, 176);
                        // Arrows show only where another unlocked level exists, and only when the
                        // level can be changed.
                        if (selectedLevel < maxLevel && (recordFlag == 0 || cheatActivated)) {
                            inG.drawLine(175, 141, 173, 143);
                            inG.drawLine(175, 141, 173, 139);
                            inG.drawLine(173, 139, 173, 143);
                            inG.drawLine(175, 141, 171, 141);
                        }
                        if (selectedLevel > 0 && (recordFlag == 0 || cheatActivated)) {
                            inG.drawLine(0, 141, 2, 143);
                            inG.drawLine(0, 141, 2, 139);
                            inG.drawLine(2, 139, 2, 143);
                            inG.drawLine(0, 141, 5, 141);
                        }
                        inG.setColor(16777215);
                    }
                    if (!cheatActivated) {
                        drawBlink(inG, 16711680, 0, 0, 0);
                    }
                    if (keysPressed == 1 && selectedLevel > 0 && (recordFlag == 0 || cheatActivated)) {
                        selectedLevel--;
                    } else if (keysPressed == 2 && selectedLevel < maxLevel && (recordFlag == 0 || cheatActivated)) {
                        selectedLevel++;
                    } else if (keysPressed == 64) {
                        screenState = prevScreenState;
                    } else if ((keysPressed & 0x10) != 0 || (keysPressed & 3) != 0) {
                        screenState++;
                    }
                    if (frameCounter == 0) {
                        main.setMenuCommands(main.selectCommand, main.backCommand);
                    }
                } else if (screenState == 8) {
                    screenState = 0;
                    enterLevel(levelIndex, false, 0, inG);
                } else if (screenState == 9) {
                    int choice = drawMenu(inG, 54, 3, 0, textLines[53].toString(), -1, 0, null, null, 11100923, 16773120, 16777215,
                            16777215);
                    if (choice != 0 && choice != -1) {
                        if (choice == 1) {
                            screenState = 700;
                        } else if (choice == 2) {
                            screenState = 2;
                        }
                    } else {
                        screenState = 0;
                        enterLevel(levelIndex, true, 0, inG);
                    }
                    if (frameCounter == 0) {
                        main.setMenuCommands(main.selectCommand, main.backCommand);
                    }
                } else if (screenState == 10) {
                    int choice = drawMenu(inG, 44, 3, 0, textLines[43].toString(), -1, 0, null, null, 11100923, 16773120, 16777215,
                            16777215);
                    if (choice == -1) {
                        screenState = 4;
                    }
                    if (choice == 0) {
                        // trackLength and obstacleSpacing are reused here to hold text indices for
                        // the help page body and subtitle.
                        trackLength = 48 + legacyNokia;
                        obstacleSpacing = 44;
                        screenState++;
                    } else if (choice == 1) {
                        trackLength = 47;
                        obstacleSpacing = 45;
                        screenState++;
                    } else if (choice == 2) {
                        trackLength = 49;
                        obstacleSpacing = 46;
                        screenState++;
                    }
                } else if (screenState == 11) {
                    if (drawDialog(inG, textLines[trackLength].toString(), textLines[obstacleSpacing].toString(), -1, 0, 11100923, 16773120, 16777215, 220)
                            != 0) {
                        screenState--;
                    }
                } else if (screenState == 12) {
                    switch (drawMenu(inG, 68, 2, 0, textLines[65].toString(), -1, 0, null, null, 11100923, 16773120, 16777215,
                            16777215)) {
                        // Leaving settings writes the new values into the autosave if one exists.
                        case -1: {
                            byte record[] = readRecord("S0", 0);
                            if (record != null && readInt32(record, 0) == 957) {
                                record[184] = (byte) soundGain;
                                record[185] = (byte) musicGain;
                                record[186] = (byte) lightsOn;
                                record[187] = (byte) VibraOn;
                                writeRecord("S0", 0, 957, record);
                            }
                            screenState = 4;
                            break;
                        }

                        case 0:
                            screenState = 15;
                            break;

                        case 1:
                            screenState = 16;
                            break;

                        default:
                            break;
                    }
                } else if (screenState == 15) { // sound effects volume
                    int i;
                    // Finds the current gain's index for the default item. An unknown gain gives
                    // 3, past the item count.
                    for (i = 0; i < 3 && soundGain != gainLevels[i]; i++) {
                    }
                    int choice = drawMenu(inG, 71, 2, i, textLines[70].toString(), -1, 0, null, null, 11100923, 16773120, 16777215,
                            16777215);
                    if (frameCounter == 0) {
                        menuTimer = 20;
                    }
                    // Previews the highlighted gain at most every 20 frames.
                    if (menuTimer == 0 && choice != -1) {
                        if ((choice & 0x7f) != 0) {
                            playSound(1, gainLevels[choice & 0x7f]);
                        }
                        menuTimer = 20;
                    }
                    if (menuTimer > 0) {
                        menuTimer--;
                    }
                    if (choice == -1) {
                        screenState = 12;
                    } else if ((choice & 0x80) == 0) {
                        soundGain = gainLevels[choice];
                        screenState = 12;
                    }
                } else if (screenState == 16) { // music volume
                    int i;
                    for (i = 0; i < 3 && musicGain != gainLevels[i]; i++) {
                    }
                    int choice = drawMenu(inG, 76, 2, i, textLines[75].toString(), -1, 0, null, null, 11100923, 16773120, 16777215,
                            16777215);
                    if (frameCounter == 0) {
                        menuTimer = 20;
                    }
                    if (menuTimer == 0 && choice != -1) {
                        if ((choice & 0x7f) != 0) {
                            playSound(0, gainLevels[choice & 0x7f]);
                        }
                        menuTimer = 20;
                    }
                    if (menuTimer > 0) {
                        menuTimer--;
                    }
                    if (choice == -1) {
                        screenState = 12;
                    } else if ((choice & 0x80) == 0) {
                        musicGain = gainLevels[choice];
                        screenState = 12;
                    }
                } else if (screenState == 13) {
                    int choice = drawMenu(inG, 81, 2, lightsOn, textLines[80].toString(), -1, 0, null, null, 11100923, 16773120, 16777215,
                            16777215);
                    if (choice == -1) {
                        screenState = 12;
                    } else if ((choice & 0x80) == 0) {
                        lightsOn = choice;
                        screenState = 12;
                    }
                } else if (screenState == 14) {
                    int choice = drawMenu(inG, 84, 2, VibraOn, textLines[83].toString(), -1, 0, null, null, 11100923, 16773120,
                            16777215, 16777215);
                    if (choice == -1) {
                        screenState = 12;
                    } else if ((choice & 0x80) == 0) {
                        VibraOn = choice;
                        screenState = 12;
                    }
                    if (frameCounter == 0) {
                        menuTimer = 20;
                    }
                    if (menuTimer == 0 && choice != -1) {
                        if ((choice & 0x7f) != 0) {
                            // The vibration preview runs even while vibration is off, then the
                            // setting is restored.
                            int saved = VibraOn;
                            VibraOn = 1;
                            startVibration(100, 66);
                            VibraOn = saved;
                        }
                        menuTimer = 20;
                    }
                    if (menuTimer > 0) {
                        menuTimer--;
                    }
                } else if (screenState != 99 && screenState != 199 && screenState != 299 && screenState != 399 && screenState != 499) {
                    if (screenState == 200) {
                        // After the last level the extra-life screen is skipped.
                        if (maxLevel == 20) {
                            screenState++;
                        } else if (bonusLevelFlags[levelIndex] != 0) {
                            int lifeSprite = 8;
                            if (carType == 1) {
                                lifeSprite = 15;
                            }
                            if (carType == 2) {
                                lifeSprite = 22;
                            }
                            if (frameCounter == 0) {
                                screenImages[0] = allocBuffer(screenImages[0], 176, 144);
                                Graphics bufferG = screenImages[0].getGraphics();
                                DirectGraphics bufferDG = directGraphicsOf(screenImages[0], bufferG);
                                drawSprite((176 - spriteWidths[96]) / 2, 0, 96, 0, bufferG, bufferDG, 176, 144);
                                drawSprite((176 - spriteWidths[91]) / 2, 16, 91, 0, bufferG, bufferDG, 176, 144);
                                // The extra-life animation first drops the existing lives in, then
                                // slides the row left and drops the new life in.
                                bannerOffset = bannerY = -spriteHeights[lifeSprite];
                                bannerX = (176 - (lives - 1) * (spriteWidths[lifeSprite] + 1)) / 2 + (spriteWidths[lifeSprite] + 1) / 2;
                                bannerVel = 0;
                            }
                            inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
                            if (bannerY < 5) {
                                if (bannerY > -2) {
                                    bannerVel -= 2;
                                } else {
                                    bannerVel += 2;
                                }
                                bannerY += bannerVel;
                            } else if (bannerX > (176 - lives * (spriteWidths[lifeSprite] + 1)) / 2 + (spriteWidths[lifeSprite] + 1) / 2) {
                                bannerX -= 2;
                                bannerVel = 0;
                            } else if (bannerOffset < 5) {
                                if (bannerOffset > -2) {
                                    bannerVel -= 2;
                                } else {
                                    bannerVel += 2;
                                }
                                bannerOffset += bannerVel;
                            }
                            int lifeX = bannerX - (spriteWidths[lifeSprite] + 1) / 2;
                            for (int life = 0; life < lives - 1; life++) {
                                drawSprite(lifeX, bannerY, lifeSprite, 0, inG, screenDG, 176, 144);
                                lifeX += spriteWidths[lifeSprite] + 1;
                            }
                            drawSprite(lifeX, bannerOffset, lifeSprite, 0, inG, screenDG, 176, 144);
                            drawBlink(inG, 16711680, 0, 0, 0);
                            if (keysPressed != 0) {
                                screenState += 2;
                            }
                        } else {
                            screenState += 2;
                        }
                    } else if (screenState == 201) {
                        if (frameCounter == 0) {
                            screenImages[0] = allocBuffer(screenImages[0], 176, 144);
                            Graphics bufferG = screenImages[0].getGraphics();
                            DirectGraphics bufferDG = directGraphicsOf(screenImages[0], bufferG);
                            drawSprite(0, 0, 96, 0, bufferG, bufferDG, 176, 144);
                            drawSprite((176 - spriteWidths[93]) / 2, 16, 93, 0, bufferG, bufferDG, 176, 144);
                        }
                        inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
                        drawBlink(inG, 16711680, 0, 0, 0);
                        if (keysPressed != 0) {
                            screenState++;
                        }
                    } else if (screenState == 100 || screenState == 300 || screenState == 400 || screenState == 500) {
                        int lifeSprite = 8;
                        if (carType == 1) {
                            lifeSprite = 15;
                        }
                        if (carType == 2) {
                            lifeSprite = 22;
                        }
                        if (frameCounter == 0) {
                            screenImages[0] = allocBuffer(screenImages[0], 176, 144);
                            Graphics bufferG = screenImages[0].getGraphics();
                            DirectGraphics bufferDG = directGraphicsOf(screenImages[0], bufferG);
                            drawSprite(0, 0, 96, 0, bufferG, bufferDG, 176, 144);
                            int banner;
                            if (screenState == 100) {
                                banner = 90;
                            } else if (screenState == 300) {
                                banner = 92;
                            } else if (screenState == 400) {
                                banner = 97;
                            } else {
                                banner = 90;
                            }
                            drawSprite((176 - spriteWidths[banner]) / 2, 16, banner, 0, bufferG, bufferDG, 176, 144);
                            bannerY = -spriteHeights[lifeSprite];
                            bannerX = (176 - (lives + 1) * (spriteWidths[lifeSprite] + 1)) / 2 + (spriteWidths[lifeSprite] + 1) / 2;
                            roadOffset = 0;
                            bannerVel = 0;
                            bannerOffset = 0;
                            steerIndex = 6;
                        }
                        inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
                        int lifeX = bannerX;
                        // bannerY is fixed at 108, so only the slide branches run.
                        bannerY = 108;
                        if (bannerY < 5) {
                            if (bannerY > -2) {
                                bannerVel--;
                            } else {
                                bannerVel++;
                            }
                            bannerY += bannerVel;
                        } else if (lifeX + bannerOffset < 208) {
                            roadOffset += 128;
                            bannerOffset += roadOffset >> 8;
                            steerIndex++;
                            if (steerIndex > steerSeq.length - 1) {
                                steerIndex = 0;
                            }
                        } else if (bannerX < (176 - lives * (spriteWidths[lifeSprite] + 1)) / 2 + (spriteWidths[lifeSprite] + 1) / 2) {
                            bannerX++;
                        } else {
                            steerIndex = -1;
                        }
                        for (int life = 0; life < lives; life++) {
                            drawSprite(lifeX - (spriteWidths[lifeSprite] + 1) / 2, bannerY, lifeSprite, 0, inG, screenDG, 176, 144);
                            lifeX += spriteWidths[lifeSprite] + 1;
                        }
                        if (steerIndex != -1) {
                            byte sprite = frameSetZero[steerSeq[steerIndex]];
                            if (carType == 1) {
                                sprite = frameSetOne[steerSeq[steerIndex]];
                            }
                            if (carType == 2) {
                                sprite = frameSetTwo[steerSeq[steerIndex]];
                            }
                            drawSprite(lifeX + bannerOffset - spriteWidths[Math.abs(sprite)] / 2, bannerY, sprite, 0, inG, screenDG, 176, 144);
                        } else if ((frameCounter & 4) != 0 && lives <= 0) {
                            drawSprite((176 - spriteWidths[95]) / 2, 108 - spriteHeights[95] / 2, 95, 0, inG, screenDG, 176, 144);
                        }
                        drawBlink(inG, 16711680, 0, 0, 0);
                        if (keysPressed != 0) {
                            screenState += 2;
                        }
                    } else if (screenState != 102 && screenState != 202 && screenState != 302 && screenState != 402 && screenState != 502) {
                        if (screenState == 103 || screenState == 203 || screenState == 303 || screenState == 403 || screenState == 503) {
                            if (frameCounter == 0) {
                                screenImages[0] = allocBuffer(screenImages[0], 176, 144);
                                Graphics bufferG = screenImages[0].getGraphics();
                                bufferG.setColor(0);
                                bufferG.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                                int header = 96;
                                drawSprite((176 - spriteWidths[header]) / 2, 0, header, 0, bufferG, directGraphicsOf(screenImages[0], bufferG), 176, 144);
                                drawSprite((176 - spriteWidths[109]) / 2, 144 - spriteHeights[109], 109, 0, bufferG, directGraphicsOf(screenImages[0], bufferG), 176, 144);
                            }
                            inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
                            inG.setColor(16773120);
                            inG.setColor(0);
                            for (int i = -1; i < 2; i++) {
                                for (int j = -1; j < 2; j++) {
                                    inG.drawString(textLines[63].toString(), 88 + i, j + 15, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            inG.setColor(16777215);
                            inG.drawString(textLines[63].toString(), 88, 15, Graphics.TOP | Graphics.HCENTER);
                            inG.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            inG.setColor(16777215);
                            int levelRow = 54;
                            inG.drawString(new StringBuffer().append(" ").append(textLines[57].toString()).append(" ")
                                    .append(Integer.toString(levelIndex + 1)).toString(), 25, levelRow, 0);
                            inG.drawString(":", 88, levelRow, 0);
                            inG.drawString(new StringBuffer().append(Integer.toString(levelBonus)).append(" ").toString(),
                                    151, levelRow, Graphics.TOP | Graphics.RIGHT);
                            int scoreRow = 90;
                            inG.drawString(new StringBuffer().append(" ").append(textLines[63].toString()).toString(),
                                    25, scoreRow, 0);
                            inG.drawString(":", 88, scoreRow, 0);
                            inG.drawString(new StringBuffer().append(Integer.toString(score)).append(" ").toString(),
                                    151, scoreRow, Graphics.TOP | Graphics.RIGHT);
                            drawBlink(inG, 16711680, 0, 0, 0);
                            if (keysPressed != 0) {
                                screenState++;
                                // A game continues to level select while lives remain and not all
                                // 20 levels are done.
                                if (lives > 0 && maxLevel != 20) {
                                    screenState = 7;
                                } else {
                                    screenState = 2;
                                }
                            }
                        } else if (screenState == 104 || screenState == 204 || screenState == 304 || screenState == 404 || screenState == 504 || screenState == 600) {
                            if (frameCounter == 0) {
                                // trackLength is reused to hold the car table being shown. The
                                // first frame is skipped by incrementing frameCounter.
                                trackLength = carType;
                                frameCounter++;
                                if (screenState != 600) {
                                    main.setMenuCommands(main.selectCommand, null);
                                } else {
                                    main.setMenuCommands(null, main.backCommand);
                                }
                            }
                            if (frameCounter == 1) {
                                screenImages[0] = allocBuffer(screenImages[0], 176, 144);
                                Graphics bufferG = screenImages[0].getGraphics();
                                int header = 96;
                                drawSprite((176 - spriteWidths[header]) / 2, 0, header, 0, bufferG, directGraphicsOf(screenImages[0], bufferG), 176, 144);
                                drawSprite((176 - spriteWidths[109]) / 2, 144 - spriteHeights[109], 109, 0, bufferG, directGraphicsOf(screenImages[0], bufferG), 176, 144);
                            }
                            inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
                            if (trackLength == carType) {
                                if (recordFlag == 0 && score > highScores[trackLength][0]) {
                                    highScores[trackLength][0] = score;
                                }
                            }
                            int highlight = -1;
                            inG.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            inG.setColor(16773120);
                            inG.setColor(0);
                            for (int i = -1; i < 2; i++) {
                                for (int j = -1; j < 2; j++) {
                                    inG.drawString(textLines[39 + trackLength].toString(), 88 + i, 15 + j, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            inG.setColor(16777215);
                            inG.drawString(textLines[39 + trackLength].toString(), 88, 15, Graphics.TOP | Graphics.HCENTER);
                            inG.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            inG.setColor(16777215);
                            int rowY = 66;
                            int entryIndex = 0;
                            for (int line = 0; line < 1; line++) {
                                if (highlight == line) {
                                    inG.drawRect(0, rowY - 2, 175, 13);
                                    inG.setColor(16777215);
                                }
                                if (recordFlag != 0 && highlight == line) {
                                    inG.drawString(new StringBuffer().append(Integer.toString(score)).append(" ")
                                            .toString(), 88, rowY, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    inG.drawString(new StringBuffer().append(Integer.toString(highScores[trackLength][entryIndex]))
                                            .append(" ").toString(), 88, rowY, Graphics.TOP | Graphics.HCENTER);
                                    entryIndex++;
                                }
                                inG.setColor(16777215);
                                rowY += 12;
                            }
                            if (trackLength < 2) {
                                drawBlink(inG, 16711680, 0, 0, 0);
                            }
                            if (trackLength > 0) {
                                drawBlink(inG, 16711680, 0, 0, 1);
                            }
                            if (keysPressed == 1 && trackLength > 0 && screenState == 600) {
                                trackLength--;
                                frameCounter = 0;
                            }
                            if (keysPressed == 2 && trackLength < 2 && screenState == 600) {
                                trackLength++;
                                frameCounter = 0;
                            }
                            // On the high-score browser (600) only back, fire or bit 32 leave.
                            // After a race any key continues.
                            if (keysPressed == 64 || keysPressed == 16 || keysPressed == 32 || screenState != 600 && keysPressed != 0) {
                                if (screenState == 600) {
                                    main.setMenuCommands(main.selectCommand, main.backCommand);
                                    screenState = 4;
                                } else if (lives > 0 && maxLevel != 20) {
                                    screenState = 7;
                                } else {
                                    screenState = 2;
                                }
                            }
                        } else if (screenState == 700) {
                            if (frameCounter == 0) {
                                slotNames = new StringBuffer[4];
                                patternSeed = readSaveFlags();
                                for (int i = 0; i < 4; i++) {
                                    slotNames[i] = new StringBuffer();
                                    // Save slot i (shown as i + 1) is store S(i + 1), so bit 2 <<
                                    // i.
                                    if ((patternSeed & 2 << i) != 0) {
                                        slotNames[i].append("Slot ");
                                        slotNames[i].append(i + 1);
                                    } else {
                                        copyText(slotNames[i], textLines[33], -1);
                                    }
                                }
                            }
                            int choice = drawMenu(inG, 29, 4, 0, textLines[28].toString(), -1, 0, null, slotNames, 11100923, 16773120,
                                    16777215, 16777215);
                            if (choice == -1) {
                                screenState = 9;
                            } else if ((choice & 0x80) == 0) {
                                byte record[] = readRecord("S0", 0);
                                if (record != null && readInt32(record, 0) == 957) {
                                    // A manual save copies the current autosave record into the
                                    // chosen slot.
                                    writeRecord(new StringBuffer().append("S").append(Integer.toString(choice + 1)).toString(), 0,
                                            957, record);
                                }
                                screenState = 9;
                            }
                        } else if (screenState == 800) {
                            if (frameCounter == 0) {
                                slotNames = new StringBuffer[4];
                                patternSeed = readSaveFlags();
                                lastHitPos = 0;
                                for (int i = 0; i < 4; i++) {
                                    slotNames[i] = new StringBuffer();
                                    if ((patternSeed & 2 << i) != 0) {
                                        // Only filled slots are listed, packed together.
                                        // lastHitPos is reused as the count.
                                        slotNames[lastHitPos].append("Slot ");
                                        slotNames[lastHitPos].append(i + 1);
                                        lastHitPos++;
                                    }
                                }
                            }
                            int choice = drawMenu(inG, 24, lastHitPos, 0, textLines[23].toString(), -1, 0, null, slotNames, 11100923, 16773120,
                                    16777215, 16777215);
                            if (choice == -1) {
                                screenState = 5;
                            } else if ((choice & 0x80) == 0) {
                                screenState = 0;
                                patternSeed = readSaveFlags();
                                int slot = 0;
                                // Maps the chosen packed entry back to its store number. The loop
                                // ends one past the matching slot, which is the store index.
                                while (choice >= 0) {
                                    if ((patternSeed & 2 << slot) != 0) {
                                        choice--;
                                    }
                                    slot++;
                                }
                                enterLevel(0, true, slot, inG);
                            }
                        }
                    } else {
                        screenState++;
                    }
                } else {
                    // end of race: 99 finish, 199 won, 299 out of fuel, 399 wrecked, 499 past the end
                    if (frameCounter == 0) {
                        // On frame 0 of a race-end state, lives and bonuses are settled once. A
                        // win adds the bonus-level life and a car-based bonus, and unlocks the
                        // next level. Any other end costs a life.
                        if (screenState != 99 && screenState != 299 && screenState != 399 && screenState != 499) {
                            if (screenState == 199) {
                                lives += bonusLevelFlags[levelIndex];
                                levelBonus = 1000 * (carType + 1);
                                if (maxLevel <= levelIndex && levelIndex < 20) {
                                    maxLevel = levelIndex + 1;
                                }
                            }
                        } else {
                            lives--;
                            levelBonus = 0;
                        }
                        // Pickup score depends on how many obstacleSpacing boundaries were passed.
                        int laps = (objectData[2] + 30) / (obstacleSpacing << 16);
                        int bonus;
                        if (laps != 0) {
                            bonus = levelBonus + 10 * (pickupCount * 100 / laps);
                        } else {
                            bonus = levelBonus + 1000;
                        }
                        // Penalty: 5 per percent of the track covered, 10 per hard hit, 5 per
                        // objectData[7].
                        int total = bonus + -5 * ((objectData[2] >> 8) * 100 / trackLength) + -10 * objectData[8] + -5 * objectData[7];
                        if (total < 0) {
                            total = 0;
                        }
                        levelBonus = total;
                        score += total;
                        // When the game ends, the score goes into the car's table, shifting lower
                        // entries down.
                        if (lives <= 0 || maxLevel == 20) {
                            recordFlag = 0;
                            for (int place = 0; place < 5; place++) {
                                if (score > highScores[carType][place]) {
                                    for (int shift = 4; shift > place; shift--) {
                                        highScores[carType][shift] = highScores[carType][shift - 1];
                                        highLevels[carType][shift] = highLevels[carType][shift - 1];
                                        copyText(highNames[carType][shift], highNames[carType][shift - 1], 3);
                                    }
                                    highScores[carType][place] = score;
                                    highLevels[carType][place] = levelIndex;
                                    copyText(highNames[carType][place], playerInitials, 3);
                                    break;
                                }
                            }
                        }
                        // Saved after settling so a restart resumes at the results.
                        saveProgress();
                        screenImages[1] = allocBuffer(screenImages[1], 176, 144);
                        Graphics bufferG = screenImages[1].getGraphics();
                        DirectGraphics bufferDG = directGraphicsOf(screenImages[1], bufferG);
                        int banner;
                        if (screenState == 99) {
                            banner = 90;
                        } else if (screenState == 199) {
                            banner = 91;
                        } else if (screenState == 299) {
                            banner = 92;
                        } else if (screenState == 399) {
                            banner = 97;
                        } else {
                            banner = 90;
                        }
                        drawSprite((176 - spriteWidths[banner]) / 2, 16, banner, 0, bufferG, bufferDG, 176, 144);
                    } else if (frameCounter == 1) {
                        int message;
                        if (screenState == 99) {
                            message = 94 + levelIndex * 3;
                        } else if (screenState == 199) {
                            message = 95 + levelIndex * 3;
                        } else if (screenState == 299) {
                            message = 90;
                        } else if (screenState == 399) {
                            message = 91;
                        } else {
                            message = 92;
                        }
                        screenImages[0] = allocBuffer(screenImages[0], 176, 144);
                        Graphics bufferG = screenImages[0].getGraphics();
                        DirectGraphics bufferDG = directGraphicsOf(screenImages[0], bufferG);
                        drawSprite(0, 0, 96, 0, bufferG, bufferDG, 176, 144);
                        int banner;
                        if (screenState == 99) {
                            banner = 90;
                        } else if (screenState == 199) {
                            banner = 91;
                        } else if (screenState == 299) {
                            banner = 92;
                        } else if (screenState == 399) {
                            banner = 97;
                        } else {
                            banner = 90;
                        }
                        drawSprite((176 - spriteWidths[banner]) / 2, 16, banner, 0, bufferG, bufferDG, 176, 144);
                        bufferG.setColor(16777215);
                        for (int i = -1; i < 2; i++) {
                            for (int j = -1; j < 2; j++) {
                                drawText(textLines[message].toString(), bufferG, 88 + i, 120 + j, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 12, 168);
                            }
                        }
                        bufferG.setColor(0);
                        drawText(textLines[message].toString(), bufferG, 88, 120, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 12, 168);
                    }
                    // The result text waits 15 frames so a held key does not skip it. With the
                    // cheat on, only fire moves on.
                    if (frameCounter >= 15) {
                        inG.drawImage(screenImages[0].getImage(), 0, 0, 0);
                        int message;
                        if (screenState == 99) {
                            message = 94 + levelIndex * 3;
                        } else if (screenState == 199) {
                            message = 95 + levelIndex * 3;
                        } else if (screenState == 299) {
                            message = 90;
                        } else if (screenState == 399) {
                            message = 91;
                        } else {
                            message = 92;
                        }
                        inG.setColor(-1);
                        drawText(textLines[message].toString(), inG, 88, 120, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 12, 168);
                        drawBlink(inG, 16711680, 8, 0, 0);
                        if (keysPressed != 0 && !cheatActivated || keysPressed == 16) {
                            screenState++;
                        }
                    }
                    if (frameCounter == 0) {
                        main.setMenuCommands(main.selectCommand, null);
                    }
                }
            }
            // timeScale = 256000 / frame time in ms. Example: 100 ms gives 2560 (base speed), and
            // 50 ms gives 5120, halving each step. A zero frame time, or 100 ms or slower, falls
            // back to 2560.
            if (main.frameTime != 0L) {
                timeScale = (int) (256000L / main.frameTime);
            } else {
                timeScale = 0;
            }
            if (timeScale < 2560) {
                timeScale = 2560;
            }
        }
        // Catches visibility changes that came outside the paint call. Coming back forces the
        // current screen to initialise again.
        if (visible != lastVisible) {
            lastVisible = visible;
            if (!visible) {
                if (screenState == 0 && attractMode == 0) {
                    saveProgress();
                    screenState = 9;
                }
            } else {
                lastScreenState = -1;
            }
        }
        main.frameBusy = 0;
    }

    /**
     * Moves object speed (slot 11) toward target (slot 12). Acceleration slows as it nears
     * topSpeed or accelRate. inBoost non-zero brakes hard instead. Speed never goes below 0.
     */
    public void updateSpeed(int inPlayerID, int inBrake) {
        if (inBrake == 0) {
            if (objectData[inPlayerID * 15 + 11] < objectData[inPlayerID * 15 + 12]) {
                int step;
                if (objectData[inPlayerID * 15 + 12] > accelRate) {
                    // Example: topSpeed 3072, speed 2048 gives (1024) / 3 = 341 per frame.
                    step = (topSpeed - objectData[inPlayerID * 15 + 11]) / (topSpeed >> 10);
                } else {
                    step = (accelRate - objectData[inPlayerID * 15 + 11]) / (accelRate >> 9);
                    step = step + 1;
                }
                objectData[inPlayerID * 15 + 11] = objectData[inPlayerID * 15 + 11] + step;
            } else if (objectData[inPlayerID * 15 + 11] > objectData[inPlayerID * 15 + 12]) {
                objectData[inPlayerID * 15 + 11] = objectData[inPlayerID * 15 + 11] - 64;
            }
        } else {
            // Braking is at least 128 a frame, more at low speed.
            int step = (topSpeed - objectData[inPlayerID * 15 + 11]) / (topSpeed >> 9) + 128;
            objectData[inPlayerID * 15 + 11] = objectData[inPlayerID * 15 + 11] - step;
        }
        if (objectData[inPlayerID * 15 + 11] < 0) {
            objectData[inPlayerID * 15 + 11] = 0;
        }
    }

    // Moves an object that is far from the player
    public boolean updateOpponent(int inPlayerID) {
        objectData[inPlayerID * 15 + 10] = 0;
        switch (objectData[inPlayerID * 15 + 3]) {
            case 0: {
                // Parks with chance 1 / inPlayerID, so later objects park less often. inPlayerID
                // must be non-zero.
                if (Math.abs(random.nextInt()) % inPlayerID == 0) {
                    objectData[inPlayerID * 15 + 4] |= 0x80;
                } else {
                    objectData[inPlayerID * 15 + 4] &= 0x7f;
                }
                switch (objectData[inPlayerID * 15 + 4]) {
                    case 0:
                    case 128:
                        objectData[inPlayerID * 15 + 11] = objectData[inPlayerID * 15 + 12];
                        // The car is kept within one step of the player's window, so cars close to
                        // the player keep getting full updates.
                        if (objectData[inPlayerID * 15 + 2] > objectData[playerIdx + 2] - 32768) {
                            objectData[inPlayerID * 15 + 2] -= 65536;
                        } else {
                            objectData[inPlayerID * 15 + 2] += 65536;
                        }
                        break;

                    default:
                        objectData[inPlayerID * 15 + 10] = 0;
                        objectData[inPlayerID * 15 + 0] = Math.abs(random.nextInt()) % 3 * 32 - 32 << 8;
                        objectData[inPlayerID * 15 + 12] = objectData[inPlayerID * 15 + 11] = defaultSpeed;
                        if (objectData[inPlayerID * 15 + 2] > objectData[playerIdx + 2] - 32768) {
                            objectData[inPlayerID * 15 + 2] -= 65536;
                        } else {
                            objectData[inPlayerID * 15 + 2] += 65536;
                        }
                        break;
                }
                break;
            }

            case 2: {
                if (Math.abs(random.nextInt()) % inPlayerID == 0) {
                    objectData[inPlayerID * 15 + 4] |= 0x80;
                } else {
                    objectData[inPlayerID * 15 + 4] &= 0x7f;
                }
                switch (objectData[inPlayerID * 15 + 4]) {
                    case 0:
                    case 128:
                        objectData[inPlayerID * 15 + 11] = objectData[inPlayerID * 15 + 12];
                        if (objectData[inPlayerID * 15 + 2] > objectData[playerIdx + 2] - 32768) {
                            objectData[inPlayerID * 15 + 2] -= 65536;
                        } else {
                            objectData[inPlayerID * 15 + 2] += 65536;
                        }
                        break;

                    default:
                        objectData[inPlayerID * 15 + 10] = 0;
                        objectData[inPlayerID * 15 + 0] = (random.nextInt() & 0x20) << 8;
                        objectData[inPlayerID * 15 + 12] = objectData[inPlayerID * 15 + 11] = altSpeed;
                        if (objectData[inPlayerID * 15 + 2] > objectData[playerIdx + 2] - 32768) {
                            objectData[inPlayerID * 15 + 2] -= 65536;
                        } else {
                            objectData[inPlayerID * 15 + 2] += 65536;
                        }
                        break;
                }
                break;
            }

            case 22:
                objectData[25] = objectData[15] = 0;
                if (crashFrame == 0) {
                    if (objectData[17] > objectData[2]) {
                        // The rival's target speed is 2/3 of its limit when ahead of the player,
                        // 4/3 when behind.
                        objectData[27] = rivalSpeedLimit * 2 / 3;
                    } else {
                        objectData[27] = rivalSpeedLimit * 4 / 3;
                    }
                    updateSpeed(1, 0);
                } else {
                    objectData[27] = 0;
                    updateSpeed(1, 1);
                }
                objectData[17] += objectData[26] * 2560 / timeScale;
                break;

            default:
                break;
        }
        if (objectData[inPlayerID * 15 + 2] < 0) {
            objectData[inPlayerID * 15 + 2] = 0;
        }
        objectData[inPlayerID * 15 + 1] = objectData[inPlayerID * 15 + 2] & (roadHeight.length << 16) - 1;
        objectData[inPlayerID * 15 + 13] = objectData[inPlayerID * 15 + 0];
        return true;
    }

    // Moves an object near the player, with lane changes and overtaking
    public boolean updateVehicle(int inPlayerID) {
        int occupied[] = new int[3];
        objectData[inPlayerID * 15 + 0] += objectData[inPlayerID * 15 + 10] * 2560 / timeScale;
        if (Math.abs(objectData[inPlayerID * 15 + 0] - objectData[inPlayerID * 15 + 13]) > 1536) {
            if (objectData[inPlayerID * 15 + 0] < objectData[inPlayerID * 15 + 13]) {
                objectData[inPlayerID * 15 + 10] = 1536;
            } else {
                objectData[inPlayerID * 15 + 10] = -1536;
            }
        } else {
            objectData[inPlayerID * 15 + 10] = objectData[inPlayerID * 15 + 13] - objectData[inPlayerID * 15 + 0];
        }
        if ((objectData[inPlayerID * 15 + 4] & 0x7f) != 0) { // if not traffic
            int savedX = objectData[inPlayerID * 15 + 0];
            // Tries each lane in turn: 1 means free ahead, 2 also free beside it. The real x is
            // restored afterwards.
            for (int lane = 0; lane < 3; lane++) {
                occupied[lane] = -1;
                objectData[inPlayerID * 15 + 0] = lane * 8192 - 8192;
                if (findCollider(inPlayerID, 0, 9216) == -1) {
                    occupied[lane] = 1;
                    if (findCollider(inPlayerID, -9216, 9216) == -1 && findCollider(inPlayerID, 9216, 9216) == -1) {
                        occupied[lane] = 2;
                    }
                }
            }
            objectData[inPlayerID * 15 + 0] = objectData[inPlayerID * 15 + 13];
            int blocker = findCollider(inPlayerID, 0, 9216);
            int brake = 0;
            if (blocker != -1) {
                // When blocked, the car moves to a free neighbour lane if there is one, otherwise
                // brakes.
                switch (objectData[inPlayerID * 15 + 13]) {
                    case -8192:
                        if (occupied[1] != 2 && (occupied[2] != 2 || occupied[1] == -1)) {
                            brake = 1;
                            break;
                        }
                        objectData[inPlayerID * 15 + 13] += 8192;
                        break;

                    case 0:
                        if (occupied[0] == 2) {
                            objectData[inPlayerID * 15 + 13] -= 8192;
                            break;
                        }
                        if (occupied[2] == 2) {
                            objectData[inPlayerID * 15 + 13] += 8192;
                            break;
                        }
                        brake = 1;
                        break;

                    case 8192:
                        if (occupied[1] != 2 && (occupied[0] != 2 || occupied[1] == -1)) {
                            brake = 1;
                            break;
                        }
                        objectData[inPlayerID * 15 + 13] -= 8192;
                        break;

                    default:
                        break;
                }
                // A blocked rival nudges the car ahead forward so it does not stall behind it.
                if (brake != 0 && objectData[inPlayerID * 15 + 3] == 22 && findCollider(blocker, 0, 9216) == -1) {
                    objectData[blocker * 15 + 2] += objectData[blocker * 15 + 11] / 4 * 2560 / timeScale;
                }
            } else if (objectData[inPlayerID * 15 + 3] == 22) {
                // A healthy rival in the player's lane may swerve to a clear lane.
                if (objectData[inPlayerID * 15 + 9] != 0 && objectData[28] == objectData[13] && Math.abs(random.nextInt()) % 2 == 1) {
                    switch (objectData[28]) {
                        case -8192:
                            if (occupied[1] != 2 && (occupied[1] != 1 || occupied[2] != 2)) {
                                break;
                            }
                            objectData[inPlayerID * 15 + 13] += 8192;
                            break;

                        case 0:
                            if (occupied[0] == 2) {
                                objectData[inPlayerID * 15 + 13] -= 8192;
                                break;
                            }
                            if (occupied[2] == 2) {
                                objectData[inPlayerID * 15 + 13] += 8192;
                            }
                            break;

                        case 8192:
                            if (occupied[1] != 2 && (occupied[1] != 1 || occupied[0] != 2)) {
                                break;
                            }
                            objectData[inPlayerID * 15 + 13] -= 8192;
                            break;

                        default:
                            break;
                    }
                }
            } else if (Math.abs(random.nextInt()) % 30 == 1 && objectData[inPlayerID * 15 + 13] != 8192) {
                switch (objectData[inPlayerID * 15 + 13]) {
                    case -8192:
                        if (occupied[1] == 2) {
                            objectData[inPlayerID * 15 + 13] += 8192;
                        }
                        break;

                    case 0:
                        if (occupied[2] == 2) {
                            objectData[inPlayerID * 15 + 13] += 8192;
                        }
                        break;

                    default:
                        break;
                }
            }
            objectData[inPlayerID * 15 + 0] = savedX;
            // The rival's speed target: stops after a crash, presses hard when close, and eases
            // off when far ahead.
            if (objectData[inPlayerID * 15 + 3] == 22) {
                if (objectData[24] == 0) {
                    objectData[28] = savedX;
                    brake = 1;
                    objectData[27] = 0;
                } else if (objectData[17] - objectData[2] < 16384) {
                    objectData[27] = rivalSpeedLimit;
                    if (objectData[17] - objectData[2] < 0) {
                        objectData[27] = accelRate;
                    }
                } else {
                    objectData[27] = rivalSpeedLimit * 2 / 3;
                }
                updateSpeed(1, brake);
            } else {
                updateSpeed(inPlayerID, brake);
            }
            objectData[inPlayerID * 15 + 2] += objectData[inPlayerID * 15 + 11] * 2560 / timeScale;
        } else { // traffic
            // Traffic falls in behind a blocker at its speed, 9216 back, and slows further when
            // anything is within 36864.
            int blocker = findCollider(inPlayerID, 0, 9216);
            if (blocker != -1) {
                objectData[inPlayerID * 15 + 11] = objectData[blocker * 15 + 11];
                objectData[inPlayerID * 15 + 2] = objectData[blocker * 15 + 2] - 9216;
            } else {
                updateSpeed(inPlayerID, 0);
            }
            if (findCollider(inPlayerID, 0, 36864) != -1) {
                objectData[inPlayerID * 15 + 11] -= 256;
            }
            objectData[inPlayerID * 15 + 2] += objectData[inPlayerID * 15 + 11] * 2560 / timeScale;
        }
        // Three cars side by side at the same speed (same high byte) would block the road, so one
        // is nudged ahead by a quarter of its speed.
        if (objectData[inPlayerID * 15 + 3] != 22) {
            int savedX = objectData[inPlayerID * 15 + 0];
            switch (objectData[inPlayerID * 15 + 13]) {
                case -8192: {
                    objectData[inPlayerID * 15 + 0] = 0;
                    int firstCar = findCollider(inPlayerID, -36864, 73728);
                    objectData[inPlayerID * 15 + 0] = 8192;
                    int secondCar = findCollider(inPlayerID, -36864, 73728);
                    objectData[inPlayerID * 15 + 0] = savedX;
                    if (firstCar > 1 && secondCar > 1 && (objectData[inPlayerID * 15 + 11] & 0xff00) == (objectData[firstCar * 15 + 11] & 0xff00)
                            && (objectData[inPlayerID * 15 + 11] & 0xff00) == (objectData[secondCar * 15 + 11] & 0xff00) && findCollider(inPlayerID, 0, 9216) == -1) {
                        objectData[inPlayerID * 15 + 2] += objectData[inPlayerID * 15 + 11] / 4 * 2560 / timeScale;
                    }
                    break;
                }

                case 0: {
                    objectData[inPlayerID * 15 + 0] = 8192;
                    int firstCar = findCollider(inPlayerID, -36864, 73728);
                    objectData[inPlayerID * 15 + 0] = -8192;
                    int secondCar = findCollider(inPlayerID, -36864, 73728);
                    objectData[inPlayerID * 15 + 0] = savedX;
                    if (firstCar > 1 && secondCar > 1 && (objectData[inPlayerID * 15 + 11] & 0xff00) == (objectData[firstCar * 15 + 11] & 0xff00)
                            && (objectData[inPlayerID * 15 + 11] & 0xff00) == (objectData[secondCar * 15 + 11] & 0xff00) && findCollider(secondCar, 0, 9216) == -1) {
                        objectData[secondCar * 15 + 2] += objectData[secondCar * 15 + 11] / 4 * 2560 / timeScale;
                    }
                    break;
                }

                case 8192: {
                    objectData[inPlayerID * 15 + 0] = -8192;
                    int firstCar = findCollider(inPlayerID, -36864, 73728);
                    objectData[inPlayerID * 15 + 0] = 0;
                    int secondCar = findCollider(inPlayerID, -36864, 73728);
                    objectData[inPlayerID * 15 + 0] = savedX;
                    if (secondCar > 1 && firstCar > 1 && (objectData[inPlayerID * 15 + 11] & 0xff00) == (objectData[secondCar * 15 + 11] & 0xff00)
                            && (objectData[inPlayerID * 15 + 11] & 0xff00) == (objectData[firstCar * 15 + 11] & 0xff00) && findCollider(firstCar, 0, 9216) == -1) {
                        objectData[firstCar * 15 + 2] += objectData[firstCar * 15 + 11] / 4 * 2560 / timeScale;
                    }
                    break;
                }

                default:
                    break;
            }
        }
        objectData[inPlayerID * 15 + 1] = objectData[inPlayerID * 15 + 2] & (roadHeight.length << 16) - 1;
        return true;
    }

    // Returns the first object ahead in the same lane that will be reached soon, or -1
    public int findCollider(int inTargetID, int inOffset, int inHitRadius) {
        for (int i = 0; i < objectCount; i++) {
            if (inTargetID != i && (objectData[i * 15 + 4] & 0x80) == 0) {
                int z = objectData[i * 15 + 2] - (objectData[inTargetID * 15 + 2] + inOffset);
                if (z >= 0 && z < 24576 && (inOffset < 0 || objectData[inTargetID * 15 + 11] > objectData[i * 15 + 11]) && Math.abs(((objectData[inTargetID * 15 + 0]
                        + 8192) / 2048 + 1) / 2 - ((objectData[i * 15 + 13] + 8192) / 2048 + 1) / 2) < 2) {
                    int speedGap = Math.abs(objectData[inTargetID * 15 + 11] - objectData[i * 15 + 11]);
                    int gap = Math.abs(objectData[i * 15 + 2] - (objectData[inTargetID * 15 + 2] + inOffset));
                    if (gap <= inHitRadius) {
                        return i;
                    }
                    // Frames to close the gap: (gap - radius) / (speed difference + 1). The +1
                    // avoids dividing by zero.
                    if ((gap - inHitRadius) / (speedGap + 1) < 16) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Positions an animated logo: mode 0 centred, mode 1 scrolling right 4 px a frame and
     * wrapping.
     */
    public void drawAnimFrame(int inMode, int inFrame, int inAnim, int inSelected, int inCount, Graphics inG, DirectGraphics inDG) {
        int x = 0;
        int y = 0;
        switch (inMode) {
            case 0:
                x = (176 - spriteWidths[inAnim]) / 2;
                break;

            case 1:
                x = -spriteWidths[inAnim] + inFrame * 4 % (176 + spriteWidths[inAnim]);
                break;

            default:
                break;
        }
        drawSprite(x, y, inAnim, 0, inG, inDG, 176, 144);
    }

    // Blinking arrow at the right edge (inFlip == 0) or the left edge
    public void drawBlink(Graphics inG, int inColor, int inX, int inY, int inFlip) {
        if ((frameCounter & 2) == 2) {
            inG.setColor(inColor);
            if (inFlip == 0) {
                inG.drawLine(inX + 176 - 9, inY + 5, inX + 176 - 9, inY + 5);
                inG.drawLine(inX + 176 - 10, inY + 4, inX + 176 - 10, inY + 6);
                inG.drawLine(inX + 176 - 11, inY + 3, inX + 176 - 11, inY + 7);
            } else {
                inG.drawLine(inX + 9, inY + 5, inX + 9, inY + 5);
                inG.drawLine(inX + 10, inY + 4, inX + 10, inY + 6);
                inG.drawLine(inX + 11, inY + 3, inX + 11, inY + 7);
            }
        }
    }
}
