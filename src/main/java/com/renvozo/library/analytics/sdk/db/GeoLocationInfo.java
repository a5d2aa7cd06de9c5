/*
 * Holds seven location strings that travel to the event provider as ContentValues and can be
 * rendered as a JSON string. updateFrom loads every field from ContentValues and rebuilds the
 * cached JSON at once. Each setter only clears the cache, so getJsonString rebuilds it on its next
 * call. toContentValues writes the fields back under the same keys updateFrom reads, so the two
 * round-trip.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentValues;

import com.renvozo.library.analytics.sdk.utils.JsonUtil;

import org.json.JSONObject;

public class GeoLocationInfo {

    private static final String KEY_COORDINATE_SYS = "coordinate_sys";
    private static final String KEY_COUNTRY  = "country";
    private static final String KEY_PROVINCE = "province";
    private static final String KEY_CITY     = "city";
    private static final String KEY_DISTRICT = "district";
    private static final String KEY_TOWN     = "town";
    private static final String KEY_STREET     = "street";

    private String coordinate_sys;
    private String country;
    private String province;
    private String city;
    private String district;
    private String town;
    private String street;

    /**
     * Null after any setter; getJsonString also treats an empty string as stale.
     */
    private String jsonCache = null;

    /**
     * A key missing from contentValues leaves its field null, so this replaces every field rather
     * than merging.
     */
    void updateFrom(ContentValues contentValues){
        coordinate_sys = contentValues.getAsString(KEY_COORDINATE_SYS);
        country  = contentValues.getAsString(KEY_COUNTRY);
        province = contentValues.getAsString(KEY_PROVINCE);
        city     = contentValues.getAsString(KEY_CITY);
        district = contentValues.getAsString(KEY_DISTRICT);
        town     = contentValues.getAsString(KEY_TOWN);
        street   = contentValues.getAsString(KEY_STREET);

        updateCache();
    }

    /**
     * Nulls are put as well, so the receiving side sees all seven keys even for unknown parts.
     */
    void toContentValues(ContentValues contentValues){
        contentValues.put(KEY_COORDINATE_SYS,coordinate_sys);
        contentValues.put(KEY_COUNTRY, country);
        contentValues.put(KEY_PROVINCE,province);
        contentValues.put(KEY_CITY,city);
        contentValues.put(KEY_DISTRICT,district);
        contentValues.put(KEY_TOWN,town);
        contentValues.put(KEY_STREET,street);
    }

    public String getCoordinate_sys() {
        return coordinate_sys;
    }

    /**
     * Each setter clears jsonCache so that the next getJsonString reflects the change.
     */
    public void setCoordinate_sys(String coordinate_sys) {
        this.coordinate_sys = coordinate_sys;
        jsonCache = null;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
        jsonCache = null;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
        jsonCache = null;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
        jsonCache = null;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
        jsonCache = null;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
        jsonCache = null;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
        jsonCache = null;
    }

    /**
     * Builds a fresh object each time and adds only non-empty fields; e.g. country "A", city ""
     * and the rest null give an object with only the country key.
     */
    private void updateCache(){
        JsonUtil.JsonIgnoreErrorWrapper jsonIgnoreErrorWrapper = JsonUtil.with(new JSONObject());

        if(coordinate_sys != null && coordinate_sys.length() > 0) {
            jsonIgnoreErrorWrapper.put(KEY_COORDINATE_SYS,coordinate_sys);
        }
        if(country != null && country.length() > 0) {
            jsonIgnoreErrorWrapper.put(KEY_COUNTRY, country);
        }
        if(province!= null && province.length() > 0) {
            jsonIgnoreErrorWrapper.put(KEY_PROVINCE, province);
        }
        if(city != null && city.length() > 0) {
            jsonIgnoreErrorWrapper.put(KEY_CITY, city);
        }
        if(district != null && district.length() > 0) {
            jsonIgnoreErrorWrapper.put(KEY_DISTRICT, district);
        }
        if(town != null && town.length() > 0) {
            jsonIgnoreErrorWrapper.put(KEY_TOWN, town);
        }
        if(street != null && street.length() > 0) {
            jsonIgnoreErrorWrapper.put(KEY_STREET, street);
        }

        jsonCache = jsonIgnoreErrorWrapper.toString();
    }

    /**
     * Rebuilds lazily when a setter cleared the cache or it was never built.
     */
    String getJsonString(){
        if(jsonCache == null || jsonCache.length() == 0){
            updateCache();
        }
        return jsonCache;
    }
}
