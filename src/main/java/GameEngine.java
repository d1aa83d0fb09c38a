import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Ball, level and settings state is held in static fields; GameEngine instances are used as
 * drawables through drawAt.
 */
public final class GameEngine {

   private Image image;

   private int loadedTransforms;
   /** Frames laid side by side in the image; getFrameWidth is one of them. */
   private int frames = 1;

   /** An empty drawable; its image comes later through loadFrame. */
   GameEngine() {
   }

   GameEngine(byte[] data) {
      this(data, 1);
   }

   GameEngine(byte[] data, int frames) {
      this.image = Image.createImage(data, 0, data.length);
      this.frames = frames;
   }

   /** The left part of source, width by height pixels. */
   GameEngine(GameEngine source, int width, int height) {
      this.image = Image.createImage(source.image, 0, 0, width, height, 0);
   }

   int getWidth() {
      return image.getWidth();
   }

   int getHeight() {
      return image.getHeight();
   }

   int getFrameWidth() {
      return image.getWidth() / frames;
   }

   int getFrameHeight() {
      return image.getHeight();
   }

   void draw(Graphics g, int x, int y) {
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   void draw(Graphics g, int x, int y, int anchor) {
      g.drawImage(image, x, y, anchor);
   }

   void drawAt(Graphics g, int x, int y, int anchor) {
      g.drawImage(image, x, y, anchor);
   }

   /** Transforms are the MIDP Sprite ones: bit 1 flips vertically, bit 2 mirrors, bit 4 swaps the axes. */
   void drawTransformed(Graphics g, int x, int y, int transform) {
      drawTransformed(g, x, y, Graphics.TOP | Graphics.LEFT, transform);
   }

   void drawTransformed(Graphics g, int x, int y, int anchor, int transform) {
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }

   void drawAnchored(Graphics g, int x, int y, int anchor, int transform) {
      drawTransformed(g, x, y, anchor, transform);
   }

   void drawPart(Graphics g, int x, int y, int transform) {
      drawTransformed(g, x, y, Graphics.TOP | Graphics.LEFT, transform);
   }

   /** Draws the source columns srcX to srcX + width, height rows high, with its top left at x, y. */
   void drawRegion(Graphics g, int srcX, int width, int height, int x, int y) {
      g.drawRegion(image, srcX, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /** True while some transform of this tile image has a frame (bits 24 and up of loadedTransforms). */
   boolean hasLoadedFrames() {
      return (loadedTransforms & 0xFF000000) != 0;
   }

   /** Makes the frame for a transform; the image is decoded from data when it has none yet. */
   void loadFrame(byte[] data, byte transform) {
      if (image == null) {
         image = Image.createImage(data, 0, data.length);
      }
      loadedTransforms |= 1 << transform + 24;
   }

   private static int[] buffer;

   static int flightMode;

   private static int side;

   static int ballLane;

   private static int fromLane;

   private static int[][] runLengths = new int[][]{{640, 640}, {640, 640}, {1920, 960}, {1920, 960}, {2560, 2560}, {1280, 960}, {1920, 1920}, {1280, 960}, {1920, 1920}};

   private static int minRunScale = 640;

   private static int runScale = 1600;

   private static int runScaleStep = 64;

   private static int runScaleInterval = 2;

   static int strokeType = 1;

   private static int distance;

   private static int runLength = 1024;

   private static byte rallyLength;

   private static int ballX;

   private static int ballDepth;

   private static int ballHeight;

   static int bounceCount;

   private static boolean easing = false;

   private static int easeTarget;

   static int shotLevel;

   private static int arcIndex;

   private static int arcEnd;

   private static int arcLift;

   private static int arcSpan;

   private static GameEngine ballImage;

   private static GameEngine ballOverlay;

   private static GameEngine ballOverlayStroke0;

   private static GameEngine ballOverlayStroke2;

   private static GameEngine ballImageStroke0;

   private static GameEngine ballImageStroke2;

   private static GameEngine ballShadow;

   private static Sprite playerStrokeEffect;

   private static Sprite opponentStrokeEffect;

   private static Sprite[] trailSprites;

   private static int[] trailDepths = new int[4];

   private static int blinkTimer;

   private static int blinkIndex;

   private static boolean flashing = false;

   private static boolean turbo = false;

   private static Sprite bounceMark = null;

   private static int bounceMarkDepth;

   private static int cameraOffset;

   private static int cameraPos;

   static int centerX;

   static int bottomY;

   private static int[][][] levelData;

   private static byte totalStages;

   private static byte stagesReached = 0;

   private static byte matchState;

   private static byte currentLevel;

   private static byte stageIndex;

   private static String levelName;

   private static byte unlockedMask;

   private static byte pendingOutcome = 0;

   private static int stageTimer = 0;

   private static byte foundLevel;

   private static byte foundStage;

   private static GameCanvas canvas;

   public static Game_SuperPP_1P midlet;

   public static Thread[] workerThreads = new Thread[5];

   public static Display display;

   private static int screenHeight;

   private static int screenWidth;

   private static boolean doubleBuffer;

   private static Image bufferImage = null;

   private static String pendingUrl = null;

   private static long lastTickTime;

   private static int demoPlayLimit;

   private static int demoPlaysLeft;

   private static boolean demoEnabled;

   private static String settingsName;

   private static int canvasVariance;

   private static boolean soundEnabled;

   private static byte winningScore;

   private static int totalRounds;

   private static byte playerRoundsWon;

   private static byte opponentRoundsWon;

   private static int matchPhase;

   static LevelState player;

   private static String[] quotes = new String[6];

   private static byte bandWidth;

   private static byte bandHeight;

   private static int loadedTheme = -1;

   private static boolean themeChanged;

   private static int frameX;

   private static int frameY;

   private static int frameCount;

   private static int[] stageLayout;

   private static boolean levelChanged;

   private static String[] messageArgs = new String[2];

   private static byte gameType;

   private static int queuedState;

   private static boolean finished2;

   private static Object[] cachedObjects;

   private static int hitCounter;

   private static Sprite netSprite;


   private static void resetBall() {
      side = 0;
      fromLane = 2;
      ballLane = 2;
      runScale = 1600;
      minRunScale = 640;
      runScaleStep = 64;
      runScaleInterval = 2;
      strokeType = 1;
      shotLevel = 2;
      // Setting distance to runLength puts the run at its end, so no finish or overrun crossing fires
      // until startFlight resets it.
      runLength = distance = runLengths[shotLevel][0] * runScale >> 10;
      rallyLength = 0;
      arcIndex = 1;
      arcEnd = bandTable[shotLevel][arcIndex + 1];
      arcLift = 90;
      int offset = (bandTable[shotLevel][arcIndex] << 10) / arcEnd * arcLift >> 10;
      arcSpan = arcEnd > 0 ? arcEnd - offset : -(arcEnd + offset);
      ballHeight = 0;
      ballDepth = 0;
      ballX = 0;
      // The ease target is seven eighths of the run: 3000 - 375 = 2625.
      easeTarget = runLength - (runLength >> 3);
      easing = false;

      for (byte layer = 0; layer < 4; ++layer) {
         trailSprites[layer].setLayerSlot(1, 0);
         trailSprites[layer].clearFrame();
      }

      playerStrokeEffect.clearFrame();
      opponentStrokeEffect.clearFrame();
      bounceMark.clearFrame();
      flashing = false;
      turbo = false;
      // flightMode 0 stops update and drawBall until the next startFlight.
      flightMode = 0;
   }


   public static void startFlight(int targetLane, int newShotLevel, int variant, int newStrokeType) {
      // A new flight starts only when no flight is running or the current one is in mode 1.
      if (flightMode <= 1) {
         flightMode = 1;
         distance = 0;
         bounceCount = 0;
         // fromLane keeps the previous ballLane so ballX can slide from the old lane to the new
         // one.
         fromLane = ballLane;
         ballLane = targetLane;
         // Levels 6 and 7 are not used as given; a new shotLevel is drawn from randomRange(6, 8).
         if (newShotLevel == 6 || newShotLevel == 7) {
            newShotLevel = randomRange(6, 8);
         }

         // Example: screen size 1920 with the run at 1600 gives 1920 * 1600 >> 10 = 3000.
         runLength = runLengths[newShotLevel][variant] * runScale >> 10;
         shotLevel = newShotLevel;
         strokeType = newStrokeType;
         turbo = variant == 1;
         flashing = shotLevel <= 1 && turbo;
         easeTarget = runLength - (runLength >> 3);
         easing = false;
         // Levels 6, 7 and 8 give modes 2, 3 and 4, and every other shotLevel gives mode 1. Only mode
         // 1 turns trail flashing on.
         if ((flightMode = shotLevel - 5 + 1) > 1) {
            flashing = false;
            turbo = false;
            if (flightMode == 4) {
               // In mode 4 the ease target is moved back by half the run: with runLength 3000 it goes
               // from 2625 to 1125.
               easeTarget -= runLength >> 1;
               easing = true;
            }
         } else {
            flightMode = 1;
            ++rallyLength;
            // every few flights the run gets shorter, down to the minimum
            if (runScale > minRunScale && rallyLength % runScaleInterval == 0) {
               // With the defaults, going from 1600 down to 640 takes 15 steps of 64, one every 2
               // flights.
               runScale -= runScaleStep;
            }
         }

         // This dispatch uses the side of the previous flight, before it is toggled below.
         notifyPlayers(0 + side);
         ballX = 256 * (fromLane - 2);
         // Sides 0 and 2 become 1 and any other becomes 0, so consecutive flights alternate
         // direction.
         side = side != 0 && side != 2 ? 0 : 1;
         if (side == 1) {
            ballDepth = progressToDepth(1024);
            ballHeight = 150;
         } else {
            ballDepth = progressToDepth(0);
            ballHeight = 90;
         }

         if (shotLevel <= 1) {
            ballHeight += 40;
         }

         arcIndex = 1;
         int band = bandTable[shotLevel][arcIndex];
         arcEnd = bandTable[shotLevel][arcIndex + 1];
         arcLift = ballHeight;
         ballHeight = project(ballHeight, ballDepth);
         // This works out to about band * arcLift / arcEnd. The division is done on the value shifted
         // left by 10 so fraction bits are kept.
         int offset = (band << 10) / arcEnd * arcLift >> 10;
         arcSpan = arcEnd > 0 ? arcEnd - offset : -(arcEnd + offset);
         if (shotLevel > 0) {
            int groundY = bottomY - ballDepth;
            int frame = 0;
            Sprite strokeEffect = playerStrokeEffect;
            if (side == 1) {
               frame = 7;
               strokeEffect = opponentStrokeEffect;
            }

            if (variant == 1) {
               ++frame;
            }

            strokeEffect.setFrame(frame, false);
            strokeEffect.setOrigin(256 * (fromLane - 2), groundY - ballHeight);
         }

         blinkIndex = 3;

         for (byte layer = 0; layer < 4; ++layer) {
            trailSprites[layer].clearFrame();
            trailSprites[layer].setOrigin(ballX, bottomY - ballDepth - ballHeight - (ballImage.getFrameHeight() >> 1));
            trailDepths[layer] = ballDepth;
         }
      }

   }


   private static void updateBall(int step) {
      if (flightMode != 0) {
         for (byte layer = 0; layer < 4; ++layer) {
            trailSprites[layer].advance(step);
         }

         bounceMark.advance(step);
         playerStrokeEffect.advance(step);
         opponentStrokeEffect.advance(step);
         if (easing) {
            int remaining;
            // Past the ease target, remaining becomes 0 and the step becomes 0, which is what the
            // stop check in modes 2 and 4 waits for.
            if ((remaining = easeTarget - distance) < 0) {
               remaining = 0;
            } else if (remaining < 150) {
               remaining = 150;
            }

            // Step is scaled by remaining/1024: a step of 16 with 512 left becomes 8, and more
            // than 1024 left speeds it up.
            step = step * remaining >> 10;
         }

         distance += step;
         int band = bandTable[shotLevel][arcIndex];
         int progress;
         // progress runs from 0 to 1024 over the run. At most one band boundary is crossed per
         // update, and only while bounces remain below the count kept in bandTable[shotLevel][0].
         if ((progress = (distance << 10) / runLength) > arcEnd && arcEnd > 0 && bandTable[shotLevel][0] > bounceCount) {
            // A bandTable row is [count, band, arcEnd, band, arcEnd, ...], and arcIndex always points
            // at a band, so arcEnd sits at arcIndex + 1.
            arcIndex += 2;
            ++bounceCount;
            band = bandTable[shotLevel][arcIndex];
            arcEnd = bandTable[shotLevel][arcIndex + 1];
            arcLift = 150;
            if (side == 0 && bounceCount == 0 || side == 1 && bounceCount > 0) {
               arcLift = 90;
            }

            // The band's length is its arcEnd minus the previous band's arcEnd.
            arcSpan = arcEnd - bandTable[shotLevel][arcIndex - 1];
            if (bounceCount == 0 || bounceCount == bandTable[shotLevel][0]) {
               int offset = (band << 10) / arcEnd * arcLift >> 10;
               arcSpan = arcEnd > 0 ? arcEnd - offset : -(arcEnd + offset);
            }

            if (bounceCount > 0) {
               arcLift = 0;
            }

            if (turbo) {
               bounceMarkDepth = ballDepth;
               bounceMark.setFrame(6, false);
               bounceMark.setOrigin(ballX, bottomY - ballDepth);
            }
         }

         int local;
         if (arcIndex > 1) {
            if (band != 0) {
               // The position within the band is measured from the previous band's arcEnd.
               local = progress - bandTable[shotLevel][arcIndex - 1];
            } else {
               local = progress;
            }
         } else {
            local = progress;
         }

         // The hop is a parabola over the band, shifted up by arcLift. With band 512, arcSpan 512
         // and local 256: 256 * 1024 / 512 = 512, times (256 - 512) >> 10 gives -128, so the
         // height is 128 + arcLift. A band of 0 keeps the ball on the table.
         int height = band != 0 ? -((local << 10) / band * (local - arcSpan) >> 10) + arcLift : 0;
         ballHeight = project(height, ballDepth);
         // Each crossing test compares distance before and after this step, so it fires only on
         // the update that crosses the mark.
         switch(flightMode) {
         case 1:
            if (flightMode != 3 && distance >= runLength && distance - step < runLength) {
               notifyPlayers(2 + side);
            }
            // falls through to the overrun check
         case 3:
            // The overrun mark is a quarter past the finish, for example 3750 when runLength is 3000.
            if (distance >= runLength + (runLength >> 2) && distance - step < runLength + (runLength >> 2)) {
               notifyPlayers(4);
               flightMode = 3;
               flashing = false;
            }
            break;
         case 2:
            // In mode 2 the direction flips at half the run and the easing starts.
            if (distance >= runLength >> 1 && distance - step < runLength >> 1) {
               netSprite.setFrame(side == 1 ? 1 : 2, false);
               side = side == 1 ? 0 : 1;
               easing = true;
            }

            if (bounceCount == 0) {
               break;
            }
            // falls through to the stop check
         case 4:
            if (easing && step == 0) {
               notifyPlayers(4);
               flightMode = 3;
            }
            break;
         default:
            break;
         }

         // ballX moves in a straight line from lane fromLane to lane ballLane over the run; from
         // 2 to 3 at the halfway point it is 128.
         ballX = (ballX = 256 * (fromLane - 2)) + 256 * (ballLane - fromLane) * distance / runLength;
         // Side 1 travels the table from its far end back to the start.
         ballDepth = progressToDepth(((side == 1 ? runLength - distance : distance) << 10) / runLength);
         if (flashing) {
            // Travel is counted rather than frames: one layer changes frame for every 100 units,
            // from layer 3 down to 0.
            if ((blinkTimer -= step) <= 0) {
               trailSprites[blinkIndex].setFrame(shotLevel == 0 ? 5 : 4, false);
               if (--blinkIndex < 0) {
                  blinkIndex = 3;
               }

               blinkTimer = 100;
            }

            // trail: each layer takes the previous position of the one before it
            for (byte layer = 3; 0 < layer; --layer) {
               trailSprites[layer].setOrigin(trailSprites[layer - 1].originX, trailSprites[layer - 1].originY);
               trailDepths[layer] = trailDepths[layer - 1];
            }

            trailSprites[0].setOrigin(ballX, bottomY - ballDepth - ballHeight - (ballImage.getFrameHeight() >> 1));
            trailDepths[0] = ballDepth;
         }

         int cameraDelta;
         if ((cameraDelta = (ballLane - 2 << 8) - cameraPos) != 0 && distance < runLength) {
            // The extra runLength/16 keeps the divisor positive as long as distance is below runLength. On
            // side 1 the span is also widened during the first half, which slows the camera there.
            int span = runLength - distance + (runLength >> 4);
            if (side == 1 && distance < runLength >> 1) {
               span += (runLength >> 1) - distance << 1;
            }

            int move;
            // The move is clamped so the camera never overshoots its target.
            if (Math.abs(move = (cameraDelta << 10) / span * step >> 10) > Math.abs(cameraDelta)) {
               move = cameraDelta;
            }

            // The camera position is scaled by (302 - 3/4 of the width) / 302; a width of 240
            // gives 122/302, so 256 becomes 103.
            cameraOffset = (cameraPos += move) * (302 - (screenWidth - (screenWidth >> 2))) / 302;
         }

      }
   }


   private static void drawBall(Graphics graphics, byte pass) {
      if (flightMode != 0) {
         int travelled = distance;
         if (side == 1) {
            travelled = runLength - distance;
         }

         int drawX = cameraRelative(project(ballX, ballDepth), ballDepth) + centerX;
         int drawY = bottomY - ballDepth;
         // Pass 0 draws the trail layers behind the body on side 1 and in front of it on side 0.
         if (pass == 0) {
            byte layer;
            if (side == 1) {
               for (layer = 0; layer < 4; ++layer) {
                  trailSprites[layer].paintAt(0, trailDepths[layer], graphics);
               }
            }

            if (travelled >= 0 && travelled <= runLength) {
               ballShadow.drawAt(graphics, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            }

            GameEngine body = ballImage;
            if (strokeType == 0) {
               body = ballImageStroke0;
            }

            if (strokeType == 2) {
               body = ballImageStroke2;
            }

            body.drawAt(graphics, drawX, drawY - ballHeight, Graphics.BOTTOM | Graphics.HCENTER);
            if (side == 0) {
               for (layer = 0; layer < 4; ++layer) {
                  trailSprites[layer].paintAt(0, trailDepths[layer], graphics);
               }
            }

            bounceMark.paintAt(0, bounceMarkDepth, graphics);
         } else if (pass == 1 && (side != 0 || distance <= runLength)) {
            GameEngine overlay = ballOverlay;
            if (strokeType == 0) {
               overlay = ballOverlayStroke0;
            }

            if (strokeType == 2) {
               overlay = ballOverlayStroke2;
            }

            overlay.drawAt(graphics, drawX, drawY - ballHeight, Graphics.BOTTOM | Graphics.HCENTER);
         }

      }
   }


   private static int[] createBitSet(int size) {
      // Rounds up to whole ints: a size of 33 needs 2, and a size of 0 needs none.
      return new int[(size + 31) / 32];
   }


   private static boolean isBitSet(int[] bits, int index) {
      // Index / 32 selects the int and index % 32 the bit within it.
      return (bits[index / 32] & 1 << index % 32) != 0;
   }


   public static void resetCamera() {
      // Snaps the camera to its target lane, using the same scaling that update eases toward.
      cameraOffset = (cameraPos = ballLane - 2 << 8) * (302 - (screenWidth - (screenWidth >> 2))) / 302;
   }


   // maps a progress value in [-1024, 1024] to a depth along the table
   private static int progressToDepth(int position) {
      // At -1024 the divisor would be zero, so the position is moved to -924 instead.
      if (position == -1024) {
         position += 100;
      }

      // Position 0 gives 228 + 0 - 228 = 0 and position 1024 gives 228 - 4 - 114 = 110, so the
      // depth runs from 0 at the near end to 110 at the far end, the same range project expects.
      return 228 + (position * -4 >> 10) + -233472 / (position + 1024);
   }


   // scales a horizontal offset for perspective at the given depth
   public static int project(int value, int depth) {
      // Depth 0 scales by about 302/1024 and depth 110 by about 136/1024, so a value of 1024
      // projects to 302 near and 136 far.
      return ((depth * 136 + 302 * (110 - depth)) * value >> 10) / 110;
   }


   public static int cameraRelative(int value, int depth) {
      return value - project(cameraOffset, depth);
   }


   private static void loadLevel(byte levelNo, byte stageNo) {
      currentLevel = levelNo;
      stageIndex = stageNo;
      levelName = getString(levelData[currentLevel][0][0] + 570360111);
      int[] layout = levelData[currentLevel][1 + stageIndex];
      // Layout fields are read again only when a different layout array is selected.
      if (stageLayout != layout) {
         stageLayout = layout;
         totalRounds = layout[8];
         int frameOffset = stageLayout[6] << 1;
         frameY = LevelState.dataA[frameOffset + 1];
         frameX = LevelState.dataA[frameOffset];
         frameCount = stageLayout[7];
         winningScore = (byte)stageLayout[9];
         levelChanged = true;
      }

      int theme = stageLayout[5];
      if (loadedTheme != theme) {
         // loadedTheme -1 means no theme has been loaded yet, so there is nothing to release.
         if (loadedTheme != -1) {
            player.sprite = null;
            player.script = null;
            cachedObjects = null;

            for (int index = 0; index < 3; ++index) {
               quotes[index] = null;
            }
         }

         loadedTheme = theme;
         // dataA holds pairs, so an entry index is doubled to reach its first value and the second
         // value follows it.
         int bandOffset = LevelState.dataB[3 * loadedTheme] << 1;
         bandHeight = LevelState.dataA[bandOffset + 1];
         bandWidth = LevelState.dataA[bandOffset];
         themeChanged = true;
      }

      if (levelData[currentLevel][0][2] == 1) {
         gameType = 3;
      }

   }


   private static void setMatchState(byte state) {
      stageTimer = 0;
      matchState = state;
      switch(state) {
         case 2:
            int dialogType = 3;
            pendingOutcome = 0;
            String title;
            String message;
            if (matchPhase == 8) {
               title = getString(570360343);
               message = getString(570360383);
               dialogType = 3;
               if (gameType == 0) {
                  setMatchPhase(1);
                  int lastLevel = currentLevel;
                  int stageNo = stageIndex + 1;
                  int stagesBefore = 0;

                  // Stages are counted from level 1 upward; row 0 of each level is a header, not a
                  // stage.
                  for (int levelNo = 1; levelNo < lastLevel; ++levelNo) {
                     stagesBefore += levelData[levelNo].length - 1;
                  }

                  byte reached;
                  // stagesReached records the highest overall stage reached and is saved only when it
                  // rises.
                  if ((reached = (byte)(stagesBefore + stageNo)) > stagesReached) {
                     stagesReached = reached;
                     if (reached == 1) {
                        pendingOutcome = 1;
                     }

                     saveSettings();
                  }

                  // If stages remain in this level, the next stage is loaded. Otherwise the level
                  // is marked unlocked and play moves on to the next level.
                  if (levelData[currentLevel].length - 1 > stageIndex + 1) {
                     message = new StringBuffer().append(message).append("\n\n").append(getString(570360389)).toString();
                     loadLevel(currentLevel, (byte)(stageIndex + 1));
                     setRoundsWon((byte)0, (byte)0);
                     startMatch();
                     saveGame(false);
                  } else {
                     title = getString(570360396);
                     messageArgs[0] = levelName;
                     message = formatMessage(getString(570360399), messageArgs);
                     messageArgs[0] = null;
                     if ((unlockedMask & 1 << currentLevel) == 0) {
                        unlockedMask = (byte)(unlockedMask | 1 << currentLevel);
                        saveSettings();
                     }

                     if (levelData.length > currentLevel + 1) {
                        stageTimer = 0;
                        loadLevel((byte)(currentLevel + 1), (byte)0);
                        setRoundsWon((byte)0, (byte)0);
                        startMatch();
                        saveGame(false);
                        message = new StringBuffer().append(message).append("\n\n").append(getString(570360387)).toString();
                        // A next level with flag 1 that is already unlocked is skipped over.
                        if (levelData[currentLevel][0][2] == 1) {
                           if ((unlockedMask & 1 << currentLevel) != 0) {
                              gameType = 0;
                              loadLevel((byte)(currentLevel + 1), (byte)0);
                              saveGame(false);
                           } else {
                              pendingOutcome = 2;
                           }
                        }
                     } else {
                        dialogType = 1;
                        saveGame(true);
                        // After the last level, currentLevel ends up equal to levelData.length.
                        ++currentLevel;
                        if (levelData.length == currentLevel) {
                           message = new StringBuffer().append(message).append("\n\n").append(getString(570360351)).toString();
                        }
                     }
                  }
               } else if (gameType == 1) {
                  message = new StringBuffer().append(message).append("\n\n").append(getString(570360384)).toString();
               } else if (gameType == 3) {
                  // gameType 3 is set by loadLevel for a flagged level, and this branch moves past
                  // that level.
                  setMatchPhase(1);
                  if ((unlockedMask & 1 << currentLevel) == 0) {
                     unlockedMask = (byte)(unlockedMask | 1 << currentLevel);
                     saveSettings();
                  }

                  stageTimer = 0;
                  gameType = 0;
                  loadLevel((byte)(currentLevel + 1), (byte)0);
                  setRoundsWon((byte)0, (byte)0);
                  startMatch();
                  saveGame(false);
                  String heading = getString(570360288);
                  message = new StringBuffer().append(heading).append("\n\n").append(getString(570360387)).toString();
               }

               hitCounter = 0;
            } else {
               playerRoundsWon = 0;
               opponentRoundsWon = 0;
               if (gameType == 0) {
                  saveGame(false);
               }

               title = getString(570360346);
               message = new StringBuffer().append(getString(570360410)).append("\n\n").append(getString(570360384)).toString();
            }

            setTitles(message, title, dialogType);
            queuedState = 104;
            if (matchPhase == 8 && gameType == 0) {
               finished2 = true;
               return;
            }
            break;
         case 5:
            if ((unlockedMask & 1 << currentLevel) == 0) {
               unlockedMask = (byte)(unlockedMask | 1 << currentLevel);
               saveSettings();
               return;
            }
            break;
         case 7:
            pendingOutcome = 0;
            setTitles(getString(570360377), getString(570360341), 3);
            queuedState = 104;
            break;
         case 8:
            pendingOutcome = 0;
            setTitles(getString(570360285), getString(570360286), 3);
            queuedState = 104;
            return;
         default:
            break;
      }
   }


   // finds the level and the stage within it for an overall stage number
   private static void locateLevel(int overallStage, boolean skipSpecial) {
      foundLevel = 0;
      byte stagesInLevel = 0;
      // The overall stage number wraps modulo totalStages before it is looked up.
      foundStage = (byte)(overallStage % totalStages);

      while(foundStage >= stagesInLevel && foundLevel < levelData.length - 1) {
         foundStage = (byte)(foundStage - stagesInLevel);
         stagesInLevel = (byte)(levelData[++foundLevel].length - 1);
         // With skipSpecial, a flagged level's stages are not counted, and a stage that lands
         // inside one maps to stage 0 of the following level.
         if (skipSpecial && levelData[foundLevel][0][2] == 1) {
            if (foundStage >= stagesInLevel) {
               stagesInLevel = 0;
               continue;
            }

            foundStage = 0;
            ++foundLevel;
         }
      }

   }


   public static GameCanvas createCanvas() {
      canvas = new GameCanvas();
      display = Display.getDisplay(midlet);
      // A non-numeric value makes parseInt throw here.
      canvasVariance = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Canvas-Variance", "0"));
      demoEnabled = parseBoolean(midlet.getPropertyOrDefault("Glu-Demo-Enabled", null));
      doubleBuffer = parseBoolean(midlet.getPropertyOrDefault("Glu-Use-Double-Buffer", null));
      setCanvasSize(canvas.getWidth(), canvas.getHeight());
      return canvas;
   }


   private static void loadSettings() {
      boolean loaded = false;
      if (hasStore(0)) {
         try {
            // The record holds sound, unlock mask, menu count and then high scores. A record that
            // cannot be read is deleted before the exception is raised.
            byte[] data = readStore(0, 1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            soundEnabled = stream.readBoolean();
            unlockedMask = stream.readByte();
            stagesReached = stream.readByte();
            readHighScores(stream);
            loaded = true;
         } catch (IOException e) {
            deleteStore(0);
            throw new RuntimeException("Control:  Could not load settings");
         }
      }

      if (!loaded) {
         unlockedMask = 0;
         stagesReached = 0;
         initDefaultScores(settingsName);
      }

      if (demoEnabled) {
         if (hasStore(2)) {
            byte[] demoData = readStore(2, 1);
            demoPlaysLeft = demoData[0];
         } else {
            demoPlaysLeft = demoPlayLimit;
         }
      }

   }


   private static void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(soundEnabled);
         out.writeByte(unlockedMask);
         out.writeByte(stagesReached);
         if (!demoEnabled) {
            writeScores(out);
         }

         // pad the record to a fixed size of 512 bytes
         int padding = 512 - bytes.size();

         while(true) {
            int left = padding--;
            if (left <= 0) {
               bytes.close();
               writeStore(0, 1, bytes.toByteArray());
               return;
            }

            bytes.write(0);
         }
      } catch (IOException e) {
      }
   }


   public static void setCanvasSize(int width, int height) {
      int adjustedHeight = height + canvasVariance;
      // The buffer is only ever made larger; a smaller canvas keeps the bigger image.
      if (doubleBuffer && (adjustedHeight > screenHeight || width > screenWidth)) {
         // The old image is released before the new one is allocated, so it can be reclaimed
         // first.
         bufferImage = null;
         bufferImage = Image.createImage(width, adjustedHeight);
      }

      screenWidth = width;
      screenHeight = adjustedHeight;
   }

    private static int originX;

    private static int originY;

    private static GameEngine instance;

    private static GameEngine backgroundSprite;

    private static GameEngine foregroundSprite;

    private static GameEngine overlaySprite;

    private static Sprite backgroundLayer;

    private static int idleThreshold = 0;

    private static boolean repaintPending = true;

    private static boolean paused = true;

    private static long lastDelta;

    private static long totalTime;

    public static int frameDelayMode = 0;

    private static Thread mainThread;

    private static Thread runningThread;

    private static boolean demoExpired = false;

    private static String demoUrl;

    private static String demoBuyText;

    private static String demoPromptText;

    private static String demoLockedText;

    private static String demoBuyItem;

    private static String demoPlaysText;

    private static String demoOverText;

    private static String demoLimitText;

    private static int demoLevelLimit;

    private static int demoLevelsPlayed;

    private static String[] freeTrialLabels = {"Free Trial", "Test gratuit", "Gratis-Demo", "Prova gratuita",
            "Aval. Gr\u00c3\u00a1tis", "Prueba gratis"};

    private static String upsellUrl;

    private static String wapType;

    private static boolean upsellEnabled;

    private static boolean cheatsEnabled;

    private static boolean noSettings;

    public static boolean ignoreNotify;

    private static String midletVersion;

    private static boolean fullRedraw;

    private static int redrawMask;

    private static int timeScale;

    static int slowMotionTimer;

    private static int rallyState;

    private static int rallyTimer;

    private static byte playerScore;

    private static byte opponentScore;

    private static Sprite scoreAnim;

    private static GameEngine[] digitImages = new GameEngine[4];

    private static int[] scoreDigits = new int[4];

    private static byte challengeStep;

    private static String statusText;

    private static Font font;

    private static int fontHeight;

    private static int[] highScores = new int[5];

    private static String[] playerNames = new String[5];

    private static int[] timerPeriods = new int[2];

    private static int pressedKeys;

    private static int pendingKeys;

    private static int heldKeys;

    private static int leftKeyCode;

    private static int rightKeyCode;

    private static int backKeyCode;

    private static boolean softkeysReversed;

    private static Command plusCommand;

    private static Command minusCommand;

    private static char[] selectLabel;

    private static char[] backLabel;

    private static char[] cancelLabel;

    private static char[] okLabel;

    private static GameEngine softkeyIcons;

    private static int leftPriority;

    private static int rightPriority;

    private static int timeRemaining;

    private static byte[] playerRoundScores = new byte[16];

    private static byte[] opponentRoundScores = new byte[16];

    private static byte roundIndex;

    private static int phaseTimer;

    private static LevelState opponent;

    private static char[][] playerQuoteRows;

    private static char[][] opponentQuoteRows;

    private static char[][] messageRows;

    private static int keysPressed;

    private static int keysHeld;

    private static int frameDelta;

    private static boolean inputLocked;

    private static int loadBase;

    private static int loadIncrement;

    private static int loadElapsed;

    private static int exitKey;

    private static String dialogText;

    private static String dialogCaption;

    static boolean loading;

    private static boolean skipSoftkeys;

    private static int swingKey;

    private static int activeKey;

    private static GameEngine hintSprite;

    private static int hintY;

    private static int hintTimer;

    private static int hintFrame;

    private static boolean testLocalisation;

    private static Hashtable resourceCache = new Hashtable();

    private static String[] localeCodes;

    private static String[] localeNames;

    private static int[] localeOffsets;

    private static int[] resourceOffsets;

    private static int localeIndex;

    private static GameEngine resultsTitleSprite;

    private static int visibleResultRows;

    private static boolean resultsScrollable;

    private static int firstResultRow;

    private static int roundsPlayed;

    private static int columns;

    public static int gameState = 2;

    private static boolean inGameMenu;

    private static boolean lastAnswerYes;

    private static int yesState;

    private static int noState;

    private static String promptText;

    private static int returnState;

    private static String demoMessage;

    private static String launchUrl;

    private static Vector menuItems = new Vector();

    private static int[] stateStack = new int[16];

    private static int stackSize;

    private static String[] mainMenuItems;

    private static String[] modeMenuItems;

    private static String[] continueMenuItems;

    private static String[] stageMenuItems;

    private static String[] challengeMenuItems;

    private static String[] yesNoItems;

    private static String[] pauseMenuItems;

    private static int clockAccumulator;

    private static int splashX;

    private static int splashY;

    private static int logoTravel;

    private static int logoBounce;

    private static int splashCounter;

    private static int logoX;

    private static int logoY;

    private static GameEngine logoSprite;

    private static GameEngine currentSprite;

    private static GameEngine[] splashFrames;

    private static boolean hasBorders;

    private static GameEngine[] borderSprites;

    private static GameEngine headerSprite;

    private static int headerHeight;

    private static GameEngine listItemSprite;

    private static GameEngine cursorIcon;

    private static GameEngine selectedRowSprite;

    private static int promptTimer;

    private static int splashIndex;

    private static int introTimer;


    /**
     * Runs the whole game on the calling thread: one pass per tick reads input, advances the
     * current state, switches state when asked to, then repaints and sleeps. Only one thread runs
     * the loop at a time. Setting mainThread to anything other than the running thread makes the
     * loop exit at the top of the next pass, and runningThread is then cleared so another caller
     * can take over.
     */
    public static void gameLoop() {
        Thread thread = Thread.currentThread();
        // The handover check runs while holding the canvas monitor, so a second caller of gameLoop
        // blocks here until the first one has either claimed runningThread or given up. The 50 ms
        // sleeps below happen while this monitor is still held.
        synchronized (canvas) {
            // wait until a previous loop thread has left, unless this thread was replaced meanwhile
            while (runningThread != null) {
                if (mainThread != thread) {
                    return;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {}
            }
            runningThread = thread;
        }
        // The loop condition is checked only between ticks. Clearing mainThread (exit state 39, or
        // any exception) therefore always lets the current tick finish before the loop ends.
        while (mainThread == runningThread) {
            try {
                long now;
                long elapsed;
                // spin until at least 10 ms have passed since the last tick
                while ((elapsed = (now = System.currentTimeMillis()) - lastTickTime) < 10L) {}
                lastTickTime = now;
                // An idleThreshold of 0, the default, turns this check off. Otherwise a tick gap
                // longer than the threshold puts the game to sleep before the gap is clamped
                // below.
                if (idleThreshold > 0 && elapsed > idleThreshold) {
                    haltApp(false);
                }
                // A gap over one second, for example after the device suspended the thread, is
                // replaced by the previous tick's length. Without this, timers and players would
                // jump forward by the whole gap. lastDelta only ever stores gaps of 1000 ms or
                // less.
                if (elapsed > 1000L) {
                    elapsed = lastDelta;
                } else {
                    lastDelta = elapsed;
                }
                if (paused) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ignored) {}
                } else {
                    synchronized (midlet) {
                        // The pending key bits are copied and cleared together inside the midlet
                        // monitor. A press recorded before this point is therefore handled by one
                        // tick only, and presses arriving during the tick wait for the next one.
                        pressedKeys = pendingKeys;
                        pendingKeys = 0;
                        int delta = (int) elapsed;
                        int anyKey = pressedKeys != 0 ? 1 : 0;
                        int currentPopupType = screenType;
                        boolean backPressed = isKeyHeld(8388608);
                        boolean selectPressed = isKeyHeld(16777216);
                        int nextState = 0;
                        splashX = logoX;
                        splashY = logoY;
                        if (gameState >= 100) {
                            int clockRunning = matchPhase >= 3 && matchPhase <= 5 ? 1 : 0;
                            // The match clock only runs in phases 3 to 5 and never goes below
                            // zero. It loses one unit per 500 ms of accumulated tick time, and the
                            // remainder is carried over. For example, ticks of 30 ms reach 510
                            // after 17 ticks, decrement once, and keep 10.
                            if (gameState == 101 && clockRunning != 0 && timeRemaining > 0
                                    && (clockAccumulator += delta) > 500) {
                                clockAccumulator -= 500;
                                timeRemaining--;
                            }
                            // In demo mode the in-game update is skipped once the demo level limit
                            // is reached or play has gone past level 1. Progress past level 1 is
                            // wiped first. The forced state 36 then bypasses the normal state
                            // switch below through the nextState != 36 check.
                            if (demoEnabled && demoLevelLimit > 0 && (demoLevelsPlayed >= demoLevelLimit || currentLevel > 1)) {
                                if (currentLevel > 1) {
                                    resetProgress();
                                }
                                demoExpired = true;
                                demoMessage = demoLimitText;
                                nextState = 36;
                            }
                            if (nextState != 36) {
                                int stepDelta = delta;
                                frameDelta = delta;
                                boolean menuPressed = isKeyHeld(2097152);
                                // A state queued from elsewhere is taken exactly once. When one is
                                // present, the per-state update below is skipped for this tick and
                                // the queued state wins.
                                int targetState = queuedState;
                                queuedState = 0;
                                if (targetState == 0) {
                                    stateSwitch: switch (gameState) {
                                        case 100:
                                            targetState = 102;
                                            break;
                                        case 101:
                                            if (!menuPressed && !inputLocked) {
                                                keysPressed = pressedKeys;
                                                keysHeld = heldKeys;
                                                if (cheatsEnabled) {
                                                    if ((keysPressed & 0x80000) != 0) {
                                                        // With cheats enabled, one key puts the player one
                                                        // point short of winningScore with the opponent at
                                                        // zero. Another key does the reverse. Both the live
                                                        // score and the per-round slot are written so the
                                                        // two stay equal.
                                                        playerScore = playerRoundScores[roundIndex] = (byte) (winningScore - 1);
                                                        opponentRoundScores[roundIndex] = 0;
                                                        opponentScore = 0;
                                                    }
                                                    if ((keysPressed & 0x20000) != 0) {
                                                        playerRoundScores[roundIndex] = 0;
                                                        playerScore = 0;
                                                        opponentScore = opponentRoundScores[roundIndex] = (byte) (winningScore - 1);
                                                    }
                                                }
                                                switch (gameType) {
                                                    case 0:
                                                    case 1:
                                                    case 3:
                                                    case 4:
                                                        {
                                                            int rallyDelta = stepDelta;
                                                            targetState = 0;
                                                            // exitChoice starts as the key the last dialog was
                                                            // closed with (4194304 for confirm, 2097152 for the
                                                            // other choice; see states 103/104). State 8 may
                                                            // rewrite it below before it is tested.
                                                            int skipPressed = (keysPressed & 0x10) != 0 ? 1 : 0;
                                                            int exitChoice = exitKey;
                                                            switch (matchState) {
                                                                case 0:
                                                                    // The match intro runs for 2000 ms. The skip key
                                                                    // jumps the timer straight to the end, and the state
                                                                    // then moves on within the same tick.
                                                                    stageTimer += rallyDelta;
                                                                    if (skipPressed != 0) {
                                                                        stageTimer = 2000;
                                                                    }
                                                                    if (stageTimer >= 2000) {
                                                                        matchState = 1;
                                                                    }
                                                                    break stateSwitch;
                                                                case 1:
                                                                    {
                                                                        if (matchPhase != 8 && matchPhase != 9) {
                                                                            int step = rallyDelta;
                                                                            phaseTimer += step;
                                                                            int firePressed = (keysPressed & 0x10) != 0 ? 1 : 0;
                                                                            switch (matchPhase) {
                                                                                case 0:
                                                                                    {
                                                                                        int skip = (keysPressed & 0x10) != 0 ? 1 : 0;
                                                                                        introTimer += step;
                                                                                        // Each intro step has a fixed length: 1500, 5000,
                                                                                        // 5500, 5500 and 500 ms. The skip key jumps to the
                                                                                        // end of the current step, except step 4, which
                                                                                        // cannot be skipped. Step 0 goes to step 1 only when
                                                                                        // isNewGame is set and otherwise goes straight
                                                                                        // to step 2.
                                                                                        switch (introStep) {
                                                                                            case 0:
                                                                                                if (skip != 0) {
                                                                                                    introTimer = 1500;
                                                                                                }
                                                                                                if (introTimer >= 1500) {
                                                                                                    setIntroStep(isNewGame ? (byte) 1 : (byte) 2);
                                                                                                }
                                                                                                break;
                                                                                            case 1:
                                                                                                if (skip != 0) {
                                                                                                    introTimer = 5000;
                                                                                                }
                                                                                                if (introTimer >= 5000) {
                                                                                                    // The player's quote is wrapped to the space left
                                                                                                    // beside the title box, minus four text margins. The
                                                                                                    // opponent's quote uses a fixed 54-pixel allowance
                                                                                                    // instead.
                                                                                                    int titleWidth = footerLayer.clipBounds[2] - footerLayer.clipBounds[0];
                                                                                                    // quotes holds stageLayout[0] player lines followed
                                                                                                    // by stageLayout[1] opponent lines. The opponent
                                                                                                    // pick is therefore offset by stageLayout[0].
                                                                                                    playerQuoteRows = wrapText(quotes[randomRange(0, stageLayout[0])],
                                                                                                            screenWidth - titleWidth - (borderWidth << 2));
                                                                                                    opponentQuoteRows = wrapText(quotes[stageLayout[0] + randomRange(0, stageLayout[1])],
                                                                                                            screenWidth - 54 - (borderWidth << 2));
                                                                                                    setIntroStep((byte) (introStep + 1));
                                                                                                }
                                                                                                break;
                                                                                            case 2:
                                                                                            case 3:
                                                                                                if (skip != 0) {
                                                                                                    introTimer = 5500;
                                                                                                }
                                                                                                if (introTimer >= 5500) {
                                                                                                    setIntroStep((byte) (introStep + 1));
                                                                                                }
                                                                                                break;
                                                                                            case 4:
                                                                                                if (introTimer >= 500) {
                                                                                                    setIntroStep((byte) 5);
                                                                                                }
                                                                                                break;
                                                                                            default:
                                                                                                break;
                                                                                        }
                                                                                        // Once step 5 is reached, challenge-style game types
                                                                                        // (3 and above) go to phase 5, and the others to
                                                                                        // phase 4.
                                                                                        if (introStep == 5) {
                                                                                            setMatchPhase(gameType >= 3 ? 5 : 4);
                                                                                        }
                                                                                        break;
                                                                                    }
                                                                                case 3:
                                                                                    updateScene(step);
                                                                                    player.updateTimer(step);
                                                                                    opponent.updateTimer(step);
                                                                                    // Phase 3 lasts at most 10 seconds. A stageLayout[4]
                                                                                    // of -1 ends it on the first tick.
                                                                                    if (phaseTimer <= 10000 && stageLayout[4] != -1) {
                                                                                        break;
                                                                                    }
                                                                                    setMatchPhase(5);
                                                                                    break;
                                                                                case 4:
                                                                                    updateScene(step);
                                                                                    // A round break ends on the fire key or after 2
                                                                                    // seconds. The match ends once either side has won
                                                                                    // more than half of totalRounds (2 of 3, for
                                                                                    // example). Otherwise both scores for the current
                                                                                    // round slot are zeroed and play resumes in phase 3.
                                                                                    if ((firePressed | (phaseTimer > 2000 ? 1 : 0)) != 0) {
                                                                                        messageRows = null;
                                                                                        if (playerRoundsWon > totalRounds >> 1) {
                                                                                            setMatchPhase(7);
                                                                                        } else if (opponentRoundsWon > totalRounds >> 1) {
                                                                                            setMatchPhase(7);
                                                                                        } else {
                                                                                            byte[] playerScores = playerRoundScores;
                                                                                            byte playerSlot = roundIndex;
                                                                                            byte[] opponentScores = opponentRoundScores;
                                                                                            byte opponentSlot = roundIndex;
                                                                                            opponentScore = 0;
                                                                                            opponentScores[opponentSlot] = 0;
                                                                                            playerScore = 0;
                                                                                            playerScores[playerSlot] = 0;
                                                                                            setMatchPhase(3);
                                                                                        }
                                                                                    }
                                                                                    break;
                                                                                case 5:
                                                                                    {
                                                                                        if (cheatsEnabled && (rallyState == 3 || rallyState == 4 || rallyState == 5)
                                                                                                && (keysPressed & 0x100000) != 0) {
                                                                                            player.gauge = 100;
                                                                                        }
                                                                                        rallyTimer += step;
                                                                                        updateScene(step);
                                                                                        // Slow motion ends on the tick its timer crosses
                                                                                        // zero, and speed returns to exactly 1024. A timer
                                                                                        // already at 0 or below is left alone.
                                                                                        if (slowMotionTimer > 0 && (slowMotionTimer -= step) <= 0) {
                                                                                            timeScale = 1024;
                                                                                        }
                                                                                        switch (rallyState) {
                                                                                            case 0:
                                                                                            case 2:
                                                                                                scoreAnim.advance(step);
                                                                                                player.updateTimer(step);
                                                                                                opponent.updateTimer(step);
                                                                                                updateBall(step);
                                                                                                // Two seconds into a rally state 0 or 2, the round
                                                                                                // banners and effects are cleared and the current
                                                                                                // scores are stored into this round's slots. This
                                                                                                // must happen before nextServeState() is consulted.
                                                                                                if (rallyTimer > 2000) {
                                                                                                    statusText = null;
                                                                                                    GameEngine[] firstRef = digitImages;
                                                                                                    GameEngine[] secondRef = digitImages;
                                                                                                    GameEngine[] thirdRef = digitImages;
                                                                                                    digitImages[3] = null;
                                                                                                    thirdRef[2] = null;
                                                                                                    secondRef[1] = null;
                                                                                                    firstRef[0] = null;
                                                                                                    scoreAnim.clearFrame();
                                                                                                    for (int slot = 0; slot < 4; slot++) {
                                                                                                        if (scoreDigits[slot] != -1) {
                                                                                                            scoreDigits[slot] = -1;
                                                                                                        }
                                                                                                    }
                                                                                                    playerRoundScores[roundIndex] = playerScore;
                                                                                                    opponentRoundScores[roundIndex] = opponentScore;
                                                                                                    setRallyState(nextServeState());
                                                                                                }
                                                                                                break;
                                                                                            case 5:
                                                                                                {
                                                                                                    // When several direction keys are pressed in the
                                                                                                    // same tick, the last one tested wins. The order of
                                                                                                    // precedence is 0x80, then 0x10, then 0x100.
                                                                                                    int direction = 0;
                                                                                                    if ((keysPressed & 0x100) != 0) {
                                                                                                        direction = 256;
                                                                                                    }
                                                                                                    if ((keysPressed & 0x10) != 0) {
                                                                                                        direction = 16;
                                                                                                    }
                                                                                                    if ((keysPressed & 0x80) != 0) {
                                                                                                        direction = 128;
                                                                                                    }
                                                                                                    // The special move needs all of the following:
                                                                                                    // flightMode 1; a normal match, or step 5 of a
                                                                                                    // challenge; either side 0, or distance
                                                                                                    // below max plus an eighth; full gauge; and
                                                                                                    // checkSlot(262) accepting it. With max 1024
                                                                                                    // that threshold is 1024 + 128 = 1152. checkSlot is
                                                                                                    // called last, so it only runs once every other
                                                                                                    // condition holds.
                                                                                                    if ((keysPressed & 0x200) != 0 && flightMode == 1
                                                                                                            && (gameType < 3 || challengeStep == 5)
                                                                                                            && (side == 0 || distance < runLength + (runLength >> 3))
                                                                                                            && player.gauge >= 100 && player.checkSlot(262)) {
                                                                                                        effectAnim.setFrame(23, true);
                                                                                                        if (side == 1) {
                                                                                                            // The charge time left sets the slow-motion speed on
                                                                                                            // the 1024-equals-normal scale. For example, with
                                                                                                            // max 1024 and distance 374: (650 << 10) /
                                                                                                            // 1300 = 512, which is half speed. A result under
                                                                                                            // 100 becomes a full stop (0). That includes any
                                                                                                            // negative value, when distance is past
                                                                                                            // max. The result is capped at 1024.
                                                                                                            if ((timeScale = ((timeScale = runLength - distance) << 10) / 1300) < 100) {
                                                                                                                timeScale = 0;
                                                                                                            }
                                                                                                            if (timeScale > 1024) {
                                                                                                                timeScale = 1024;
                                                                                                            }
                                                                                                        }
                                                                                                        playSound(0, false);
                                                                                                    }
                                                                                                    // A direction is latched only when none is held. It
                                                                                                    // is released by checkSlot(260) once its bit is no
                                                                                                    // longer held, so a second direction pressed while
                                                                                                    // the first is still held is ignored.
                                                                                                    if (direction != 0 && swingKey == 0) {
                                                                                                        swingKey = direction;
                                                                                                        player.checkSlot(259);
                                                                                                    }
                                                                                                    if (swingKey != 0 && (keysHeld & swingKey) == 0) {
                                                                                                        player.checkSlot(260);
                                                                                                        hintFrame = 0;
                                                                                                        hintTimer = 0;
                                                                                                        swingKey = 0;
                                                                                                    }
                                                                                                    // activeKey is cleared at the start of every tick
                                                                                                    // and set again only while the key stays held
                                                                                                    // without a new press. A fresh press fires checkSlot
                                                                                                    // directly instead.
                                                                                                    if (activeKey == 257) {
                                                                                                        activeKey = -1;
                                                                                                    }
                                                                                                    if ((keysPressed & 0x40) != 0) {
                                                                                                        player.checkSlot(257);
                                                                                                    } else if ((keysHeld & 0x40) != 0) {
                                                                                                        activeKey = 257;
                                                                                                    }
                                                                                                    if (activeKey == 258) {
                                                                                                        activeKey = -1;
                                                                                                    }
                                                                                                    if ((keysPressed & 0x20) != 0) {
                                                                                                        player.checkSlot(258);
                                                                                                    } else if ((keysHeld & 0x20) != 0) {
                                                                                                        activeKey = 258;
                                                                                                    }
                                                                                                }
                                                                                                // falls through into the time-scaled update
                                                                                            case 1:
                                                                                                {
                                                                                                    updateHint(step);
                                                                                                    // The players and camera advance on scaled time
                                                                                                    // while the hint keeps real time. timeScale 1024 is
                                                                                                    // normal speed. For example, step 40 at timeScale
                                                                                                    // 512 gives 40 * 512 >> 10 = 20.
                                                                                                    int scaledDelta = step * timeScale >> 10;
                                                                                                    player.updateTimer(scaledDelta);
                                                                                                    opponent.updateTimer(scaledDelta);
                                                                                                    updateBall(scaledDelta);
                                                                                                    break;
                                                                                                }
                                                                                            case 3:
                                                                                            case 4:
                                                                                                // States 3 and 4 run at real time. The fire key
                                                                                                // makes the player (state 3) or the opponent (state
                                                                                                // 4) run checkSlot(261), then play returns to state 5.
                                                                                                player.updateTimer(step);
                                                                                                opponent.updateTimer(step);
                                                                                                updateHint(step);
                                                                                                moveBallToServer();
                                                                                                if ((keysPressed & 0x10) != 0) {
                                                                                                    if (rallyState == 3) {
                                                                                                        player.checkSlot(261);
                                                                                                    } else {
                                                                                                        opponent.checkSlot(261);
                                                                                                    }
                                                                                                    setRallyState(5);
                                                                                                }
                                                                                                break;
                                                                                            case 6:
                                                                                                // Challenge game types (3 and above) go on to the
                                                                                                // next scripted rally state. Other game types
                                                                                                // restart at state 0.
                                                                                                if (gameType >= 3) {
                                                                                                    setRallyState(nextServeState());
                                                                                                    break;
                                                                                                }
                                                                                                setRallyState(0);
                                                                                                break;
                                                                                            case 7:
                                                                                                player.updateTimer(step);
                                                                                                opponent.updateTimer(step);
                                                                                                // After 6 seconds, a side that leads by at least two
                                                                                                // points, or that has reached 50, wins the round.
                                                                                                // The player is checked first, so the player wins if
                                                                                                // both qualify in the same tick.
                                                                                                if (rallyTimer > 6000) {
                                                                                                    if (playerScore <= opponentScore + 1 && playerScore < 50) {
                                                                                                        if (opponentScore <= playerScore + 1 && opponentScore < 50) {
                                                                                                            break;
                                                                                                        }
                                                                                                        setRallyState(9);
                                                                                                        break;
                                                                                                    }
                                                                                                    setRallyState(8);
                                                                                                }
                                                                                                break;
                                                                                            default:
                                                                                                break;
                                                                                        }
                                                                                        int nextPhase = 6;
                                                                                        if (rallyState == 8) {
                                                                                            roundsPlayed++;
                                                                                            roundIndex++;
                                                                                            // Winning the round is recorded before the majority
                                                                                            // test. For example, with 3 rounds, a second win
                                                                                            // gives 2 << 1 = 4 > 3, which ends the match (phase
                                                                                            // 7). Otherwise new quotes are prepared, and game
                                                                                            // type 0 saves progress.
                                                                                            if (++playerRoundsWon << 1 > totalRounds) {
                                                                                                nextPhase = 7;
                                                                                            } else {
                                                                                                playerQuoteRows = wrapText(quotes[randomRange(0, stageLayout[0])], screenWidth - 54 - 20);
                                                                                                opponentQuoteRows = wrapText(quotes[stageLayout[0] + randomRange(0, stageLayout[1])],
                                                                                                        screenWidth - 54 - 20);
                                                                                                if (gameType == 0) {
                                                                                                    saveGame(false);
                                                                                                }
                                                                                            }
                                                                                            // Challenge game types (3 and above) always go to
                                                                                            // phase 8 after a player round win, regardless of
                                                                                            // the round count.
                                                                                            setMatchPhase(gameType < 3 ? nextPhase : 8);
                                                                                            break;
                                                                                        }
                                                                                        if (rallyState == 9) {
                                                                                            roundsPlayed++;
                                                                                            roundIndex++;
                                                                                            if (++opponentRoundsWon << 1 > totalRounds) {
                                                                                                nextPhase = 7;
                                                                                            } else {
                                                                                                playerQuoteRows = wrapText(quotes[randomRange(0, stageLayout[0])], screenWidth - 54 - 20);
                                                                                                opponentQuoteRows = wrapText(quotes[stageLayout[0] + randomRange(0, stageLayout[1])],
                                                                                                        screenWidth - 54 - 20);
                                                                                                if (gameType == 0) {
                                                                                                    saveGame(false);
                                                                                                }
                                                                                            }
                                                                                            setMatchPhase(nextPhase);
                                                                                        }
                                                                                        break;
                                                                                    }
                                                                                case 6:
                                                                                    updateScene(step);
                                                                                    player.updateTimer(step);
                                                                                    opponent.updateTimer(step);
                                                                                    if ((firePressed | (phaseTimer > 2000 ? 1 : 0)) != 0) {
                                                                                        messageRows = null;
                                                                                        setMatchPhase(2);
                                                                                    }
                                                                                    break;
                                                                                case 7:
                                                                                    {
                                                                                        int confirm = firePressed | ((keysPressed & 0x400000) != 0 ? 1 : 0);
                                                                                        if (resultsScrollable) {
                                                                                            // Up and down scroll the round results only within 0
                                                                                            // .. totalRounds - visibleResultRows.
                                                                                            if ((keysPressed & 0x100) != 0 && firstResultRow > 0) {
                                                                                                firstResultRow--;
                                                                                            }
                                                                                            if ((keysPressed & 0x80) != 0 && firstResultRow + visibleResultRows < totalRounds) {
                                                                                                firstResultRow++;
                                                                                            }
                                                                                        }
                                                                                        // Confirming the results picks phase 8 for a player
                                                                                        // majority and phase 9 otherwise. It also drops the
                                                                                        // result layout and its resources. columns is 3
                                                                                        // for multi-round matches and 2 for a single round.
                                                                                        if (confirm != 0) {
                                                                                            if (playerRoundsWon > totalRounds >> 1) {
                                                                                                setMatchPhase(8);
                                                                                            } else {
                                                                                                setMatchPhase(9);
                                                                                            }
                                                                                            resultsScrollable = false;
                                                                                            visibleResultRows = 0;
                                                                                            firstResultRow = 0;
                                                                                            resultsTitleSprite = null;
                                                                                            releaseResource(570360338);
                                                                                            releaseResource(570360417);
                                                                                            releaseResource(570360381);
                                                                                            releaseResource(570360356);
                                                                                            if (totalRounds > 1) {
                                                                                                columns = 3;
                                                                                            } else {
                                                                                                columns = 2;
                                                                                            }
                                                                                        }
                                                                                        break;
                                                                                    }
                                                                                default:
                                                                                    break;
                                                                            }
                                                                            break stateSwitch;
                                                                        }
                                                                        // Each finished match counts against the demo level
                                                                        // limit. Game type 4 skips ahead to match state 5,
                                                                        // which ends the game.
                                                                        if (demoEnabled && demoLevelLimit > 0) {
                                                                            demoLevelsPlayed++;
                                                                        }
                                                                        int nextMatchState = 2;
                                                                        if (gameType == 4) {
                                                                            nextMatchState = 5;
                                                                        }
                                                                        setMatchState((byte) nextMatchState);
                                                                        break stateSwitch;
                                                                    }
                                                                case 2:
                                                                case 7:
                                                                    break;
                                                                case 5:
                                                                    targetState = 43;
                                                                    endGame();
                                                                    playMusic(2);
                                                                    break stateSwitch;
                                                                case 8:
                                                                    // Choosing the second option in state 8 marks this
                                                                    // level's bit in unlockedMask (records are saved
                                                                    // only the first time), advances to the next level
                                                                    // and saves. It then continues as if confirm had
                                                                    // been pressed.
                                                                    if (exitChoice == 2097152) {
                                                                        if ((unlockedMask & 1 << currentLevel) == 0) {
                                                                            unlockedMask |= 1 << currentLevel;
                                                                            saveSettings();
                                                                        }
                                                                        gameType = 0;
                                                                        loadLevel((byte) (currentLevel + 1), (byte) 0);
                                                                        saveGame(false);
                                                                        exitChoice = 4194304;
                                                                    }
                                                                    break;
                                                                default:
                                                                    break stateSwitch;
                                                            }
                                                            // A pending outcome of 1 always takes precedence. An
                                                            // outcome of 2 applies only after confirm.
                                                            if (pendingOutcome == 1) {
                                                                setMatchState((byte) 7);
                                                                break;
                                                            }
                                                            if (pendingOutcome == 2 && exitChoice == 4194304) {
                                                                setMatchState((byte) 8);
                                                                break;
                                                            }
                                                            // Confirm resets the round and continues. For game
                                                            // types 0 and 3, phase 8 advances while levels
                                                            // remain, showing the match intro again only at
                                                            // stage 0. Running out of levels ends the game.
                                                            // Phase 9 reloads level 0. Game type 1 always
                                                            // reloads level 0.
                                                            if (exitChoice == 4194304) {
                                                                matchState = 1;
                                                                moveBallToServer();
                                                                resetScores();
                                                                clearHints();
                                                                switch (gameType) {
                                                                    case 0:
                                                                    case 3:
                                                                        if (matchPhase == 8) {
                                                                            if (currentLevel < levelData.length) {
                                                                                targetState = 102;
                                                                                setMatchPhase(1);
                                                                                stageTimer = 0;
                                                                                if (stageIndex == 0) {
                                                                                    matchState = 0;
                                                                                }
                                                                                break;
                                                                            }
                                                                            playMusic(2);
                                                                            targetState = 43;
                                                                            endGame();
                                                                            break;
                                                                        }
                                                                        if (matchPhase == 9) {
                                                                            setRoundsWon((byte) 0, (byte) 0);
                                                                            startMatch();
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        setRoundsWon((byte) 0, (byte) 0);
                                                                        startMatch();
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            } else {
                                                                playMusic(2);
                                                                targetState = 43;
                                                                endGame();
                                                            }
                                                            // Every path out of the match states restarts the
                                                            // phase at 1 with all match timers cleared.
                                                            setMatchPhase(1);
                                                            rallyState = 0;
                                                            rallyTimer = 0;
                                                            phaseTimer = 0;
                                                            stageTimer = 0;
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            // Reached when the menu key is pressed or input is
                                            // locked. The match state is pushed so the pause menu
                                            // can return to it.
                                            pushState();
                                            targetState = 32;
                                            break;
                                        case 102:
                                            if (loading) {
                                                switch (gameType) {
                                                    case 0:
                                                    case 1:
                                                    case 3:
                                                    case 4:
                                                        {
                                                            int progress = loadBase;
                                                            if (loadIncrement != 0) {
                                                                // The load bar fills over loadIncrement/10 seconds,
                                                                // expressed on a 1024 ms scale. For example,
                                                                // loadIncrement 50 gives span 5 << 10 = 5120. At
                                                                // loadElapsed 2560: (2560 << 10) / 5120 = 512, and
                                                                // 512 * 50 >> 10 = 25, so 25 is added to loadBase.
                                                                // loadElapsed is clamped to span, so the increment
                                                                // never exceeds loadIncrement.
                                                                int span = loadIncrement / 10 << 10;
                                                                if ((loadElapsed += stepDelta) > span) {
                                                                    loadElapsed = span;
                                                                }
                                                                progress += (loadElapsed << 10) / span * loadIncrement >> 10;
                                                            }
                                                            int percent;
                                                            // Progress is measured out of 430. A value that
                                                            // would show over 100 percent leaves loadPercent at
                                                            // its previous value instead of overshooting.
                                                            if ((percent = progress * 100 / 430) <= 100) {
                                                                loadPercent = percent;
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                fullRedraw = true;
                                                redrawMask = 30635;
                                                break;
                                            }
                                            targetState = 101;
                                            break;
                                        case 103:
                                        case 104:
                                            // The menu key opens the pause menu from a dialog only
                                            // while the rally phase (5) is running. In other
                                            // phases the dialog handles the key itself.
                                            if (!inputLocked && (!menuPressed || matchPhase != 5)) {
                                                keysPressed = pressedKeys;
                                                keysHeld = heldKeys;
                                                int confirm;
                                                // Two key masks count as confirm and one as cancel.
                                                // Any other key leaves the dialog open.
                                                if ((confirm = (keysPressed & 0x8010) == 0 && (keysPressed & 0x400000) == 0 ? 0 : 1) == 0
                                                        && (keysPressed & 0x200000) == 0) {
                                                    break;
                                                }
                                                // The key used to close the dialog is stored for the
                                                // match logic above to read on the next in-game
                                                // tick.
                                                exitKey = confirm != 0 ? 4194304 : 2097152;
                                                dialogCaption = null;
                                                dialogText = null;
                                                if (gameType >= 3) {
                                                    // Closing the dialog at challenge step 6 or 12
                                                    // awards the round to the player and ends the
                                                    // challenge sequence.
                                                    if (challengeStep == 6 || challengeStep == 12) {
                                                        setRallyState(8);
                                                        challengeStep = 0;
                                                    }
                                                    if (hintTimer > 0) {
                                                        clearHints();
                                                    }
                                                }
                                                targetState = 101;
                                                break;
                                            }
                                            pushState();
                                            targetState = 32;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Every in-game state other than 101 and 102 redraws the whole
                                    // screen each tick.
                                    if (gameState != 101 && gameState != 102) {
                                        fullRedraw = true;
                                        redrawMask = 30635;
                                    }
                                }
                                nextState = targetState;
                            }
                        } else {
                            // Back asks before quitting from the main menu (22). From state 35 it
                            // returns to the main menu, unless the demo has expired. Elsewhere it
                            // pops the state stack, and only when there is something to pop.
                            if (backPressed) {
                                if (gameState == 22) {
                                    pushState();
                                    promptText = getString(570360394);
                                    yesState = 39;
                                    nextState = 33;
                                } else if (gameState == 35 && !demoExpired) {
                                    nextState = 22;
                                } else if (stackSize > 0) {
                                    nextState = 1;
                                }
                            }
                            if (selectPressed) {
                                String selection = getSelectedItem();
                                switch (gameState) {
                                    case 22:
                                        // The main menu matches the chosen item by its localized
                                        // text, so each branch depends on getString returning the
                                        // same text that was used to build the menu.
                                        if (selection.equals(getString(570360379))) {
                                            // In career mode, an entry flag of 1 in the current
                                            // level's data shows the intro text (44) before the
                                            // continue menu (45). Outside career mode, the intro
                                            // is shown until level bit 0 is set in
                                            // unlockedMask.
                                            if (hasSave) {
                                                if (levelData[currentLevel][0][2] == 1) {
                                                    nextState = 44;
                                                    break;
                                                }
                                                nextState = 45;
                                                break;
                                            }
                                            if ((unlockedMask & 1) == 0) {
                                                nextState = 44;
                                                break;
                                            }
                                            nextState = 46;
                                            break;
                                        }
                                        if (selection.equals(getString(570360371))) {
                                            if (demoEnabled) {
                                                nextState = 48;
                                                break;
                                            }
                                            nextState = 42;
                                            break;
                                        }
                                        if (selection.equals(getString(570360401))) {
                                            nextState = 53;
                                            break;
                                        }
                                        if (selection.equals(getString(570360395))) {
                                            nextState = 24;
                                            break;
                                        }
                                        if (selection.equals(getString(570360368))) {
                                            nextState = 27;
                                            break;
                                        }
                                        if (selection.equals(getString(570360339))) {
                                            nextState = 28;
                                            break;
                                        }
                                        if (selection.equals(getString(570360390))) {
                                            nextState = 29;
                                            break;
                                        }
                                        if (selection.equals(getString(570360348))) {
                                            nextState = 37;
                                            break;
                                        }
                                        if (demoEnabled && selection.equals(demoBuyItem)) {
                                            returnState = 1;
                                            nextState = 35;
                                            break;
                                        }
                                        if (demoEnabled && selection.equals("")) {
                                            nextState = 37;
                                            break;
                                        }
                                        promptText = getString(570360394);
                                        yesState = 39;
                                        nextState = 33;
                                        break;
                                    case 27:
                                        if (cursorRow == 1) {
                                            nextState = 47;
                                        }
                                        break;
                                    case 32:
                                        {
                                            int nextMenuState;
                                            if (selection.equals(getString(570360385))) {
                                                nextMenuState = 100;
                                            } else if (selection.equals(getString(570360339))) {
                                                nextMenuState = 28;
                                            } else if (selection.equals(getString(570360368))) {
                                                nextMenuState = 27;
                                            } else if (selection.equals(getString(570360378))) {
                                                // Quitting from the pause menu ends the demo
                                                // outright. A full game instead goes to state 43.
                                                promptText = getString(570360342);
                                                if (demoEnabled) {
                                                    demoExpired = true;
                                                    demoMessage = demoLimitText;
                                                    yesState = 36;
                                                } else {
                                                    yesState = 43;
                                                }
                                                nextMenuState = 33;
                                            } else {
                                                // Any other pause menu item resumes: it returns to
                                                // the pushed state if there is one, and otherwise
                                                // goes straight back to play (101).
                                                inGameMenu = false;
                                                nextMenuState = stackSize > 0 ? 1 : 101;
                                            }
                                            nextState = nextMenuState;
                                            // Keys held while the pause menu was open are dropped,
                                            // so they do not act as held input when play resumes.
                                            heldKeys = 0;
                                            break;
                                        }
                                    case 45:
                                        if (selection.equals(getString(570360349))) {
                                            nextState = 30;
                                            matchState = 0;
                                            // Resuming a match that already has round wins goes to
                                            // the round break (phase 4) instead of the match
                                            // intro.
                                            if (playerRoundsWon + opponentRoundsWon > 0) {
                                                setMatchPhase(4);
                                            } else {
                                                setMatchPhase(1);
                                            }
                                            rallyState = 0;
                                            rallyTimer = 0;
                                            phaseTimer = 0;
                                            stageTimer = 0;
                                            break;
                                        }
                                        if (selection.equals(getString(570360360))) {
                                            nextState = 40;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Only states chosen by the first switch are pushed here. The
                                // second switch below can still change nextState without pushing.
                                if (nextState != 0 && nextState != 1) {
                                    pushState();
                                }
                                switch (gameState) {
                                    case 4:
                                        setLocale(localeCodes[cursorRow]);
                                        nextState = 5;
                                        break;
                                    case 24:
                                        nextState = 22;
                                        break;
                                    case 27:
                                        if (cursorRow == 0) {
                                            if (soundEnabled) {
                                                setSound(2);
                                            } else {
                                                setSound(0);
                                            }
                                            setItems(buildOptionsMenu(!inGameMenu));
                                        }
                                        break;
                                    case 33:
                                        // The answer is yes when the selected item equals the yes
                                        // string. That answer picks yesState or noState, and going
                                        // to state 43 restarts music.
                                        if ((nextState = (lastAnswerYes = getString(570360092).equals(getSelectedItem())) ? yesState : noState) == 43) {
                                            playMusic(2);
                                        }
                                        break;
                                    case 34:
                                        nextState = 30;
                                        break;
                                    case 35:
                                        if (demoExpired) {
                                            nextState = 39;
                                            demoExpired = false;
                                        }
                                        break;
                                    case 36:
                                        returnState = 39;
                                        nextState = 35;
                                        break;
                                    case 40:
                                        nextState = 1;
                                        if (selection.equals(getString(570360092))) {
                                            nextState = 46;
                                        }
                                        break;
                                    case 41:
                                        // Because of the swap done when state 41 is shown, index 0
                                        // here is the entry that state 33 treats as yes.
                                        if (cursorRow == 0) {
                                            // Outside career mode, the first choice starts a
                                            // challenge. It goes through enterLevel, then
                                            // forces game type 3.
                                            if (!hasSave) {
                                                nextState = enterLevel((byte) 0, true);
                                                gameType = 3;
                                                break;
                                            }
                                            nextState = 30;
                                            matchState = 0;
                                            if (playerRoundsWon + opponentRoundsWon > 0) {
                                                setMatchPhase(4);
                                            } else {
                                                setMatchPhase(1);
                                            }
                                            rallyState = 0;
                                            rallyTimer = 0;
                                            phaseTimer = 0;
                                            stageTimer = 0;
                                            break;
                                        }
                                        if (cursorRow == 1) {
                                            if (hasSave) {
                                                // Skipping in career mode marks the level as
                                                // completed (saving records only the first time),
                                                // advances and saves. Outside career mode it sets
                                                // level bit 0 and goes to the mode menu.
                                                if ((unlockedMask & 1 << currentLevel) == 0) {
                                                    unlockedMask |= 1 << currentLevel;
                                                    saveSettings();
                                                }
                                                gameType = 0;
                                                loadLevel((byte) (currentLevel + 1), (byte) 0);
                                                saveGame(false);
                                                nextState = 45;
                                                break;
                                            }
                                            nextState = 46;
                                            unlockedMask |= 1;
                                            saveSettings();
                                        }
                                        break;
                                    case 42:
                                        // Quick play loads level 0 with a single round at the
                                        // chosen difficulty, starting from the saved level and
                                        // stage.
                                        locateLevel(cursorRow, true);
                                        nextState = 30;
                                        gameType = 1;
                                        matchState = 1;
                                        setMatchPhase(1);
                                        rallyState = 0;
                                        rallyTimer = 0;
                                        phaseTimer = 0;
                                        stageTimer = 0;
                                        loadLevel(foundLevel, foundStage);
                                        totalRounds = 1;
                                        setRoundsWon((byte) 0, (byte) 0);
                                        startMatch();
                                        break;
                                    case 44:
                                        {
                                            // The popup can be closed only when it cannot scroll
                                            // any further and one of the three listed keys is
                                            // pressed.
                                            int canClose = (hasHeader && firstLine < detailRows[1].length - visibleLines ? 1 : 0) == 0
                                                    && (isKeyHeld(16) || isKeyHeld(32768) || isKeyHeld(4194304)) ? 1 : 0;
                                            if (canClose != 0) {
                                                nextState = 41;
                                            }
                                            break;
                                        }
                                    case 46:
                                        // In demo mode only the one mode whose label matches this
                                        // string can be started. Every other item shows the locked
                                        // message.
                                        if (demoEnabled && !getSelectedItem().equals(getString(570360119))) {
                                            nextState = 48;
                                            break;
                                        }
                                        nextState = enterLevel((byte) cursorRow, false);
                                        break;
                                    case 47:
                                        nextState = 1;
                                        if (selection.equals(getString(570360092))) {
                                            resetProgress();
                                        }
                                        break;
                                    case 53:
                                        if (demoEnabled) {
                                            // In demo mode only the first challenge entry is
                                            // playable.
                                            nextState = cursorRow > 0 ? 48 : enterLevel((byte) cursorRow, true);
                                        } else {
                                            nextState = enterLevel((byte) cursorRow, true);
                                        }
                                        gameType = 4;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            switch (gameState) {
                                case 2:
                                    gameState = 3;
                                    break;
                                case 3:
                                    {
                                        try {
                                            DataInputStream stream;
                                            // The index stream starts with a count and that many
                                            // int offsets. Next come an unsigned-byte locale count
                                            // and, for each locale, a code (UTF), a name (UTF) and
                                            // an int offset. An IOException leaves whatever was
                                            // read so far, with any remaining entries null or
                                            // zero.
                                            resourceOffsets = new int[(stream = openResource(538247688)).readInt()];
                                            for (int index = 0; index < resourceOffsets.length; index++) {
                                                resourceOffsets[index] = stream.readInt();
                                            }
                                            int count;
                                            localeCodes = new String[count = stream.readUnsignedByte()];
                                            localeNames = new String[count];
                                            localeOffsets = new int[count];
                                            for (int index = 0; index < count; index++) {
                                                localeCodes[index] = stream.readUTF();
                                                localeNames[index] = stream.readUTF();
                                                localeOffsets[index] = stream.readInt();
                                            }
                                            stream.close();
                                        } catch (IOException ignored) {}
                                        midletVersion = midlet.getPropertyOrDefault("MIDlet-Version", "0.0.0");
                                        // The soft key and back key codes come from application
                                        // properties and default to -6, -7 and -8. A non-numeric
                                        // value throws, which stops the loop.
                                        leftKeyCode = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Left-Key-Code", String.valueOf(-6)));
                                        rightKeyCode = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Right-Key-Code", String.valueOf(-7)));
                                        backKeyCode = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Back-Key-Code", String.valueOf(-8)));
                                        // A reversed softkey layout swaps the command priorities,
                                        // so "+" and "-" appear on the opposite keys.
                                        if (softkeysReversed = parseBoolean(midlet.getPropertyOrDefault("Glu-Softkey-Reverse", null))) {
                                            leftPriority = 2;
                                            rightPriority = 1;
                                        } else {
                                            leftPriority = 1;
                                            rightPriority = 2;
                                        }
                                        softkeyIcons = new GameEngine(loadImageData(33554722));
                                        okLabel = "OK".toCharArray();
                                        plusCommand = new Command("+", Command.SCREEN, leftPriority);
                                        minusCommand = new Command("-", Command.SCREEN, rightPriority);
                                        // Enabling demo mode fixes both the play limit and the
                                        // level limit at 3.
                                        if (demoEnabled = parseBoolean(midlet.getPropertyOrDefault("Glu-Demo-Enabled", null))) {
                                            if (wapType == null) {
                                                wapType = midlet.getPropertyOrDefault("Glu-Wap-Type", null);
                                            }
                                            demoUrl = midlet.getPropertyOrDefault("Glu-Demo-Url", null);
                                            demoPlayLimit = 3;
                                            demoLevelLimit = 3;
                                        }
                                        ignoreNotify = parseBoolean(midlet.getPropertyOrDefault("Glu-Ignore-Notify", null));
                                        upsellEnabled = parseBoolean(midlet.getPropertyOrDefault("Glu-Upsell-Enabled", null));
                                        wapType = midlet.getPropertyOrDefault("Glu-Wap-Type", null);
                                        upsellUrl = midlet.getPropertyOrDefault("Glu-Upsell-Url", null);
                                        noSettings = parseBoolean(midlet.getPropertyOrDefault("Glu-No-Settings", null));
                                        cheatsEnabled = parseBoolean(midlet.getPropertyOrDefault("Glu-Cheats-Enable", null));
                                        testLocalisation = parseBoolean(midlet.getPropertyOrDefault("Glu-Test-Localisation", null));
                                        // The idle threshold is in milliseconds of tick gap. The
                                        // default of 0 disables the idle check.
                                        idleThreshold = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Idle-Threshold", "0"));
                                        // The settings and the trial's plays are read before the sound question, whose
                                        // answer then stands.
                                        loadSettings();
                                        setLocale(midlet.getPropertyOrDefault("Glu-Locale", null));
                                        setCanvasSize(canvas.getWidth(), canvas.getHeight());
                                        createBackground();
                                        screenType = 0;
                                        boxShown = false;
                                        setBounds(screenWidth >> 1, screenHeight >> 1, screenWidth - 6, screenHeight, 3);
                                        Font defaultFont;
                                        font = defaultFont = Font.getDefaultFont();
                                        fontHeight = defaultFont.getHeight();
                                        defaultFont.getBaselinePosition();
                                        listRowHeight = fontHeight;
                                        // no locale chosen yet: show the language menu first
                                        if (localeIndex == -1) {
                                            nextState = 4;
                                            break;
                                        }
                                        nextState = 5;
                                        break;
                                    }
                                case 5:
                                    {
                                        if (demoEnabled) {
                                            getString(570360411);
                                            demoBuyItem = getString(570360350);
                                            demoPlaysText = getString(570360347);
                                            demoOverText = getString(570360362);
                                            demoLimitText = getString(570360405);
                                            getString(570360416);
                                            demoPromptText = getString(570360398);
                                            demoBuyText = getString(570360400);
                                            demoLockedText = getString(570360358);
                                        }
                                        // The string table must be loaded before the menu labels
                                        // below are read through getString.
                                        setStrings(loadResource(622133769));
                                        yesNoItems = new String[]{getString(570360093), getString(570360092)};
                                        okLabel = getString(570360094).toCharArray();
                                        backLabel = getString(570360096).toCharArray();
                                        selectLabel = getString(570360095).toCharArray();
                                        cancelLabel = getString(570360097).toCharArray();
                                        logoSprite = new GameEngine(loadImageData(33555015));
                                        loadResource(622133772);
                                        loadFont(33554724, 50331939);
                                        // Menu line height is the item sprite's height plus 6
                                        // pixels of spacing. This replaces the font-based value
                                        // set at startup.
                                        listRowHeight = (listItemSprite = new GameEngine(loadImageData(33554705))).getHeight() + 6;
                                        (borderSprites = new GameEngine[8])[0] = new GameEngine(loadImageData(33554706));
                                        borderSprites[1] = new GameEngine(loadImageData(33554707));
                                        borderSprites[2] = new GameEngine(loadImageData(33554708));
                                        borderSprites[3] = new GameEngine(loadImageData(33554709));
                                        borderSprites[4] = new GameEngine(loadImageData(33554710));
                                        borderSprites[5] = new GameEngine(loadImageData(33554711));
                                        borderSprites[6] = new GameEngine(loadImageData(33554712));
                                        borderSprites[7] = new GameEngine(loadImageData(33554713));
                                        hasBorders = true;
                                        cursorIcon = new GameEngine(loadImageData(33554714));
                                        selectedRowSprite = new GameEngine(loadImageData(33554715));
                                        // The loader cache is emptied once all menu graphics have
                                        // been built from it, so those resource bytes can be
                                        // collected.
                                        resourceCache.clear();
                                        System.gc();
                                        nextState = 6;
                                        break;
                                    }
                                case 7:
                                case 8:
                                    soundEnabled = lastAnswerYes;
                                    nextState = 9;
                                    break;
                                case 9:
                                    {
                                        // Each tick adds at most 200 ms, so a slow frame cannot
                                        // skip most of the 1500 ms slide-in.
                                        splashCounter += Math.min(delta, 200);
                                        if (anyKey != 0) {
                                            nextState = 12;
                                            break;
                                        }
                                        if (splashCounter > 1500) {
                                            nextState = 10;
                                            break;
                                        }
                                        // logo slides in while bouncing
                                        int phase = splashCounter % 500 - 250;
                                        // The bounce height follows a parabola every 500 ms. phase
                                        // runs from -250 to 249, so phase² / 62500 goes from 1
                                        // down to 0 and back up. The logo therefore reaches the
                                        // top (0) mid-cycle and returns to logoBounce, its resting
                                        // height.
                                        splashY = logoBounce * (phase * phase) / 62500;
                                        // The logo slides from x = screenWidth to screenWidth -
                                        // logoTravel. For example, with width 240 and a logo width
                                        // of 100, logoTravel is 170 and the slide ends at 70,
                                        // which equals logoX.
                                        splashX = screenWidth - logoTravel + logoTravel * (1500 - splashCounter) / 1500;
                                        currentSprite = splashFrames[0];
                                        break;
                                    }
                                case 10:
                                    if (anyKey != 0) {
                                        nextState = 12;
                                        break;
                                    }
                                    // The splash advances one frame per timer expiry. It moves on
                                    // once every frame has been shown, or earlier on any key.
                                    if (updateTimer(1, delta)) {
                                        splashCounter++;
                                    }
                                    if (splashCounter < splashFrames.length) {
                                        currentSprite = splashFrames[splashCounter];
                                        break;
                                    }
                                    nextState = 11;
                                    break;
                                case 11:
                                    if (anyKey == 0 && !updateTimer(1, delta)) {
                                        break;
                                    }
                                    nextState = 12;
                                    break;
                                case 12:
                                    // Waits until the background load thread has finished and
                                    // cleared its slot.
                                    if (workerThreads[0] == null) {
                                        nextState = 13;
                                    }
                                    break;
                                case 13:
                                    if (anyKey == 0 && !updateTimer(1, delta)) {
                                        splashCounter += delta;
                                        break;
                                    }
                                    logoSprite = null;
                                    nextState = 14;
                                    break;
                                case 14:
                                    // While the splash popup type is 5, re-entering state 14 shows
                                    // the next splash frame. The transition code below moves to 21
                                    // once the frames run out.
                                    if (currentPopupType == 5) {
                                        nextState = 14;
                                    }
                                    break;
                                case 21:
                                    nextState = 43;
                                    break;
                                case 30:
                                    nextState = 100;
                                    break;
                                case 31:
                                    insertScore(0, null);
                                    saveSettings();
                                    nextState = 24;
                                    break;
                                case 38:
                                    pendingUrl = launchUrl;
                                    nextState = 39;
                                    break;
                                case 43:
                                    nextState = 22;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (nextState != 0) {
                            int target = nextState;
                            redrawMask = 30635;
                            // Leaving the options screen saves settings. Leaving a prompt resets
                            // it, so the next prompt starts with yesState 0 and noState 1.
                            switch (gameState) {
                                case 27:
                                    saveSettings();
                                    break;
                                case 33:
                                    promptText = null;
                                    yesState = 0;
                                    noState = 1;
                                    break;
                                default:
                                    break;
                            }
                            int softkeyMode = 0;
                            int selection = 0;
                            switch (target) {
                                case 1:
                                    {
                                        // pop the previous state; the high half holds its menu selection
                                        int entry;
                                        // Popping the stack restores both the state and the
                                        // selection index that pushState stored with it. It
                                        // assumes stackSize > 0.
                                        target = (entry = stateStack[--stackSize]) & 0xffff;
                                        selection = entry >>> 16;
                                        break;
                                    }
                                case 6:
                                    // With settings disabled, sound stays off and the sound
                                    // question is skipped.
                                    if (noSettings) {
                                        soundEnabled = false;
                                        target = 9;
                                        break;
                                    }
                                    yesState = 7;
                                    noState = 8;
                                    promptText = getString(570360080);
                                    setBounds(screenWidth >> 1, 8, screenWidth - 6, screenHeight - 32, 1);
                                    target = 33;
                                    break;
                                case 14:
                                    redrawMask = 30635;
                                    // On locale 2, a separate image is loaded and shown instead of
                                    // the current splash frame.
                                    if (splashIndex < splashFrames.length) {
                                        currentSprite = splashFrames[splashIndex];
                                        splashIndex++;
                                        if (localeIndex == 2) {
                                            currentSprite = new GameEngine(loadImageData(33555004));
                                        }
                                        break;
                                    }
                                    splashFrames = null;
                                    splashIndex = 0;
                                    currentSprite = null;
                                    target = 21;
                                    break;
                                case 30:
                                    // In demo mode with a play limit, starting a game with no
                                    // plays left shows the over message. Otherwise the
                                    // remaining-plays notice (34) is shown first, and state 34
                                    // then leads back here.
                                    if (demoEnabled) {
                                        if (demoPlayLimit != 0 && demoPlaysLeft <= 0) {
                                            demoMessage = demoOverText;
                                            target = 36;
                                            break;
                                        }
                                        if (gameState != 34) {
                                            target = 34;
                                        }
                                    }
                                    break;
                                case 35:
                                    // Only WAP type "2" turns the buy and upsell screens into a
                                    // yes/no prompt that opens a URL (state 38). Any other type
                                    // shows the plain message.
                                    if ("2".equals(wapType)) {
                                        launchUrl = demoUrl;
                                        promptText = demoPromptText;
                                        yesState = 38;
                                        noState = returnState;
                                        target = 33;
                                    }
                                    break;
                                case 37:
                                    if ("2".equals(wapType)) {
                                        launchUrl = upsellUrl;
                                        promptText = getString(570360422);
                                        yesState = 38;
                                        target = 33;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Entering any in-game state (100 and above) empties the menu
                            // back-stack and unlocks input.
                            if (target >= 100) {
                                stackSize = 0;
                                gameState = target;
                                int newState = target;
                                inputLocked = false;
                                boxShown = false;
                                switch (newState) {
                                    case 101:
                                        if (skipSoftkeys) {
                                            setLabels(0);
                                            break;
                                        }
                                        if (matchPhase == 7) {
                                            setLabels(3);
                                            break;
                                        }
                                        // The softkeys stay hidden when returning to match state 2
                                        // with the menu key down.
                                        if (2 == matchState && isKeyHeld(2097152)) {
                                            setLabels(0);
                                            break;
                                        }
                                        setLabels(2);
                                        break;
                                    case 102:
                                        loading = true;
                                        skipSoftkeys = false;
                                        loadBase = 0;
                                        boxShown = true;
                                        // Locales 1 and 5 get a wider loading box. At a screen
                                        // width of 240, the box is 233 pixels wide for these
                                        // locales and 180 for the others.
                                        if (localeIndex != 1 && localeIndex != 5) {
                                            showHint(getString(570360406), screenWidth >> 1, screenHeight >> 1, screenWidth - (screenWidth >> 2), screenHeight >> 5, 3);
                                        } else {
                                            showHint(getString(570360406), screenWidth >> 1, screenHeight >> 1, screenWidth - (screenWidth >> 5), screenHeight >> 5, 3);
                                        }
                                        startWorker(4);
                                        setLabels(0);
                                        fullRedraw = true;
                                        redrawMask = 30635;
                                        break;
                                    case 103:
                                        // The dialog area is centred at 3/8 of the screen height
                                        // and is 3/4 of the screen tall. On a 320-pixel-high
                                        // screen that is a centre of 120 and a height of 240.
                                        setBounds(screenWidth >> 1, (screenHeight >> 2) + (screenHeight >> 3), screenWidth - 6, (screenHeight >> 1) + (screenHeight >> 2), 3);
                                        showMessage(dialogText, dialogCaption, 3, (byte) 2);
                                        boxShown = true;
                                        if (gameType >= 3 && hintTimer > 0) {
                                            // During a challenge hint, the hint is moved to just
                                            // above the bottom eighth of the screen so it stays
                                            // clear of the dialog.
                                            hintY = screenHeight - (screenHeight >> 3) - hintSprite.getHeight();
                                        }
                                        break;
                                    case 104:
                                        setLabels(matchState != 7 && matchState != 2 && matchState != 8 ? 1 : 3);
                                        setBounds(screenWidth >> 1, (screenHeight >> 1) - 8, screenWidth - 6, screenHeight - 32, 3);
                                        showMessage(dialogText, dialogCaption, 3, (byte) 2);
                                        boxShown = true;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (target) {
                                    case 4:
                                        showList(localeNames, null);
                                        setBounds(screenWidth >> 1, headerHeight, screenWidth - 6, screenHeight - headerHeight, 17);
                                        softkeyMode = 1;
                                        break;
                                    case 7:
                                    case 8:
                                        boxShown = false;
                                        break;
                                    case 9:
                                        {
                                            redrawMask = 0;
                                            boxShown = false;
                                            int logoHeight = logoSprite.getHeight();
                                            (splashFrames = new GameEngine[3])[0] = new GameEngine(logoSprite, 60, logoHeight);
                                            splashFrames[1] = new GameEngine(logoSprite, 79, logoHeight);
                                            splashFrames[2] = logoSprite;
                                            splashCounter = 0;
                                            // logoTravel is half of screenWidth plus the logo
                                            // width, which makes the slide in state 9 end exactly
                                            // at logoX.
                                            logoTravel = screenWidth + logoSprite.getWidth() >> 1;
                                            logoBounce = (screenHeight - logoHeight) / 2;
                                            logoX = (screenWidth - logoSprite.getWidth()) / 2;
                                            logoY = logoBounce;
                                            playSound(184549982, false);
                                            break;
                                        }
                                    case 10:
                                        redrawMask = 0;
                                        splashCounter = 0;
                                        splashX = logoX;
                                        splashY = logoY;
                                        startTimer(1, 250);
                                        // The first splash frame change comes after 250 ms.
                                        timerPeriods[1] = 250;
                                        break;
                                    case 11:
                                        redrawMask = 0;
                                        currentSprite = logoSprite;
                                        startTimer(1, 800);
                                        break;
                                    case 12:
                                        redrawMask = 0;
                                        if (localeIndex == 1) {
                                            showHint(getString(570360406), screenWidth >> 1, logoY + logoSprite.getHeight() + 5, screenWidth - (screenWidth >> 3), screenHeight >> 5, 17);
                                        } else {
                                            showHint(getString(570360406), screenWidth >> 1, logoY + logoSprite.getHeight() + 5, screenWidth - (screenWidth >> 2), screenHeight >> 5, 17);
                                        }
                                        promptTimer = 0;
                                        startWorker(0);
                                        break;
                                    case 13:
                                        redrawMask = 0;
                                        splashCounter = 0;
                                        boxShown = false;
                                        startTimer(1, 1000);
                                        break;
                                    case 14:
                                        redrawMask = 30635;
                                        if (currentSprite != null) {
                                            GameEngine frame = currentSprite;
                                            screenType = 4;
                                            hasHeader = false;
                                            items = null;
                                            itemChars = null;
                                            detailRows = null;
                                            headerRows = null;
                                            popupImage = frame;
                                            setBounds(screenWidth >> 1, screenHeight >> 1, popupImage.getWidth(), popupImage.getHeight(), 3);
                                            autoCloseDelay = 3000;
                                            boxShown = true;
                                        }
                                        break;
                                    case 21:
                                        {
                                            stopPlayer();
                                            menuItems.removeAllElements();
                                            menuItems.addElement(getString(570360349));
                                            menuItems.addElement(getString(570360360));
                                            // The continue menu, pause menu and challenge menu are
                                            // built once, after the strings have loaded. The
                                            // options item appears in the pause menu only when
                                            // settings are enabled.
                                            continueMenuItems = toStringArray(menuItems);
                                            menuItems.removeAllElements();
                                            menuItems.addElement(getString(570360426));
                                            if (!noSettings) {
                                                menuItems.addElement(getString(570360368));
                                            }
                                            menuItems.addElement(getString(570360339));
                                            menuItems.addElement(getString(570360378));
                                            pauseMenuItems = toStringArray(menuItems);
                                            menuItems.removeAllElements();
                                            challengeMenuItems = new String[]{getString(570360283), getString(570360284)};
                                            break;
                                        }
                                    case 22:
                                        inGameMenu = false;
                                        setBounds(screenWidth >> 1, headerHeight, screenWidth - 6, screenHeight - headerHeight, 17);
                                        showList(mainMenuItems, getString(570360378));
                                        launchUrl = null;
                                        softkeyMode = 9;
                                        stackSize = 0;
                                        break;
                                    case 24:
                                        showNumberedList(playerNames, highScores, null);
                                        // Coming from the reset screen (31), the settings screen
                                        // becomes the root, with no back entry.
                                        if (gameState == 31) {
                                            stackSize = 0;
                                            softkeyMode = 1;
                                        }
                                        break;
                                    case 27:
                                        showList(buildOptionsMenu(!inGameMenu), null);
                                        softkeyMode = 4;
                                        break;
                                    case 28:
                                        showMessage(getString(570360353), null, 3, (byte) 0);
                                        break;
                                    case 29:
                                        showMessage(new StringBuffer().append(getString(570360386)).append("\n\nv").append(midletVersion)
                                                .append("\n\nPINEWOOD GAMES\n\n").append(getString(570360407)).append("\n")
                                                .append(getString(570360419)).append("\n").append(getString(570360364)).toString(),
                                                null, 3, (byte) 0);
                                        break;
                                    case 30:
                                        headerSprite = null;
                                        if (demoEnabled && demoPlayLimit > 0) {
                                            // One demo play is used up each time state 30 is
                                            // entered. This happens before the game actually
                                            // starts, and store 2 keeps the count for the next start.
                                            demoPlaysLeft--;
                                            writeStore(2, 1, new byte[] {(byte) demoPlaysLeft});
                                        }
                                        // Entering play keeps the menu's current selection index.
                                        selection = cursorRow;
                                        stackSize = 0;
                                        heldKeys = 0;
                                        break;
                                    case 32:
                                        inGameMenu = true;
                                        setBounds(screenWidth >> 1, 8, screenWidth - 6, screenHeight - 32, 1);
                                        showList(pauseMenuItems, getString(570360374));
                                        softkeyMode = 1;
                                        stopPlayer();
                                        break;
                                    case 33:
                                        showList(yesNoItems, promptText);
                                        softkeyMode = 1;
                                        break;
                                    case 34:
                                        {
                                            String[] args = {String.valueOf(demoPlaysLeft), String.valueOf(0)};
                                            String text = formatMessage(replaceText(demoPlaysText, "|", "\n"), args);
                                            showMessage(text, null, 3, (byte) 0);
                                            softkeyMode = 1;
                                            break;
                                        }
                                    case 35:
                                        {
                                            String text = replaceText(demoBuyText, "|", "\n");
                                            showMessage(formatMessage(text, new String[]{demoUrl}), null, 3, (byte) 0);
                                            // Once the demo has expired, the buy screen cannot be
                                            // left with back.
                                            if (demoExpired) {
                                                stackSize = 0;
                                                softkeyMode = 1;
                                                break;
                                            }
                                            softkeyMode = 2;
                                            break;
                                        }
                                    case 36:
                                        {
                                            // The header graphic is loaded only if it is missing.
                                            // Its source bytes are released right away because
                                            // only the sprite is kept.
                                            if (headerSprite == null) {
                                                headerSprite = new GameEngine(loadImageData(33554993));
                                                releaseResource(33554993);
                                                headerHeight = headerSprite.getHeight();
                                            }
                                            String text = replaceText(demoMessage, "|", "\n");
                                            setBounds(screenWidth >> 1, headerHeight, screenWidth - 6, screenHeight - headerHeight, 17);
                                            showMessage(text, null, 3, (byte) 0);
                                            stackSize = 0;
                                            softkeyMode = 1;
                                            break;
                                        }
                                    case 37:
                                        {
                                            String text = replaceText(getString(570360431), "|", "\n");
                                            showMessage(replaceText(text, "%0s", launchUrl), null, 3, (byte) 0);
                                            break;
                                        }
                                    case 38:
                                    case 39:
                                        boxShown = false;
                                        stackSize = 0;
                                        break;
                                    case 40:
                                        showList(yesNoItems, getString(570360382));
                                        softkeyMode = 3;
                                        break;
                                    case 41:
                                        {
                                            // show the yes/no choices in reverse order for this prompt only
                                            String swap = yesNoItems[1];
                                            yesNoItems[1] = yesNoItems[0];
                                            yesNoItems[0] = swap;
                                            showList(yesNoItems, getString(570360430));
                                            String swapBack = yesNoItems[1];
                                            yesNoItems[1] = yesNoItems[0];
                                            yesNoItems[0] = swapBack;
                                            softkeyMode = 3;
                                            break;
                                        }
                                    case 42:
                                        showList(stageMenuItems, getString(570360371));
                                        softkeyMode = 3;
                                        break;
                                    case 43:
                                        headerSprite = new GameEngine(loadImageData(33554993));
                                        releaseResource(33554993);
                                        headerHeight = headerSprite.getHeight();
                                        endGame();
                                        break;
                                    case 44:
                                        if (hasSave) {
                                            showMessage(getString(570360287), null, 3, (byte) 0);
                                        } else {
                                            showMessage(getString(570360336), null, 3, (byte) 0);
                                        }
                                        softkeyMode = 3;
                                        break;
                                    case 45:
                                        showList(continueMenuItems, null);
                                        softkeyMode = 3;
                                        break;
                                    case 46:
                                        showList(modeMenuItems, null);
                                        softkeyMode = 3;
                                        break;
                                    case 47:
                                        showList(yesNoItems, getString(570360372));
                                        softkeyMode = 3;
                                        break;
                                    case 48:
                                        showMessage(demoLockedText, null, 3, (byte) 0);
                                        break;
                                    case 53:
                                        showList(challengeMenuItems, null);
                                        softkeyMode = 3;
                                        break;
                                    default:
                                        break;
                                }
                                // A selection of -1 leaves the menu's selection unchanged.
                                if (selection != -1) {
                                    selectIndex(selection);
                                }
                                // Any screen with a state to return to gets bit 2 added to its
                                // softkey mode.
                                if (stackSize > 0) {
                                    softkeyMode |= 2;
                                }
                                setLabels(softkeyMode);
                                needsUpdate = true;
                                fullRedraw = true;
                            }
                            // menuItems is only scratch space for building lists, so it is emptied
                            // after every state change.
                            menuItems.removeAllElements();
                            gameState = target;
                        }
                        updateState(delta);
                    }
                    // The exit check runs outside the midlet monitor and after the tick's state
                    // change, so state 39 takes effect on the tick in which it was entered. A
                    // pending URL is handed to the platform before the app destroys itself. If the
                    // request throws, notifyDestroyed is skipped, but mainThread is already null
                    // so the loop still stops.
                    if (gameState == 39) {
                        mainThread = null;
                        if (pendingUrl != null) {
                            MIDlet app = midlet;
                            String url = pendingUrl;
                            MIDlet target = app;
                            try {
                                target.platformRequest(url);
                                target.notifyDestroyed();
                            } catch (Exception ignored) {}
                            pendingUrl = null;
                        } else {
                            stopPlayer();
                            midlet.notifyDestroyed();
                        }
                    }
                }
                // serviceRepaints blocks until the requested paint has finished. Painting
                // therefore never overlaps the next tick's state update.
                if (!paused) {
                    repaintPending = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                long sleepMillis = 100L;
                if (frameDelayMode == 0) {
                    // With frameDelayMode 0 the sleep is the larger of -elapsed and 20 ms. Since
                    // elapsed is at least 10, that is always 20 ms. Any other mode sleeps 100 ms
                    // per tick.
                    sleepMillis = Math.max(0L - elapsed, 20L);
                }
                totalTime += elapsed;
                if (sleepMillis > 0L) {
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException ignored) {}
                }
            } catch (Exception e) {
                mainThread = null;
            }
        }
        runningThread = null;
    }

    private static int trialLabelIndex;


    private static String helpText2;

    private static int leftIndex;

    private static int rightIndex;

    private static int softkeyIconHeight;

    private static int blinkTicks;

    private static String linkLabel;

    private static int linkIndex;

    private static GameEngine frameCornerA;

    private static GameEngine frameEdgeB;

    private static GameEngine frameCornerC;

    private static GameEngine frameEdgeD;

    private static int borderWidth;

    private static Sprite footerBar;

    private static Sprite footerLayer;

    private static byte introStep;

    private static Image gradientImage;

    private static char[][] activeRows;

    private static GameEngine popupImage;

    private static int screenType;

    private static int loadPercent;

    private static boolean hasHeader;

    private static char[][] headerRows;

    private static int listRowHeight;

    private static int anchorX;

    private static int anchorY;

    private static int boxWidth;

    private static int boxHeight;

    private static int alignFlags;

    private static int blockWidth;

    private static int blockHeight;

    private static int boxType;

    private static int visibleLines;

    private static int firstLine;

    private static int headerBlockHeight;

    private static int highlightR;

    private static int highlightG;

    private static int highlightB;

    private static char[][] detailRows;

    private static char[][] itemChars;

    private static int animTick;

    private static boolean boxShown;

    private static int cursorRow;

    private static boolean needsUpdate;


    /**
     * Draws one frame of the current gameState into the back buffer or straight onto graphics. It
     * does nothing until repaintPending is set.
     */
    public static void render(final Graphics graphics) {
        if (!GameEngine.repaintPending) {
            return;
        }
        try {
            Graphics g;
            // The back buffer is used only when both the flag and the image are present. Otherwise
            // drawing goes straight to the caller's Graphics, and the copy at the end is skipped.
            if (GameEngine.doubleBuffer && GameEngine.bufferImage != null) {
                g = GameEngine.bufferImage.getGraphics();
            }
            else {
                g = graphics;
            }
            // This one-shot full repaint of the background happens before any state drawing.
            // States 9 to 13 re-arm it every frame, so each of their frames starts from a freshly
            // filled screen.
            if (GameEngine.fullRedraw) {
                setClipToScreen(g);
                fillBackground(g, GameEngine.redrawMask);
                if (GameEngine.helpText2 != null && GameEngine.gameState >= 100) {
                    drawString(g, GameEngine.helpText2, GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 4, Graphics.TOP | Graphics.HCENTER);
                }
                GameEngine.fullRedraw = false;
            }
            // The whole frame is drawn while holding the lock on midlet, so code that changes these
            // fields under the same lock cannot interleave with a frame. A null midlet throws here
            // and ends up in the catch below.
            synchronized (GameEngine.midlet) {
                if (GameEngine.gameState >= 100) {
                    // With queuedState at 103 nothing state-specific is drawn, but the overlays below
                    // still are.
                    if (GameEngine.queuedState != 103) {
                        stateSwitch:
                        switch (GameEngine.gameState) {
                            case 32:
                            case 101:
                            case 104: {
                                // Any other gameType value draws nothing for these states.
                                switch (GameEngine.gameType) {
                                    case 0:
                                    case 1:
                                    case 3:
                                    case 4: {
                                        switch (GameEngine.matchState) {
                                            case 0: {
                                                fillBackground(g, 30635);
                                                drawString(g, GameEngine.levelName, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                                                break;
                                            }
                                            case 1: {
                                                switch (GameEngine.matchPhase) {
                                                    case 0: {
                                                        int slideOffset = 0;
                                                        // A slide position from 0 to 500 maps linearly onto
                                                        // 0..screenWidth. Step 0 runs it backwards and step
                                                        // 4 forwards. For example, screenWidth 240 and
                                                        // introTimer 125 give slideOffset 180 in step 0
                                                        // and 60 in step 4. All other steps keep 0.
                                                        int progress = GameEngine.introTimer;
                                                        final int lineHeight = GameEngine.fontHeight;
                                                        switch (GameEngine.introStep) {
                                                            case 0: {
                                                                progress = 500 - GameEngine.introTimer;
                                                            }
                                                            // falls through: both modes clamp the progress to 0..500
                                                            case 4: {
                                                                if (progress < 0) {
                                                                    progress = 0;
                                                                }
                                                                if (progress > 500) {
                                                                    progress = 500;
                                                                }
                                                                slideOffset = GameEngine.screenWidth * progress / 500;
                                                                break;
                                                            }
                                                        }
                                                        final int width = GameEngine.gradientImage.getWidth();
                                                        final int height = GameEngine.gradientImage.getHeight();
                                                        // Four strips are stacked upward from the bottom
                                                        // edge, each one gradient image tall. Each strip is
                                                        // filled with 30635 left of stripX, shows the image
                                                        // at stripX, and is filled with 16084224 right of
                                                        // the image. Because stripX is clamped to
                                                        // screenWidth, the left fill never runs past the
                                                        // screen and the image is skipped once it would
                                                        // start off-screen.
                                                        for (int i = 0; i < 4; ++i) {
                                                            int stripX = i * width + slideOffset;
                                                            if (stripX > GameEngine.screenWidth) {
                                                                stripX = GameEngine.screenWidth;
                                                            }
                                                            if (stripX > 0) {
                                                                g.setColor(30635);
                                                                g.fillRect(0, GameEngine.screenHeight - (i + 1) * height, stripX, height);
                                                            }
                                                            if (stripX < GameEngine.screenWidth) {
                                                                g.drawImage(GameEngine.gradientImage, stripX, GameEngine.screenHeight - (i + 1) * height, Graphics.TOP | Graphics.LEFT);
                                                            }
                                                            if (stripX + width < GameEngine.screenWidth) {
                                                                g.setColor(16084224);
                                                                g.fillRect(stripX + width, GameEngine.screenHeight - (i + 1) * height, GameEngine.screenWidth - (stripX + width), height);
                                                            }
                                                        }
                                                        // The box starts at the horizontal span of
                                                        // footerLayer's clipBounds, entry 2 minus entry 0.
                                                        final int boxLeft = GameEngine.footerLayer.clipBounds[2] - GameEngine.footerLayer.clipBounds[0];
                                                        GameEngine.activeRows = null;
                                                        int boxShift = 0;
                                                        int boxTop = 0;
                                                        // Intro step 1 writes the hint strings directly. Step 2
                                                        // picks playerQuoteRows for a top box shifted right, and
                                                        // step 3 picks opponentQuoteRows for a bottom box shifted
                                                        // left. Other steps draw no box.
                                                        switch (GameEngine.introStep) {
                                                            case 1: {
                                                                drawString(g, GameEngine.quotes[3], boxLeft + 5, 5, Graphics.TOP | Graphics.LEFT);
                                                                final String s = GameEngine.quotes[4];
                                                                // A quotes[4] longer than 16 characters is split
                                                                // after its first comma. The character right after
                                                                // the comma is dropped, and the continuation line is
                                                                // indented 20 pixels further. quotes[5] then moves
                                                                // down one line.
                                                                if (s.length() > 16) {
                                                                    final int splitAt = s.indexOf(",") + 1;
                                                                    drawString(g, s.substring(0, splitAt), boxLeft + 5, lineHeight + 5, Graphics.TOP | Graphics.LEFT);
                                                                    drawString(g, s.substring(splitAt + 1), boxLeft + 25, 5 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
                                                                    drawString(g, GameEngine.quotes[5], boxLeft + 5, 5 + lineHeight * 3, Graphics.TOP | Graphics.LEFT);
                                                                }
                                                                else {
                                                                    drawString(g, GameEngine.quotes[4], boxLeft + 5, lineHeight + 5, Graphics.TOP | Graphics.LEFT);
                                                                    drawString(g, GameEngine.quotes[5], boxLeft + 5, 5 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
                                                                }
                                                                drawString(g, getString(570360365), GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 15, Graphics.TOP | Graphics.HCENTER);
                                                                // 54 is the same width that footerBar is placed in
                                                                // from the right edge, so this text stays clear of
                                                                // it.
                                                                drawString(g, GameEngine.quotes[0], GameEngine.screenWidth - 54 - 5, GameEngine.screenHeight - 5 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT);
                                                                drawString(g, GameEngine.quotes[1], GameEngine.screenWidth - 54 - 5, GameEngine.screenHeight - 5 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT);
                                                                break;
                                                            }
                                                            case 2: {
                                                                boxShift = GameEngine.borderWidth << 1;
                                                                boxTop = 0;
                                                                GameEngine.activeRows = GameEngine.playerQuoteRows;
                                                                break;
                                                            }
                                                            case 3: {
                                                                boxShift = -GameEngine.borderWidth;
                                                                boxTop = GameEngine.screenHeight;
                                                                GameEngine.activeRows = GameEngine.opponentQuoteRows;
                                                                break;
                                                            }
                                                        }
                                                        if (GameEngine.activeRows != null) {
                                                            // Every row table keeps its line count in the length
                                                            // of entry 1, and drawLines is given that same
                                                            // count. Each table therefore needs at least two
                                                            // entries.
                                                            final int textHeight = GameEngine.activeRows[1].length * GameEngine.fontHeight;
                                                            // boxTop is above 0 only in step 3, where the box is
                                                            // anchored to the bottom. For example, screenHeight
                                                            // 320, 3 lines of 15 (45), borderWidth 4 (16) and a
                                                            // corner frame height of 10 give 320 - 61 - 10 =
                                                            // 249.
                                                            if (boxTop > 0) {
                                                                boxTop = boxTop - (textHeight + (GameEngine.borderWidth << 2)) - GameEngine.frameCornerC.getFrameHeight();
                                                            }
                                                            g.setColor(5131853);
                                                            final int cornerWidth = GameEngine.frameCornerC.getFrameWidth() << 1;
                                                            // Mode 2 draws the frame from boxLeft rightward with
                                                            // the corner pieces on the left, using transforms 0
                                                            // and 1. Mode 3 mirrors it with transforms 2 and 3,
                                                            // with the right edge held at screenWidth - 54.
                                                            if (boxShift > 0) {
                                                                g.fillRect(boxShift + (GameEngine.borderWidth << 1) + boxLeft, boxTop + textHeight + (GameEngine.borderWidth << 1), GameEngine.screenWidth - GameEngine.borderWidth * 3, GameEngine.borderWidth);
                                                                g.setColor(16777215);
                                                                g.fillRect(boxShift + GameEngine.borderWidth + boxLeft, boxTop, GameEngine.screenWidth - (GameEngine.borderWidth << 1), GameEngine.borderWidth);
                                                                g.fillRect(boxShift + GameEngine.borderWidth + boxLeft, boxTop + textHeight + GameEngine.borderWidth, GameEngine.screenWidth - (GameEngine.borderWidth << 1), GameEngine.borderWidth);
                                                                GameEngine.frameEdgeB.drawTransformed(g, boxShift + GameEngine.borderWidth + boxLeft, boxTop + textHeight + (GameEngine.borderWidth << 1), 1);
                                                                GameEngine.frameEdgeD.drawAnchored(g, cornerWidth + boxLeft + GameEngine.borderWidth, boxTop + textHeight + GameEngine.borderWidth * 3, Graphics.TOP | Graphics.RIGHT, 0);
                                                                GameEngine.frameCornerA.drawTransformed(g, boxShift + boxLeft, boxTop, 0);
                                                                GameEngine.frameCornerA.drawTransformed(g, boxShift + boxLeft, boxTop + textHeight + GameEngine.borderWidth, 1);
                                                                GameEngine.frameCornerC.drawAnchored(g, cornerWidth + boxLeft + (GameEngine.borderWidth << 1), boxTop + textHeight + (GameEngine.borderWidth << 1), Graphics.TOP | Graphics.RIGHT, 0);
                                                                g.fillRect(boxShift + boxLeft, boxTop + GameEngine.borderWidth, GameEngine.screenWidth - GameEngine.borderWidth, textHeight);
                                                            }
                                                            else {
                                                                g.fillRect(boxShift + GameEngine.borderWidth - 54, boxTop + textHeight + (GameEngine.borderWidth << 1), GameEngine.screenWidth - (GameEngine.borderWidth << 1), GameEngine.borderWidth);
                                                                g.fillRect(boxShift + GameEngine.screenWidth - (GameEngine.borderWidth << 1) - 54, boxTop + (GameEngine.borderWidth << 1), GameEngine.borderWidth << 1, textHeight);
                                                                g.setColor(16777215);
                                                                g.fillRect(0, boxTop, GameEngine.screenWidth - GameEngine.borderWidth * 3 - 54, GameEngine.borderWidth);
                                                                g.fillRect(0, boxTop + textHeight + GameEngine.borderWidth, GameEngine.screenWidth - GameEngine.borderWidth * 3 - 54, GameEngine.borderWidth);
                                                                GameEngine.frameEdgeB.drawTransformed(g, GameEngine.screenWidth - (GameEngine.borderWidth << 1) - 54, boxTop + GameEngine.borderWidth, 2);
                                                                GameEngine.frameEdgeB.drawTransformed(g, GameEngine.screenWidth - (GameEngine.borderWidth << 1) - 54, boxTop + textHeight + (GameEngine.borderWidth << 1), 3);
                                                                GameEngine.frameEdgeD.drawAnchored(g, GameEngine.screenWidth - cornerWidth - 54 - (GameEngine.borderWidth << 1), boxTop + textHeight + GameEngine.borderWidth * 3, Graphics.TOP | Graphics.LEFT, 2);
                                                                GameEngine.frameCornerA.drawTransformed(g, GameEngine.screenWidth - GameEngine.borderWidth * 3 - 54, boxTop, 2);
                                                                GameEngine.frameCornerA.drawTransformed(g, GameEngine.screenWidth - GameEngine.borderWidth * 3 - 54, boxTop + textHeight + GameEngine.borderWidth, 3);
                                                                GameEngine.frameCornerC.drawAnchored(g, GameEngine.screenWidth - cornerWidth - 54 - GameEngine.borderWidth, boxTop + textHeight + (GameEngine.borderWidth << 1), Graphics.TOP | Graphics.LEFT, 2);
                                                                g.fillRect(boxShift, boxTop + GameEngine.borderWidth, GameEngine.screenWidth - GameEngine.borderWidth - 54, textHeight);
                                                            }
                                                            int textCenterX;
                                                            if (boxTop > 0) {
                                                                textCenterX = GameEngine.screenWidth - 54 - (GameEngine.borderWidth << 1) >> 1;
                                                            }
                                                            else {
                                                                textCenterX = boxLeft + (GameEngine.screenWidth + (GameEngine.borderWidth << 1)) >> 1;
                                                            }
                                                            drawLines(GameEngine.activeRows, g, 0, GameEngine.activeRows[1].length, textCenterX, boxTop + GameEngine.borderWidth, 17);
                                                        }
                                                        GameEngine.activeRows = null;
                                                        // The footer layers move at a quarter of the slide
                                                        // speed and in opposite directions. For example,
                                                        // slideOffset 180 shifts footerLayer 45 left and
                                                        // footerBar 45 right.
                                                        final int parallax = slideOffset >> 2;
                                                        GameEngine.footerLayer.setOrigin(-parallax, 0);
                                                        GameEngine.footerLayer.paint(g);
                                                        // footerBar sits 59 pixels plus one softkeyIcons frame
                                                        // height above the bottom edge.
                                                        GameEngine.footerBar.setOrigin(GameEngine.screenWidth - 54 + parallax, GameEngine.screenHeight - 59 - GameEngine.softkeyIcons.getFrameHeight());
                                                        GameEngine.footerBar.paint(g);
                                                        break;
                                                    }
                                                    case 3:
                                                    case 5: {
                                                        paintScene(g);
                                                        // Only rallyState 0 and 2 go on to paint scoreAnim
                                                        // over the scene. Modes 3 and 4 draw a message bar
                                                        // and, like any other value, leave the whole state
                                                        // switch without painting scoreAnim.
                                                        switch (GameEngine.rallyState) {
                                                            case 0: {
                                                                // The hint bar is shown only while gameType is 0 or 1.
                                                                if (GameEngine.gameType < 3) {
                                                                    g.setColor(30635);
                                                                    g.fillRect(0, GameEngine.scoreOffsetX + 5, GameEngine.screenWidth, GameEngine.fontHeight);
                                                                    drawString(g, GameEngine.statusText, GameEngine.screenWidth >> 1, GameEngine.scoreOffsetX + 5, Graphics.TOP | Graphics.HCENTER);
                                                                }
                                                                break;
                                                            }
                                                            case 2: {
                                                                break;
                                                            }
                                                            case 3: {
                                                                final int barY = GameEngine.screenHeight - (GameEngine.screenHeight >> 3);
                                                                g.setColor(30635);
                                                                g.fillRect(0, barY, GameEngine.screenWidth, GameEngine.fontHeight);
                                                                drawString(g, getString(570360375), GameEngine.screenWidth >> 1, barY, Graphics.TOP | Graphics.HCENTER);
                                                                break stateSwitch;
                                                            }
                                                            case 4: {
                                                                final int barY = GameEngine.screenHeight - (GameEngine.screenHeight >> 3);
                                                                g.setColor(30635);
                                                                g.fillRect(0, barY, GameEngine.screenWidth, GameEngine.fontHeight);
                                                                drawString(g, getString(570360393), GameEngine.screenWidth >> 1, barY, Graphics.TOP | Graphics.HCENTER);
                                                                break stateSwitch;
                                                            }
                                                            default: {
                                                                break stateSwitch;
                                                            }
                                                        }
                                                        GameEngine.scoreAnim.paint(g);
                                                        break;
                                                    }
                                                    case 4: {
                                                        fillBackground(g, 30635);
                                                        drawString(g, GameEngine.quotes[3], GameEngine.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
                                                        drawLines(GameEngine.messageRows, g, 0, GameEngine.messageRows[1].length, GameEngine.screenWidth >> 1, 5 + GameEngine.fontHeight, 17);
                                                        break;
                                                    }
                                                    case 6: {
                                                        fillBackground(g, 30635);
                                                        drawLines(GameEngine.messageRows, g, 0, GameEngine.messageRows[1].length, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
                                                        break;
                                                    }
                                                    case 7: {
                                                        // The header is 2.5 title frame heights tall, for
                                                        // example 50 for a 20-pixel frame. The title sprite
                                                        // is centred one frame height down.
                                                        final int headerHeight = (GameEngine.resultsTitleSprite.getFrameHeight() << 1) + (GameEngine.resultsTitleSprite.getFrameHeight() >> 1);
                                                        g.setColor(30635);
                                                        g.fillRect(0, 0, GameEngine.screenWidth, headerHeight);
                                                        GameEngine.resultsTitleSprite.drawAt(g, GameEngine.screenWidth >> 1, GameEngine.resultsTitleSprite.getFrameHeight(), Graphics.HCENTER | Graphics.VCENTER);
                                                        drawString(g, getString(570360338), GameEngine.screenWidth >> 1, GameEngine.resultsTitleSprite.getFrameHeight() - (GameEngine.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                                                        // columns must be non-zero. The header labels assume
                                                        // three columns when totalRounds > 1 and two
                                                        // otherwise.
                                                        final int columnWidth = GameEngine.screenWidth / GameEngine.columns;
                                                        final int rowHeight = GameEngine.fontHeight;
                                                        int cellColor = 2798551;
                                                        final int thickBar = rowHeight >> 1;
                                                        final int thinBar = thickBar >> 1;
                                                        final int arrowLeft = (GameEngine.screenWidth >> 1) - 5;
                                                        final int arrowRight = (GameEngine.screenWidth >> 1) + 10;
                                                        if (GameEngine.totalRounds > 1) {
                                                            drawString(g, getString(570360417), columnWidth >> 1, headerHeight - GameEngine.fontHeight, Graphics.TOP | Graphics.HCENTER);
                                                            drawString(g, getString(570360381), GameEngine.screenWidth >> 1, headerHeight - GameEngine.fontHeight, Graphics.TOP | Graphics.HCENTER);
                                                            drawString(g, getString(570360356), GameEngine.screenWidth - (columnWidth >> 1), headerHeight - GameEngine.fontHeight, Graphics.TOP | Graphics.HCENTER);
                                                        }
                                                        else {
                                                            drawString(g, getString(570360381), columnWidth >> 1, headerHeight - GameEngine.fontHeight, Graphics.TOP | Graphics.HCENTER);
                                                            drawString(g, getString(570360356), GameEngine.screenWidth - (columnWidth >> 1), headerHeight - GameEngine.fontHeight, Graphics.TOP | Graphics.HCENTER);
                                                        }
                                                        // The up arrow is drawn only when scrolling is
                                                        // active and rows are hidden above firstResultRow.
                                                        if (GameEngine.resultsScrollable && GameEngine.firstResultRow > 0) {
                                                            g.setColor(16758840);
                                                            fillTrapezoid(g, (arrowLeft + arrowRight >> 1) - 5, (arrowLeft + arrowRight >> 1) - 5, headerHeight - 10 - GameEngine.fontHeight - thickBar, (arrowLeft + arrowRight >> 1) - 10, arrowLeft + arrowRight >> 1, headerHeight - GameEngine.fontHeight - thickBar);
                                                        }
                                                        g.setColor(16758840);
                                                        g.fillRect(0, headerHeight, GameEngine.screenWidth, thickBar);
                                                        final int barBottom = headerHeight + thickBar;
                                                        g.setColor(30635);
                                                        g.fillRect(0, barBottom, GameEngine.screenWidth, thinBar);
                                                        int rowY = barBottom + thinBar;
                                                        // Rows that fit on screen; enable scrolling when not all do
                                                        if ((GameEngine.visibleResultRows = (GameEngine.screenHeight - (rowY + thickBar + thinBar + 10)) / rowHeight) >= GameEngine.totalRounds) {
                                                            GameEngine.visibleResultRows = GameEngine.totalRounds;
                                                        }
                                                        else {
                                                            GameEngine.resultsScrollable = true;
                                                        }
                                                        for (int row = GameEngine.firstResultRow; row < GameEngine.firstResultRow + GameEngine.visibleResultRows; ++row) {
                                                            int cellX = 0;
                                                            // Rows at or past playerRoundsWon + opponentRoundsWon show "-"
                                                            // instead of reading playerRoundScores and opponentRoundScores.
                                                            // Those arrays must hold at least that many entries.
                                                            final boolean hasScore = GameEngine.playerRoundsWon + GameEngine.opponentRoundsWon > row;
                                                            for (int column = 0; column < GameEngine.columns; ++column) {
                                                                g.setColor(cellColor);
                                                                g.fillRect(cellX, rowY, columnWidth + GameEngine.columns, rowHeight);
                                                                // In the three-column layout, column 0 shows the
                                                                // 1-based row number and the values shift one column
                                                                // right.
                                                                switch (column) {
                                                                    case 0: {
                                                                        if (GameEngine.totalRounds > 1) {
                                                                            drawString(g, (row + 1) + "", cellX + (columnWidth >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
                                                                            break;
                                                                        }
                                                                        drawString(g, hasScore ? (GameEngine.playerRoundScores[row] + "") : "-", cellX + (columnWidth >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
                                                                        break;
                                                                    }
                                                                    case 1: {
                                                                        if (GameEngine.totalRounds > 1) {
                                                                            drawString(g, hasScore ? (GameEngine.playerRoundScores[row] + "") : "-", cellX + (columnWidth >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
                                                                            break;
                                                                        }
                                                                        drawString(g, hasScore ? (GameEngine.opponentRoundScores[row] + "") : "-", cellX + (columnWidth >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
                                                                        break;
                                                                    }
                                                                    case 2: {
                                                                        drawString(g, hasScore ? (GameEngine.opponentRoundScores[row] + "") : "-", cellX + (columnWidth >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
                                                                        break;
                                                                    }
                                                                }
                                                                // The cell colour toggles after every cell and is
                                                                // not reset per row. With an odd column count each
                                                                // row starts on the opposite colour, giving a
                                                                // checkerboard. With an even count the colours form
                                                                // vertical stripes.
                                                                if (cellColor == 2798551) {
                                                                    cellColor = 631240;
                                                                }
                                                                else {
                                                                    cellColor = 2798551;
                                                                }
                                                                cellX += columnWidth;
                                                            }
                                                            final int rowBottom = rowY + rowHeight;
                                                            g.setColor(30635);
                                                            g.fillRect(0, rowBottom, GameEngine.screenWidth, thinBar);
                                                            rowY = rowBottom + thinBar;
                                                        }
                                                        g.setColor(16758840);
                                                        g.fillRect(0, rowY, GameEngine.screenWidth, thickBar);
                                                        final int footerY = rowY + thickBar;
                                                        g.setColor(30635);
                                                        g.fillRect(0, footerY, GameEngine.screenWidth, GameEngine.screenHeight - footerY);
                                                        final int arrowY = footerY + thickBar;
                                                        // The down arrow is drawn only when scrolling is
                                                        // active and rows remain below the visible page.
                                                        if (GameEngine.resultsScrollable && GameEngine.firstResultRow + GameEngine.visibleResultRows < GameEngine.totalRounds) {
                                                            g.setColor(16758840);
                                                            fillTrapezoid(g, (arrowLeft + arrowRight >> 1) - 10, arrowLeft + arrowRight >> 1, arrowY, (arrowLeft + arrowRight >> 1) - 5, (arrowLeft + arrowRight >> 1) - 5, arrowY + 10);
                                                        }
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 103: {
                                paintScene(g);
                                break;
                            }
                        }
                    }
                }
                else {
                    switch (GameEngine.gameState) {
                        case 2:
                        case 3:
                        case 5: {
                            setClipToScreen(g);
                            fillBackground(g, 0);
                            g.setColor(16777215);
                            // States 2, 3 and 5 show only a centred "..." on black.
                            g.drawString("...", GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 9:
                        case 10:
                        case 11: {
                            GameEngine.fullRedraw = true;
                            if (GameEngine.currentSprite != null) {
                                GameEngine.currentSprite.draw(g, GameEngine.splashX, GameEngine.splashY);
                            }
                            break;
                        }
                        case 12: {
                            GameEngine.fullRedraw = true;
                            GameEngine.logoSprite.draw(g, GameEngine.logoX, GameEngine.logoY);
                            break;
                        }
                        case 13: {
                            GameEngine.fullRedraw = true;
                            g.setColor(0);
                            GameEngine.logoSprite.draw(g, GameEngine.logoX, GameEngine.logoY);
                            // Stripe thickness grows with splashCounter
                            final int stripeThickness = (GameEngine.logoSprite.getFrameHeight() * GameEngine.splashCounter << 2) / 1000 / 10 / 3 + 1;
                            for (int stripe = 0; stripe < 10; ++stripe) {
                                final int frameWidth = GameEngine.logoSprite.getFrameWidth();
                                final int stripeY = GameEngine.splashY + GameEngine.logoSprite.getFrameHeight() * stripe / 10;
                                for (int line = 0; line < stripeThickness; ++line) {
                                    g.drawLine(GameEngine.splashX, stripeY + line, GameEngine.splashX + frameWidth, stripeY + line);
                                }
                            }
                            break;
                        }
                        default: {
                            fillBackground(g, 30635);
                            if (GameEngine.helpText2 != null) {
                                // helpText2 goes at the top in state 30 and 20 pixels above the
                                // bottom in state 14. Other states show none here.
                                if (GameEngine.gameState != 30 && GameEngine.gameState != 104) {
                                    if (GameEngine.gameState == 14) {
                                        drawString(g, GameEngine.helpText2, GameEngine.screenWidth >> 1, GameEngine.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    break;
                                }
                                drawString(g, GameEngine.helpText2, GameEngine.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                            }
                            break;
                        }
                    }
                }
                // headerSprite is drawn top-centre over every state.
                if (GameEngine.headerSprite != null) {
                    GameEngine.headerSprite.drawAt(g, GameEngine.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                }
                // While needsUpdate is false the dialog box is not drawn and the frame sleeps 85
                // ms instead. The sleep happens inside the lock on midlet, so any code synchronizing
                // on midlet waits for it as well.
                if (GameEngine.boxShown) {
                    if (!GameEngine.needsUpdate) {
                        try {
                            Thread.sleep(85L);
                        }
                        catch (InterruptedException ex) {}
                    }
                    else {
                        // alignPosition receives only the horizontal anchor bits (LEFT | RIGHT | HCENTER
                        // = 0xD) for x, and only the vertical bits (TOP | BOTTOM | VCENTER = 0x32)
                        // for y.
                        final int boxX = alignPosition(GameEngine.anchorX, GameEngine.boxWidth, GameEngine.alignFlags & 0xD);
                        final int boxRight = boxX + GameEngine.boxWidth;
                        int boxY = alignPosition(GameEngine.anchorY, GameEngine.boxHeight, GameEngine.alignFlags & 0x32);
                        int boxBottom = boxY + GameEngine.boxHeight;
                        int hasMore = 0;
                        if (GameEngine.hasHeader) {
                            // With hasHeader, the bottom of the box is reserved for the scroll
                            // arrows: 28 pixels when there is no item list, 12 with one.
                            boxBottom -= ((GameEngine.itemChars == null) ? 28 : 12);
                        }
                        int headerX = GameEngine.anchorX;
                        int headerY = boxY;
                        // When detail rows follow, the header frame is stretched to enclose both
                        // blocks.
                        if (GameEngine.headerRows != null) {
                            if (GameEngine.detailRows != null) {
                                drawFrame(g, boxX, headerY, GameEngine.boxWidth, GameEngine.headerBlockHeight + GameEngine.blockHeight);
                            }
                            else {
                                drawFrame(g, boxX, headerY, GameEngine.boxWidth, GameEngine.headerBlockHeight);
                            }
                            // Left- or right-anchored header text is inset 8 pixels from the frame
                            // edge. Centred text has no inset.
                            switch (GameEngine.alignFlags & 0xD) {
                                case 4: {
                                    headerX += 8;
                                    break;
                                }
                                case 8: {
                                    headerX -= 8;
                                    break;
                                }
                            }
                            headerY += 8;
                            drawLines(GameEngine.headerRows, g, 0, GameEngine.headerRows[1].length, headerX, headerY, (GameEngine.alignFlags & 0xD) | 0x10);
                            boxY += GameEngine.headerBlockHeight;
                        }
                        int bodyX = GameEngine.anchorX;
                        // The body is centred between boxY and boxBottom for VCENTER, or
                        // bottom-aligned for BOTTOM. For example, boxY 40, boxBottom 200 and
                        // blockHeight 60 give (40 + 200 - 60) >> 1 = 90.
                        switch (GameEngine.alignFlags & 0x32) {
                            case 2: {
                                boxY = boxY + boxBottom - GameEngine.blockHeight >> 1;
                                break;
                            }
                            case 32: {
                                boxY = boxBottom - GameEngine.blockHeight;
                                break;
                            }
                        }
                        if (GameEngine.detailRows != null) {
                            if (GameEngine.headerRows == null) {
                                drawFrame(g, boxX, boxY, GameEngine.blockWidth, GameEngine.blockHeight);
                            }
                            switch (GameEngine.boxType & 0xD) {
                                case 4: {
                                    bodyX += 8;
                                    break;
                                }
                                case 8: {
                                    bodyX -= 8;
                                    break;
                                }
                            }
                            // Detail text is placed vertically by boxType: at the middle, 8 pixels
                            // from the top, or 8 pixels from the bottom.
                            switch (GameEngine.boxType & 0x32) {
                                case 2: {
                                    boxY += GameEngine.blockHeight >> 1;
                                    break;
                                }
                                case 16: {
                                    boxY += 8;
                                    break;
                                }
                                case 32: {
                                    boxY += GameEngine.blockHeight - 8;
                                    break;
                                }
                            }
                            drawLines(GameEngine.detailRows, g, GameEngine.firstLine, GameEngine.visibleLines, bodyX, boxY, GameEngine.boxType);
                            // hasMore marks lines left below the visible window, which enables the
                            // down arrow.
                            if (GameEngine.firstLine < GameEngine.detailRows[1].length - GameEngine.visibleLines) {
                                hasMore = 1;
                            }
                        }
                        else if (GameEngine.itemChars != null) {
                            int length = GameEngine.itemChars.length;
                            // At most visibleLines entries are laid out. Each entry is listRowHeight
                            // pixels tall.
                            if (length > GameEngine.visibleLines) {
                                length = GameEngine.visibleLines;
                            }
                            final int listHeight = length * GameEngine.listRowHeight;
                            switch (GameEngine.boxType & 0x32) {
                                case 2: {
                                    boxY += GameEngine.blockHeight - listHeight >> 1;
                                    break;
                                }
                                case 32: {
                                    boxY += GameEngine.blockHeight - listHeight;
                                    break;
                                }
                            }
                            // Bouncing offset for the selected entry's cursor
                            final int tickOffset = GameEngine.animTick - 250;
                            final int bounce = (62500 - tickOffset * tickOffset) * 5 / 62500;
                            for (int entry = 0; entry < GameEngine.visibleLines && entry + GameEngine.firstLine < GameEngine.itemChars.length; ++entry) {
                                if (GameEngine.listItemSprite != null) {
                                    GameEngine.listItemSprite.drawAt(g, bodyX, boxY + (GameEngine.listRowHeight - GameEngine.listItemSprite.getFrameHeight() >> 1), (GameEngine.boxType & 0xD) | 0x10);
                                }
                                if (entry + GameEngine.firstLine == GameEngine.cursorRow && GameEngine.selectedRowSprite != null) {
                                    // This cursor swings left by half the bounce, while cursorIcon
                                    // below rises by the full bounce.
                                    GameEngine.selectedRowSprite.drawAt(g, boxX + 15 - (bounce >> 1), boxY + 18, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                final char[] entryChars = GameEngine.itemChars[entry + GameEngine.firstLine];
                                final int textY = boxY + (GameEngine.listRowHeight - GameEngine.fontHeight >> 1);
                                final int textAnchor = (GameEngine.boxType & 0xD) | 0x10;
                                drawChars(g, entryChars, 0, entryChars.length, bodyX, textY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), textAnchor);
                                // cursorIcon is loaded on first use and then kept. State 5 never
                                // shows it.
                                if (GameEngine.gameState != 5) {
                                    if (GameEngine.cursorIcon == null) {
                                        GameEngine.cursorIcon = new GameEngine(loadImageData(33554714));
                                    }
                                    if (entry + GameEngine.firstLine == GameEngine.cursorRow) {
                                        GameEngine.cursorIcon.drawAt(g, boxX + 15, boxY + 18 - bounce, Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                }
                                if (GameEngine.firstLine < GameEngine.itemChars.length - GameEngine.visibleLines) {
                                    hasMore = 1;
                                }
                                boxY += GameEngine.listRowHeight;
                            }
                        }
                        else {
                            switch (GameEngine.screenType) {
                                case 3: {
                                    g.setColor(15906560);
                                    g.drawRect(boxX, boxY + 1, GameEngine.blockWidth - 1, GameEngine.blockHeight - 2);
                                    // Progress bar: loadPercent is a percentage of the inner width.
                                    // For example, blockWidth 104 gives an inner width of 100, so
                                    // loadPercent 37 fills 37 pixels. needsUpdate is set so the box
                                    // keeps being drawn on later frames.
                                    g.fillRect(boxX + 2, boxY + 3, (GameEngine.blockWidth - 4) * GameEngine.loadPercent / 100, GameEngine.blockHeight - 5);
                                    GameEngine.needsUpdate = true;
                                    break;
                                }
                                case 4: {
                                    GameEngine.popupImage.drawAt(g, GameEngine.anchorX, GameEngine.anchorY, GameEngine.alignFlags);
                                    // Outlined label: the text is drawn at all nine offsets of a
                                    // 3x3 block in colour 0, then once more at the centre offset
                                    // (+1, +1) in 16777215. localeIndex must be 0..5, because
                                    // freeTrialLabels holds six entries.
                                    if (GameEngine.demoEnabled) {
                                        GameEngine.trialLabelIndex = GameEngine.localeIndex;
                                        g.setColor(16777215);
                                        g.setColor(0);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 1, GameEngine.screenHeight / 3 - GameEngine.fontHeight, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 1, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 1, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
                                        g.setColor(16777215);
                                        g.drawString(GameEngine.freeTrialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 1, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    break;
                                }
                            }
                        }
                        if (GameEngine.hasHeader) {
                            g.setColor(16764485);
                            g.setColor(GameEngine.highlightR, GameEngine.highlightG, GameEngine.highlightB);
                            // The up arrow shows in screenType 1 or once the list is scrolled. The
                            // down arrow shows in screenType 1 or when hasMore is set. Both are
                            // centred on the box and drawn in the highlightR, green, blue colour.
                            if (GameEngine.screenType == 1 || GameEngine.firstLine > 0) {
                                fillTrapezoid(g, (boxX + boxRight >> 1) - 5, (boxX + boxRight >> 1) - 5, boxBottom + 1, (boxX + boxRight >> 1) - 10, boxX + boxRight >> 1, boxBottom + 10);
                            }
                            if (GameEngine.screenType == 1 || hasMore != 0) {
                                fillTrapezoid(g, boxX + boxRight >> 1, (boxX + boxRight >> 1) + 10, boxBottom + 1, (boxX + boxRight >> 1) + 5, (boxX + boxRight >> 1) + 5, boxBottom + 10);
                            }
                        }
                    }
                }
                // Blink cycle for the link entry. On ticks 1..9 the entry is blanked, and on ticks
                // 10..30 it shows linkLabel. Tick 30 resets to 0, so the label is hidden 9 frames
                // out of every 30. setItems runs only when the stored entry actually changes.
                if (GameEngine.upsellEnabled && GameEngine.gameState == 22) {
                    if (++GameEngine.blinkTicks > 0 && GameEngine.blinkTicks < 10) {
                        if (GameEngine.mainMenuItems[GameEngine.linkIndex] != "") {
                            GameEngine.mainMenuItems[GameEngine.linkIndex] = "";
                            setItems(GameEngine.mainMenuItems);
                        }
                    }
                    else if (GameEngine.mainMenuItems[GameEngine.linkIndex] != GameEngine.linkLabel) {
                        GameEngine.mainMenuItems[GameEngine.linkIndex] = GameEngine.linkLabel;
                        setItems(GameEngine.mainMenuItems);
                    }
                    if (GameEngine.blinkTicks == 30) {
                        GameEngine.blinkTicks = 0;
                    }
                }
                // The side-key hints are drawn only when softkeyIconHeight > 0. Each index steps the
                // source by halfWidth, -1 hides that side, and softkeysReversed swaps the left and right
                // indices.
                if (GameEngine.softkeyIconHeight > 0) {
                    setClipToScreen(g);
                    final int halfWidth = GameEngine.softkeyIcons.getFrameWidth() / 2;
                    int arrowIndex = GameEngine.softkeysReversed ? GameEngine.rightIndex : GameEngine.leftIndex;
                    if (arrowIndex != -1) {
                        GameEngine.softkeyIcons.drawRegion(g, halfWidth * arrowIndex, halfWidth, GameEngine.softkeyIconHeight, 1, GameEngine.screenHeight - GameEngine.softkeyIconHeight - 1);
                    }
                    arrowIndex = (GameEngine.softkeysReversed ? GameEngine.leftIndex : GameEngine.rightIndex);
                    if (arrowIndex != -1) {
                        GameEngine.softkeyIcons.drawRegion(g, halfWidth * arrowIndex, halfWidth, GameEngine.softkeyIconHeight, GameEngine.screenWidth - halfWidth - 1, GameEngine.screenHeight - GameEngine.softkeyIconHeight - 1);
                    }
                }
            }
            // The back buffer is copied once all drawing is done, outside the lock.
            if (GameEngine.doubleBuffer && GameEngine.bufferImage != null) {
                graphics.drawImage(GameEngine.bufferImage, 0, 0, 0);
            }
            // repaintPending is cleared only after a complete frame, so each request paints exactly
            // once. If an exception is thrown before this point, the flag stays true and the next
            // call tries again.
            GameEngine.repaintPending = false;
        }
        catch (Exception ex) {
            // A failed frame drops the mainThread reference. The partly drawn buffer is not
            // copied to the screen.
            GameEngine.mainThread = null;
        }
    }

	private static int ticks;


	static int turnState;


	private static GameEngine backgroundImage;

	private static GameEngine titleImage;

	private static GameEngine menuImage;

	private static GameEngine logoImage;

	private static Sprite leftAnim;

	private static Sprite rightAnim;

	private static Sprite[] animations;

	private static String playerName;

	private static byte language;

	public static int workerTask;

	private static boolean halted = true;

	private static boolean fromMenu;

	private static Player musicPlayer;

	private static boolean playerServesFirst;

	private static int scoreOffsetX;

	private static GameEngine fontImage;

	private static int charSpacing;

	private static int glyphCount;

	private static int[] charCodes;

	private static int[] charIndex;

	private static short[] glyphX;

	private static short[] glyphY;

	private static byte[] glyphWidth;

	private static byte[] glyphHeight;

	private static byte[] glyphOffsetX;

	private static byte[] glyphOffsetY;

	private static byte[] glyphAdvance;

	private static byte[] blankKinds;

	private static byte[] blankWidths;

	private static Random random = new Random();

	private static int dataVersion;


	private static String[] textArgs = new String[1];

	private static boolean redrawAll;

	private static int[] resourceLinks;

	private static Sprite effectAnim;

	private static boolean updateStaticFrames;


	protected static void haltApp(boolean stopLoop)
	{
		stopPlayer();
		if (!halted)
		{
			if (stopLoop)
			{
				mainThread = null;
				halted = true;
				paused = true;
			}
			redrawAll = true;
			heldKeys = 0;
			fromMenu = true;
			updateStaticFrames = true;
		}
	}


	protected static void resumeApp()
	{
		updateStaticFrames = true;
		if (halted)
		{
			halted = false;
			paused = false;
			lastTickTime = System.currentTimeMillis();
			lastDelta = 1000L;
			// Start the core game loop if it has terminated
			if ((mainThread == null) || !mainThread.isAlive())
			{
				mainThread = new Thread(canvas);
				mainThread.start();
			}
		}
	}


	private static void startWorker(int task)
	{
		workerTask = task;
		workerThreads[task] = new Thread(midlet);
		workerThreads[task].start();
	}


	private static boolean checkSavedGame()
	{
		boolean loaded = false;
		if (hasStore(1))
		{
			try
			{
				DataInputStream stream;
				// The first byte 42 marks a record that holds saved data
				if ((stream = new DataInputStream(new ByteArrayInputStream(readStore(1, 1)))).readByte() == 42)
					loaded = readState(stream);
				stream.close();
			}
			catch (IOException e) {}
		}
		return loaded;
	}


	private static void saveGame(boolean erase)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
			DataOutputStream out = new DataOutputStream(bytes);
			if (!erase)
			{
				out.writeByte(42);
				writeState(out);
			}
			// Pad the record to a fixed size of 512 bytes
			int padding = 512 - bytes.size();
			while (padding-- > 0)
				bytes.write(0);
			writeStore(1, 1, bytes.toByteArray());
			bytes.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException();
		}
	}


	private static Player createPlayer(int id)
	{
		Player player = null;
		int type;
		String mimeType;
		if ((type = id & 0x1f000000) == 184549376)
			mimeType = "audio/midi";
		else if (type == 167772160)
			mimeType = "audio/mpeg";
		else
			mimeType = "audio/x-wav";
		try
		{
			player = Manager.createPlayer(openResource(id), mimeType);
		}
		catch (Exception e) {}
		return player;
	}


	public static void playSound(int id, boolean loop)
	{
		if (soundEnabled && id != 0)
		{
			stopPlayer();
			Player player;
			musicPlayer = player = createPlayer(id);
			try
			{
				player.start();
			}
			catch (Exception e) {}
		}
	}


	public static void stopPlayer()
	{
		Player player;
		if ((player = musicPlayer) == null)
			return;
		try
		{
			player.stop();
			player.deallocate();
		}
		catch (Exception e) {}
		player.close();
		musicPlayer = null;
	}


	private static void notifyPlayers(int event)
	{
		player.checkSlot(event);
		opponent.checkSlot(event);
		switch (event)
		{
			case 4:
				setRallyState(6);
				break;
			default:
				break;
		}
	}


	private static void resetScores()
	{
		playerScore = 0;
		opponentScore = 0;
	}


	private static int nextServeState()
	{
		if (gameType >= 3)
			return 3;
		boolean firstServes;
		if (playerScore < winningScore && opponentScore < winningScore)
		{
			// The serve changes every two points
			firstServes = ((playerScore + opponentScore) / 2 & 1) == 0;
		}
		else
		{
			if (playerScore > opponentScore + 1 || playerScore >= 50 || opponentScore > playerScore + 1 || opponentScore >= 50)
				return 7;
			// At deuce the serve changes every point
			firstServes = (playerScore + opponentScore & 1) == 0;
		}
		if (playerServesFirst == firstServes)
			return 3;
		return 4;
	}


	private static void setRallyState(int state)
	{
		rallyTimer = 0;
		switch (state)
		{
			case 0:
				if (gameType < 3)
				{
					scoreDigits[0] = scoreDigits[1] = scoreDigits[2] = scoreDigits[3] = -1;
					if (playerScore < 10)
					{
						scoreDigits[1] = playerScore;
					}
					else
					{
						scoreDigits[1] = playerScore % 10;
						scoreDigits[0] = playerScore / 10;
					}
					if (opponentScore < 10)
					{
						scoreDigits[3] = opponentScore;
					}
					else
					{
						scoreDigits[3] = opponentScore % 10;
						scoreDigits[2] = opponentScore / 10;
					}
					for (int i = 0; i < 4; i++)
					{
						digitImages[i] = null;
						if (scoreDigits[i] != -1)
						{
							// Share the image of an equal digit already loaded
							for (int j = 0; j < i; j++)
							{
								if (scoreDigits[j] == scoreDigits[i])
								{
									digitImages[i] = digitImages[j];
									break;
								}
							}
							if (digitImages[i] == null)
							{
								digitImages[i] = new GameEngine(loadImageData(33554725 + scoreDigits[i]));
								scoreOffsetX = scoreAnim.originX + (digitImages[i].getWidth() >> 1);
							}
						}
					}
					scoreAnim.setFrame(1, false);
					scoreAnim.originY = 16;
				}
				if (rallyState == 1)
				{
					state = 2;
					break;
				}
				textArgs[0] = quotes[0];
				if (side == 1 && shotLevel < 7 || side == 0 && shotLevel > 6)
					textArgs[0] = quotes[3];
				statusText = formatMessage(getString(570360361), textArgs);
				break;
			case 3:
			case 4:
				resetBall();
				resetPositions();
				player.resetForLevel();
				opponent.resetForLevel();
				if (state == 3)
				{
					side = 1;
					turnState = 3;
					player.mode = 3;
					player.direction = -1;
				}
				else
				{
					side = 0;
					turnState = 1;
					opponent.mode = 1;
					opponent.direction = 1;
				}
				resetCamera();
				break;
			case 6:
				if (side == 1 && shotLevel < 7 || side == 0 && shotLevel > 6)
				{
					if (gameType < 3)
						opponentScore++;
					player.setPendingGauge(-50);
					notifyPlayers(7);
				}
				else
				{
					if (gameType < 3)
						playerScore++;
					if (shotLevel != 0)
						player.setPendingGauge(20);
					notifyPlayers(6);
				}
				if (effectAnim.frame != -1)
					effectAnim.setFrame(25, false);
				timeScale = 1024;
				break;
			case 7:
				resetBall();
				resetCamera();
				if (playerScore > opponentScore && playerRoundsWon + 1 << 1 > totalRounds)
				{
					if (levelData[currentLevel].length - 1 <= stageIndex + 1)
						notifyPlayers(9);
					else
						notifyPlayers(8);
					if (gameType < 3)
						playSound(0, false);
					break;
				}
				if (playerScore < opponentScore)
					playSound(0, false);
				break;
			default:
				break;
		}
		rallyState = state;
	}


	private static void loadFont(int imageId, int dataId)
	{
		try
		{
			font = null;
			fontImage = new GameEngine(loadImageData(imageId));
			DataInputStream stream;
			(stream = new DataInputStream(openResource(dataId))).readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			fontHeight = stream.readUnsignedByte();
			charSpacing = stream.readByte();
			stream.readByte();
			int glyphTotal = stream.readUnsignedShort();
			int blankTotal = stream.readUnsignedShort();
			charCodes = new int[glyphCount = glyphTotal + blankTotal];
			charIndex = new int[glyphCount];
			glyphX = new short[glyphTotal];
			glyphY = new short[glyphTotal];
			glyphWidth = new byte[glyphTotal];
			glyphHeight = new byte[glyphTotal];
			glyphOffsetX = new byte[glyphTotal];
			glyphOffsetY = new byte[glyphTotal];
			glyphAdvance = new byte[glyphTotal];
			blankKinds = new byte[blankTotal];
			blankWidths = new byte[blankTotal];
			char[] glyphChars = stream.readUTF().toCharArray();
			for (int i = 0; i < glyphTotal; i++)
			{
				glyphX[i] = stream.readShort();
				glyphY[i] = stream.readShort();
				glyphWidth[i] = stream.readByte();
				glyphHeight[i] = stream.readByte();
				glyphOffsetX[i] = stream.readByte();
				glyphOffsetY[i] = stream.readByte();
				glyphAdvance[i] = stream.readByte();
				stream.readByte();
			}
			char[] blankChars = stream.readUTF().toCharArray();
			for (int i = 0; i < blankTotal; i++)
			{
				blankKinds[i] = stream.readByte();
				blankWidths[i] = stream.readByte();
			}
			stream.close();
			// Merge both sorted character lists: glyphs map to index + 1, blanks to -index - 1
			int pos = 0;
			int glyphPos = 0;
			int blankPos = 0;
			while (pos < glyphCount)
			{
				if (blankPos != blankTotal && (glyphPos >= glyphTotal || glyphChars[glyphPos] >= blankChars[blankPos]))
				{
					charIndex[pos] = -blankPos - 1;
					charCodes[pos++] = blankChars[blankPos++];
					continue;
				}
				charIndex[pos] = glyphPos + 1;
				charCodes[pos++] = glyphChars[glyphPos++];
			}
		}
		catch (IOException e) {}
	}


	private static int findGlyph(char c)
	{
		int[] codes = charCodes;
		int high = glyphCount - 1;
		if (high < 0)
			high = codes.length;
		int low = 0;
		int found;
		// Binary search over the sorted character codes
		while (true)
		{
			if (low > high)
			{
				found = -1;
				break;
			}
			int mid = low + high >> 1;
			int code;
			if ((code = codes[mid]) == c)
			{
				found = mid;
				break;
			}
			if (c < code)
			{
				high = mid - 1;
				continue;
			}
			if (c > code)
				low = mid + 1;
		}
		if (found >= 0)
			return charIndex[found];
		return 0;
	}


	private static int stringWidth(String text)
	{
		int length = text.length();
		if (font != null)
			return font.substringWidth(text, 0, length);
		int width = 0;
		if (text != null)
		{
			for (int i = 0; i < length; i++)
				width += charWidth(text.charAt(i));
		}
		return width;
	}


	private static int charWidth(char c)
	{
		if (font != null)
			return font.charWidth(c);
		// Character 1 takes no space, character 2 is a one pixel space
		if (c == '\u0001')
			return 0;
		if (c == '\u0002')
			return 1;
		int width = 0;
		int glyph;
		if ((glyph = findGlyph(c)) > 0)
			width = glyphAdvance[glyph - 1] + charSpacing;
		else if (glyph < 0)
			width = blankWidths[-1 - glyph];
		return width;
	}


	private static int charsWidth(char[] chars, int offset, int length)
	{
		int width = 0;
		int end = offset + length;
		for (; offset < end; offset++)
			width += charWidth(chars[offset]);
		return width;
	}


	private static void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		drawChars(g, text.toCharArray(), 0, text.length(), x, y, g.getClipX(), g.getClipY(),
				g.getClipWidth(), g.getClipHeight(), anchor);
	}


	private static void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY,
			int clipWidth, int clipHeight, int anchor)
	{
		try
		{
			if (font != null)
			{
				g.setFont(font);
				g.setColor(0);
				g.drawChars(chars, offset, length, x, y, anchor);
				return;
			}
			if ((anchor & Graphics.HCENTER) != 0)
				x -= charsWidth(chars, offset, length) / 2;
			if ((anchor & Graphics.RIGHT) != 0)
				x -= charsWidth(chars, offset, length);
			if ((anchor & Graphics.BOTTOM) != 0)
				y -= fontHeight;
			int end = offset + length;
			for (; offset < end; offset++)
			{
				if (chars[offset] != '\u0001')
				{
					if (chars[offset] == '\u0002')
					{
						x++;
					}
					else
					{
						int glyph;
						if ((glyph = findGlyph(chars[offset])) > 0)
						{
							glyph--;
							byte width = glyphWidth[glyph];
							byte height = glyphHeight[glyph];
							byte offsetX = glyphOffsetX[glyph];
							byte offsetY = glyphOffsetY[glyph];
							byte advance = glyphAdvance[glyph];
							int left = x + offsetX;
							int top = y + offsetY;
							int clipLeft = Math.max(left, clipX);
							int clipTop = Math.max(top, clipY);
							int visibleWidth = (clipWidth < 0 ? left + width : Math.min(left + width, clipX + clipWidth)) - clipLeft;
							int visibleHeight = (clipHeight < 0 ? top + height : Math.min(top + height, clipY + clipHeight)) - clipTop;
							if (visibleWidth > 0 && visibleHeight > 0)
							{
								// Clip to the glyph and draw the font sheet shifted onto it
								g.setClip(clipLeft, clipTop, visibleWidth, visibleHeight);
								fontImage.draw(g, x + offsetX - glyphX[glyph], y + offsetY - glyphY[glyph]);
							}
							x += advance + charSpacing;
						}
						else if (glyph < 0)
						{
							x += blankWidths[-1 - glyph];
						}
					}
				}
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		catch (NullPointerException e) {}
	}


	// Splits text into lines of at most maxWidth pixels: returns the characters,
	// the line starts, the line lengths and the line widths
	private static char[][] wrapText(String text, int maxWidth)
	{
		int pos = 0;
		int lineWidth = 0;
		int lineStart = 0;
		int breakPos = 0;
		int length = text.length();
		StringBuffer starts = new StringBuffer(200);
		StringBuffer lengths = new StringBuffer(200);
		StringBuffer widths = new StringBuffer(200);
		char[] chars = text.toCharArray();
		while (pos < length)
		{
			char c;
			switch (c = chars[pos])
			{
				case '\n':
				{
					starts.append((char) lineStart);
					lengths.append((char) (pos - lineStart));
					widths.append((char) lineWidth);
					lineWidth = 0;
					pos++;
					breakPos = pos;
					lineStart = pos;
					continue;
				}
				case '\u000b':
				case '\f':
					if (lineWidth == 0)
					{
						pos++;
						continue;
					}
					// fall through
				case ' ':
					breakPos = pos;
					break;
				default:
					break;
			}
			int previousWidth = lineWidth;
			if ((lineWidth += charWidth(c)) >= maxWidth)
			{
				starts.append((char) lineStart);
				if (lineStart == breakPos)
				{
					widths.append((char) previousWidth);
					lengths.append((char) (pos - lineStart));
					breakPos = pos;
					lineWidth = charWidth(c);
				}
				else
				{
					widths.append((char) charsWidth(chars, lineStart, breakPos - lineStart));
					lengths.append((char) (breakPos - lineStart));
					if (chars[breakPos] == ' ')
						breakPos++;
					lineWidth = charsWidth(chars, breakPos, pos + 1 - breakPos);
				}
				lineStart = breakPos;
			}
			pos++;
		}
		if (length - lineStart > 0)
		{
			starts.append((char) lineStart);
			lengths.append((char) (length - lineStart));
			widths.append((char) charsWidth(chars, lineStart, length - lineStart));
		}
		return new char[][]{chars, starts.toString().toCharArray(), lengths.toString().toCharArray(),
				widths.toString().toCharArray()};
	}


	private static byte[] readBytes(DataInputStream stream, int count) throws IOException
	{
		byte[] data = new byte[count];
		stream.readFully(data);
		return data;
	}


	private static byte[] loadImageData(int id)
	{
		if ((id & 0x1f000000) == 100663296)
		{
			int index = id & 0x7fff;
			if ((id & 0xff0000) == 0)
				return patchImageData(resourceLinks[index], resourceLinks[index + 2]);
		}
		return loadResource(id);
	}


	// Copies the base image and overwrites its bytes from offset 41 on with the patch
	private static byte[] patchImageData(int baseId, int patchId)
	{
		byte[] base = loadImageData(baseId);
		byte[] patch = loadResource(patchId);
		if (patch == null)
			return base;
		byte[] result = new byte[base.length];
		System.arraycopy(base, 0, result, 0, base.length);
		System.arraycopy(patch, 0, result, 41, patch.length);
		return result;
	}


	private static int randomRange(int min, int max)
	{
		return min + Math.abs(random.nextInt()) % (max - min);
	}


	public static void sleepMillis(long millis)
	{
		try { Thread.sleep(millis); }
		catch (InterruptedException e) {}
	}


	// Sorts the range lo..hi by the bits of the values selected by the mask
	private static void quickSort(int values[], int lo, int hi, int mask)
	{
		int left = lo;
		int right = hi;

		if (hi - lo >= 1)
		{
			int pivot = values[lo] & mask;
			while (right > left)
			{
				for (; (values[left] & mask) <= pivot && left <= hi && right > left; left++) {}
				for (; (values[right] & mask) > pivot && right >= lo && right >= left; right--) {}
				if (right > left)
				{
					int swap = values[left];
					values[left] = values[right];
					values[right] = swap;
				}
			}
			int swap = values[lo];
			values[lo] = values[right];
			values[right] = swap;

			quickSort(values, lo, right - 1, mask);
			quickSort(values, right + 1, hi, mask);
		}
	}


	private static String storeName(int index)
	{
		return new StringBuffer().append(String.valueOf("pingpong.1p")).append("_").append(String.valueOf(index)).toString();
	}


	private static void deleteStore(int index)
	{
		try
		{
			RecordStore.deleteRecordStore(storeName(index));
		}
		catch (Exception ex)
		{
		}
	}


	private static boolean hasStore(int index)
	{
		RecordStore rs = null;
		int result = 0;

		try
		{
			rs = RecordStore.openRecordStore(storeName(index), false);
			result = rs.getNumRecords();
		}
		catch(Exception ex) {}
		closeStore(rs);

		return result != 0;
	}


	private static byte[] readStore(int index, int recordId)
	{
		RecordStore rs = null;
		byte[] result = null;

		try
		{
			rs = RecordStore.openRecordStore(storeName(index), false);
			result = rs.getRecord(1);
		}
		catch (Exception ex) {}
		closeStore(rs);

		return result;
	}


	private static boolean writeStore(int index, int recordId, byte[] data)
	{
		boolean result = false;
		RecordStore rs = null;
		String name = storeName(index);

		try
		{
			try
			{
				rs = RecordStore.openRecordStore(name, false);
			}
			catch (Exception ex)
			{
				closeStore(null);
				rs = RecordStore.openRecordStore(name, true);
			}

			rs.setRecord(1, data, 0, data.length);
			result = true;
		}
		catch (InvalidRecordIDException ex)
		{
			try
			{
				rs.addRecord(data, 0, data.length);
				result = true;
			}
			catch (Exception e) {}
		}
		catch (Exception ex) {}
		closeStore(rs);

		return result;
	}


	private static void closeStore(RecordStore rs)
	{
		if (rs != null)
		{
			try { rs.closeRecordStore(); }
			catch (Exception ex) {}
		}
	}


	private static void readHighScores(DataInputStream din) throws IOException
	{
		dataVersion = din.readInt();
		for (int i = 0 ; i < 5; i++)
		{
			playerNames[i] = din.readUTF();
			highScores[i] = din.readInt();
		}
	}

  private static int bufferSize;

  static int mainMenuIndex;


  private static boolean[] timerRunning = new boolean[2];

  private static int[] timerRemaining = new int[2];


  private static char[] leftLabel;

  private static char[] rightLabel;

  private static final char[] emptyLabel = new char[0];


  private static String cheatSequence = "";


  private static byte currentState2;

  private static int scrollOffset;

  private static int scrollStep;

  private static int scrollAccum;

  private static int fadeCounter;

  private static boolean isNewGame;


  /**
   * Layout: version int, then five pairs of UTF name and int score, in rank order.
   */
  private static void writeScores(DataOutputStream stream) throws IOException {
    stream.writeInt(dataVersion);

    for (int i = 0; i < 5; i++) {
      stream.writeUTF(playerNames[i]);
      stream.writeInt(highScores[i]);
    }

  }


  private static void initDefaultScores(String defaultName) {
    for (int i = 0; i < 5; i++) {
      // Defaults run 50, 40, 30, 20, 10, named "<defaultName> 1" to "<defaultName> 5".
      highScores[i] = (5 - i) * 10;
      playerNames[i] = defaultName + " " + (i + 1);
    }
  }


  private static void insertScore(int score, String name) {
    int insertAt = 0;

    for (int i = 4; i > 0; i--) {
      if (score <= highScores[i] || score > highScores[i - 1]) {
        continue;
      }

      insertAt = i;
      break;
    }

    for (int i = 4; i > insertAt; i--) {
      highScores[i] = highScores[i - 1];
      playerNames[i] = playerNames[i - 1];
    }

    highScores[insertAt] = score;
    playerNames[insertAt] = name;
  }


  /**
   * Replaces %0S, %1S ... with args, then any leftover %S with "S"; "%0S of %1S" with {"3","5"}
   * gives "3 of 5".
   */
  private static String formatMessage(String template, String[] args) {
    int i = 0;

    while (i < args.length) {
      template = replaceText(template, "%" + i + "S", args[i]);
      i++;
    }

    return replaceText(template, "%S", "S");
  }


  private static String replaceText(String text, String find,
      String replacement) {
    int index = 0;

    if (replacement == null) {
      replacement = "";
    }

    // Searches from the start again after each replacement, so every occurrence is replaced.
    while ((index = text.indexOf(find)) != -1) {
      text = text.substring(0, index) + replacement
          + text.substring(index + find.length());
    }

    return text;
  }


  private static String[] toStringArray(Vector vector) {
    String[] result = new String[vector.size()];
    vector.copyInto(result);
    return result;
  }


  /**
   * Exact, case-sensitive match; anything else, null included, is false.
   */
  private static boolean parseBoolean(String value) {
    return "true".equals(value) || "1".equals(value);
  }


  private static void startTimer(int index, int duration) {
    // A zero repeat period makes this a one-shot timer.
    timerPeriods[index] = 0;
    timerRemaining[index] = duration;
    timerRunning[index] = true;
  }


  private static boolean updateTimer(int index, int delta) {
    boolean expired = false;

    if (timerRunning[index]) {
      timerRemaining[index] -= delta;

      if (timerRemaining[index] <= 0) {
        // A positive repeat period is added to the overshoot, keeping the cadence: remaining 5,
        // delta 8, period 10 leaves 7. With period 0 the timer stops. Either way true is returned
        // for this tick.
        if (timerPeriods[index] > 0) {
          timerRemaining[index] += timerPeriods[index];
        } else {
          timerRunning[index] = false;
        }

        expired = true;
      }
    }

    return expired;
  }


  private static void fillBackground(Graphics g, int color) {
    g.setColor(color);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }


  private static void setClipToScreen(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
  }


  public static void handleKey(int keyCode, boolean pressed) {
    // Hidden key sequence #, 7, 9, # while cheats are enabled
    if (cheatsEnabled &&
        gameState == 101 &&
        pressed) {
      // A key out of sequence clears the progress, and '#' always starts it again.
      if (keyCode == Canvas.KEY_NUM7) {
        cheatSequence = cheatSequence.equals("#") ? "#7" : "";
      } else if (keyCode == Canvas.KEY_NUM9) {
        cheatSequence = cheatSequence.equals("#7") ? "#79" : "";
      } else if (keyCode == Canvas.KEY_POUND) {
        if (!cheatSequence.equals("#79")) {
          cheatSequence = "#";
        } else {
          playerScore = playerRoundScores[roundIndex] = winningScore;
          opponentRoundScores[roundIndex] = 0;
          opponentScore = 0;
          rallyState = 8;
          cheatSequence = "";
        }
      } else {
        cheatSequence = "";
      }
    }

    int mappedKey = mapKeyCode(keyCode);

    if (pressed) {
      if (handleSoftKey(keyCode)) {
        return;
      }

      if (keyCode != backKeyCode) {
        // These two bits are the soft-key bits that handleCommand adds (20971520 and 10485760
        // include them), so soft keys never build up in heldKeys.
        if (mappedKey != 4194304 && mappedKey != 2097152) {
          heldKeys |= mappedKey;
        }

        addPressedKey(mappedKey);
      } else {
        // The back key acts as the right soft key, or the left one when arrows are flipped.
        if (handleSoftKey(softkeysReversed ? leftKeyCode : rightKeyCode)) {
          return;
        }
      }
    } else {
      heldKeys = 0;
    }
  }


  private static int mapKeyCode(int keyCode) {
    switch (keyCode) {
      case Canvas.KEY_POUND:
        return 1024;
      case Canvas.KEY_STAR:
        return 512;
      case Canvas.KEY_NUM0:
        return 1048576;
      case Canvas.KEY_NUM1:
        return 524288;
      case Canvas.KEY_NUM2:
        return 262400;
      case Canvas.KEY_NUM3:
        return 131072;
      case Canvas.KEY_NUM4:
        return 65600;
      case Canvas.KEY_NUM5:
        if (gameState == 50) {
          return 32768;
        }

        // 16810000 = 32768 + 16777232, so outside state 50 key '5' also reports the FIRE bits; in
        // state 50 it reports only 32768.
        return 16810000;
      case Canvas.KEY_NUM6:
        return 16416;
      case Canvas.KEY_NUM7:
        // Digit keys are matched by their character codes first; several add a direction bit, e.g.
        // '2' gives 262400 = 262144 + 256, the same 256 that game action UP returns, and '4', '6',
        // '8' likewise carry LEFT, RIGHT and DOWN.
        return 8192;
      case Canvas.KEY_NUM8:
        return 4224;
      case Canvas.KEY_NUM9:
        return 2048;
    }

    int action = 0;

    // getGameAction can throw for a code with no game action; action then stays 0 and the key maps
    // to 0.
    try {
      action = canvas.getGameAction(keyCode);
    } catch (Exception e) {
    }

    switch (action) {
      case Canvas.RIGHT:
        return 32;
      case Canvas.UP:
        return 256;
      case Canvas.DOWN:
        return 128;
      case Canvas.FIRE:
        return 16777232;
      case Canvas.LEFT:
        return 64;
      case Canvas.GAME_A:
        return 8;
      case Canvas.GAME_B:
        return 4;
      case Canvas.GAME_C:
        return 2;
      case Canvas.GAME_D:
        return 1;
    }

    return 0;
  }


  private static boolean handleSoftKey(int keyCode) {
    int side = 0;

    int direction = 1;
    int oppositeDirection = -1;

    if (softkeysReversed) {
      direction = -1;
      oppositeDirection = 1;
    }

    // Both the code and its negation are accepted. True is returned even when the label is empty,
    // so the key is consumed with no command.
    if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
      side = direction;
    } else if (keyCode == rightKeyCode || keyCode == -rightKeyCode) {
      side = oppositeDirection;
    } else {
      return false;
    }

    Command command = plusCommand;
    char[] label = leftLabel;

    if (side == -1) {
      command = minusCommand;
      label = rightLabel;
    }

    if (label != emptyLabel) {
      handleCommand(command);
    }

    return true;
  }


  private static boolean isKeyHeld(int key) {
    // True only when every bit of key is held.
    if ((pressedKeys & key) == key) {
      return true;
    }

    return false;
  }


  private static void addPressedKey(int key) {
    pendingKeys |= key;
  }


  public static void handleCommand(Command command) {
    if (command != null) {
      String label = command.getLabel();

      // Commands with blank labels do nothing.
      if (label.trim().equals("")) {
        return;
      }

      int priority;
      if ((priority = command.getPriority()) == leftPriority) {
        // 20971520 = 16777216 + 4194304 for the left soft key; the right one below is 10485760 =
        // 8388608 + 2097152.
        addPressedKey(20971520);
      } else if (priority == rightPriority) {
        addPressedKey(10485760);
      }
    }
  }


  private static void setLabels(int flags) {
    // Bits 1 and 4 pick the left label and bits 2 and 8 the right; both or neither gives the empty
    // label. setLabels(3) shows the selectLabel left and backLabel right labels.
    switch (flags & 5) {
      case 1:
        leftLabel = selectLabel;
        leftIndex = 0;
        break;
      case 4:
        leftLabel = okLabel;
        leftIndex = 0;
        break;
      default:
        leftLabel = emptyLabel;
        leftIndex = -1;
    }

    switch (flags & 10) {
      case 2:
        rightLabel = backLabel;
        rightIndex = 1;
        break;
      case 8:
        rightLabel = cancelLabel;
        rightIndex = 1;
        break;
      default:
        rightLabel = emptyLabel;
        rightIndex = -1;
    }

    softkeyIconHeight = softkeyIcons.getFrameHeight();
  }


  private static void setRoundsWon(byte playerWins, byte opponentWins) {
    playerRoundsWon = playerWins;
    opponentRoundsWon = opponentWins;
    // roundIndex is the sum, not the product, and wraps past 127 in the byte cast.
    roundIndex = (byte) (playerRoundsWon + opponentRoundsWon);
  }


  private static void setMatchPhase(int newMatchPhase) {
    phaseTimer = 0;
    matchPhase = newMatchPhase;

    switch (newMatchPhase) {
      case 0:
        resetIntroStep();
        return;
      case 1:
      case 2:
        resetIntroStep();

        startMatch();

        cameraOffset = 0;
        ballLane = 2;

        fromLane = player.lane = opponent.lane = 2;
        introStep = 0;
        isNewGame = true;

        // Screen 2 differs from 1 only in starting with isNewGame false.
        if (matchPhase == 2) {
          isNewGame = false;
        }

        matchPhase = 0;

        // falls through
      case 6:
        fadeCounter = 0;
        player.reset();
        opponent.reset();
        messageRows = null;

        messageArgs[0] = quotes[0];

        if (rallyState == 9) {
          messageArgs[0] = quotes[3];
        }

        messageArgs[1] = Integer.toString(roundIndex);

        messageRows = wrapText(formatMessage(getString(570360373), messageArgs), screenWidth - 4);

        if (gameState != 101) {
          setLabels(2);
        }

        return;
      case 3:
        setRallyState(1);

        if (stageLayout[4] > -1) {
          playSound(184549844 + stageLayout[4], false);
        }

        return;
      case 4:
        messageRows = null;

        String text;

        if (totalRounds == 1) {
          messageArgs[0] = Integer.toString(winningScore);
          text = "\n" + formatMessage(getString(570360355), messageArgs);
        } else {
          messageArgs[0] = Integer.toString(totalRounds);
          text = "\n" + formatMessage(getString(570360352), messageArgs);

          messageArgs[0] = Integer.toString(winningScore);
          text = text + "\n" + formatMessage(getString(570360355), messageArgs);

          messageArgs[0] = Integer.toString(roundIndex + 1);
          text = text + "\n" + formatMessage(getString(570360376), messageArgs);

          messageArgs[0] = Integer.toString(playerRoundsWon);
          messageArgs[1] = Integer.toString(opponentRoundsWon);

          text = text + "\n" + formatMessage(getString(570360388), messageArgs);
        }

        if (gameType == 0 && levelData[currentLevel].length - 1 == stageIndex + 1) {
          messageArgs[0] = levelName + "\n";
          text = text + "\n\n" + formatMessage(getString(570360366), messageArgs);
        }

        messageArgs[0] = messageArgs[1] = null;

        messageRows = wrapText(text, screenWidth - 4);
        return;
      case 5:
        setRallyState(0);
        return;
      case 7:
        resultsScrollable = false;
        visibleResultRows = 0;
        firstResultRow = 0;
        resultsTitleSprite = listItemSprite;

        if (totalRounds > 1) {
          columns = 3;
        } else {
          columns = 2;
        }

        setLabels(3);
        // falls through
      default:
        return;
    }
  }


  private static void swapPalette(byte[] source, byte[] dest) {
    int i = 0;

    while (i < dest.length) {
      // Source is read from offset 41, so it needs at least dest.length + 41 entries.
      byte temp = source[i + 41];
      source[i + 41] = dest[i];
      dest[i] = temp;
      i++;
    }
  }


  private static boolean readState(DataInput input) throws IOException {
    // Only game types 0 and 3 carry data; the read order must match writeState exactly.
    gameType = input.readByte();

    switch (gameType) {
      case 0:
      case 3:
        loadLevel(input.readByte(), input.readByte());

        byte playerWins = input.readByte();
        byte opponentWins = input.readByte();

        setRoundsWon(playerWins, opponentWins);

        byte gamesPlayed = (byte) (opponentWins + playerWins);

        byte index = 0;

        // One score byte per player for each game played.
        while (index < gamesPlayed) {
          playerRoundScores[index] = input.readByte();
          opponentRoundScores[index] = input.readByte();
          index++;
        }

        startMatch();

        return true;
    }

    return false;
  }


  private static boolean writeState(DataOutput output) throws IOException {
    // The game type byte is written for every game type, even when false is returned.
    output.writeByte(gameType);

    switch (gameType) {
      case 0:
      case 3:
        output.writeByte(currentLevel);
        output.writeByte(stageIndex);
        output.writeByte(playerRoundsWon);
        output.writeByte(opponentRoundsWon);

        int index = 0;

        while (index < playerRoundsWon + opponentRoundsWon) {
          output.writeByte(playerRoundScores[index]);
          output.writeByte(opponentRoundScores[index]);
          ++index;
        }

        return true;
    }

    return false;
  }


  private static void scrollTo(short target) {
    scrollStep = target;
    scrollAccum = 1;
  }


  private static void scrollBy(short amount) {
    scrollOffset += amount;
    scrollStep = 0;
  }

    private static GameEngine borderImage;

    private static GameEngine arrowImage;

    private static Sprite sprite;

    private static String buyLabel;

    private static String leftSoftLabel;

    private static String rightSoftLabel;

    public static boolean gameActive;
 // 声音开关
    private static int scrollX;

    private static int scrollY;

    private static short[] textOffsets;

    private static int elapsed;

    private static boolean loadingImages;

    private static short[] imageGroupSizes;

    private static byte[][] palettes;

    private static short[] imageIds;

    private static GameEngine[] tileImages;

    private static byte[] paletteIndices;

    private static short[] tileImageIndex;

    /**
     * Bit 4 swaps width and height. The value plus 24 selects the loadedTransforms bit that marks this
     * transform as loaded.
     */
    static byte[] tileTransforms;

    private static byte[] tileMarkers;

    static int[] extraColors;

    private static short[] extraWidths;

    private static short[] extraHeights;

    private static byte[] extraMarkers;

    private static short[] remapCounts;

    static short[][] remapFrom;

    static short[][] remapTo;

    static short[][] remapOffsetX;

    static short[][] remapOffsetY;

    private static boolean[] layerLoaded;

    private static short[] frameCounts;

    static byte[][] framePartCounts;

    static short[][][] framePartIds;

    static int[][][] framePartPositions;

    private static short[] animationCounts;

    private static short[][] animationLengths;

    static short[][][] animationFrames;

    static int[][][] animationDurations;

    private static byte[] sectionCounts;

    private static boolean[][] sectionActive;

    private static int[][][] sectionTileSets;
 // 每个区段所用地块的位集
    static byte[][] sectionFlags;

    private static GameEngine[] loadedImages;

    private static int loadedImageCount;

    private static boolean hasSave;

    private static GameEngine buttonImage;

    private static GameEngine buttonImageAlt;

    private static GameEngine smallButtonImage;

    private static GameEngine smallButtonImageAlt;

    private static int buttonWidth;

    private static int loadProgress;

    private static boolean levelDone;


    /**
     * 推进动画：anim[0]为状态数组，anim[1]为各关键帧时长
     */
    public static void advanceAnimation(int[][] anim, int delta) {
        if (isAnimationDone(anim)) {
            return;
        }
        int[] state = anim[0];
        int direction = state[3];
        // state[0] scales the step and state[3] gives its sign. A zero product leaves the position
        // and frame values untouched.
        int step = delta * (direction * state[0]);
        if (step == 0) {
            return;
        }
        state[4] += step;
        // Each pass crosses one keyframe boundary, so a large step can advance several keyframes
        // in one call. state[6] is the next boundary in the direction of travel, and state[5] is
        // the one just left.
        while (direction > 0 && state[4] >= state[6] || direction < 0 && state[4] <= state[6]) {
            // Only the last keyframe going forward, or the first going backward, ends the pass.
            // Otherwise the loop moves to the neighbouring keyframe and pushes the boundary out by
            // that keyframe's duration.
            if (state[8] != (direction > 0 ? state[7] - 1 : 0)) {
                state[8] += direction;
                state[5] = state[6];
                state[6] += direction * anim[1][state[8]];
                continue;
            }
            // 非循环动画停在端点
            if (state[1] != 1) {
                // The position is clamped to 0 or to the total, so a finished one-shot animation
                // keeps its end position.
                state[4] = direction > 0 ? state[11] : 0;
                break;
            }
            // A looping animation wraps by the total length in state[11]. With durations 30 and 20
            // (total 50), position 45 and a step of 10, the position becomes 5 and the rewind puts
            // the boundary back at 30.
            state[4] -= direction * state[11];
            rewindAnimation(anim, direction);
        }
        updateAnimationFrame(anim);
    }


    private static void rewindAnimation(int[][] anim, int direction) {
        int[] state = anim[0];
        if (direction == 1) {
            state[8] = 0;
            state[5] = 0;
            state[6] = anim[1][0];
            return;
        }
        // Going backward starts at the last keyframe, with the upper edge at the total length and
        // the lower edge one duration below it.
        state[8] = state[7] - 1;
        state[5] = state[11];
        state[6] = state[11] - anim[1][state[7] - 1];
    }


    private static void updateAnimationFrame(int[][] anim) {
        int[] state = anim[0];
        // The offset is always measured from the lower edge of the keyframe. That edge is state[5]
        // going forward and state[6] going backward, because rewindAnimation puts state[5] at the
        // top when reversing.
        state[9] = state[3] > 0 ? state[4] - state[5] : state[4] - state[6];
        state[10] = anim[1][state[8]];
    }


    private static void loadTileTables() {
        // The tables are read once; later calls return at once.
        if (layerLoaded != null) {
            return;
        }
        try {
            DataInputStream stream = openResource(588513905);
            palettes = new byte[54][];
            for (int index = 0; index < 54; index++) {
                palettes[index] = new byte[stream.readShort()];
                stream.read(palettes[index]);
            }
            imageGroupSizes = new short[13];
            for (int index = 0; index < 13; index++) {
                imageGroupSizes[index] = stream.readShort();
            }
            imageIds = new short[715];
            paletteIndices = new byte[715];
            tileImages = new GameEngine[715];
            for (int index = 0; index < 715; index++) {
                imageIds[index] = stream.readShort();
                paletteIndices[index] = stream.readByte();
            }
            tileImageIndex = new short[1368];
            tileTransforms = new byte[1368];
            tileMarkers = new byte[1368];
            for (int index = 0; index < 1368; index++) {
                tileImageIndex[index] = stream.readShort();
                tileTransforms[index] = stream.readByte();
                tileMarkers[index] = stream.readByte();
            }
            extraColors = new int[14];
            extraWidths = new short[14];
            extraHeights = new short[14];
            extraMarkers = new byte[14];
            for (int index = 0; index < 14; index++) {
                extraColors[index] = stream.readInt();
                extraWidths[index] = stream.readShort();
                extraHeights[index] = stream.readShort();
                extraMarkers[index] = stream.readByte();
            }
            remapCounts = new short[4];
            remapFrom = new short[4][];
            remapTo = new short[4][];
            remapOffsetX = new short[4][];
            remapOffsetY = new short[4][];
            for (short group = 0; group < 4; group++) {
                short count = stream.readShort();
                remapCounts[group] = count;
                remapFrom[group] = new short[count];
                remapTo[group] = new short[count];
                remapOffsetX[group] = new short[count];
                remapOffsetY[group] = new short[count];
                for (int index = 0; index < count; index++) {
                    remapFrom[group][index] = stream.readShort();
                    remapTo[group][index] = stream.readShort();
                    remapOffsetX[group][index] = stream.readShort();
                    remapOffsetY[group][index] = stream.readShort();
                }
            }
            // layerLoaded is created only after every table has been read. A failed read leaves it
            // null, so the next call reads the file again.
            layerLoaded = new boolean[12];
            frameCounts = new short[12];
            framePartCounts = new byte[12][];
            framePartIds = new short[12][][];
            framePartPositions = new int[12][][];
            animationCounts = new short[12];
            animationLengths = new short[12][];
            animationFrames = new short[12][][];
            animationDurations = new int[12][][];
            sectionCounts = new byte[12];
            sectionActive = new boolean[12][];
            sectionTileSets = new int[12][][];
            sectionFlags = new byte[12][];
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }


    private static void loadLayer(int layer, int section) {
        System.gc();
        try {
            if (!layerLoaded[layer]) {
                layerLoaded[layer] = true;
                DataInputStream stream = new DataInputStream(openResource(layer + 588513906));
                short count = stream.readShort();
                frameCounts[layer] = count;
                framePartCounts[layer] = new byte[count];
                framePartIds[layer] = new short[count][];
                framePartPositions[layer] = new int[count][];
                for (int frame = 0; frame < count; frame++) {
                    byte partCount = stream.readByte();
                    framePartCounts[layer][frame] = partCount;
                    framePartIds[layer][frame] = new short[partCount];
                    framePartPositions[layer][frame] = new int[partCount];
                    for (int part = 0; part < partCount; part++) {
                        framePartIds[layer][frame][part] = stream.readShort();
                        // 坐标打包：高16位为x，低16位为y
                        framePartPositions[layer][frame][part] = stream.readShort() << 16 | 0xffff & stream.readShort();
                    }
                }
                short animCount = stream.readShort();
                animationCounts[layer] = animCount;
                animationLengths[layer] = new short[animCount];
                animationFrames[layer] = new short[animCount][];
                animationDurations[layer] = new int[animCount][];
                for (int anim = 0; anim < animCount; anim++) {
                    byte length = stream.readByte();
                    animationLengths[layer][anim] = (short) length;
                    animationFrames[layer][anim] = new short[length];
                    animationDurations[layer][anim] = new int[length];
                    for (int step = 0; step < length; step++) {
                        animationFrames[layer][anim][step] = stream.readShort();
                        // Durations are stored ten times larger than in the file, so 5 becomes 50.
                        animationDurations[layer][anim][step] = 10 * stream.readShort();
                    }
                }
                byte sections = stream.readByte();
                sectionCounts[layer] = sections;
                sectionActive[layer] = new boolean[sections];
                sectionTileSets[layer] = new int[sections][];
                sectionFlags[layer] = new byte[sections];
                for (int index = 0; index < sections; index++) {
                    // 1368 tiles need 43 32-bit words (1376 bits), which is exactly what is read
                    // for each section.
                    int[] bits = createBitSet(1368);
                    for (int word = 0; word < 43; word++) {
                        bits[word] = stream.readInt();
                    }
                    sectionTileSets[layer][index] = bits;
                    sectionFlags[layer][index] = stream.readByte();
                }
                stream.close();
            }
        } catch (Exception e) {}
        Thread.yield();
        System.gc();
        // This runs on every call, so a layer already in memory still gets the requested section
        // activated.
        activateLayer(layer, section);
    }


    private static void unloadLayer(int layer, int section) {
        if (layerLoaded[layer]) {
            boolean released;
            if (sectionActive[layer][section]) {
                sectionActive[layer][section] = false;
                for (int tile = 0; tile < 1368; tile++) {
                    GameEngine image = getOrCreateTileImage(tile, false);
                    if (image != null) {
                        // 检查其他活动区段是否仍在使用该地块
                        boolean stillUsed = false;
                        // The section being released was marked inactive just above. Only other
                        // sections, in any loaded layer, can keep a tile's frame alive, through a
                        // tile with the same image and transform.
                        for (int other = 0; other < 12 && !stillUsed; other++) {
                            if (layerLoaded[other]) {
                                for (int index = 0; index < sectionCounts[other]; index++) {
                                    if (sectionActive[other][index] && usesFrameOf(sectionTileSets[other][index], tile)) {
                                        stillUsed = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!stillUsed) {
                            byte transform = tileTransforms[tile];
                            // Only this tile's transform bit is cleared. The bitmap and the table
                            // slot are dropped only when no transform frame remains.
                            image.loadedTransforms &= ~(1 << transform + 24);
                            if (!image.hasLoadedFrames()) {
                                image.image = null;
                            }
                            if (!image.hasLoadedFrames()) {
                                setTileImage(tile, null);
                            }
                        }
                    }
                }
                released = true;
            } else {
                released = false;
            }
            if (released) {
                boolean anyActive = false;
                for (int index = 0; index < sectionCounts[layer]; index++) {
                    if (sectionActive[layer][index]) {
                        anyActive = true;
                        break;
                    }
                }
                // Layer tables are dropped only once no section of the layer is active.
                // frameCounts and animationCounts keep their old values.
                if (!anyActive && layerLoaded[layer]) {
                    layerLoaded[layer] = false;
                    framePartCounts[layer] = null;
                    framePartIds[layer] = null;
                    framePartPositions[layer] = null;
                    animationLengths[layer] = null;
                    animationFrames[layer] = null;
                    animationDurations[layer] = null;
                    sectionActive[layer] = null;
                    sectionTileSets[layer] = null;
                    sectionFlags[layer] = null;
                }
            }
        }
    }


    /**
     * 激活区段：第一遍收集所需图像资源，第二遍载入地块图像
     */
    private static void activateLayer(int layer, int section) {
        // The section is marked active before anything loads, so activating an active section
        // again does nothing.
        if (!sectionActive[layer][section]) {
            sectionActive[layer][section] = true;
            // Image ids index a 369-bit set here, so every imageIds entry used by a section must
            // be below 369.
            int[] needed = createBitSet(369);
            int neededCount = 0;
            int[] resourceIds = null;
            // Pass 0 collects each missing bitmap once, even when many tiles share it, and builds
            // frames at once for bitmaps already present. Pass 1 decodes the rest, and the
            // collected resources are then released.
            for (int pass = 0; pass < 2; pass++) {
                for (int tile = 0; tile < 1368; tile++) {
                    if (isBitSet(sectionTileSets[layer][section], tile)) {
                        short imageId = imageIds[tileImageIndex[tile]];
                        GameEngine image = getOrCreateTileImage(tile, true);
                        byte transform = tileTransforms[tile];
                        // Bit 24 + transform of loadedTransforms records which transforms of a shared image
                        // already have a frame. Tiles that share an image and a transform
                        // therefore load it once.
                        if ((image.loadedTransforms & 1 << transform + 24) == 0) {
                            if (pass == 0) {
                                if (image.image == null) {
                                    if (!isBitSet(needed, imageId)) {
                                        neededCount++;
                                        needed[imageId / 32] |= 1 << imageId % 32;
                                    }
                                } else {
                                    image.loadFrame(null, transform);
                                }
                            } else {
                                byte[] data = loadResource(imageResourceId(imageId));
                                if (paletteIndices[tileImageIndex[tile]] != -1) {
                                    swapPalette(data, palettes[paletteIndices[tileImageIndex[tile]]]);
                                }
                                image.loadFrame(data, transform);
                                if (paletteIndices[tileImageIndex[tile]] != -1) {
                                    swapPalette(data, palettes[paletteIndices[tileImageIndex[tile]]]);
                                }
                                Thread.yield();
                            }
                        }
                    }
                }
                if (pass == 0) {
                    resourceIds = new int[neededCount];
                    int next = 0;
                    for (int id = 0; id < 369; id++) {
                        if (isBitSet(needed, id)) {
                            resourceIds[next++] = imageResourceId(id);
                        }
                    }
                    // Fewer than five resources go through the batch preload. Larger sets load one
                    // by one, yielding every fifth load so other threads keep running.
                    if (neededCount < 5) {
                        preloadResources(resourceIds);
                    } else {
                        for (int index = 0; index < resourceIds.length; index++) {
                            loadResource(resourceIds[index]);
                            if (index % 5 == 0) {
                                Thread.yield();
                            }
                        }
                    }
                } else {
                    releaseResources(resourceIds);
                }
            }
        }
    }


    // 由图像序号求其所在分组，得到资源编号
    private static int imageResourceId(int index) {
        int group = 0;
        // The group is found by subtracting group sizes, but the value added is the global index,
        // not the offset within the group. With sizes 100 and 50, index 120 gives group 1 and base
        // + 65536 + 120. An index at or past the sum of all 13 sizes runs off the size table.
        for (int rest = index; rest >= imageGroupSizes[group]; rest -= imageGroupSizes[group], group++) {}
        return 570884734 + (group << 16) + index;
    }


    // 返回地块尺寸：高16位为宽，低16位为高
    static int getPackedSize(int tile) {
        int width;
        int height;
        if (tile < 1368) {
            GameEngine image = getOrCreateTileImage(tile, false);
            // Transform bit 4 swaps width and height, so a 20 by 30 image reports 30 wide and 20
            // high. The tile's image must already exist, because it is not created here.
            if ((tileTransforms[tile] & 4) == 0) {
                width = image.getWidth();
                height = image.getHeight();
            } else {
                width = image.getHeight();
                height = image.getWidth();
            }
        } else {
            // Ids from 1368 onwards use the 14 extra entries, so valid ids run up to 1381.
            int extra = tile - 1368;
            width = extraWidths[extra];
            height = extraHeights[extra];
        }
        return width << 16 | height;
    }


    /** True when the tile set holds this tile or another with the same image and transform. */
    private static boolean usesFrameOf(int[] tiles, int tile) {
        for (int shared = 0; shared < 1368; shared++) {
            if (tileImageIndex[shared] == tileImageIndex[tile] && tileTransforms[shared] == tileTransforms[tile]
                    && isBitSet(tiles, shared)) {
                return true;
            }
        }
        return false;
    }


    private static void setTileImage(int tile, GameEngine image) {
        tileImages[tileImageIndex[tile]] = image;
    }


    static GameEngine getTileImage(int tile) {
        return getOrCreateTileImage(tile, false);
    }


    private static GameEngine getOrCreateTileImage(int tile, boolean create) {
        GameEngine image = tileImages[tileImageIndex[tile]];
        if (create && image == null) {
            image = new GameEngine();
            setTileImage(tile, image);
        }
        return image;
    }


    public static boolean drawMarker(Sprite owner, int tile, int x, int y) {
        byte marker = tile < 1368 ? tileMarkers[tile] : extraMarkers[tile - 1368];
        // Only markers 1 and 2 draw; any other value returns false. True is returned even when
        // neither image of the pair exists.
        if (marker != 0 && (marker == 1 || marker == 2)) {
            Graphics graphics = Sprite.graphics;
            // Marker 1 uses images 0 and 1, and marker 2 uses images 2 and 3.
            int first = marker == 1 ? 0 : 2;
            if (digitImages[first] != null) {
                // This is the sum of the two half widths, so widths 10 and 6 give 8. Marker 1
                // shifts the first image left by it, and marker 2 shifts the second image right.
                int offset = (digitImages[first].getWidth() >> 1) + (digitImages[first + 1].getWidth() >> 1);
                if (marker == 1) {
                    digitImages[first].draw(graphics, x - offset, y);
                    digitImages[first + 1].draw(graphics, x, y);
                } else {
                    digitImages[first].draw(graphics, x, y);
                    digitImages[first + 1].draw(graphics, x + offset, y);
                }
            } else if (digitImages[first + 1] != null) {
                digitImages[first + 1].draw(graphics, x, y);
            }
            return true;
        }
        return false;
    }


    private static void pushState() {
        // Here x takes the low 16 bits and y the high ones, the reverse of frame part positions.
        // gameState must stay within 0..65535 or it spills into the y half.
        stateStack[stackSize++] = gameState | cursorRow << 16;
    }


    private static void setSound(int mode) {
        // Mode 0 turns sound on and plays a sound. Any other value turns it off and stops
        // playback.
        if (mode == 0) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
            stopPlayer();
        }
        if (soundEnabled) {
            playSound(184549980, false);
        }
    }


    private static String[] buildOptionsMenu(boolean withReset) {
        menuItems.removeAllElements();
        if (soundEnabled) {
            menuItems.addElement(getString(570360425));
        } else {
            menuItems.addElement(getString(570360359));
        }
        // The third entry is offered only when withReset is set and no game can be continued.
        if (withReset && !demoEnabled) {
            menuItems.addElement(getString(570360335));
        }
        return toStringArray(menuItems);
    }


    private static void buildMenus() {
        hasSave = checkSavedGame();
        menuItems.removeAllElements();
        if (demoEnabled) {
            buyLabel = getString(570360350);
            menuItems.addElement(buyLabel);
        }
        menuItems.addElement(getString(570360379));
        if (upsellUrl != null && upsellEnabled) {
            menuItems.addElement(getString(570360348));
            linkLabel = getString(570360348);
            // linkIndex is the entry's position in the main menu, which shifts by one when the
            // continue entry is present.
            linkIndex = menuItems.lastIndexOf(linkLabel);
        }
        // The saved-levels entry appears only while stagesReached is above 0.
        if (stagesReached > 0) {
            menuItems.addElement(getString(570360371));
        }
        menuItems.addElement(getString(570360401));
        if (!noSettings) {
            menuItems.addElement(getString(570360368));
        }
        menuItems.addElement(getString(570360339));
        menuItems.addElement(getString(570360390));
        menuItems.addElement(getString(570360097));
        mainMenuItems = toStringArray(menuItems);
        menuItems.removeAllElements();
        for (int level = 0; level < levelData.length; level++) {
            int[] header = levelData[level][0];
            // 头部：[0]名称序号，[1]解锁位（<0 表示无需解锁），[2]类型
            if (header[2] == 0 && (header[1] < 0 || (unlockedMask & 1 << header[1]) != 0)) {
                menuItems.addElement(getString(header[0] + 570360111));
            }
        }
        modeMenuItems = toStringArray(menuItems);
        menuItems.removeAllElements();
        // Each slot is selected in turn, so foundLevel and foundStage are left pointing at the
        // last saved slot. Stage data sits at 1 + stage because entry 0 is the header, and stage
        // entry 10 holds the name index.
        for (int slot = 0; slot < stagesReached; slot++) {
            locateLevel(slot, false);
            if (levelData[foundLevel][0][2] == 0) {
                menuItems.addElement(getString(levelData[foundLevel][1 + foundStage][10] + 570360111));
            }
        }
        stageMenuItems = toStringArray(menuItems);
        menuItems.removeAllElements();
    }


    public static void init() {
        int[] preload = readInts(622133770);
        int[] imageResources = readInts(622133773);
        preloadResources(preload);
        // Progress steps of 33, 66 and 100 mark the three loading phases.
        loadProgress = 33;
        Thread.yield();
        // loadingImages is true only while the image objects are being created.
        loadingImages = true;
        loadedImages = new GameEngine[imageResources.length];
        for (int index = 0; index < imageResources.length; index++) {
            loadedImages[index] = new GameEngine(loadImageData(imageResources[index]));
            loadedImageCount++;
        }
        loadProgress = 66;
        Thread.yield();
        buttonImage = new GameEngine(loadImageData(33555045), 15);
        buttonImageAlt = new GameEngine(patchImageData(33555045, 67109419), 15);
        buttonWidth = buttonImage.getWidth();
        smallButtonImage = new GameEngine(loadImageData(33554991), 5);
        smallButtonImageAlt = new GameEngine(patchImageData(33554991, 67109419), 5);
        loadingImages = false;
        leftSoftLabel = getString(570360079);
        rightSoftLabel = getString(570360392);
        LevelState.loadTables();
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(loadResource(50332185)));
            byte levelCount = stream.readByte();
            levelData = new int[levelCount][][];
            for (int level = 0; level < levelCount; level++) {
                byte stageCount = stream.readByte();
                // totalStages skips level 0, and as a byte it holds at most 127.
                if (level > 0) {
                    totalStages += stageCount;
                }
                int[][] stages = new int[stageCount + 1][];
                levelData[level] = stages;
                int[] header = new int[3];
                stages[0] = header;
                header[0] = stream.readUnsignedByte();
                header[1] = stream.readByte();
                header[2] = stream.readByte();
                for (int stage = 0; stage < stageCount; stage++) {
                    int len0 = stream.readUnsignedByte();
                    int len1 = stream.readUnsignedByte();
                    int len2 = stream.readUnsignedByte();
                    int len3 = stream.readUnsignedByte();
                    // Each stage holds 13 fixed values plus four variable blocks whose lengths
                    // head the record, so lengths 2, 3, 0 and 1 give 19 ints. Entries 0 to 3 keep
                    // those lengths, entry 4 is read signed and the rest unsigned.
                    int length = len0 + 13 + len1 + len2 + len3;
                    int[] stageData = new int[length];
                    stages[stage + 1] = stageData;
                    stageData[0] = len0;
                    stageData[1] = len1;
                    stageData[2] = len2;
                    stageData[3] = len3;
                    stageData[4] = stream.readByte();
                    for (int index = 5; index < length; index++) {
                        stageData[index] = stream.readUnsignedByte();
                    }
                }
            }
            stream.close();
            releaseResource(50332185);
        } catch (IOException e) {}
        System.gc();
        postLoad();
        loadProgress = 100;
        Thread.yield();
        loadTileTables();
        centerX = screenWidth >> 1;
        bottomY = screenHeight - 5;
    }


    private static int enterLevel(byte index, boolean special) {
        levelDone = false;
        gameType = 0;
        matchState = 0;
        setMatchPhase(1);
        scrollX = 0;
        scrollY = 0;
        elapsed = 0;
        stageTimer = 0;
        byte position = 0;
        byte matched = -1;
        int type = special ? 1 : 0;
        // 找出同类型关卡中的第 index 个
        while (matched != index && position < levelData.length) {
            byte current = position;
            position++;
            if (levelData[current][0][2] == type) {
                matched++;
            }
        }
        loadLevel((byte) (position - 1), (byte) 0);
        setRoundsWon((byte) 0, (byte) 0);
        startMatch();
        // A tour level (game type 0, which loadLevel keeps) erases the saved career; special ones keep it.
        if (gameType == 0) {
            saveGame(true);
        }
        return 30;
    }


    private static void resetProgress() {
        for (int slot = 0; slot < 4; slot++) {
            // Slots 2 and 3 are kept; only slots 0 and 1 are cleared.
            if (slot != 2 && slot != 3) {
                deleteStore(slot);
            }
        }
        loadSettings();
        stagesReached = 0;
        // The menus are rebuilt so the saved-level entry disappears now that stagesReached is 0.
        buildMenus();
    }

    private static int boostLevel;

    private static short[] registers = new short[256];

    private static int base = 256;

    private static GameEngine bar;

    private static int barHeight;

    private static int barX;

    private static int seed;

    private static byte bannerMode;

    private static int counter;

    private static int shakeY;


    // Reads a script definition: [1] register defaults, [3] byte tables, [4] states.
    private static void parseScript(Object[] script, DataInput input) throws IOException {
        // Counts are signed bytes. Zero or negative leaves the defaults null, so createFrame gives
        // the frame no local registers.
        short[] defaults;
        int i;
        if ((i = input.readByte()) > 0) {
            defaults = new short[i];
            for (i = 0; i < defaults.length; i++)
                defaults[i] = input.readShort();
        } else
            defaults = null;
        script[1] = defaults;

        byte[][] tables;
        if ((i = input.readByte()) > 0) {
            tables = new byte[i][];
            for (i = 0; i < tables.length; i++) {
                short j;
                tables[i] = new byte[j = input.readByte()];
                for (int k = 0; k < j; k++)
                    tables[i][k] = input.readByte();
            }
        } else
            tables = null;
        script[3] = tables;

        // The state count has no null case: zero gives an empty array.
        Object[][] states = new Object[i = input.readByte()][];
        for (i = 0; i < states.length; i++) {
            Object[] state;
            states[i] = state = new Object[5];
            // [0][0] is the parent state index and [0][1] the sprite frame. 0xFF reads back as -1
            // here, so users mask with 0xff and treat 255 as none.
            state[0] = new byte[2];

            byte[] header = (byte[])state[0];
            Object[] node;
            header[0] = input.readByte();
            header[1] = input.readByte();

            byte b;
            // Flag bits: 0 enter node into [1], 1 update node into [2], 2 exit node into [3], 3
            // event handlers into [4].
            if (((b = input.readByte()) & 0x1) != 0) {
                state[1] = node = new Object[2];
                readNode(node, input);
            }
            if ((b & 0x2) != 0) {
                state[2] = node = new Object[2];
                readNode(node, input);
            }
            if ((b & 0x4) != 0) {
                state[3] = node = new Object[2];
                readNode(node, input);
            }
            Object[][] handlers;
            // Handlers are read only when bit 3 is set, and a zero count leaves object[4] null.
            // The count is a signed byte, so there are at most 127 handlers.
            if ((b & 0x8) != 0 && (b = input.readByte()) > 0) {
                state[4] = handlers = new Object[b][];
                for (b = 0; b < handlers.length; b++) {
                    handlers[b] = node = new Object[2];
                    node[0] = new Integer(input.readShort());
                    node[1] = node = new Object[2];
                    readNode(node, input);
                }
            }
            // Yields between states so other threads can run during a long load.
            Thread.yield();
        }
        script[4] = states;
    }


    // Reads a node: [0] instructions, [1] conditional child nodes.
    private static void readNode(Object[] node, DataInput input) throws IOException {
        int i;
        // Instructions and branches stay null when their count is zero or negative.
        if ((i = input.readByte()) > 0) {
            int[] instructions = new int[i];
            for (i = 0; i < instructions.length; i++)
                instructions[i] = input.readInt();
            node[0] = instructions;
        }
        if ((i = input.readByte()) > 0) {
            Object[][] branches = new Object[i][];
            for (i = 0; i < branches.length; i++) {
                int j;
                branches[i] = new Object[2];
                // A zero condition is stored as null, which executeNode treats as always taken.
                if ((j = input.readInt()) != 0)
                    branches[i][0] = new Integer(j);
                branches[i][1] = new Object[2];
                readNode((Object[])branches[i][1], input);
            }
            node[1] = branches;
        }
    }


    /**
     * Runs a node's instructions in order, then at most one branch: the first whose condition is
     * absent or non-zero. Returns true only when a branch was taken. Child nodes use the same
     * register window.
     */
    private static boolean executeNode(Object[] frame, Object[] node) {
        int[] instructions = (int[])node[0];
        int i;
        for (i = 0; i < (instructions != null ? instructions.length : 0); i++) {
            int instruction = instructions[i];
            short result = execute(frame, instruction);
            int r;
            // Mode 1 instructions (bits 26-27 = 01, 0x4000000) are commands whose result is
            // dropped. All others store into the register in bits 21-25. Bit 4 of that field picks
            // the frame's locals; otherwise the shared window at base is used.
            if ((instruction & 0xc000000) != 67108864)
                if (((r = (instruction >> 21 & 0x1f)) & 0x10) == 0)
                    registers[(r & 15) + base] = result;
                else
                    ((short[])frame[2])[r & 15] = result;
        }
        Object[][] branches = (Object[][])node[1];
        boolean branchTaken = false;
        for (i = 0; !branchTaken && i < (branches != null ? branches.length : 0); i++) {
            Object[] branch = branches[i];
            if (branch[0] == null || execute(frame, ((Integer)branch[0]).intValue()) != 0) {
                executeNode(frame, (Object[])branch[1]);
                branchTaken = true;
            }
        }
        return branchTaken;
    }


    // A running frame holds [0] its owner, [1] the script definition, [2] local registers.
    private static Object[] createFrame(Object[] script, Object owner) {
        // Without register defaults frame[2] stays null and no state is entered. enterState, runUpdate
        // and handleEvent all need frame[2].
        Object[] frame = new Object[3];
        frame[0] = owner;
        frame[1] = script;
        short[] defaults = (short[])script[1];
        if (defaults != null) {
            frame[2] = new short[defaults.length];
            restoreFrame(frame);
        } else
            frame[2] = null;
        return frame;
    }


    /**
     * Copies every default, slot 0 included, so the default in slot 0 counts as the previous
     * state. When it is 0 or more, that state's exit node runs before state 0 is entered.
     */
    static void restoreFrame(Object[] frame) {
        Object[] parent = (Object[])frame[1];
        short[] shorts;
        if ((shorts = (short[])frame[2]) != null) {
            short[] array = (short[])parent[1];
            for (int i = 0; i < shorts.length; i++)
                shorts[i] = array[i];
        }
        enterState(frame, 0);
    }


    // Leaves the current state (running its exit node) and enters the given one.
    static final void enterState(Object[] frame, int index) {
        Object[] parent = (Object[])frame[1];
        Object[][] frames = (Object[][])parent[4];
        int page;
        short[] shorts;
        // Local register 0 holds the current state index, with -1 for none. The exit node runs
        // before the index changes, so it still sees the old state.
        if ((shorts = (short[])frame[2])[0] > -1 && frames[shorts[0]][3] != null) {
            // Each state node runs in its own 16-register window below the caller's. Every
            // decrement must be matched by the increment after it.
            base -= 16;
            executeNode(frame, (Object[])frames[shorts[0]][3]);
            base += 16;
        }
        shorts[0] = (short)index;
        // Index -1 only leaves the current state.
        if (index > -1) {
            // Frame 255 leaves the sprite as it is.
            if ((page = (((byte[])frames[shorts[0]][0])[1] & 0xff)) != 255)
                ((LevelState)(LevelState)frame[0]).sprite.setFrame(page, true);
            if (frames[shorts[0]][1] != null) {
                base -= 16;
                executeNode(frame, (Object[])frames[shorts[0]][1]);
                base += 16;
            }
        }
    }


    /**
     * Runs the current state's update node, then its ancestors' until one takes a branch, and
     * returns whether any did.
     */
    static boolean runUpdate(Object[] frame) {
        return runNode(frame, ((Object[][])((Object[])frame[1])[4])[((short[])frame[2])[0]]);
    }


    /**
     * True when some state in the current state's parent chain has a handler for the event.
     */
    static final boolean handleEvent(Object[] frame, int index) {
        return runTree(frame, ((Object[][])((Object[])frame[1])[4])[((short[])frame[2])[0]], index);
    }


    private static boolean runNode(Object[] frame, Object[] node) {
        boolean handled = false;
        int i;
        if (node[2] != null) {
            base -= 16;
            handled = executeNode(frame, (Object[])node[2]);
            base += 16;
        }
        // 255 marks a state with no parent. Parent indices must not form a cycle, or the recursion
        // never ends.
        if (!handled && (i = ((byte[])node[0])[0] & 0xff) != 255)
            handled = runNode(frame, ((Object[][])((Object[])frame[1])[4])[i]);
        return handled;
    }


    // Runs the handler for the event in this state, falling back to the parent state.
    private static boolean runTree(Object[] frame, Object[] node, int event) {
        boolean handled = false;
        int i;
        base -= 16;
        for (i = 0; !handled && i < (((Object[][])node[4]) != null ? ((Object[][])node[4]).length : 0); i++) {
            Object[] object = ((Object[][])node[4])[i];
            // Only the first matching handler runs. It counts as handled even if its node takes no
            // branch.
            if (((Integer)object[0]).intValue() == event) {
                executeNode(frame, (Object[])object[1]);
                handled = true;
            }
        }
        base += 16;
        if (!handled && (i = ((byte[])node[0])[0] & 0xff) != 255)
            handled = runTree(frame, ((Object[][])((Object[])frame[1])[4])[i], event);
        return handled;
    }


    // Evaluates one packed script instruction; operands are immediates or shared/local registers.
    private static short execute(Object[] frame, int code) {
        short value = 0;
        short reg;
        short[] regs;
        int idx;

        // Top nibble 0 with bit 10 set: calls that read four consecutive registers, starting at
        // the one in bits 16-20, and return 0. The start index plus 3 must stay inside the chosen
        // register array.
        if ((code & 0xf0000400) == 1024) {
            switch (code & 0xfc0007ff) {
                case 67109891:
                    reg = (short)(code >> 16 & 0x1f);
                    regs = registers;
                    if ((reg & 0x10) == 0) {
                        idx = (reg & 0xf) + base;
                    } else {
                        regs = (short[])frame[2];
                        idx = reg & 0xf;
                    }
                    ((LevelState)frame[0]).process((byte)regs[idx], (byte)regs[idx + 1], (byte)regs[idx + 2], regs[idx + 3]);
                    break;

                case 67109904:
                    reg = (short)(code >> 16 & 0x1f);
                    regs = registers;
                    if ((reg & 0x10) == 0) {
                        idx = (reg & 0xf) + base;
                    } else {
                        regs = (short[])frame[2];
                        idx = reg & 0xf;
                    }
                    startFlight(regs[idx + 3], regs[idx], regs[idx + 2], regs[idx + 1]);
                    break;

                default:
                    break;
            }
        } else {
            short operB1 = 0;
            short operB2;
            short swapVal;
            // Bits 26-27 give the operand mode. Mode 0 takes operB2 from the low 16 bits and
            // leaves operB1 at 0. Modes 1 and 2 read operB2 from the register in bits 16-20 and
            // take operB1 from the low 16 bits. Mode 3 reads both from registers, with B1 in bits
            // 11-15.
            if ((code & 0xc000000) >= 67108864) {
                if (((reg = (short)(code >> 16 & 0x1f)) & 0x10) == 0) {
                    operB2 = registers[(reg & 0xf) + base];
                } else {
                    operB2 = ((short[])frame[2])[reg & 0xf];
                }
                if ((code & 0xc000000) == 0xc000000) {
                    if (((reg = (short)(code >> 11 & 0x1f)) & 0x10) == 0) {
                        operB1 = registers[(reg & 0xf) + base];
                    } else {
                        operB1 = ((short[])frame[2])[reg & 0xf];
                    }
                } else
                    operB1 = (short)code;
            } else
                operB2 = (short)code;

            // Top nibble: 0 built-ins, 1 add, 2 subtract, 3 random, 8 not-equal, the rest
            // comparisons. Results are truncated to short, so 32767 + 1 gives -32768.
            switch (code & 0xf0000000) {
                case 0:
                    LevelState levelState = (LevelState)(LevelState)frame[0];
                    // This mask drops the register fields in bits 11-25, so the mode bits are part
                    // of each case value. 0x4000000 cases take operB2 from a register, and
                    // 0xC000000 cases take both operands from registers.
                    switch (code & 0xfc0007ff) {
                        case 2:
                            // Yields 1 when the owner is player with side 1, or opponent with
                            // side 0, and 0 otherwise.
                            if (levelState != player || side != 1)
                                if (levelState != opponent || side != 0) {
                                    break;
                                }

                            value = 1;
                            break;

                        case 5:
                            // 16 and unlisted ids give 1, 128 gives 2, and 256 gives 0.
                            switch (swingKey) {
                                case 16:
                                    value = 1;
                                    break;
                                case 128:
                                    value = 2;
                                    break;
                                case 256:
                                    value = 0;
                                    break;
                                default:
                                    value = 1;
                                    break;
                            }
                            break;

                        case 9:
                            if (levelState == player && swingKey != 0) {
                                value = 1;
                            }
                            break;

                        case 10:
                            value = (short)activeKey;
                            break;

                        case 19:
                            value = 0;
                            break;

                        case 512:
                            value = (short)frameDelta;
                            break;

                        case 525:
                            break;

                        case 526:
                            value = (short)rallyLength;
                            break;

                        case 770:
                            value = (short)ballLane;
                            break;

                        case 771:
                            value = (short)runLength;
                            break;

                        case 772:
                            value = (short)distance;
                            break;

                        case 773:
                            // Percent of max: distance 512 with max 1024 gives 50. Max 0 would
                            // throw ArithmeticException.
                            value = (short)(distance * 100 / runLength);
                            break;

                        case 783:
                            value = (short)strokeType;
                            break;

                        case 784:
                            value = (short)shotLevel;
                            break;

                        case 67108864:
                            enterState(frame, operB2);
                            break;

                        case 67108865:
                            notifyPlayers(operB2);
                            break;

                        case 67108868:
                            levelState.handleMove(operB2);
                            break;

                        case 67108871:
                            levelState.speedTable = LevelState.speedLevels;
                            // -1 selects the shared LevelState.speedLevels. Any other value must be
                            // a row index of the definition's byte tables, which is not checked
                            // here.
                            if (operB2 != -1) {
                                levelState.speedTable = ((byte[][])((Object[])frame[1])[3])[operB2];
                            }
                            break;

                        case 67108872:
                            levelState.sprite.setFrame(operB2, true);
                            break;

                        case 67108875:
                            // flightMode 1 is what lets the easeTarget case record its
                            // operand, and the case that tests for 1 clears it.
                            flightMode = 1;
                            startFlight(operB2, 5, 0, 1);
                            break;

                        case 67108876:
                            challengeStep = (byte) operB2;
                            break;

                        case 67108877:
                            boostLevel = operB2;
                            break;

                        case 67108878:
                            boostLevel = operB2;
                            break;

                        case 67108882:
                            if (flightMode == 1) {
                                flightMode = 0;
                            }
                            break;

                        case 67109634:
                            ballLane = operB2;
                            break;

                        case 67109649:
                            runScale = operB2;
                            break;

                        case 67109650:
                            minRunScale = operB2;
                            break;

                        case 67109651:
                            runScaleStep = operB2;
                            break;

                        case 67109652:
                            runScaleInterval = operB2;
                            break;

                        case 67109653:
                            if (flightMode == 1) {
                                easeTarget = operB2;
                                easing = true;
                            }
                            break;

                        case 134217734:
                            value = (short)levelState.findBand(operB2);
                            break;

                        case 201326607: {
                            // Both ids are register values plus the same fixed offset. B1 supplies
                            // the body and B2 the title.
                            int bodyId = operB1 + 570360289;
                            int titleId = operB2 + 570360289;
                            // Text is fetched only when matchState is 1, and each getString is
                            // paired with a releaseResource after the message is shown.
                            if (matchState == 1) {
                                setTitles(getString(titleId), getString(bodyId), 3);
                                releaseResource(titleId);
                                releaseResource(bodyId);
                            }
                            break;
                        }

                        case 201326609: {
                            byte[][] tables;
                            // Indices past the end of the tables yield 0 instead of throwing.
                            if ((tables = (byte[][])((Object[])frame[1])[3]).length > operB2
                                    && tables[operB2].length > operB1) {
                                value = (short)tables[operB2][operB1];
                            }
                            break;
                        }

                        default:
                            // Bit 9 selects per-side field access. Bits 7-8 equal to 01 redirect
                            // to the other side: player goes to opponent, and any other owner
                            // to player.
                            if ((code & 0x200) != 0) {
                                if ((code & 0x180) == 128) {
                                    if (levelState == player) {
                                        levelState = opponent;
                                    } else
                                        levelState = player;
                                }
                                // Reads use mode 0 and the low five bits. Writes use the same
                                // field numbers with mode 1, taking the value from a register.
                                switch (code & 0xc00001f) {
                                    case 1:
                                        value = (short)levelState.lane;
                                        break;

                                    case 3:
                                        value = (short)levelState.bonus;
                                        break;

                                    case 4:
                                        value = (short)levelState.cooldown;
                                        break;

                                    case 6:
                                        value = (short)levelState.maxLevel;
                                        break;

                                    case 7:
                                        value = (short)levelState.laneOffset;
                                        break;

                                    case 8:
                                        value = (short)levelState.bonus;
                                        break;

                                    case 10:
                                        if (levelState == player) {
                                            value = (short)playerScore;
                                        } else
                                            value = (short)opponentScore;
                                        break;

                                    case 11:
                                        value = (short)levelState.streak;
                                        break;

                                    case 12:
                                        value = (short)winningScore;
                                        break;

                                    case 67108870:
                                        levelState.maxLevel = operB2;
                                        break;

                                    case 67108871:
                                        levelState.laneOffset = operB2;
                                        // Only the sign is kept, so laneOffset becomes -1, 0 or 1.
                                        if (operB2 < 0) {
                                            levelState.laneOffset = -1;
                                        }
                                        if (operB2 > 0) {
                                            levelState.laneOffset = 1;
                                        }
                                        break;

                                    case 67108872:
                                        // Scales by 1280/1024 = 1.25, so 100 gives 125. The shift
                                        // rounds down, so -1 gives -2.
                                        levelState.bonus = (byte)(operB2 * 1280 >> 10);
                                        break;

                                    case 67108873:
                                        levelState.setPendingGauge(operB2);
                                        break;

                                    case 67108875:
                                        // The byte cast keeps the low 8 bits: 300 becomes 44.
                                        levelState.streak = (byte)operB2;
                                        break;

                                    case 67108876:
                                        winningScore = (byte)operB2;
                                        break;

                                    case 67108886:
                                        levelState.mode = (byte)operB2;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                    break;

                case 268435456:
                    value = (short)(operB2 + operB1);
                    break;

                case 805306368:
                    value = (short)randomRange(0, operB2);
                    break;

                default:
                    // Subtract in mode 2 swaps its operands, giving immediate minus register
                    // instead of register minus immediate.
                    if ((code & 0xfc000000) == 671088640) {
                        swapVal = operB2;
                        operB2 = operB1;
                        operB1 = swapVal;
                    }
                    switch (code & 0xf0000000) {
                        case -2147483648:
                            if (operB2 != operB1) {
                                value = 1;
                            }
                            break;

                        case 536870912:
                            value = (short)(operB2 - operB1);
                            break;

                        default:
                            // Comparison flags combine with OR. Bit 28 adds equality; bits 29-30 =
                            // 01 add less-than, and 11 adds greater-than. So top nibble 0xB tests
                            // operB2 <= operB1, 0x7 tests >=, and 0x4 and 0xC always give 0.
                            if ((code & 0x10000000) != 0 && operB2 == operB1) {
                                value = 1;
                            }
                            if ((code & 0x60000000) == 536870912 && operB2 < operB1) {
                                value |= 1;
                            }
                            if ((code & 0x60000000) == 1610612736 && operB2 > operB1) {
                                value |= 1;
                            }
                            break;
                    }
                    break;
            }
        }
        return value;
    }


    public static int decode(int packedArg, int encoded) {
        return encoded ^ (0 | 0 << (encoded >> 2) & 2 | 0 >> (encoded >> 2) & 1);
    }


    static void resetState() {
        bannerMode = 2;
        counter = 0;
        shakeY = 800;
    }


    static void reset() {
        shakeY = 0;
        counter = 0;
        bannerMode = -1;
        seed = 43776;
    }


    /**
     * Fills the bar from fromPercent to toPercent, both percentages of the bar frame's width. A
     * toPercent of 0 draws nothing.
     */
    private static void drawBar(int fromPercent, int toPercent, int color, Graphics g) {
        if (toPercent == 0) {
            return;
        }
        int flatPercent = 65;
        int x = barX + fromPercent * bar.getFrameWidth() / 100 + 1;
        // The flat part ends at 65%. With a 100-pixel frame and toPercent 80, stepX = barX + 66.
        int stepX = (toPercent >= flatPercent ? flatPercent : toPercent) * bar.getFrameWidth() / 100 + barX + 1;
        int stepHeight = barHeight;
        g.setColor(color);
        // When the start is already past 65%, only the staircase is drawn.
        if (fromPercent < flatPercent) {
            g.fillRect(x, 7, stepX - x, stepHeight);
        }
        // The part beyond 65% is drawn as a widening staircase.
        int stairWidth = (toPercent - flatPercent) * bar.getFrameWidth() / toPercent;
        // stairWidth is scaled by toPercent, not 100. With width 100 and toPercent 80, stairWidth =
        // 18, giving 9 two-pixel columns growing from barHeight to barHeight + 8. Below 65%,
        // stairWidth is negative and nothing is added.
        for (int i = 0; i < stairWidth; i += 2) {
            g.fillRect(stepX, 7, 2, stepHeight);
            ++stepHeight;
            stepX += 2;
        }
    }

	private static GameEngine arrowLeft;

	private static GameEngine arrowRight;

	private static int autoCloseDelay;

	private static int pulsePhase;

	private static boolean pulseDirection;

	private static String[] items;


	// part 1 draws only the net sprite, 0 the filled table with its outline,
	// 2 fills the floor around the table
	private static void drawTable(Graphics graphics, int part) {
		int netX = cameraRelative(project(0, 74), 74) + centerX;
		int netY = bottomY - 74;
		if (part == 1) {
			if (netSprite.frame == -1) {
				netSprite.setFrame(0, true);
			}
			netSprite.setOrigin(netX, netY);
			netSprite.paint(graphics);
			return;
		}
		if (part == 0) {
			arrowRight.drawTransformed(graphics, netX + arrowLeft.getFrameWidth(), bottomY - 74, Graphics.TOP | Graphics.RIGHT, 0);
			arrowRight.drawTransformed(graphics, netX - arrowLeft.getFrameWidth(), bottomY - 74, Graphics.TOP | Graphics.LEFT, 2);
		}
		int nearLeft = cameraRelative(project(-512, 0), 0) + centerX;
		int nearRight = nearLeft + 302 - 1;
		int farWidth = 136;
		int height = 110;
		int height2 = 110;

		int farLeft = cameraRelative(project(-512, 110), 110) + centerX;
		int farRight = farLeft + farWidth - 1;
		if (part == 2) {
			graphics.setColor(0xE3A94D);
		} else {
			graphics.setColor(0x037000);
			graphics.fillRect(farLeft, bottomY - 110, farWidth, height);
		}
		if (farLeft > nearLeft) {
			int drawnHeight = 0;
			int edgeX = farLeft;
			while (edgeX > -5) {
				final int currHeight = height * (farLeft - edgeX) / (farLeft - nearLeft);
				if (currHeight > height) {
					break;
				}
				if (part == 0) {
					if (edgeX > -1) {
						graphics.setColor(0x037000);
						graphics.fillRect(edgeX, bottomY - 110 + currHeight, 1, height - currHeight);
					}
					if (drawnHeight != currHeight) {
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(edgeX + 1, bottomY - 110 + drawnHeight, 4, currHeight - drawnHeight);
						drawnHeight = currHeight;
					}
				} else if (drawnHeight != currHeight) {
					graphics.fillRect(0, bottomY - 110 + drawnHeight, edgeX + 1, currHeight - drawnHeight);
					drawnHeight = currHeight;
				}
				edgeX--;
			}
			if (part == 2 && farLeft > 0) {
				graphics.fillRect(0, bottomY - 110 + 110, farLeft, 5);
			}
		}
		if (farRight < nearRight) {
			int drawnHeight = 0;
			int edgeX = farRight;
			while (edgeX < screenWidth + 4) {
				final int currHeight = height2 * (edgeX - farRight) / (nearRight - farRight);
				if (currHeight > height2) {
					break;
				}
				if (part == 0) {
					if (edgeX < screenWidth) {
						graphics.setColor(0x037000);
						graphics.fillRect(edgeX, bottomY - 110 + currHeight, 1, height2 - currHeight);
					}
					if (drawnHeight != currHeight) {
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(edgeX - 4, bottomY - 110 + drawnHeight, 4, currHeight - drawnHeight);
						drawnHeight = currHeight;
					}
				} else if (drawnHeight != currHeight) {
					graphics.fillRect(edgeX - 1, bottomY - 110 + drawnHeight, screenWidth - edgeX + 1, currHeight - drawnHeight);
					drawnHeight = currHeight;
				}
				edgeX++;
			}
			if (part == 2 && nearLeft + 302 < screenWidth) {
				graphics.fillRect(nearLeft + 302, bottomY - 110 + 110, screenWidth - (nearLeft + 302), 5);
			}
		}
		if (part == 0) {
			graphics.setColor(0xFFFFFF);
			int farCentreX = farLeft + 68;
			int nearCentreX = nearLeft + 151;
			if (farCentreX == nearCentreX) {
				graphics.fillRect(farCentreX - 2, bottomY - 110, 4, 110);
			} else {
				int step = 1;
				if (farCentreX > nearCentreX) {
					step = -1;
				}
				int drawnHeight = 0;
				for (int lineX = farCentreX; lineX != (nearCentreX) + step; lineX += step) {
					final int currHeight = height2 * (farCentreX - lineX) / (farCentreX - nearCentreX);
					if (drawnHeight != currHeight) {
						graphics.fillRect(lineX - step - 2, bottomY - 110 + drawnHeight, 4, currHeight - drawnHeight);
						drawnHeight = currHeight;
					} else if (lineX == nearCentreX) {
						graphics.fillRect(lineX - step - 2, bottomY - 110 + drawnHeight, 4, currHeight - drawnHeight);
					}
				}
			}
			graphics.fillRect(farLeft, bottomY - 110, farWidth, 4);
			graphics.fillRect(nearLeft + 4, bottomY - 110 + height2 - 4, 302 - 8, 4);
			graphics.setColor(0x013800);
			graphics.fillRect(nearLeft, bottomY - 110 + height2, 302, 5);
		}
	}


	private static void createBackground() {
		int i;
		int divWidth = screenWidth + 3 >> 2;
		int divHeight = screenHeight + 3 >> 2;
		gradientImage = Image.createImage(divWidth, divHeight);
		Graphics graphics = gradientImage.getGraphics();
		i = 0;
		while (i < divWidth) {
			int pivot = divHeight * (divWidth - i) / divWidth;
			if (pivot > 0) {
				graphics.setColor(0x0077AB);
				graphics.fillRect(i, 0, 1, pivot);
			}
			if (pivot < divHeight) {
				graphics.setColor(0xF56D00);
				graphics.fillRect(i, pivot, 1, divHeight - pivot);
			}
			i++;
		}
		footerBar = new Sprite();
		footerLayer = new Sprite();

	}


	private static void resetIntroStep() {
		introStep = 0;
		introTimer = 0;
	}


	private static void setIntroStep(byte newStep) {
		introTimer = 0;
		introStep = newStep;
	}


	private static void setBounds(int x, int y, int width, int height, int flags) {
		anchorX = x;
		anchorY = y;
		blockWidth = width;
		boxWidth = width;
		blockHeight = height;
		boxHeight = height;
		alignFlags = flags;
	}


	private static void setCaption(String caption) {
		headerRows = null;
		headerBlockHeight = 0;
		if (caption != null) {
			headerRows = wrapText(caption, boxWidth - 8 - 8);
			headerBlockHeight += 8 + headerRows[1].length * fontHeight + 8;
		}
		blockHeight = boxHeight - headerBlockHeight;
	}


	private static void showMessage(String text, String caption, int boxKind, byte align) {
		screenType = 2;
		hasHeader = false;
		itemChars = null;
		detailRows = null;
		headerRows = null;
		firstLine = 0;
		blockWidth = boxWidth;
		blockHeight = boxHeight;
		setCaption(caption);
		int textWidth = blockWidth - 8 - 8;
		int textHeight = blockHeight - 32;
		visibleLines = textHeight / fontHeight;
		detailRows = wrapText(text, textWidth);
		if (visibleLines < detailRows[1].length) {
			hasHeader = true;
			textHeight -= 8 + 4;
			visibleLines = textHeight / fontHeight;
			blockHeight -= 8 + 4;
			pulsePhase = 0;
			pulseDirection = false;
		} else {
			blockHeight -= 8 + 8;
			if (align > 0) {
				blockHeight = detailRows[1].length * fontHeight + 8 + 8;
			}
			if (align == 2) {
				boxHeight = headerBlockHeight + blockHeight;
			}
		}
		boxType = boxKind;
		boxShown = true;
	}


	private static void showList(String[] listItems, String caption) {
		screenType = 1;
		animTick = 251;
		hasHeader = false;
		itemChars = null;
		detailRows = null;
		headerRows = null;
		firstLine = 0;
		cursorRow = 0;
		items = listItems;
		itemChars = new char[listItems.length][];
		for (int i = itemChars.length - 1; i > -1; i--) {
			itemChars[i] = items[i].toCharArray();
		}
		blockWidth = boxWidth;
		blockHeight = boxHeight;
		setCaption(caption);
		int textHeight = blockHeight;
		visibleLines = textHeight / listRowHeight;
		if (visibleLines < itemChars.length) {
			hasHeader = true;
			textHeight -= 8 + 4;
			blockHeight -= 8 + 4;
			visibleLines = textHeight / listRowHeight;
			pulsePhase = 0;
			pulseDirection = false;
		}
		boxType = 3;
		boxShown = true;
	}


	private static void setItems(String[] listItems) {
		items = listItems;
		for (int i = itemChars.length - 1; i > -1; i--) {
			itemChars[i] = items[i].toCharArray();
		}
	}


	private static void showHint(String text, int x, int y, int width, int height, int flags) {
		screenType = 3;
		hasHeader = false;
		items = null;
		itemChars = null;
		detailRows = null;
		headerRows = null;
		loadPercent = 0;
		autoCloseDelay = 0;
		setBounds(x, y, width, screenHeight, flags);
		setCaption(text);
		blockHeight = Math.max(height + 1, 6);
		boxHeight = headerBlockHeight + blockHeight;
		boxShown = true;
	}


	private static void showNumberedList(String[] labels, int[] numbers, String title) {
		itemChars = null;
		detailRows = null;
		headerRows = null;
		int textWidth = blockWidth
				- (8 + 8);
		final int charW = charWidth(' ');
		final StringBuffer buf = new StringBuffer(500);
		// first loop gets the widest row number so the numbers can be padded
		String[] id = new String[numbers.length];
		int rowLength = 0;
		for (int i = 0; i < numbers.length; i++) {
			id[i] = String.valueOf(i + 1);
			rowLength = Math.max(rowLength, stringWidth(id[i]));
		}
		int numWidth = rowLength + stringWidth(". ");
		for (int i = 0; i < numbers.length; i++) {
			String num = String.valueOf(numbers[i]);
			int spaceWidth = textWidth - 1 - numWidth - stringWidth(labels[i]) - stringWidth(num);
			// right alignment for id
			int padding = rowLength - stringWidth(id[i]);
			while (--padding >= 0) {
				buf.append('\u0002');
			}
			buf.append(id[i]).append(". ").append(labels[i]);
			int spaceCount = spaceWidth / charW;
			spaceWidth -= spaceCount * charW;
			while (--spaceCount >= 0) {
				buf.append(' ');
			}
			while (--spaceWidth >= 0) {
				buf.append('\u0002');
			}
			buf.append(num).append('\n');
		}
		final String nuStr = buf.toString();

		showMessage(nuStr, null, 20, (byte) 0);
	}


	private static String getSelectedItem() {
		String selected = null;
		if (screenType == 1) {
			selected = items[cursorRow];
		}
		return selected;
	}


	private static void selectIndex(int index) {
		if (screenType == 1) {
			cursorRow = (index + items.length) % items.length;
			if (cursorRow < firstLine) {
				firstLine = cursorRow;
				return;
			}
			if (cursorRow >= firstLine + visibleLines) {
				firstLine = cursorRow - visibleLines + 1;
				return;
			}
		}
	}


	private static void updateState(int dt) {
		if (boxShown) {
			final boolean anyHeld = (heldKeys != 0);
			final boolean upHeld = isKeyHeld(256);
			final boolean downHeld = isKeyHeld(128);

			if (hasHeader) {
				if (pulseDirection) {
					pulsePhase += dt << 1;
					if (pulsePhase >= 1024) {
						pulsePhase = 1024 - (pulsePhase % 1024);
						pulseDirection = !pulseDirection;
					}
				} else {
					pulsePhase -= dt << 1;
					if (pulsePhase <= 0) {
						pulsePhase = (-pulsePhase) % 1024;
						pulseDirection = !pulseDirection;
					}
				}
				highlightR = (188 * (1024 - pulsePhase) + 255 * pulsePhase) >> 10;
				highlightG = (88 * (1024 - pulsePhase) + 217 * pulsePhase) >> 10;
				highlightB = (0 * (1024 - pulsePhase) + 57 * pulsePhase) >> 10;
			}
			switch (screenType) {
				case 1: {
					final int prevCursor = cursorRow;
					if (upHeld) {
						selectIndex(cursorRow - 1);
					} else if (downHeld) {
						selectIndex(cursorRow + 1);
					}
					if (prevCursor == cursorRow) {
						animTick += dt;
						while (animTick >= (500)) {
							animTick -= 500;
						}
					} else {
						animTick = 251;
					}
					popupImage = null;
					break;
				}
				case 2: {
					if (upHeld) {
						firstLine -= visibleLines - 1;
					} else if (downHeld) {
						firstLine = Math.min(firstLine + visibleLines - 1, detailRows[1].length - visibleLines);
					}
					if (firstLine < 0) {
						firstLine = 0;
					}
					break;
				}
				case 4:
					if (!timerRunning[0]) {
						startTimer(0, autoCloseDelay);
					} else if (updateTimer(0, dt) || anyHeld) {
						screenType = 5;
						break;
					}
					break;
			}
		}
	}


	private static int alignPosition(int x, int size, int flags) {
		if ((flags & (1 | 2)) != 0) {
			x -= size >> 1;
		} else if ((flags & (8 | 32)) != 0) {
			x -= size;
		}
		return x;
	}


	private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		int midWidth;
		int midHeight;
		if (hasBorders) {
			boolean clipped = false;
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			borderSprites[2].draw(graphics, x, y, Graphics.TOP | Graphics.LEFT);
			borderSprites[3].draw(graphics, x + width - borderSprites[3].getFrameWidth(), y, Graphics.TOP | Graphics.LEFT);
			borderSprites[0].draw(graphics, x, y + height - borderSprites[0].getFrameHeight(), Graphics.TOP | Graphics.LEFT);
			borderSprites[1].draw(graphics, x + width - borderSprites[1].getFrameWidth(),
					y + height - borderSprites[1].getFrameHeight(), Graphics.TOP | Graphics.LEFT);

			midHeight = height - (borderSprites[2].getFrameHeight() + borderSprites[0].getFrameHeight());
			midWidth = width - (borderSprites[2].getFrameWidth() + borderSprites[3].getFrameWidth());

			if ((midHeight > 0) && (midHeight < borderSprites[6].getFrameHeight())) {
				clipped = true;
				graphics.setClip(x, y + borderSprites[2].getFrameHeight(), width, midHeight);
			}
			for (int i = 0; i < midHeight; i += borderSprites[6].getFrameHeight()) {
				if (i + borderSprites[6].getFrameHeight() > midHeight) {
					i = midHeight - borderSprites[6].getFrameHeight();
				}
				borderSprites[6].draw(graphics, x, i + y + borderSprites[2].getFrameHeight(), Graphics.TOP | Graphics.LEFT);
				borderSprites[7].draw(graphics, x + width - borderSprites[2].getFrameWidth(),
						i + y + borderSprites[2].getFrameHeight(), Graphics.TOP | Graphics.LEFT);
			}
			if (clipped
					|| ((midWidth > 0) && (midWidth < borderSprites[5].getFrameWidth()))) {
				clipped = true;
				graphics.setClip(x + borderSprites[2].getFrameWidth(), y, midWidth, height);
			}
			for (int i = 0; i < midWidth; i += borderSprites[5].getFrameWidth()) {
				if (i + borderSprites[5].getFrameWidth() > midWidth) {
					i = midWidth - borderSprites[5].getFrameWidth();
				}
				borderSprites[5].draw(graphics, i + x + borderSprites[2].getFrameWidth(), y, Graphics.TOP | Graphics.LEFT);
				borderSprites[4].draw(graphics, i + x + borderSprites[2].getFrameWidth(),
						y + height - borderSprites[2].getFrameHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
			if (clipped) {
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if (midWidth > 0 && midHeight > 0) {
				graphics.setColor(0xFFCE45);
				graphics.fillRect(x + borderSprites[2].getFrameWidth(),
						y + borderSprites[2].getFrameHeight(), midWidth, midHeight);
			}
		} else {
			graphics.setColor(0xFFCE45);
			graphics.fillRect(x, y, width, height);
		}
	}


	private static void drawLines(char[][] lines, Graphics graphics, int firstLine,
			int lineCount, int x, int y,
			int flags) {
		int length = lines[1].length;
		if (firstLine + lineCount > length) {
			lineCount = length - firstLine;
		}
		switch (flags & 0x32) {
			case 2:
				final int pivotY = fontHeight * lineCount;
				y -= pivotY >> 1;
				break;
			case 32:
				y -= fontHeight * lineCount;
				break;
		}
		for (int i = 0; i < lineCount; i++) {
			drawChars(graphics, lines[0], lines[1][i + firstLine],
					lines[2][i + firstLine], x, y, 0, 0, screenWidth,
					screenHeight, flags & (0x8 | 0x4 | 0x1) | 0x10);
			y += fontHeight;
		}
	}


	private static void fillTrapezoid(Graphics graphics, int topLeft, int topRight, int top, int bottomLeft, int bottomRight, int bottom) {
		for (int i = top; i <= bottom; i++) {
			final int left = (((topLeft << 10) + 512) + (((bottomLeft - topLeft) * (i - top)) << 10) / (bottom - top)) >> 10;
			final int right = (((topRight << 10) + 512) + (((bottomRight - topRight) * (i - top)) << 10) / (bottom - top)) >> 10;
			graphics.drawLine(left, i, right, i);
		}
	}

    // ---- Resources: one JAR entry a resource id, /r/ and the id in 8 hex digits ----
    /** Texts of the chosen language by the low 16 bits of their string id. */
    private static Hashtable strings = new Hashtable();

    private static InputStream openEntry(int id) {
        String hex = Integer.toHexString(id).toUpperCase();
        return GameEngine.class.getResourceAsStream("/r/00000000".substring(0, 11 - hex.length()) + hex);
    }

    /** The bytes of a resource, kept in resourceCache until released; null when there is none. */
    static byte[] loadResource(int id) {
        Integer key = new Integer(id);
        byte[] data = (byte[]) resourceCache.get(key);
        if (data == null) {
            InputStream in = openEntry(id);
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                }
                in.close();
                data = out.toByteArray();
            } catch (IOException e) {
                return null;
            }
            resourceCache.put(key, data);
        }
        return data;
    }

    static DataInputStream openResource(int id) {
        return new DataInputStream(openEntry(id));
    }

    /** A list resource: a count, then that many ints. */
    private static int[] readInts(int id) {
        int[] values = null;
        try {
            DataInputStream stream = openResource(id);
            values = new int[stream.readInt()];
            for (int index = 0; index < values.length; index++) {
                values[index] = stream.readInt();
            }
            stream.close();
        } catch (IOException e) {}
        return values;
    }

    static void releaseResource(int id) {
        resourceCache.remove(new Integer(id));
    }

    private static void preloadResources(int[] ids) {
        for (int index = 0; index < ids.length; index++) {
            loadResource(ids[index]);
        }
    }

    private static void releaseResources(int[] ids) {
        for (int index = 0; index < ids.length; index++) {
            releaseResource(ids[index]);
        }
    }

    /** The text of a string id in the chosen language; "" for an id without one, such as 0. */
    private static String getString(int id) {
        String text = (String) strings.get(new Integer(id & 0xFFFF));
        return text == null ? "" : text;
    }

    /**
     * The string table holds every language's texts one after another, each from its locale's
     * offset in the index; a line is the hex index of the id, a tab, and the text, with \n for a
     * line break. Lines without a tab are skipped.
     */
    private static void setStrings(byte[] table) {
        int end = localeIndex + 1 < localeOffsets.length ? localeOffsets[localeIndex + 1] : table.length;
        strings.clear();
        try {
            String text = new String(table, localeOffsets[localeIndex], end - localeOffsets[localeIndex], "UTF-8");
            for (int start = 0, stop; start < text.length(); start = stop + 1) {
                if ((stop = text.indexOf('\n', start)) < 0) {
                    stop = text.length();
                }
                int tab = text.indexOf('\t', start);
                if (tab > start && tab < stop) {
                    strings.put(new Integer(Integer.parseInt(text.substring(start, tab), 16)),
                            replaceText(text.substring(tab + 1, stop), "\\n", "\n"));
                }
            }
        } catch (IOException e) {}
    }

    /** Chooses the language with this code and loads its texts; an unknown or null code leaves localeIndex at -1. */
    private static void setLocale(String code) {
        localeIndex = -1;
        for (int index = 0; index < localeCodes.length; index++) {
            if (localeCodes[index].equals(code)) {
                localeIndex = index;
                setStrings(loadResource(622133769));
            }
        }
    }

    /**
     * The ball's flight for each shot level 0 to 8: [count, band, arcEnd, band, arcEnd, ...]. Each
     * arcEnd is where an arc ends on the run's 0..1024 scale (the ball bounces there), the band
     * sets how flat the arc is, and count is the number of bounces before the run's end. The
     * serve (5) bounces on the server's side first; the lobs (0, 1) fly highest.
     */
    private static final int[][] bandTable = {
        {1, 512, 700, 1024, 1400}, {1, 512, 700, 1024, 1400}, {1, 1024, 750, 2048, 1400},
        {1, 1024, 750, 2048, 1400}, {1, 2048, 800, 2048, 1400}, {2, 1024, 250, 1024, 750, 2048, 1400},
        {1, 1024, 750, 2048, 1400}, {1, 1024, 750, 2048, 1400}, {1, 1024, 750, 2048, 1400}};
    /** run() calls of the MIDlet still under way. */
    static int runDepth;
    /** Reset when a player jumps to the ball's lane. */
    static int holdFrame;

    /** Ends the game loop and stops the sound; the MIDlet leaves after it. */
    static void shutdown() {
        stopPlayer();
        mainThread = null;
    }

    /**
     * The match loader, run by worker 4 when a match is entered (state 102): once, the layers of
     * the players, the ball's trail, the score, the net and the special's mark, which stay loaded,
     * and the sprites; the
     * player's sprite and script of the stage's theme where a theme change released them, and the
     * opponent's; and the stage's texts, the player's block then the opponent's.
     */
    static void loadMatchAssets(int section) {
        if (trailSprites == null) {
            for (int layer = 0; layer < 6; layer++) {
                loadLayer(layer, section);
            }
            trailSprites = new Sprite[4];
            for (int layer = 0; layer < 4; layer++) {
                trailSprites[layer] = new Sprite();
            }
            playerStrokeEffect = new Sprite().setLayerSlot(1, section);
            opponentStrokeEffect = new Sprite().setLayerSlot(1, section);
            bounceMark = new Sprite().setLayerSlot(1, section);
            scoreAnim = new Sprite().setLayerSlot(3, section).setOrigin(centerX, 16);
            scoreAnim.flags = 16;
            netSprite = new Sprite().setLayerSlot(4, section);
            effectAnim = new Sprite().setLayerSlot(5, section);
        }
        if (player.sprite == null) {
            player.sprite = new Sprite().setLayerSlot(0, section);
            player.script = createFrame(cachedObjects = readScript(50332432 + stageLayout[5]), player);
        }
        if (opponent.sprite == null) {
            opponent.sprite = new Sprite().setLayerSlot(2, section);
            opponent.script = createFrame(readScript(50332434), opponent);
            opponent.depth = 120;
        }
        for (int index = 0; index < stageLayout[0] + stageLayout[1]; index++) {
            quotes[index] = getString(570360111 + stageLayout[13 + index]);
        }
    }

    /** A player's script (parseScript). */
    private static Object[] readScript(int id) {
        Object[] script = new Object[5];
        try {
            DataInputStream stream = openResource(id);
            parseScript(script, stream);
            stream.close();
        } catch (IOException e) {}
        return script;
    }

    /**
     * The end of the background loader: the in-game images in the order of list 0x2515020D, the
     * frame's border width, and the menus.
     */
    private static void postLoad() {
        ballImage = loadedImages[0];
        ballImageStroke0 = loadedImages[1];
        ballImageStroke2 = loadedImages[2];
        ballOverlay = loadedImages[3];
        ballOverlayStroke0 = loadedImages[4];
        ballOverlayStroke2 = loadedImages[5];
        ballShadow = loadedImages[6];
        arrowLeft = arrowRight = loadedImages[7];
        frameCornerA = loadedImages[8];
        borderWidth = frameCornerA.getWidth();
        frameEdgeB = loadedImages[9];
        frameCornerC = loadedImages[10];
        frameEdgeD = loadedImages[11];
        bar = loadedImages[12];
        hintSprite = loadedImages[13];
        barX = 4;
        barHeight = bar.getHeight();
        player = new LevelState();
        opponent = new LevelState();
        buildMenus();
    }

    /**
     * Keeps the text and the caption of the dialog and brings up the box over the match (103), as
     * a script's message does; the match's own results queue their dialog (104) after it.
     */
    private static void setTitles(String text, String caption, int type) {
        dialogText = text;
        dialogCaption = caption;
        queuedState = 103;
    }

    /**
     * The match, back to front: the hall, the floor, the far player, the table and the net, the
     * ball and its trail, the near player, then the special shot's mark, the gauge and a
     * challenge's hint.
     */
    private static void paintScene(Graphics g) {
        fillBackground(g, 30635);
        drawTable(g, 2);
        opponent.render(g);
        drawTable(g, 0);
        drawTable(g, 1);
        drawBall(g, (byte) 0);
        player.render(g);
        drawBall(g, (byte) 1);
        effectAnim.setOrigin(player.sprite.originX, player.sprite.originY - 30);
        effectAnim.paint(g);
        bar.draw(g, barX, 7);
        drawBar(0, player.gauge, 0xF56D00, g);
        if (hintTimer > 0 && hintFrame == 0) {
            hintSprite.drawAt(g, screenWidth >> 1, hintY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** In a challenge the hint shows from the first tick; hintTimer counts its time, hintFrame makes it blink. */
    private static void updateHint(int delta) {
        if (gameType >= 3) {
            hintTimer += delta;
            hintFrame = hintTimer >> 9 & 1;
        }
    }

    private static void clearHints() {
        hintTimer = 0;
        hintFrame = 0;
    }

    /** Back to the main menu, from the boot or a match: the menus are built anew from the progress. */
    private static void endGame() {
        buildMenus();
    }

    /**
     * Starts the next game of the match (games already played stay in the round arrays): no
     * points, normal speed, and the player serves first in the first, third, ... game. Once a
     * match has been loaded (state 102), what a new stage or theme needs is loaded here too, as
     * a next stage is entered without the loader.
     */
    private static void startMatch() {
        if (trailSprites != null) {
            loadMatchAssets(0);
        }
        resetScores();
        timeScale = 1024;
        slowMotionTimer = 0;
        playerServesFirst = (roundIndex & 1) == 0;
    }

    /** While a serve waits, the ball waits in the server's lane, and the camera with it. */
    private static void moveBallToServer() {
        ballLane = (rallyState == 3 ? player : opponent).lane;
        resetCamera();
    }

    /** Both players stand in the middle of their lane again. */
    private static void resetPositions() {
        player.laneOffset = 0;
        opponent.laneOffset = 0;
    }

    /** Advances the scene's own animations: the net and the special shot's mark. */
    private static void updateScene(int delta) {
        netSprite.advance(delta);
        effectAnim.advance(delta);
    }

    /** The grade of the player's last stroke; a perfect one (4) lights the special shot's mark for its animation. */
    static void updateHud(byte grade) {
        if (grade == 4 && effectAnim.frame == -1) {
            effectAnim.setFrame(grade, false);
        }
    }

    /** A player who jumped to the ball's lane has finished the stroke's move: the latched direction is released. */
    static void endMove() {
        swingKey = 0;
    }

    /** Plays stage music track n (sound 0x0B0001D4 + n). */
    private static void playMusic(int track) {
        playSound(184549844 + track, true);
    }

    /** A new animation record: [0] the state (see advanceAnimation), [1] the key frame durations. */
    static int[][] newAnimation() {
        return new int[][] {new int[12], null};
    }

    /** Starts an animation from its first key frame (its last when direction is -1). */
    static void startAnimation(int[][] anim, int[] durations, int speed, int direction, boolean loop) {
        int[] state = anim[0];
        anim[1] = durations;
        state[0] = speed;
        state[1] = loop ? 1 : 0;
        state[3] = direction;
        state[7] = durations.length;
        state[11] = 0;
        for (int index = 0; index < durations.length; index++) {
            state[11] += durations[index];
        }
        state[4] = direction > 0 ? 0 : state[11];
        rewindAnimation(anim, direction);
        updateAnimationFrame(anim);
    }

    /** True when there is no animation, or a one-shot one has reached its end. */
    static boolean isAnimationDone(int[][] anim) {
        int[] state = anim[0];
        return anim[1] == null || state[1] != 1 && (state[3] > 0 ? state[4] >= state[11] : state[4] <= 0);
    }
}
