package ru.fensazo.android.api.object;

import java.util.List;

public class PromoResponse extends FensazoResponse {
    public List<ApiPromoObject> items;
}
