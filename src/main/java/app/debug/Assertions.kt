package app.debug

/**
 * Marks cases the code never expects to reach.
 */
object Assertions {
    /** Throws [AssertionError]: an unexpected case was reached. */
    fun fail() {
        throw AssertionError("unexpected case")
    }

    /** Throws [AssertionError] if [condition] is false. */
    fun check(condition: Boolean) {
        if (!condition) {
            throw AssertionError("check failed")
        }
    }
}
