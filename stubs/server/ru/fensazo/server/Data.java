/*
 * Part of the replacement server of the app (see FensazoServer): the shape of its data file
 * data.json, which lies beside this file, and the per-user state kept while the server runs.
 */
package ru.fensazo.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class Data {
    /** Where data.json lies, relative to the project root (the working directory of Maven and of the start command). */
    static final String FILE = "stubs/server/ru/fensazo/server/data.json";

    int token_lifetime_days;
    int subscription_days;
    List<String> push_topics = new ArrayList<>();
    List<String> debug_push_topics = new ArrayList<>();
    Map<String, String> terms = new HashMap<>();
    List<Category> categories = new ArrayList<>();
    List<Magazine> magazines = new ArrayList<>();
    List<Issue> issues = new ArrayList<>();
    List<Article> articles = new ArrayList<>();
    List<Promo> promos = new ArrayList<>();
    List<PromoCode> promo_codes = new ArrayList<>();
    List<Country> countries = new ArrayList<>();
    List<City> cities = new ArrayList<>();
    User new_user;
    List<User> users = new ArrayList<>();

    /** Reads data.json: the path in the system property fensazo.data, else {@link #FILE} under the working directory. */
    static Data load() {
        Path path = Paths.get(System.getProperty("fensazo.data", FILE));
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Gson fills fields by their JSON names and skips keys with no field. Fields missing
            // from the JSON keep their initializers, such as the empty lists, because these
            // classes have no-argument constructors.
            return new Gson().fromJson(reader, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path.toAbsolutePath(), e);
        }
    }

    /** The text in this language, else the English one. */
    static String localized(Map<String, String> texts, String lang) {
        // The language is looked up in lower case, so "RU" reads "ru". When neither that key nor
        // "en" is present, the result is null.
        String text = lang == null ? null : texts.get(lang.toLowerCase());
        return text != null ? text : texts.get("en");
    }

    static final class Category {
        int id;
        int parent_id;
        String tag;
        Map<String, String> name;

        String name(String lang) {
            return localized(name, lang);
        }
    }

    static final class Magazine {
        int id;
        String name;
        String description;
        List<Integer> categories;
        int periodicity;
        String color;
    }

    static final class Issue {
        int id;
        int magazine_id;
        String number;
        String date;
        int pages;
        int previews;
        int free;
        Integer amount;
        /** 0: the issue has page images only, no PDF pages; absent: it has both. */
        Integer pdf;
        String description;
    }

    static final class Article {
        int id;
        int issue_id;
        int[] pages;
        int free;
        String title;
        String description;
        String content;
    }

    static final class Promo {
        int banner_id;
        String type;
        int ref;
        String url;
        List<String> place_tags;
        String name;
        String description;
    }

    static final class PromoCode {
        String code;
        String type;
        String sku;
        int days;
    }

    static final class Country {
        int id;
        String code;
        String name;
    }

    static final class City {
        int id;
        int country_id;
        String name;
        String region;
    }

    static final class User {
        long id;
        String phone;
        String first_name;
        String last_name;
        String email;
        String sex;
        String birth_date;
        Integer country_id;
        Integer city_id;
        int credit;
        int distribution_model;
        int empty_password;
        List<Integer> categories = new ArrayList<>();
        List<String> social_accounts = new ArrayList<>();
        /** DATE_BACK date the subscription runs to (inclusive), or null. */
        String paid_till;

        // State kept while the server runs.
        transient Set<Integer> favoriteIssues = new HashSet<>();
        transient Set<Integer> favoriteArticles = new HashSet<>();
        transient Set<Integer> bought = new HashSet<>();
        transient Map<Integer, TreeSet<Integer>> bookmarks = new HashMap<>();
        /** Issues / articles opened, the last opened last. */
        transient LinkedHashSet<Integer> issueHistory = new LinkedHashSet<>();
        transient LinkedHashSet<Integer> articleHistory = new LinkedHashSet<>();
        transient Map<String, Integer> pushDisabled = new HashMap<>();
        transient Map<String, String> devices = new HashMap<>();
        transient Set<String> usedCodes = new HashSet<>();
        transient byte[] photo;
        transient int photoVersion;

        User copy() {
            // A JSON round trip: transient fields are not written, so the copy gets fresh empty
            // run-time sets, and its lists are new objects, not the template's.
            return new Gson().fromJson(new Gson().toJson(this), User.class);
        }
    }
}
