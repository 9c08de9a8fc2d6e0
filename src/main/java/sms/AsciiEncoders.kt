/*
 * Shares one US-ASCII CharsetEncoder and uses it to test whether a string can be encoded as plain
 * ASCII.
 */
package sms

import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

class AsciiEncoders {

    companion object AsciiEncoderCompanion{
        private val asciiEncoder : CharsetEncoder = Charset.forName("US-ASCII").newEncoder()

        fun getEncoder() : CharsetEncoder = asciiEncoder
        /**
         * Returns false if any character falls outside US-ASCII, such as an accented letter.
         */
        fun canEncode2(str : String) = getEncoder().canEncode(str)
    }
}
