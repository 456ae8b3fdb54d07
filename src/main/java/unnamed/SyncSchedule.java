package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Contains schedule data for synchronization.
 */
public final class SyncSchedule implements StreamSerializable {
   private int peakSync; // -1 = manual, 0 = never, else # minutes between peak syncs
   private int peakDaysOfWeek; // bit map, lsb = Monday
   private int peakStart; // minutes from midnight, inclusive
   private int peakEnd; // minutes from midnight, exclusive
   private int offPeakSync; // -1 = manual, 0 = never, else # minutes between off-peak syncs
   private int pimPeakChangeCheck;  // -1 = always (with failure backoff), 0 = never, else in minutes, if elapsed >= x, sync.
   private int pimOffPeakChangeCheck; // -1 = always (with failure backoff), 0 = never, else in minutes, if elapsed >= x, sync.

   /**
    * Sets the number of minutes to wait until next peak sync.
    * @param peakSync the number of minutes to wait until next peak sync
    */
   public final void setPeakSync (final int peakSync) {
      this.peakSync = peakSync;
   }

   /**
    * Gets the number of minutes to wait until next peak sync.
    * @return the number of minutes to wait until next peak sync
    */
   public final int getPeakSync () {
      return this.peakSync;
   }
   
   /**
    * Defines the days of the week that are peak.
    * @param peakDaysOfWeek the days of the week that are peak, bit-mapped
    */
   public final void setPeakDaysOfWeek (final int peakDaysOfWeek) {
      this.peakDaysOfWeek = peakDaysOfWeek;
   }

   /**
    * Gets the days of the week that are peak, bit-mapped.
    * @return the days of the week that are peak, bit-mapped
    */
   public final int getPeakDaysOfWeek () {
      return this.peakDaysOfWeek;
   }

   /**
    * Sets the number of minutes past midnight when peak starts.
    * @param peakStart the number of minutes past midnight when peak starts
    */
   public final void setPeakStart (final int peakStart) {
      this.peakStart = peakStart;
   }

   /**
    * Gets the number of minutes past midnight when peak starts.
    * @return the number of minutes past midnight when peak starts
    */
   public final int getPeakStart () {
      return this.peakStart;
   }

   /**
    * Sets the number of minutes past midnight when peak ends.
    * @param peakEnd the number of minutes past midnight when peak ends
    */
   public final void setPeakEnd (final int peakEnd) {
      this.peakEnd = peakEnd;
   }

   /**
    * Gets the number of minutes past midnight when peak ends.
    * @return the number of minutes past midnight when peak ends
    */
   public final int getPeakEnd () {
      return this.peakEnd;
   }

   /**
    * Sets the number of minutes to wait until next off-peak sync.
    * @param offPeakSync the number of minutes to wait until next off-peak sync
    */
   public final void setOffPeakSync (final int offPeakSync) {
      this.offPeakSync = offPeakSync;
   }

   /**
    * Gets the number of minutes to wait until next off-peak sync.
    * @return the number of minutes to wait until next off-peak sync
    */
   public final int getOffPeakSync () {
      return this.offPeakSync;
   }
	
   /**
    * Sets the sync interval when the PIM is changed during peak.
    * @param pimPeakChangeCheck a decimal value to set the sync interval to.  -1 = sync immediately on PIM change, 0 = never sync on change, else the value is the minimum amount of time in minutes before syncing a changed PIM item again.
    */
   public final void setPimPeakChangeCheck(final int pimPeakChangeCheck) {
      this.pimPeakChangeCheck = pimPeakChangeCheck;
   }
	   
   /**
    * Gets the sync interval when the PIM is changed during peak.
    * @return a decimal value of the sync interval to use when the PIM is changed during peak.  -1 = sync immediately on PIM change, 0 = never sync on change, else the value is the minimum amount of time in minutes before syncing a changed PIM item again.
    */
   public final int getPimPeakChangeCheck() {
      return this.pimPeakChangeCheck;
   }
   
   /**
    * Sets the sync interval when the PIM is changed during off-peak.
    * @param pimOffPeakChangeCheck a decimal value to set the sync interval to. -1 = sync immediately on PIM change, 0 = never sync on change, else the value is the minimum amount of time in minutes before syncing a changed PIM item again.
    */
   public final void setPimOffPeakChangeCheck(final int pimOffPeakChangeCheck) {
      this.pimOffPeakChangeCheck = pimOffPeakChangeCheck;
   }
   
   /**
    * Gets the sync interval when the PIM is changed during off-peak.
    * @return a decimal value of the sync interval used when PIM items are changed during off-peak.  -1 = sync immediately on PIM change, 0 = never sync on change, else the value is the minimum amount of time in minutes before syncing a changed PIM item again.
    */
   public final int getPimOffPeakChangeCheck() {
	   return this.pimOffPeakChangeCheck;
   }
   
