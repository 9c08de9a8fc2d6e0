/*
 * Creates a Kotlin Random backed by the calling thread's ThreadLocalRandom, so each result belongs
 * to that thread.
 */
package random

import kotlin.random.Random
import kotlin.random.asKotlinRandom

class RandomProvider {

    fun createRandom(): Random {

        return java.util.concurrent.ThreadLocalRandom.current().asKotlinRandom()
    }

}
