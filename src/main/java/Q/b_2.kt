package Q

/**
 * [P.b_2] that answers with the result of [produceNewData].
 */
class b_2(
    private val produceNewData: (P.a_2) -> Any?
) : P.b_2 {
    /**
     * Forwards the input unchanged to the function given at construction and returns its result as
     * is.
     */
    override suspend fun a(input: P.a_2): Any? = produceNewData.invoke(input)
}