   /**
    * Peak needs both a peak weekday and a time inside the window. Day bits run Monday 1, Tuesday
    * 2, Wednesday 4, Thursday 8, Friday 16, Saturday 32, Sunday 64. The default 31 is Monday to
    * Friday. The window is [peakStart, peakEnd) in local minutes, so a window with peakStart >=
    * peakEnd is never peak.
    */
   private boolean isPeakTime (final Date date) {
      Calendar calendar;
      int dow;

      // The default calendar uses the device time zone, so peak is judged in local time.
      calendar = Calendar.getInstance();
      calendar.setTime( date );

      switch (calendar.get( Calendar.DAY_OF_WEEK )) {
         case Calendar.SUNDAY: {
            if ((this.peakDaysOfWeek & 64) != 64) {
               return false;
            }

            break;
         }

         case Calendar.MONDAY: {
            if ((this.peakDaysOfWeek & 1) != 1) {
               return false;
            }

            break;
         }

         case Calendar.TUESDAY: {
            if ((this.peakDaysOfWeek & 2) != 2) {
               return false;
            }

            break;
         }

         case Calendar.WEDNESDAY: {
            if ((this.peakDaysOfWeek & 4) != 4) {
               return false;
            }

            break;
         }

         case Calendar.THURSDAY: {
            if ((this.peakDaysOfWeek & 8) != 8) {
               return false;
            }

            break;
         }

         case Calendar.FRIDAY: {
            if ((this.peakDaysOfWeek & 16) != 16) {
               return false;
            }

            break;
         }

         case Calendar.SATURDAY: {
            if ((this.peakDaysOfWeek & 32) != 32) {
               return false;
            }

            break;
         }

         // Any other day value counts as off-peak.
         default: {
            return false;
         }
      }

      dow = 0;
      // Example: 13:45 gives 13 * 60 + 45 = 825. With the defaults 480..1020 (08:00 to 17:00),
      // 08:00 is peak and 17:00 is not.
      dow = (calendar.get( Calendar.HOUR_OF_DAY ) * 60) + calendar.get( Calendar.MINUTE );
      
      return ((this.peakStart <= dow) && (dow < this.peakEnd));
   }

   /**
    * Obtains the sync delay from now in milliseconds.
    * @param lastRun time of the last sync
    * @return sync delay from now in milliseconds
    */
    public final long getSyncDelay (final Date lastRun) {
	      long now, delay;
	   
	      now = 0L;
	      delay = 0L;
	   
	      if (isPeakTime( new Date() )) {
	         delay = (this.peakSync * 60L) * 1000L;
	      }
	      else {
	         delay = (this.offPeakSync * 60L) * 1000L;
	      }
	   
	      // A setting of -1 minutes becomes -1 * 60000 = -60000 ms, hence this value. Any other
	      // negative setting drops to 0 below.
	      if ((delay == 0L) || (delay == -60000L)) {
	         return -1L; // Means never (0) or manual (-1)
	      }
	   
	      // A lastRun in the future adds to the delay, making it longer than the interval.
	      delay -= (new Date().getTime() - lastRun.getTime());
	   
	      if (delay <= 0L) {
	         return 0L; // Run now
	      }
	   
	      return delay;
   }

    /**
     * Returns true when we are supposed to sync.
     * Returns false when we are supposed to wait (or when change syncs are disabled).
     * 
     * @param lastModified Date last modified.
     * @param numFailures number of failures causing a sync stall
     * @return true when we are supposed to sync, otherwise false
     */
    public final boolean shouldSync (final Date lastModified, final long numFailures) {
        long timeElapsed = 0L;

       if (isPeakTime(new Date())) {
           // Peak time
          
           if (this.pimPeakChangeCheck == 0) {
               return false;
           }
           if (this.pimPeakChangeCheck == -1) {
              
               /*
                * Try short until failures back off
                */
               if (numFailures <= 0) {
                   return true;
               }
               
               // The wait is numFailures * 200 ms, clamped to [10 min, 6 h]. Up to 3000 failures
               // wait 10 minutes, and from 108000 failures the 6-hour cap applies.
               return isBackoffElapsed(numFailures, lastModified, 200L, 600000L, 21600000L);
           }
           // else will be > 0

           timeElapsed = this.pimPeakChangeCheck * 60L * 1000L;

           if ((new Date().getTime() - lastModified.getTime()) >= timeElapsed) {
               return true;
           }
       } else {
           // Off-peak time
           if (this.pimOffPeakChangeCheck == 0) {
               return false;
           }
           // If -1, check for backoff.  Otherwise do full calculation.
           if (this.pimOffPeakChangeCheck == -1) {
              
               /*
                * Try short until failures back off
                */
               if (numFailures <= 0) {
                   return true;
               }
               
               return isBackoffElapsed(numFailures, lastModified, 200L, 600000L, 21600000L);
           }
           // else will be > 0

           timeElapsed = this.pimOffPeakChangeCheck * 60L * 1000L;

           if ((new Date().getTime() - lastModified.getTime()) >= timeElapsed) {
               return true;
           }
       }
       
       return false;
    }

