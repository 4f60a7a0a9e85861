package app.filter

import java.io.Reader
import java.util.Locale

/**
 * A Bayesian spam filter after Paul Graham's "A Plan for Spam": training counts in how many spam
 * and ham messages each word occurs; [save] turns the counts into per-word spam probabilities,
 * and [score] combines the 15 most telling words of a text into the probability that it is spam.
 * The model lives in memory; SpamManager retrains it from the notification rows on each reload.
 */
class SpamTrainer {
    private val spamCounts = HashMap<String, Int>()
    private val hamCounts = HashMap<String, Int>()
    private var spamMessages = 0
    private var hamMessages = 0
    private var probabilities: Map<String, Double> = emptyMap()

    /** Forgets all training and the saved probabilities. */
    @Synchronized
    fun reset() {
        spamCounts.clear()
        hamCounts.clear()
        spamMessages = 0
        hamMessages = 0
        probabilities = emptyMap()
    }

    @Synchronized
    fun trainSpam(reader: Reader) {
        count(tokens(reader), spamCounts)
        spamMessages++
    }

    @Synchronized
    fun trainHam(reader: Reader) {
        count(tokens(reader), hamCounts)
        hamMessages++
    }

    /** Computes the word probabilities from the counts so far; [score] uses the last save. */
    @Synchronized
    fun save() {
        val result = HashMap<String, Double>()
        val words = HashSet<String>(spamCounts.keys)
        words.addAll(hamCounts.keys)
        for (word in words) {
            // Ham counts are doubled to bias against false positives.
            val good = 2.0 * (hamCounts[word] ?: 0)
            val bad = (spamCounts[word] ?: 0).toDouble()
            if (good + bad < MIN_OCCURRENCES) {
                continue
            }
            val badRate = if (spamMessages == 0) 0.0 else minOf(1.0, bad / spamMessages)
            val goodRate = if (hamMessages == 0) 0.0 else minOf(1.0, good / hamMessages)
            if (badRate + goodRate == 0.0) {
                continue
            }
            result[word] = (badRate / (badRate + goodRate)).coerceIn(0.01, 0.99)
        }
        probabilities = result
    }

    /** The probability, 0 to 1, that the text read from [reader] is spam. */
    @Synchronized
    fun score(reader: Reader): Double {
        val words = tokens(reader)
        if (words.isEmpty()) {
            return 0.0
        }
        val interesting = words
            .map { probabilities[it] ?: UNKNOWN_PROBABILITY }
            .sortedByDescending { Math.abs(it - 0.5) }
            .take(INTERESTING_WORDS)
        var spam = 1.0
        var ham = 1.0
        for (p in interesting) {
            spam *= p
            ham *= 1.0 - p
        }
        return spam / (spam + ham)
    }

    private fun count(words: Set<String>, counts: HashMap<String, Int>) {
        for (word in words) {
            counts[word] = (counts[word] ?: 0) + 1
        }
    }

    /** The distinct words of a text: letters, digits, dashes, apostrophes and dollar signs. */
    private fun tokens(reader: Reader): Set<String> {
        val text = reader.readText().lowercase(Locale.ROOT)
        return TOKEN.findAll(text).map { it.value }.filter { it.any(Char::isLetter) }.toSet()
    }

    private companion object {
        val TOKEN = Regex("[\\p{L}\\p{N}'$-]+")
        const val MIN_OCCURRENCES = 5
        const val UNKNOWN_PROBABILITY = 0.4
        const val INTERESTING_WORDS = 15
    }
}
