/*
 * Gson maps the answer to a promo code here. The type decides whether sku or end_time is the one
 * that applies, and end_time is kept as the raw server string, parsed only when getEndTime is
 * called.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import ru.fensazo.android.util.Formatter;

/**
 * Result of a promo code: either a Play subscription SKU to buy, or free access until end_time.
 */
public class PromocodeResponse extends FensazoResponse {
    public enum Type {
        @SerializedName("subscription")
        SUBSCRIPTION,
        @SerializedName("free")
        FREE
    }

    /**
     * Null when the answer has no type field.
     */
    Type type;
    String sku;

    @SerializedName("end_time")
    String endTime;

    public Type getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The end_time date (server format), or null when it is missing or unreadable.
     */
    public Date getEndTime() {
        // Parsed anew on each call, so the stored field stays the server's own text.
        return Formatter.parseDateOrNull(endTime);
    }

    @Override
    public String toString() {
        return "PromocodeResponse(type=" + type + ", sku=" + sku + ", endTime=" + endTime + ")";
    }
}
