/*
 * Provides two shared Kotlin one-argument functions that reject a null or non-Throwable argument
 * and otherwise discard it, returning null.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Kotlin lambda that accepts a Throwable and does nothing with it. */
public final class ThrowableIgnorer extends Lambda implements Function1 {

  public static final ThrowableIgnorer IGNORE_FIRST;
  public static final ThrowableIgnorer IGNORE_SECOND;

  static {
    IGNORE_FIRST = new ThrowableIgnorer(0);
    IGNORE_SECOND = new ThrowableIgnorer(1);
  }

  /**
   * Selects the branch in invoke; kinds 0 and 1 behave identically.
   */
  public final int kind;

  public ThrowableIgnorer(int kind) {
    super(1);
    this.kind = kind;
  }

  @Override public final Object invoke(Object it) {
    switch (kind) {
      case 0:
      {
        // The cast fails for a non-Throwable argument, and the check throws on null.
        Intrinsics.checkNotNullParameter((Throwable) it, "it");
        return null;
      }
      case 1:
      {
        Intrinsics.checkNotNullParameter((Throwable) it, "it");
        return null;
      }
      // Any other kind throws NullPointerException, as throw null does.
      default: throw null;
    }
  }
}
