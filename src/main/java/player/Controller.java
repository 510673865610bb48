/*
 * Sets two source strings and returns a MediaPlayer2 by index.
 */
package player;

public interface Controller {
   void setSource(String first, String second);

   MediaPlayer2 getPlayer(int index);
}
