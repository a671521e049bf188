/*
 * Runs a 128x128 side-scrolling game as one static state machine: splash images, loading a shared
 * graphics pack, the title menus, level play, pause, results and high-score name entry. render
 * advances whatever the state field selects once per frame, while keyPressed, keyReleased and
 * commandAction move between states in response to input. The multipurpose selectMask carries
 * decisions between these callbacks, such as the active title panel, a score or the state to enter
 * next. updateLoading spreads loading over many frames, first releasing the previous screen and
 * then building either the title or a level from resource files. saveGame and saveConfig write
 * record stores that loadGame, readSave and loadConfig read back in the same field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all data is static, and the instance methods are the paint, key and command callbacks
 * that read and change it.
 */
class GameCanvas extends GameCanvas2 implements CommandListener
{
    /**
     * nextSplash is the number of the next /sp<n>.bin image to try and lastSplash the one shown
     * last, which the title reuses as its background. cheatIndex counts how many keys of cheatCode
     * have matched in a row. scriptStep drives the state 10 sequence in render.
     */
    static byte cameraMode, lastSplash, lives, nextSplash, cheatIndex, scriptStep;
    /**
     * Actor.killCount as it was when the level finished loading, so the result screen counts only
     * kills made in this level.
     */
    static short startKillCount;
    
    /**
     * bestLevel is the highest levelIndex reached; it limits the level-select list and is kept in
     * the config record. levelIndex is the current level, used as the record number in /lev.pak
     * and as the first short of the save record.
     */
    static short bestLevel, levelIndex;
    /**
     * Stays open across frames while loading runs in steps: it holds /gr.pak during state 12 and
     * the level record during level steps 101 to 111, and is set to null once each is finished.
     */
    static DataInputStream resourceStream;
    
    /**
     * The title builds six menus (0 main, 1 level select, 2 options checkboxes, 3 to 5 further
     * panels chosen by selectMask bits); a level builds two (0 pause or result list, 1 name
     * entry).
     */
    static TextMenu[] menus;
    static Actor scriptTarget, mainPlayer;
    /**
     * Each array is paired with a count field below; the array can be longer than the count, and
     * only indices below the count are live.
     */
    static Actor[] switches, bullets, collectibles, movers, effects;
    static TileRenderer bgLayer, cloudLayer, mapLayer, foreLayer;
    /**
     * names and scores form the four-entry high-score table, kept in descending score order by
     * addHighScore. texts and menuLabels come from /gm.bin.
     */
    static String[] names = new String[4], texts, menuLabels;
    static int[] scores = new int[4];
    /**
     * The sprites differ by screen: in a level hud[0] holds the digits drawNumber uses and hud[1]
     * the 128x16 status strip; on the title hud[0] is the background, hud[1] the overlay shown
     * with bit 0x40 and hud[2] the host of menu 0.
     */
    static Sprite[] hud = new Sprite[3];
    /**
     * Four shorts per rectangle as corners x1, y1, x2, y2; step 111 of updateLoading converts them
     * from stored width and height.
     */
    static short[] exitRects;
    
    static Actor[] springs, monsters;
    /**
     * startTime marks the start of the current play segment and elapsed holds the play time of
     * earlier segments, so total time is elapsed + lastFrameTime - startTime. timer is a reference
     * time for splash delays, script waits and the death delay.
     */
    static long startTime, elapsed, lastSaveTime, timer;
    static final long DURATION = 1500, AUTO_SAVE_THRESHOLD = 60000;
    /**
     * selectMask is reused by state: a bitmask of title panels in state 1, the final score in
     * states 5 and 8, a loop index during loading, and the state to enter after state 11. progress
     * is the loading bar's right end in pixels, up to 126.
     */
    static int lastCheckpoint, progress, loadStep, selectMask, state;
    /**
     * cameraMaxX and cameraMaxY are the far corner of the 128x112 play view; the bottom 16 rows of
     * the screen hold the status strip.
     */
    static int cameraMaxX, cameraMaxY, cameraX, cameraY;
    /**
     * A bgColor of 0xffffff means no fill is drawn behind the layers. loadCount is the number of
     * blocks in /gr.pak, which stay at the front of ids and frames.
     */
    static int bgColor, loadCount, springCount, monsterCount, switchCount, collectibleCount, moverCount, bulletCount, effectCount;

    /**
     * frames[i] is the animation whose block id is ids[i]; findLoadedBlock searches ids to find
     * it.
     */
    static Animation[] frames;
    static short[] ids;
    /**
     * needsRefresh says whether the level's own blocks must be read again; restartLevel clears it
     * when the saved level is the one already loaded. keyHeld guards the options toggle against
     * key repeat. deathsOn flips with '#' once cheatEntered is set. While jumping is set, render
     * leaves cameraY where it is.
     */
    static boolean menuOpen, cheatEntered, loadTitle, soundOn, musicOn, vibrationOn, needsRefresh = true, keyHeld, deathsOn = true, hasSave, jumping;
    
    // Key sequence that unlocks the debug features on the title screen
    static final int[] cheatCode = { '1', '3', '0', '1', '3', '0' };

    /**
     * Reads the string array from /mn.bin only to give loadConfig its default high-score names,
     * then starts in state 0, the splash screens.
     */
    GameCanvas() throws Exception
    {
        super(false);
        
        DataInputStream ds = new DataInputStream( Game.instance.getClass().getResourceAsStream("/mn.bin") );
        String names[] = Game.readStringArray(ds);
        ds.close();
        loadConfig(names);
        state = 0;
    }
    
    /**
     * Inserts value into the descending table, pushing later entries down and dropping the last.
     * With scores 80, 68, 55, 32 and value 60, i stops at 2, giving 80, 68, 60, 55. A value equal
     * to an entry goes below it, and one not above scores[3] changes nothing.
     */
    static void addHighScore(String name, int value)
    {
        for (int i = 0; i < 4; ++i)
            if (value > scores[i])
            {
                System.arraycopy(scores, i, scores, i + 1, 3 - i);
                System.arraycopy(names, i, names, i + 1, 3 - i);
                names[i] = name;
                scores[i] = value;
                break;
            }
    }
    /**
     * Grows the array by four slots when full and stores obj at index count. The caller must keep
     * the returned array, which may be a new one, and raise its own count; with length 24 and
     * count 24 the result has length 28.
     */
    static Actor[] addActor(Actor[] src, int count, Actor obj)
    {
        if (count == src.length)
        {
            Actor[] dst = new Actor[count + 4];
            System.arraycopy(src, 0, dst, 0, count);
            src = dst;
        }
        src[count] = obj;
        return src;
    }
    /**
     * Sets hasSave from the save record: the level short is skipped and the lives byte must be
     * above zero. A missing or unreadable record also gives false.
     */
    static void readSave()
    {
        try
        {
            DataInputStream ds = Game.openRecordStream("albo2sv");
            ds.readShort();
            hasSave = ds.readByte() > 0;
            ds.close();
        }
        catch (Exception ex)
        {
            hasSave = false;
        }
    }
    
