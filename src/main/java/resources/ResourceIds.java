/*
 * Constant tables of integer resource ids, two primary and one secondary, plus index constants for
 * picking entries from them.
 */
package resources;

public final class ResourceIds {
   public static final int[] PRIMARY_IDS;
   public static final int[] SECONDARY_IDS;
   public static final int FIRST_INDEX = 0;
   public static final int SECOND_INDEX = 1;
   public static final int DEFAULT_INDEX = 0;

   static {
      PRIMARY_IDS = new int[]{2130970232, 2130970233};
      SECONDARY_IDS = new int[]{2130969294};
   }

}
