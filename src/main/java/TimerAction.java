/*
 * Runs timed jobs and handles the key shortcuts that follow '#'. run picks its work by mode. Mode
 * 0 slides the clock down. Mode 1 repaints the canvas. Mode 2 draws one frame of an eight-bar busy
 * animation. Mode 3 keeps scrolling an owner view, mode 9 wakes threads waiting on the application
 * instance, and mode 10 exits the application. The static handleKey uses lastPressTime to
 * recognise a '#' followed by a second key within 5000 ms. The static drawClock paints an hh:mm
 * time once ClockState.slideY has reached clockY, reusing the shared calendar and now objects.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class TimerAction extends TimerTask {
   /**
    * Picks the branch in run. The first constructor sets 0, 1, 2, 9 or 10, and the owner
    * constructor always sets 3. Any other value makes run do nothing.
    */
   private int mode;
   /**
    * Pixels added to ClockState.slideY on each pass of the mode 0 loop, followed by a 10 ms sleep,
    * so the slide moves at most about 300 pixels per second.
    */
   private static int step = 3;
   /**
    * Only the lowest bit is tested; clearing it stops a mode 0 slide at its next check.
    */
   static byte running = 1;
   /**
    * Static Calendar and Date are reused on every drawClock call instead of being allocated per
    * paint.
    */
   private static Calendar calendar = Calendar.getInstance();
   private static Date now = new Date();
   private GameView owner;
   public int count;
   private int delay;
   int frame;
   /**
    * 0 means no chord is armed; otherwise holds the time of the '#' press that armed it.
    */
   public static long lastPressTime;

   TimerAction(int mode) {
      this.owner = null;
      this.count = 0;
      this.delay = -100000;
      this.frame = 0;
      this.mode = 0;
      this.mode = mode;
   }

   /**
    * Builds a mode 3 task. count is both the amount passed to scroll on each 50 ms tick and the
    * loop condition, so a count of 0 or less does no scrolling. delay is the amount scrolled while
    * the focused tab's flags or an alert block normal scrolling.
    */
   TimerAction(GameView owner, int count, int delay) {
      this.owner = null;
      this.count = 0;
      this.delay = -100000;
      this.frame = 0;
      this.owner = owner;
      this.count = count;
      this.delay = delay;
      this.mode = 3;
   }

   public final void run() {
      try {
         TimerAction task = this;
         if (task.mode == 0) {
            // The slide stops when the running bit is cleared or slideY comes within 4 pixels of
            // the display height.
            while(1 == (1 & running) && ClockState.slideY < THJava.instance.getCanvas().displayHeight - 4) {
               // An overlay, an alert, or any of flag bits 1, 128, 256, 512 or 1024 on the focused
               // tab cancels the slide through finishSlide(true) and returns at once.
               if (THJava.overlay != null || (Grid.flags[THJava.focusIndex] & 512) != 0 || (Grid.flags[THJava.focusIndex] & 1024) != 0 || (Grid.flags[THJava.focusIndex] & 1) != 0 || (Grid.flags[THJava.focusIndex] & 256) != 0 || (Grid.flags[THJava.focusIndex] & 128) != 0 || GameView.alert != null) {
                  THJava.finishSlide(true);
                  return;
               }

               ClockState.slideY += step;
               THJava.instance.getCanvas().repaint();
               TextFit.sleep(10);
            }

            return;
         }

         if (task.mode == 1) {
            THJava.instance.getCanvas().repaint();
            return;
         }

         if (task.mode == 2) {
            Graphics g = Fonts.graphics;
            // The animation covers the active tab's clip, offset by its root screen's scroll.
            ClipRect clip = THJava.tabs[THJava.focusIndex].clip;
            Screen root = THJava.tabs[THJava.focusIndex].first;
            int left = clip.x - root.getScrollX();
            int top = clip.y - root.getScrollY();
            int right = left + clip.getWidth() - 1;
            int bottom = top + clip.getHeight() - 1;
            // + binds tighter than >>, so these are midpoints; for example left 0 and right 239
            // give centerX 119.
            int centerX = left + right >> 1;
            int centerY = top + bottom >> 1;
            int i;
            // Frame 0 clears the clip to black and draws all eight bars in the base colour. Later
            // frames only repaint one bar white, so earlier highlights stay until the next frame
            // 0.
            if (task.frame == 0) {
               g.setColor(0);
               GameView.fillRect(left, top, clip.getWidth(), clip.getHeight(), g);
               g.setColor(10079487);

               // Bars are 4 wide and 6 apart around the centre. Bars 0..2 start at centerX-23, -17
               // and -11, bar 3 at -5, bar 4 at +1, and bars 5..7 at +7, +13 and +19.
               for(i = 0; i < 8; ++i) {
                  if (i == 3) {
                     GameView.fillRect(centerX - 5, centerY - 4, 4, 8, g);
                  } else if (i == 4) {
                     GameView.fillRect(centerX + 1, centerY - 4, 4, 8, g);
                  } else if (i < 3) {
                     GameView.fillRect(centerX - ((4 - i) * 6 - 1), centerY - 4, 4, 8, g);
                  } else if (i < 8) {
                     GameView.fillRect(centerX + (i - 4) * 6 + 1, centerY - 4, 4, 8, g);
                  }
               }
            }

            // Highlights the bar of the current frame.
            g.setColor(16777215);
            if (task.frame == 3) {
               GameView.fillRect(centerX - 5, centerY - 4, 4, 8, g);
            } else if (task.frame == 4) {
               GameView.fillRect(centerX + 1, centerY - 4, 4, 8, g);
            } else if (task.frame < 3) {
               GameView.fillRect(centerX - ((4 - task.frame) * 6 - 1), centerY - 4, 4, 8, g);
            } else if (task.frame < 8) {
               GameView.fillRect(centerX + (task.frame - 4) * 6 + 1, centerY - 4, 4, 8, g);
            }

            // The frame counter wraps through 0..7 because of & 7; for example 7 + 1 = 8 becomes
            // 0, so eight runs make one cycle.
            task.frame = task.frame + 1 & 7;
            THJava.flushGraphics();
            return;
         }

         if (task.mode == 3) {
            // Before looping, the owner is switched to mode 0 when its strip mode is 0, zoom is 6
            // with extendedZoom, none of flags 256, 512 or 1024 is set, and the clock is not
            // active.
            if (task.owner.stripMode == 0 && Config.zoomLevel == 6 && THJava.extendedZoom && (Grid.flags[THJava.focusIndex] & 512) == 0 && (Grid.flags[THJava.focusIndex] & 256) == 0 && (Grid.flags[THJava.focusIndex] & 1024) == 0 && !ClockState.isActive()) {
               task.owner.selectMode(0);
            }

            // count is not changed inside this loop, so it usually ends only when the owner stops
            // being shown.
            while(task.count > 0 && task.owner.isShown()) {
               if (!task.owner.paused) {
                  if ((Grid.flags[THJava.focusIndex] & 256) == 0 && (Grid.flags[THJava.focusIndex] & 512) == 0 && (Grid.flags[THJava.focusIndex] & 1024) == 0 && GameView.alert == null) {
                     task.owner.scroll(task.count);
                     task.frame++;
                  } else {
                     task.owner.scroll(task.delay);
                  }

                  task.owner.updateView();
               } else if (!GameView.painting) {
                  if (Blocked.flags[THJava.focusIndex]) {
                     task.owner.refresh();
                  }

                  task.owner.repaintView();
               }

               TextFit.sleep(50);
            }
         } else if (task.mode == 9) {
            // notify must be called while holding the instance's monitor, or it throws
            // IllegalMonitorStateException.
            synchronized(THJava.instance) {
               THJava.instance.notify();
            }
            return;
         } else if (task.mode == 10 && THJava.exitRequested) {
            Store.items.removeAllElements();
            THJava.instance.destroyApp(true);
            THJava.instance.notifyDestroyed();
         }
         return;
      } catch (Exception e) {
         return;
      } catch (OutOfMemoryError e) {
         THJava.showError(THJava.memoryErrorMessage, null);
      }
   }

   /**
    * Returns true when the key was used as a chord shortcut, and false so normal key handling can
    * go on.
    */
   public static boolean handleKey(int key) {
      try {
         // Negative values are raw key codes and are mapped to MIDP game actions. A failed mapping
         // leaves the code unchanged.
         if (key < 0) {
            key = THJava.instance.getCanvas().getGameAction(key);
         }
      } catch (Exception e) {
      }

      // Chords work only when the active page's mode is 0 or 1, or a session exists; otherwise the
      // method returns false straight away.
      if (Fonts.activePage != null && (Fonts.activePage.mode == 0 || Fonts.activePage.mode == 1 || Session.current != null)) {
         // Key '#' arms a two-key chord by recording the time. The next key press always disarms
         // it, and it is acted on only if it comes within 5000 ms.
         if (key == Canvas.KEY_POUND && 0L == lastPressTime) {
            lastPressTime = TextFit.currentTime();
            if (null != Session.current && (Grid.flags[THJava.focusIndex] & 1024) == 0) {
               THJava.instance.runCommand(THJava.focusIndex, 198);
            }

            return true;
         }

         if (0L == lastPressTime) {
            return false;
         } else {
            long elapsed = TextFit.currentTime() - lastPressTime;
            lastPressTime = 0L;
            // For example, '#' at 1000 ms and a second key at 6500 ms gives an elapsed time of
            // 5500, so the key is ignored and the chord is already cleared.
            if (elapsed > 5000L) {
               return false;
            } else if (key != Canvas.KEY_POUND && null != Session.current && (Grid.flags[THJava.focusIndex] & 1024) == 0) {
               return false;
            } else {
               if (key == Canvas.UP) {
                  Grid.newTabText = "";
                  int blank = 1;
                  // Text is prefilled only when blank ends at 0, which needs no free grid slot, no
                  // empty grid slot, a deviceType other than 1 and flag 8192 clear.
                  if (Grid.indexOfFree() < 0 && Grid.indexOfEmpty() < 0 && 1 != THJava.deviceType && (Grid.flags[THJava.focusIndex] & 8192) == 0) {
                     blank = 0;
                  }

                  if ((Grid.flags[THJava.focusIndex] & 1) != 0) {
                     Link link = null;
                     if (GameView.focused != null && GameView.focused instanceof Link) {
                        link = (Link)GameView.focused;
                     }

                     if (link != null && link.linkType == 0) {
                        if (blank == 0) {
                           Grid.newTabText = "<url," + link.url + ">" + "\r\n";
                        } else {
                           Grid.newTabText = "";
                        }
                     }
                  } else if (GameView.focused != null && GameView.focused.type == 5 && GameView.focused instanceof FormField || GameView.focused instanceof ImageLoader) {
                     if (blank == 0) {
                        Grid.newTabText = GameView.focused.getText();
                     } else {
                        Grid.newTabText = "";
                     }
                  }

                  THJava.instance.runCommand(THJava.focusIndex, 188);
                  System.out.println("Open New Tab");
                  return true;
               } else if (key == Canvas.DOWN) {
                  THJava.instance.runCommand(THJava.focusIndex, 189);
                  System.out.println("Close Tab");
                  return true;
               } else if (key == Canvas.LEFT) {
                  THJava.instance.runCommand(THJava.focusIndex, 186);
                  System.out.println("Prev Tab");
                  return true;
               } else if (key == Canvas.RIGHT) {
                  THJava.instance.runCommand(THJava.focusIndex, 185);
                  System.out.println("Next Tab");
                  return true;
               } else if (key == Canvas.KEY_NUM2) {
                  // The up-zoom is allowed only below 6 with extendedZoom, or below 5 without it.
                  if (Config.zoomLevel < (THJava.extendedZoom ? 6 : 5)) {
                     THJava.instance.setZoom("", Config.zoomLevel);
                  }

                  return true;
               } else if (key == Canvas.KEY_NUM8) {
                  // The down-zoom needs a level above 1 and passes zoomLevel - 2.
                  if (Config.zoomLevel > 1) {
                     THJava.instance.setZoom("", Config.zoomLevel - 2);
                  }

                  return true;
               } else if (key == Canvas.KEY_POUND) {
                  if (null != Session.current && (Grid.flags[THJava.focusIndex] & 1024) == 0) {
                     // Pressing '#' again during a session re-arms the chord, so further shortcuts
                     // can follow.
                     lastPressTime = TextFit.currentTime();
                     THJava.instance.runCommand(THJava.focusIndex, 198);
                  } else if (!Blocked.flags[THJava.focusIndex] && (Grid.flags[THJava.focusIndex] & 128) == 0) {
                     THJava.instance.runCommand(THJava.focusIndex, 102);
                  }

                  return true;
               } else if (key == Canvas.KEY_NUM5) {
                  // With flag bit 1 set on the focused tab, the key is consumed without running a
                  // command.
                  if ((Grid.flags[THJava.focusIndex] & 1) != 0) {
                     return true;
                  } else {
                     THJava.instance.runCommand(THJava.focusIndex, 7);
                     return true;
                  }
               } else if (key == Canvas.KEY_NUM3) {
                  THJava.instance.runCommand(THJava.focusIndex, 157);
                  return true;
               } else {
                  return false;
               }
            }
         }
      } else {
         return false;
      }
   }

   static void drawClock(Graphics graphics) {
      // The clock is drawn only when slideY equals clockY, so nothing is painted while the clock
      // is still sliding.
      if (ClockState.clockY == ClockState.slideY) {
         now.setTime(TextFit.currentTime());
         calendar.setTime(now);
         String text = "";
         // The 12-hour HOUR runs 0..11, and 0 is shown as 12. For example, 0:05 gives "12:05" and
         // 9:07 gives "09:07".
         int value = calendar.get(Calendar.HOUR);
         if (value == 0) {
            value = 12;
         }

         if (value < 10) {
            text = text + "0";
         }

         text = text + value;
         text = text + ":";
         value = calendar.get(Calendar.MINUTE);
         if (value < 10) {
            text = text + "0";
         }

         text = text + value;
         // White outline around black text.
         graphics.setColor(16777215);
         // The text is drawn four times, shifted one pixel left, right, up and down, before the
         // centred black copy.
         graphics.drawString(text, ClockState.clockX - 1, ClockState.clockY + 4, 0);
         graphics.drawString(text, ClockState.clockX + 1, ClockState.clockY + 4, 0);
         graphics.drawString(text, ClockState.clockX, ClockState.clockY + 4 - 1, 0);
         graphics.drawString(text, ClockState.clockX, ClockState.clockY + 4 + 1, 0);
         graphics.setColor(0);
         graphics.drawString(text, ClockState.clockX, ClockState.clockY + 4, 0);
      }

   }
}
