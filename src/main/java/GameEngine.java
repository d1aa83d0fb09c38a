import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race, level and settings state is held in static fields; GameEngine instances are used as
 * drawables through drawAt.
 */
public final class GameEngine {
   private Image image;
   private int cursor2;
   private static int[] buffer;
   static int frameCounter;
   private static int side;
   static int phase;
   private static int comboCount;
   private static int[][] screenSizes = new int[][]{{640, 640}, {640, 640}, {1920, 960}, {1920, 960}, {2560, 2560}, {1280, 960}, {1920, 1920}, {1280, 960}, {1920, 1920}};
   private static int screenWidth2 = 640;
   private static int screenHeight2 = 1600;
   private static int repeatDelay = 64;
   private static int spacing = 2;
   static int speed = 1;
   private static int distance;
   private static int max = 1024;
   private static byte cycle;
   private static int offsetX;
   private static int baseY;
   private static int hopHeight;
   private static int stage;
   private static boolean boostActive = false;
   private static int pendingValue;
   static int level;
   private static int cursor;
   private static int limit;
   private static int angle;
   private static int baseline;
   private static GameEngine cachedScreen;
   private static GameEngine instance2;
   private static GameEngine itemIcon;
   private static GameEngine itemCursor;
   private static GameEngine activeEngine;
   private static GameEngine buttonHover;
   private static GameEngine buttonDown;
   private static Sprite boardView;
   private static Sprite altTrack;
   private static Sprite[] canvasLayers;
   private static int[] dropRates;
   private static int blinkTimer;
   private static int blinkIndex;
   private static boolean flashing = false;
   private static boolean turbo = false;
   private static Sprite cursorLayer = null;
   private static int finishY;
   private static int cameraOffset;
   private static int cameraPos;
   static int centerX2;
   static int bottomY2;
   private static int[][][] levelData;
   private static byte fillValue;
   private static byte menuCount = 0;
   private static byte currentState;
   private static byte currentLevel;
   private static byte levelIndex;
   private static String levelName;
   private static byte unlockMask;
   private static byte messageType = 0;
   private static int stageTimer = 0;
   private static byte foundLevel;
   private static byte foundStage;
   private static GameCanvas canvas;
   public static Game_SuperPP_1P game;
   public static Thread[] workerThreads = new Thread[5];
   public static Display display;
   private static int screenHeight;
   private static int screenWidth;
   private static boolean doubleBuffer;
   private static Image bufferImage = null;
   private static String label = null;
   private static long startTime;
   private static int defaultOption;
   private static int demoRemaining;
   private static boolean demoEnabled;
   private static String settingsName;
   private static int canvasVariance;
   private static boolean soundOn;
   private static byte blockLimit;
   private static int levelLength;
   private static byte gridWidth;
   private static byte gridHeight;
   private static int modeIndex;
   static LevelState assets;
   private static String[] hints;
   private static byte bandWidth;
   private static byte bandHeight;
   private static int selectedIndex;
   private static boolean themeChanged;
   private static int frameX;
   private static int frameY;
   private static int frameCount;
   private static int[] layoutOffsets;
   private static boolean levelChanged;
   private static String[] messageArgs;
   private static byte phase2;
   private static int dialogY;
   private static boolean finished2;
   private static Object[] cachedFrames;
   private static int hitCounter;
   private static Sprite effectSprite;

