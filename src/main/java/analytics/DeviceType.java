package analytics;

public enum DeviceType {
   /**
    * Reordering constants changes each ordinal and the order values() returns.
    */
   MOBILE,
   TABLET,
   DESKTOP,
   TV,
   WATCH,
   VR,
   CAR,
   APPLIANCE,
   OTHER;

   private static final c9.a_2 $ENTRIES = c9.b_2.a(values());
}
