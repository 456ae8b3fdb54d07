package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Thread that keeps moving a ScrollPane after the finger lifts, starting from the speed of the
 * last two samples and slowing down until it stops.
 */
final class FlingScroller extends Thread
{
   private long prevTime,      // Next-to-last time of "finger recording"
                curTime;       // Last time of "finger position recording"
   private int prevPosition,   // Next-to-last finger recording
               curPosition;    // Last finger recording
   private int sampleCount;    // Number of times we've "recorded" finger
                               //   position
   private double velocity;    // Computed "velocity" of finger
   private ScrollPane scrollView; // Pane being scrolled

   public FlingScroller()
   {
      velocity = 0.0;
      // The thread starts at construction and then waits in run() until computeVelocity() notifies
      // it.
      start();
   }

   // Keeps track of the last two finger positions and the last two
   // "timestamps" on those
   public final void recordPosition(int pos)
   {
      prevPosition = curPosition;
      prevTime = curTime;
      curPosition = pos;
      curTime = System.currentTimeMillis();
      ++sampleCount;
   }

   // Computes *and* records the velocity (in pixels per ms) of the user's
   // finger from the last two recordings; when it has been computed, notify
   // this thread so it can begin "flinging" the pane based on that velocity
   public final void computeVelocity()
   {
      // A single sample gives no interval to divide by, so no fling starts.
      if( sampleCount < 2 ) {
         return;
      }
      long timeDiff = (curTime - prevTime);
      // Example: positions 100 then 160, recorded 20 ms apart, give 3.0 pixels per ms.
      synchronized( this ) {
         velocity = ((double) (curPosition - prevPosition)) / timeDiff;
         notify();
      }
   }

   // Called whenever this "fling" thread's ScrollPane reference is
   // (re)assigned in order to "clear" accumulated variables' values
   public final void reset()
   {
      sampleCount = 0;
      velocity = 0.0;
   }

   public final void run()
   {
      long displacement;
      int prevY = -1;
      long prevI = -1;
      long i = 0L;
      int y = 0;

      while( true )
      {
         // If the velocity has not been computed yet, wait for that to occur
         // before "flinging" the pane being scrolled
         if( velocity == 0.0 ) {
            synchronized( this ) {
               try {
                  while( velocity == 0.0 ) {
                     wait();
                  }
               } catch( Exception e ) {
                  e.printStackTrace();
               }
            }
            // The fling clock and origin restart when the thread wakes, so the first step counts
            // from the last finger position.
            prevI = System.currentTimeMillis();
            prevY = curPosition;
         }

         if( scrollView != null )
         {
            // "Fling" the pane in the direction indicated by the velocity...
            if( velocity != 0.0 )
            {
               i = System.currentTimeMillis();
               displacement = i - prevI;
               // y grows by velocity times elapsed ms; for example, prevY 160, velocity 3.0 and 16
               // ms give y 208.
               y = prevY + (int) (velocity * displacement);

               // Don't scroll beyond the bounds of the ScrollPane's content element
               if( scrollView.getScrollY() - (y - prevY) < 0 ||
                   scrollView.getScrollY() - (y - prevY) > scrollView.content.height - scrollView.height ) {
                  velocity = 0.0;
               } else {
                  scrollView.scrollTo( scrollView.getScrollY() - (y - prevY), Graphics.TOP );
                  scrollView.repaint();
                  prevI = i;
                  prevY = y;
                  if( velocity > 0.0 ) {
                     // Speed drops by 0.001 per ms toward zero, so a 3.0 fling lasts about 3000
                     // ms. The clamp keeps it from reversing direction.
                     velocity -= (0.001d * displacement);
                     if( velocity < 0.0 ) {
                        velocity = 0.0;
                     }
                  } else {
                     velocity += (0.001d * displacement);
                     if( velocity > 0.0 ) {
                        velocity = 0.0;
                     }
                  }
               }
            }
         }

         // The loop never sleeps while flinging; yield only lets other threads run between steps.
         Thread.yield();
      }
   }

   /**
    * Assigning a pane also clears the samples and velocity, so an earlier fling does not carry
    * over.
    */
   static void attach( FlingScroller scroller, ScrollPane view )
   {
      FlingScroller target = scroller;
      scroller.scrollView = view;
      target.reset();
   }
}
