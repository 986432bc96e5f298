/*
 * Static pass-throughs: each of the three methods forwards its arguments unchanged to the method
 * of the same name on c_2 or d_2 and returns that result.
 */
package dd;

import jd.p_2;

import app.flow.a0_2;

public final class b_2 extends d_2 {
   public static <R, T> cd.d_2<a0_2> a(p_2<? super R, ? super cd.d_2<? super T>, ? extends Object> block, R value, cd.d_2<? super T> continuation) {
      return c_2.a(block, value, continuation);
   }

   public static <T> cd.d_2<T> b(cd.d_2<? super T> continuation) {
      return c_2.b(continuation);
   }

   public static Object c() {
      return d_2.c();
   }
}
