/*
 * Static helpers used across the game: wrapping and drawing text with inline colour codes, drawing
 * numbers from a strip of 13 equal cells, reading resources and a one-record store, swapping a PNG
 * palette before decoding, random numbers, stepping and easing values, and stripe transitions that
 * flush the screen each frame. The only shared state is built when the class loads: the small
 * system font and its height, one Random behind the random helpers, and a fixed-point sine table.
 * wrapText feeds splitLines, the number helpers all go through drawImageRegion, and countLines
 * lays text out exactly as drawColoredText does, so its result matches the lines that method
 * draws.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.GameScreen;

public final class AppUtil {
   public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Line step used by drawColoredText, read once from defaultFont.
    */
   public static final int fontHeight;
   /**
    * The one generator behind randomBelow, randomSigned and randomRange.
    */
   private static Random random;
   private static short[] sinTable;
   private static int circleSteps;
   private static int halfCircle;

   static {
      fontHeight = defaultFont.getHeight();
      random = new Random();
      int[] colors = new int[]{16711680, 65280};
      sinTable = null;
      circleSteps = 360;
      halfCircle = 0;
      halfCircle = circleSteps >> 1;
      // fixed-point sine table (scaled by 1024), one entry per degree
      sinTable = new short[circleSteps];
      // Works out to 57, the whole degrees in one radian: 360*10000/2 is 1800000, and divided by
      // 31415 that truncates to 57.
      int radius = circleSteps * 10000 / 2 / 31415;
      int velocity = radius * 1024;
      int position = 0;

      // Each pass is one step of a difference oscillator: position holds the sine times
      // radius*1024 and velocity the cosine times radius*1024, each nudging the other. Trace:
      // entry 0 is 0, velocity stays 58368, position becomes 58368/57 = 1024, so entry 1 is
      // 1024/57 = 17.
      for(int angle = 0; angle < 360; ++angle) {
         int value = position / radius;
         sinTable[angle] = (short)value;
         velocity -= value;
         position += velocity / radius;
      }

      // The entries for 180 and 270 degrees are overwritten with exact values, 0 and -1024,
      // whatever the stepped values reached.
      sinTable[halfCircle] = 0;
      sinTable[270] = -1024;
   }

   /**
    * Breaks text into lines no wider than maxWidth, counting each character as its font width plus
    * one pixel; existing '\n' characters also end lines. A break goes before the first character
    * that overflows, and that character's width starts the next line. Example: with 4-pixel
    * characters and maxWidth 10 the running widths are 5, 10, 15, so the third character opens
    * line two. A null text or font yields one line holding a "BUG split: " message.
    */
   public static String[] wrapText(String text, Font font, int maxWidth) {
      if(text != null && font != null) {
         int lineWidth = 0;
         StringBuffer buffer = new StringBuffer(text);
         int lineCount = 0;
         int inserted = 0;
         char[] chars = text.toCharArray();
         int length = chars.length;

         for(int i = 0; i < length; ++i) {
            char ch = chars[i];
            if(ch == 10) {
               ++lineCount;
               lineWidth = 0;
            } else {
               lineWidth += font.charWidth(ch) + 1;
               if(lineWidth > maxWidth) {
                  // Earlier insertions shift the buffer, so the original index i is offset by the
                  // number of breaks already added.
                  buffer.insert(i + inserted, '\n');
                  ++lineCount;
                  ++inserted;
                  lineWidth = font.charWidth(ch) + 1;
               }
            }
         }

         // The last line has no break of its own; counting it and appending a final '\n' gives
         // splitLines a terminator for every line.
         ++lineCount;
         buffer.append('\n');
         return splitLines(buffer.toString(), '\n', lineCount);
      } else {
         return new String[]{(new StringBuffer()).append("BUG split: ").append(text).toString()};
      }
   }

   /**
    * Cuts text at each newline into count entries; with count zero or less it first counts
    * newlines plus one, so "a\nb" gives 2. Once no newline is left, every remaining entry gets the
    * rest of the text, so "a\nb" with count 3 gives "a", "b", "b".
    */
   private static String[] splitLines(String text, char separator, int count) {
      int line;
      if(count <= 0) {
         count = 1;

         for(int found = -1; (found = text.indexOf(10, found + 1)) >= 0; ++count) {
            ;
         }

         if(count < 0) {
            return new String[]{text};
         }
      }

      String[] lines = new String[count];

      for(line = 0; line < count; ++line) {
         int end;
         if((end = text.indexOf(10)) == -1) {
            lines[line] = text;
         } else {
            lines[line] = text.substring(0, end);
            text = text.substring(end + 1);
         }
      }

      return lines;
   }

   /**
    * Sleeps only for positive durations; an interruption or other exception is printed and the
    * call returns early.
    */
   public static void sleep(long millis) {
      if(millis > 0L) {
         try {
            Thread.sleep(millis);
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public static long now() {
      return System.currentTimeMillis();
   }

   // Guard of the frame and load paths; nothing sets it, so it always reads false.
   public static boolean isPaused() {
      return false;
   }

   /**
    * Null streams are skipped and close failures swallowed, so these can be called from finally
    * blocks without further handling.
    */
   public static void closeStream(InputStream stream) {
      if(stream != null) {
         try {
            stream.close();
         } catch (Exception e) {
            ;
         }

      }
   }

   public static void closeStream(OutputStream stream) {
      if(stream != null) {
         try {
            stream.close();
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Reads the whole resource into memory in 1000-byte chunks. Returns null for a null path, a
    * missing resource or a read failure; once reading starts, both streams are closed in finally,
    * even after the early return from the try.
    */
   public static byte[] readResource(String path) {
      if(path == null) {
         return null;
      } else {
         // Resources are looked up through the game's own class, so an absolute path is resolved
         // from the root of the jar that holds the game.
         InputStream input = null;
         if((input = AppUtil.class.getResourceAsStream(path)) == null) {
            return null;
         } else {
            byte[] chunk = new byte[1000];
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            Object result;
            try {
               int read = 0;

               while((read = input.read(chunk)) != -1) {
                  output.write(chunk, 0, read);
               }

               result = output.toByteArray();
               return (byte[])result;
            } catch (Exception e) {
               e.printStackTrace();
               result = null;
            } finally {
               closeStream(input);
               closeStream(output);
            }

            return (byte[])result;
         }
      }
   }

   /**
    * Draws the full image through drawImageRegion, so transform and anchor work as for any region;
    * a null image draws nothing.
    */
   public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
      if(image != null) {
         drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
      }
   }

   public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      if(image != null) {
         g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
      }

   }

   public static int manhattanDistance(int x1, int y1, int x2, int y2) {
      return Math.abs(x1 - x2) + Math.abs(y1 - y2);
   }

   public static int absDiff(int a, int b) {
      return Math.abs(a - b);
   }

   /**
    * Returns the clip as x, y, width, height, the order restoreClip reads back; drawColoredText
    * uses the pair around its temporary clipping.
    */
   public static int[] saveClip(Graphics g) {
      int[] clip = new int[4];
      clip[0] = g.getClipX();
      clip[1] = g.getClipY();
      clip[2] = g.getClipWidth();
      clip[3] = g.getClipHeight();
      return clip;
   }

   public static void restoreClip(Graphics g, int[] clip) {
      g.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   /**
    * Returns null when the image cannot be read; only IOException is caught, so other exceptions
    * reach the caller.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * A null or blank palette path, or a palette resource that cannot be read, falls back to plain
    * loadImage; otherwise both files are read as bytes and the palette is patched in before
    * decoding, and missing image bytes give null.
    */
   public static Image loadRecoloredImage(String imagePath, String palettePath) {
      if(palettePath != null && palettePath.trim().length() != 0) {
         byte[] palette;
         if((palette = readResource(palettePath)) == null) {
            return loadImage(imagePath);
         } else {
            byte[] imageData;
            if((imageData = readResource(imagePath)) == null) {
               return null;
            } else {
               return patchPngPalette(imageData, palette);
            }
         }
      } else {
         return loadImage(imagePath);
      }
   }

   // Replaces the PLTE chunk data of a PNG and recomputes the chunk CRC
   public static Image patchPngPalette(byte[] imageData, byte[] paletteData) {
      if(imageData != null && paletteData != null) {
         byte[] palette = paletteData;
         byte[] data = imageData;
         if(imageData != null && palette != null) {
            int[] chunk = null;
            if(data != null) {
               for(int i = 0; i < data.length; ++i) {
                  // Scans for the ASCII chunk type "PLTE"; the four bytes before it are the chunk
                  // length, read big-endian. chunk then holds the offset of the chunk data and its
                  // length.
                  if(data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                     int length = (data[i - 4] & 255) << 24 | (data[i - 3] & 255) << 16 | (data[i - 2] & 255) << 8 | (data[i - 1] & 255);
                     chunk = new int[]{i + 4, length};
                     break;
                  }
               }
            }

            if(chunk != null) {
               // The palette overwrites the chunk data in place in the caller's imageData array,
               // since data is that same array; the palette must fit within the chunk's data and
               // checksum bytes.
               System.arraycopy(palette, 0, data, chunk[0], palette.length);
               // The checksum covers the four type bytes and the data, hence the start four bytes
               // before chunk[0] and a span of length plus four; it is then stored big-endian
               // right after the data.
               int crc = Checksum.compute(data, chunk[0] - 4, chunk[1] + 4);
               int crcOffset = chunk[0] + chunk[1];
               data[crcOffset] = (byte)(crc >> 24);
               data[crcOffset + 1] = (byte)(crc >> 16);
               data[crcOffset + 2] = (byte)(crc >> 8);
               data[crcOffset + 3] = (byte)crc;
            }

            // If no palette chunk was found, the bytes are decoded unchanged.
            return Image.createImage(imageData, 0, imageData.length);
         } else {
            return Image.createImage(imageData, 0, imageData.length);
         }
      } else {
         return null;
      }
   }

   /**
    * Maps -128..-1 to 128..255 and leaves other values alone, so -1 becomes 255.
    */
   public static int unsignedByte(int value) {
      return value < 0?value + 256:value;
   }

   public static short toUnsignedShort(byte value) {
      return (short)(value < 0?value + 256:value);
   }

   /**
    * Keeps the low eight bits and reads them as two's complement: 200 becomes -56, and 300 becomes
    * 44.
    */
   public static byte toSignedByte(int value) {
      return (byte)((value &= 255) > 127?-(256 - value):value);
   }

   /**
    * Draws value using cells 0 to 9 of a 13-cell strip as digits and cell 10 as the minus sign,
    * and returns the drawn width. Each cell is drawn right-anchored, so the anchor is first turned
    * into a right edge: LEFT adds the whole width, HCENTER half, otherwise x already is the right
    * edge; BOTTOM and VCENTER move y up to the top edge.
    */
   public static int drawNumber(Graphics g, Image digits, int value, int x, int y, int anchor) {
      if(digits == null) {
         return 0;
      } else {
         int digitWidth = digits.getWidth() / 13;
         int height = digits.getHeight();
         int digitCount = 1;

         int rest;
         // Counts digits by dividing until zero; 0 still counts as one digit and -56 as two, since
         // division truncates toward zero.
         for(rest = value; (rest /= 10) != 0; ++digitCount) {
            ;
         }

         // Negative values get one more cell for the sign. Example: -56 with 8-pixel cells is 24
         // wide; anchored LEFT at x 10 the right edge is 34, so 6 ends at 34, 5 at 26 and the sign
         // at 18, covering 10 to 34.
         int totalWidth = digitWidth * (digitCount + (value < 0?1:0));
         if((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
         } else if((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
         }

         if((anchor & Graphics.LEFT) != 0) {
            x += totalWidth;
         } else if((anchor & Graphics.HCENTER) != 0) {
            x += totalWidth / 2;
         }

         int remaining = Math.abs(value);
         int drawX = x;

         // digits are drawn from the rightmost one leftwards
         for(int i = 0; i < digitCount; ++i) {
            int digit = remaining % 10;
            remaining /= 10;
            drawImageRegion(g, digits, digit * digitWidth, 0, digitWidth, height, 0, drawX, y, Graphics.TOP | Graphics.RIGHT);
            drawX -= digitWidth;
         }

         if(value < 0) {
            drawImageRegion(g, digits, digitWidth * 10, 0, digitWidth, height, 0, drawX, y, Graphics.TOP | Graphics.RIGHT);
         }

         return totalWidth;
      }
   }

   /**
    * Draws value vertically centred on y with its digits spanning x+1 to x plus the returned
    * width. Unlike drawNumber, negatives take their sign from cell 11 and positives get cell 10,
    * drawn just left of the digits, while zero gets none; the returned width leaves that cell out.
    * Example: 7 with 8-pixel cells returns 9, the digit ends at x+9 and the sign cell spans x-7 to
    * x+1.
    */
   public static int drawCenteredNumber(Graphics g, Image digits, int value, int x, int y, int anchor, boolean flag) {
      if(digits == null) {
         return 0;
      } else {
         int digitWidth = digits.getWidth() / 13;
         int height = digits.getHeight();
         int digitCount = 1;

         int rest;
         for(rest = value; (rest /= 10) != 0; ++digitCount) {
            ;
         }

         int totalWidth = digitWidth * digitCount + 1;
         int drawY = y - height / 2;
         int right = x + totalWidth;
         int remaining = Math.abs(value);
         int drawX = right;

         for(int i = 0; i < digitCount; ++i) {
            int digit = remaining % 10;
            remaining /= 10;
            drawImageRegion(g, digits, digit * digitWidth, 0, digitWidth, height, 0, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
            drawX -= digitWidth;
         }

         if(value < 0) {
            drawImageRegion(g, digits, digitWidth * 11, 0, digitWidth, height, 0, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
         }

         if(value > 0) {
            drawImageRegion(g, digits, digitWidth * 10, 0, digitWidth, height, 0, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
         }

         return totalWidth;
      }
   }

   public static int drawSymbol(Graphics g, Image digits, int x, int y, int anchor) {
      if(digits == null) {
         return 0;
      } else {
         int cellWidth = digits.getWidth() / 13;
         // Cell 12 of the strip, anchored at its top centre.
         drawImageRegion(g, digits, cellWidth * 12, 0, cellWidth, digits.getHeight(), 0, x, y, Graphics.TOP | Graphics.HCENTER);
         // Returns one cell's width, the strip width divided by 13 as in the number helpers.
         return cellWidth;
      }
   }

   /**
    * For a positive bound the result lies in 0..bound-1, and a negative bound acts like its
    * absolute value; a bound of 0 returns 0 instead of dividing by zero.
    */
   public static int randomBelow(int bound) {
      return bound == 0?0:Math.abs(random.nextInt() % bound);
   }

   /**
    * Keeps the sign of the random int, so results run from -(|bound|-1) to |bound|-1, e.g. -2..2
    * for a bound of 3.
    */
   public static int randomSigned(int bound) {
      return bound == 0?0:random.nextInt() % bound;
   }

   /**
    * Inclusive at both ends and accepts either order: (5, 2) gives min 2 and span 4, so a result
    * in 2..5.
    */
   public static int randomRange(int a, int b) {
      int min = Math.min(a, b);
      int span = Math.max(a, b) + 1 - min;
      return min + randomBelow(span);
   }

   /**
    * Expects values sorted ascending; returns the index of a matching entry, not necessarily the
    * first of several equal ones, or -1 when absent or when values is null.
    */
   public static int binarySearch(short[] values, int key) {
      if(values == null) {
         return -1;
      } else {
         int low = 0;
         int high = values.length - 1;

         while(low <= high) {
            int mid = (low + high) / 2;
            if(values[mid] == key) {
               return mid;
            }

            if(values[mid] < key) {
               low = mid + 1;
            } else {
               high = mid - 1;
            }
         }

         return -1;
      }
   }

   /**
    * Reads a resource holding a big-endian short count followed by that many strings in
    * DataInputStream's modified UTF-8 format. A missing resource, a count of zero or less, or any
    * read error gives null.
    */
   public static String[] readStringArray(String path) {
      InputStream stream = null;
      DataInputStream input = null;

      try {
         if((stream = AppUtil.class.getResourceAsStream(path)) == null) {
            return null;
         }

         input = new DataInputStream(stream);
         short count;
         if((count = input.readShort()) <= 0) {
            return null;
         }

         String[] lines = new String[count];

         for(int i = 0; i < count; ++i) {
            lines[i] = input.readUTF();
         }

         return lines;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         closeStream(stream);
         closeStream(input);
      }
   }

   /**
    * Same format as readStringArray, but the strings are joined with '\n' and no trailing newline:
    * a count of 2 with "ab" and "cd" gives "ab\ncd".
    */
   public static String readTextResource(String path) {
      InputStream stream = null;
      DataInputStream input = null;

      try {
         if((stream = AppUtil.class.getResourceAsStream(path)) == null) {
            return null;
         }

         input = new DataInputStream(stream);
         short count;
         if((count = input.readShort()) <= 0) {
            return null;
         }

         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < count; ++i) {
            buffer.append(input.readUTF());
            if(i != count - 1) {
               buffer.append("\n");
            }
         }

         return buffer.toString();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         closeStream(stream);
         closeStream(input);
      }
   }

   /**
    * Keeps one record per store name: an empty store gets the data added, otherwise record ID 1 is
    * overwritten. Null data is ignored, failures are printed and dropped, and the store is closed
    * in finally.
    */
   public static void saveRecord(String name, byte[] data) {
      if(data == null) {
         return;
      }

      RecordStore store = null;

      try {
         int count;
         if((count = (store = RecordStore.openRecordStore(name, true)).getNumRecords()) == 0) {
            store.addRecord(data, 0, data.length);
            return;
         }

         store.setRecord(1, data, 0, data.length);
         return;
      } catch (Exception e) {
         e.printStackTrace();
         return;
      } finally {
         closeStore(store);
      }
   }

   private static void closeStore(RecordStore store) {
      if(store == null) {
         return;
      }

      try {
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Opens the store without creating it and returns record 1; a missing store or record, or any
    * other failure, gives null.
    */
   public static byte[] loadRecord(String name) {
      RecordStore store = null;

      try {
         return (store = RecordStore.openRecordStore(name, false)).getRecord(1);
      } catch (Exception e) {
         return null;
      } finally {
         closeStore(store);
      }
   }

   /**
    * Steps current toward target by the absolute step without passing it: from 10 toward 3 with
    * step 4 gives 6, then 3 instead of 2.
    */
   public static int moveToward(int current, int target, int step) {
      step = Math.abs(step);
      if(current > target) {
         if((current -= step) < target) {
            current = target;
         }
      } else if(current < target && (current += step) > target) {
         current = target;
      }

      return current;
   }

   /**
    * Moves halfway toward target each call, truncating, and snaps once within 2. From 0 toward 20:
    * 10, 15, 17, 18, then 20.
    */
   public static int easeToward(int current, int target) {
      int result = target;
      if(current != target) {
         int diff;
         if(Math.abs(diff = target - current) <= 2) {
            result = target;
         } else {
            result = current + diff / 2;
         }
      }

      return result;
   }

   /**
    * Eases each axis separately with easeToward and returns a new {x, y} array.
    */
   public static int[] easePoint(int currentX, int currentY, int targetX, int targetY) {
      int x = easeToward(currentX, targetX);
      int y = easeToward(currentY, targetY);
      return new int[]{x, y};
   }

   /**
    * Draws a vertical scroll bar 4 pixels wide inside an outline: the track spans height-2 pixels,
    * and the thumb's offset and length are position and extent scaled by (height-2)/total, so
    * total must not be zero. Example: height 102, total 200, position 50 and extent 40 give a
    * 20-pixel thumb starting 25 pixels down.
    */
   public static void drawProgressBar(Graphics g, int total, int position, int extent, int x, int y, int height) {
      g.setColor(12085312);
      g.fillRect(x + 1, y + 1, 4, height - 2);
      int barOffset = (height - 2) * position / total;
      int barLength = (height - 2) * extent / total;
      g.setColor(16316600);
      g.fillRect(x + 1, y + 1 + barOffset, 4, barLength);
      g.setColor(0);
      g.drawRect(x, y, 5, height - 2);
   }

   /**
    * Adds delta to value and bounds the sum by max, then by min; max comes before min in the
    * arguments, and when max is below min the result is min.
    */
   public static int clamp(int value, int delta, int max, int min) {
      int result;
      if((result = value + delta) > max) {
         result = max;
      }

      if(result < min) {
         result = min;
      }

      return result;
   }

   /**
    * Returns value bounded to 0..max through clamp.
    */
   public static int clampToMax(int value, int max, int ignored) {
      return clamp(0, value, max, 0);
   }

   /**
    * Formats the current local time as month/day hours:minutes; Calendar.MONTH counts from zero,
    * hence the plus one, and hours and minutes are zero-padded to two digits while month and day
    * are not.
    */
   public static String currentTimeString() {
      StringBuffer buffer = new StringBuffer();
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(new Date());
      buffer.append(calendar.get(Calendar.MONTH) + 1);
      buffer.append('/');
      buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
      buffer.append(' ');
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      buffer.append(hour < 10?"0":"");
      buffer.append(hour);
      int minute = calendar.get(Calendar.MINUTE);
      buffer.append(':');
      buffer.append(minute < 10?"0":"");
      buffer.append(minute);
      return buffer.toString();
   }

   /**
    * Pairs 0 with 2, 1 with 3, 4 with 5 and 6 with 7; any other value maps to 0.
    */
   public static int oppositeDirection(int direction) {
      switch(direction) {
      case 0:
         return 2;
      case 1:
         return 3;
      case 2:
         return 0;
      case 3:
         return 1;
      case 4:
         return 5;
      case 5:
         return 4;
      case 6:
         return 7;
      case 7:
         return 6;
      default:
         return 0;
      }
   }

   /**
    * Full-screen form of revealScreenWith, using the screen size from GameScreen.
    */
   public static void revealScreen(Graphics g, ImageDraw scene, GameScreen screen) {
      revealScreenWith(g, scene, screen, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   // Redraws the scene under black stripes that shrink each frame
   public static void revealScreenWith(Graphics g, ImageDraw scene, GameScreen screen, int x, int y, int width, int height) {
      // Sixteen frames with stripe widths 15 down to 0; the scene is repainted first each frame so
      // the narrowing stripes uncover it, and width 0 leaves it fully visible. Frames run back to
      // back with only the flush between them.
      for(int stripeWidth = 15; stripeWidth >= 0; --stripeWidth) {
         scene.paint(g, scene.left, scene.top);
         g.setColor(0);

         // Stripes start every 15 pixels, so at width 15 they cover the whole width without gaps.
         for(int stripeX = 0; stripeX < width; stripeX += 15) {
            g.fillRect(stripeX + 0, 0, stripeWidth, height);
         }

         screen.flushGraphics();
      }
   }

   /**
    * Full-screen form of wipeScreenWith.
    */
   public static void wipeScreen(Graphics g, GameScreen screen) {
      wipeScreenWith(g, screen, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   // Covers the screen with black stripes that grow each frame
   public static void wipeScreenWith(Graphics g, GameScreen screen, int x, int y, int width, int height) {
      // Nothing is repainted between frames, so each frame's wider stripes are drawn over the last
      // ones, and the final width of 15 leaves the area black across its width.
      for(int stripeWidth = 0; stripeWidth <= 15; ++stripeWidth) {
         g.setColor(0);

         for(int stripeX = 0; stripeX < width; stripeX += 15) {
            g.fillRect(stripeX + 0, 0, stripeWidth, height);
         }

         screen.flushGraphics();
      }

   }

   /**
    * Draws a horizontal bar with one pixel row per entry of lineColors, each row filled from x to
    * percent of width; percent is capped at 100 and nothing is drawn for 0 or less. The minus one
    * accounts for drawLine including both endpoints: width 50 at 40 percent ends at x+19, a
    * 20-pixel line.
    */
   public static void drawBarLines(Graphics g, int width, int x, int y, int percent, int[] lineColors) {
      if(lineColors != null) {
         if(percent > 0) {
            if(percent > 100) {
               percent = 100;
            }

            int length = width * percent / 100 - 1;

            for(int row = 0; row < lineColors.length; ++row) {
               g.setColor(lineColors[row]);
               g.drawLine(x, y + row, x + length, y + row);
            }

         }
      }
   }

   // Draws wrapped text where "#rrggbb" switches the colour; returns false if it did not fit
   public static final boolean drawColoredText(Graphics g, String text, int defaultColor, int textY, int areaX, int areaY, int areaWidth, int areaHeight) {
      if(text == null) {
         return true;
      } else {
         // Drawing is clipped to the area and the caller's clip restored afterwards; characters
         // are placed at areaX plus lineX, while lineY is absolute and starts at textY, so a textY
         // above areaY scrolls the text up.
         int[] clip = saveClip(g);
         g.clipRect(areaX, areaY, areaWidth, areaHeight);
         int lineY = textY;
         int lineX = 0;
         g.setColor(defaultColor);
         StringBuffer colorCode = new StringBuffer();
         int index;

         chars:
         for(index = 0; index < text.length(); ++index) {
            char ch;
            // A '#' starts a colour code only when the next six characters all fall between '0'
            // and 'f'; otherwise the colour resets to defaultColor, the '#' itself is not drawn
            // and the characters after it are read as text.
            if((ch = text.charAt(index)) == 35) {
               colorCode.delete(0, colorCode.length());
               for(int offset = 1; offset < 7; ++offset) {
                  if(index + offset >= text.length()) {
                     g.setColor(defaultColor);
                     continue chars;
                  }

                  char digit;
                  if((digit = text.charAt(index + offset)) < 48 || digit > 102) {
                     g.setColor(defaultColor);
                     continue chars;
                  }

                  colorCode.append(digit);
               }

               // Skips the six code characters; the loop's own increment then moves past the last
               // one.
               index += 6;
               g.setColor(parseColor(colorCode.toString(), defaultColor));
               colorCode.delete(0, colorCode.length());
            } else {
               int charWidth = defaultFont.charWidth(ch);
               if(ch == 10) {
                  lineX = 0;
                  lineY += fontHeight;
               } else {
                  // Wraps before any character that would cross the area's right edge.
                  if(lineX + charWidth > areaWidth) {
                     lineX = 0;
                     lineY += fontHeight;
                  }

                  // Lines wholly above the area are laid out but not drawn; the first character
                  // whose line starts at or below the area's bottom ends the loop early, which
                  // makes the method return false.
                  if(lineY > areaY - fontHeight) {
                     if(lineY >= areaY + areaHeight) {
                        break;
                     }

                     g.drawChar(ch, lineX + areaX, lineY, Graphics.TOP | Graphics.LEFT);
                  }

                  lineX += charWidth;
               }
            }
         }

         restoreClip(g, clip);
         if(index >= text.length()) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Sums defaultFont widths as if on one line, without wrapping; valid colour codes add nothing,
    * and neither does a '#' that does not start one.
    */
   public static final int measureColoredText(String text) {
      if(text == null) {
         return 0;
      } else {
         int width = 0;

         chars:
         for(int index = 0; index < text.length(); ++index) {
            char ch;
            if((ch = text.charAt(index)) == 35) {
               for(int offset = 1; offset < 7; ++offset) {
                  char digit;
                  if(index + offset >= text.length() || (digit = text.charAt(index + offset)) < 48 || digit > 102) {
                     continue chars;
                  }
               }

               index += 6;
            } else {
               width += defaultFont.charWidth(ch);
            }
         }

         return width;
      }
   }

   /**
    * Counts lines with the same newline, wrapping and colour-code rules as drawColoredText, so it
    * matches what that method lays out when areaWidth equals maxWidth; it starts at 1, so empty
    * text counts as one line.
    */
   public static final int countLines(String text, int maxWidth) {
      if(text == null) {
         return 0;
      } else {
         StringBuffer colorCode = new StringBuffer();
         int lineX = 0;
         int lines = 1;

         chars:
         for(int index = 0; index < text.length(); ++index) {
            char ch;
            if((ch = text.charAt(index)) == 35) {
               for(int offset = 1; offset < 7; ++offset) {
                  char digit;
                  if(index + offset >= text.length() || (digit = text.charAt(index + offset)) < 48 || digit > 102) {
                     continue chars;
                  }

                  colorCode.append(digit);
               }

               index += 6;
               colorCode.delete(0, colorCode.length());
            } else {
               int charWidth = defaultFont.charWidth(ch);
               if(ch == 10) {
                  lineX = 0;
                  ++lines;
               } else {
                  if(lineX + charWidth > maxWidth) {
                     lineX = 0;
                     ++lines;
                  }

                  lineX += charWidth;
               }
            }
         }

         return lines;
      }
   }

   /**
    * Reads a hex string such as the six characters of a colour code; an unparsable string is
    * printed and gives fallback.
    */
   private static int parseColor(String hex, int fallback) {
      if(hex == null) {
         return fallback;
      } else {
         try {
            return Integer.parseInt(hex, 16);
         } catch (Exception e) {
            e.printStackTrace();
            return fallback;
         }
      }
   }
}
