package hmi.network.base.asn1;

import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 OCTET STRING: a sequence of bytes, text in UTF-8.
 */
public class OctetString {

    private final byte[] value;

    public OctetString(final byte[] value) {
        this.value = value.clone();
    }

    public static OctetString valueOf(final String text) {
        return new OctetString(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getValue() {
        return value.clone();
    }

    /**
     * @return the bytes read as UTF-8 text
     */
    @Override
    public String toString() {
        return new String(value, StandardCharsets.UTF_8);
    }
}
