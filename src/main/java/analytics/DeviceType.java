/*
 * Plain enum of device categories; OTHER is the catch-all value.
 */
package analytics;

public enum DeviceType {
   MOBILE,
   TABLET,
   DESKTOP,
   TV,
   WATCH,
   VR,
   CAR,
   APPLIANCE,
   OTHER;
}
