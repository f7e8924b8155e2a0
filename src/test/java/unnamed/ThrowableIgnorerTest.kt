/*
 * Checks that both ThrowableIgnorer constants return null for a Throwable. It also checks that a
 * null argument throws NullPointerException, a non-Throwable argument throws ClassCastException,
 * and an instance constructed with 2 throws NullPointerException.
 */
package unnamed

import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ThrowableIgnorerTest {
    @Test
    fun bothKindsIgnoreAThrowable() {
        assertNull(ThrowableIgnorer.IGNORE_FIRST.invoke(RuntimeException("boom")))
        assertNull(ThrowableIgnorer.IGNORE_SECOND.invoke(Error("boom")))
    }

    @Test
    fun nullNonThrowableAndUnknownKindAreRefused() {
        assertThrows(NullPointerException::class.java) { ThrowableIgnorer.IGNORE_FIRST.invoke(null) }
        assertThrows(ClassCastException::class.java) { ThrowableIgnorer.IGNORE_SECOND.invoke("boom") }
        assertThrows(NullPointerException::class.java) { ThrowableIgnorer(2).invoke(RuntimeException()) }
    }
}
