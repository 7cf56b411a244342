/*
 * Holds one image resource of several kinds and draws rectangular regions of it. Kind 1 decodes
 * one stored PNG the first time it is needed. Kind 13 assembles and caches a separate PNG per
 * frame from shared chunks plus two chunks per frame. Kinds 5 and 6 draw through another sprite
 * (sheet): kind 5 uses the sheet's frame image at sheetIndex, and kind 6 uses the sheet's image.
 * The read methods fill the fields from a stream, and reset drops decoded images so they are
 * rebuilt on the next draw.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngSprite extends Resource {
   public byte kind;
   /**
    * Per frame: x, y, width, height, clipped by readRects to lie inside width and height.
    */
   public short[][] frameRects;
   public short width;
   public short height;
   public byte[] pngData;
   public Image image;
   public byte frameCount;
   public Image[] frames;
   public byte[][] chunks;
   public byte[][] frameChunks;
   public PngSprite sheet;
   public int sheetIndex;
   /**
    * -1 means the whole image: getWidth, getHeight and drawFrame then use this sprite's own size.
    */
   public byte frameIndex = -1;
   /**
    * Chunk type names by part position in getFrameImage; every position from 4 up uses the last
    * name.
    */
   public static final String[] chunkNames = new String[]{"tEXt", "IHDR", "PLTE", "tRNS", "IDAT"};
   /**
    * Written before the assembled chunks, while pngEnd is written after them.
    */
   public static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   public static final byte[] pngEnd = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

   public PngSprite(int kind) {
      this.kind = (byte)kind;
   }

   public final Image getImage() {
      // Kind 1 decodes once and caches; if decoding fails, null is returned and decoding is tried
      // again on the next call. Kinds not handled below return null.
      if (this.kind == 1) {
         if (this.image == null) {
            try {
               this.image = Image.createImage(new ByteArrayInputStream(this.pngData));
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         return this.image;
      } else if (this.kind == 6) {
         return this.sheet.getImage();
      } else if (this.kind == 5) {
         return this.sheet.getFrameImage(this.sheetIndex);
      } else {
         return this.kind == 13 ? this.getFrameImage(0) : null;
      }
   }

   public final void reset() {
      this.image = null;
      if (this.frames != null) {
         // The frames array is replaced by one of the same length with all entries null, so each
         // frame is rebuilt on demand. The sheet chain is reset as well.
         this.frames = new Image[this.frames.length];
      }

      if (this.sheet != null) {
         this.sheet.reset();
      }

   }

   public final int getWidth() {
      // A linked sprite with a frame index reports that frame's size on the sheet; otherwise it
      // reports its own full size.
      return this.sheet != null && this.frameIndex >= 0 ? this.sheet.frameRects[this.frameIndex][2] : this.width;
   }

   public final int getHeight() {
      return this.sheet != null && this.frameIndex >= 0 ? this.sheet.frameRects[this.frameIndex][3] : this.height;
   }

   public final short[] getFrameRect(int index) {
      // -1 gives the full bounds at the origin, a linked sprite asks its sheet, and other indexes
      // are clamped into range; for example, 7 with 5 rectangles gives rectangle 4.
      if (index == -1) {
         return new short[]{0, 0, this.width, this.height};
      } else if (this.sheet != null) {
         return this.sheet.getFrameRect(index);
      } else {
         if (index > this.frameRects.length - 1) {
            index = this.frameRects.length - 1;
         }

         if (index < 0) {
            index = 0;
         }

         return this.frameRects[index];
      }
   }

   public final void readSimple(DataInputStream in) {
      try {
         // Layout: short width, short height, rectangles, one skipped byte, an int length and the
         // body. width and height must be read before readRects, which clips against them.
         this.width = in.readShort();
         this.height = in.readShort();
         this.readRects(in);
         in.readByte();
         int length = in.readInt();
         byte[] body = new byte[length];
         in.readFully(body);
         ByteArrayOutputStream out;
         (out = new ByteArrayOutputStream()).write(pngSignature);
         out.write(body);
         out.write(pngEnd);
         this.pngData = out.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void readMulti(DataInputStream in) {
      try {
         this.width = in.readShort();
         this.height = in.readShort();
         this.readRects(in);
         in.readByte();
         // Shared chunks come first, each prefixed by an int length.
         byte count = in.readByte();
         this.chunks = new byte[count][];

         int index;
         int length;
         byte[] chunk;
         for(index = 0; index < count; ++index) {
            length = in.readInt();
            chunk = new byte[length];
            in.readFully(chunk);
            this.chunks[index] = chunk;
         }

         count = in.readByte();
         // Frame chunks come in pairs, so 6 chunks give 3 frames; with an odd count the last chunk
         // is never used.
         this.frameCount = (byte)(count / 2);
         this.frames = new Image[this.frameCount];
         this.frameChunks = new byte[count][];

         for(index = 0; index < count; ++index) {
            length = in.readInt();
            chunk = new byte[length];
            in.readFully(chunk);
            this.frameChunks[index] = chunk;
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void readLinked(DataInputStream in) {
      try {
         // The sheet must be found by id before its size can be copied; if the lookup gives null,
         // the next dereference throws and the exception is only printed.
         this.sheet = Resource.findSprite(in.readShort());
         this.frameIndex = in.readByte();
         this.width = this.sheet.width;
         this.height = this.sheet.height;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void readLinkedAnim(DataInputStream in) {
      try {
         this.sheet = Resource.findSprite(in.readShort());
         // Unlike readLinked, this also reads sheetIndex, which picks the sheet's frame image when
         // drawing.
         this.sheetIndex = in.readByte();
         this.frameIndex = in.readByte();
         this.width = this.sheet.width;
         this.height = this.sheet.height;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Rebuilds a PNG from the shared chunks plus this frame's pair of chunks.
   public final Image getFrameImage(int index) {
      // Out-of-range indexes are clamped; a frame is assembled only once and then served from
      // frames.
      if (index < 0) {
         index = 0;
      }

      if (index > this.frames.length - 1) {
         index = this.frames.length - 1;
      }

      try {
         if (this.frames[index] == null) {
            ByteArrayOutputStream out;
            (out = new ByteArrayOutputStream()).write(pngSignature);
            byte[][] parts;
            (parts = new byte[this.chunks.length + 2][])[0] = this.chunks[0];
            parts[1] = this.chunks[1];
            // Frame i takes frameChunks 2i and 2i + 1; frame 2, for example, uses chunks 4 and 5.
            parts[2] = this.frameChunks[index * 2];
            parts[3] = this.frameChunks[index * 2 + 1];

            int part;
            // Shared chunks from index 2 onward follow the frame pair.
            for(part = 4; part < parts.length; ++part) {
               parts[part] = this.chunks[2 + part - 4];
            }

            // The loop starts at part 1. Part 1 gets the IHDR name, the frame pair gets PLTE and
            // tRNS, and later parts get IDAT.
            for(part = 1; part < parts.length; ++part) {
               // Missing parts and parts of 4 bytes or fewer are left out.
               if (parts[part] != null && parts[part].length > 4) {
                  String name = chunkNames[part > 4 ? 4 : part];
                  byte[] chunk = this.makeChunk(name, parts[part]);
                  out.write(chunk);
               }
            }

            out.write(pngEnd);
            byte[] png = out.toByteArray();
            this.frames[index] = Image.createImage(new ByteArrayInputStream(png));
            out.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return this.frames[index];
   }

   private byte[] makeChunk(String name, byte[] data) {
      byte[] chunk = new byte[8 + data.length];
      // The length field leaves out the part's last 4 bytes. Each stored part is therefore a body
      // followed by its 4-byte checksum, as in the PNG chunk layout. For example, a 17-byte part
      // gives length 13 and a 25-byte chunk.
      int length = data.length - 4;
      // The length is written big-endian, most significant byte first.
      chunk[0] = (byte)(length >>> 24);
      chunk[1] = (byte)(length >>> 16);
      chunk[2] = (byte)(length >>> 8);
      chunk[3] = (byte)length;
      System.arraycopy(name.getBytes(), 0, chunk, 4, 4);
      System.arraycopy(data, 0, chunk, 8, data.length);
      return chunk;
   }

   private void readRects(DataInputStream in) throws IOException {
      // The count is a single unsigned byte, so it is read with read() rather than readByte().
      int count = in.read();
      this.frameRects = new short[count][4];

      for(int i = 0; i < count; ++i) {
         this.frameRects[i][0] = in.readShort();
         this.frameRects[i][1] = in.readShort();
         this.frameRects[i][2] = in.readShort();
         this.frameRects[i][3] = in.readShort();
         // A negative x is clamped to 0 and the width shrinks by the same amount; for example, x
         // -3 with width 10 becomes x 0 with width 7.
         if (this.frameRects[i][0] < 0) {
            short[] rect;
            (rect = this.frameRects[i])[2] = (short)(rect[2] + this.frameRects[i][0]);
            this.frameRects[i][0] = 0;
         }

         if (this.frameRects[i][1] < 0) {
            short[] rect;
            (rect = this.frameRects[i])[3] = (short)(rect[3] + this.frameRects[i][1]);
            this.frameRects[i][1] = 0;
         }

         // A rectangle past the right edge is cut to fit; for example, with an image width of 20,
         // x 15 with width 10 becomes width 5.
         if (this.frameRects[i][0] + this.frameRects[i][2] > this.width) {
            this.frameRects[i][2] = (short)(this.width - this.frameRects[i][0]);
         }

         if (this.frameRects[i][1] + this.frameRects[i][3] > this.height) {
            this.frameRects[i][3] = (short)(this.height - this.frameRects[i][1]);
         }
      }

   }

   public final void draw(Graphics g, int x, int y, int transform) {
      // Draws with the stored image and frame index, so frameIndex -1 draws the whole image.
      this.drawFrame(g, x, y, this.sheetIndex, this.frameIndex, transform);
   }

   public final void drawFrame(Graphics g, int x, int y, int imageIndex, int rectIndex, int transform) {
      short srcX = 0;
      short srcY = 0;
      short srcWidth = this.width;
      short srcHeight = this.height;
      // -1 keeps the whole image; other indexes are clamped into the rectangles of the sheet when
      // there is one, or this sprite's own otherwise.
      if (rectIndex != -1) {
         short[][] rects;
         if (this.sheet == null) {
            rects = this.frameRects;
         } else {
            rects = this.sheet.frameRects;
         }

         if (rectIndex > rects.length - 1) {
            rectIndex = rects.length - 1;
         }

         if (rectIndex < 0) {
            rectIndex = 0;
         }

         srcX = rects[rectIndex][0];
         srcY = rects[rectIndex][1];
         srcWidth = rects[rectIndex][2];
         srcHeight = rects[rectIndex][3];
      }

      Image source = null;
      // Kinds 1 and 6 draw the single image, kind 5 draws the sheet's frame image, kind 13 draws
      // its own frame image, and any other kind draws nothing.
      if (this.kind != 1 && this.kind != 6) {
         if (this.kind == 5) {
            if (this.sheet != null) {
               source = this.sheet.getFrameImage(imageIndex);
            }
         } else if (this.kind == 13) {
            source = this.getFrameImage(imageIndex);
         }
      } else {
         source = this.getImage();
      }

      if (source != null) {
         drawRegion(g, source, srcX, srcY, srcWidth, srcHeight, transform, x, y, 0);
      }

   }
}
