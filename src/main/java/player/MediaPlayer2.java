/*
 * Playback control: play, pause, stop, seek to a double position and set speed.
 */
package player;

public interface MediaPlayer2 {
   void play();

   void pause();

   void stop();

   void seekTo(double position);

   void setSpeed(float speed);
}
