package com.solratra.weichat.bean;

/**
 * A place a room is registered in: a country, or a province, city or district in it. The user's
 * default is the country China (id 1) with no province, city or district chosen.
 */
public class Area {
    /**
     * The id of the country China, the default country for every user.
     */
    private static final int CHINA = 1;

    private int id;

    public int getId() {
        return id;
    }

    public static int getDefaultCountyId() {
        return CHINA;
    }

    /** The user's province, or null when none is chosen. */
    public static Area getDefaultProvince() {
        return null;
    }

    /** The user's city, or null when none is chosen. */
    public static Area getDefaultCity() {
        return null;
    }

    /** The user's district in the city cityId, or null when none is chosen. */
    public static Area getDefaultDistrict(int cityId) {
        // Returns null for any cityId.
        return null;
    }
}