    public void commandAction(Command c, Displayable d)
    {
        try
        {
            DataInputStream ds;
            switch (state)
            {
                case 0:
                    // Moves timer back so that on the next frame lastFrameTime - timer is DURATION
                    // + 1, and render shows the next splash at once.
                    timer = lastFrameTime - DURATION - 1;
                    return;
                case 1:
                    // In state 1 the first command only opens the menu. The lowest set bit of
                    // selectMask picks the panel: 1 main, 2 level select, 4 options, 0x38 the
                    // three further panels, which any command closes back to the main menu.
                    if ((selectMask & 1) != 0)
                    {
                        if (menuOpen == false)
                        {
                            menuOpen = true;
                            return;
                        }
                        if (c.getCommandType() == Command.BACK)
                        {
                            menuOpen = false;
                            return;
                        }
                        if (c.getCommandType() == Command.OK)
                        {
                            // Menu 0 drops its first entry when there is no save, so the cursor is
                            // shifted to keep v aligned with the full list. Without a save, cursor
                            // 0 gives v = 1 and opens level select.
                            int v = menus[0].cursor + (hasSave ? 0 : 1);
                            switch (v)
                            {
                                case 0:
                                    // Continues from the save: state 4 makes the level loader call
                                    // loadGame once the level is built.
                                    state = 4;
                                    ds = Game.openRecordStream("albo2sv");
                                    levelIndex = ds.readShort();
                                    needsRefresh = true;
                                    stopSound(0);
                                    Game.startLoading(false);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    // v = 1 to 5 selects panel bit 1 << v, so v = 2 gives 4, the
                                    // options panel, and v = 3 to 5 give 8, 16 and 32.
                                    selectMask = (1 << v);
                                    break;
                                case 6:
                                    Game.exitApp();
                                    break;
                            }
                        }
                    }
                    else if ((selectMask & 2) != 0)
                    {
                        if (c.getCommandType() == Command.BACK)
                        {
                            selectMask = 1;
                            return;
                        }
                        if (c.getCommandType() == Command.OK)
                        {
                            int i = menus[1].cursor;
                            // Every entry but the last starts a fresh game at that level with
                            // three lives and ten coins.
                            if (i < menus[1].count - 1)
                            {
                                levelIndex = (short)menus[1].cursor;
                                lives = 3;
                                Actor.coinCount = 10;
                                Actor.killCount = 0;
                                Actor.keyCount = 0;
                                stopSound(0);
                                state = 9;
                                needsRefresh = true;
                                Game.startLoading(false);
                            }
                            else
                            {
                                // Choosing the last entry cuts the list to the first entry plus
                                // that last entry, with the cursor on the latter.
                                menus[1].items[1] = menus[1].items[i];
                                menus[1].count = 2;
                                menus[1].cursor = 1;
                                menus[1].top = 0;
                            }
                        }
                    }
                    else if ((selectMask & 0x38) != 0)
                        selectMask = 1;
                    else if ((selectMask & 4) != 0)
                    {
                        if (c.getCommandType() == Command.BACK)
                        {
                            // Checkbox order is music, sound, vibration, the same order the title
                            // loader fills them in.
                            musicOn = menus[2].checked[0];
                            soundOn = menus[2].checked[1];
                            if (menus[2].checked.length > 2)
                                vibrationOn = menus[2].checked[2];
                            selectMask = 1;
                            applySoundState();
                            return;
                        }
                        // keyHeld stops a repeated OK from toggling the same checkbox twice; key
                        // code 1 goes to the options menu as keyPressed would pass it.
                        if (c.getCommandType() == Command.OK && keyHeld == false)
                        {
                            keyHeld = true;
                            menus[2].handleKey(1);
                            keyHeld = false;
                        }
                    }
                    break;
                case 2:
                    showMenu();
                    state = 3;
                    break;
                // BACK in the pause menu resumes play; any other command falls through to the
                // state 6 handling and acts on OK.
                case 3:
                    if (c.getCommandType() == Command.BACK)
                    {
                        state = 2;
                        break;
                    }
                case 6:
                    if (c.getCommandType() == Command.OK)
                        handleMenuSelect();
                    break;
                case 5:
                    if (c.getCommandType() == Command.BACK)
                        menus[1].handleKey(2);
                    if (c.getCommandType() == Command.OK)
                    {
                        // selectMask still holds the final score computed when state 5 was
                        // entered. State 11 draws one frame and then sets state to 9 from
                        // selectMask.
                        addHighScore(menus[1].items[0], selectMask);
                        state = 11;
                        selectMask = 9;
                        Game.startLoading(true);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Fills menu 0 with four result lines. Time is shown as h:m:s without zero padding: elapsed
     * 3725000 ms gives 1:2:5. Kills count only those since startKillCount, the value at level
     * start.
     */
    static void showResult(boolean success)
    {
        // Builds the list shown in state 7 after a level (success) or in state 8 after the last
        // level.
        TextMenu m = menus[0];
        m.setItemCount(4);
        m.count = 0;
        m.title = "";
        m.type = 2;
        m.style = 90;
        if (success)
        {
            long duration = elapsed;
            int k = (int)(duration / 1000);
            String s = texts[3] + (k / 3600) + ":";
            k %= 3600;
            s += (k / 60) + ":";
            k %= 60;
            {
                s += k;
                m.addItem(texts[0]);
                m.addItem(texts[1]);
                m.addItem(texts[2] + (Actor.killCount - startKillCount) + "/" + monsterCount);
                m.addItem(s);
            }
        }
        else
        {
            m.addItem(texts[5]);
            m.addItem(texts[6]);
            m.addItem(texts[7]);
            m.addItem(texts[8]);
        }
        m.computeSize();
    }
    
    /**
     * Builds the pause menu in state 3 or the menu shown in state 6; readSave refreshes hasSave
     * first. The third item is left out in state 6, and the cursor starts on the second item,
     * which handleMenuSelect handles as v == 1.
     */
    static void showMenu()
    {
        readSave();
        TextMenu m = menus[0];
        m.count = 0;
        m.cursor = 1;
        m.addItem(menuLabels[2]);
        m.addItem(menuLabels[4]);
        if (state != 6)
            m.addItem(menuLabels[3]);
        m.computeSize();
        // Height is capped to the 128-pixel screen; the same cap is applied to every title menu.
        if (m.height > 128)
            m.height = 128;
    }
    
    void render(Graphics g)
    {
        try
        {
            // drawWorld narrows the clip to the 112-row play view and leaves it that way, so each
            // frame starts by restoring the full screen.
            g.setClip(0, 0, 128, 128);
            switch (state)
            {
                case 0:
                    // timer is 0 only before the first splash, so the first frame just starts the
                    // delay.
                    if (timer == 0)
                    {
                        timer = lastFrameTime;
                        return;
                    }
                    if (lastFrameTime - timer > DURATION)
                    {
                        try
                        {
                            // Splash images are tried in order /sp0.bin, /sp1.bin and so on; the
                            // first one that cannot be opened or read ends the sequence through
                            // the catch below.
                            DataInputStream ds = new DataInputStream( "L".getClass().getResourceAsStream("/sp" + nextSplash + ".bin"));
                            Animation a = readAnimation((short)0, ds);
                            ds.close();
                            // Centred on the screen: an image 100 wide is placed at x (128 - 100)
                            // >> 1 = 14.
                            hud[0] = new Sprite(a, a.width, a.rows);
                            hud[0].setPosition((128 - a.width) >> 1, (128 - a.rows) >> 1);
                            lastSplash = nextSplash;
                            nextSplash++;
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 128, 128);
                            drawHud(g);
                            timer = System.currentTimeMillis();
                            return;
                        }
                        catch (Exception ex)
                        {
                            // No more splash screens: start reading the shared graphics pack
                            resourceStream = new DataInputStream( "L".getClass().getResourceAsStream("/gr.pak"));
                            // The pack starts with a count and an index of entries, each an int id
                            // followed by eight skipped bytes; only the ids are kept here. The
                            // index must be consumed fully because state 12 then reads the
                            // animations from the same stream in index order.
                            loadCount = resourceStream.readInt();
                            ids = new short[loadCount];
                            frames = new Animation[loadCount];
                            loadStep = 0;
                            while (loadStep < loadCount)
                            {
                                ids[loadStep] = (short)resourceStream.readInt();
                                resourceStream.skip(8);
                                loadStep++;
                            }
                            state = 12;
                            loadStep = 0;
                            return;
                        }
                    }
                    return;
                case 1:
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    hud[0].draw(g);
                    if (menuOpen)
                    {
                        // Paints only the panel of the highest set bit among bits 0 to 5; bit 0x40
                        // is handled separately below.
                        for (int i = 6; --i >= 0;)
                        {
                            if ((selectMask & (1 << i)) != 0)
                            {
                                menus[i].paint(g);
                                break;
                            }
                        }
                    }
                    if ((selectMask & 0x40) != 0)
                    {
                        hud[1].draw(g);
                    }
                    return;
                case 2:
                    break;
                case 3:
                case 6:
                case 7:
                case 8:
                    // These states show a menu over a world that is drawn but not updated.
                    drawWorld(g);
                    menus[0].paint(g);
                    if (state == 8)
                    {
                        // drawWorld left the clip at the top 112 rows, so it is reset before
                        // drawing this line near the bottom of the screen.
                        g.setColor(menus[0].textColor);
                        g.setClip(0, 0, 128, 128);
                        g.drawString(texts[9], 64, 128 - g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    return;
                case 4:
                case 9:
                    updateLoading(g);
                    drawHud(g);
                    return;
                case 5:
                    menus[1].paint(g);
                    return;
                case 10:
                    // Odd scriptStep values are waits of 1000 ms. Even values run one action
                    // and move on to the next wait.
                    if (lastFrameTime - timer > 1000 && (scriptStep & 1) == 1)
                        scriptStep++;
                    switch (scriptStep)
                    {
                        case 0:
                            scriptTarget.toggleState();
                            scriptStep++;
                            timer = lastFrameTime;
                            break;
                        case 2:
                            scriptTarget = movers[scriptTarget.maxPos];
                            cameraMode = 0;
                            scriptStep++;
                            timer = lastFrameTime;
                            break;
                        case 4:
                            // Sends action 4 or 0 depending on whether the mover's state is 0.
                            scriptTarget.applyAction(scriptTarget.state == 0 ? 4 : 0);
                            scriptStep++;
                            timer = lastFrameTime;
                            break;
                        case 5:
                            // While the target's typeId >> 5 is 9 and its state is nonzero, timer
                            // is held 333 ms back each frame, so the 1000 ms wait never ends. Once
                            // the state reaches 0, step 5 ends about 667 ms later.
                            if ((scriptTarget.typeId >> 5) == 9 && scriptTarget.state != 0)
                                timer = lastFrameTime - 333;
                            break;
                        case 6:
                            // Returns to play and snaps the camera back to the player without the
                            // 16-pixel easing.
                            state = 2;
                            scriptTarget = null;
                            cameraMode = 1;
                            cameraX = clampCameraX();
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    drawWorld(g);
                    // State 11 shows the world for one more frame, then enters the state parked in
                    // selectMask: 9 for a fresh load or 4 for a load followed by loadGame.
                    state = selectMask;
                    return;
                case 12:
                    // One animation per frame so the bar can redraw: with loadCount 50, after 25
                    // blocks progress is 126 * 25 / 50 = 63.
                    if (loadStep < loadCount)
                    {
                        frames[loadStep] = readAnimation(ids[loadStep], resourceStream);
                        loadStep++;
                        progress = 126 * loadStep / loadCount;
                        drawHud(g);
                        return;
                    }
                    resourceStream.close();
                    resourceStream = null;
                    state = 9;
                    Game.startLoading(true);
                    return;
                default:
                    return;
            }
            
            // States 2 and 10 reach here. Movers move before the player updates, and the camera is
            // placed after the player, using this frame's position.
            int num = moverCount;
            while (--num >= 0)
                movers[num].applyAxis();
            
            mainPlayer.updatePlayer();
            
            // Mode 0 centres on scriptTarget; mode 1 follows mainPlayer through
            // clampCameraX and clampCameraY.
            switch (cameraMode)
            {
                case 0:
                    {
                        // Centres the target horizontally and clamps to the map: posX 40 gives
                        // -24, clamped to 0; on a 512-wide map posX 500 gives 436, clamped to 384.
                        int x = scriptTarget.posX;
                        x -= 64;
                        cameraX = x > 0 ? x : 0;
                        cameraX = cameraX + 128 > mapLayer.totalWidth ? mapLayer.totalWidth - 128 : cameraX;
                        cameraY = clampCameraY(scriptTarget.posY);
                        break;
                    }
                case 1:
                    {
                        // Moves at most 16 pixels per frame toward the target: old 100 and target
                        // 140 give 116 this frame.
                        int oldX2 = cameraX;
                        cameraX = clampCameraX();
                        if (Math.abs(cameraX - oldX2) > 16)
                            cameraX = oldX2 + (oldX2 < cameraX ? 16 : -16);
                        // While jumping the vertical position stays where it is.
                        if (!jumping)
                        {
                            int oldY2 = cameraY;
                            cameraY = clampCameraY(mainPlayer.posY);
                            if (Math.abs(cameraY - oldY2) > 16)
                                cameraY = oldY2 + (oldY2 < cameraY ? 16 : -16);
                        }
                        break;
                    }
                default:
                    break;
            }

            cameraMaxX = cameraX + 128;
            cameraMaxY = cameraY + 112;
            // The player's box is 16x24 at offset 6,6, the same box the exit and checkpoint test
            // builds below.
            mainPlayer.body.setBox(6, 6, 16, 24);
            
            num = monsterCount;
            while (--num >= 0)
                monsters[num].updatePatrol();
            num = bulletCount;
            while (--num >= 0)
                bullets[num].updateShot();
            
            num = collectibleCount;
            while (--num >= 0)
                collectibles[num].checkPickup();
            
            num = switchCount;
            while (--num >= 0)
                switches[num].updateVisibility();
            
            num = springCount;
            while (--num >= 0)
                springs[num].updateBounce();
            
            num = effectCount;
            while (--num >= 0)
                effects[num].updateParticle();
            
            // The last rectangle is the level exit, the others are checkpoints
            int playerX1 = mainPlayer.posX + 6;
            int playerY1 = mainPlayer.posY + 6;
            int playerX2 = playerX1 + 16;
            int playerY2 = playerY1 + 24;
            // Each rectangle is four values in a row, so i already points past the current one
            // when it is tested. i equal to the length therefore means the last rectangle. The
            // 1-based rectangle number is checkpoint = i >> 2: i = 8 for the second one gives 2.
            for (int i = 0; i < exitRects.length;)
            {
                int x1 = exitRects[i++];
                int y1 = exitRects[i++];
                int x2 = exitRects[i++];
                int y2 = exitRects[i++];
                if (Game.rectsOverlap(playerX1, playerY1, playerX2, playerY2, x1, y1, x2, y2))
                {
                    if (i == exitRects.length)
                    {
                        // The finished segment's time is added so showResult reports the total
                        // level time.
                        elapsed += lastFrameTime - startTime;
                        showResult(true);
                        state = 7;
                        if (soundOn)
                        {
                            stopSound(0);
                            playSound(7);
                        }
                    }
                    else
                    {
                        int checkpoint = i >> 2;
                        // Saves on reaching a different checkpoint, or on staying on one once more
                        // than 60000 ms have passed since the last save. lastCheckpoint is -1
                        // after loading, so the first checkpoint touched always saves.
                        if (lastCheckpoint != checkpoint || lastFrameTime - lastSaveTime > AUTO_SAVE_THRESHOLD)
                        {
                            lastCheckpoint = checkpoint;
                            lastSaveTime = lastFrameTime;
                            saveGame();
                        }
                    }
                    break;
                }
            }
            
            drawWorld(g);
            // Three seconds after timer while the player is in state 3, play restarts from the
            // save if one with lives left exists; otherwise the state 6 menu appears.
            if (mainPlayer.state == 3 && lastFrameTime - timer > 3000)
            {
                readSave();
                if (hasSave)
                {
                    restartLevel();
                    return;
                }
                state = 6;
                showMenu();
            }
        }
        catch (Throwable ex)
        {
        }
    }
    
    /**
     * The status strip and counters are drawn first because the clipRect calls below restrict the
     * clip to the top 112 rows for the rest of the frame.
     */
    static void drawWorld(Graphics g)
    {
        hud[1].draw(g);
        // Lives are shown one higher than stored. With three-digit counts the digits run right to
        // left from the x given.
        drawNumber(g, lives + 1, 23);
        drawNumber(g, Actor.keyCount, 76);
        drawNumber(g, Actor.coinCount, 119);
        
        // The fill covers only the play view; 0xffffff means leave it undrawn.
        if (bgColor != 0xffffff)
        {
            g.setColor(bgColor);
            g.fillRect(0, 0, 128, 112);
        }
        
        // The background layer scrolls in proportion to the map layer
        // Parallax: the background moves through the same fraction of its own scroll range. Map
        // 512 wide, background 256, cameraX 192 gives 192 * 128 / 384 = 64. A map exactly one
        // screen wide would divide by zero, so that case uses 0.
        int x1 = (mapLayer.totalWidth  - 128) == 0 ? 0 : cameraX * (bgLayer.totalWidth  - 128) / (mapLayer.totalWidth  - 128);
        int y1 = (mapLayer.totalHeight - 112) == 0 ? 0 : cameraY * (bgLayer.totalHeight - 112) / (mapLayer.totalHeight - 112);

        int num;
        
        // Translating by the negative offset and clipping at the offset keeps the clip on screen
        // rows 0 to 111 while the layer draws in its own coordinates.
        g.translate(-x1, -y1);
        g.clipRect(x1, y1, 128, 112);
        bgLayer.paint(g);
        g.translate(x1, y1);
        
        // The map, actors and foreground are drawn in map coordinates from here on; the final
        // translate undoes this but the clip stays narrowed.
        g.translate(-cameraX, -cameraY);
        g.clipRect(cameraX, cameraY, 128, 112);
        
        cloudLayer.paint(g);
        
        // Movers are drawn behind the map tiles. Switches come after the player, and only the
        // foreground layer covers them.
        num = moverCount;
        while (--num >= 0)
        {
            Actor obj = movers[num];
            if (obj.onScreen)
                obj.body.draw(g);
        }
        
        mapLayer.paint(g);
        
        num = monsterCount;
        while (--num >= 0)
        {
            Actor obj = monsters[num];
            if (obj.onScreen)
                obj.draw(g);
        }
        
        num = springCount;
        while (--num >= 0)
        {
            Actor obj = springs[num];
            if (obj.onScreen)
                obj.body.draw(g);
        }
        
        num = collectibleCount;
        while (--num >= 0)
        {
            Actor obj = collectibles[num];
            if (obj.onScreen)
                obj.body.draw(g);
        }
        
        num = bulletCount;
        // Bullets and effects are drawn without the onScreen test used for the other groups.
        while (--num >= 0)
            bullets[num].body.draw(g);
        
        num = effectCount;
        while (--num >= 0)
            effects[num].body.draw(g);
        
        mainPlayer.body.draw(g);
        
        num = switchCount;
        while (--num >= 0)
        {
            Actor obj = switches[num];
            if (obj.onScreen)
                obj.body.draw(g);
        }
        
        foreLayer.paint(g);
        
        g.translate(cameraX, cameraY);
    }
    
    /**
     * Draws hud[0] when set. Outside the splash state a black three-row bar is drawn at the bottom
     * with a red line from x 1 to progress, so progress 63 fills about half.
     */
    static void drawHud(Graphics g)
    {
        if (hud != null && hud[0] != null)
            hud[0].draw(g);
        if (state != 0)
        {
            g.setColor(0x000000);
            g.fillRect(0, 125, 128, 3);
            g.setColor(0xff0000);
            g.drawLine(1, 126, progress, 126);
        }
    }

    /**
     * Draws k's digits from the units digit leftward, 8 pixels apart, reusing the hud[0] sprite by
     * changing its frame. k = 105 at x 119 puts 5 at 119, 0 at 111 and 1 at 103; the do-while
     * draws a single 0 for k = 0.
     */
    static void drawNumber(Graphics g, int k, int x)
    {
        Sprite s = hud[0];
        do
        {
            s.frameIndex = k % 10;
            s.setPosition(x, 117);
            s.draw(g);
            x -= 8;
            k /= 10;
        }
        while (k > 0);
    }

    /**
     * Searches ids from the end. The id must be present: otherwise i reaches -1 and the array
     * access throws.
     */
    static Animation findLoadedBlock(int id)
    {
        int i = ids.length;
        while (--i >= 0 && id != ids[i]) {}
        return frames[i];
    }

    /**
     * Returns the camera x that keeps the player leftMargin pixels from the view's left edge,
     * clamped to the map; the two margins always sum to 128. Facing right and unlocked, posX 300
     * on a 1000-wide map gives 295, and posX 900 is past 1000 - 123, so the result is 872.
     */
    static int clampCameraX()
    {
        int leftMargin;
        int rightMargin;
        if (Actor.scrollLocked)
        {
            if (mainPlayer.facingLeft)
            {
                leftMargin = 100;
                rightMargin = 28;
            }
            else
            {
                leftMargin = 0;
                rightMargin = 128;
            }
        }
        else if (mainPlayer.facingLeft)
        {
            leftMargin = 95;
            rightMargin = 33;
        }
        else
        {
            leftMargin = 5;
            rightMargin = 123;
        }
        return mainPlayer.posX <= leftMargin ? 0 : mainPlayer.posX >= mapLayer.totalWidth - rightMargin ? mapLayer.totalWidth - 128 : mainPlayer.posX - leftMargin;
    }

    /**
     * Keeps the player 56 pixels below the view's top edge, clamped between 0 and totalHeight -
     * 112. With height 480, playerY 200 gives 144 and playerY 430 gives 368. scrollLocked first
     * adds 56, so 200 gives 200.
     */
    static int clampCameraY(int playerY)
    {
        if (Actor.scrollLocked && playerY > 0)
            playerY += 56;
        int topMargin = 56;
        int bottomMargin = 0;
        int dy = playerY <= topMargin ? 0 : playerY > 0 ? -(playerY - topMargin) : bottomMargin;
        return mapLayer.totalHeight - topMargin <= playerY ? mapLayer.totalHeight - 112 : -dy;
    }

    protected void keyPressed(int keyCode)
    {
        try
        {
            // After mapKey the switch statements compare both small mapped codes and keypad
            // characters.
            keyCode = GameCanvas2.mapKey(keyCode);
            switch (state)
            {
                case 0:
                    timer = lastFrameTime - DURATION - 1;
                    break;
                case 1:
                    keyHeld = true;
                    // The first key on the title only opens the menu.
                    if (menuOpen == false)
                    {
                        menuOpen = true;
                        break;
                    }
                    if (menuOpen)
                    {
                        if (cheatEntered == false)
                        {
                            // A wrong key resets the count to 0 without testing that key as a new
                            // start, so '1', '1', '3', '0', '1', '3', '0' does not complete the
                            // code.
                            if (cheatCode[cheatIndex] == keyCode)
                                cheatIndex++;
                            else
                                cheatIndex = 0;
                            if (cheatIndex == cheatCode.length)
                            {
                                // Completing the code shows the hud[1] overlay; the next key only
                                // hides it.
                                selectMask |= 0x40;
                                cheatEntered = true;
                                break;

                            }
                        }
                        if ((selectMask & 0x40) != 0)
                        {
                            selectMask &= ~0x40;
                            break;
                        }
                        // The key goes to the panel painted on top, the highest set bit of
                        // selectMask.
                        for (int i = 6; --i >= 0;)
                        {
                            if ((selectMask & (1 << i)) != 0)
                            {
                                menus[i].handleKey(keyCode);
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    // Movement keys are ignored while the player is in state 3 or 8.
                    if (mainPlayer.state == 3 || mainPlayer.state == 8 || state == 10)
                        break;
                    switch (keyCode)
                    {
                        case 1:
                            showMenu();
                            state = 3;
                            break;
                        // Mapped codes 3 to 7 and the keypad digits are aliases. '1' and '3' jump
                        // diagonally.
                        case 3:
                        case '2':
                            Actor.jumpHeld = true;
                            mainPlayer.changeState(5);
                            break;
                        case 4:
                        case '8':
                            Actor.scrollLocked = true;
                            break;
                        case 5:
                        case '4':
                            Actor.leftHeld = true;
                            mainPlayer.changeState(10);
                            break;
                        case 6:
                        case '6':
                            Actor.rightHeld = true;
                            mainPlayer.changeState(9);
                            break;
                        case 7:
                        case '5':
                            Actor.shootHeld = true;
                            mainPlayer.changeState(4);
                            break;
                        case '#':
                            if (cheatEntered)
                                deathsOn = !deathsOn;
                            break;
                        // Ends the level at once with the success result, as reaching the exit
                        // does.
                        case '*':
                            if (cheatEntered)
                            {
                                if (keyCode == '*')
                                {
                                    elapsed += lastFrameTime - startTime;
                                    showResult(true);
                                    state = 7;
                                }
                            }
                            break;
                        case '1':
                            Actor.leftHeld = true;
                            Actor.jumpHeld = true;
                            mainPlayer.changeState(5);
                            break;
                        case '3':
                            Actor.rightHeld = true;
                            Actor.jumpHeld = true;
                            mainPlayer.changeState(5);
                            break;
                    }
                    break;
                case 3:
                case 6:
                    menus[0].handleKey(keyCode);
                    break;
                case 5:
                    menus[1].handleKey(keyCode);
                    break;
                case 7:
                    // Any key after a level result loads the next level; after level index 11 the
                    // final result is shown instead.
                    levelIndex++;
                    if (levelIndex < 12)
                    {
                        state = 9;
                        needsRefresh = true;
                        // Puts the digit sprite at y 128, below the screen, so drawHud on the
                        // loading screen does not show it.
                        hud[0].setPosition(0, 128);
                        Game.startLoading(false);
                    }
                    else
                    {
                        showResult(false);
                        state = 8;
                    }
                    break;
                case 8:
                    needsRefresh = true;
                    // Final score: keys + 3 per kill + 2 per coin above the starting ten
                    selectMask = Actor.keyCount + 3 * Actor.killCount + 2 * (Actor.coinCount - 10);
                    // Keys 4, kills 10 and coins 25 give 4 + 30 + 30 = 64; anything above the
                    // lowest table score leads to name entry in state 5.
                    if (selectMask > scores[3])
                        state = 5;
                    else
                    {
                        state = 9;
                        Game.startLoading(true);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    }

    protected void keyReleased(int keyCode)
    {
        try
        {
            switch (state)
            {
                case 1:
                    keyHeld = false;
                    break;
                case 2:
                    if (mainPlayer.state == 3 || mainPlayer.state == 8 || state == 10)
                        break;
                    // Any key release clears every held flag, even when another key is still down.
                    // A walking player in state 1 is first switched to state 8.
                    if (Actor.leftHeld || Actor.rightHeld)
                        if (mainPlayer.state == 1)
                            mainPlayer.changeState(8);
                    Actor.rightHeld = false;
                    Actor.leftHeld = false;
                    Actor.scrollLocked = false;
                    Actor.jumpHeld = false;
                    Actor.shootHeld = false;
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Reads the config record in the order saveConfig writes it, the table from index 3 down to 0.
     * If the record is missing or short, every setting is turned on and the table is filled from
     * devNames[2] to devNames[5] with fixed scores.
     */
    static void loadConfig(String[] devNames)
    {
        try
        {
            DataInputStream ds = Game.openRecordStream("albo2cfg");
            bestLevel = ds.readShort();
            soundOn = ds.readBoolean();
            vibrationOn = ds.readBoolean();
            musicOn = ds.readBoolean();
            for (int i = 4; --i >= 0;)
            {
                names[i] = ds.readUTF();
                scores[i] = ds.readInt();
            }
        }
        catch (Exception ex)
        {
            bestLevel = 0;
            musicOn = soundOn = vibrationOn = true;
            names[0] = devNames[2];
            names[1] = devNames[3];
            names[2] = devNames[4];
            names[3] = devNames[5];
            scores[0] = 80;
            scores[1] = 68;
            scores[2] = 55;
            scores[3] = 32;
        }
    }

    /**
     * Reads the save record in exactly the order saveGame writes it. That order is level, lives,
     * then monsters, movers and switches from the highest index down, then the variable-length
     * collectibles list, the player and the elapsed time. The actor counts must match the level
     * just loaded.
     */
    static void loadGame() throws Exception
    {
        DataInputStream ds = Game.openRecordStream("albo2sv");
        ds.readShort();
        // The saved lives byte is reduced by one. Level step 111 saves again right after this, so
        // each restart from a save uses a life: saved 3, then 2, then 1, then 0, after which
        // readSave reports no save and death leads to the state 6 menu.
        lives = (byte)(ds.readByte() - 1);
        int num = monsterCount;
        while (--num >= 0)
            monsters[num].loadState(ds);
        num = moverCount;
        while (--num >= 0)
            movers[num].loadState(ds);
        num = switchCount;
        while (--num >= 0)
            switches[num].loadState(ds);
        Game.clearArray(collectibles, 2);
        collectibleCount = ds.readShort();
        // The collectibles list can grow during play, so the array is reallocated when the saved
        // count exceeds it. Otherwise the old array is reused.
        if (collectibleCount > collectibles.length)
            collectibles = new Actor[collectibleCount];
        num = collectibleCount;
        while (--num >= 0)
            collectibles[num] = Actor.readObject(ds);
        mainPlayer.loadState(ds);
        elapsed = ds.readLong();
        // Play time resumes from now; elapsed already holds the time saved before.
        startTime = lastFrameTime;
        // cameraY is set directly, without the 16-pixel easing, for the restored player position.
        cameraY = clampCameraY(mainPlayer.posY);
        ds.close();
    }

    /**
     * Runs one step per call so the progress bar is redrawn between steps. Steps 100 and up build
     * the title screen or a level, depending on loadTitle. loadStep 1024 matches no step and
     * marks completion.
     */
    static void updateLoading(Graphics g) throws Exception
    {
        // Steps 0-8 release the previous screen, steps from 100 load the next one
        switch (loadStep)
        {
            // Steps 0 to 8 release the previous screen's menus, strings, layers, actors and, when
            // needsRefresh is set, the level's own animations. Steps that break rather than return
            // go on to the title or level section below, so step 7 setting loadStep to 100 also
            // runs step 100 in the same call.
            case 0:
                drawHud(g);
                resetPaletteBuffer();
                exitRects = null;
                Game.clearArray(menus, 3);
                menus = null;
                Game.clearArray(hud, 1);
                progress = 1;
                loadStep++;
                break;
            case 1:
                Game.clearArray(texts, 0);
                texts = null;
                Game.clearArray(menuLabels, 0);
                menuLabels = null;
                progress = 2;
                loadStep++;
                break;
            case 2:
                // With no player there is no level to release, as on the first load after the
                // graphics pack, so steps 3 to 5 are skipped.
                if (mainPlayer == null)
                {
                    progress = 7;
                    loadStep = 6;
                    return;
                }
                mainPlayer.dispose();
                mainPlayer = null;
                mapLayer.release();
                cloudLayer.release();
                bgLayer.release();
                if (foreLayer != null)
                    foreLayer.release();
                foreLayer = null;
                bgLayer = cloudLayer = mapLayer = null;
                progress = 3;
                loadStep++;
                break;
            case 3:
                Game.clearArray(monsters, 2);
                monsters = null;
                Game.clearArray(movers, 2);
                movers = null;
                progress = 5;
                loadStep++;
                break;
            case 4:
                Game.clearArray(collectibles, 2);
                collectibles = null;
                Game.clearArray(effects, 2);
                effects = null;
                Game.clearArray(springs, 2);
                springs = null;
                progress = 6;
                loadStep++;
                break;
            case 5:
                Game.clearArray(switches, 2);
                switches = null;
                Game.clearArray(bullets, 2);
                bullets = null;
                if (Actor.grabTarget != null)
                    Actor.grabTarget.dispose();
                if (Actor.stompTarget != null)
                    Actor.stompTarget.dispose();
                if (Actor.holder != null)
                    Actor.holder.dispose();
                Actor.holder = null;
                Actor.stompTarget = null;
                Actor.grabTarget = null;
                progress = 7;
                loadStep++;
                break;
            case 6:
                if (needsRefresh)
                    Actor.unloadAll();
                progress = 10;
                loadStep++;
                break;
            case 7:
                // Nothing to free when the level blocks are kept or no frames exist yet.
                if (!needsRefresh || frames == null)
                {
                    progress = 25;
                    loadStep = 100;
                }
                else
                {
                    // Level blocks sit after the first loadCount shared entries, so freeing starts
                    // there.
                    selectMask = loadCount;
                    loadStep++;
                }
                break;
            case 8:
                {
                    if ((selectMask < ids.length))
                    {
                        if (frames[selectMask] != null)
                            frames[selectMask].clear();
                        frames[selectMask] = null;
                        selectMask++;
                        // Moves the bar from 8 % to 20 % of 126 pixels: with loadCount 30, 40 ids
                        // and selectMask 35, it gives 126 * (8 + 6) / 100 = 17.
                        progress = 126 * (8 + 12 * (selectMask - loadCount) / (ids.length - loadCount)) / 100;
                    }
                    else
                    {
                        progress = 25;
                        loadStep = 100;
                    }
                    return;
                }
            default:
                break;
        }
        if (loadTitle)
        {
            switch (loadStep)
            {
                case 100:
                    {
                        readSave();
                        menuOpen = false;
                        
                        // lastSplash is the last splash image shown, reused as the title background.
                        DataInputStream ds = new DataInputStream( Game.instance.getClass().getResourceAsStream("/sp" + lastSplash + ".bin"));
                        Animation a = readAnimation((short)0, ds);
                        ds.close();
                        hud[0] = new Sprite(a, a.width, a.rows);
                        hud[0].setPosition((128 - a.width) >> 1, (128 - a.rows) >> 1);
                        progress = 45;
                        loadStep++;
                    }
                    break;
                case 101:
                    {
                        // Record 0 of /menu.pak holds two animations read in sequence from the
                        // same stream.
                        DataInputStream ds = Game.seekRecord("/menu.pak", 0);
                        Animation a1 = readAnimation((short)0, ds);
                        hud[1] = new Sprite(a1, a1.width, a1.rows);
                        hud[1].setPosition((128 - a1.width) >> 1, (128 - a1.rows) >> 1);
                        
                        Animation a2 = readAnimation((short)1024, ds);
                        hud[2] = new Sprite(a2, a2.width, a2.rows);
                        ds.close();
                        progress = 65;
                        loadStep++;
                    }
                    break;
                case 102:
                    {
                        DataInputStream ds = new DataInputStream( Game.instance.getClass().getResourceAsStream("/mn.bin"));
                        // The first string array was already used by the constructor, so it is
                        // read only to reach the font and menu data that follow.
                        String[] s0 = Game.readStringArray(ds);
                        Game.clearArray(s0, 0);
                        int textColor = ds.readInt();
                        int w = ds.readInt();
                        int x = ds.readInt();
                        int y = ds.readInt();
                        int fontFace = ds.readInt();
                        int fontStyle = ds.readInt();
                        int fontSize = ds.readInt();
                        Font font = Font.getFont(fontFace, fontStyle, fontSize);
                        menus = new TextMenu[6];
                        for (int i = 0; i < 6; ++i)
                        {
                            String[] items = Game.readStringArray(ds);
                            // Panel titles come from menu 0's items; without a save, menu 0 is one
                            // item short, so the index shifts down by one.
                            menus[i] = new TextMenu(ds.readInt(), items.length, i == 0 ? "" : menus[0].items[hasSave ? i : i - 1], ds.readInt(), font, textColor, y, w, x);
                            if (i == 1)
                            {
                                // Only the levels reached so far, plus the last entry
                                int k = 0;
                                // Lists levels 0 to bestLevel: with bestLevel 2 the list is
                                // entries 0, 1, 2 plus the last one.
                                while ((k < items.length) & (k <= bestLevel))
                                    menus[i].addItem(items[k++]);
                                menus[i].addItem(items[items.length - 1]);
                            }
                            else
                            {
                                int startIndex = (i == 0 && hasSave == false) ? 1 : 0;
                                while (startIndex < items.length)
                                    menus[i].addItem(items[startIndex++]);
                            }
                            if (i == 0)
                            {
                                menus[0].x = 4;
                                menus[0].y = 108;
                                menus[0].host = hud[2];
                            }
                            menus[i].computeSize();
                            menus[i].listener = Game.screen;
                            if (menus[i].height > 128)
                                menus[i].height = 128;
                        }
                        ds.close();
                        TextMenu m = menus[1];
                        menus[3].width = 128;
                        m.width = 128;
                        // The checkboxes start from the config flags in the order commandAction
                        // reads them back: music, sound, vibration.
                        boolean[] checked = menus[2].checked;
                        checked[0] = musicOn;
                        checked[1] = soundOn;
                        if (checked.length > 2)
                            checked[2] = vibrationOn;
                        progress = 85;
                        loadStep++;
                    }
                    break;
                case 103:
                    {
                        DataInputStream ds = new DataInputStream( Game.instance.getClass().getResourceAsStream("/gm.bin"));
                        // Skips the seven ints of text colour, layout and font that the level
                        // loader reads from the same file, then the menu label array, leaving only
                        // texts.
                        ds.skip(28);
                        Game.readStringArray(ds);
                        texts = Game.readStringArray(ds);
                        ds.close();
                        menus[4].setItemCount(4);
                        for (int i = 0; i < 4; ++i)
                        {
                            menus[4].addItem(names[i] + " - " + scores[i]);
                        }
                        menus[4].computeSize();
                        progress = 105;
                        loadStep++;
                    }
                    break;
                case 104:
                    // The main menu becomes the active panel and is open at once. Reaching
                    // loadStep 1024 ends loading, since no step handles it.
                    selectMask = 1;
                    menuOpen = true;
                    if (state != 0)
                        state = 1;
                    loadStep = 1024;
                    progress = 126;
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (loadStep)
            {
                case 100:
                    {
                        // Reaching a level raises bestLevel, which opens it in the level-select
                        // list.
                        if (levelIndex > bestLevel)
                            bestLevel = levelIndex;
                        DataInputStream ds = new DataInputStream( Game.instance.getClass().getResourceAsStream("/gm.bin"));
                        int textColor = ds.readInt();
                        int w = ds.readInt();
                        int x = ds.readInt();
                        int y = ds.readInt();
                        int fontFace = ds.readInt();
                        int fontStyle = ds.readInt();
                        int fontSize = ds.readInt();
                        Font f = Font.getFont(fontFace, fontStyle, fontSize);
                        menuLabels = Game.readStringArray(ds);
                        texts = Game.readStringArray(ds);
                        ds.close();
                        menus = new TextMenu[2];
                        menus[0] = new TextMenu(0, menuLabels.length - 2, menuLabels[0], 90, f, textColor, y, w, x);
                        TextMenu m = menus[1] = new TextMenu(3, 1, menuLabels[1], 410, f, textColor, y, w, x);
                        // The label is added and measured first, then the text is cleared, so the
                        // width fits the label while entry starts empty.
                        m.addItem(menuLabels[1]);
                        // Multi-tap layout for the name entry
                        m.keyLabels = new String[]{" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
                        m.computeSize();
                        m.items[0] = "";
                        m.width = 120;
                        menus[0].listener = menus[1].listener = Game.screen;
                        progress = 30;
                        loadStep++;
                    }
                    break;
                case 101:
                    {
                        resourceStream = Game.seekRecord("/lev.pak", levelIndex);
                        if (needsRefresh)
                        {
                            // The level record starts with its block count. The shared first
                            // loadCount entries are moved into the larger arrays and the level's
                            // ids and animations follow them.
                            int count = loadCount + resourceStream.readShort();
                            short[] ids = new short[count];
                            Animation[] frames = new Animation[count];
                            int q = loadCount;
                            while (--q >= 0)
                            {
                                ids[q] = GameCanvas.ids[q];
                                frames[q] = GameCanvas.frames[q];
                                GameCanvas.frames[q] = null;
                            }
                            GameCanvas.ids = ids;
                            GameCanvas.frames = frames;
                            Game.loadPak("/gr0.pak");
                            selectMask = loadCount;
                            progress = 31;
                            loadStep++;
                        }
                        else
                        {
                            // With the level blocks already loaded their id list is skipped: a
                            // count of 12 skips 24 bytes. Loading then jumps to building the HUD.
                            resourceStream.skip(resourceStream.readShort() << 1);
                            progress = 93;
                            loadStep = 104;
                        }
                    }
                    break;
                case 102:
                    if (selectMask < ids.length)
                    {
                        short id = resourceStream.readShort();
                        ids[selectMask] = id;
                        // Advances through the open pack until its current id matches, then reads
                        // that block's animation.
                        while (id != Game.currentId)
                            Game.advanceOrLoadNext();
                        frames[selectMask] = readAnimation(id, Game.advanceRecord());
                        selectMask++;
                        // Moves the bar from 25 % to 73 % of 126 pixels across the level's blocks.
                        progress = 126 * (25 + 48 * (selectMask - loadCount) / (ids.length - loadCount)) / 100;
                    }
                    else
                        loadStep++;
                    break;
                case 103:
                    Game.unloadPak();
                    resetPaletteBuffer();
                    progress = 93;
                    loadStep++;
                    break;
                case 104:
                    {
                        Animation a0 = findLoadedBlock(802);
                        // hud[0] is the digit sprite drawNumber uses; hud[1] is the 128x16 status
                        // strip drawn at y 112, below the play view.
                        hud[0] = new Sprite(a0, 8, 7);
                        hud[0].setPosition(128, 128);
                        Animation a1 = findLoadedBlock(803);
                        hud[1] = new Sprite(a1, 128, 16);
                        hud[1].setPosition(0, 112);
                        Animation a2 = findLoadedBlock(801);
                        hud[2] = new Sprite(a2, 18, 19);
                        progress = 95;
                        loadStep++;
                    }
                    break;
                case 105:
                    Actor.loadTypes(resourceStream);
                    progress = 98;
                    loadStep++;
                    break;
                case 106:
                    {
                        // Layers are assigned by order, background, clouds, map and foreground;
                        // any beyond the fourth are read and left unused.
                        short count = resourceStream.readShort();
                        for (int i = 0; i < count; i++)
                        {
                            TileRenderer layer = new TileRenderer(resourceStream.readShort(), resourceStream.readShort(), findLoadedBlock(resourceStream.readShort()), resourceStream.readShort(), resourceStream.readShort());
                            Game.readBytes(resourceStream, layer.pixels, 0, layer.pixels.length);
                            layer.originX = resourceStream.readShort();
                            layer.originY = resourceStream.readShort();
                            switch (i)
                            {
                                case 0:
                                    bgLayer = layer;
                                    break;
                                case 1:
                                    cloudLayer = layer;
                                    break;
                                case 2:
                                    mapLayer = layer;
                                    break;
                                case 3:
                                    foreLayer = layer;
                                    break;
                            }
                        }
                        progress = 107;
                        loadStep++;
                    }
                    break;
                case 107:
                    mainPlayer = Actor.readObject(resourceStream);
                    monsterCount = resourceStream.readShort();
                    monsters = new Actor[monsterCount];
                    for (int i = 0; i < monsterCount; i++)
                        monsters[i] = Actor.readObject(resourceStream);
                    effectCount = 0;
                    bulletCount = 0;
                    // Bullets and effects start empty with 24 slots each; addActor grows them when
                    // needed.
                    bullets = new Actor[24];
                    effects = new Actor[24];
                    progress = 110;
                    loadStep++;
                    break;
                case 108:
                    springCount = resourceStream.readShort();
                    springs = new Actor[springCount];
                    for (int i = 0; i < springCount; i++)
                        springs[i] = Actor.readObject(resourceStream);
                    progress = 114;
                    loadStep++;
                    break;
                case 109:
                    moverCount = resourceStream.readShort();
                    movers = new Actor[moverCount];
                    for (int i = 0; i < moverCount; i++)
                        movers[i] = Actor.readObject(resourceStream);
                    progress = 118;
                    loadStep++;
                    break;
                case 110:
                    switchCount = resourceStream.readShort();
                    switches = new Actor[switchCount];
                    for (int i = 0; i < switchCount; i++)
                        switches[i] = Actor.readObject(resourceStream);
                    collectibleCount = resourceStream.readShort();
                    collectibles = new Actor[collectibleCount];
                    for (int i = 0; i < collectibleCount; i++)
                        collectibles[i] = Actor.readObject(resourceStream);
                    progress = 122;
                    loadStep++;
                    break;
                case 111:
                    {
                        // Rectangles are stored as x, y, width, height and kept as corners
                        int count = resourceStream.readShort() << 2;
                        exitRects = new short[count];
                        int num4 = 0;
                        while (num4 < count)
                        {
                            exitRects[num4] = resourceStream.readShort();
                            exitRects[num4 + 1] = resourceStream.readShort();
                            exitRects[num4 + 2] = (short)(exitRects[num4] + resourceStream.readShort());
                            exitRects[num4 + 3] = (short)(exitRects[num4 + 1] + resourceStream.readShort());
                            num4 += 4;
                        }
                        bgColor = resourceStream.readInt();
                        resourceStream.close();
                        resourceStream = null;
                        elapsed = 0;
                        // Continuing or restarting applies the save on top of the freshly loaded
                        // level.
                        if (state == 4)
                            loadGame();
                        lastCheckpoint = -1;
                        startTime = lastFrameTime;
                        jumping = false;
                        // Saving right away makes the record reflect the level's start, including
                        // the life loadGame just took.
                        saveGame();
                        cameraMode = 1;
                        cameraX = clampCameraX();
                        cameraMaxX = cameraX + 128;
                        cameraMaxY = cameraY + 112;
                        startKillCount = (short)Actor.killCount;
                        state = 2;
                        loadStep = 1024;
                        progress = 126;
                        if (soundOn)
                        {
                            stopSound(0);
                            playSound(6);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        System.gc();
        Thread.sleep(20);
        Thread.yield();
    }

    /**
     * Returns to the saved level through state 11, which passes state 4 to the loader so loadGame
     * runs. The level's blocks are reloaded only when the saved level differs from the current
     * one.
     */
    static void restartLevel() throws Exception
    {
        state = 11;
        selectMask = 4;
        DataInputStream ds = Game.openRecordStream("albo2sv");
        short id = ds.readShort();
        needsRefresh = id != levelIndex;
        levelIndex = id;
        Game.startLoading(false);
    }

    /**
     * Cursor 0 ends the game with the score check used after the last level. Cursor 1 reloads the
     * current level with three lives and fresh counters but keeps its blocks. Any other choice
     * resumes play, except in state 6.
     */
    void handleMenuSelect() throws Exception
    {
        int v = menus[0].cursor;
        if (v == 0)
        {
            selectMask = Actor.keyCount + 3 * Actor.killCount + 2 * (Actor.coinCount - 10);
            if (selectMask > scores[3])
                state = 5;
            else
            {
                state = 11;
                selectMask = 9;
                needsRefresh = true;
                Game.startLoading(true);
            }
        }
        else if (v == 1)
        {
            state = 11;
            selectMask = 9;
            needsRefresh = false;
            lives = 3;
            Actor.coinCount = 10;
            Actor.killCount = 0;
            Actor.keyCount = 0;
            Game.startLoading(false);
        }
        else
        {
            if (state != 6)
                state = 2;
        }
    }

    /**
     * Searches from the end, disposes the match and closes the gap. With count 5 and the match at
     * 2, entries 3 and 4 move to 2 and 3, slot 4 is cleared and 4 is returned. If obj is not
     * found, count comes back unchanged.
     */
    static int removeActor(Actor[] arr, int count, Actor obj)
    {
        for (int i = count; --i >= 0;)
        {
            if (arr[i] == obj)
            {
                arr[i].dispose();
                System.arraycopy(arr, i + 1, arr, i, count - i - 1);
                arr[--count] = null;
                break;
            }
        }
        return count;
    }

    static void saveConfig() throws Exception
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(byteStream);
        ds.writeShort(bestLevel);
        ds.writeBoolean(soundOn);
        ds.writeBoolean(vibrationOn);
        ds.writeBoolean(musicOn);
        // Entries go from index 3 down to 0, the order loadConfig reads them back.
        for (int i = 4; --i >= 0;)
        {
            ds.writeUTF(names[i]);
            ds.writeInt(scores[i]);
        }
        Game.saveRecord("albo2cfg", byteStream);
    }

    /**
     * The field order must match loadGame and readSave exactly: level, lives, monsters, movers and
     * switches from the highest index, collectible count and list, player, and total time.
     */
    static void saveGame() throws Exception
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(byteStream);
        ds.writeShort(levelIndex);
        ds.writeByte(lives);
        int num = monsterCount;
        while (--num >= 0)
            monsters[num].save(ds);
        num = moverCount;
        while (--num >= 0)
            movers[num].save(ds);
        num = switchCount;
        while (--num >= 0)
            switches[num].save(ds);
        ds.writeShort(collectibleCount);
        num = collectibleCount;
        while (--num >= 0)
            collectibles[num].save(ds);
        mainPlayer.save(ds);
        // Writes the total play time so far, the earlier segments plus the current one.
        ds.writeLong(elapsed + lastFrameTime - startTime);
        Game.saveRecord("albo2sv", byteStream);
    }

}
