package player;

public interface Loader {
   void load(String source, boolean firstOption, boolean secondOption);

   public static final class LoaderDefaults {
      // Fills in the default values for the arguments whose bit is set in the mask.
      public static void load(Loader loader, String source, boolean firstOption, boolean secondOption, int mask, Object superMarker) {
         // Bit 2 defaults firstOption to true and bit 4 defaults secondOption to false; source has
         // no default. A non-null superMarker always throws.
         if (superMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: load");
         } else {
            if ((mask & 2) != 0) {
               firstOption = true;
            }

            if ((mask & 4) != 0) {
               secondOption = false;
            }

            loader.load(source, firstOption, secondOption);
         }
      }
   }
}
