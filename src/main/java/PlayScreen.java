/*
 * Runs one level-based platform game screen on a MIDP canvas. It reads levels from a packed binary
 * resource, advances the player, turrets, small enemies, juniors and rockets once per update, and
 * draws them through a camera that follows the player. onUpdate drives a phase machine: 4 and 5
 * show banner tips, 0 loads the level stored by beginPhase and then switches to nextPhase, 7 lands
 * the ship, 1 is play, 3 is take-off, 2 is death and 6 is the commander dialog. Entities live in
 * flat int arrays with fixed strides and positions in sixteenths of a pixel, and the update
 * methods read each other's arrays by index. Key and pointer handlers only set moveInput,
 * verticalInput, inputMask and actionHeld, which updatePlayer reads on the next step.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayScreen extends ScoreScreen {
   /**
    * Source of every pixel size, font and the tile images. It is set from the param of initialize,
    * so initialize must run before activate or any update.
    */
   private UiMetrics metrics;
   /**
    * Set true only when the death pause or the closing banner ends; read through isFinished.
    */
   private boolean finished = false;
   /**
    * Cleared at the same moments finished is set; activate sets it again.
    */
   private boolean running;
   private TileMap tileMap;
   private TileCollider collider;
   /**
    * Level that phase 0 loads; a negative value makes phase 0 switch phase without loading
    * anything.
    */
   private int pendingLevel;
   /**
    * Phase entered after phase 0 has loaded pendingLevel.
    */
   private int nextPhase;
   private Image[] tileImages;
   private Image numbersImage;
   private Image timeImage;
   private Image backgroundImage;
   private Image lifeImage;
   private Image playerImage;
   private Image juniorImage;
   private Image enemyImage;
   private Image smallEnemyImage;
   private Image rocketImage;
   private Image shipImage;
   private Image flameImage;
   private Image damageImage;
   private Image commanderImage;
   private int tileWidth;
   private int tileHeight;
   /**
    * Index of the level record in level.bin. setLevel maps a chosen level through adjustIndex, and
    * the end of take-off advances it.
    */
   private int stage;
   /**
    * One bit per held direction key, so overlapping keys such as 3 and 6 can be released in any
    * order; the bit values are listed on onKeyPressed.
    */
   private int inputMask;
   /**
    * Milliseconds gathered by onUpdate and not yet spent on a step; a step runs only once at least
    * 10 have built up.
    */
   private int accumulatedTime;
   private int playerWidth;
   private int playerHeight;
   /**
    * Player's left edge and bottom edge in sixteenths of a pixel. Drawing subtracts playerHeight,
    * so playerY is the feet.
    */
   private int playerX;
   private int playerY;
   /**
    * Ship position in the same units. hoverY is the ship's bottom edge, and the parked ship is the
    * boarding box tested in updatePlayer.
    */
   private int hoverX;
   private int hoverY;
   /**
    * Set every fourth play step while the player's centre is inside the ship box; drawGame shows a
    * prompt from it.
    */
   private boolean nearShip;
   /**
    * True while key 5 or fire is held; boarding the ship needs it.
    */
   private boolean actionHeld;
   /**
    * Vertical speed in sixteenths of a pixel per step before the 50/30 factor; negative moves up.
    */
   private int verticalVelocity;
   private int maxFallSpeed;
   private int jumpSpeed;
   private int maxHoverOffset;
   private int hoverRange;
   /**
    * In jump states 3 to 5 it counts up while the player rises and down while falling, so a jump
    * returns to state 0 after as many falling steps as rising ones.
    */
   private int fallTicks;
   /**
    * Frame index into playerImage. Its second bit (frame % 4 / 2) doubles as the facing that idle
    * and falling frames keep.
    */
   private int spriteFrame;
   private int walkSpeed;
   private int sprintSpeed;
   private int moveSpeed;
   private int turretSpeed;
   private int smallEnemySpeed;
   private int flyerSpeed;
   private int gravity;
   /**
    * Milliseconds spent in the current death, take-off or banner phase; key presses in banner
    * phases read and overwrite it.
    */
   private int phaseTimer;
   private int phase;
   /**
    * Steps spent in phase 0.
    */
   private int phaseCounter;
   /**
    * Player state. 0 idle, 1 and 2 walking left and right, 3 to 5 jumping left, up and right, 6
    * falling, 7 to 9 slow descent with up held (left, straight, right), 10 and 11 stopped against
    * a wall on the left or right, 12 and 13 moving up that wall.
    */
   private int playerState;
   private boolean jumpActive;
   /**
    * -1, 0 or 1 for left, none and right. verticalInput uses -1 for up and 1 for down.
    */
   private int moveInput;
   private int verticalInput;
   /**
    * Step counter behind every animation choice. It advances only in updatePlayer, updateDeath and
    * the ship phases 3 and 7.
    */
   private int tickCount;
   /**
    * Drives the commander's eyes and mouth in phase 6.
    */
   private int animFrame;
   /**
    * Converts level units to sixteenths of a pixel as 16 * tileWidth / 8, so 8-pixel tiles give 16
    * and 16-pixel tiles give 32. Most speeds and ranges are scaled by it.
    */
   private int scaleX;
   private int scaleY;
   /**
    * Both arrays are indexed by tile id. tileSolid is the byte read from level.bin and tells
    * turrets and small enemies where ground is. tileFlags keeps only the entries equal to 1 and
    * zeroes the rest.
    */
   private byte[] tileSolid;
   private byte[] tileFlags;
   /**
    * While true the camera moves on that axis; scrollCamera starts and stops it with two separate
    * thresholds.
    */
   private boolean scrollingX;
   private boolean scrollingY;
   /**
    * Distance in pixels from a view edge at which scrolling starts (cameraPad), and the distance
    * the focus must reach again before scrolling stops (cameraEdge).
    */
   private int cameraPadX;
   private int cameraPadY;
   private int cameraEdgeX;
   private int cameraEdgeY;
   /**
    * Top-left of the view in map pixels. It is clamped between the min and max values so the view
    * never leaves the map.
    */
   private int cameraX;
   private int cameraY;
   private int minCameraX;
   private int maxCameraX;
   private int minCameraY;
   private int maxCameraY;
   /**
    * Pixels per update the camera creeps while the focus lies between four fifths of cameraEdge
    * and cameraEdge from an edge.
    */
   private int cameraStepX;
   private int cameraStepY;
   private final int juniorStride = 10;
   /**
    * Each junior uses ten slots: state, x, bottom y, frame (respawn timer in state 5), place in
    * line, offset of the boarded rocket in movers, vertical speed and side while thrown, and spawn
    * x and y.
    */
   private int[] juniors;
   private final int turretStride = 7;
   /**
    * Each turret uses seven slots: state in the low four bits plus 16 while patrolling, x, bottom
    * y, frame, timer, offset of the carried small enemy in sprites or -1, and a counter.
    */
   private int[] turrets;
   private final int spriteStride = 8;
   /**
    * Each small enemy uses eight slots: state, x, bottom y, frame, timer, offset of the carrying
    * turret in turrets or -1, and spawn x and y.
    */
   private int[] sprites;
   private final int moverStride = 5;
   /**
    * Each rocket uses five slots: state (0 parked, 1 shaking, 2 climbing), x, bottom y, free seats
    * and a step counter.
    */
   private int[] movers;
   private int lives;
   private final int maxLives = 3;
   private int score;
   /**
    * Milliseconds left without damage. loseLife sets it to 2000 and updatePlayer counts it down
    * every step.
    */
   private int invulnerableTime;
   /**
    * Number of level records in level.bin, read from its header; reaching it after take-off ends
    * the game.
    */
   private int levelGoal;
   /**
    * Juniors that must board rockets before the ship can leave; collectedCount counts the
    * boardings.
    */
   private int requiredCount;
   private int collectedCount;
   private int offsetX;
   private int offsetY;
   private int hitPadX;
   private int hitPadY;
   /**
    * Divisors and radii in sixteenths of a pixel. rangeX and rangeY set how fast followers close
    * in, rangeYShort is the smaller divisor used when rising, nearRangeX is the rocket boarding
    * radius, and farRangeX is the radius at which an alert turret knocks a follower loose.
    */
   private int rangeX;
   private int rangeY;
   private int rangeYShort;
   private int nearRangeX;
   private int farRangeX;
   private Random random;
   private int walkTicks = 0;
   /**
    * Juniors currently following or boarding; it is also the next free place in line.
    */
   private int followerCount;
   private final int stateIdle = 0;
   private final int stateWalk = 1;
   private final int stateRun = 2;
   private final int stateJump = 3;
   private final int stateFall = 4;
   private final int stateDead = 5;
   private final int directionLeft = 0;
   private final int directionRight = 1;
   private final int directionDown = 2;
   /**
    * 0 parked, 1 shaking before take-off, 2 in flight; take-off and landing both use these values.
    */
   private int hoverState;
   private int hoverTicks;
   // facing (0 = left, 1 = right) of each turret animation frame
   private int[] turretFacing = new int[]{0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1};
   /**
    * Set once the run and rectangle tiles have been put back; loadLevel clears it.
    */
   private boolean tileDirty;
   private LevelBanner messagePanel;
   private TextPager commanderDialog;
   private int maxLevel;
   private int messageIndex;
   private int messageEnd;
   /**
    * Triples of map cell, accumulated phase and kick strength, one for each tile 51 in the map.
    */
   private short[] blinkTiles;
   /**
    * Map cells of tiles 43 or 45, of tile 47, and of commander triggers, found at load.
    * animateTiles toggles them one at a time.
    */
   private short[] lifeTiles;
   private short[] bonusTiles;
   private short[] flickerTiles;
   private boolean bonusUnlocked;
   private boolean timeMode = false;
   /**
    * Milliseconds left in time mode. Play takes 35 off per update, whatever time actually elapsed.
    */
   private int timeLeft;
   /**
    * Four bytes per rectangle or run, adjusted at load. savedTiles holds the map tiles they
    * replaced, runs first and then rectangles, in the order resetTileLayer reads them back.
    */
   private byte[] rectangles;
   private byte[] runs;
   private byte[] savedTiles;
   private final byte stepLimit = 10;
   /**
    * Countdowns and round-robin positions for the four tile animations in animateTiles.
    */
   private int lifeTimer;
   private int lifeIndex;
   private int bonusTimer;
   private int bonusIndex;
   private int flickerTimer;
   private int flickerIndex;
   private int pulseTimer;
   private int pulseIndex;
   /**
    * Pairs of map cell and message id, one pair per covered cell. Commander ids are negative, and
    * a shown message is wiped to -1, -1 so it does not fire again this level.
    */
   private short[] triggerTable;
   private int messageId;
   /**
    * Milliseconds a timed message stays up. While the dialog is open it starts at -1 and keeps
    * counting down, which drives the commander's mouth.
    */
   private int messageTime;
   /**
    * Set by the first update that runs a step; before that, drawContent shows nothing for the play
    * phases.
    */
   private boolean started = false;
   /**
    * Compared by reference, not by content, to decide when a long message restarts its scroll.
    */
   private String lastMessage = null;
   private int messageAge;
   /**
    * Last pointer press and release in canvas coordinates.
    */
   public boolean pressed = false;
   public int pressX = 0;
   public int pressY = 0;
   public boolean released = false;
   public int releaseX = 0;
   public int releaseY = 0;
   /**
    * Top-left corner where the player was last drawn; handlePress places its touch regions around
    * it.
    */
   public static int playerDrawX = 0;
   public static int playerDrawY = 0;
   public static int reservedX = 0;
   public static int reservedY = 0;

   /**
    * maxLevel counts from 0, so the level shown to the user is one higher.
    */
   public int displayLevel() {
      return this.maxLevel + 1;
   }

   /**
    * Skips stage indices 3, 5 and 7. 0, 1 and 2 map to themselves, 3 to 4, 4 to 6, 5 to 8 and 6 to
    * 9; larger numbers shift by 3.
    */
   public int adjustIndex(int index) {
      if(index >= 3) {
         ++index;
      }

      if(index >= 5) {
         ++index;
      }

      if(index >= 7) {
         ++index;
      }

      return index;
   }

   /**
    * maxLevel only grows here, so choosing an earlier level keeps the furthest level reached.
    */
   public void setLevel(int level) {
      if(this.maxLevel < level) {
         this.maxLevel = level;
      }

      this.stage = this.adjustIndex(level);
   }

   /**
    * commandMode is set before super.initialize runs; everything after that derives the physics
    * values from the tile size.
    */
   public void initialize(Object param) throws Exception {
      this.commandMode = 3;
      super.initialize(param);
      this.random = new Random(System.currentTimeMillis());
      this.metrics = (UiMetrics)param;
      this.tileWidth = this.metrics.getTileWidth();
      this.tileHeight = this.metrics.getTileHeight();
      this.playerWidth = this.metrics.getPlayerWidth();
      this.playerHeight = this.metrics.getPlayerHeight();
      this.tileMap = new TileMap();
      this.collider = new TileCollider();
      // With 8-pixel tiles this gives scale 16, maxFallSpeed 20, jumpSpeed -80, maxHoverOffset 155
      // and hoverRange 35.
      this.scaleX = 16 * this.tileWidth / 8;
      this.scaleY = 16 * this.tileHeight / 8;
      this.maxFallSpeed = 20 * this.scaleY >> 4;
      // Negating before the shift makes the arithmetic shift round toward minus infinity: -1280 >>
      // 4 is -80, but a non-multiple such as -1288 gives -81.
      this.jumpSpeed = -(80 * this.scaleY) >> 4;
      this.maxHoverOffset = 155 * this.scaleY >> 4;
      this.hoverRange = 35 * this.scaleY >> 4;
      this.offsetX = 4 * this.scaleX;
      this.offsetY = 4 * this.scaleY;
      this.hitPadX = 4 * this.scaleX;
      this.hitPadY = 4 * this.scaleY;
      this.rangeX = 28 * this.scaleX;
      this.rangeY = 28 * this.scaleY;
      this.rangeYShort = 20 * this.scaleY;
      this.nearRangeX = 12 * this.scaleX;
      this.farRangeX = 24 * this.scaleX;
      // The * 50 / 30 / 100 chain is integer arithmetic from left to right. With scale 16 the
      // results are sprint 10, walk 34, move 37, gravity 6, turret 21, small enemy 16 and flyer 64
      // units per step.
      this.sprintSpeed = this.scaleX * 40 * 50 / 30 / 100;
      this.walkSpeed = this.scaleX * 128 * 50 / 30 / 100;
      this.moveSpeed = this.scaleX * 142 * 50 / 30 / 100;
      this.gravity = this.scaleY * 25 * 50 / 30 / 100;
      this.turretSpeed = 1 * this.scaleX * 80 * 50 / 30 / 100;
      this.smallEnemySpeed = 1 * this.scaleX * 60 * 50 / 30 / 100;
      this.flyerSpeed = 3 * this.scaleX * 80 * 50 / 30 / 100;
      this.cameraStepX = 1;
      this.cameraStepY = 1;
   }

   /**
    * Loaded once and kept. A failed load leaves tileImages null and is retried on the next call.
    */
   private void loadTileImages() {
      if(this.tileImages != null) {
         return;
      }

      try {
         this.tileImages = this.metrics.loadTileImages();
      } catch (Exception e) {
      }
   }

   /**
    * Frees the map and the collider along with every image. lifeImage becomes null, and that is
    * the check phase 0 uses to load the whole sprite set again.
    */
   private void releaseImages() {
      this.tileMap.release();
      this.collider.clear();
      this.numbersImage = null;
      this.timeImage = null;
      this.tileImages = null;
      this.lifeImage = null;
      this.tileImages = null;
      this.playerImage = null;
      this.juniorImage = null;
      this.enemyImage = null;
      this.smallEnemyImage = null;
      this.rocketImage = null;
      this.shipImage = null;
      this.flameImage = null;
      this.damageImage = null;
      this.commanderImage = null;
      this.backgroundImage = null;
   }

   public int getScore() {
      return this.score;
   }

   public String formatInt(int value) {
      return "" + value;
   }

   /**
    * A direction comes from either its number key or its game action. Keys 7 and 9 are ignored.
    * Each direction key sets its own inputMask bit (1: 2, 2: 4, 3: 8, 4: 16, 6: 64, 8: 256), so a
    * release can tell whether another held key still asks for that direction.
    */
   public void onKeyPressed(int key, int action) {
      // The dialog returns to play once canScrollDown reports no more text. Any press also sets
      // messageTime back to -1, which restarts the mouth animation.
      if(this.phase == 6) {
         this.messageTime = -1;
         if(!this.commanderDialog.canScrollDown()) {
            this.phase = 1;
         }
      } else if(this.phase == 1) {
         // Keys 1 and 3 set both a direction and up, so a single key starts a diagonal jump in
         // updatePlayer.
         if(key != KEY_NUM7 && key != KEY_NUM9) {
            if(key == KEY_NUM3 || action == GAME_B) {
               this.verticalInput = -1;
               this.moveInput = 1;
               this.inputMask |= 8;
            } else if(key == KEY_NUM6 || action == RIGHT) {
               this.moveInput = 1;
               this.inputMask |= 64;
            } else if(key == KEY_NUM1 || action == GAME_A) {
               this.verticalInput = -1;
               this.moveInput = -1;
               this.inputMask |= 2;
            } else if(key == KEY_NUM4 || action == LEFT) {
               this.moveInput = -1;
               this.inputMask |= 16;
            } else if(key == KEY_NUM2 || action == UP) {
               this.verticalInput = -1;
               this.inputMask |= 4;
            } else if(key == KEY_NUM8 || action == DOWN) {
               this.verticalInput = 1;
               this.inputMask |= 256;
            } else if(key == KEY_NUM5 || action == FIRE) {
               this.actionHeld = true;
            }
         }
      } else if(this.phase == 4 || this.phase == 5) {
         // While the banner text is still appearing, a press calls skip. Once it has finished,
         // phaseTimer jumps past any delay so the next update moves on to the next tip.
         if(this.phaseTimer == 0) {
            this.messagePanel.skip();
         } else {
            this.phaseTimer = 50000;
         }
      }
   }

   /**
    * Handled in every phase. A key clears its own bit and resets an axis only if no other held key
    * still asks for it: mask 6 is keys 1 and 2, mask 10 is keys 1 and 3, mask 12 is keys 2 and 3.
    * Example: holding 2 and 3 and then releasing 3 keeps verticalInput at -1, while moveInput
    * drops to 0 unless 6 is held.
    */
   public void onKeyReleased(int key, int action) {
      if(key != KEY_NUM7 && key != KEY_NUM9) {
         if(key == KEY_NUM3) {
            this.inputMask &= ~8;
            if((this.inputMask & 6) == 0) {
               this.verticalInput = 0;
            }

            if((this.inputMask & 64) == 0) {
               this.moveInput = 0;
            }
         } else if(key == KEY_NUM6 || action == RIGHT) {
            this.inputMask &= ~64;
            if((this.inputMask & 8) == 0) {
               this.moveInput = 0;
            }
         } else if(key == KEY_NUM1) {
            this.inputMask &= ~2;
            if((this.inputMask & 12) == 0) {
               this.verticalInput = 0;
            }

            if((this.inputMask & 16) == 0) {
               this.moveInput = 0;
            }
         } else if(key == KEY_NUM4 || action == LEFT) {
            this.inputMask &= ~16;
            if((this.inputMask & 2) == 0) {
               this.moveInput = 0;
            }
         } else if(key == KEY_NUM2 || action == UP) {
            this.inputMask &= ~4;
            if((this.inputMask & 10) == 0) {
               this.verticalInput = 0;
            }
         } else if(key == KEY_NUM8 || action == DOWN) {
            this.verticalInput = 0;
         }
      }

      if(key == KEY_NUM5 || action == FIRE) {
         this.actionHeld = false;
      }
   }

   /**
    * Starts a fresh run: score and input are cleared, the background is loaded and tips 13 to 16
    * are queued in phase 4. No level is loaded here; the banner ends with beginPhase(stage, 7),
    * and phase 0 then does the load.
    */
   public void activate() {
      this.finished = false;
      this.running = true;
      this.verticalVelocity = 0;
      this.score = 0;
      this.timeMode = false;
      this.inputMask = 0;

      try {
         // A missing background leaves backgroundImage null. drawContent then draws nothing during
         // the banner, but the banner still advances.
         this.backgroundImage = Image.createImage("/space.png");
      } catch (Exception e) {
      }

      this.phaseTimer = 0;
      this.messageIndex = 13;
      this.messageEnd = this.messageIndex + 4;
      this.messagePanel = new LevelBanner(this.metrics.getLargeFont());
      this.messagePanel.setText(GameMIDlet.getTip(this.messageIndex));
      this.phase = 4;
      super.activate();
   }

   /**
    * Only records the request. The load happens in the next onUpdate step of phase 0, so
    * drawContent shows the title text in between.
    */
   private void beginPhase(int level, int targetPhase) {
      this.phase = 0;
      this.phaseCounter = 0;
      this.nextPhase = targetPhase;
      this.pendingLevel = level;
   }

   /**
    * Replaces all level state with record level of /level.bin and rebuilds tiles, triggers and
    * animation lists from it. An exception is printed and leaves the level part-built;
    * accumulatedTime is set either way.
    */
   private void loadLevel(int level) {
      // The old arrays are dropped first so the previous level's data cannot outlive a failed
      // read.
      this.juniors = null;
      this.turrets = null;
      this.sprites = null;
      this.movers = null;
      this.blinkTiles = null;
      this.lifeTiles = null;
      this.bonusTiles = null;
      this.flickerTiles = null;
      this.rectangles = null;
      this.runs = null;
      this.savedTiles = null;
      this.triggerTable = null;
      this.tileMap.release();
      this.collider.clear();
      DataInputStream stream = null;

      try {
         // The header holds the tile type count, one solidity byte per type, the level count, and
         // then a table of shorts before the level records.
         stream = new DataInputStream(this.getClass().getResourceAsStream("/level.bin"));
         byte tileTypeCount = stream.readByte();
         // The solidity table is read only when no table of that size exists yet; otherwise its
         // bytes are skipped to reach the same position.
         if(this.tileSolid == null || this.tileSolid.length != tileTypeCount) {
            this.tileSolid = new byte[tileTypeCount];
            this.tileFlags = new byte[tileTypeCount];

            for(int i = 0; i < tileTypeCount; ++i) {
               this.tileSolid[i] = stream.readByte();
               this.tileFlags[i] = this.tileSolid[i];
               if(this.tileFlags[i] != 1) {
                  this.tileFlags[i] = 0;
               }
            }
         } else {
            stream.skip(tileTypeCount);
         }

         this.levelGoal = stream.readByte();
         // skip the offset table and the data of the preceding levels
         if(level != 0) {
            // Example for level 2: skip one table short, read the second one, then skip that many
            // bytes. For level 0 the whole table of levelGoal - 1 shorts is skipped.
            stream.skip((level - 1) * 2);
            stream.skip(stream.readShort());
         } else {
            stream.skip((this.levelGoal - 1) * 2);
         }

         // Level coordinates times scale become sixteenths of a pixel; the ship y read here is its
         // landing bottom.
         this.playerX = stream.readShort() * this.scaleX;
         this.playerY = stream.readShort() * this.scaleY;
         this.hoverX = stream.readShort() * this.scaleX;
         this.hoverY = stream.readShort() * this.scaleY;
         this.requiredCount = stream.readByte();
         byte juniorCount = stream.readByte();
         // Spawn positions are copied to slots 8 and 9 for the time-mode respawn in state 5.
         this.juniors = new int[this.juniorStride * juniorCount];

         for(int i = 0; i < this.juniors.length; i += this.juniorStride) {
            this.juniors[i + 1] = stream.readShort() * this.scaleX;
            this.juniors[i + 2] = stream.readShort() * this.scaleY;
            this.juniors[i + 8] = this.juniors[i + 1];
            this.juniors[i + 9] = this.juniors[i + 2];
            this.juniors[i] = 0;
         }

         // Turrets start idle on frame 0, holding nothing (-1).
         this.turrets = new int[this.turretStride * stream.readByte()];

         for(int i = 0; i < this.turrets.length; i += this.turretStride) {
            this.turrets[i + 1] = stream.readShort() * this.scaleX;
            this.turrets[i + 2] = stream.readShort() * this.scaleY;
            this.turrets[i] = 0;
            this.turrets[i + 3] = 0;
            this.turrets[i + 5] = -1;
         }

         this.sprites = new int[this.spriteStride * stream.readByte()];

         for(int i = 0; i < this.sprites.length; i += this.spriteStride) {
            this.sprites[i + 1] = stream.readShort() * this.scaleX;
            this.sprites[i + 2] = stream.readShort() * this.scaleY;
            this.sprites[i] = 0;
            this.sprites[i + 3] = 0;
            this.sprites[i + 5] = -1;
         }

         // Per-level play state is reset here, so every loaded level starts with full lives, no
         // boardings and 30000 ms on the clock.
         this.pulseIndex = 0;
         this.lifeIndex = 0;
         this.bonusIndex = 0;
         this.flickerIndex = 0;
         this.verticalVelocity = 0;
         this.fallTicks = 0;
         this.spriteFrame = 0;
         this.phaseTimer = 0;
         this.jumpActive = false;
         this.moveInput = 0;
         this.verticalInput = 0;
         this.playerState = 0;
         this.collectedCount = 0;
         this.lives = this.maxLives;
         this.invulnerableTime = 0;
         this.walkTicks = 0;
         this.followerCount = 0;
         this.hoverState = 0;
         this.hoverTicks = 0;
         this.inputMask = 0;
         this.bonusUnlocked = false;
         this.timeLeft = 30000;
         this.nearShip = false;
         this.actionHeld = false;
         this.tileDirty = false;
         // Every rocket starts with as many free seats as the level has juniors. Each boarding
         // takes one seat, and the rocket leaves when none are left.
         this.movers = new int[this.moverStride * stream.readByte()];

         for(int i = 0; i < this.movers.length; i += this.moverStride) {
            this.movers[i + 1] = stream.readShort() * this.scaleX;
            this.movers[i + 2] = stream.readShort() * this.scaleY;
            this.movers[i + 3] = juniorCount;
            this.movers[i + 4] = 0;
            this.movers[i] = 0;
         }

         // runs: x, y, direction, length
         byte runCount = stream.readByte();
         int runTileCount = 0;
         this.runs = new byte[4 * runCount];

         for(int i = 0; i < this.runs.length; i += 4) {
            this.runs[i] = stream.readByte();
            this.runs[i + 1] = stream.readByte();
            this.runs[i + 2] = stream.readByte();
            this.runs[i + 3] = stream.readByte();
            // Each run grows by one tile at each end: the start moves back one cell along its axis
            // and the length gains 2. Example: a horizontal run at x 5 with length 3 becomes x 4
            // with length 5, covering x 4 to 8. Directions 0 and 2 are horizontal, 1 and 3
            // vertical.
            this.runs[i + 3] += 2;
            if(this.runs[i + 2] != 0 && this.runs[i + 2] != 2) {
               this.runs[i + 1]--;
            } else {
               this.runs[i]--;
            }

            runTileCount += this.runs[i + 3];
         }

         // rectangles: x, y, width, height
         byte rectCount = stream.readByte();
         int rectTileCount = 0;
         this.rectangles = new byte[4 * rectCount];

         for(int i = 0; i < this.rectangles.length; i += 4) {
            this.rectangles[i] = stream.readByte();
            this.rectangles[i + 1] = stream.readByte();
            this.rectangles[i + 2] = stream.readByte();
            this.rectangles[i + 3] = stream.readByte();
            rectTileCount += this.rectangles[i + 2] * this.rectangles[i + 3];
         }

         // triggers: x, y, width, height, message; a -1 x -1 size marks a commander trigger
         byte[] triggers = new byte[stream.readByte() * 5];
         int triggerCellCount = 0;
         int commanderCount = 0;

         for(int i = 0; i < triggers.length; i += 5) {
            triggers[i] = stream.readByte();
            triggers[i + 1] = stream.readByte();
            triggers[i + 2] = stream.readByte();
            triggers[i + 3] = stream.readByte();
            triggers[i + 4] = stream.readByte();
            // A commander trigger always covers one cell, and its message id is stored negated so
            // later code can tell it apart.
            if(triggers[i + 2] == -1 && triggers[i + 3] == -1) {
               triggers[i + 2] = 1;
               triggers[i + 3] = 1;
               triggers[i + 4] = (byte)(-triggers[i + 4]);
               ++commanderCount;
            }

            // The total of covered cells sizes triggerTable, at two shorts per cell.
            triggerCellCount += triggers[i + 2] * triggers[i + 3];
         }

         this.flickerTiles = new short[commanderCount];
         int flickerCount = 0;
         this.tileMap.setTileImages(this.tileImages, this.metrics.getViewWidthTiles(), this.metrics.getViewHeightTiles());
         this.tileMap.load(stream);
         int mapWidth = this.tileMap.getMapWidth();
         this.triggerTable = new short[triggerCellCount * 2];
         int triggerIndex = 0;

         // Expands each trigger into one table entry per covered cell, row by row from its
         // top-left cell. Commander cells are also listed in flickerTiles and shown as tile 49.
         for(int i = 0; i < triggers.length; i += 5) {
            int cell = triggers[i] + triggers[i + 1] * mapWidth;

            for(int row = 0; row < triggers[i + 3]; ++row) {
               for(int column = 0; column < triggers[i + 2]; ++column) {
                  this.triggerTable[triggerIndex] = (short)(cell + row * mapWidth + column);
                  this.triggerTable[triggerIndex + 1] = triggers[i + 4];
                  triggerIndex += 2;
                  if(triggers[i + 4] < 0) {
                     this.flickerTiles[flickerCount] = (short)cell;
                     this.tileMap.setTile(triggers[i], triggers[i + 1], (byte)49);
                     ++flickerCount;
                  }
               }
            }
         }

         byte[] tiles = this.tileMap.getTiles();
         int blinkCount = 0;
         int lifeCount = 0;
         int bonusCount = 0;

         // Two passes over the map: the first counts tiles 43 or 45, 47 and 51, the second fills
         // arrays of exactly that size.
         for(int i = 0; i < tiles.length; ++i) {
            switch(tiles[i]) {
            case 43:
            case 45:
               ++lifeCount;
               break;
            case 47:
               ++bonusCount;
               break;
            case 51:
               ++blinkCount;
               break;
            default:
               break;
            }
         }

         this.blinkTiles = new short[blinkCount * 3];
         int blinkPos = 0;
         this.lifeTiles = new short[lifeCount];
         int lifePos = 0;
         this.bonusTiles = new short[bonusCount];
         int bonusPos = 0;

         for(int i = 0; i < tiles.length; ++i) {
            switch(tiles[i]) {
            case 43:
            case 45:
               this.lifeTiles[lifePos] = (short)i;
               ++lifePos;
               break;
            case 47:
               this.bonusTiles[bonusPos] = (short)i;
               ++bonusPos;
               break;
            case 51:
               // Each blink entry starts at rest, with phase 0 and kick 0.
               this.blinkTiles[blinkPos * 3] = (short)i;
               this.blinkTiles[blinkPos * 3 + 1] = 0;
               this.blinkTiles[blinkPos * 3 + 2] = 0;
               ++blinkPos;
               break;
            default:
               break;
            }
         }

         // Each tile is saved before it is overwritten, runs first and then rectangles, matching
         // the read order in resetTileLayer.
         this.savedTiles = new byte[rectTileCount + runTileCount];
         int savedPos = 0;

         for(int i = 0; i < this.runs.length; i += 4) {
            int cell = this.runs[i] + this.runs[i + 1] * this.tileMap.getMapWidth();
            byte direction = this.runs[i + 2];

            // savedPos advances with every step. Interior cells become 41, or 39 for direction 3.
            // The two added end cells keep their tiles here and are rewritten by the adjust
            // methods further down.
            for(int step = 0; step < this.runs[i + 3]; ++savedPos) {
               this.savedTiles[savedPos] = tiles[cell];
               if(direction != 0 && direction != 2) {
                  if(step != 0 && step != this.runs[i + 3] - 1) {
                     if(direction == 1) {
                        tiles[cell] = 41;
                     } else {
                        tiles[cell] = 39;
                     }
                  }

                  cell += this.tileMap.getMapWidth();
               } else {
                  if(step != 0 && step != this.runs[i + 3] - 1) {
                     tiles[cell] = 41;
                  }

                  ++cell;
               }

               ++step;
            }
         }

         // Every rectangle cell becomes tile 10, row by row, after its old tile is saved.
         for(int i = 0; i < this.rectangles.length; i += 4) {
            int cell = this.rectangles[i] + this.rectangles[i + 1] * this.tileMap.getMapWidth();

            for(int row = 0; row < this.rectangles[i + 3]; ++row) {
               for(int column = 0; column < this.rectangles[i + 2]; ++savedPos) {
                  this.savedTiles[savedPos] = tiles[cell + column];
                  tiles[cell + column] = 10;
                  ++column;
               }

               cell += this.tileMap.getMapWidth();
            }
         }

         // give the cleared rectangles their edge tiles
         for(int i = 0; i < this.rectangles.length; i += 4) {
            byte rectX = this.rectangles[i];
            byte rectY = this.rectangles[i + 1];
            int corner = rectX + rectY * mapWidth;
            // Bit 1 is set when the cell left of the corner holds a tile below 10 or tile 39; bit
            // 2 is the same test for the cell above. The corner becomes 12, 13 or 11 for bit 1,
            // bit 2 or both; with neither bit it stays 10.
            int edges = 0;
            if(rectY > 0 && (tiles[corner - mapWidth] < 10 || tiles[corner - mapWidth] == 39)) {
               edges |= 2;
            }

            if(rectX > 0 && (tiles[corner - 1] < 10 || tiles[corner - 1] == 39)) {
               edges |= 1;
            }

            if(edges == 1) {
               tiles[corner] = 12;
            } else if(edges == 2) {
               tiles[corner] = 13;
            } else if(edges == 3) {
               tiles[corner] = 11;
            }

            int cell = corner + mapWidth;

            // Down the left column, a cell becomes 12 when its left neighbour passes the same test
            // or holds 41. Along the top row, a cell becomes 13 when the cell above is below 10 or
            // holds 41.
            for(int row = 1; row < this.rectangles[i + 3]; ++row) {
               if(rectX > 0 && (tiles[cell - 1] < 10 || tiles[cell - 1] == 39 || tiles[cell - 1] == 41)) {
                  tiles[cell] = 12;
               }

               cell += mapWidth;
            }

            cell = rectX + 1 + rectY * mapWidth;

            for(int column = 1; column < this.rectangles[i + 2]; ++column) {
               if(rectY > 0 && (tiles[cell - mapWidth] < 10 || tiles[cell - mapWidth] == 41)) {
                  tiles[cell] = 13;
               }

               ++cell;
            }
         }

         // The two end cells of each run, which the interior loop skipped, are rewritten according
         // to the run's direction.
         for(int i = 0; i < this.runs.length; i += 4) {
            int cell = this.runs[i] + this.runs[i + 1] * mapWidth;
            switch(this.runs[i + 2]) {
            case 0:
               this.adjustHorizontalWall(tiles, cell, this.runs[i + 3]);
               break;
            case 1:
               this.adjustVerticalWall(tiles, cell, this.runs[i + 3], mapWidth);
               break;
            case 2:
               this.adjustHorizontalEdge(tiles, cell, this.runs[i + 3]);
               break;
            case 3:
               this.adjustVerticalEdge(tiles, cell, this.runs[i + 3], mapWidth);
               break;
            default:
               break;
            }
         }

         // The collider gets the map only after every tile edit above, so it sees the final
         // layout.
         this.collider.setMap(this.tileMap.getTiles(), this.tileMap.getMapWidth(), this.tileMap.getMapHeight(), this.tileWidth, this.tileHeight, this.tileSolid);
         this.scrollingX = false;
         this.scrollingY = false;
         // Both thresholds are half the view minus 2 pixels; a 176-pixel view gives 86.
         this.cameraPadX = this.metrics.getViewWidth() / 2 - 2;
         this.cameraPadY = this.metrics.getViewHeight() / 2 - 2;
         this.cameraEdgeX = this.metrics.getViewWidth() / 2 - 2;
         this.cameraEdgeY = this.metrics.getViewHeight() / 2 - 2;
         this.collider.setShift(4);

         // drop each turret onto the ground below it
         for(int i = 0; i < this.turrets.length; i += this.turretStride) {
            // The turret starts one pixel (16 units) higher and then moves down tileHeight - 1
            // pixels at a time until the collider reports contact, adding the allowed part of that
            // last move. With 8-pixel tiles each try moves 112 units.
            this.turrets[i + 2] -= 16;
            boolean landed = false;

            while(!landed) {
               if(this.collider.move(this.turrets[i + 1], this.turrets[i + 2], this.metrics.getTurretWidth() << 4, 16, 0, this.tileHeight - 1 << 4)) {
                  this.turrets[i + 2] += this.collider.getResultY();
                  landed = true;
               } else {
                  this.turrets[i + 2] += this.tileHeight - 1 << 4;
               }
            }
         }

         // drop each small enemy onto the ground and remember its spawn point
         for(int i = 0; i < this.sprites.length; i += this.spriteStride) {
            this.sprites[i + 2] -= 16;
            boolean landed = false;

            while(!landed) {
               if(this.collider.move(this.sprites[i + 1], this.sprites[i + 2], this.metrics.getSmallEnemyWidth() << 4, 16, 0, this.tileHeight - 1 << 4)) {
                  this.sprites[i + 2] += this.collider.getResultY();
                  landed = true;
               } else {
                  this.sprites[i + 2] += this.tileHeight - 1 << 4;
               }
            }

            // Spawn point after dropping; state 6 puts the enemy back here.
            this.sprites[i + 6] = this.sprites[i + 1];
            this.sprites[i + 7] = this.sprites[i + 2];
         }

         // The camera starts with the player's centre cameraPadX from the left edge and the
         // player's feet at half the canvas height, and is then clamped to the map.
         this.cameraX = (this.playerX >> 4) + this.playerWidth / 2 - this.cameraPadX;
         this.cameraY = (this.playerY >> 4) - this.getHeight() / 2;
         this.minCameraY = 0;
         // A map smaller than the view gives a negative maximum, which is raised to 0 so the view
         // sticks to the top-left corner.
         this.maxCameraY = this.tileMap.getMapHeight() * this.tileHeight - this.metrics.getViewHeight();
         if(this.maxCameraY < 0) {
            this.maxCameraY = 0;
         }

         this.minCameraX = 0;
         this.maxCameraX = this.tileMap.getMapWidth() * this.tileWidth - this.metrics.getViewWidth();
         if(this.maxCameraX < 0) {
            this.maxCameraX = 0;
         }

         if(this.cameraX < this.minCameraX) {
            this.cameraX = this.minCameraX;
         }

         if(this.cameraX > this.maxCameraX) {
            this.cameraX = this.maxCameraX;
         }

         if(this.cameraY < this.minCameraY) {
            this.cameraY = this.minCameraY;
         }

         if(this.cameraY > this.maxCameraY) {
            this.cameraY = this.maxCameraY;
         }

         if(!this.timeMode) {
            // start the ship above its landing spot so that it descends into place
            this.hoverState = 2;
            this.hoverTicks = 0;
            int lift = 0;

            // Replays the 50 rising steps of updateShipTakeOff state 2, so the ship starts exactly
            // as high as 50 ticks of take-off would carry it. updateShipLanding adds the same
            // amounts back while counting hoverTicks down from 50, so the arrival ends exactly at
            // the stored landing spot. Example with scaleY 16: the cap of 96 is never reached in 50
            // ticks, the first step lifts 1 * 50 / 30 = 1 unit and the fiftieth 83.
            for(int i = 0; i < 50; ++i) {
               ++this.hoverTicks;
               if(this.hoverTicks > 6 * this.scaleY) {
                  lift += 6 * this.scaleY * 50 / 30;
               } else {
                  lift += this.hoverTicks * 50 / 30;
               }
            }

            // The ship now starts lift units above its landing spot.
            this.hoverY -= lift;
         } else {
            // In time mode the ship sits at its spot, and play starts directly in phase 1.
            this.hoverState = 0;
            this.hoverTicks = 0;
         }
      } catch (Exception e) {
         // A read error is only printed. Fields set before the failure keep their new values, and
         // arrays not yet built stay null.
         e.printStackTrace();
      } finally {
         try {
            if(stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }
      }

      // 40 already meets the 10 ms gate, so the next onUpdate runs a step at once, counting these
      // 40 ms plus its own delta.
      this.accumulatedTime = 40;
   }

   /**
    * Rewrites the two end cells of a direction-0 run through fixed tables; tile ids not listed
    * stay as they are. length includes both added end cells, so the end is cell + length - 1: a
    * run of length 5 starting at cell 100 ends at cell 104.
    */
   private void adjustHorizontalWall(byte[] tiles, int cell, int length) {
      switch(tiles[cell]) {
      case 0:
         tiles[cell] = 2;
         break;
      case 3:
         tiles[cell] = 1;
         break;
      case 5:
         tiles[cell] = 4;
         break;
      case 6:
         tiles[cell] = 2;
         break;
      case 7:
         tiles[cell] = 4;
         break;
      case 9:
         tiles[cell] = 1;
         break;
      default:
         break;
      }

      int end = cell + (length - 1);
      switch(tiles[end]) {
      case 0:
         tiles[end] = 5;
         break;
      case 2:
         tiles[end] = 1;
         break;
      case 4:
         tiles[end] = 5;
         break;
      case 6:
         tiles[end] = 3;
         break;
      case 7:
         tiles[end] = 5;
         break;
      case 8:
         tiles[end] = 1;
         break;
      default:
         break;
      }
   }

   /**
    * Same job for direction 1, with the end length - 1 rows below the start: with mapWidth 40 and
    * length 5 it is cell + 160.
    */
   private void adjustVerticalWall(byte[] tiles, int cell, int length, int mapWidth) {
      switch(tiles[cell]) {
      case 1:
         tiles[cell] = 3;
         break;
      case 4:
         tiles[cell] = 0;
         break;
      case 5:
         tiles[cell] = 0;
         break;
      case 6:
         tiles[cell] = 0;
         break;
      case 7:
         tiles[cell] = 8;
         break;
      case 8:
         tiles[cell] = 3;
         break;
      default:
         break;
      }

      int end = cell + (length - 1) * mapWidth;
      switch(tiles[end]) {
      case 1:
         tiles[end] = 55;
         break;
      case 2:
         tiles[end] = 0;
         break;
      case 6:
         tiles[end] = 0;
         break;
      case 8:
         tiles[end] = 4;
         break;
      case 9:
         tiles[end] = 55;
         break;
      default:
         break;
      }
   }

   /**
    * Direction-2 counterpart of adjustHorizontalWall, with its own tables.
    */
   private void adjustHorizontalEdge(byte[] tiles, int cell, int length) {
      switch(tiles[cell]) {
      case 0:
         tiles[cell] = 2;
         break;
      case 3:
         tiles[cell] = 2;
         break;
      case 5:
         tiles[cell] = 1;
         break;
      case 6:
         tiles[cell] = 2;
         break;
      case 7:
         tiles[cell] = 4;
         break;
      case 9:
         tiles[cell] = 1;
         break;
      default:
         break;
      }

      int end = cell + (length - 1);
      switch(tiles[end]) {
      case 0:
         tiles[end] = 3;
         break;
      case 2:
         tiles[end] = 3;
         break;
      case 4:
         tiles[end] = 1;
         break;
      case 6:
         tiles[end] = 3;
         break;
      case 7:
         tiles[end] = 5;
         break;
      case 8:
         tiles[end] = 1;
         break;
      default:
         break;
      }
   }

   /**
    * Direction-3 counterpart of adjustVerticalWall, with its own tables.
    */
   private void adjustVerticalEdge(byte[] tiles, int cell, int length, int mapWidth) {
      switch(tiles[cell]) {
      case 1:
         tiles[cell] = 4;
         break;
      case 4:
         tiles[cell] = 0;
         break;
      case 5:
         tiles[cell] = 6;
         break;
      case 7:
         tiles[cell] = 0;
         break;
      case 8:
         tiles[cell] = 8;
         break;
      case 9:
         tiles[cell] = 3;
         break;
      default:
         break;
      }

      int end = cell + (length - 1) * mapWidth;
      switch(tiles[end]) {
      case 1:
         tiles[end] = 8;
         break;
      case 3:
         tiles[end] = 6;
         break;
      case 8:
         tiles[end] = 4;
         break;
      case 9:
         tiles[end] = 5;
         break;
      default:
         break;
      }
   }

   /**
    * Images and the map are released when the screen leaves; the next level load in phase 0 reads
    * them again.
    */
   public void deactivate() {
      this.releaseImages();
      super.deactivate();
   }

   /**
    * Runs when the player touches tiles 39 to 42. It puts every saved run and rectangle tile back
    * at its position, reading savedTiles in the order loadLevel wrote it, and does so only once
    * per level. The pulse animation changes only tiles 39 to 42, so it stops once those are
    * replaced.
    */
   private void resetTileLayer() {
      if(!this.tileDirty) {
         this.tileDirty = true;
         int saved = 0;

         for(int i = 0; i < this.runs.length; i += 4) {
            int x = this.runs[i];
            int y = this.runs[i + 1];

            for(int step = 0; step < this.runs[i + 3]; ++saved) {
               this.tileMap.setTile(x, y, this.savedTiles[saved]);
               // Directions 0 and 2 walk right and 1 and 3 walk down, as in loadLevel.
               if(this.runs[i + 2] != 0 && this.runs[i + 2] != 2) {
                  ++y;
               } else {
                  ++x;
               }

               ++step;
            }
         }

         for(int i = 0; i < this.rectangles.length; i += 4) {
            int y = this.rectangles[i + 1];

            for(int row = 0; row < this.rectangles[i + 3]; ++y) {
               int x = this.rectangles[i];

               for(int column = 0; column < this.rectangles[i + 2]; ++x) {
                  this.tileMap.setTile(x, y, this.savedTiles[saved]);
                  ++column;
                  ++saved;
               }

               ++row;
            }
         }
      }
   }

   /**
    * Used in phase 3. State 1 moves the ship 16 units per step, right for 6 steps and then left
    * for 6, until just over 700 ms of elapsed time have passed. State 2 then climbs until the
    * phase ends, with a speed that grows each step up to 6 * scaleY. With scaleY 16 the cap is 96,
    * so the climb tops out at 96 * 50 / 30 = 160 units, 10 pixels, per step.
    */
   private void updateShipTakeOff(int elapsed, int totalTime) {
      switch(this.hoverState) {
      case 1:
         this.hoverTicks += elapsed;
         if(this.tickCount / 6 % 2 == 0) {
            this.hoverX += 16;
         } else {
            this.hoverX -= 16;
         }

         if(this.hoverTicks > 700) {
            this.hoverTicks = 0;
            this.hoverState = 2;
         }
         break;
      case 2:
         ++this.hoverTicks;
         if(this.hoverTicks > 6 * this.scaleY) {
            this.hoverTicks = 6 * this.scaleY;
         }

         this.hoverY -= this.hoverTicks * 50 / 30;
         break;
      default:
         break;
      }
   }

   /**
    * Used in phase 7; onUpdate ends the arrival when hoverTicks reaches 0.
    */
   private void updateShipLanding(int elapsed, int totalTime) {
      switch(this.hoverState) {
      case 2:
         // Mirrors the climb of updateShipTakeOff for the current hoverTicks. Counting down from
         // the value loadLevel leaves retraces the take-off in reverse and lands exactly on hoverY
         // when hoverTicks reaches 0.
         if(this.hoverTicks > 6 * this.scaleY) {
            this.hoverY += 6 * this.scaleY * 50 / 30;
         } else {
            this.hoverY += this.hoverTicks * 50 / 30;
         }

         --this.hoverTicks;
         break;
      default:
         break;
      }
   }

   /**
    * Rockets never return to parked. In state 0 a rocket waits for its free seats to reach 0.
    * State 1 shakes it 16 units per step for 51 steps, flipping direction every 2 steps. State 2
    * climbs with a growing speed capped at 6 * scaleY * 50 / 30 units per step, like the ship.
    */
   private void updateMovers(int elapsed, int totalTime) {
      for(int i = 0; i < this.movers.length; i += this.moverStride) {
         switch(this.movers[i]) {
         case 0:
            if(this.movers[i + 3] == 0) {
               this.movers[i + 4] = 0;
               this.movers[i] = 1;
            }
            break;
         case 1:
            this.movers[i + 4]++;
            if(this.movers[i + 4] / 2 % 2 == 0) {
               this.movers[i + 1] += 16;
            } else {
               this.movers[i + 1] -= 16;
            }

            if(this.movers[i + 4] > 50) {
               this.movers[i + 4] = 0;
               this.movers[i] = 2;
            }
            break;
         case 2:
            this.movers[i + 4]++;
            if(this.movers[i + 4] > 6 * this.scaleY) {
               this.movers[i + 4] = 6 * this.scaleY;
            }

            this.movers[i + 2] -= this.movers[i + 4] * 50 / 30;
            break;
         default:
            break;
         }
      }
   }

   /**
    * Moves every junior through its states: 0 waiting at its spot, 1 following the player in line,
    * 2 flying into a rocket, 3 thrown off by an alert turret, 4 aboard, 5 waiting to respawn in
    * time mode. Pixel sizes are turned into sixteenths of a pixel, and << 3 gives half a width in
    * those units.
    */
   private void updateJuniors(int elapsed, int totalTime) {
      int width = this.metrics.getJuniorWidth();
      int height = this.metrics.getJuniorHeight();
      int halfWidth = width << 3;
      int halfHeight = height << 3;
      int scaledWidth = width << 4;
      int scaledHeight = height << 4;
      int rocketHalfWidth = this.metrics.getRocketWidth() << 3;
      int rocketHalfHeight = this.metrics.getRocketHeight() << 3;
      int turretHalfWidth = this.metrics.getTurretWidth() << 3;
      int playerScaledWidth = this.playerWidth << 4;
      int playerScaledHeight = this.playerHeight << 4;
      int playerHalfWidth = this.playerWidth << 3;
      int playerHalfHeight = this.playerHeight << 3;
      int playerCenterX = this.playerX + (playerScaledWidth >> 1);
      int playerBottom = this.playerY;
      // The target puts the junior's centre on the player's centre: its left edge half a junior
      // width left of the player's middle, and its bottom half a junior height below the player's
      // middle.
      int targetX = this.playerX + playerHalfWidth - halfWidth;
      int targetY = this.playerY - playerHalfHeight + halfHeight;

      for(int i = 0; i < this.juniors.length; i += this.juniorStride) {
         switch(this.juniors[i]) {
         case 0: {
            // Waiting juniors alternate between frames 0 and 1 every 9 steps.
            this.juniors[i + 3] = 0 + (this.tickCount / 9 & 1);
            int dx = playerCenterX - this.juniors[i + 1];
            int dy = playerBottom - this.juniors[i + 2];
            // Joins the line when the player's centre and bottom lie within one player width and
            // height of the junior. Its place in line is the next followerCount number.
            if(dx < playerScaledWidth && dx > -playerScaledWidth && dy < playerScaledHeight && dy > -playerScaledHeight) {
               this.juniors[i] = 1;
               this.juniors[i + 4] = this.followerCount;
               ++this.followerCount;
            }
            break;
         }
         case 1: {
            int stepX = 0;
            int dx = targetX - this.juniors[i + 1];
            int stepY = 0;
            int dy = targetY - this.juniors[i + 2];
            // followers further back in the line close the distance more slowly
            int shareX = dx / (this.juniors[i + 4] + 1);
            int shareY = dy / (this.juniors[i + 4] + 1);
            // Each step covers share / rangeX of moveSpeed. With scale 16, rangeX is 448 and
            // moveSpeed 37: the first in line, 448 units away, moves 37, while the second, with a
            // share of 224, moves 18.
            if(shareX > 0) {
               stepX = this.moveSpeed * shareX / this.rangeX;
            } else if(shareX < 0) {
               stepX = this.moveSpeed * shareX / this.rangeX;
            }

            // Rising divides by the smaller rangeYShort, so juniors climb faster than they sink.
            // Their frames (2/3 facing right, 4/5 facing left) switch every 4 steps while rising
            // and every 8 otherwise.
            if(shareY >= 0) {
               stepY = this.moveSpeed * shareY / this.rangeY;
               if(stepX >= 0) {
                  this.juniors[i + 3] = 2 + (this.tickCount >> 3 & 1);
               } else if(stepX < 0) {
                  this.juniors[i + 3] = 4 + (this.tickCount >> 3 & 1);
               }
            } else if(shareY < 0) {
               stepY = this.moveSpeed * shareY / this.rangeYShort;
               if(stepX >= 0) {
                  this.juniors[i + 3] = 2 + (this.tickCount >> 2 & 1);
               } else if(stepX < 0) {
                  this.juniors[i + 3] = 4 + (this.tickCount >> 2 & 1);
               }
            }

            // The collider takes a top-left corner, so the bottom y is lifted by the junior's
            // height. tileFlags is passed in, and a hit replaces the step with the allowed part.
            if(this.collider.moveWithFlags(this.juniors[i + 1], this.juniors[i + 2] - (height << 4), scaledWidth, scaledHeight, stepX, stepY, this.tileFlags)) {
               stepX = this.collider.getResultX();
               stepY = this.collider.getResultY();
            }

            this.juniors[i + 1] += stepX;
            this.juniors[i + 2] += stepY;
            // i is a multiple of 10, so i & 1 is 0 and these checks run only on even steps.
            if((this.tickCount & 1) == (i & 1)) {
               for(int m = 0; m < this.movers.length; m += this.moverStride) {
                  int juniorX = this.juniors[i + 1];
                  int juniorY = this.juniors[i + 2];
                  int mdx = this.movers[m + 1] + rocketHalfWidth - juniorX;
                  int mdy = this.movers[m + 2] - juniorY;
                  // A rocket with free seats whose centre lies within nearRangeX of the junior on
                  // both axes switches the junior to boarding. If several rockets qualify, the
                  // last one in movers wins.
                  if(this.movers[m + 3] > 0 && mdx < this.nearRangeX && mdx > -this.nearRangeX && mdy < this.nearRangeX && mdy > -this.nearRangeX) {
                     this.juniors[i] = 2;
                     this.juniors[i + 5] = m;
                  }
               }
            }

            if((this.tickCount & 1) == (i & 1)) {
               for(int t = 0; t < this.turrets.length; t += this.turretStride) {
                  int tdx = this.turrets[t + 1] + turretHalfWidth - this.juniors[i + 1];
                  int tdy = this.turrets[t + 2] - this.juniors[i + 2];
                  // Only turrets in plain state 3 (alert, not patrolling) within farRangeX knock a
                  // follower loose.
                  if(this.turrets[t] == 3 && tdx < this.farRangeX && tdx > -this.farRangeX && tdy < this.farRangeX && tdy > -this.farRangeX) {
                     // Leaving the line: every following or boarding junior at this place or later
                     // moves up one place, and followerCount shrinks. The junior is thrown up at
                     // half jump speed, away from the turret's centre.
                     int order = this.juniors[i + 4];

                     for(int other = 0; other < this.juniors.length; other += this.juniorStride) {
                        if((this.juniors[other] == 2 || this.juniors[other] == 1) && this.juniors[other + 4] >= order) {
                           this.juniors[other + 4]--;
                        }
                     }

                     --this.followerCount;
                     this.juniors[i] = 3;
                     this.juniors[i + 6] = this.jumpSpeed / 2;
                     // tdx < 0 means the junior is right of the turret's centre, so it is thrown
                     // right (slot 7 = 1).
                     if(tdx < 0) {
                        this.juniors[i + 7] = 1;
                     } else {
                        this.juniors[i + 7] = 0;
                     }
                  }
               }
            }
            break;
         }
         case 2: {
            int mover = this.juniors[i + 5];
            int juniorX = this.juniors[i + 1];
            int juniorY = this.juniors[i + 2];
            // dx and dy compare the junior's centre with the rocket's centre. The junior moves 48
            // units per axis each step while more than 64 away on that axis, and boards once
            // within 96 on both.
            int dx = juniorX + halfWidth - (this.movers[mover + 1] + rocketHalfWidth);
            int dy = juniorY - halfHeight - (this.movers[mover + 2] - rocketHalfHeight);
            if(dx < 0) {
               this.juniors[i + 3] = 2 + this.tickCount / 9 % 2;
            } else if(dx >= 0) {
               this.juniors[i + 3] = 4 + this.tickCount / 9 % 2;
            }

            if(dx < -64) {
               this.juniors[i + 1] += 48;
            } else if(dx > 64) {
               this.juniors[i + 1] -= 48;
            }

            if(dy < -64) {
               this.juniors[i + 2] += 48;
            } else if(dy > 64) {
               this.juniors[i + 2] -= 48;
            }

            // The rocket filled up in the meantime, so the junior goes back to following and keeps
            // its place in line.
            if(this.movers[mover + 3] <= 0) {
               this.juniors[i] = 1;
               break;
            }

            if(dx <= 96 && dx >= -96 && dy <= 96 && dy >= -96) {
               int order = this.juniors[i + 4];

               for(int other = 0; other < this.juniors.length; other += this.juniorStride) {
                  if((this.juniors[other] == 2 || this.juniors[other] == 1) && this.juniors[other + 4] >= order) {
                     this.juniors[other + 4]--;
                  }
               }

               // Score grows with line length: with three juniors in line followerCount is 3, so
               // boarding adds 4. In time mode the seat is given back and the junior respawns 5000
               // ms later from state 5, with slot 3 as the timer.
               this.score += 1 + this.followerCount;
               --this.followerCount;
               this.movers[mover + 3]--;
               this.juniors[i] = 4;
               ++this.collectedCount;
               if(this.timeMode) {
                  this.movers[mover + 3]++;
                  this.juniors[i + 3] = 5000;
                  this.juniors[i] = 5;
               }
            }
            break;
         }
         case 3: {
            // Thrown juniors drift sideways at half moveSpeed and fall with half gravity; sideways
            // drift stops once the fall speed is capped at maxHoverOffset. With scale 16 they
            // start at -40, gain 3 per step, and move at most 17 units per step vertically.
            int stepX = this.moveSpeed / 2;
            if(this.juniors[i + 7] == 0) {
               stepX = -stepX;
            }

            this.juniors[i + 6] += this.gravity / 2;
            if(this.juniors[i + 6] > this.maxHoverOffset) {
               this.juniors[i + 6] = this.maxHoverOffset;
               stepX = 0;
            } else if(this.juniors[i + 6] < -this.maxHoverOffset) {
               this.juniors[i + 6] = -this.maxHoverOffset;
            }

            int stepY = this.juniors[i + 6];
            if(stepY > this.hoverRange / 2) {
               stepY = this.hoverRange / 2;
            } else if(stepY < -this.hoverRange / 2) {
               stepY = -this.hoverRange / 2;
            }

            // A vertical block from ground or ceiling ends the throw in state 0, where the junior
            // waits to be picked up again; its place in line was already given up.
            if(this.collider.move(this.juniors[i + 1], this.juniors[i + 2] - (height << 4), scaledWidth, scaledHeight, stepX, stepY)) {
               if(stepY != this.collider.getResultY()) {
                  this.juniors[i] = 0;
               }

               stepX = this.collider.getResultX();
               stepY = this.collider.getResultY();
            }

            if(stepY >= 0) {
               if(stepX >= 0) {
                  this.juniors[i + 3] = 2 + (this.tickCount >> 3 & 1);
               } else if(stepX < 0) {
                  this.juniors[i + 3] = 4 + (this.tickCount >> 3 & 1);
               }
            } else if(stepY < 0) {
               if(stepX >= 0) {
                  this.juniors[i + 3] = 2 + (this.tickCount >> 2 & 1);
               } else if(stepX < 0) {
                  this.juniors[i + 3] = 4 + (this.tickCount >> 2 & 1);
               }
            }

            this.juniors[i + 1] += stepX;
            this.juniors[i + 2] += stepY;
            // Clamped to the map's edges; the right limit is the map width minus the junior's
            // width.
            if(this.juniors[i + 1] < 0) {
               this.juniors[i + 1] = 0;
               break;
            }

            if(this.juniors[i + 1] > (this.tileMap.getMapWidth() * this.tileWidth - width) * 16) {
               this.juniors[i + 1] = (this.tileMap.getMapWidth() * this.tileWidth - width) * 16;
            }
            break;
         }
         // Slot 3 counts the 5000 ms down, and then the junior reappears waiting at its spawn
         // point.
         case 5:
            this.juniors[i + 3] -= elapsed;
            if(this.juniors[i + 3] < 0) {
               this.juniors[i + 1] = this.juniors[i + 8];
               this.juniors[i + 2] = this.juniors[i + 9];
               this.juniors[i + 3] = 0;
               this.juniors[i] = 0;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Runs each turret's state machine: 0 idle, 1 and 2 walking left and right, 3 alert, 4 picking
    * up a small enemy, 5 and 6 throwing it. The 16 bit marks a patrol walk, which reverses at
    * obstacles instead of turning alert.
    */
   private void updateTurrets(int elapsed, int totalTime) {
      int width = this.metrics.getTurretWidth();
      int height = this.metrics.getTurretHeight();
      int scaledWidth = width << 4;
      int scaledHeight = height << 4;
      byte[] tiles = this.tileMap.getTiles();

      for(int i = 0; i < this.turrets.length; i += this.turretStride) {
         int x = this.turrets[i + 1];
         int y = this.turrets[i + 2];
         // the low four bits hold the state, 0x10 marks a turret that is patrolling
         int state = this.turrets[i] & 15;
         switch(state) {
         // Turns alert (state 3, 1000 ms) when the player is within 48 * scaleX / 16 pixels on the
         // side given by turretFacing, or within 32 * scale / 16 pixels on any side. At scale 16
         // that is 48 and 32 pixels. Otherwise it idles on frames facing * 2 and facing * 2 + 1.
         case 0: {
            this.turrets[i + 4] -= elapsed;
            int distX = this.playerX - x >> 4;
            int dirX = distX;
            if(distX < 0) {
               distX = -distX;
            }

            int distY = this.playerY - y >> 4;
            if(distY < 0) {
               distY = -distY;
            }

            int facing = this.turretFacing[this.turrets[i + 3]];
            if(distX < 48 * this.scaleX >> 4 && distY < 48 * this.scaleY >> 4 && (dirX < 0 && facing == 0 || dirX >= 0 && facing == 1)) {
               this.turrets[i] = 3;
               this.turrets[i + 4] = 1000;
               this.turrets[i + 6] = 0;
               break;
            }

            if(distX < 32 * this.scaleX >> 4 && distY < 32 * this.scaleY >> 4) {
               this.turrets[i] = 3;
               this.turrets[i + 4] = 1000;
               this.turrets[i + 6] = 0;
               break;
            }

            this.turrets[i + 3] = facing * 2 + this.tickCount / 12 % 2;
            break;
         }
         case 1:
         case 2: {
            // stepY pushes down by walkSpeed every step so the collider keeps the turret on the
            // ground. Frames 8/9 walk left and 6/7 walk right.
            int stepX = -this.turretSpeed;
            int stepY = this.walkSpeed;
            this.turrets[i + 3] = 8 + this.tickCount / 8 % 2;
            if(state == 2) {
               stepX = this.turretSpeed;
               this.turrets[i + 3] = 6 + this.tickCount / 8 % 2;
            }

            boolean blocked = false;
            // Stepping past either side of the map counts as blocked.
            if(x + stepX <= 0 || x + stepX + (width << 4) > this.tileMap.getMapWidth() * this.tileWidth * 16) {
               stepX = 0;
               blocked = true;
            }

            boolean collided = false;
            if(this.collider.move(x, y - (height << 4), scaledWidth, scaledHeight, stepX, stepY)) {
               collided = true;
               // A step counts as blocked when the collider cut it on both axes.
               if(stepX != this.collider.getResultX() && stepY != this.collider.getResultY()) {
                  blocked = true;
               }

               stepX = this.collider.getResultX();
               stepY = this.collider.getResultY();
            }

            // On ground, the tile just below the front bottom corner is checked, and tileSolid 0
            // there counts as a ledge that blocks.
            if(!blocked && collided) {
               if(state == 1) {
                  int cell = (x >> 4) / this.tileWidth + ((y >> 4) + 1) / this.tileHeight * this.tileMap.getMapWidth();
                  if(this.tileSolid[tiles[cell]] == 0) {
                     blocked = true;
                  }
               } else if(state == 2) {
                  int cell = ((x >> 4) + width) / this.tileWidth + (y + 16 >> 4) / this.tileHeight * this.tileMap.getMapWidth();
                  if(this.tileSolid[tiles[cell]] == 0) {
                     blocked = true;
                  }
               }
            }

            if(blocked) {
               // A normal walk turns alert at an obstacle, while a patrol only reverses and keeps
               // its 16 bit.
               if((this.turrets[i] & 16) == 0) {
                  if(state == 1) {
                     this.turrets[i] = 3;
                     this.turrets[i + 4] = 1000;
                     this.turrets[i + 6] = 0;
                  } else if(state == 2) {
                     this.turrets[i] = 3;
                     this.turrets[i + 4] = 1000;
                     this.turrets[i + 6] = 0;
                  }

                  stepX = 0;
               } else {
                  if(state == 1) {
                     this.turrets[i] = 2;
                     this.turrets[i] |= 16;
                  } else if(state == 2) {
                     this.turrets[i] = 1;
                     this.turrets[i] |= 16;
                  }

                  stepX = 0;
               }
            }

            this.turrets[i + 1] += stepX;
            this.turrets[i + 2] += stepY;
            int distX = this.playerX - x >> 4;
            int dirX = distX;
            if(distX < 0) {
               distX = -distX;
            }

            int distY = this.playerY - y >> 4;
            if(distY < 0) {
               distY = -distY;
            }

            // A turret carrying an enemy throws it as soon as distX is below 40 * scaleX: state 6
            // when the player is to the right, 5 otherwise.
            if(this.turrets[i + 5] != -1 && distX < 40 * this.scaleX) {
               this.turrets[i + 4] = 0;
               if(dirX > 0) {
                  this.turrets[i] = 6;
                  break;
               }

               this.turrets[i] = 5;
               break;
            }

            this.turrets[i + 4] -= elapsed;
            // On each expiry of slot 4 during a patrol, slot 6 goes up by one. After the third
            // expiry the 16 bit is dropped; otherwise the direction flips with a new time of 1500
            // + nextInt() % 1300, which is 201 to 2799 ms because the remainder may be negative.
            if((this.turrets[i] & 16) != 0) {
               if(this.turrets[i + 4] < 0) {
                  this.turrets[i + 6]++;
                  if(this.turrets[i + 6] > 2) {
                     this.turrets[i] &= 15;
                  } else if(state == 2) {
                     this.turrets[i + 4] = 1500 + this.random.nextInt() % 1300;
                     this.turrets[i] = 1;
                     this.turrets[i] |= 16;
                  } else {
                     this.turrets[i + 4] = 1500 + this.random.nextInt() % 1300;
                     this.turrets[i] = 2;
                     this.turrets[i] |= 16;
                  }
               }
            } else if(distX < 8 * this.scaleX >> 4) {
               this.turrets[i] = 3;
               this.turrets[i + 4] = 1000;
               this.turrets[i + 6] = 0;
            } else if(this.turrets[i + 4] < 0) {
               if(dirX < 0 && distX < 64 * this.scaleX >> 4) {
                  this.turrets[i + 4] = 500;
                  this.turrets[i] = 1;
               } else if(dirX > 0 && distX < 64 * this.scaleX >> 4) {
                  this.turrets[i + 4] = 500;
                  this.turrets[i] = 2;
               } else {
                  this.turrets[i + 4] = 500;
                  this.turrets[i] = 0;
               }
            }

            // A turret that did not move counts stalled steps in slot 6; after 4 of them it turns
            // around with a 3000 ms timer.
            if(stepX < 0) {
               this.turrets[i + 3] = 8 + this.tickCount / 8 % 2;
            } else if(stepX > 0) {
               this.turrets[i + 3] = 6 + this.tickCount / 8 % 2;
            } else {
               if(state == 2) {
                  this.turrets[i + 3] = 6;
               } else {
                  this.turrets[i + 3] = 8;
               }

               this.turrets[i + 6]++;
               if(this.turrets[i + 6] > 3) {
                  this.turrets[i + 6] = 0;
                  if(state == 2) {
                     this.turrets[i] = 1;
                  } else {
                     this.turrets[i] = 2;
                  }

                  this.turrets[i + 4] = 3000;
               }
            }

            // grab a small enemy standing on the same row within reach
            if(this.turrets[i + 5] == -1) {
               int turretX = this.turrets[i + 1];
               int turretRow = this.turrets[i + 2] >> 4;
               int spriteWidth = this.metrics.getSmallEnemyWidth() << 4;
               int turretWidth = width << 4;

               for(int s = 0; s < this.sprites.length && this.turrets[i + 5] == -1; s += this.spriteStride) {
                  switch(this.sprites[s]) {
                  case 0:
                  case 1:
                  case 2:
                  case 7:
                  case 8: {
                     int spriteX = this.sprites[s + 1];
                     // The enemy must stand on the same pixel row and lie fully inside the
                     // turret's width. The pick-up then takes 3 steps.
                     if(this.sprites[s + 2] >> 4 == turretRow && spriteX >= turretX && spriteX + spriteWidth <= turretX + turretWidth) {
                        this.turrets[i] = 4;
                        this.turrets[i + 4] = 3;
                        this.turrets[i + 5] = s;
                     }
                     break;
                  }
                  default:
                     break;
                  }
               }
            }
            break;
         }
         // An alert turret that holds an enemy throws it toward the player at once; otherwise it
         // shows frames 4/5 until slot 4 runs out.
         case 3:
            if(this.turrets[i + 5] != -1) {
               this.turrets[i + 4] = 0;
               if(this.playerX > this.turrets[i + 1]) {
                  this.turrets[i] = 6;
                  break;
               }

               this.turrets[i] = 5;
               break;
            }

            this.turrets[i + 3] = 4 + this.tickCount / 6 % 2;
            this.turrets[i + 4] -= elapsed;
            // After expiry the timer stays negative, so slot 6 rises every step. A player farther
            // than 8 * scaleX pixels (128 at scale 16) on one side is chased for 500 ms; otherwise
            // the third step starts a patrol in a random direction.
            if(this.turrets[i + 4] < 0) {
               this.turrets[i + 6]++;
               if(this.turrets[i + 6] > 2) {
                  this.turrets[i + 4] = 500;
                  this.turrets[i + 6] = 0;
                  if(this.random.nextInt() % 2 == 0) {
                     this.turrets[i] = 1;
                  } else {
                     this.turrets[i] = 2;
                  }

                  this.turrets[i] |= 16;
                  break;
               }

               int distX = this.playerX - x >> 4;
               int range = 8 * this.scaleX;
               if(distX < -range) {
                  this.turrets[i] = 1;
                  this.turrets[i + 4] = 500;
                  break;
               }

               if(distX > range) {
                  this.turrets[i] = 2;
                  this.turrets[i + 4] = 500;
               }
            }
            break;
         case 4:
            // Shows pick-up frame 10 or 11 on the side the turret already faced. Slot 4 counts 3
            // steps, then the enemy is marked as carried by this turret and the turret goes idle.
            if(this.turretFacing[this.turrets[i + 3]] == 0) {
               this.turrets[i + 3] = 10;
            } else {
               this.turrets[i + 3] = 11;
            }

            this.turrets[i + 4]--;
            if(this.turrets[i + 4] == 0) {
               int sprite = this.turrets[i + 5];
               this.sprites[sprite + 5] = i;
               this.sprites[sprite] = 5;
               this.turrets[i] = 0;
            }
            break;
         case 5:
         case 6: {
            // Slot 4 counts steps. Steps 1 to 4 show the wind-up frame; at 5 the enemy is released
            // as a flyer (state 3 moving right for a state-6 throw, 4 moving left); 6 to 9 show
            // the follow-through frame; then the turret goes idle.
            this.turrets[i + 4]++;
            int facing = this.turretFacing[this.turrets[i + 3]];
            if(this.turrets[i + 4] < 5) {
               this.turrets[i + 3] = 12 + facing * 2;
               break;
            }

            if(this.turrets[i + 4] == 5) {
               int sprite = this.turrets[i + 5];
               if(state == 6) {
                  this.sprites[sprite] = 3;
               } else {
                  this.sprites[sprite] = 4;
               }

               this.turrets[i + 5] = -1;
               this.sprites[sprite + 5] = -1;
               break;
            }

            if(this.turrets[i + 4] < 10) {
               this.turrets[i + 3] = 13 + facing * 2;
               break;
            }

            this.turrets[i + 4] = 0;
            this.turrets[i] = 0;
            break;
         }
         default:
            break;
         }
      }
   }

   /**
    * Runs each small enemy: 0 idle, 1 and 2 walking left and right, 3 and 4 flying right and left
    * after a throw, 5 carried, 6 hidden before respawn, 7 and 8 watching the player. Afterwards,
    * any idle or walking enemy that has the player ahead switches to 7 or 8.
    */
   private void updateSprites(int elapsed, int totalTime) {
      int turretWidth = this.metrics.getTurretWidth();
      int turretHeight = this.metrics.getTurretHeight();
      int width = this.metrics.getSmallEnemyWidth();
      int height = this.metrics.getSmallEnemyHeight();
      int scaledWidth = width << 4;
      int scaledHeight = height << 4;
      byte[] tiles = this.tileMap.getTiles();

      for(int i = 0; i < this.sprites.length; i += this.spriteStride) {
         int x = this.sprites[i + 1];
         int y = this.sprites[i + 2];
         switch(this.sprites[i]) {
         case 0: {
            this.sprites[i + 4] -= elapsed;
            if(this.sprites[i + 4] < 0) {
               // Facing is read back from the frame's second bit: frames 2, 3, 6 and 7 resume
               // walking left (state 1), the others walk right. The next walk lasts 5000 +
               // nextInt() % 5000 ms, which is 1 to 9999.
               if(this.sprites[i + 3] % 4 / 2 == 1) {
                  this.sprites[i] = 1;
               } else {
                  this.sprites[i] = 2;
               }

               this.sprites[i + 4] = 5000 + this.random.nextInt() % 5000;
               break;
            }

            int facing = this.sprites[i + 3] % 4 / 2;
            this.sprites[i + 3] = facing * 2 + this.tickCount / 8 % 2;
            break;
         }
         case 1:
         case 2: {
            int stepX = -this.smallEnemySpeed;
            // As with turrets, the walk presses down by walkSpeed and treats map edges, a cut on
            // both axes or a non-solid tile under the front corner as blocked. A blocked enemy
            // only reverses and does not move that step.
            int stepY = this.walkSpeed;
            this.sprites[i + 3] = 6 + (this.tickCount >> 3 & 1);
            if(this.sprites[i] == 2) {
               stepX = this.smallEnemySpeed;
               this.sprites[i + 3] = 4 + (this.tickCount >> 3 & 1);
            }

            boolean blocked = false;
            if(x + stepX <= 0 || x + stepX + (width << 4) > this.tileMap.getMapWidth() * this.tileWidth * 16) {
               stepX = 0;
               blocked = true;
            }

            boolean collided = false;
            if(this.collider.move(x, y - (height << 4), scaledWidth, scaledHeight, stepX, stepY)) {
               collided = true;
               if(stepX != this.collider.getResultX() && stepY != this.collider.getResultY()) {
                  blocked = true;
               }

               stepX = this.collider.getResultX();
               stepY = this.collider.getResultY();
            }

            if(!blocked && collided) {
               if(this.sprites[i] == 1) {
                  int cell = (x >> 4) / this.tileWidth + ((y >> 4) + 1) / this.tileHeight * this.tileMap.getMapWidth();
                  if(this.tileSolid[tiles[cell]] == 0) {
                     blocked = true;
                  }
               } else if(this.sprites[i] == 2) {
                  int cell = ((x >> 4) + width) / this.tileWidth + (y + 16 >> 4) / this.tileHeight * this.tileMap.getMapWidth();
                  if(this.tileSolid[tiles[cell]] == 0) {
                     blocked = true;
                  }
               }
            }

            if(blocked) {
               if(this.sprites[i] == 1) {
                  this.sprites[i] = 2;
               } else if(this.sprites[i] == 2) {
                  this.sprites[i] = 1;
               }
               break;
            }

            this.sprites[i + 1] += stepX;
            this.sprites[i + 2] += stepY;
            // When the walk time runs out, the enemy idles for 3000 + nextInt() % 2000 ms, which
            // is 1001 to 4999.
            this.sprites[i + 4] -= elapsed;
            if(this.sprites[i + 4] < 0) {
               this.sprites[i + 4] = 3000 + this.random.nextInt() % 2000;
               this.sprites[i] = 0;
            }
            break;
         }
         case 3:
         case 4: {
            int stepX = -this.flyerSpeed;
            this.sprites[i + 3] = 13;
            if(this.sprites[i] == 3) {
               stepX = this.flyerSpeed;
               this.sprites[i + 3] = 12;
            }

            this.sprites[i + 1] += stepX;
            // The flyer ignores tiles. Once it has left the view on the side it is heading to, it
            // is hidden for 5000 ms in state 6.
            if(this.sprites[i] == 4 && (this.sprites[i + 1] >> 4) + width < this.cameraX || this.sprites[i] == 3 && this.sprites[i + 1] >> 4 > this.cameraX + this.metrics.getViewWidth()) {
               this.sprites[i + 4] = 5000;
               this.sprites[i] = 6;
            }
            break;
         }
         case 5: {
            int turret = this.sprites[i + 5];
            int turretX = this.turrets[turret + 1];
            int turretY = this.turrets[turret + 2];
            this.sprites[i + 3] = 8;
            // A carried enemy is centred in its turret every step; the turret's slot 5 points back
            // at it.
            this.sprites[i + 1] = turretX + ((turretWidth - width) / 2 << 4);
            this.sprites[i + 2] = turretY + ((turretHeight - height) / 2 << 4);
            break;
         }
         case 6:
            this.sprites[i + 4] -= elapsed;
            if(this.sprites[i + 4] < 0) {
               this.sprites[i + 1] = this.sprites[i + 6];
               this.sprites[i + 2] = this.sprites[i + 7];
               // The enemy is back at its spawn point, idle with a 1000 ms wait.
               this.sprites[i + 4] = 1000;
               this.sprites[i] = 0;
            }
            break;
         case 7:
         case 8: {
            // State 8 keeps watching only while the player is to its right; state 7 accepts either
            // side. Both need dx under 40 * scaleX units and dy under 16 * scaleY. Otherwise the
            // enemy idles with an expired timer, so it starts walking on the next step.
            int dx = this.playerX - this.sprites[i + 1];
            int dy = this.playerY - this.sprites[i + 2];
            if(this.sprites[i] == 7 && dx < 0) {
               dx = -dx;
            }

            if(dy < 0) {
               dy = -dy;
            }

            if(dx > 0 && dx < 40 * this.scaleX && dy < 16 * this.scaleY) {
               if(this.sprites[i] == 8) {
                  this.sprites[i + 3] = 8 + this.tickCount / 3 % 2;
               } else {
                  this.sprites[i + 3] = 10 + this.tickCount / 3 % 2;
               }

               this.sprites[i + 4] = 500;
               break;
            }

            this.sprites[i] = 0;
            this.sprites[i + 4] = 0;
            break;
         }
         default:
            break;
         }

         int current = this.sprites[i];
         if(current == 0 || current == 1 || current == 2) {
            // The player counts as ahead when dx, flipped for left-facing enemies, is positive,
            // and is within 24 * scaleX units ahead and 8 * scaleY vertically. With scale 16 that
            // is 24 and 8 pixels.
            int facing = this.sprites[i + 3] % 4 / 2;
            int dx = this.playerX - this.sprites[i + 1];
            if(facing == 1 && dx < 0) {
               dx = -dx;
            } else if(facing == 1 && dx > 0) {
               dx = -dx;
            }

            int dy = this.playerY - this.sprites[i + 2];
            if(dy < 0) {
               dy = -dy;
            }

            if(dx > 0 && dx < 24 * this.scaleX && dy < 8 * this.scaleY) {
               if(facing == 1) {
                  this.sprites[i] = 7;
               } else {
                  this.sprites[i] = 8;
               }
            }
         }
      }
   }

   /**
    * Sheets are strips of frames laid out left to right and wrapping into rows. Frame f starts at
    * f * width: the column is that offset % imageWidth, the row is offset / imageWidth. Example:
    * 16-pixel frames on a 64-pixel sheet put frame 5 at x 16 of row 1. The sheet width must be a
    * multiple of the frame width.
    */
   private void drawJuniors(Graphics g, int left, int top) {
      int width = this.metrics.getJuniorWidth();
      int height = this.metrics.getJuniorHeight();
      int viewWidth = this.metrics.getViewWidth();
      int limitY = this.metrics.getViewHeight() + height;
      int baseY = top - height;

      for(int i = 0; i < this.juniors.length; i += this.juniorStride) {
         // Aboard (4) and respawning (5) juniors are not drawn; the others are culled against the
         // view with a one-sprite margin.
         if(this.juniors[i] < 4) {
            int screenX = (this.juniors[i + 1] >> 4) - this.cameraX;
            int screenY = (this.juniors[i + 2] >> 4) - this.cameraY;
            if(screenX >= -width && screenX <= viewWidth && screenY >= 0 && screenY < limitY) {
               int drawX = screenX + left;
               int drawY = screenY + baseY;
               g.setClip(drawX, drawY, width, height);
               int offset = this.juniors[i + 3] * width;
               int imageX = drawX - offset % this.juniorImage.getWidth();
               int imageY = drawY - offset / this.juniorImage.getWidth() * height;
               g.drawImage(this.juniorImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
            }
         }
      }
   }

   /**
    * Frame 0 is drawn while parked and frame 1 otherwise. A moving rocket gets a flame below it
    * that switches every 9 steps while shaking and every 3 while climbing. setClip to the view
    * followed by clipRect keeps both drawings inside the view.
    */
   private void drawRockets(Graphics g, int left, int top) {
      int width = this.metrics.getRocketWidth();
      int height = this.metrics.getRocketHeight();
      int flameWidth = this.metrics.getFlameWidth();
      int flameHeight = this.metrics.getFlameHeight();
      if(this.rocketImage != null) {
         for(int i = 0; i < this.movers.length; i += this.moverStride) {
            int screenX = (this.movers[i + 1] >> 4) - this.cameraX;
            int screenY = (this.movers[i + 2] >> 4) - this.cameraY;
            if(screenX >= -width && screenX <= this.metrics.getViewWidth() && screenY >= 0 && screenY < height + this.metrics.getViewHeight()) {
               int drawX = screenX + left;
               int drawY = screenY + (top - height);
               g.setClip(left, top, this.metrics.getViewWidth(), this.metrics.getViewHeight());
               g.clipRect(drawX, drawY, width, height);
               int offset = 0;
               if(this.movers[i] != 0) {
                  offset = width;
               }

               int imageX = drawX - offset % this.rocketImage.getWidth();
               int imageY = drawY - offset / this.rocketImage.getWidth() * height;
               g.drawImage(this.rocketImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
               if(this.movers[i] != 0) {
                  int flameX = drawX + (width - flameWidth) / 2;
                  int flameY = drawY + height;
                  g.setClip(left, top, this.metrics.getViewWidth(), this.metrics.getViewHeight());
                  g.clipRect(flameX, flameY, flameWidth, flameHeight);
                  int frame = this.tickCount / 3 % 2;
                  if(this.movers[i] == 1) {
                     frame = this.tickCount / 9 % 2;
                  }

                  int flameOffset = frame * flameWidth;
                  int flameImageX = flameX - flameOffset % this.flameImage.getWidth();
                  int flameImageY = flameY - flameOffset / this.flameImage.getWidth() * flameHeight;
                  g.drawImage(this.flameImage, flameImageX, flameImageY, Graphics.LEFT | Graphics.TOP);
               }
            }
         }
      }
   }

   /**
    * Turrets are not culled; the clip limits each draw to its frame rectangle.
    */
   private void drawTurrets(Graphics g, int left, int top) {
      int width = this.metrics.getTurretWidth();
      int height = this.metrics.getTurretHeight();
      if(this.enemyImage != null) {
         for(int i = 0; i < this.turrets.length; i += this.turretStride) {
            int drawX = left + (this.turrets[i + 1] >> 4) - this.cameraX;
            int drawY = top + (this.turrets[i + 2] >> 4) - this.cameraY - height;
            g.setClip(drawX, drawY, width, height);
            int offset = this.turrets[i + 3] * width;
            int imageX = drawX - offset % this.enemyImage.getWidth();
            int imageY = drawY - offset / this.enemyImage.getWidth() * height;
            g.drawImage(this.enemyImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
         }
      }
   }

   /**
    * Hidden enemies in state 6 are skipped.
    */
   private void drawSprites(Graphics g, int left, int top) {
      int width = this.metrics.getSmallEnemyWidth();
      int height = this.metrics.getSmallEnemyHeight();

      for(int i = 0; i < this.sprites.length; i += this.spriteStride) {
         if(this.sprites[i] != 6) {
            int drawX = left + (this.sprites[i + 1] >> 4) - this.cameraX;
            int drawY = top + (this.sprites[i + 2] >> 4) - this.cameraY - height;
            g.setClip(drawX, drawY, width, height);
            int offset = this.sprites[i + 3] * width;
            int imageX = drawX - offset % this.smallEnemyImage.getWidth();
            int imageY = drawY - offset / this.smallEnemyImage.getWidth() * height;
            g.drawImage(this.smallEnemyImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
         }
      }
   }

   /**
    * Each hit gives 2000 ms of protection. At 0 lives, phase 2 starts its 3000 ms pause.
    */
   private void loseLife() {
      this.invulnerableTime = 2000;
      --this.lives;
      if(this.lives == 0) {
         this.phaseTimer = 0;
         this.phase = 2;
      }
   }

   /**
    * One play step for the player. Input picks a state, the state picks a step, gravity and the
    * collider adjust it, the tile under the player's centre applies pick-ups and triggers, and
    * then the ship and enemy contact checks run.
    */
   private void updatePlayer(int elapsed, int totalTime) {
      ++this.tickCount;
      int state = this.playerState;
      this.invulnerableTime -= elapsed;
      // On the ground, up with a direction jumps diagonally (3 or 5), up alone jumps straight (4),
      // and otherwise the player idles or walks.
      if(state == 0 || state == 1 || state == 2) {
         if(this.verticalInput < 0 && this.moveInput < 0) {
            state = 3;
            this.jumpActive = true;
            this.verticalVelocity = this.jumpSpeed;
            this.fallTicks = 0;
         } else if(this.verticalInput < 0 && this.moveInput > 0) {
            state = 5;
            this.jumpActive = true;
            this.verticalVelocity = this.jumpSpeed;
            this.fallTicks = 0;
         } else if(this.verticalInput < 0) {
            state = 4;
            this.verticalVelocity = this.jumpSpeed;
            this.fallTicks = 0;
         } else if(this.moveInput < 0) {
            state = 1;
         } else if(this.moveInput > 0) {
            state = 2;
         } else if(this.moveInput == 0) {
            state = 0;
         }
      }

      // states 10 to 13: hanging on or climbing a wall
      if(state == 12 || state == 13 || state == 10 || state == 11) {
         // The player stays on the wall while not pressing down and not pushing away from it:
         // left-wall states need moveInput <= 0, right-wall states moveInput >= 0. No vertical
         // input stops the climb. Up keeps climbing while the tile beside the player at mid-height
         // has flag 1, and hops upward when it does not.
         if(this.verticalInput <= 0 && (state != 10 && state != 12 || this.moveInput <= 0) && (state != 11 && state != 13 || this.moveInput >= 0)) {
            if(this.verticalInput == 0) {
               if(state == 12) {
                  state = 10;
               } else if(state == 13) {
                  state = 11;
               }
            } else if(this.verticalInput < 0) {
               int column = this.playerX >> 4;
               int row = ((this.playerY >> 4) - this.playerHeight / 2) / this.tileHeight;
               if(state != 12 && state != 10) {
                  if(state == 13 || state == 11) {
                     state = 13;
                     column = (column + this.playerWidth + 1) / this.tileWidth;
                  }
               } else {
                  state = 12;
                  column = (column - 1) / this.tileWidth;
               }

               byte tile = this.tileMap.getTiles()[column + row * this.tileMap.getMapWidth()];
               if(this.collider.getFlags()[tile] != 1) {
                  state = 4;
                  this.verticalVelocity = this.jumpSpeed;
                  this.fallTicks = 0;
               }
            }
         } else {
            // Pressing down or pushing away drops the player, or jumps away when up is held as
            // well.
            state = 6;
            if(this.moveInput > 0 && this.verticalInput < 0) {
               state = 5;
               this.jumpActive = true;
               this.verticalVelocity = this.jumpSpeed;
               this.fallTicks = 0;
            } else if(this.moveInput < 0 && this.verticalInput < 0) {
               state = 3;
               this.jumpActive = true;
               this.verticalVelocity = this.jumpSpeed;
               this.fallTicks = 0;
            }
         }
      }

      // Each step in states 7 to 9 counts walkTicks, and holding up resets it, so releasing up
      // leaves 25 more steps of slow descent before the fall state.
      if(state == 7 || state == 8 || state == 9) {
         ++this.walkTicks;
         if(this.verticalInput >= 0) {
            if(this.walkTicks > 25) {
               state = 6;
            } else if(this.moveInput == 0) {
               state = 8;
            } else if(this.moveInput < 0) {
               state = 7;
            } else if(this.moveInput > 0) {
               state = 9;
            }
         } else {
            this.walkTicks = 0;
         }
      }

      // Holding up while not rising, not walking and not on a wall enters states 7 to 9, so a
      // straight jump flows into the slow descent at its top.
      if(state != 2 && state != 1 && state != 10 && state != 11 && state != 12 && state != 13 && this.verticalVelocity >= 0 && this.verticalInput < 0) {
         if(this.moveInput < 0) {
            state = 7;
         } else if(this.moveInput > 0) {
            state = 9;
         } else {
            state = 8;
         }
      }

      int stepX = 0;
      int stepY = 0;
      switch(state) {
      case 1:
         stepX = -this.moveSpeed;
         break;
      case 2:
         stepX = this.moveSpeed;
         break;
      case 3:
      case 5:
         // During a diagonal jump, pressing only a direction steers at walkSpeed and clears
         // jumpActive, so the drift stops once it is released. Otherwise an active jump drifts at
         // walkSpeed toward its own side.
         if(this.moveInput < 0 && this.verticalInput == 0) {
            stepX = -this.walkSpeed;
            this.jumpActive = false;
            break;
         }

         if(this.moveInput > 0 && this.verticalInput == 0) {
            stepX = this.walkSpeed;
            this.jumpActive = false;
            break;
         }

         if(this.jumpActive) {
            if(state == 3) {
               stepX -= this.walkSpeed;
               break;
            }

            stepX = this.walkSpeed;
         }
         break;
      case 4:
      case 6:
         if(this.moveInput < 0) {
            stepX = -this.walkSpeed;
            break;
         }

         if(this.moveInput > 0) {
            stepX = this.walkSpeed;
         }
         break;
      case 7:
         stepX = -this.sprintSpeed;
         break;
      case 9:
         stepX = this.sprintSpeed;
         break;
      case 12:
      case 13:
         stepY -= this.moveSpeed;
         break;
      default:
         break;
      }

      // Wall states ignore gravity. Every other state adds gravity, clamps the speed to
      // ±hoverRange and scales it by 50/30. With scale 16 a jump starts at -80, the first step
      // clamps -74 to -35 and moves -58 units, and falling tops out at 58 units, about 3.6 pixels,
      // per step.
      if(state != 10 && state != 11 && state != 12 && state != 13) {
         this.verticalVelocity += this.gravity;
         int velocity;
         if(this.verticalVelocity < -this.hoverRange) {
            velocity = -this.hoverRange;
         } else if(this.verticalVelocity > this.hoverRange) {
            velocity = this.hoverRange;
         } else {
            velocity = this.verticalVelocity;
         }

         stepY = velocity * 50 / 30;
      }

      // The step is clamped to the map's sides; hitting the top edge also stops upward speed.
      if(this.playerX + stepX < 0) {
         stepX = -this.playerX;
      } else if(this.playerX + (this.playerWidth << 4) + stepX > this.tileMap.getMapWidth() * this.tileWidth - 1 << 4) {
         stepX = (this.tileMap.getMapWidth() * this.tileWidth - 1 << 4) - (this.playerX + (this.playerWidth << 4));
      }

      if(this.playerY - (this.playerHeight << 4) + stepY < 0) {
         stepY = -(this.playerY - (this.playerHeight << 4));
         this.verticalVelocity = 0;
      } else if(this.playerY > this.tileMap.getMapHeight() * this.tileHeight - 1 << 4) {
         stepY = (this.tileMap.getMapHeight() * this.tileHeight - 1 << 4) - this.playerY;
      }

      boolean landed = false;
      int scaledWidth = this.playerWidth << 4;
      int scaledHeight = this.playerHeight << 4;
      // The collider takes the top-left corner. A sideways hit puts the player on a wall, state 12
      // when moving left and 13 otherwise. A vertical cut is either a ceiling, which starts a
      // fall, or ground, which ends any airborne state.
      if(this.collider.move(this.playerX, this.playerY - scaledHeight, scaledWidth, scaledHeight, stepX, stepY)) {
         if(this.collider.isHitHorizontal()) {
            if(stepX < 0) {
               state = 12;
            } else {
               state = 13;
            }
         } else if(stepY != this.collider.getResultY()) {
            if(stepY < 0) {
               state = 6;
               this.verticalVelocity = 0;
            } else {
               landed = true;
               if(state == 6 || state == 3 || state == 4 || state == 5 || state == 7 || state == 8 || state == 9) {
                  state = 0;
               }
            }
         }

         stepX = this.collider.getResultX();
         stepY = this.collider.getResultY();
      }

      // Moving down without landing while in a ground state means the player walked off a ledge.
      if(!landed && state != 6 && stepY > 0 && state != 3 && state != 4 && state != 5 && state != 7 && state != 8 && state != 9 && state != 11 && state != 13 && state != 10 && state != 12) {
         state = 6;
      }

      // Pressing down while not falling checks the tile under the new left-bottom corner. Unless
      // its flag is 1, the player falls and moves one pixel further down. Column and row wrap
      // around the map with a floored remainder: column -1 on a 40-wide map reads column 39.
      if(this.verticalInput > 0 && state != 6) {
         int column = (this.playerX + stepX >> 4) / this.tileWidth;
         int row = (this.playerY + stepY >> 4) / this.tileHeight;
         int wrappedColumn = column % this.tileMap.getMapWidth();
         if(wrappedColumn < 0) {
            wrappedColumn += this.tileMap.getMapWidth();
         }

         int wrappedRow = row % this.tileMap.getMapHeight();
         if(wrappedRow < 0) {
            wrappedRow += this.tileMap.getMapHeight();
         }

         byte tile = this.tileMap.getTiles()[wrappedColumn + wrappedRow * this.tileMap.getMapWidth()];
         if(this.collider.getFlags()[tile] != 1) {
            state = 6;
            stepY += 16;
         }
      }

      switch(state) {
      case 0:
         if(this.spriteFrame % 4 / 2 == 0) {
            // Idle frames keep the facing bit and show the alternate frame for 20 of every 120
            // steps: tickCount 100 to 119 gives 5 % 6 / 5 = 1, and every other slot gives 0.
            this.spriteFrame = 0 + this.tickCount / 20 % 6 / 5;
            break;
         }

         this.spriteFrame = 2 + this.tickCount / 20 % 6 / 5;
         break;
      case 1:
         this.spriteFrame = 6 + this.tickCount / 3 % 2;
         break;
      case 2:
         this.spriteFrame = 4 + this.tickCount / 3 % 2;
         break;
      case 3:
      case 5:
         if(this.moveInput < 0 && this.verticalInput == 0) {
            this.spriteFrame = 10;
         } else if(this.moveInput > 0 && this.verticalInput == 0) {
            this.spriteFrame = 8;
         } else if(state == 3) {
            this.spriteFrame = 10;
         } else {
            this.spriteFrame = 8;
         }

         // fallTicks climbs while rising and drops while descending, so a jump ends in idle after
         // as many falling steps as rising ones, even in mid-air. The next step turns that into a
         // fall if nothing is below.
         if(this.verticalVelocity <= 0) {
            ++this.fallTicks;
            break;
         }

         --this.fallTicks;
         if(this.fallTicks == 0) {
            state = 0;
         }
         break;
      case 4:
         if(this.moveInput < 0) {
            this.spriteFrame = 10;
         } else if(this.moveInput > 0) {
            this.spriteFrame = 8;
         } else if(this.spriteFrame % 4 / 2 == 0) {
            this.spriteFrame = 8;
         } else {
            this.spriteFrame = 10;
         }

         if(this.verticalVelocity <= 0) {
            ++this.fallTicks;
            break;
         }

         --this.fallTicks;
         if(this.fallTicks == 0) {
            state = 0;
         }
         break;
      case 6:
         if(this.moveInput < 0) {
            this.spriteFrame = 10;
            break;
         }

         if(this.moveInput > 0) {
            this.spriteFrame = 8;
            break;
         }

         if(this.spriteFrame % 4 / 2 == 0) {
            this.spriteFrame = 8;
            break;
         }

         this.spriteFrame = 10;
         break;
      case 7:
      case 8:
      case 9:
         if(state == 9) {
            this.spriteFrame = 8 + this.tickCount / 8 % 2;
         } else if(state == 7) {
            this.spriteFrame = 10 + this.tickCount / 8 % 2;
         } else if(this.spriteFrame % 4 / 2 == 0) {
            this.spriteFrame = 8 + this.tickCount / 8 % 2;
         } else {
            this.spriteFrame = 10 + this.tickCount / 8 % 2;
         }

         // Applied after the move, so the net change per step is gravity - gravity * 5 / 3, kept
         // between gravity / 4 and maxFallSpeed. With scale 16 and gravity 6, the speed drops by 4
         // each step but never below 1.
         this.verticalVelocity -= this.gravity * 5 / 3;
         if(this.verticalVelocity > this.maxFallSpeed) {
            this.verticalVelocity = this.maxFallSpeed;
         }

         if(this.verticalVelocity < this.gravity / 4) {
            this.verticalVelocity = this.gravity / 4;
         }
         break;
      case 10:
      case 11:
      case 12:
      case 13:
         // Frames 14/15 show climbing on a left wall and 12/13 on a right wall. Stopping keeps
         // frame 13 after a right climb and 15 otherwise.
         if(state == 12) {
            this.spriteFrame = 14 + this.tickCount / 4 % 2;
            break;
         }

         if(state == 13) {
            this.spriteFrame = 12 + this.tickCount / 4 % 2;
            break;
         }

         if(this.spriteFrame != 12 && this.spriteFrame != 13) {
            this.spriteFrame = 15;
            break;
         }

         this.spriteFrame = 13;
         break;
      default:
         break;
      }

      this.playerState = state;
      this.playerX += stepX;
      this.playerY += stepY;
      int pixelX = this.playerX >> 4;
      int pixelY = this.playerY >> 4;
      // The tile under the player's centre, at the horizontal middle and half height, decides the
      // pick-ups and triggers below.
      int column = (pixelX + this.playerWidth / 2) / this.tileWidth;
      int row = (pixelY - this.playerHeight / 2) / this.tileHeight;
      int cell = column + row * this.tileMap.getMapWidth();
      byte tile = this.tileMap.getTiles()[cell];
      // Tiles 14/15 hurt. 39 to 42 restore the run and rectangle tiles. 43 to 46 give 2 points and
      // a life, up to 3. 47/48 give 5 points, set bonusUnlocked and show message 5 for 3000 ms.
      // 49/50 open the commander dialog, and 51 to 53 kick a blink tile when crossed sideways.
      // Picked tiles become 35 or 24.
      switch(tile) {
      case 14:
      case 15:
         if(this.invulnerableTime <= 0) {
            this.loseLife();
         }
         break;
      case 39:
      case 40:
      case 41:
      case 42:
         this.resetTileLayer();
         break;
      case 43:
      case 44:
      case 45:
      case 46:
         if(tile != 43 && tile != 44) {
            this.tileMap.setTile(column, row, (byte)24);
         } else {
            this.tileMap.setTile(column, row, (byte)35);
         }

         this.score += 2;
         if(this.lives < this.maxLives) {
            ++this.lives;
         }
         break;
      case 47:
      case 48:
         if(tile != 47 && tile != 48) {
            this.tileMap.setTile(column, row, (byte)24);
         } else {
            this.tileMap.setTile(column, row, (byte)35);
         }

         this.messageId = 5;
         this.messageTime = 3000;
         this.bonusUnlocked = true;
         this.score += 5;
         break;
      case 49:
      case 50:
         this.tileMap.setTile(column, row, (byte)24);

         // The first table entry for this cell supplies the dialog text; the tip is wrapped into
         // commanderDialog and play pauses in phase 6.
         for(int i = 0; i < this.triggerTable.length; i += 2) {
            if(this.triggerTable[i] == cell) {
               this.messageId = -this.triggerTable[i + 1];
               this.messageTime = -1;
               this.commanderDialog.wrapText(GameMIDlet.getTip(this.messageId));
               this.phase = 6;

               for(int j = 1; j < this.triggerTable.length; j += 2) {
                  if(this.triggerTable[j] == this.messageId) {
                     this.triggerTable[j] = -1;
                     this.triggerTable[j - 1] = -1;
                  }
               }
               break;
            }
         }
         break;
      case 51:
      case 52:
      case 53:
         for(int i = 0; i < this.blinkTiles.length; i += 3) {
            if(this.blinkTiles[i] == cell && stepX != 0) {
               this.blinkTiles[i + 2] = 64;
            }
         }
         break;
      default:
         break;
      }

      // Timed messages count down here while playing.
      this.messageTime -= elapsed;

      // A non-negative entry for the current cell shows its tip for 3000 ms. Every entry with that
      // id is then wiped, so each message shows once per level even if its trigger covers many
      // cells.
      for(int i = 0; i < this.triggerTable.length; i += 2) {
         if(this.triggerTable[i] == cell && this.triggerTable[i + 1] >= 0) {
            this.messageId = this.triggerTable[i + 1];
            this.messageTime = 3000;

            for(int j = 1; j < this.triggerTable.length; j += 2) {
               if(this.triggerTable[j] == this.messageId) {
                  this.triggerTable[j] = -1;
                  this.triggerTable[j - 1] = -1;
               }
            }
            break;
         }
      }

      // Every fourth play step, the player's centre is tested against the ship box: right of the
      // ship's left edge by less than its width, and above its bottom by less than its height.
      // With fire held, outside time mode and every required junior aboard, take-off starts.
      if(this.tickCount % 4 == 0 && this.phase == 1) {
         this.nearShip = false;
         int centerX = (this.playerX >> 4) + this.playerWidth / 2;
         int centerY = (this.playerY >> 4) - this.playerHeight / 2;
         int dx = centerX - (this.hoverX >> 4);
         int dy = (this.hoverY >> 4) - centerY;
         if(dx > 0 && dx < this.metrics.getShipWidth() && dy > 0 && dy < this.metrics.getShipHeight()) {
            this.nearShip = true;
            if(this.actionHeld && !this.timeMode && this.requiredCount - this.collectedCount == 0) {
               this.phaseTimer = 0;
               this.phase = 3;
               this.hoverState = 1;
               this.hoverTicks = 0;
            }
         }
      }

      // check at most five small enemies per tick for contact with the player
      if(this.sprites.length > 0) {
         int count = this.sprites.length / this.spriteStride;
         int checks = 5;
         if(checks > count) {
            checks = count;
         }

         // The scan starts at tickCount % count and stops at the end of the array without
         // wrapping. With 7 enemies on step 5, only enemies 5 and 6 are checked.
         int start = this.tickCount % count;
         int centerX = this.playerX + (this.playerWidth << 3);
         int centerY = this.playerY - (this.playerHeight << 3);
         int hitWidth = this.metrics.getSmallEnemyWidth() << 4;
         int hitHeight = this.metrics.getSmallEnemyHeight() << 4;

         for(int i = start * this.spriteStride; checks > 0 && i < this.sprites.length; --checks) {
            int dx = centerX - this.sprites[i + 1];
            int dy = this.sprites[i + 2] - centerY;
            // A hit needs the player's centre inside the enemy's box, measured from its left and
            // bottom edges, and no protection time left.
            if(this.sprites[i] != 6 && dx > 0 && dx < hitWidth && dy > 0 && dy < hitHeight && this.invulnerableTime <= 0) {
               this.loseLife();
            }

            i += this.spriteStride;
         }
      }
   }

   /**
    * Death pause: once just over 3000 ms have passed, the screen reports finished.
    */
   private void updateDeath(int elapsed, int totalTime) {
      ++this.tickCount;
      this.phaseTimer += elapsed;
      if(this.phaseTimer > 3000) {
         this.running = false;
         this.finished = true;
      }
   }

   /**
    * Scrolling starts when the focus comes within cameraPad of an edge (plus a tile width on the
    * right and one pixel at the bottom), and stops when the focus is at least cameraEdge from both
    * edges. Inside four fifths of cameraEdge the camera jumps so the focus sits exactly there;
    * between that and cameraEdge it creeps by cameraStep. With cameraEdge 86, a focus 60 pixels
    * from the left is moved to 68, and one at 80 moves the camera 1 pixel left.
    */
   private void scrollCamera(int focusX, int focusY, int viewX, int viewY, int viewWidth, int viewHeight) {
      if(!this.scrollingX) {
         this.scrollingX = focusX - viewX < this.cameraPadX || viewX + viewWidth - focusX < this.cameraPadX + this.tileWidth;
      }

      if(!this.scrollingY) {
         this.scrollingY = focusY - viewY < this.cameraPadY || viewY + viewHeight - focusY < this.cameraPadY + 1;
      }

      if(this.scrollingX) {
         if(focusX - viewX >= this.cameraEdgeX && viewX + viewWidth - focusX >= this.cameraEdgeX) {
            this.scrollingX = false;
         } else if(focusX - viewX < this.cameraEdgeX * 4 / 5) {
            this.cameraX = focusX - this.cameraEdgeX * 4 / 5;
         } else if(viewX + viewWidth - focusX < this.cameraEdgeX * 4 / 5) {
            this.cameraX = focusX + this.cameraEdgeX * 4 / 5 - viewWidth;
         } else if(focusX - viewX < this.cameraEdgeX) {
            this.cameraX -= this.cameraStepX;
         } else if(viewX + viewWidth - focusX < this.cameraEdgeX) {
            this.cameraX += this.cameraStepX;
         }
      }

      if(this.scrollingY) {
         if(focusY - viewY >= this.cameraEdgeY && viewY + viewHeight - focusY >= this.cameraEdgeY) {
            this.scrollingY = false;
         } else if(focusY - viewY < this.cameraEdgeY * 4 / 5) {
            this.cameraY = focusY - this.cameraEdgeY * 4 / 5;
         } else if(viewY + viewHeight - focusY < this.cameraEdgeY * 4 / 5) {
            this.cameraY = focusY + this.cameraEdgeY * 4 / 5 - viewHeight;
         } else if(focusY - viewY < this.cameraEdgeY) {
            this.cameraY -= this.cameraStepY;
         } else if(viewY + viewHeight - focusY < this.cameraEdgeY) {
            this.cameraY += this.cameraStepY;
         }
      }

      // Reaching a map edge clamps the camera and ends scrolling on that axis.
      if(this.cameraX < 0) {
         this.cameraX = 0;
         this.scrollingX = false;
      } else if(this.cameraX > this.maxCameraX) {
         this.cameraX = this.maxCameraX;
         this.scrollingX = false;
      }

      if(this.cameraY < this.minCameraY) {
         this.cameraY = this.minCameraY;
         this.scrollingY = false;
      } else if(this.cameraY > this.maxCameraY) {
         this.cameraY = this.maxCameraY;
         this.scrollingY = false;
      }
   }

   /**
    * Runs at most one step per call, and only after at least 10 ms have built up; the whole amount
    * is passed on as elapsed. Movement uses fixed amounts per step while timers use elapsed, so
    * moving speed follows the call rate.
    */
   public void onUpdate(int delta, int totalTime) {
      this.accumulatedTime += delta;
      if(this.accumulatedTime < 10) {
         return;
      }

      this.started = true;
      int elapsed = this.accumulatedTime;
      this.accumulatedTime = 0;
      switch(this.phase) {
      case 0:
         ++this.phaseCounter;
         if(this.phaseCounter > 0) {
            // Images tied to one mode are dropped so the set matching timeMode gets loaded; each
            // load is skipped while its image is already present.
            if(this.pendingLevel >= 0) {
               this.timeImage = null;
               this.enemyImage = null;
               this.smallEnemyImage = null;
               this.loadTileImages();
               this.loadLevel(this.pendingLevel);

               // The loads run in order inside one try, so a failed image leaves the images after
               // it null.
               try {
                  if(this.numbersImage == null) {
                     this.numbersImage = Image.createImage("/numbers.png");
                  }

                  if(this.timeMode && this.timeImage == null) {
                     this.timeImage = Image.createImage("/time.png");
                  }

                  if(!this.timeMode && this.enemyImage == null) {
                     this.enemyImage = Image.createImage("/enemy.png");
                     this.smallEnemyImage = Image.createImage("/smallenemy.png");
                  }

                  if(this.lifeImage == null) {
                     this.lifeImage = Image.createImage("/life.png");
                     this.playerImage = Image.createImage("/player.png");
                     this.juniorImage = Image.createImage("/junior.png");
                     this.rocketImage = Image.createImage("/rocket.png");
                     this.shipImage = Image.createImage("/ship.png");
                     this.flameImage = Image.createImage("/rocketflames.png");
                     this.damageImage = Image.createImage("/damage.png");
                     this.commanderImage = Image.createImage("/commander.png");
                  }
               } catch (Exception e) {
               }
            }

            // The dialog is built once, sized to the box drawn in drawGame less the commander
            // image's space and the padding.
            if(this.commanderDialog == null && this.commanderImage != null) {
               int dialogWidth = this.metrics.getViewWidth() - 12 - 8;
               int dialogHeight = this.metrics.getViewHeight() * 75 / 100 - this.commanderImage.getHeight() / 3 - 8;
               this.commanderDialog = new TextPager(this.metrics.getSmallFont(), dialogWidth, dialogHeight);
            }

            this.phase = this.nextPhase;
         }
         break;
      case 1:
         // Enemies and juniors react to the player's position from the previous step. updatePlayer
         // runs last, so its contact checks see their new positions.
         this.updateTurrets(elapsed, totalTime);
         this.updateSprites(elapsed, totalTime);
         this.updateJuniors(elapsed, totalTime);
         this.updateMovers(elapsed, totalTime);
         this.animateTiles(elapsed, totalTime);
         this.updatePlayer(elapsed, totalTime);
         if(this.timeMode) {
            // Takes 35 per step whatever the elapsed time, so 30000 ms last 858 steps.
            this.timeLeft -= 35;
            if(this.timeLeft < 0) {
               this.timeLeft = 0;
               this.phaseTimer = 0;
               this.phase = 3;
            }
         }
         break;
      case 2:
         this.updateDeath(elapsed, totalTime);
         break;
      case 3:
      case 7:
         // During take-off and landing the world keeps moving, but the player is not updated.
         ++this.tickCount;
         if(this.phase == 7) {
            this.updateShipLanding(elapsed, totalTime);
         } else {
            this.updateShipTakeOff(elapsed, totalTime);
         }

         this.updateTurrets(elapsed, totalTime);
         this.updateSprites(elapsed, totalTime);
         this.updateJuniors(elapsed, totalTime);
         this.updateMovers(elapsed, totalTime);
         this.animateTiles(elapsed, totalTime);
         if(this.phase == 3) {
            this.phaseTimer += elapsed;
            if(this.phaseTimer > 5000) {
               // A level that had tile 47 at load skips a stage unless bonusUnlocked is set. With
               // bonusUnlocked it advances one stage, and that stage plays in time mode. Progress
               // is saved only outside time mode, for a stage past the mapped maxLevel and below
               // the last level.
               if(!this.bonusUnlocked && this.bonusTiles.length != 0) {
                  this.stage += 2;
               } else {
                  ++this.stage;
               }

               int reached = this.adjustIndex(this.maxLevel);
               int lastLevel = this.levelGoal;
               if(this.bonusUnlocked && lastLevel - 1 == this.stage) {
                  --lastLevel;
               }

               if(!this.timeMode && reached < this.stage && this.stage < lastLevel) {
                  ++this.maxLevel;
                  this.updateSaveLevel(this.maxLevel + 1);
               }

               this.timeMode = this.bonusUnlocked;
               // When more levels remain, time mode starts straight in play and otherwise the ship
               // lands first.
               if(this.stage < this.levelGoal) {
                  if(this.timeMode) {
                     this.beginPhase(this.stage, 1);
                     break;
                  }

                  this.beginPhase(this.stage, 7);
                  break;
               }

               // After the last level the images are freed, the background is reloaded and tips 17
               // to 21 play as the closing banner.
               try {
                  this.releaseImages();
                  this.backgroundImage = Image.createImage("/space.png");
               } catch (Exception e) {
               }

               this.messageIndex = 17;
               this.messageEnd = this.messageIndex + 5;
               this.phaseTimer = 0;
               this.messagePanel = new LevelBanner(this.metrics.getLargeFont());
               this.messagePanel.setText(GameMIDlet.getTip(this.messageIndex));
               this.phase = 5;
            }
            break;
         }

         // The arrival ends when updateShipLanding has counted hoverTicks down to 0.
         if(this.hoverTicks <= 0) {
            this.hoverState = 0;
            this.hoverTicks = 0;
            this.phase = 1;
         }
         break;
      case 4:
      case 5:
         // Each tip runs until the panel reports done, then waits 500 ms, or 1000 ms before
         // leaving the last tip. The opening banner then loads the current stage with a landing;
         // the closing banner finishes the screen.
         this.messagePanel.update(elapsed);
         if(this.messagePanel.isDone()) {
            this.phaseTimer += elapsed;
            int delay = 500;
            if(this.messageIndex + 1 == this.messageEnd) {
               delay += 500;
            }

            if(this.phaseTimer > delay) {
               ++this.messageIndex;
               this.phaseTimer = 0;
               if(this.messageIndex < this.messageEnd) {
                  this.phaseTimer = 0;
                  this.messagePanel.setText(GameMIDlet.getTip(this.messageIndex));
                  break;
               }

               this.messagePanel = null;
               this.backgroundImage = null;
               if(this.phase == 4) {
                  this.beginPhase(this.stage, 7);
                  break;
               }

               this.running = false;
               this.finished = true;
            }
            break;
         }

         // phaseTimer stays 0 while text is still appearing, which is how onKeyPressed tells the
         // two cases apart.
         this.phaseTimer = 0;
         break;
      case 6:
         this.messageTime -= elapsed;
         ++this.animFrame;
         // A slow update of over 50 ms advances the face animation twice.
         if(elapsed > 50) {
            ++this.animFrame;
         }
         break;
      default:
         break;
      }

      int viewWidth = this.metrics.getViewWidth();
      int viewHeight = this.metrics.getViewHeight();
      // The camera follows the player's centre in every phase.
      this.scrollCamera((this.playerX >> 4) + this.playerWidth / 2, (this.playerY >> 4) - this.playerHeight / 2, this.cameraX, this.cameraY, viewWidth, viewHeight);
   }

   /**
    * One step of the four tile animations.
    */
   private void animateTiles(int elapsed, int totalTime) {
      // One blink tile is updated per step, round robin. Its phase grows by its kick, the kick
      // loses 1 per visit, and phase / 64 % 4 picks 51, 52, 51 or 53. A kick of 64 adds 64 on the
      // first visit, which shows 52, then 63, 62 and so on until it dies out.
      if(this.blinkTiles.length != 0) {
         int mapWidth = this.tileMap.getMapWidth();
         int index = this.tickCount % (this.blinkTiles.length / 3);
         short cell = this.blinkTiles[index * 3];
         int x = cell % mapWidth;
         int y = cell / mapWidth;
         this.blinkTiles[index * 3 + 1] += this.blinkTiles[index * 3 + 2];
         if(this.blinkTiles[index * 3 + 2] > 0) {
            this.blinkTiles[index * 3 + 2]--;
         }

         int frame = this.blinkTiles[index * 3 + 1] / 64 % 4;
         int tile = 51;
         if(frame == 1) {
            tile = 52;
         } else if(frame == 2) {
            tile = 51;
         } else if(frame == 3) {
            tile = 53;
         }

         this.tileMap.setTile(x, y, (byte)tile);
      }

      this.lifeTimer -= elapsed;
      // Each timer spreads a 333 ms cycle over its tiles: with 3 tiles, one toggles every 111 ms.
      // Collected tiles no longer hold 43 to 46, so toggling leaves them as they are.
      if(this.lifeTimer < 0 && this.lifeTiles.length != 0) {
         this.lifeTimer = 333 / this.lifeTiles.length;
         byte[] tiles = this.tileMap.getTiles();
         int mapWidth = this.tileMap.getMapWidth();
         short cell = this.lifeTiles[this.lifeIndex];
         this.lifeIndex = (this.lifeIndex + 1) % this.lifeTiles.length;
         int x = cell % mapWidth;
         int y = cell / mapWidth;
         byte tile = tiles[cell];
         if(tile == 43) {
            tile = 44;
         } else if(tile == 44) {
            tile = 43;
         } else if(tile == 45) {
            tile = 46;
         } else if(tile == 46) {
            tile = 45;
         }

         this.tileMap.setTile(x, y, tile);
      }

      this.bonusTimer -= elapsed;
      if(this.bonusTimer < 0 && this.bonusTiles.length != 0) {
         this.bonusTimer = 333 / this.bonusTiles.length;
         byte[] tiles = this.tileMap.getTiles();
         int mapWidth = this.tileMap.getMapWidth();
         short cell = this.bonusTiles[this.bonusIndex];
         this.bonusIndex = (this.bonusIndex + 1) % this.bonusTiles.length;
         int x = cell % mapWidth;
         int y = cell / mapWidth;
         byte tile = tiles[cell];
         if(tile == 47) {
            tile = 48;
         } else if(tile == 48) {
            tile = 47;
         } else if(tile == 49) {
            tile = 50;
         } else if(tile == 50) {
            tile = 49;
         }

         this.tileMap.setTile(x, y, tile);
      }

      this.flickerTimer -= elapsed;
      if(this.flickerTimer < 0 && this.flickerTiles.length != 0) {
         this.flickerTimer = 333 / this.flickerTiles.length;
         byte[] tiles = this.tileMap.getTiles();
         int mapWidth = this.tileMap.getMapWidth();
         short cell = this.flickerTiles[this.flickerIndex];
         this.flickerIndex = (this.flickerIndex + 1) % this.flickerTiles.length;
         int x = cell % mapWidth;
         int y = cell / mapWidth;
         byte tile = tiles[cell];
         if(tile == 49) {
            tile = 50;
         } else if(tile == 50) {
            tile = 49;
         }

         this.tileMap.setTile(x, y, tile);
      }

      this.pulseTimer -= elapsed;
      // Each timer expiry toggles the interior of one run. It starts one cell in from the run's
      // start and rewrites length - 2 cells, but only when that first interior tile is one of 39
      // to 42.
      if(this.pulseTimer < 0 && this.runs.length != 0) {
         this.pulseTimer = 333 / (this.runs.length / 4);
         byte[] tiles = this.tileMap.getTiles();
         int mapWidth = this.tileMap.getMapWidth();
         int base = this.pulseIndex * 4;
         this.pulseIndex = (this.pulseIndex + 1) % (this.runs.length / 4);
         int x = this.runs[base];
         int y = this.runs[base + 1];
         byte direction = this.runs[base + 2];
         int length = this.runs[base + 3];
         switch(direction) {
         case 0:
         case 2:
            ++x;
            break;
         case 1:
         case 3:
            ++y;
            break;
         default:
            break;
         }

         length -= 2;
         byte tile = tiles[x + y * mapWidth];
         byte original = tile;
         if(tile == 41) {
            tile = 42;
         } else if(tile == 42) {
            tile = 41;
         } else if(tile == 40) {
            tile = 39;
         } else if(tile == 39) {
            tile = 40;
         }

         if(tile != original) {
            for(int i = 0; i < length; ++i) {
               this.tileMap.setTile(x, y, tile);
               if(direction != 0 && direction != 2) {
                  ++y;
               } else {
                  ++x;
               }
            }
         }
      }
   }

   /**
    * The view is centred in a 240 by 240 area. Phase 0 shows the title text, phases 4 and 5 the
    * background and banner, and all other phases the game once started is set.
    */
   public void drawContent(Graphics g) {
      g.translate((240 - this.metrics.getViewWidth()) / 2, (240 - this.metrics.getViewHeight()) / 2);
      if(this.phase == 0) {
         this.drawTitle(g);
      } else if(this.phase != 4 && this.phase != 5) {
         if(!this.started) {
            return;
         }

         this.drawGame(g);
      } else if(this.backgroundImage != null && this.messagePanel != null) {
         int imageX = (this.metrics.getViewWidth() - this.backgroundImage.getWidth()) / 2;
         int imageY = (this.metrics.getViewHeight() - this.backgroundImage.getHeight()) / 2;
         if(imageX != 0 || imageY != 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.metrics.getViewWidth(), this.metrics.getViewHeight());
         }

         g.drawImage(this.backgroundImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
         this.messagePanel.draw(g, this.metrics.getScreenWidth(), this.metrics.getStepSize());
      }
   }

   private void drawTitle(Graphics g) {
      g.setFont(Font.getDefaultFont());
      String text = GameMIDlet.getTip(0);
      int textY = this.metrics.getViewHeight() / 2 + 3;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.metrics.getViewWidth(), this.metrics.getViewHeight());
      g.setColor(255, 255, 255);
      // The text is centred and ends 3 pixels below the view's middle.
      g.drawString(text, this.metrics.getViewWidth() / 2, textY, Graphics.HCENTER | Graphics.BOTTOM);
   }

   /**
    * Draws the map first, then drawPlayer for the ship, rockets, player, turrets, enemies and
    * juniors, then the HUD and messages on top.
    */
   private void drawGame(Graphics g) {
      int left = 0;
      int top = 0;
      int viewWidth = this.metrics.getViewWidth();
      int viewHeight = this.metrics.getViewHeight();
      g.setClip(left, top, viewWidth, viewHeight);
      g.setClip(0, 0, viewWidth, viewHeight);
      this.tileMap.drawMap(g, left, top, this.metrics.getViewWidth(), this.metrics.getViewHeight(), this.cameraX, this.cameraY);
      this.drawPlayer(g, left, top);
      // Remaining juniors use 3 slots with glyph 11 as the suffix. At 0 the count blinks, hidden
      // during one of every four 10-step slots.
      if(!this.timeMode && (this.requiredCount - this.collectedCount != 0 || this.tickCount / 10 % 4 < 3)) {
         this.drawNumber(g, left + 2, top + 1, this.numbersImage, this.metrics.getDigitWidth(), 3, this.requiredCount - this.collectedCount, 2);
      }

      // Score sits below in 4 slots with glyph 10, so only its last three digits fit.
      this.drawNumber(g, left + 2, top + this.numbersImage.getHeight() + 2, this.numbersImage, this.metrics.getDigitWidth(), 4, this.score, 1);
      // Time mode shows boardings instead, plus the seconds left, which blink once 10 s or less
      // remain.
      if(this.timeMode) {
         this.drawNumber(g, left + 2, top + 1, this.numbersImage, this.metrics.getDigitWidth(), 3, this.collectedCount, 2);
         if(this.timeLeft > 10000 || (this.tickCount >> 4) % 3 < 2) {
            this.drawNumber(g, left + this.metrics.getViewWidth() - this.metrics.getTimeDigitWidth() * 3 - 2, top + this.lifeImage.getHeight() + 2 + 2, this.timeImage, this.metrics.getTimeDigitWidth(), 3, this.timeLeft / 1000, 1);
         }
      }

      int lifeX = left + this.metrics.getViewWidth() - 2;
      int lifeY = top + 2;

      // Lives are drawn from the right edge inward, one lifeWidth each.
      for(int i = 0; i < this.lives; ++i) {
         lifeX -= this.metrics.getLifeWidth();
         g.setClip(lifeX, lifeY, this.metrics.getLifeWidth(), this.lifeImage.getHeight());
         g.drawImage(this.lifeImage, lifeX, lifeY, Graphics.LEFT | Graphics.TOP);
      }

      Font font = this.metrics.getSmallFont();
      if(this.phase == 2) {
         g.setClip(left, top, this.metrics.getViewWidth(), this.metrics.getViewHeight());
         g.setFont(font);
         this.drawMessage(g, GameMIDlet.getTip(1), left, top);
      }

      if(this.phase == 3 && this.phaseTimer > 1000) {
         g.setClip(left, top, this.metrics.getViewWidth(), this.metrics.getViewHeight());
         g.setFont(font);
         this.drawMessage(g, GameMIDlet.getTip(2), left, top);
      }

      if(this.phase == 1 && this.nearShip) {
         g.setClip(left, top, this.metrics.getViewWidth(), this.metrics.getViewHeight());
         g.setFont(font);
         if(!this.timeMode && this.requiredCount - this.collectedCount == 0) {
            this.drawMessage(g, GameMIDlet.getTip(3), left, top);
         } else {
            this.drawMessage(g, GameMIDlet.getTip(4), left, top);
         }
      }

      // Timed messages sit one font line lower than the prompts above.
      if(this.messageTime > 0) {
         g.setClip(left, top, this.metrics.getViewWidth(), this.metrics.getViewHeight());
         g.setFont(font);
         this.drawMessage(g, GameMIDlet.getTip(this.messageId), left, top + font.getHeight());
      }

      if(this.phase == 6) {
         g.setClip(left, top, this.metrics.getViewWidth(), this.metrics.getViewHeight());
         g.setFont(font);
         // The dialog box covers the lower 75% of the view, inset 6 pixels. The face is drawn from
         // the top 26 rows of commanderImage, overlapping the box's top edge.
         int boxWidth = this.metrics.getViewWidth() - 12;
         int boxHeight = this.metrics.getViewHeight() * 75 / 100;
         int boxX = left + 6;
         int boxY = top + this.metrics.getViewHeight() - boxHeight - 4;
         g.setColor(110, 36, 50);
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         int padding = 8;
         this.commanderDialog.paint(g, boxX + 4, boxY + 4 + padding);
         int faceX = boxX + this.commanderImage.getWidth() / 5;
         int faceY = boxY - padding * 2;
         g.setClip(faceX, faceY, this.commanderImage.getWidth(), 26);
         g.drawImage(this.commanderImage, faceX, faceY, Graphics.LEFT | Graphics.TOP);
         // blinking eyes and talking mouth are drawn from lower parts of the same image
         if(this.animFrame / 16 % 4 == 1) {
            g.setClip(faceX + (this.commanderImage.getWidth() - 16) / 2, faceY + 11, 16, 3);
            faceY -= 26;
            g.drawImage(this.commanderImage, faceX + (this.commanderImage.getWidth() - 16) / 2, faceY + 11, Graphics.LEFT | Graphics.TOP);
            faceY += 26;
         }

         if(this.animFrame / 4 % 2 == 1 && this.messageTime > -3000) {
            g.setClip(faceX + (this.commanderImage.getWidth() - 22) / 2, faceY + 15, 22, 9);
            faceY -= 29;
            g.drawImage(this.commanderImage, faceX + (this.commanderImage.getWidth() - 22) / 2, faceY + 15, Graphics.LEFT | Graphics.TOP);
         }
      }
   }

   /**
    * Draws a one-line box centred horizontally, two box heights plus 2 pixels above the bottom of
    * the view.
    */
   private void drawMessage(Graphics g, String message, int left, int top) {
      if(this.lastMessage != message) {
         this.lastMessage = message;
         this.messageAge = 0;
      }

      ++this.messageAge;
      Font font = this.metrics.getSmallFont();
      int boxWidth = font.stringWidth(message) + 4;
      int boxHeight = font.getHeight() + 2;
      int boxX = (this.metrics.getViewWidth() - boxWidth) / 2;
      int boxY = this.metrics.getViewHeight() - boxHeight * 2 - 2;
      // text wider than the view scrolls from its start to its end
      if(boxWidth > this.metrics.getViewWidth()) {
         // For 7 calls the start of the text shows; then it moves 1 pixel per call until its end
         // shows, and stays there. A 200-pixel box in a 176-pixel view is shifted 12, so it starts
         // at x 0, scrolls for 24 calls and stops at -24. While it scrolls, a timed message is
         // held at 1000 ms.
         if(this.messageAge < 7) {
            boxX += (boxWidth - this.metrics.getViewWidth()) / 2;
         } else if(this.messageAge < 7 + boxWidth - this.metrics.getViewWidth()) {
            boxX += (boxWidth - this.metrics.getViewWidth()) / 2 - this.messageAge + 7;
            if(this.messageTime > 0) {
               this.messageTime = 1000;
            }
         } else {
            boxX -= (boxWidth - this.metrics.getViewWidth()) / 2;
         }
      }

      g.setColor(110, 36, 50);
      g.fillRect(left + boxX, top + boxY, boxWidth, boxHeight);
      g.setColor(255, 255, 255);
      g.drawString(message, left + boxX + 2, top + boxY + 1, Graphics.LEFT | Graphics.TOP);
   }

   private void drawPlayer(Graphics g, int left, int top) {
      // Ship frame 0 while parked, frame 1 with a flame otherwise. The player is hidden while
      // dying and, outside time mode, while aboard in phases 3 and 7. playerDrawX and playerDrawY
      // record where the player was last drawn for touch input.
      if(this.shipImage != null) {
         int shipWidth = this.metrics.getShipWidth();
         int shipHeight = this.metrics.getShipHeight();
         int screenX = (this.hoverX >> 4) - this.cameraX;
         int screenY = (this.hoverY >> 4) - this.cameraY - shipHeight;
         // The ship is culled against the view. Frame 1 and the flame appear whenever hoverState
         // is not 0, and the flame switches every 9 steps while shaking and every 3 in flight.
         if(screenX >= -shipWidth && screenX <= this.metrics.getViewWidth() && screenY >= -shipHeight && screenY < this.metrics.getViewHeight()) {
            int drawX = screenX + left;
            int drawY = screenY + top;
            g.setClip(drawX, drawY, shipWidth, shipHeight);
            int offset = 0;
            if(this.hoverState != 0) {
               offset = shipWidth;
            }

            int imageX = drawX - offset % this.shipImage.getWidth();
            int imageY = drawY - offset / this.shipImage.getWidth() * shipHeight;
            g.drawImage(this.shipImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
            int flameWidth = this.metrics.getFlameWidth();
            int flameHeight = this.metrics.getFlameHeight();
            if(this.hoverState != 0) {
               int flameX = drawX + (shipWidth - flameWidth) / 2;
               int flameY = drawY + shipHeight;
               g.setClip(flameX, flameY, flameWidth, flameHeight);
               int frame = this.tickCount / 3 % 2;
               if(this.hoverState == 1) {
                  frame = this.tickCount / 9 % 2;
               }

               int flameOffset = frame * flameWidth;
               int flameImageX = flameX - flameOffset % this.flameImage.getWidth();
               int flameImageY = flameY - flameOffset / this.flameImage.getWidth() * flameHeight;
               g.drawImage(this.flameImage, flameImageX, flameImageY, Graphics.LEFT | Graphics.TOP);
            }
         }
      }

      this.drawRockets(g, left, top);
      if(this.phase != 2 && (this.phase != 7 && this.phase != 3 || this.timeMode)) {
         int drawX = left + (this.playerX >> 4) - this.cameraX;
         int drawY = top + (this.playerY >> 4) - this.cameraY - this.playerHeight;
         g.setClip(drawX, drawY, this.playerWidth, this.playerHeight);
         int offset = this.spriteFrame * this.playerWidth;
         playerDrawX = drawX;
         playerDrawY = drawY;
         int imageX = drawX - offset % this.playerImage.getWidth();
         int imageY = drawY - offset / this.playerImage.getWidth() * this.playerHeight;
         g.drawImage(this.playerImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
      }

      // The hit overlay is centred on the player and alternates between the two halves of
      // damageImage every 8 steps.
      if(this.invulnerableTime > 0 && this.phase != 3 && this.phase != 7) {
         int frameWidth = this.damageImage.getWidth() / 2;
         int playerLeft = left + (this.playerX >> 4) - this.cameraX;
         int playerTop = top + (this.playerY >> 4) - this.cameraY - this.playerHeight;
         int drawX = playerLeft + (this.playerWidth - frameWidth) / 2;
         int drawY = playerTop + (this.playerHeight - this.damageImage.getHeight()) / 2;
         g.setClip(drawX, drawY, frameWidth, this.damageImage.getHeight());
         if(this.tickCount / 8 % 2 == 1) {
            drawX -= frameWidth;
         }

         g.drawImage(this.damageImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
      }

      this.drawTurrets(g, left, top);
      this.drawSprites(g, left, top);
      this.drawJuniors(g, left, top);
   }

   /**
    * Draws digitCount glyphs from right to left, taken from a strip that holds glyph n at n *
    * digitWidth. With a suffix, the leftmost slot shows glyph 9 + suffix and every other slot a
    * digit, zeros included; without one it stops after the highest non-zero digit. Example: 42 in
    * 4 slots with suffix 1 draws glyph 10, then 0, 4, 2.
    */
   private void drawNumber(Graphics g, int x, int y, Image digits, int digitWidth, int digitCount, int value, int suffix) {
      int drawX = x + (digitCount - 1) * digitWidth;

      for(int i = 0; i < digitCount; ++i) {
         int digit = value % 10;
         value /= 10;
         if(suffix != 0 && i == digitCount - 1) {
            digit = 9 + suffix;
         }

         g.setClip(drawX, y, digitWidth, digits.getHeight());
         g.drawImage(digits, drawX - digit * digitWidth, y, Graphics.LEFT | Graphics.TOP);
         drawX -= digitWidth;
         if(suffix == 0 && value == 0) {
            break;
         }
      }
   }

   public boolean isRunning() {
      return this.running;
   }

   public boolean isFinished() {
      return this.finished;
   }

   /**
    * Touch input is turned into the same calls the keypad makes.
    */
   public void pointerPressed(int x, int y) {
      this.pressed = true;
      this.pressX = x;
      this.pressY = y;
      this.handlePress();
   }

   public void pointerReleased(int x, int y) {
      this.released = true;
      this.releaseX = x;
      this.releaseY = y;
      this.handleRelease();
   }

   /**
    * Regions are placed around the player's last drawn position: above-left, above and above-right
    * give keys 1, 2 and 3; left, on and right give 4, 5 and 6; below gives 8. They are tried in
    * that order, and their bounds are exclusive, which leaves thin gaps between them.
    */
   public void handlePress() {
      if(this.isInside(this.pressX, this.pressY, 0, 0, playerDrawX - 2, playerDrawY - 2)) {
         this.onKeyPressed(KEY_NUM1, GAME_A);
      } else if(this.isInside(this.pressX, this.pressY, playerDrawX, 0, playerDrawX + this.playerWidth, playerDrawY)) {
         this.onKeyPressed(KEY_NUM2, UP);
      } else if(this.isInside(this.pressX, this.pressY, playerDrawX + this.playerWidth + 2, 0, 240, playerDrawY - 2)) {
         this.onKeyPressed(KEY_NUM3, GAME_B);
      } else if(this.isInside(this.pressX, this.pressY, 0, playerDrawY, playerDrawX, playerDrawY + 240)) {
         this.onKeyPressed(KEY_NUM4, LEFT);
      } else if(this.isInside(this.pressX, this.pressY, playerDrawX, playerDrawY, playerDrawX + this.playerWidth, playerDrawY + this.playerHeight)) {
         this.onKeyPressed(KEY_NUM5, FIRE);
      } else if(this.isInside(this.pressX, this.pressY, playerDrawX + this.playerWidth, playerDrawY, 240, playerDrawY + this.playerHeight)) {
         this.onKeyPressed(KEY_NUM6, RIGHT);
      } else if(this.isInside(this.pressX, this.pressY, playerDrawX, playerDrawY + this.playerHeight, playerDrawX + this.playerWidth, 240)) {
         this.onKeyPressed(KEY_NUM8, DOWN);
      }
   }

   /**
    * Lifting the pointer releases every key, so all touch input stops at once.
    */
   public void handleRelease() {
      this.onKeyReleased(KEY_NUM1, GAME_A);
      this.onKeyReleased(KEY_NUM2, UP);
      this.onKeyReleased(KEY_NUM3, GAME_B);
      this.onKeyReleased(KEY_NUM4, LEFT);
      this.onKeyReleased(KEY_NUM5, FIRE);
      this.onKeyReleased(KEY_NUM6, RIGHT);
      this.onKeyReleased(KEY_NUM8, DOWN);
   }

   /**
    * Strict on every side: a point lying on any edge counts as outside.
    */
   public boolean isInside(int x, int y, int left, int top, int right, int bottom) {
      return x <= left?false:(x >= right?false:(y <= top?false:y < bottom));
   }
}
