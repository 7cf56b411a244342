/*
 * Pairs a text string with an integer id in two public fields.
 */
package unnamed;

public final class Message {
   public String text;
   public int id;

   public Message(String text, int id) {
      this.text = text;
      this.id = id;
   }
}
