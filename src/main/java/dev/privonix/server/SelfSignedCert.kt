package dev.privonix.server

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Builds a self-signed X.509 certificate with pure JDK APIs (no third-party
 * cert library) and wraps it in an [SSLContext].
 *
 * The certificate is self-signed: issuer == subject.
 */
object SelfSignedCert {

    // ---- minimal DER primitives (X.509 structure is nested TLV) ----

    private fun der(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        // DER length: under 128 fits in one byte; otherwise 0x81 to 0x83 gives the count of
        // big-endian length bytes that follow. Example: 300 bytes encodes as 82 01 2C.
        val n = content.size
        when {
            n < 128 -> out.write(n)
            n < 256 -> { out.write(0x81); out.write(n) }
            n < 65536 -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xff) }
            else -> { out.write(0x83); out.write(n shr 16); out.write((n shr 8) and 0xff); out.write(n and 0xff) }
        }
        out.write(content)
        return out.toByteArray()
    }

    /**
     * Parts are joined in the order given, and DER field order is fixed, so callers must pass them
     * in structure order.
     */
    private fun seq(vararg parts: ByteArray) = der(0x30, parts.fold(ByteArray(0)) { a, b -> a + b })

    // sha256WithRSAEncryption, parameters NULL
    private val SHA256_RSA: ByteArray = seq(
        byteArrayOf(
            0x06, 0x09, 0x2A, 0x86.toByte(), 0x48, 0x86.toByte(), 0xF7.toByte(), 0x0D,
            0x01, 0x01, 0x0B,
        ),
        der(0x05, ByteArray(0)),
    )

    /**
     * Each Int becomes one byte, so callers pass OID bytes that are already encoded.
     */
    private fun oid(vararg enc: Int) = der(0x06, ByteArray(enc.size) { enc[it].toByte() })

    private fun utcTime(d: Date): ByteArray {
        // UTCTime has two-digit years. The UTC zone makes the trailing 'Z' true, and Locale.US
        // keeps the digits ASCII.
        val f = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return der(0x17, f.format(d).toByteArray(Charsets.US_ASCII))
    }

    /** Returns `(privateKey, certificate)` for a self-signed RSA cert, good for ~10 years. */
    fun generate(commonName: String, dnsNames: List<String>, ips: List<InetAddress>): Pair<PrivateKey, X509Certificate> {
        val kp = KeyPairGenerator.getInstance("RSA").also { it.initialize(2048) }.generateKeyPair()

        // Subject / issuer: CN=<commonName>
        val name = seq(
            der(
                0x31,
                seq(oid(0x55, 0x04, 0x03), der(0x0C, commonName.toByteArray(Charsets.UTF_8))),
            ),
        )

        // Validity: yesterday → +10y.
        val now = System.currentTimeMillis()
        val day = 24L * 60 * 60 * 1000
        // Starting a day back lets a client whose clock lags still accept the cert. 3650 * day is
        // a Long product, so it cannot overflow Int.
        val validity = seq(utcTime(Date(now - day)), utcTime(Date(now + 3650 * day)))

        // 63 random bits plus one gives 1..2^63, always positive and non-zero. toByteArray adds a
        // leading zero when the top bit is set, so the INTEGER reads as positive.
        val serial = der(0x02, BigInteger(63, SecureRandom()).add(BigInteger.ONE).toByteArray())

        // SubjectAltName: the given host names and IP addresses.
        var names = ByteArray(0)
        // dNSName takes ASCII; iPAddress takes the raw 4 (IPv4) or 16 (IPv6) address bytes.
        for (d in dnsNames) names += der(0x82, d.toByteArray(Charsets.US_ASCII)) // dNSName [2]
        for (ip in ips) names += der(0x87, ip.address) // iPAddress [7]
        // The extension value is an OCTET STRING wrapping the GeneralNames SEQUENCE; 0xA3 is the
        // [3] slot for extensions in the TBS.
        val san = der(0xA3, seq(seq(oid(0x55, 0x1D, 0x11), der(0x04, der(0x30, names)))))

        // X.509 fixes this field order, and version 3 is required for the extensions field. The
        // algorithm ID here must match the one after the TBS.
        val tbs = seq(
            der(0xA0, der(0x02, byteArrayOf(2))), // version v3
            serial,
            SHA256_RSA,
            name,
            validity,
            name,
            kp.public.encoded,
            san,
        )

        val sig = Signature.getInstance("SHA256withRSA").also {
            it.initSign(kp.private); it.update(tbs)
        }
        val cert = seq(
            tbs,
            SHA256_RSA,
            der(0x03, byteArrayOf(0) + sig.sign()), // BIT STRING, 0 unused bits
        )

        // Parsing the DER back throws on any encoding mistake before the cert is returned or
        // saved.
        val x509 = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(cert)) as X509Certificate
        x509.verify(kp.public) // self-check: the signature we built must verify
        return kp.private to x509
    }

    /**
     * An [SSLContext] backed by a self-signed certificate that is reused across
     * launches: the key + cert are persisted into [dir] and only regenerated if
     * missing, expired, or unreadable.
     *
     * [ips] are baked into SubjectAltName only when the certificate is generated.
     */
    fun sslContext(dir: File, ips: List<InetAddress>): SSLContext {
        val keyFile = File(dir, "tls-key.pk8")
        val certFile = File(dir, "tls-cert.der")

        var key: PrivateKey? = null
        var cert: X509Certificate? = null
        if (keyFile.exists() && certFile.exists()) {
            try {
                val spec = PKCS8EncodedKeySpec(keyFile.readBytes())
                key = KeyFactory.getInstance("RSA").generatePrivate(spec)
                cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(certFile.readBytes())) as X509Certificate
                cert.checkValidity() // throws if expired / not-yet-valid
            } catch (e: Exception) {
                // Both are cleared together, so a loaded key never pairs with a missing cert.
                key = null
                cert = null // corrupt or expired → fall through and regenerate
            }
        }
        if (key == null || cert == null) {
            val (k, c) = generate(
                "PrivoNix Projector",
                listOf("localhost", "privonix.local"),
                ips,
            )
            key = k
            cert = c
            dir.mkdirs()
            // Uses the same encodings the loader expects: PKCS#8 key, DER cert.
            keyFile.writeBytes(k.encoded)
            certFile.writeBytes(c.encoded)
        }

        // The keystore exists only in memory, so this password just has to match across
        // setKeyEntry and init.
        val pw = "privonix".toCharArray()
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, pw)
            setKeyEntry("privonix", key, pw, arrayOf<Certificate>(cert))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(ks, pw)
        }
        return SSLContext.getInstance("TLS").apply {
            init(kmf.keyManagers, null, null) // default trust managers and random source
        }
    }
}
