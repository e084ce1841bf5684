/*
 * Holds the current user profile as one lazily loaded static instance backed by preferences. The
 * save methods replace the instance and the stored copy together. Static helpers read the current
 * profile or the current token and fall back to guest values. equals is used to tell an edited
 * profile from an unchanged one.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Date;
import java.util.List;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.util.Formatter;
import ru.fensazo.android.util.Strings;

/**
 * The user's profile from profile.info, kept in memory and in preferences under Strings.PROFILE.
 * With nothing saved it is an empty guest profile.
 */
public class FensazoProfileObject extends FensazoResponse {
    /**
     * Guest mode: the user went on without signing in.
     */
    public static boolean skipAuth;

    /**
     * Null until getInstance first loads it, and set again by each save.
     */
    private static FensazoProfileObject instance;

    public long id;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    public String phone;
    public String email;

    /**
     * "1" female, "2" male.
     */
    public String sex;

    /**
     * Server date format (FensazoApp.DATE_BACK).
     */
    @SerializedName("birth_date")
    public String birthDate;

    @SerializedName("country_id")
    public Integer countryId;

    @SerializedName("city_id")
    public Integer cityId;

    /**
     * Ids of the user's interesting categories.
     */
    public List<Integer> categories;

    @SerializedName("social_accounts")
    public List<SocialAccountObject> socialAccounts;

    /**
     * The profile photo in its sizes.
     */
    public List<ImageObject> photo;

    /**
     * 1 when the account has no password set.
     */
    @SerializedName("empty_password")
    public int emptyPassword;

    public int credit;

    /**
     * 1: subscription; 2: issues are bought one by one with credit.
     */
    @SerializedName("distribution_model")
    public Integer distributionModel;

    /**
     * Never null: the saved profile, or an empty guest profile when none is saved.
     */
    public static FensazoProfileObject getInstance() {
        // Preferences are read only on the first call; later calls return the cached object.
        if (instance == null) {
            instance = SharedPreferencesAPI.getObject(Strings.PROFILE, FensazoProfileObject.class);
            // The fallback guest profile is kept only in memory; nothing is written until save.
            if (instance == null)
                instance = new FensazoProfileObject();
        }
        return instance;
    }

    /**
     * Makes profile the current one and stores it; null forgets the stored profile.
     */
    public static void save(FensazoProfileObject profile) {
        instance = profile;
        // Saving null resets the cache, so the next getInstance reads nothing and returns a fresh
        // empty profile.
        SharedPreferencesAPI.saveObject(Strings.PROFILE, profile);
    }

    /**
     * Entry without a user profile (skipAuth true for a guest): sets the guest flag and stores an
     * empty profile.
     */
    public static void save(boolean skipAuth) {
        // skipAuth is static, so Gson leaves it out of the stored profile and it lasts only while
        // the process runs.
        FensazoProfileObject.skipAuth = skipAuth;
        save(new FensazoProfileObject());
    }

    /**
     * The distribution model of the current profile; 1 (subscription) when the profile has none,
     * as a guest's.
     */
    public static Integer getDistributionModel() {
        Integer model = getInstance().distributionModel;
        // For example, a guest's null model gives 1, and a stored 2 stays 2.
        return model == null ? 1 : model;
    }

    /**
     * The user's credit as the current token holds it (updated after each purchase); 0 without a
     * token.
     */
    public static int getCredit() {
        FensazoTokenObject tokenObject = FensazoTokenObject.getInstance();
        // Credit is read from the token, not from this profile's own credit field.
        return tokenObject == null ? 0 : tokenObject.credit;
    }

    /**
     * An international form of a phone number given with its country code, with or without the
     * leading '+' (e.g. "79123456789" gives "+7 912 345-67-89").
     */
    public static String formatPhone(String phone) throws NumberParseException {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // The region is null, so the number must carry its country code; parse throws
        // NumberParseException when it cannot be read.
        return util.format(util.parse(phone.startsWith("+") ? phone : "+" + phone, null),
                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * The birth_date, or null when it is missing or unreadable.
     */
    public Date getBirthDate() {
        return Formatter.parseDateOrNull(birthDate);
    }

    public void setBirthDate(Date date) {
        birthDate = FensazoApp.DATE_BACK.format(date);
    }

    /**
     * URL of the photo for this screen density, or null without a photo.
     */
    public String getPhoto() {
        if (photo == null || photo.isEmpty())
            return null;
        return ImageObject.getProperImage(photo);
    }

    /**
     * Drops null entries from the lists (a JSON null in an array), which the profile screen would
     * otherwise dereference.
     */
    public void removeNulls() {
        removeNulls(categories);
        removeNulls(socialAccounts);
        removeNulls(photo);
    }

    private static void removeNulls(List<?> list) {
        if (list != null) {
            // List.remove(Object) deletes one null per call and returns true while one was found.
            // For example, [3, null, 5, null] takes two removing passes and a third that returns
            // false.
            while (list.remove(null)) {
            }
        }
    }

    /**
     * Value equality over what the profile screen edits or carries over, so an unchanged form
     * sends nothing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof FensazoProfileObject))
            return false;
        FensazoProfileObject other = (FensazoProfileObject) o;
        // Credit and distributionModel are not compared, so a change in only those keeps two
        // profiles equal.
        return id == other.id
                && emptyPassword == other.emptyPassword
                && eq(firstName, other.firstName)
                && eq(lastName, other.lastName)
                && eq(phone, other.phone)
                && eq(email, other.email)
                && eq(sex, other.sex)
                && eq(birthDate, other.birthDate)
                && eq(countryId, other.countryId)
                && eq(cityId, other.cityId)
                && eq(categories, other.categories)
                && eq(socialAccounts, other.socialAccounts)
                && eq(photo, other.photo);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone by folding its 64 bits into an int, which matches equals because
        // equal profiles share an id.
        return (int) (id ^ (id >>> 32));
    }

    private static boolean eq(Object a, Object b) {
        // Null-safe: two nulls are equal, and one null is not equal to a value.
        return a == null ? b == null : a.equals(b);
    }
}
