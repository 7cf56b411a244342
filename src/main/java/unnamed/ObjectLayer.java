/*
 * Places static images and animated sprites on a scrolling view. readObjects reads a list of
 * placements and looks up each one's resource. For animations it also builds a sprite that starts
 * on a random frame of its sequence. draw walks the placements in read order, so later ones paint
 * over earlier ones. It retries lookups that failed, skips objects outside the view, and draws
 * animations through their sprites and PngSprite images by frame rectangle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ObjectLayer extends Resource {
   public Resource[] objects;
   // Per object: resource id, frame or sequence, x, y, transform.
   public short[][] placements;
   public byte[] imageIndexes;
   public Sprite[] sprites;

   public final void readObjects(DataInputStream in) throws IOException {
      // The two leading shorts are read and discarded.
      in.readShort();
      in.readShort();
      short count = in.readShort();
      this.objects = new Resource[count];
      this.placements = new short[count][5];
      this.imageIndexes = new byte[count];
      this.sprites = new Sprite[count];

      for(int i = 0; i < this.placements.length; ++i) {
         // Per object: short resource id, byte image index, byte frame or sequence, short x, short
         // y, byte transform.
         this.placements[i][0] = in.readShort();
         this.imageIndexes[i] = in.readByte();
         this.objects[i] = Resource.find(this.placements[i][0]);
         this.placements[i][1] = in.readByte();
         this.placements[i][2] = in.readShort();
         this.placements[i][3] = in.readShort();
         this.placements[i][4] = in.readByte();
         if (this.objects[i] instanceof Animation) {
            Random random = new Random();
            int length = ((Animation)this.objects[i]).sequenceLength(this.placements[i][1]);
            this.sprites[i] = new Sprite((Animation)this.objects[i], this.placements[i][2], this.placements[i][3]);
            // Shifting right by one with >>> clears the sign bit, so the start frame stays in 0 to
            // length - 1; for example, a length of 4 gives a frame from 0 to 3.
            this.sprites[i].setSequenceFrame(this.placements[i][1], (short)((random.nextInt() >>> 1) % length));
         }
      }

   }

   public final void draw(Graphics g, int viewX, int viewY, int flip) {
      for(int i = 0; i < this.placements.length; ++i) {
         // Objects not found while loading are fetched on each draw until found; until then they
         // are skipped. An animation found this way gets its sprite here.
         if (this.objects[i] == null) {
            this.objects[i] = Audio.get(this.placements[i][0], false);
            if (this.objects[i] == null) {
               continue;
            }
            if (this.objects[i] instanceof Animation) {
               // A sprite built here is not given a random start frame, unlike those built while
               // loading.
               this.sprites[i] = new Sprite((Animation)this.objects[i], this.placements[i][2], this.placements[i][3]);
            }
         }

         if (this.objects[i] instanceof Animation) {
            Animation animation = (Animation)this.objects[i];
            // The animation's bounds are moved back by the sequence offset, so the overlap test
            // uses the area where it is drawn.
            if (overlaps(viewX, viewY, this.placements[i][2] - animation.offsetX(this.placements[i][1]), this.placements[i][3] - animation.offsetY(this.placements[i][1]), animation.width(this.placements[i][1]), animation.height(this.placements[i][1]))) {
               this.sprites[i].playSequence(this.placements[i][1], -1);
               this.sprites[i].update();
               this.sprites[i].draw(g, this.placements[i][4]);
            }
         } else if (this.objects[i] instanceof PngSprite) {
            PngSprite sprite = (PngSprite)this.objects[i];
            if (overlaps(viewX, viewY, this.placements[i][2], this.placements[i][3], sprite.getFrameRect(this.placements[i][1])[2], sprite.getFrameRect(this.placements[i][1])[3])) {
               // Image placements are drawn at world position minus view origin; the image index
               // picks the source image and the frame picks the rectangle.
               sprite.drawFrame(g, this.placements[i][2] - viewX, this.placements[i][3] - viewY, this.imageIndexes[i], this.placements[i][1], this.placements[i][4]);
            }
         }
      }

   }
}