   private static void reset2() {
      side = 0;
      comboCount = 2;
      phase = 2;
      screenHeight2 = 1600;
      screenWidth2 = 640;
      repeatDelay = 64;
      spacing = 2;
      speed = 1;
      level = 2;
      // Setting distance to max puts the run at its end, so no finish or overrun crossing fires
      // until startRace resets it.
      max = distance = screenSizes[level][0] * screenHeight2 >> 10;
      cycle = 0;
      cursor = 1;
      limit = bandTable[level][cursor + 1];
      angle = 90;
      int offset = (bandTable[level][cursor] << 10) / limit * angle >> 10;
      baseline = limit > 0 ? limit - offset : -(limit + offset);
      hopHeight = 0;
      baseY = 0;
      offsetX = 0;
      // The boost target is seven eighths of the run: 3000 - 375 = 2625.
      pendingValue = max - (max >> 3);
      boostActive = false;

      for (byte layer = 0; layer < 4; ++layer) {
         canvasLayers[layer].setLayerSlot(1, 0);
         canvasLayers[layer].clearFrame();
      }

      boardView.clearFrame();
      altTrack.clearFrame();
      cursorLayer.clearFrame();
      flashing = false;
      turbo = false;
      // frameCounter 0 stops update and renderLayer until the next startRace.
      frameCounter = 0;
   }

   public static void startRace(int newPhase, int newLevel, int variant, int newSpeed) {
      // A new race starts only when no race is running or the current one is in mode 1.
      if (frameCounter <= 1) {
         frameCounter = 1;
         distance = 0;
         stage = 0;
         // comboCount keeps the previous phase so offsetX can slide from the old lane to the new
         // one.
         comboCount = phase;
         phase = newPhase;
         // Levels 6 and 7 are not used as given; a new level is drawn from randomRange(6, 8).
         if (newLevel == 6 || newLevel == 7) {
            newLevel = randomRange(6, 8);
         }

         // Example: screen size 1920 with the run at 1600 gives 1920 * 1600 >> 10 = 3000.
         max = screenSizes[newLevel][variant] * screenHeight2 >> 10;
         level = newLevel;
         speed = newSpeed;
         turbo = variant == 1;
         flashing = level <= 1 && turbo;
         pendingValue = max - (max >> 3);
         boostActive = false;
         // Levels 6, 7 and 8 give modes 2, 3 and 4, and every other level gives mode 1. Only mode
         // 1 turns trail flashing on.
         if ((frameCounter = level - 5 + 1) > 1) {
            flashing = false;
            turbo = false;
            if (frameCounter == 4) {
               // In mode 4 the boost target is moved back by half the run: with max 3000 it goes
               // from 2625 to 1125.
               pendingValue -= max >> 1;
               boostActive = true;
            }
         } else {
            frameCounter = 1;
            ++cycle;
            // every few races the run gets shorter, down to the minimum
            if (screenHeight2 > screenWidth2 && cycle % spacing == 0) {
               // With the defaults, going from 1600 down to 640 takes 15 steps of 64, one every 2
               // races.
               screenHeight2 -= repeatDelay;
            }
         }

         // This dispatch uses the side of the previous race, before it is toggled below.
         dispatchState(0 + side);
         offsetX = 256 * (comboCount - 2);
         // Sides 0 and 2 become 1 and any other becomes 0, so consecutive races alternate
         // direction.
         side = side != 0 && side != 2 ? 0 : 1;
         if (side == 1) {
            baseY = computeRoadX(1024);
            hopHeight = 150;
         } else {
            baseY = computeRoadX(0);
            hopHeight = 90;
         }

         if (level <= 1) {
            hopHeight += 40;
         }

         cursor = 1;
         int band = bandTable[level][cursor];
         limit = bandTable[level][cursor + 1];
         angle = hopHeight;
         hopHeight = project(hopHeight, baseY);
         // This works out to about band * angle / limit. The division is done on the value shifted
         // left by 10 so fraction bits are kept.
         int offset = (band << 10) / limit * angle >> 10;
         baseline = limit > 0 ? limit - offset : -(limit + offset);
         if (level > 0) {
            int trackY = bottomY2 - baseY;
            int frame = 0;
            Sprite track = boardView;
            if (side == 1) {
               frame = 7;
               track = altTrack;
            }

            if (variant == 1) {
               ++frame;
            }

            track.setFrame(frame, false);
            track.setOrigin(256 * (comboCount - 2), trackY - hopHeight);
         }

         blinkIndex = 3;

         for (byte layer = 0; layer < 4; ++layer) {
            canvasLayers[layer].clearFrame();
            canvasLayers[layer].setOrigin(offsetX, bottomY2 - baseY - hopHeight - (cachedScreen.getFrameHeight() >> 1));
            dropRates[layer] = baseY;
         }
      }

   }

