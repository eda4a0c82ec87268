/*
 * Converts between Kotlin values and JSON text. stringify walks a value recursively through write,
 * which picks an encoding by runtime type and otherwise quotes toString, while quote adds the
 * escapes. parse drives a recursive-descent Parser whose one cursor i is moved past whatever each
 * method consumed, and it then demands that only whitespace remains. Objects come back as
 * LinkedHashMap in text order, arrays as ArrayList, whole numbers as Long and other numbers as
 * Double.
 */
package dev.privonix.server

/** A small JSON reader and writer: maps, lists, strings, numbers, booleans and null. */
object Json {
    fun stringify(v: Any?): String = StringBuilder().also { write(it, v) }.toString()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean, is Int, is Long, is Short, is Byte -> sb.append(v)
            is Number -> {
                // NaN and infinities have no JSON form and become null. Whole values below 1e15
                // print without a fraction, so 3.0 gives 3 and 2.5 stays 2.5, while 1e20 keeps
                // Double's own text 1.0E20.
                val d = v.toDouble()
                if (d.isNaN() || d.isInfinite()) sb.append("null")
                else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append(d.toLong()) else sb.append(d)
            }
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, x) in v) {
                    if (!first) sb.append(',')
                    first = false
                    // Keys go through toString, so an Int key 1 is written as "1" and a null key
                    // as "null".
                    quote(sb, k.toString()); sb.append(':'); write(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                var first = true
                for (x in v) { if (!first) sb.append(','); first = false; write(sb, x) }
                sb.append(']')
            }
            is Array<*> -> write(sb, v.asList())
            else -> quote(sb, v.toString())
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
        }
        sb.append('"')
    }

    fun parse(text: String): Any? {
        val p = Parser(text)
        val v = p.value()
        p.skipWs()
        // Text after the first value is refused, so "1 2" fails with "Trailing characters at 2".
        if (p.i != text.length) p.fail("Trailing characters")
        return v
    }

    /**
     * The JSON literal null also fails here, because the safe cast yields null.
     */
    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Map<String, Any?> =
        parse(text) as? Map<String, Any?> ?: throw IllegalArgumentException("JSON object expected")

    private class Parser(val s: String) {
        var i = 0

        fun fail(msg: String): Nothing = throw IllegalArgumentException("$msg at $i")

        fun skipWs() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            skipWs()
            if (i >= s.length) fail("Unexpected end")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) num() else fail("Unexpected '$c'")
            }
        }

        // Only the prefix is checked, so "truex" passes here and is rejected later at the x by the
        // caller.
        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("Bad literal")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            skipWs()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                skipWs()
                if (i >= s.length || s[i] != '"') fail("Key expected")
                val k = str()
                skipWs()
                if (i >= s.length || s[i] != ':') fail("':' expected")
                // Skips the colon. A repeated key keeps its first position in the map but takes
                // the last value.
                i++
                m[k] = value()
                skipWs()
                if (i >= s.length) fail("Unexpected end")
                // The separator is read and consumed in one step, and the next check looks back at
                // it. A trailing comma before } is caught on the next pass as "Key expected".
                if (s[i++] == '}') return m
                if (s[i - 1] != ',') fail("',' expected")
            }
        }

        fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            skipWs()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                // A trailing comma before ] reaches value() and fails as "Unexpected ']'".
                l += value()
                skipWs()
                if (i >= s.length) fail("Unexpected end")
                if (s[i++] == ']') return l
                if (s[i - 1] != ',') fail("',' expected")
            }
        }

        fun str(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("Unterminated string")
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (i >= s.length) fail("Unterminated string")
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                            'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                            'u' -> {
                                if (i + 4 > s.length) fail("Bad escape")
                                sb.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail("Bad escape"))
                                i += 4
                            }
                            else -> fail("Bad escape")
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        fun num(): Number {
            val start = i
            // Scanning is greedy over digits and .eE+-, and validation is left to the conversion
            // below, so "1-2" is taken as one token and fails as "Bad number".
            if (s[i] == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            val t = s.substring(start, i)
            // A plain integer becomes Long, so 42 gives 42L. A token with a fraction or exponent,
            // or one too big for Long, becomes Double, so 4.2 gives 4.2 and 1e3 gives 1000.0.
            if (t.none { it in ".eE" }) t.toLongOrNull()?.let { return it }
            return t.toDoubleOrNull() ?: fail("Bad number")
        }
    }
}
