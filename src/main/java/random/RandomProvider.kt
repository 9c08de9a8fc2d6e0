package random

import kotlin.random.Random

class RandomProvider {

    fun createRandom(): Random {

        // A new call is made on every invocation; nothing is cached.
        return kotlin.random.b_2()
    }

}