    /**
     * Unlike the minute check in shouldSync, this comparison is strict, so exactly toWait elapsed
     * still returns false.
     */
    private static boolean isBackoffElapsed(final long numFailures,
            final Date listenerActionTime, 
            final long multiplier,
            final long minTimeElapsed,
            final long maxTimeElapsed) {
        
        long timeElapsed = 0L;
        
        // The wait grows with the number of failures, clamped to [minTimeElapsed, maxTimeElapsed]
        long toWait = Math.min(Math.max(numFailures * multiplier, minTimeElapsed), maxTimeElapsed);
        
        timeElapsed = new Date().getTime() - listenerActionTime.getTime();
        
        if (timeElapsed > toWait) {
           return true;
        }
        
        return false;
    }
    
    /**
     * Returns true if the sync setting of the period (peak or off-peak) containing the date is -1.
     * @param date Date to resolve against
     * @return true if the period's sync setting is -1, otherwise false
     */
    public final boolean isAlwaysSync (final Date date) {
        if (this.isPeakTime( date )) {
            if (this.peakSync == -1) {
                return true;
            }
        } else if (this.offPeakSync == -1) {
           return true;
        }

        return false;
    }

    /**
     * Resets sync schedule information to default value.
     */
    public final void reset () {
      // These values match the defaults passed in readFrom: off-peak every 30 min, Monday to
      // Friday, 08:00 to 17:00, peak every 5 min, peak changes at once with backoff, off-peak
      // changes every 6 hours.
      this.offPeakSync = 30;
      this.peakDaysOfWeek = 31;
      this.peakEnd = 1020;
      this.peakStart = 480;
      this.peakSync = 5;
      this.pimPeakChangeCheck = -1;
      this.pimOffPeakChangeCheck = 360;
   }

   /**
    * Creates a copy of this sync schedule.
    * @return a copy of this sync schedule
    */
   public final SyncSchedule copy () {
      SyncSchedule newSchedule;

      // All seven fields are copied. A new field must also be added here and to reset, toString,
      // readFrom and writeTo.
      newSchedule = new SyncSchedule();

      newSchedule.offPeakSync = this.offPeakSync;
      newSchedule.peakDaysOfWeek = this.peakDaysOfWeek;
      newSchedule.peakEnd = this.peakEnd;
      newSchedule.peakStart = this.peakStart;
      newSchedule.peakSync = this.peakSync;
      newSchedule.pimPeakChangeCheck = this.pimPeakChangeCheck;
      newSchedule.pimOffPeakChangeCheck = this.pimOffPeakChangeCheck;
      
      return newSchedule;
   }

   public final String toString () {
      StringBuffer vReturn = new StringBuffer();

      vReturn.append( "offPeakSync: " ).append( this.offPeakSync );
      vReturn.append( ", peakDaysOfWeek: " ).append( this.peakDaysOfWeek );
      vReturn.append( ", peakEnd: " ).append( this.peakEnd );
      vReturn.append( ", peakStart: " ).append( this.peakStart );
      vReturn.append( ", peakSync: " ).append( this.peakSync );
      vReturn.append( ", pimPeakChangeCheck: " ).append( this.pimPeakChangeCheck );
      vReturn.append( ", pimOffPeakChangeCheck: " ).append( this.pimOffPeakChangeCheck );
      
      return vReturn.toString();
   }

   /**
    * Reads keep writeTo's field order. Each first argument equals the reset() default for that
    * field.
    */
   public final void readFrom (final DataInputStream stream, final int version) throws IOException {
      final VersionedReader reader = new VersionedReader( stream, version );

      reader.readBoolean(false, 200, 201); // Value no longer used
      this.offPeakSync = reader.readInt( 30, 200, Integer.MAX_VALUE );
      this.peakDaysOfWeek = reader.readInt( 31, 200, Integer.MAX_VALUE );
      this.peakEnd = reader.readInt( 1020, 200, Integer.MAX_VALUE );
      this.peakStart = reader.readInt( 480, 200, Integer.MAX_VALUE );
      this.peakSync = reader.readInt( 5, 200, Integer.MAX_VALUE );
      this.pimPeakChangeCheck = reader.readInt(-1, 200, Integer.MAX_VALUE);
      this.pimOffPeakChangeCheck = reader.readInt(360, 703, Integer.MAX_VALUE);
   }

   /**
    * Seven ints, 28 bytes, in the order readFrom expects.
    */
   public final void writeTo (final DataOutputStream stream) throws IOException {
      stream.writeInt( this.offPeakSync );
      stream.writeInt( this.peakDaysOfWeek );
      stream.writeInt( this.peakEnd );
      stream.writeInt( this.peakStart );
      stream.writeInt( this.peakSync );
      stream.writeInt( this.pimPeakChangeCheck );
      stream.writeInt( this.pimOffPeakChangeCheck );
   }
}
