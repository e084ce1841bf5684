/*
 * Keeps a lazily created singleton holding the user's phone number (msisdn). save copies the
 * number from a freshly parsed response into that singleton rather than replacing it.
 */
package ru.fensazo.android.api.object;

public class GetPhoneResponse extends FensazoResponse {
    String msisdn;//Телефон пользователя

    private static GetPhoneResponse instance;

    public static GetPhoneResponse getInstance() {
        if (instance == null) {
            instance = new GetPhoneResponse();
        }
        return instance;
    }

    public String getPhone() {
        return msisdn;
    }

    public static void save(GetPhoneResponse login) {
        getInstance();
        instance.msisdn = login.msisdn;
    }

}