   private static void update(int step) {
      if (frameCounter != 0) {
         for (byte layer = 0; layer < 4; ++layer) {
            canvasLayers[layer].advance(step);
         }

         cursorLayer.advance(step);
         boardView.advance(step);
         altTrack.advance(step);
         if (boostActive) {
            int remaining;
            // Past the boost target, remaining becomes 0 and the step becomes 0, which is what the
            // stop check in modes 2 and 4 waits for.
            if ((remaining = pendingValue - distance) < 0) {
               remaining = 0;
            } else if (remaining < 150) {
               remaining = 150;
            }

            // Step is scaled by remaining/1024: a step of 16 with 512 left becomes 8, and more
            // than 1024 left speeds it up.
            step = step * remaining >> 10;
         }

         distance += step;
         int band = bandTable[level][cursor];
         int progress;
         // progress runs from 0 to 1024 over the run. At most one band boundary is crossed per
         // update, and only while stages remain below the count kept in bandTable[level][0].
         if ((progress = (distance << 10) / max) > limit && limit > 0 && bandTable[level][0] > stage) {
            // A bandTable row is [count, band, limit, band, limit, ...], and cursor always points
            // at a band, so limit sits at cursor + 1.
            cursor += 2;
            ++stage;
            band = bandTable[level][cursor];
            limit = bandTable[level][cursor + 1];
            angle = 150;
            if (side == 0 && stage == 0 || side == 1 && stage > 0) {
               angle = 90;
            }

            // The band's length is its limit minus the previous band's limit.
            baseline = limit - bandTable[level][cursor - 1];
            if (stage == 0 || stage == bandTable[level][0]) {
               int offset = (band << 10) / limit * angle >> 10;
               baseline = limit > 0 ? limit - offset : -(limit + offset);
            }

            if (stage > 0) {
               angle = 0;
            }

            if (turbo) {
               finishY = baseY;
               cursorLayer.setFrame(6, false);
               cursorLayer.setOrigin(offsetX, bottomY2 - baseY);
            }
         }

         int local;
         if (cursor > 1) {
            if (band != 0) {
               // The position within the band is measured from the previous band's limit.
               local = progress - bandTable[level][cursor - 1];
            } else {
               local = progress;
            }
         } else {
            local = progress;
         }

         // The hop is a parabola over the band, shifted up by angle. With band 512, baseline 512
         // and local 256: 256 * 1024 / 512 = 512, times (256 - 512) >> 10 gives -128, so the
         // height is 128 + angle. A band of 0 keeps the sprite on the road.
         int height = band != 0 ? -((local << 10) / band * (local - baseline) >> 10) + angle : 0;
         hopHeight = project(height, baseY);
         // Each crossing test compares distance before and after this step, so it fires only on
         // the update that crosses the mark.
         switch(frameCounter) {
         case 1:
            if (frameCounter != 3 && distance >= max && distance - step <= max) {
               dispatchState(2 + side);
            }
            // falls through to the overrun check
         case 3:
            // The overrun mark is a quarter past the finish, for example 3750 when max is 3000.
            if (distance >= max + (max >> 2) && distance - step < max + (max >> 2)) {
               dispatchState(4);
               frameCounter = 3;
               flashing = false;
            }
            break;
         case 2:
            // In mode 2 the direction flips at half the run and the boost starts.
            if (distance >= max >> 1 && distance - step < max >> 1) {
               effectSprite.setFrame(side == 1 ? 1 : 2, false);
               side = side == 1 ? 0 : 1;
               boostActive = true;
            }

            if (stage == 0) {
               break;
            }
            // falls through to the stop check
         case 4:
            if (boostActive && step == 0) {
               dispatchState(4);
               frameCounter = 3;
            }
            break;
         default:
            break;
         }

         // offsetX moves in a straight line from lane comboCount to lane phase over the run; from
         // 2 to 3 at the halfway point it is 128.
         offsetX = (offsetX = 256 * (comboCount - 2)) + 256 * (phase - comboCount) * distance / max;
         // Side 1 travels the road from its far end back to the start.
         baseY = computeRoadX(((side == 1 ? max - distance : distance) << 10) / max);
         if (flashing) {
            // Travel is counted rather than frames: one layer changes frame for every 100 units,
            // from layer 3 down to 0.
            if ((blinkTimer -= step) <= 0) {
               canvasLayers[blinkIndex].setFrame(level == 0 ? 5 : 4, false);
               if (--blinkIndex < 0) {
                  blinkIndex = 3;
               }

               blinkTimer = 100;
            }

            // trail: each layer takes the previous position of the one before it
            for (byte layer = 3; 0 < layer; --layer) {
               canvasLayers[layer].setOrigin(canvasLayers[layer - 1].originX, canvasLayers[layer - 1].originY);
               dropRates[layer] = dropRates[layer - 1];
            }

            canvasLayers[0].setOrigin(offsetX, bottomY2 - baseY - hopHeight - (cachedScreen.getFrameHeight() >> 1));
            dropRates[0] = baseY;
         }

         int cameraDelta;
         if ((cameraDelta = (phase - 2 << 8) - cameraPos) != 0 && distance < max) {
            // The extra max/16 keeps the divisor positive as long as distance is below max. On
            // side 1 the span is also widened during the first half, which slows the camera there.
            int span = max - distance + (max >> 4);
            if (side == 1 && distance < max >> 1) {
               span += (max >> 1) - distance << 1;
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

   private static void renderLayer(Graphics graphics, byte pass) {
      if (frameCounter != 0) {
         int travelled = distance;
         if (side == 1) {
            travelled = max - distance;
         }

         int drawX = cameraRelative(project(offsetX, baseY), baseY) + centerX2;
         int drawY = bottomY2 - baseY;
         int anchor;
         // Pass 0 draws the trail layers behind the body on side 1 and in front of it on side 0.
         if (pass == 0) {
            byte layer;
            if (side == 1) {
               for (layer = 0; layer < 4; ++layer) {
                  canvasLayers[layer].paintAt(0, dropRates[layer], graphics);
               }
            }

            if (travelled >= 0 && travelled <= max) {
               buttonDown.drawAt(graphics, drawX, drawY, 3);
            }

            GameEngine body = cachedScreen;
            if (speed == 0) {
               body = activeEngine;
            }

            if (speed == 2) {
               body = buttonHover;
            }

            body.drawAt(graphics, drawX, drawY - hopHeight, 33);
            if (side == 0) {
               for (layer = 0; layer < 4; ++layer) {
                  canvasLayers[layer].paintAt(0, dropRates[layer], graphics);
               }
            }

            cursorLayer.paintAt(0, finishY, graphics);
         } else if (pass == 1 && (side != 0 || distance <= max)) {
            GameEngine overlay = instance2;
            if (speed == 0) {
               overlay = itemIcon;
            }

            if (speed == 2) {
               overlay = itemCursor;
            }

            anchor = 33;
            overlay.drawAt(graphics, drawX, drawY - hopHeight, anchor);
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
      cameraOffset = (cameraPos = phase - 2 << 8) * (302 - (screenWidth - (screenWidth >> 2))) / 302;
   }

   // maps a progress value in [-1024, 1024] to a distance along the road
   private static int computeRoadX(int position) {
      // At -1024 the divisor would be zero, so the position is moved to -924 instead.
      if (position == -1024) {
         position += 100;
      }

      // Position 0 gives 228 + 0 - 228 = 0 and position 1024 gives 228 - 4 - 114 = 110, so road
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
      levelIndex = stageNo;
      levelName = getString(levelData[currentLevel][0][0] + 570360111);
      int[] layout = levelData[currentLevel][1 + levelIndex];
      // Layout fields are read again only when a different layout array is selected.
      if (layoutOffsets != layout) {
         layoutOffsets = layout;
         levelLength = layout[8];
         int frameOffset = layoutOffsets[6] << 1;
         frameY = LevelState.dataA[frameOffset + 1];
         frameX = LevelState.dataA[frameOffset];
         frameCount = layoutOffsets[7];
         blockLimit = (byte)layoutOffsets[9];
         levelChanged = true;
      }

      int theme = layoutOffsets[5];
      if (selectedIndex != theme) {
         // selectedIndex -1 means no theme has been loaded yet, so there is nothing to release.
         if (selectedIndex != -1) {
            assets.sprite = null;
            assets.sprites = null;
            cachedFrames = null;

            for (int index = 0; index < 3; ++index) {
               hints[index] = null;
            }
         }

         selectedIndex = theme;
         // dataA holds pairs, so an entry index is doubled to reach its first value and the second
         // value follows it.
         int bandOffset = LevelState.dataB[3 * selectedIndex] << 1;
         bandHeight = LevelState.dataA[bandOffset + 1];
         bandWidth = LevelState.dataA[bandOffset];
         themeChanged = true;
      }

      if (levelData[currentLevel][0][2] == 1) {
         phase2 = 3;
      }

   }

   private static void handleState(byte state) {
      stageTimer = 0;
      currentState = state;
      switch(state) {
         case 2:
            int dialogType = 3;
            messageType = 0;
            String title;
            String message;
            if (modeIndex == 8) {
               title = getString(570360343);
               message = getString(570360383);
               dialogType = 3;
               if (phase2 == 0) {
                  setScreen(1);
                  int lastLevel = currentLevel;
                  int stageNo = levelIndex + 1;
                  int stagesBefore = 0;

                  // Stages are counted from level 1 upward; row 0 of each level is a header, not a
                  // stage.
                  for (int levelNo = 1; levelNo < lastLevel; ++levelNo) {
                     stagesBefore += levelData[levelNo].length - 1;
                  }

                  byte reached;
                  // menuCount records the highest overall stage reached and is saved only when it
                  // rises.
                  if ((reached = (byte)(stagesBefore + stageNo)) > menuCount) {
                     menuCount = reached;
                     if (reached == 1) {
                        messageType = 1;
                     }

                     saveSettings();
                  }

                  // If stages remain in this level, the next stage is loaded. Otherwise the level
                  // is marked unlocked and play moves on to the next level.
                  if (levelData[currentLevel].length - 1 > levelIndex + 1) {
                     message = new StringBuffer().append(message).append("\n\n").append(getString(570360389)).toString();
                     loadLevel(currentLevel, (byte)(levelIndex + 1));
                     startStage((byte)0, (byte)0);
                     resetCounts();
                     saveRecord(false);
                  } else {
                     title = getString(570360396);
                     messageArgs[0] = levelName;
                     message = formatMessage(getString(570360399), messageArgs);
                     messageArgs[0] = null;
                     if ((unlockMask & 1 << currentLevel) == 0) {
                        unlockMask = (byte)(unlockMask | 1 << currentLevel);
                        saveSettings();
                     }

                     if (levelData.length > currentLevel + 1) {
                        stageTimer = 0;
                        loadLevel((byte)(currentLevel + 1), (byte)0);
                        startStage((byte)0, (byte)0);
                        resetCounts();
                        saveRecord(false);
                        message = new StringBuffer().append(message).append("\n\n").append(getString(570360387)).toString();
                        // A next level with flag 1 that is already unlocked is skipped over.
                        if (levelData[currentLevel][0][2] == 1) {
                           if ((unlockMask & 1 << currentLevel) != 0) {
                              phase2 = 0;
                              loadLevel((byte)(currentLevel + 1), (byte)0);
                              saveRecord(false);
                           } else {
                              messageType = 2;
                           }
                        }
                     } else {
                        dialogType = 1;
                        saveRecord(true);
                        // After the last level, currentLevel ends up equal to levelData.length.
                        ++currentLevel;
                        if (levelData.length == currentLevel) {
                           message = new StringBuffer().append(message).append("\n\n").append(getString(570360351)).toString();
                        }
                     }
                  }
               } else if (phase2 == 1) {
                  message = new StringBuffer().append(message).append("\n\n").append(getString(570360384)).toString();
               } else if (phase2 == 3) {
                  // Phase2 3 is set by loadLevel for a flagged level, and this branch moves past
                  // that level.
                  setScreen(1);
                  if ((unlockMask & 1 << currentLevel) == 0) {
                     unlockMask = (byte)(unlockMask | 1 << currentLevel);
                     saveSettings();
                  }

                  stageTimer = 0;
                  phase2 = 0;
                  loadLevel((byte)(currentLevel + 1), (byte)0);
                  startStage((byte)0, (byte)0);
                  resetCounts();
                  saveRecord(false);
                  String heading = getString(570360288);
                  message = new StringBuffer().append(heading).append("\n\n").append(getString(570360387)).toString();
               }

               hitCounter = 0;
            } else {
               gridWidth = 0;
               gridHeight = 0;
               if (phase2 == 0) {
                  saveRecord(false);
               }

               title = getString(570360346);
               message = new StringBuffer().append(getString(570360410)).append("\n\n").append(getString(570360384)).toString();
            }

            setTitles(message, title, dialogType);
            dialogY = 104;
            if (modeIndex == 8 && phase2 == 0) {
               finished2 = true;
               return;
            }
            break;
         case 5:
            if ((unlockMask & 1 << currentLevel) == 0) {
               unlockMask = (byte)(unlockMask | 1 << currentLevel);
               saveSettings();
               return;
            }
            break;
         case 7:
            messageType = 0;
            setTitles(getString(570360377), getString(570360341), 3);
            dialogY = 104;
            break;
         case 8:
            messageType = 0;
            setTitles(getString(570360285), getString(570360286), 3);
            dialogY = 104;
            return;
         default:
            break;
      }
   }

   // finds the level and the stage within it for an overall stage number
   private static void locateLevel(int overallStage, boolean skipSpecial) {
      foundLevel = 0;
      byte stagesInLevel = 0;
      // The overall stage number wraps modulo fillValue before it is looked up.
      foundStage = (byte)(overallStage % fillValue);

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
      display = Display.getDisplay(game);
      // A non-numeric value makes parseInt throw here.
      canvasVariance = Integer.parseInt(game.getPropertyOrDefault("Glu-Canvas-Variance", "0"));
      demoEnabled = parseBoolean(game.getPropertyOrDefault("Glu-Demo-Enabled", null));
      doubleBuffer = parseBoolean(game.getPropertyOrDefault("Glu-Use-Double-Buffer", null));
      setCanvasSize(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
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
            soundOn = stream.readBoolean();
            unlockMask = stream.readByte();
            menuCount = stream.readByte();
            readHighScores(stream);
            loaded = true;
         } catch (IOException e) {
            deleteStore(0);
            throw new RuntimeException("Control:  Could not load settings");
         }
      }

      if (!loaded) {
         unlockMask = 0;
         menuCount = 0;
         initDefaultScores(settingsName);
      }

      if (demoEnabled) {
         if (hasStore(2)) {
            byte[] demoData = readStore(2, 1);
            demoRemaining = demoData[0];
         } else {
            demoRemaining = defaultOption;
         }
      }

   }

   private static void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(soundOn);
         out.writeByte(unlockMask);
         out.writeByte(menuCount);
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
}
