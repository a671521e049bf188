/*
 * Models the objects of a level: the player, monsters, moving platforms, switches, pickups, shots
 * and particle bursts. They are told apart by kind, typeId >> 5, which every switch below branches
 * on. loadTypes fills the per-type tables, and readObject or spawn builds instances from them.
 * Each kind has its own update, throttled by tickInterval against GameCanvas2.lastFrameTime. Input
 * flags, counters and collision results are static and shared: updatePlayer runs applyGravity,
 * then checkCollisions, then reads hitFlags, tileX, tileY, grabTarget and stompTarget. save and
 * loadState use the same kind-specific field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Actor {
   /**
    * Direction input read by the player's state machine; load clears all four input flags when a
    * kind 0 actor is read.
    */
   static boolean leftHeld;
   static boolean rightHeld;
   /**
    * changeState(5) only starts a crouch while this is set.
    */
   static boolean onGround;
   /**
    * Tile column from the side probe and tile row from the head or feet probe in checkCollisions,
    * used by updatePlayer to snap the player against that tile.
    */
   static int tileX;
   static int tileY;
   /**
    * Meaning depends on kind: player walk speed (4, or 5 in the air), shot velocity, mover step
    * per tick, or a monster's speed whose sign picks the x axis (>= 0) or the y axis.
    */
   byte dx;
   byte dy;
   /**
    * For movers, state 1 moves toward minPos, 2 toward maxPos and 0 is stopped; prevState keeps
    * the direction to resume.
    */
   int prevState;
   int state;
   /**
    * Position along the one axis a mover or patroller travels, clamped to [minPos, maxPos] and
    * copied into posX or posY each tick.
    */
   int axisPos;
   int minPos;
   int maxPos;
   /**
    * Table index of the type this actor fires, or -1 when findTypeIndex finds no match.
    */
   short linkId;
   int width;
   int height;
   int posX;
   int posY;
   /**
    * An update step runs once lastFrameTime - lastTick reaches tickInterval; pushing lastTick
    * ahead delays the next step.
    */
   long lastTick;
   /**
    * Time of the last shot fired, or of a particle's creation; drives the idleDelay fire timer and
    * the 2000 ms particle lifetime.
    */
   long lastSeen;
   /**
    * Steps since the current animation started, compared with body.frameCount() to detect its end.
    */
   int animTicks;
   int tickInterval;
   short typeId;
   //cfg中的内容
   short idleDelay;
   /**
    * Bit set rebuilt by each checkCollisions call; the bits are listed there.
    */
   static int hitFlags;
   Sprite body;
   boolean fromPlayer;
   boolean facingLeft;
   boolean onScreen = true;
   static Actor holder;   // mainplayer 跳到某个平台
   /**
    * First on-screen monster overlapping the player in the last checkCollisions, else null.
    */
   static Actor stompTarget;
   /**
    * First on-screen mover overlapping the player in the last checkCollisions, else null.
    */
   static Actor grabTarget;
   /**
    * Player posY at take-off, compared in updatePlayer to end GameCanvas.jumping.
    */
   static int takeOffY;


   /**
    * Frame lists of this type, taken from typeFrames; the state machines pick lists by fixed slot
    * numbers.
    */
   int[][] frames;
   static int[][][] typeFrames;
   /**
    * Four tables share one index: objectIds holds the id, objectData the config shorts (animation
    * block, width, height, tickInterval, then extras), typeData the data bytes and typeFrames the
    * frame lists.
    */
   static short[] objectIds;
   static short[][] objectData;
   /**
    * Indexed by kind: how many config shorts follow the four fixed ones. Kind 0 has one (fired
    * type id) and kind 1 two (fired type id, idleDelay). The table covers kinds 0 to 10.
    */
   static byte[] extraShorts = new byte[]{1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Indexed by kind: data bytes per type. Kinds 1, 9 and 10 store a step; kinds 3 and 4 a step
    * and a top inset; kind 5 four spawn offsets read by spawn.
    */
   static byte[] bodyBytes = new byte[]{0, 1, 0, 2, 2, 4, 0, 0, 0, 1, 1};
   static byte[][] typeData;
   /**
    * Player counters, saved with the kind 0 actor; each player shot spends one coinCount.
    */
   static short keyCount;
   static short killCount;
   static short coinCount;
   static boolean scrollLocked;
   static boolean jumpHeld;
   /**
    * Player posY before the latest gravity step; updatePlayer compares it to tell a downward
    * landing from an upward snap.
    */
   static int lastY;

   static boolean shootHeld;
   static Random random = new Random();

   /**
    * Only the size and sprite are set; spawn, readObject or burst fill in position, frames and
    * type.
    */
   Actor(Animation animation, int width, int height) {
      this.width = width;
      this.height = height;
      this.body = new Sprite(animation, width, height);
   }

   /**
    * Collectible update. onScreen is recomputed from the camera rectangle each call, but animation
    * and pickup only happen on a tick and while visible. On overlap with the player, kinds 6 and 7
    * bump their counters.
    */
   void checkPickup() {
      this.onScreen = Game.rectsOverlap(GameCanvas.cameraX, GameCanvas.cameraY,
            GameCanvas.cameraMaxX, GameCanvas.cameraMaxY,
              this.posX, this.posY,
              this.posX + this.width, this.posY + this.height);
      if (GameCanvas2.lastFrameTime - this.lastTick >= this.tickInterval) {
         this.lastTick = GameCanvas2.lastFrameTime;
         if (this.onScreen) {
            this.body.advanceFrame();
            if (this.body.overlapsSprite(GameCanvas.mainPlayer.body, false)) {
               switch (typeId >> 5) {
                  case 6:
                     ++coinCount;
                     if (GameCanvas.soundOn) {
                        GameCanvas.playSound(4);
                     }
                     break;
                  case 7:
                     ++keyCount;
                     if (GameCanvas.soundOn) {
                        GameCanvas.playSound(3);
                     }
                     break;
                  default:
                     break;
               }

               // Collected items are removed from GameCanvas.collectibles. Kinds other than 6 and 7
               // are removed without adding to a counter.
               GameCanvas.collectibleCount = GameCanvas.removeActor(GameCanvas.collectibles, GameCanvas.collectibleCount, this);
            }

         }
      }
   }

   /**
    * Shot modes: 0 is flight with frames[1] and a full-size box; 1 swaps the body for the shared
    * GameCanvas.hud[2] sprite to play the impact.
    */
   void setMode(int mode) {
      switch (mode) {
         case 0:              // 有重力效果的道具
            this.body.setFrames(this.frames[1]);
            this.body.setBox(0, 0, this.width, this.height);
            this.state = 0;
            return;
         case 1:
            this.body = GameCanvas.hud[2];
            // The actor is re-centred on the shared hud[2] sprite: (width - frameWidth) >> 1. A
            // width of 16 and a frameWidth of 24 shift posX by -4.
            this.posX += this.width - this.body.frameWidth >> 1;
            this.posY += this.height - this.body.frameHeight >> 1;
            this.body.setPosition(this.posX, this.posY);
            // From here width and height follow the impact sprite, so later onScreen tests use its
            // size.
            this.width = this.body.frameWidth;
            this.height = this.body.frameHeight;
            this.body.setFrames(this.frames[0]);
            this.state = 1;
            // updateShot removes the actor once animTicks reaches the frame count of this sprite.
            this.animTicks = 0;
            return;
         default:
            return;
      }
   }

   /**
    * Shot update. A shot outside the camera rectangle is removed at once. In flight, dy grows by 1
    * per tick, so a shot spawned with dy -5 rises 4, 3, 2, 1, 0 px and then falls. Hitting the
    * map, a kind 9 mover or its target turns it into an impact.
    */
   void updateShot() {
      this.onScreen = Game.rectsOverlap(GameCanvas.cameraX, GameCanvas.cameraY,
            GameCanvas.cameraMaxX, GameCanvas.cameraMaxY,
              this.posX, this.posY,
              this.posX + this.width, this.posY + this.height);
      if (!this.onScreen) {
         this.body = null;
         GameCanvas.bulletCount = GameCanvas.removeActor(GameCanvas.bullets, GameCanvas.bulletCount, this);
      } else if (GameCanvas2.lastFrameTime - this.lastTick >= this.tickInterval) {
         this.lastTick = GameCanvas2.lastFrameTime;
         this.body.advanceFrame();
         ++this.animTicks;
         int index;
         Actor other;
         switch (this.state) {
            case 0:
               ++this.dy;
               this.posX += this.dx;
               this.posY += this.dy;
               this.body.setPosition(this.posX, this.posY);
               if (this.body.overlapsMap(GameCanvas.mapLayer, false)) {
                  this.setMode(1);
                  return;
               } else {
                  for (index = GameCanvas.moverCount; --index >= 0; ) {
                     other = GameCanvas.movers[index];
                     if (other.onScreen && other.typeId >> 5 == 9 && this.body.overlapsSprite(other.body, false)) {
                        // Kind 9 movers stop the shot flush against their near side.
                        this.body.x = this.posX = other.posX + (this.facingLeft ? other.width : -this.width);
                        this.setMode(1);
                        return;
                     }
                  }

                  // Shots from a kind 0 spawner (fromPlayer) hit monsters. Other shots test the
                  // player instead.
                  if (this.fromPlayer) {
                     index = GameCanvas.monsterCount;

                     // Monsters are scanned from last to first, skipping off-screen ones; the
                     // first overlap counts a kill and starts that monster's death burst.
                     while(true) {
                        while(true) {
                           do {
                              if (--index < 0) {
                                 // No hit this tick: draw mode 8192 is used while moving left, 0
                                 // otherwise.
                                 this.body.setDrawMode(this.facingLeft ? 8192 : 0);
                                 return;
                              }

                              other = GameCanvas.monsters[index];
                           } while(!other.onScreen);

                           if (this.body.overlapsSprite(other.body, false)) {
                              ++killCount;
                              other.setAnimation(3);
                              this.setMode(1);
                              return;
                           }
                        }
                     }
                  } else {
                     if (this.body.overlapsSprite(GameCanvas.mainPlayer.body, false)) {
                        // Shots only hurt the player while GameCanvas.deathsOn is set; otherwise
                        // they pass through.
                        if (GameCanvas.deathsOn) {
                           GameCanvas.mainPlayer.changeState(3);
                           this.setMode(1);
                           return;
                        }
                     }

                     this.body.setDrawMode(this.facingLeft ? 8192 : 0);
                     return;
                  }
               }
            case 1:
               // The impact is removed once as many ticks have passed as its animation has frames.
               if (this.animTicks == this.body.frameCount()) {
                  this.body = null;
                  GameCanvas.bulletCount = GameCanvas.removeActor(GameCanvas.bullets, GameCanvas.bulletCount, this);
               }
            default:
         }
      }
   }

   /**
    * Particles step every 100 ms, ignoring tickInterval; dy grows by 1 per step, and each particle
    * is dropped 2000 ms after burst set lastSeen.
    */
   void updateParticle() {
      if (GameCanvas2.lastFrameTime - this.lastTick < 100L) {
         return;
      }
      this.lastTick = GameCanvas2.lastFrameTime;
      ++this.dy;
      this.posX += this.dx;
      this.posY += this.dy;
      this.body.setPosition(this.posX, this.posY);
      this.body.advanceFrame();
      if (GameCanvas2.lastFrameTime - this.lastSeen > 2000L) {
         GameCanvas.effectCount = GameCanvas.removeActor(GameCanvas.effects, GameCanvas.effectCount, this);
      }

   }

   /**
    * On a tick, a visible actor touched by the player while it falls faster than 3 px per step
    * sets the player's dy to -21. With applyGravity adding 2 before each move, the player then
    * rises 19, 17, ... 1 px, 100 px in all. Dead actors (state 3) count as off screen.
    */
   void updateBounce() {
      this.onScreen = Game.rectsOverlap(GameCanvas.cameraX, GameCanvas.cameraY,
            GameCanvas.cameraMaxX, GameCanvas.cameraMaxY,
              this.posX, this.posY,
              this.posX + this.width, this.posY + this.height) && this.state != 3;
      if (GameCanvas2.lastFrameTime - this.lastTick >= this.tickInterval) {
         this.lastTick = GameCanvas2.lastFrameTime;
         if (this.onScreen) {
            this.body.advanceFrame();
            ++this.animTicks;
            if (GameCanvas.mainPlayer.dy > 3) {
               if (this.body.overlapsSprite(GameCanvas.mainPlayer.body, false)) {
                  GameCanvas.mainPlayer.dy = -21;
                  GameCanvas.jumping = false;
                  if (GameCanvas.soundOn) {
                     GameCanvas.playSound(5);
                  }

               }
            }
         }
      }
   }

   /**
    * Mover commands: 0 stops and remembers the direction in prevState, 3 reverses at an end of the
    * range, and 4 resumes the remembered direction.
    */
   void applyAction(int action) {
      switch (action) {
         case 0:
            this.prevState = this.state;   // 平台已经运行至下个点，方向交换后prevstate 永远是新保存的1或2
            this.state = 0;
            break;
         case 3:
            // From a stopped state 0, a reversal yields state 2.
            this.state = this.state == 2 ? 1 : 2;
            if (this.typeId >> 5 == 9) {
               this.applyAction(0);
            } else {
               // lastTick was just set to now, so the next applyAxis step waits 3000 ms plus
               // tickInterval.
               this.lastTick += 3000L;
            }
            break;
         case 4:
            this.state = this.prevState;
      }

   }

   /**
    * Mover step: state 1 moves axisPos down by dx and stops at minPos, state 2 moves it up to
    * maxPos, and state 0 stays put. Reaching an end calls applyAction(3). Kinds 3, 9 and 10 travel
    * along y, other kinds along x. Kind 10 is only updated while on screen.
    */
   void applyAxis() {
      this.onScreen = Game.rectsOverlap(GameCanvas.cameraX, GameCanvas.cameraY,
            GameCanvas.cameraMaxX, GameCanvas.cameraMaxY,
              this.posX, this.posY,
              this.posX + this.width, this.posY + this.height);
      int kind = this.typeId >> 5;
      if (kind == 10 && !this.onScreen) {
         return;
      }
      if (GameCanvas2.lastFrameTime - this.lastTick < this.tickInterval) {
         return;
      }
      this.lastTick = GameCanvas2.lastFrameTime;
      this.body.advanceFrame();
      switch (this.state) {
         case 0:
            return;
         case 1:
            this.axisPos -= this.dx;
            if (this.axisPos <= this.minPos) {
               this.axisPos = this.minPos;
               this.applyAction(3);
            }
            break;
         case 2:
            this.axisPos += this.dx;
            if (this.axisPos >= this.maxPos) {
               this.axisPos = this.maxPos;
               this.applyAction(3);
            }
      }

      switch (kind) {
         case 3:
         case 9:
         case 10:
            // The held player moves by the same delta, taken before posY changes. posY 100 and
            // axisPos 96 lift the player 4 px.
            if (holder == this) {
               GameCanvas.mainPlayer.body.y = GameCanvas.mainPlayer.posY += this.axisPos - this.posY;
            }

            this.body.y = this.posY = this.axisPos;
            break;
         default:
            if (holder == this) {
               GameCanvas.mainPlayer.body.x = GameCanvas.mainPlayer.posX += this.axisPos - this.posX;
            }

            this.body.x = this.posX = this.axisPos;
      }

   }

   /**
    * Monster animations: 0 idle, 1 walk, 2 turn, 3 dead, 4 fire. Death changes no frames; it
    * bursts particles, plays a sound and vibrates. Turn and fire reset animTicks so updatePatrol
    * can time their end.
    */
   void setAnimation(int animation) {
      switch (animation) {
         case 0:
            this.body.setFrames(this.frames[1]);
            this.state = 0;
            break;
         case 1:
            this.body.setFrames(this.frames[0]);
            this.state = 1;
            break;
         case 2:
            this.body.setFrames(this.frames[3]);
            this.state = 2;
            this.animTicks = 0;
            break;
         case 3:
            this.state = 3;
            burst(this);
            if (GameCanvas.soundOn) {
               GameCanvas.playSound(2);
            }

            GameCanvas.vibrate();
            break;
         case 4:
            this.body.setFrames(this.frames[2]);
            this.state = 4;
            this.animTicks = 0;
      }

   }

   /**
    * Monster update, run on a tick and only while visible and alive. It walks, turns at range
    * ends, fires on a timer and writes axisPos back to x or y.
    */
   void updatePatrol() {
      this.onScreen = Game.rectsOverlap(GameCanvas.cameraX, GameCanvas.cameraY,
            GameCanvas.cameraMaxX, GameCanvas.cameraMaxY,
              this.posX, this.posY,
              this.posX + this.width, this.posY + this.height) && this.state != 3;
      if (GameCanvas2.lastFrameTime - this.lastTick >= this.tickInterval) {
         this.lastTick = GameCanvas2.lastFrameTime;
         if (this.onScreen) {
            this.body.advanceFrame();
            ++this.animTicks;
            switch (this.state) {
               case 1:
                  // dy holds the speed size from load; facingLeft picks the sign.
                  this.axisPos += this.facingLeft ? -this.dy : this.dy;
                  if (this.facingLeft & this.axisPos <= this.minPos | !this.facingLeft & this.axisPos >= this.maxPos) {
                     this.axisPos = this.facingLeft ? this.minPos : this.maxPos;
                     this.setAnimation(2);
                  }
                  break;
               // Each check uses the length of the list showing at that moment. With turn lists of
               // n frames each, facing flips at step n and walking resumes at step 2n.
               case 2:
                  if (this.animTicks == this.body.frameCount()) {
                     this.facingLeft = !this.facingLeft;
                     this.body.setFrames(this.frames[4]);
                  }

                  if (this.animTicks == this.body.frameCount() << 1) {
                     this.setAnimation(1);
                  }
                  break;
               case 4:
                  if (this.animTicks == this.body.frameCount()) {
                     // When the fire animation ends, a shot of type linkId is spawned. The monster
                     // goes back to idle if its range is empty (minPos == maxPos), otherwise to
                     // walking.
                     this.spawnSubObject();
                     this.setAnimation(this.minPos == this.maxPos ? 0 : 1);
                  }
            }

            // A monster with a shot type fires again once idleDelay ms have passed since lastSeen,
            // which spawnSubObject resets.
            if (this.linkId >= 0 && this.state != 4) {
               if (GameCanvas2.lastFrameTime - this.lastSeen >= this.idleDelay) {
                  this.setAnimation(4);
               }
            }

            // The sign of dx picks the axis: dx >= 0 writes axisPos to x, a negative dx writes it
            // to y.
            if (this.dx >= 0) {
               this.body.x = this.posX = this.axisPos;
            } else {
               this.body.y = this.posY = this.axisPos;
            }

            this.body.setDrawMode(this.facingLeft ? 8192 : 0);
         }
      }
   }

   /**
    * Player state machine: 0 idle, 1 walk, 2 turn, 3 dead, 4 fire, 5 crouch before a jump, 6
    * airborne, 7 landing, 8 walk to a grid stop. 9 and 10 resolve a right or left press to walk or
    * turn. Each call first resets dx to the walk speed 4.
    */
   void changeState(int newState) {
      this.dx = 4;
      switch (newState) {
         case 0:
            this.body.setFrames(this.frames[1]);
            this.state = 0;
            break;
         case 1:
            this.body.setFrames(this.frames[0]);
            this.state = 1;
            break;
         case 2:
            this.body.setFrames(this.frames[3]);
            this.state = 2;
            this.animTicks = 0;
            break;
         case 3:
            this.body.setFrames(this.frames[7]);
            // Death hop upward; GameCanvas.timer is stamped with the time of death.
            this.dy = -14;
            this.state = 3;
            GameCanvas.timer = GameCanvas2.lastFrameTime;
            this.animTicks = 0;
            if (GameCanvas.soundOn) {
               GameCanvas.playSound(2);
            }

            GameCanvas.vibrate();
            break;
         case 4: {
            // The full body box is used for the switch test.
            this.body.setBox(6, 6, 16, 24);
            int index = GameCanvas.switchCount;
            // Touching a switch hands control to GameCanvas state 10 instead of shooting.
            // Shooting also needs coinCount > 0, which state 4 spends when its animation ends.
            do {
               if (--index < 0) {
                  if (coinCount > 0) {
                     this.body.setFrames(this.frames[2]);
                     this.state = 4;
                     this.animTicks = 0;
                  }
                  return;
               }
            } while (!this.body.overlapsSprite(GameCanvas.switches[index].body, false));

            GameCanvas.scriptTarget = GameCanvas.switches[index];
            GameCanvas.timer = GameCanvas2.lastFrameTime;
            GameCanvas.state = 10;
            GameCanvas.scriptStep = 0;
            return;
         }
         case 5:
            if (leftHeld) {
               this.facingLeft = true;
            }

            if (rightHeld) {
               this.facingLeft = false;
            }

            if (onGround) {
               if (!leftHeld && !rightHeld) {
                  this.body.setFrames(this.frames[8]);
               } else {
                  this.body.setFrames(this.frames[5]);
               }

               this.state = 5;
               this.animTicks = 0;
               onGround = false;
               break;
            }

            // In the air, a crouch request with a direction held becomes walking; without one,
            // nothing changes.
            if (leftHeld || rightHeld) {
               this.changeState(1);
               return;
            }
            break;
         case 6:
            // Called when the crouch ends, so animTicks equals its length and this is its last
            // frame, now held alone. dy -14 under applyGravity gives rises of 12, 10, 8, 6, 4, 2
            // px, 42 px before falling.
            this.body.setFrames(new int[]{this.body.frames[this.animTicks - 1]});
            this.dx = 5;
            this.dy = -14;
            this.state = 6;
            // takeOffY records the take-off height so jumping can end when the actor falls
            // back to it.
            takeOffY = this.posY;
            GameCanvas.jumping = true;
            break;
         case 7:
            this.body.setFrames(this.frames[6]);
            this.state = 7;
            this.animTicks = 0;
            GameCanvas.jumping = false;
            break;
         case 8:
            // Walking frames are set first. State 8 then replaces state 1 so that updatePlayer
            // stops on the grid.
            if (this.state != 1) {
               this.changeState(1);
            }

            this.state = 8;
            break;
         case 9:
            // Right press: walk on if already facing right, otherwise turn first.
            this.changeState(this.facingLeft ? 2 : 1);
            break;
         case 10:
            // Left press: walk on if already facing left, otherwise turn first.
            this.changeState(this.facingLeft ? 1 : 2);
      }

   }

   void applyGravity() {
      // Fall speed grows by 2 per tick and is capped at 6. lastY keeps the height before the move
      // for the landing test in updatePlayer.
      this.dy += 2;
      if (this.dy > 6) {
         this.dy = 6;
      }

      lastY = this.posY;
      this.body.y = this.posY += this.dy;
   }

   boolean checkCollisions() {
      // Bits: 1 map, 2 mover, 4 side of a kind 9/10 mover, 8 inside a kind 10 mover, 16 feet on
      // a kind 3/4 mover, 32 head on map, 64 feet on map, 128 left wall, 256 right wall, 512
      // monster, 1024 stomp.
      hitFlags = 0;
      // A dead player only probes its feet while falling, so walls, movers and monsters are
      // ignored; 65 is map plus feet.
      if (this.state == 3) {
         if (this.dy > 0) {
            this.body.setBox(8, 27, 12, 3);    //身体中下部用来碰撞
            if (this.body.overlapsMap(GameCanvas.mapLayer, false)) {
               hitFlags |= 65;
               tileY = this.body.hitY;
            }
         }

         return hitFlags != 0;
      }

      stompTarget = null;
      grabTarget = null;
      this.body.setBox(6, 6, 16, 24);

      int count = GameCanvas.moverCount;
      // Only the first overlapping mover and the first overlapping monster are kept. Both loops
      // use the full 6,6,16,24 box before any narrower probe.
      for (int i = 0; i < count; ++i) {
         if (GameCanvas.movers[i].onScreen && this.body.overlapsSprite(GameCanvas.movers[i].body, false)) {
            grabTarget = GameCanvas.movers[i];
            hitFlags |= 2;
            break;
         }
      }

      count = GameCanvas.monsterCount;
      for (int i = 0; i < count; ++i) {
         if (GameCanvas.monsters[i].onScreen && this.body.overlapsSprite(GameCanvas.monsters[i].body, false)) {
            stompTarget = GameCanvas.monsters[i];
            hitFlags |= 512;
            break;
         }
      }

      if (this.body.overlapsMap(GameCanvas.mapLayer, false)) {
         hitFlags |= 1;
      }

      if (grabTarget != null) {
         Sprite targetBody = grabTarget.body;
         boolean onTop;
         switch (grabTarget.typeId >> 5) {
            case 3:
            case 4:
               this.body.setBox(8, 27, 12, 3);
               if (this.body.overlapsSprite(targetBody, false)) {
                  hitFlags |= 16;
               }
               break;
            case 9:
               hitFlags |= 4;
               break;
            case 10:
               // The player box is narrowed to 12 px and the mover's box inset 2 px each side.
               // Overlap sets 8 (inside the mover), otherwise 4 (its side). The mover box then
               // goes back to the shape load gives it.
               this.body.setBox(8, 6, 12, 24);
               targetBody.setBox(2, 0, grabTarget.width - 4, grabTarget.height);
               onTop = this.body.overlapsSprite(targetBody, false);
               hitFlags |= onTop ? 8 : 4;
               targetBody.setBox(0, grabTarget.dy, grabTarget.width, grabTarget.height - grabTarget.dy);
         }
      }

      if ((hitFlags & 1) != 0) {
         // Side probe: a 2x18 strip on the facing edge, at x 6 facing left or x 20 facing right.
         // The next probe is a 12x3 strip at the feet (y 27) when dy is positive, at the head
         // otherwise.
         this.body.setBox(6 + (this.facingLeft ? 0 : 14), 9, 2, 18);
         if (this.body.overlapsMap(GameCanvas.mapLayer, false)) {
            hitFlags |= this.facingLeft ? 128 : 256;
            tileX = this.body.hitX;
         }

         this.body.setBox(8, 6 + (this.dy > 0 ? 21 : 0), 12, 3);
         if (this.body.overlapsMap(GameCanvas.mapLayer, false)) {
            hitFlags |= this.dy > 0 ? 64 : 32;
            tileY = this.body.hitY;
         }
      }

      // Stomp test: while falling, a 16x7 strip at the player's feet must overlap the monster's
      // top 5 px.
      if (stompTarget != null && this.dy > 0) {
         Sprite targetBody = stompTarget.body;
         this.body.setBox(6, 23, 16, 7);
         targetBody.setBox(2, 0, stompTarget.width - 4, 5);
         if (this.body.overlapsSprite(targetBody, false)) {
            hitFlags |= 1024;
         }

         // The monster box goes back to the 2 px inset, full-height shape load gives kind 1.
         targetBody.setBox(2, 0, stompTarget.width - 4, stompTarget.height);
      }

      // The body box stays at the last probe used; the next call resets it.
      return hitFlags != 0;
   }

   /**
    * Player tick. The current state moves the player, then gravity and collisions run. Hits
    * resolve in order: map head or feet, map sides, movers, monsters. Then the jump and fall-death
    * checks run and the sprite is placed and mirrored.
    */
   void updatePlayer() {
      if (GameCanvas2.lastFrameTime - this.lastTick < this.tickInterval) {
         return;
      }
      this.lastTick = GameCanvas2.lastFrameTime;
      // Idle advances its frame only when animTicks is a multiple of 32; other states advance
      // every tick.
      if ((this.animTicks & 31) == 0 || this.state != 0) {
         this.body.advanceFrame();
      }
      ++this.animTicks;
      switch (this.state) {
         case 0:
            break;
         case 1:
            this.moveHorizontal();
            break;
         case 2:
            if (this.animTicks == this.body.frameCount()) {
               this.facingLeft = !this.facingLeft;
               this.body.setFrames(this.frames[4]);
            }

            if (this.animTicks == this.body.frameCount() << 1) {
               boolean keepWalking = this.facingLeft && leftHeld || !this.facingLeft && rightHeld;
               this.changeState(keepWalking ? 1 : 0);
            }
            break;
         case 3:
            // Stepping animTicks back keeps this branch firing each tick, pinning the death frame
            // until landing.
            if (this.animTicks == this.body.frameCount() - 1) {
               --this.animTicks;
               this.body.frameIndex = this.body.frames[this.body.frameCount() - 2];
            }
            break;
         case 4:
            // The fire animation's end spends one coin and spawns the linked shot.
            if (this.animTicks == this.body.frameCount()) {
               --coinCount;
               this.spawnSubObject();
               this.changeState(0);
            }
            break;
         case 5:
            if (this.animTicks == this.body.frameCount()) {
               this.changeState(6);
            }
            break;
         case 6:
            // Airborne horizontal movement happens only while a direction is held.
            if (!leftHeld && !rightHeld) {
               break;
            }
            this.moveHorizontal();
            break;
         case 7:
            // When landing ends, a held jump crouches again; a held direction walks or turns;
            // otherwise the player idles.
            if (this.animTicks == this.body.frameCount()) {
               if (jumpHeld) {
                  this.changeState(5);
              } else if (leftHeld) {
                   this.changeState(10);
              } else if (rightHeld) {
                   this.changeState(9);
              } else {
                  this.changeState(0);
              }
            }
            break;
         case 8:
            this.moveHorizontal();
            // Walking continues until posX % 8 is at most 3. From posX 37 moving right by 4, the
            // next tick gives 41, remainder 1, and stops.
            if (this.posX % 8 <= 3) {
               this.changeState(0);
            }
            break;
      }

      this.applyGravity();
      if (this.checkCollisions()) {
         if ((hitFlags & 1) != 0) {
            boolean checkSides = true;
            if ((hitFlags & 32) != 0) {
               this.dy = 0;
               // Head hit: the actor is placed just under the tile, and side checks are skipped.
               // With tileY 4 and tileHeight 16, on a map at y 0, posY becomes 80.
               this.posY = GameCanvas.mapLayer.originY + (tileY + 1) * GameCanvas.mapLayer.tileHeight;
               checkSides = false;
            } else if ((hitFlags & 64) != 0) {
               this.dy = 0;
               this.posY = GameCanvas.mapLayer.originY + tileY * GameCanvas.mapLayer.tileHeight - this.height;
                // A dead actor shows its last frame only on landing. Until then, updatePlayer holds
                // it on the second-to-last frame.
                if (this.state == 3) {
                   this.body.frameIndex = this.body.frames[this.body.frameCount() - 1];
               } else if (this.posY > lastY) {
                  if ((hitFlags & 16) == 0) {
                     this.changeState(7);
                   }
               }

               // changeState(5) only starts a jump while onGround is set, and it is cleared
               // whenever nothing collides.
               onGround = true;
            }

            if (checkSides) {
                // Walls only stop the player in idle, walk, grid-stop and airborne states, and
                // only on the side it faces.
                if (this.state == 1 || this.state == 8 || this.state == 0 || this.state == 6) {
                   if ((hitFlags & 128) != 0 && this.facingLeft) {
                      // The body box starts 6 px in, so with tileX 3 and tileWidth 16 on a map at
                      // x 0, posX is 58 and the box starts at 64.
                      this.posX = GameCanvas.mapLayer.originX + (tileX + 1) * GameCanvas.mapLayer.tileWidth - 6;
                      // If the feet snap in this same tick lifted posY above lastY, posY is
                      // lowered again by one tile height.
                      if ((hitFlags & 64) != 0 && this.posY < lastY) {
                         this.posY += GameCanvas.mapLayer.tileHeight;
                      }
                      this.changeState(0);
                   } else if ((hitFlags & 256) != 0 && !this.facingLeft) {
                      // The body box ends 22 px in, so with tileX 10 and tileWidth 16 on a map at x 0,
                      // posX is 137 and the box ends at 159, just left of the tile.
                      this.posX = GameCanvas.mapLayer.originX + tileX * GameCanvas.mapLayer.tileWidth - 23;
                      if ((hitFlags & 64) != 0 && this.posY < lastY) {
                         this.posY += GameCanvas.mapLayer.tileHeight;
                      }
                      this.changeState(0);
                   }
                }
            }
         }

         int offset;
         if ((hitFlags & 2) != 0) {
            if ((hitFlags & 16) != 0) {   // 站在grabTarget上
               // The feet go on the mover's top, offset by its inset dy. On first contact the
               // player lands (state 7) if falling faster than 3, else idles. holder then lets
               // applyAxis carry the player.
               this.posY = grabTarget.posY + grabTarget.dy - this.height;
                if (holder != grabTarget) {
                  this.changeState(this.dy <= 3 ? 0 : 7);
                }
               GameCanvas.jumping = false;
               holder = grabTarget;
               this.dy = 0;
               onGround = true;
            }

            if ((hitFlags & 4) != 0) {
               // Compares the mover's centre with posX + 14. Mover posX 100, width 32, player posX
               // 80 gives offset 22; facing right, the player is pushed to posX 77.
               offset = grabTarget.posX - this.posX + (grabTarget.width - 28 >> 1);
               if (this.facingLeft && offset < 0) {
                  this.posX = grabTarget.posX + grabTarget.width - 6;
                  this.changeState(0);
               }

               if (!this.facingLeft && offset > 0) {
                  this.posX = grabTarget.posX - 23;
                  this.changeState(0);
               }
            }

            // Being inside a kind 10 mover kills while deaths are on.
            if ((hitFlags & 8) != 0 && GameCanvas.deathsOn) {
               this.changeState(3);
            }
         } else {
            // A collision that touched no mover releases any platform the player stood on.
            grabTarget = null;
            holder = null;
         }

         if ((hitFlags & 512) != 0) {
            if ((hitFlags & 1024) != 0) {  // 踩过敌人的头
               ++killCount;
               stompTarget.setAnimation(3);
               stompTarget = null;
               // With jump held, a stomp chains into a new jump. Otherwise the actor gets a small
               // bounce.
               if (jumpHeld) {
                  onGround = true;
                  this.changeState(5);
               } else {
                  this.dy = -7;
               }
            } else if (GameCanvas.deathsOn) {
               this.changeState(3);
            }
         }

      } else {
         holder = null;
         onGround = false;
      }

      // jumping ends once the actor falls back to the take-off Y or its body box rises above the
      // camera top.
      if (GameCanvas.jumping && (takeOffY <= this.posY || this.posY + 6 < GameCanvas.cameraY)) {
         GameCanvas.jumping = false;
      }

      this.body.setPosition(this.posX, this.posY);
      // Falling below the map's total height kills, but only once.
      if (this.posY > GameCanvas.mapLayer.totalHeight) {
         if (this.state != 3) {
            this.changeState(3);
         }
      }

      this.body.setDrawMode(this.facingLeft ? 8192 : 0);
   }

   /**
    * Moves by dx toward the facing side, clamped to [0, totalWidth - width]; hitting either edge
    * stops the player.
    */
   void moveHorizontal() {
      this.posX += this.facingLeft ? -this.dx : this.dx;
      if (this.facingLeft) {
         if (this.posX < 0) {
            this.posX = 0;
            this.changeState(0);
         }
      } else if (this.posX > GameCanvas.mapLayer.totalWidth - this.width) {
         this.posX = GameCanvas.mapLayer.totalWidth - this.width;
         this.changeState(0);
      }

      this.body.x = this.posX;
   }

   /**
    * Switch toggle: flips between 0 and 1 and shows the matching frame.
    */
   void toggleState() {
      this.state = this.state == 0 ? 1 : 0;
      this.body.setFrame(this.state);
   }

   /**
    * Refreshes onScreen from the camera rectangle and nothing else.
    */
   void updateVisibility() {
      this.onScreen = Game.rectsOverlap(GameCanvas.cameraX, GameCanvas.cameraY,
            GameCanvas.cameraMaxX, GameCanvas.cameraMaxY,
              this.posX, this.posY,
              this.posX + this.width, this.posY + this.height);
   }

   /**
    * An actor with negative dx, such as a kind 1 monster patrolling along y, first gets a line in
    * a fixed colour from y minPos down to its centre.
    */
   void draw(Graphics graphics) {
      if (this.dx < 0) {
         graphics.setColor(1727848);
         int centerX = this.posX + (this.width >> 1);
         graphics.drawLine(centerX, this.minPos, centerX, this.posY + (this.height >> 1));
      }

      this.body.draw(graphics);
   }

   /**
    * Builds an actor of type index type near (x, y). The type's data bytes give the left-facing
    * offset at [0], [1] and the right-facing one at [2], [3]. Offsets {-8, 4, 20, 4} facing right
    * from (100, 50) give (120, 54). It starts at speed 10 in the facing direction with dy -5, in
    * flight mode.
    */
   static Actor spawn(int x, int y, boolean facingLeft, short type, boolean fromPlayer) {
      short[] config = objectData[type];
      byte[] offsets = typeData[type];
      Actor actor = new Actor(GameCanvas.findLoadedBlock(config[0]), config[1], config[2]);
      actor.frames = typeFrames[type];
      actor.tickInterval = config[3];
      actor.typeId = objectIds[type];
      actor.posX = x + offsets[facingLeft ? 0 : 2];
      actor.posY = y + offsets[facingLeft ? 1 : 3];
      actor.facingLeft = facingLeft;
      actor.dx = facingLeft ? (byte) -10 : (byte) 10;
      actor.dy = -5;
      actor.fromPlayer = fromPlayer;
      actor.onScreen = true;
      actor.setMode(0);
      return actor;
   }

   /**
    * Spawns eight 4x4 particles from animation block 800 around the source's centre.
    */
   static void burst(Actor source) {
      Animation animation = GameCanvas.findLoadedBlock(800);
      int centerX = source.posX + (source.width >> 1);
      int centerY = source.posY + (source.height >> 1);
      int count = 8;

      while(true) {
         --count;
         if (count < 0) {
            return;
         }

         Actor particle = new Actor(animation, 4, 4);
         // Java's % keeps the sign, so offsets fall in -7..7. dy is minus the absolute y offset,
         // so y offsets 3 and -3 both give dy -3 and no particle starts downward.
         int offsetX = random.nextInt() % 8;
         int offsetY = random.nextInt() % 8;
         particle.posX = centerX + offsetX;
         particle.posY = centerY + offsetY;
         particle.dx = (byte)offsetX;
         particle.dy = (byte)(offsetY > 0 ? -offsetY : offsetY);
         particle.lastTick = particle.lastSeen = GameCanvas2.lastFrameTime;
         // The array returned by addActor replaces GameCanvas.effects, and the count is raised
         // after the add.
         GameCanvas.effects = GameCanvas.addActor(GameCanvas.effects, GameCanvas.effectCount, particle);
         ++GameCanvas.effectCount;
      }
   }

   /**
    * Reads one type record. First come four shorts: animation block id, width, height and
    * tickInterval. Then a count of frame lists, each read by Game.readIntArray, then the kind's
    * extra shorts into config[4..], then its data bytes. typeFrames and typeData stay null when
    * their counts are zero.
    */
   static void loadObjectData(short id, int index, DataInputStream stream) throws Exception {
      int kind = id >> 5;
      short[] config = objectData[index] = new short[4 + extraShorts[kind]];
      config[0] = stream.readShort();
      config[1] = stream.readShort();
      config[2] = stream.readShort();
      config[3] = stream.readShort();
      short frameSetCount = stream.readShort();
      if (frameSetCount != 0) {
         int[][] frameSets = new int[frameSetCount][];

         int i;
         for(i = 0; i < frameSetCount; ++i) {
            frameSets[i] = Game.readIntArray(stream);
         }

         typeFrames[index] = frameSets;
      }

      short extraCount = extraShorts[kind];

      for(int i = 0; i < extraCount; ++i) {
         config[4 + i] = stream.readShort();
      }

      int byteCount = bodyBytes[kind];
      if (byteCount > 0) {
         byte[] bytes = typeData[index] = new byte[byteCount];
         Game.readBytes(stream, bytes, 0, byteCount);
      }

   }

   /**
    * Releases the sprite and drops the frame reference; an actor whose body was already nulled
    * skips the release.
    */
   void dispose() {
      if (this.body != null) {
         this.body.release();
      }

      this.frames = null;
      this.body = null;
   }

   /**
    * Nulls each type table entry and each frame list, then the tables, so readObject and spawn
    * need a new loadTypes.
    */
   static void unloadAll() {
      if (objectIds != null) {
         int index = objectIds.length;

         while(true) {
            --index;
            if (index < 0) {
               break;
            }

            typeData[index] = null;
            objectData[index] = null;
            int[][] frameSets = typeFrames[index];
            typeFrames[index] = null;
            if (frameSets != null) {
               int setIndex = frameSets.length;

               while(true) {
                  --setIndex;
                  if (setIndex < 0) {
                     break;
                  }

                  frameSets[setIndex] = null;
               }
            }
         }
      }

      objectIds = null;
      typeData = null;
      objectData = null;
      typeFrames = null;
   }

   /**
    * Reads a level object: its id, then load reads position and kind fields. The id has to be in
    * the tables loaded by loadTypes.
    */
   static Actor readObject(DataInputStream stream) throws Exception {
      short id = stream.readShort();
      short index = findTypeIndex(id);
      short[] config = objectData[index];
      Actor actor = new Actor(GameCanvas.findLoadedBlock(config[0]), config[1], config[2]);
      actor.frames = typeFrames[index];
      actor.tickInterval = config[3];
      actor.typeId = id;
      actor.load(stream, index);
      return actor;
   }

   /**
    * Searches from the end and returns -1 when the id is absent; if ids repeat, the last index
    * wins.
    */
   static short findTypeIndex(int id) {
      short index = (short)objectIds.length;

      do {
         --index;
         if (index < 0) {
            return -1;
         }
      } while(id != objectIds[index]);

      return index;
   }

   /**
    * Reads the position and the kind's fields in level-data order, sets up the kind's state and
    * box, and starts both timers.
    */
   void load(DataInputStream stream, int index) throws Exception {
      this.body.setPosition(this.posX = stream.readShort(), this.posY = stream.readShort());
      this.body.setBox(0, 0, this.width, this.height);
      short[] config = objectData[index];
      byte[] bytes = typeData[index];
      int kind = this.typeId >> 5;
      switch (kind) {
         case 0:
            // The player starts 1 px above the stored position.
            --this.posY;
            this.facingLeft = stream.readBoolean();
            shootHeld = false;
            rightHeld = false;
            leftHeld = false;
            jumpHeld = false;
            // config[4] holds the fired type's id, turned into a table index here.
            this.linkId = findTypeIndex(config[4]);
            this.changeState(0);
            break;
         case 1:
            this.minPos = stream.readShort();
            this.maxPos = stream.readShort();
            this.axisPos = stream.readShort();
            this.facingLeft = stream.readBoolean();
            // The speed byte's sign goes into dx and picks the axis; dy keeps its size. bytes[0] =
            // -3 gives dx -3 and dy 3, a patrol along y at 3 px per step.
            this.dy = (byte)Math.abs(this.dx = bytes[0]);
            this.idleDelay = config[5];
            this.linkId = findTypeIndex(config[4]);
            this.setAnimation(this.minPos == this.maxPos ? 0 : 1);
            this.body.setBox(2, 0, this.width - 4, this.height);
            break;
         case 2:
         case 5:
         case 6:
         case 7:
         default:
            break;
         case 3:
         case 4:
         case 9:
         case 10:
            this.minPos = stream.readShort();
            this.maxPos = stream.readShort();
            this.axisPos = stream.readShort();
            // Start direction: if axisPos is not minPos, kind 9 starts in state 1. Other kinds
            // need axisPos at maxPos too: with min 0 and max 100, axis 100 gives state 1 toward 0,
            // while 0 or 50 gives state 2 toward 100.
            this.facingLeft = this.minPos - this.axisPos != 0;
             if (kind != 9) {
                this.facingLeft &= this.maxPos - this.axisPos == 0;
            }
            this.state = this.facingLeft ? 1 : 2;
            this.dx = bytes[0];
            if (kind <= 4) {
               this.dy = bytes[1];
            }

            // Kinds 3 and 4 take a top inset from bytes[1]. For 9 and 10 dy stays 0, so the box
            // covers the whole sprite.
            this.body.setBox(0, this.dy, this.width, this.height - this.dy);
            break;
         case 8:
            // The stored byte is both the switch state and the frame shown.
            this.body.setFrame(this.state = stream.readByte());
            this.minPos = stream.readShort();
            this.maxPos = stream.readShort();
            if (this.state == 0) {
               // maxPos is used as an index into GameCanvas.movers, so that mover must already
               // be loaded. A saved state of 0 stops it at once.
               GameCanvas.movers[this.maxPos].applyAction(0);
            }
      }

      // A linked monster first fires idleDelay after loading, because lastSeen starts now.
      this.lastTick = this.lastSeen = GameCanvas2.lastFrameTime;
   }

   /**
    * Restores what save wrote, in the same order, into an actor that already exists. The leading
    * short is the typeId and is discarded.
    */
   void loadState(DataInputStream stream) throws Exception {
      stream.readShort();
      this.body.setPosition(this.posX = stream.readShort(), this.posY = stream.readShort());
      switch (this.typeId >> 5) {
         case 0:
            this.facingLeft = stream.readBoolean();
            coinCount = stream.readShort();
            keyCount = stream.readShort();
            killCount = stream.readShort();
            break;
         case 1:
            this.facingLeft = stream.readBoolean();
            if (stream.readBoolean()) {
               this.state = 3;
            }

            // A dead monster comes back off screen and keeps state 3.
            this.onScreen = this.state != 3;
            this.axisPos = stream.readInt();
            if (this.onScreen) {
               this.setAnimation(this.minPos == this.maxPos ? 0 : 1);
            }
            break;
         case 3:
         case 4:
         case 9:
         case 10:
            this.state = stream.readInt();
            this.prevState = stream.readInt();
            this.axisPos = stream.readInt();
            if (this.typeId >> 5 == 9) {
               // Kind 9's facingLeft is rebuilt from whether the saved y equals maxPos.
               this.facingLeft = this.posY == this.maxPos;
            }
            break;
         case 8:
            this.body.setFrame(this.state = stream.readInt());
      }

   }

   /**
    * Reads the level's list of type ids. Without GameCanvas.needsRefresh, the tables are kept and
    * the ids are skipped, 2 bytes each. Otherwise the tables are sized to the count and each id's
    * record is read from /obj.pak.
    */
   static void loadTypes(DataInputStream stream) throws Exception {
      short id;
      if (!GameCanvas.needsRefresh) {
         stream.skip(stream.readShort() << 1);
      } else {
         objectIds = new short[stream.readShort()];
         objectData = new short[objectIds.length][];
         typeData = new byte[objectIds.length][];
         typeFrames = new int[objectIds.length][][];

         Game.loadPak("/obj.pak");

         int i;
         for(i = 0; i < objectIds.length; ++i) {
            objectIds[i] = id = stream.readShort();

            // Game.advanceOrLoadNext is called until Game.currentId equals the id;
            // Game.advanceRecord then gives the stream for that record.
            while(id != Game.currentId) {
               Game.advanceOrLoadNext();
            }

            loadObjectData(id, i, Game.advanceRecord());
         }

         Game.unloadPak();
      }
   }

   /**
    * Writes typeId, position and kind fields in the order loadState reads them. Kinds 2, 5, 6 and
    * 7, and any kind not listed, store only type and position.
    */
   void save(DataOutputStream stream) throws Exception {
      stream.writeShort(this.typeId);
      stream.writeShort(this.posX);
      stream.writeShort(this.posY);
      switch (this.typeId >> 5) {
         case 0:
            stream.writeBoolean(this.facingLeft);
            stream.writeShort(coinCount);
            stream.writeShort(keyCount);
            stream.writeShort(killCount);
            break;
         case 1:
            stream.writeBoolean(this.facingLeft);
            stream.writeBoolean(this.state == 3);
            stream.writeInt(this.axisPos);
            break;
         case 2:
         case 5:
         case 6:
         case 7:
         default:
            break;
         case 3:
         case 4:
         case 9:
         case 10:
            stream.writeInt(this.state);
            stream.writeInt(this.prevState);
            stream.writeInt(this.axisPos);
            break;
         case 8:
            stream.writeInt(this.state);
      }

   }

   /**
    * Fires this actor's linked type from its position. The shot is fromPlayer only when this actor
    * is kind 0. Resetting lastSeen restarts the idleDelay timer.
    */
   void spawnSubObject() {
      this.lastSeen = GameCanvas2.lastFrameTime;
      Actor spawned = spawn(this.posX, this.posY, this.facingLeft, this.linkId, this.typeId >> 5 == 0);
      GameCanvas.bullets = GameCanvas.addActor(GameCanvas.bullets, GameCanvas.bulletCount, spawned);
      ++GameCanvas.bulletCount;
      if (GameCanvas.soundOn) {
         GameCanvas.playSound(1);
      }

   }
}
