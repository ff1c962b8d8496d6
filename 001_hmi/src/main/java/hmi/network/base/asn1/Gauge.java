package hmi.network.base.asn1;

/**
 * An ASN.1 Gauge32: an unsigned 32 bit value.
 */
public class Gauge {

    private final long value;

    private Gauge(final long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Gauge32 out of range: " + value);
        }
        this.value = value;
    }

    public static Gauge valueOf(final long value) {
        return new Gauge(value);
    }

    public long longValue() {
        return value;
    }
}
