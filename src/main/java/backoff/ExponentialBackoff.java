/*
 * Computes retry delays that grow geometrically: each nextDelay() returns ms times factor raised
 * to the attempt count, then increments the count. reset() restarts the sequence, and the setters
 * return this so they can be chained.
 */
package backoff;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ExponentialBackoff {
   private int attempts;
   private double jitter;
   private long ms = 100;
   private long max = 10000;
   private int factor = 2;

   public long nextDelay() {
      // With the defaults, attempts 0, 1 and 2 give 100, 200 and 400; BigInteger keeps large
      // powers from overflowing before the cap is applied.
      BigInteger delay = BigInteger.valueOf(this.ms)
         .multiply(BigInteger.valueOf(this.factor).pow(this.attempts++));
      if (this.jitter != 0.0D) {
         double rand = Math.random();
         BigInteger deviation = BigDecimal.valueOf(rand)
            .multiply(BigDecimal.valueOf(this.jitter))
            .multiply(new BigDecimal(delay))
            .toBigInteger();
         // The first decimal digit of rand picks the sign: an even digit subtracts the deviation
         // and an odd digit adds it.
         if (((int)Math.floor(rand * 10.0D) & 1) == 0) {
            delay = delay.subtract(deviation);
         } else {
            delay = delay.add(deviation);
         }
      }

      // Caps only from above; for example, attempt 7 gives 100 times 128, which is 12800, and
      // 10000 is returned.
      return delay.min(BigInteger.valueOf(this.max)).longValue();
   }

   public int getAttempts() {
      return this.attempts;
   }

   public void reset() {
      this.attempts = 0;
   }

   public ExponentialBackoff setJitter(double jitter) {
      this.jitter = jitter;
      return this;
   }

   public ExponentialBackoff setMax(long max) {
      this.max = max;
      return this;
   }

   public ExponentialBackoff setMs(long ms) {
      this.ms = ms;
      return this;
   }
}
